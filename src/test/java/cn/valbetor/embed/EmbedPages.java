package cn.valbetor.embed;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cn.valbetor.tiny.LocalStorage;
import cn.valbetor.tiny.Tiny;
import cn.valbetor.tiny.ui.Box;
import cn.valbetor.tiny.util.ResUtils;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test support for embeds and widgets: ships a page as the app's home page (tml/home.tml and its
 * script tml/embed.js in the app's files), starts the app behind the licence check, finds boxes by
 * element id, touches them and reads back what they draw.
 */
public final class EmbedPages {

    private EmbedPages() {
    }

    /** The body goes into a page whose script is js; a label "out" takes results from script. */
    public static Activity open(String body, String js) throws Exception {
        Tiny.checkAuth = true;
        Tiny.pass = true;
        // The app has run this version before, so its start keeps the shipped page files.
        android.app.Application app = RuntimeEnvironment.getApplication();
        android.content.pm.PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        LocalStorage.getInstance().getBase().edit().putInt("app_version_code_tiny", info.versionCode)
                .putString("app_version_name_tiny", info.versionName).commit();
        File dir = new File(ResUtils.getInternalDir(app), "tml");
        dir.mkdirs();
        // Pages take styles from a style sheet only: each style attribute becomes a class rule.
        StringBuffer tml = new StringBuffer(), css = new StringBuffer();
        Matcher m = Pattern.compile(" style=\"([^\"]*)\"").matcher("<label id=\"out\" style=\"width:300px;height:30px\" value=\"\"></label>" + body);
        for (int n = 0; m.find(); n++) {
            css.append(".s").append(n).append("{").append(m.group(1)).append("}\n");
            m.appendReplacement(tml, " class=\"s" + n + "\"");
        }
        m.appendTail(tml);
        write(new File(dir, "embed.css"), css.toString());
        write(new File(dir, "home.tml"), "<tml onload=\"start()\"><head><style href=\"embed.css\"></style><script src=\"embed.js\"></script></head>"
                + "<body>" + tml + "</body></tml>");
        write(new File(dir, "embed.js"), "function out(v){document.getElementById('out').setAttribute('value', String(v));}\n" + js);
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < 60 && !(box(activity, "out") != null && box(activity, "out").getWidth() > 0); i++) {
            idle(activity, 100);
        }
        idle(activity, 500);
        return activity;
    }

    private static void write(File f, String text) throws Exception {
        FileOutputStream out = new FileOutputStream(f);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    /** Runs the main looper for ms of clock time, letting io work hand back in between. */
    public static void idle(Activity activity, int ms) {
        for (int t = 0; t < ms; t += 50) {
            activity.getWindow().getDecorView().getViewTreeObserver().dispatchOnPreDraw();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException ignored) {
            }
        }
    }

    public static Box box(Activity activity, String id) {
        return find(activity.getWindow().getDecorView(), id);
    }

    /** The value the page script last wrote with out(v). */
    public static String out(Activity activity) {
        return box(activity, "out").getElement().getAttribute("value");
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

    /** The first descendant of the given type, or null. */
    public static <T extends View> T child(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T t = child(((ViewGroup) view).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    /**
     * How much the view draws in this colour (alpha ignored): the area of its rectangles, ovals,
     * arcs and paths plus one for each line, text and bitmap, as recorded while it draws.
     */
    public static float count(View v, int rgb) {
        ColorCanvas canvas = new ColorCanvas(rgb);
        v.draw(canvas);
        return canvas.amount;
    }

    /** A canvas that adds up what is drawn in one colour. */
    static final class ColorCanvas extends Canvas {
        final int rgb;
        float amount;

        ColorCanvas(int rgb) {
            super(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
            this.rgb = rgb & 0xffffff;
        }

        private void add(Paint p, float a) {
            if (p != null && (p.getColor() & 0xffffff) == rgb) amount += Math.max(a, 1);
        }

        @Override public void drawRect(RectF r, Paint p) { add(p, r.width() * r.height()); }
        @Override public void drawRect(Rect r, Paint p) { add(p, r.width() * r.height()); }
        @Override public void drawRect(float l, float t, float r, float b, Paint p) { add(p, (r - l) * (b - t)); }
        @Override public void drawRoundRect(RectF r, float rx, float ry, Paint p) { add(p, r.width() * r.height()); }
        @Override public void drawOval(RectF r, Paint p) { add(p, r.width() * r.height()); }
        @Override public void drawCircle(float cx, float cy, float radius, Paint p) { add(p, radius * radius * 3.14f); }
        @Override public void drawArc(RectF r, float start, float sweep, boolean center, Paint p) { add(p, Math.abs(sweep)); }
        @Override public void drawLine(float x0, float y0, float x1, float y1, Paint p) { add(p, 1); }
        @Override public void drawLines(float[] pts, Paint p) { add(p, 1); }
        @Override public void drawText(String t, float x, float y, Paint p) { add(p, 1); }
        @Override public void drawText(CharSequence t, int s, int e, float x, float y, Paint p) { add(p, 1); }
        @Override public void drawBitmap(Bitmap b, float l, float t, Paint p) { add(p, 1); }
        @Override public void drawPath(Path path, Paint p) {
            RectF r = new RectF();
            path.computeBounds(r, true);
            add(p, r.width() * r.height());
        }
    }

    /** A finger path from (x0,y0) to (x1,y1) in the view's coordinates, in steps, then lifted. */
    public static void drag(Activity activity, View v, float x0, float y0, float x1, float y1, int steps) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= steps; i++) {
            float f = i / (float) steps;
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * f, y0 + (y1 - y0) * f, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + steps * 20 + 20, MotionEvent.ACTION_UP, x1, y1, 0));
        idle(activity, 300);
    }

    public static void tap(Activity activity, View v, float x, float y) {
        drag(activity, v, x, y, x, y, 1);
    }
}
