/*
 * Evaluates JSONParser and the built-in embed objects inside plain.tml. XML parsing is checked by
 * reading the returned JSON in Java. LocalNotification is checked through its success and error
 * callbacks, which collect messages in ok and bad, and through the alarms Robolectric's
 * AlarmManager shadow holds. The callbacks answer asynchronously, so each test waits on the array
 * lengths before asserting.
 */
package cn.valbetor.tiny.script;

import android.app.AlarmManager;
import android.content.Context;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;

import static cn.valbetor.tiny.script.ScriptTestSupport.eval;
import static cn.valbetor.tiny.script.ScriptTestSupport.waitForScript;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** JSONParser and the built-in embed classes (ScriptEmbedObject subclasses). */
@RunWith(RobolectricTestRunner.class)
public class ScriptObjectsTest {

    private ScriptTestSupport app;

    @Before
    public void setUp() throws Exception {
        app = new ScriptTestSupport().start().open("plain.tml");
    }

    @After
    public void tearDown() throws Exception {
        app.stop();
    }

    @Test
    public void jsonParserTurnsXmlIntoJson() throws Exception {
        // Covers an attribute on the root, a repeated element, a number, a boolean, an empty
        // element and an element with both an attribute and text.
        String json = (String) eval("new JSONParser().parseFromString('<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<root id=\"7\"><item>x</item><item>y</item><n>5</n><flag>true</flag><empty/>"
                + "<node kind=\"k\">text</node></root>')");
        JSONObject root = new JSONObject(json).getJSONObject("root");
        // The attribute becomes a key of the root object, and its numeric text becomes a number.
        assertEquals(7, root.get("id"));
        // Repeated sibling elements collapse into one array in document order.
        assertEquals("[\"x\",\"y\"]", root.getJSONArray("item").toString());
        assertEquals(5, root.get("n"));
        assertEquals(Boolean.TRUE, root.get("flag"));
        assertEquals("", root.get("empty"));
        assertEquals("k", root.getJSONObject("node").getString("kind"));
        // The text of an element that also has attributes goes under the key "content".
        assertEquals("text", root.getJSONObject("node").getString("content"));
        // Unclosed elements make the parser return null instead of throwing.
        assertNull(eval("new JSONParser().parseFromString('<open><never-closed>')"));
    }

    @Test
    public void localNotificationSchedulesAnAlarmOncePerName() throws Exception {
        eval("var ok = [], bad = []; var n = new LocalNotification();"
                + "n.data = {name: 'standup', date: '2031-05-06 09:30', title: 'Standup', description: 'daily'};"
                + "n.success = function (m) { ok.push(m); }; n.error = function (m) { bad.push(m); };"
                + "n.add(); n.add();");
        waitForScript("ok.length == 1 && bad.length == 1");
        // The messages are compared verbatim: success for the first add and the name-exists error
        // for the second.
        assertEquals("添加成功", eval("ok[0]"));
        assertEquals("通知名已存在", eval("bad[0]"));
        AlarmManager alarms = (AlarmManager) app.controller.get().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // The trigger time matches the date string read as local time with pattern "yyyy-MM-dd
        // HH:mm".
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2031-05-06 09:30").getTime(),
                alarm.getTriggerAtMs());
        // Removing the existing name succeeds and cancels the alarm. Removing an unknown name
        // reports an error, which makes two entries in each array.
        eval("n.remove('standup'); n.remove('nothing');");
        waitForScript("ok.length == 2 && bad.length == 2");
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void localNotificationWithAnUnreadableDateReportsAnErrorAndSetsNoAlarm() {
        eval("var ok = [], bad = []; var n = new LocalNotification();"
                + "n.data = {name: 'later', date: 'next monday', title: 'Later', description: 'once'};"
                + "n.success = function (m) { ok.push(m); }; n.error = function (m) { bad.push(m); };"
                + "n.add();");
        // Waits for whichever callback answers, so a wrong success would fail the assertion below
        // instead of hanging the test.
        waitForScript("ok.length + bad.length == 1");
        // A date the pattern cannot parse reports the date-format message, and no alarm is
        // scheduled.
        assertEquals("日期格式错误", eval("bad[0]"));
        AlarmManager alarms = (AlarmManager) app.controller.get().getSystemService(Context.ALARM_SERVICE);
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
    }
}
