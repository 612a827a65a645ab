/*
 * Exercises page scripts in the running app through ScriptTestSupport. setUp starts MainActivity,
 * and a test may then navigate with open to a served page. It then evaluates JavaScript in the top
 * page and checks the returned value, the Console log entries, or the V8 runtimes behind the
 * pages. tearDown stops the activity and shuts the local server down, so each test starts from a
 * new app.
 */
package cn.valbetor.tiny.script;


import com.eclipsesource.v8.V8;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;


import cn.valbetor.tiny.Tiny;
import cn.valbetor.tiny.log.TinyLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/** Page scripts: loading, document and element objects, console, the runtime pool. */
@RunWith(RobolectricTestRunner.class)
public class ScriptPageTest {

    private ScriptTestSupport app;

    @Before
    public void setUp() throws Exception {
        app = new ScriptTestSupport().start();
    }

    @After
    public void tearDown() throws Exception {
        app.stop();
    }

    @Test
    public void pageScriptReadsAndChangesTheDocument() throws Exception {
        app.open("dom.tml");
        // results is expected as a global that dom.tml's script leaves behind. It is read through
        // JSON.stringify so that the evaluation gives back one string that JSONObject can parse.
        JSONObject results = new JSONObject((String) ScriptTestSupport.eval("JSON.stringify(results)"));
        assertEquals("first", results.getString("name"));
        assertEquals("label", results.getString("tag"));
        assertEquals("root", results.getString("rootTag"));
        assertEquals(1, results.getInt("labels"));
        // addLabel runs only after the label count of 1 has been checked. The two asserts below
        // then see the inserted label both as the list's inner markup and as a second label
        // element.
        assertEquals("label", ScriptTestSupport.eval("addLabel()"));
        assertEquals("<label id=\"added\">Added by script</label>",
                ScriptTestSupport.eval("document.getElementById('list').innerTML()"));
        assertEquals(2, ScriptTestSupport.eval("document.getElementsByTagName('label').length"));
    }

    @Test
    public void textOrNoChildGivesNullForFirstAndLastChild() throws Exception {
        app.open("dom.tml");
        // Both 'out' and 'list' are expected to have no element children, so every child lookup
        // here must give null rather than a text node or an error.
        assertEquals(Boolean.TRUE, ScriptTestSupport.eval("var o = document.getElementById('out');"
                + " var l = document.getElementById('list');"
                + " o.firstChild() == null && o.lastChild() == null && l.firstChild() == null"));
    }

    @Test
    public void consolePrintsToTheLog() {
        // DEBUG is switched on only around the call, so the console line can reach the log. The
        // finally resets it even if eval throws, so later tests keep the default.
        TinyLog.DEBUG = true;
        try {
            ScriptTestSupport.eval("console.log('from script')");
        } finally {
            TinyLog.DEBUG = false;
        }
        boolean found = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Console")) {
            // The |= keeps found true once any Console item matches, whatever else the app logged
            // under that tag.
            found |= item.msg.equals("from script");
        }
        assertTrue(found);
    }

    @Test
    public void leavingAPageGivesItsRuntimeBack() {
        app.open("dom.tml");
        // Each page holds its own runtime. Moving on to plain.tml is expected to release dom.tml's
        // runtime and give the new page a live one with its V8 global set.
        V8 first = ScriptTestSupport.document().getV8();
        app.open("plain.tml");
        V8 second = ScriptTestSupport.document().getV8();
        assertNotSame(first, second);
        assertTrue(first.isReleased());
        assertFalse(second.isReleased());
        assertEquals("TinyV8", second.getString("V8"));
    }

    @Test
    public void poolHandsOutRuntimesAnyThreadCanLock() throws Exception {
        final V8[] made = new V8[1];
        // The runtime is taken on another thread and then locked with acquire on the test thread
        // before running script. This shows that a pooled runtime can be used from a thread other
        // than the one that asked for it.
        Thread other = new Thread(() -> made[0] = Tiny.V8Pool.getOne());
        other.start();
        other.join();
        made[0].getLocker().acquire();
        assertEquals(3, made[0].executeIntegerScript("1 + 2"));
        // After giveBack, isReleased is checked, so the pool releases a returned runtime instead
        // of keeping it alive.
        Tiny.V8Pool.giveBack(made[0]);
        assertTrue(made[0].isReleased());
    }
}
