/*
 * Runs the page-script DataBase object against the app's SQLite by evaluating JavaScript in an
 * opened page. Each call answers asynchronously through a callback, so every test stores the
 * answers in r by name and waits for them with waitForScript before asserting. Parameters go in as
 * one comma-separated string. In these tests, statements that succeed answer with status 400, and
 * bad SQL answers with 402.
 */
package cn.valbetor.tiny.script;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static cn.valbetor.tiny.script.ScriptTestSupport.eval;
import static cn.valbetor.tiny.script.ScriptTestSupport.waitForScript;
import static org.junit.Assert.assertEquals;

/** The DataBase constructor on the app's SQLite. */
@RunWith(RobolectricTestRunner.class)
public class ScriptDataBaseTest {

    private ScriptTestSupport app;

    @Before
    public void setUp() throws Exception {
        app = new ScriptTestSupport().start().open("plain.tml");
        // keep(name) returns a callback that parses the JSON answer into r[name], so
        // waitForScript('r.name') ends once that answer has arrived.
        eval("var db = new DataBase('scripttest'); var r = {};"
                + "function keep(name) { return function (answer) { r[name] = JSON.parse(answer); }; }");
    }

    @After
    public void tearDown() throws Exception {
        app.stop();
    }

    @Test
    public void statementsAndQueriesAnswerThroughTheCallback() throws Exception {
        eval("db.executeSql('create table fruit (_id integer primary key, name text, n integer)', keep('create'));");
        // The table has to exist before the inserts run, so the test waits for the create answer
        // first.
        waitForScript("r.create");
        // The apple parameters quote the name ("'apple',3") and the pear ones do not ('pear,5').
        // The later select still reads back "apple", so the quotes are not stored.
        eval("db.executeSqlWithParams('insert into fruit (name, n) values (?, ?)', \"'apple',3\", keep('apple'));"
                + "db.executeSqlWithParams('insert into fruit (name, n) values (?, ?)', 'pear,5', keep('pear'));");
        waitForScript("r.apple && r.pear");
        eval("db.selectSqlWithParams('select name, n from fruit where n > ? order by n', '4', keep('big'));"
                + "db.selectSql('select name from fruit order by name', keep('all'));");
        waitForScript("r.big && r.all");
        assertEquals("400 400 400", eval("r.create.status + ' ' + r.apple.status + ' ' + r.pear.status"));
        // Only pear has n > 4. The integer column comes back as the string "5" in resultData.
        assertEquals("[{\"name\":\"pear\",\"n\":\"5\"}]", eval("JSON.stringify(r.big.resultData)"));
        // The array is parsed in Java so that the order by name can be checked row by row.
        JSONArray all = new JSONArray((String) eval("JSON.stringify(r.all.resultData)"));
        assertEquals("apple", all.getJSONObject(0).getString("name"));
        assertEquals("pear", all.getJSONObject(1).getString("name"));
    }

    @Test
    public void statementsThatChangeRowsAnswerSuccess() throws Exception {
        eval("db.executeSql('create table note (_id integer primary key, text text, updated integer)', keep('create'));");
        waitForScript("r.create");
        // Mixes a literal insert with a parameterised one ('2,b,2' gives _id 2, text b, updated
        // 2).
        eval("db.executeSql(\"insert into note (_id, text, updated) values (1, 'a', 1)\", keep('a'));"
                + "db.executeSqlWithParams('insert into note (_id, text, updated) values (?, ?, ?)', '2,b,2', keep('b'));");
        waitForScript("r.a && r.b");
        eval("db.executeSqlWithParams('update note set text=? where _id=?', 'c,1', keep('byId'));"
                + "db.executeSql('update note set updated=3 where updated=2', keep('moved'));");
        waitForScript("r.byId && r.moved");
        // One DELETE is in upper case and one in lower case. Both have to be treated as
        // row-changing statements.
        eval("db.executeSql('DELETE FROM note WHERE _id=2', keep('upper'));"
                + "db.executeSql(\"delete from note where text='c' and updated=1\", keep('named'));");
        waitForScript("r.upper && r.named");
        eval("db.selectSql('select * from note', keep('left'));");
        waitForScript("r.left");
        // Trace: row 1 goes (1,a,1) to (1,c,1) through the update by id, and row 2 goes (2,b,2) to
        // (2,b,3). The first delete removes _id 2, and text 'c' with updated 1 then removes row 1,
        // so 0 rows are left.
        assertEquals("400 400 400 400 400 400 0", eval("[r.a.status, r.b.status, r.byId.status, r.moved.status,"
                + " r.upper.status, r.named.status, r.left.resultData.length].join(' ')"));
    }

    @Test
    public void quotesInsideValuesAreKeptAndAnsweredAsJson() throws Exception {
        eval("db.executeSql('create table words (_id integer primary key, word text)', keep('create'));");
        waitForScript("r.create");
        // A single value that holds an apostrophe, given as the whole parameter string.
        eval("db.executeSqlWithParams('insert into words (word) values (?)', \"it's\", keep('apostrophe'));");
        waitForScript("r.apostrophe");
        // A value holding double quotes. It must come back escaped inside the JSON answer.
        eval("db.executeSqlWithParams('insert into words (word) values (?)', 'say \"hi\"', keep('quoted'));");
        waitForScript("r.quoted");
        eval("db.selectSql('select word from words order by _id', keep('words'));");
        waitForScript("r.words");
        assertEquals("[{\"word\":\"it's\"},{\"word\":\"say \\\"hi\\\"\"}]", eval("JSON.stringify(r.words.resultData)"));
    }

    @Test
    public void badSqlAnswersWithAFailureStatus() {
        // The statement and the query are not valid for this database (bad syntax and an unknown
        // table). Both callbacks must still fire.
        eval("db.executeSql('create tabel broken', keep('bad')); db.selectSql('select * from nowhere', keep('none'));");
        waitForScript("r.bad && r.none");
        assertEquals("402", eval("r.bad.status"));
        assertEquals("402", eval("r.none.status"));
    }
}
