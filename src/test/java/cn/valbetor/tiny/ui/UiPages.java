package cn.valbetor.tiny.ui;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.example.hellotiny.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import cn.valbetor.tiny.BaseTinyApplication;
import cn.valbetor.tiny.Tiny;
import cn.valbetor.tiny.tml.dom.impl.TmlElement;
import cn.valbetor.tiny.util.ResUtils;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test support: ships a page as the app's updated home page (tml/home.tml with script tml/ui.js in
 * the app's resource folder, which the app reads before its assets), starts the app behind the
 * licence check and finds the boxes by element id.
 */
final class UiPages {

    private UiPages() {
    }

    static Activity open(String tml, String js) throws Exception {
        Tiny.checkAuth = true;
        Tiny.pass = true;
        if (BaseTinyApplication.getInstance() == null) {
            // Android names the main process after the package; Robolectric leaves it unset, so
            // the application skipped its start. Name it and start it again.
            android.app.Application app = RuntimeEnvironment.getApplication();
            app.getApplicationInfo().processName = app.getPackageName();
            cn.valbetor.tiny.log.TinyLog.DEBUG = false;
            app.onCreate();
        }
        File dir = new File(ResUtils.getInternalDir(RuntimeEnvironment.getApplication()), "tml");
        dir.mkdirs();
        write(new File(dir, "home.tml"), tml);
        write(new File(dir, "ui.js"), js == null ? "" : js);
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < 60 && !(box(activity, "ready") != null && box(activity, "ready").getWidth() > 0); i++) {
            idle(activity, 100);
        }
        idle(activity, 300);
        return activity;
    }

    private static void write(File f, String text) throws Exception {
        FileOutputStream out = new FileOutputStream(f);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    /** Runs the main looper for ms of clock time, letting io work hand back in between. */
    static void idle(Activity activity, int ms) {
        for (int t = 0; t < ms; t += 50) {
            activity.getWindow().getDecorView().getViewTreeObserver().dispatchOnPreDraw();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException ignored) {
            }
        }
    }

    static Box box(Activity activity, String id) {
        return find(activity.getWindow().getDecorView(), id);
    }

    static TmlElement el(Activity activity, String id) {
        Box box = box(activity, id);
        return box == null ? null : box.getElement();
    }

    private static Box find(View view, String id) {
        if (view instanceof Box && ((Box) view).getElement() != null
                && id.equals(((Box) view).getElement().getAttribute("id"))) {
            return (Box) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Box b = find(((ViewGroup) view).getChildAt(i), id);
                if (b != null) return b;
            }
        }
        return null;
    }

    /** A finger down and up in the middle of the view, then time for tap detection. */
    static void tap(Activity activity, View v) {
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0);
        v.dispatchTouchEvent(down);
        v.dispatchTouchEvent(up);
        idle(activity, 600);
    }
}
