/*
 * Exercises MyApplication's jobs under Robolectric. Lifecycle changes and connectivity broadcasts
 * must reach the script app's state and network values, which are read straight from its private
 * static v8App field. The push token must be stored and announced by broadcast. A notification
 * click must post a target_tml Message on EventBus and start MainActivity, and a custom push
 * message must show a toast. On a page whose script defines back2, back must run it instead of
 * finishing. setUp makes the licence check pass and lets the delayed script-app fetch run.
 */
package com.example.hellotiny;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.eclipsesource.v8.V8Object;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import cn.valbetor.tiny.LocalStorage;
import cn.valbetor.tiny.Tiny;
import cn.valbetor.tiny.message.Message;
import cn.valbetor.tiny.util.PerfSettings;
import cn.valbetor.tiny.util.ResUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The sample app's own jobs: script app forwarding, push registration and clicks, back2(). */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
    private MyApplication app;

    public static class Sink {
        final List<Message> got = new ArrayList<>();

        @Subscribe
        public void on(Message m) {
            got.add(m);
        }
    }

    @Before
    public void setUp() {
        Tiny.checkAuth = true;
        Tiny.pass = true;
        app = (MyApplication) RuntimeEnvironment.getApplication();
        idle(150); // onMainCreate fetches the script app 100 ms later
    }

    private static void idle(long millis) {
        // Advances the main looper's clock by the given time and runs whatever falls due; it does
        // not wait on other threads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String scriptApp(String key) throws Exception {
        // v8App is private and static, so reflection reads it with a null receiver before taking
        // the string under the given key.
        Field field = MyApplication.class.getDeclaredField("v8App");
        field.setAccessible(true);
        return ((V8Object) field.get(null)).getString(key);
    }

    @Test
    public void foregroundBackgroundAndNetworkGoToTheScriptApp() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Lets the start settle before the lifecycle change is reported.
        idle(100);
        controller.pause().stop();
        assertEquals("background", scriptApp("state"));
        assertFalse(PerfSettings.isChangeLang());
        controller.restart().start().resume();
        assertEquals("foreground", scriptApp("state"));
        assertTrue(PerfSettings.isChangeLang()); // the language is stored on the first return

        ShadowConnectivityManager cm = shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class));
        // Each NetworkInfo is given its type, subtype 0, availability and state; the wifi and
        // mobile entries start connected.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        NetworkInfo wifiOff = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        // An active wifi network must give network "2", active mobile with wifi disconnected must
        // give "1", and no active network must give "0". Each change is announced by a
        // CONNECTIVITY_ACTION broadcast and followed by a 10 ms idle so the receiver runs.
        cm.setActiveNetworkInfo(wifi);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(10);
        assertEquals("2", scriptApp("network"));
        cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifiOff);
        cm.setActiveNetworkInfo(mobile);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(10);
        assertEquals("1", scriptApp("network"));
        cm.setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(10);
        assertEquals("0", scriptApp("network"));
    }

    @Test
    public void pushTokenIsSavedAndClicksPostTheTargetPage() {
        // The same device token must be in LocalStorage and in the push preferences, and an
        // UPDATE_STATUS_ACTION broadcast must have been sent.
        String token = LocalStorage.getInstance().loadString("device_token", true);
        assertNotNull(token);
        assertEquals(token, app.getSharedPreferences("umeng_push", 0).getString("device_token", null));
        boolean broadcast = false;
        // One matching broadcast among all those sent is enough.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            broadcast |= MyApplication.UPDATE_STATUS_ACTION.equals(i.getAction());
        }
        assertTrue(broadcast);

        Sink sink = new Sink();
        // The sink is registered only around the click, so it sees that one Message; the finally
        // block unregisters it even when an assert fails, which keeps the default bus clear for
        // other tests.
        EventBus.getDefault().register(sink);
        try {
            UMessage click = new UMessage();
            click.title = "News";
            click.custom = "news.tml";
            // custom holds the target page name, and the click handler is the one registered on
            // the app's PushAgent.
            PushAgent.getInstance(app).getNotificationClickHandler().handleMessage(app, click);
            assertEquals(1, sink.got.size());
            assertEquals("target_tml", sink.got.get(0).messageName);
            assertEquals("news.tml", sink.got.get(0).message);
            assertEquals("news.tml", LocalStorage.getInstance().loadString("target_tml", false));
            // The click must also start MainActivity, read back as the app's next started
            // activity.
            assertEquals(MainActivity.class.getName(),
                    shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        } finally {
            EventBus.getDefault().unregister(sink);
        }

        UMessage custom = new UMessage();
        custom.custom = "hello";
        PushAgent.getInstance(app).getMessageHandler().handleMessage(app, custom);
        // The toast appears through the main looper, so a 10 ms idle comes before reading it.
        idle(10);
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
    }

    private void write(String path, String text) throws Exception {
        // Writes UTF-8 text under the app's internal dir, creating parent folders as needed.
        File file = new File(ResUtils.getInternalDir(app), path);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    @Test
    public void backOnTheExamplePageRunsBack2() throws Exception {
        // A frame whose navigator opens example.tml, whose script sets ready and defines a back2
        // that saves back2=ran.
        write("tml/exampleframe.xml", "<frame><navigator><page url=\"file:///tml/example.tml\"></page></navigator></frame>");
        write("tml/example.tml", "<tml><head><script src=\"example.js\"></script></head>"
                + "<body><label>Example</label></body></tml>");
        write("tml/example.js", "var ready = true; function back2(){ window.saveValue('back2', 'ran', 'false'); }");
        // firstLoadPage names the frame file the start should open.
        LocalStorage.getInstance().saveString("firstLoadPage", "exampleframe.xml", true);
        // the installed version is already recorded, so the start keeps these files
        LocalStorage.getInstance().getBase().edit().putInt("app_version_code_tiny", 1)
                .putString("app_version_name_tiny", "1.0").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Polls up to 100 times until the top page's script has defined ready, which means back2
        // is defined too. Each round dispatches a pre-draw, idles the looper for 100 ms and sleeps
        // 20 ms of real time so that work off the main thread can move on.
        for (int i = 0; i < 100 && !"yes".equals(String.valueOf(
                cn.valbetor.tiny.frame.TinyFrame.executeScriptToTop("typeof ready != 'undefined' ? 'yes' : 'no'"))); i++) {
            activity.getWindow().getDecorView().getViewTreeObserver().dispatchOnPreDraw();
            idle(100);
            Thread.sleep(20);
        }
        // Because back2 is defined, back must call it and leave the activity running.
        activity.onBackPressed();
        idle(10);
        assertEquals("ran", LocalStorage.getInstance().loadString("back2", false));
        assertFalse(activity.isFinishing());
    }
}
