/*
 * Starts the sample app's MainActivity under Robolectric and reads what the screen shows by
 * walking the visible view tree for text. startAndRead is shared with AppHomePageTest. The test
 * here turns the licence check off and expects the refusal message on standard error and no text
 * on screen.
 */
package com.example.hellotiny;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import cn.valbetor.tiny.Tiny;
import cn.valbetor.tiny.ui.Label;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's real start (MyApplication, then MainActivity) under Robolectric. Run alone, it prints
 * what the screen shows: `mvn test -Dtest=AppStartTest`.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** Starts MainActivity, lets the frame and its pages load, and returns the texts on screen. */
    static List<String> startAndRead() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        View decor = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        // Runs up to 50 rounds, each a pre-draw, a 100 ms looper idle and a 20 ms real sleep, and
        // stops at the first round that finds any text. An empty result means nothing showed in
        // about 6 s.
        for (int i = 0; i < 50 && texts.isEmpty(); i++) {
            decor.getViewTreeObserver().dispatchOnPreDraw();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException ignored) {
            }
            collectTexts(decor, texts);
        }
        return texts;
    }

    static void collectTexts(View view, List<String> out) {
        // A hidden view hides its whole subtree, so nothing under it is collected.
        if (view.getVisibility() != View.VISIBLE) return;
        // A non-empty TextView adds its text, and otherwise a Label with a value adds that value;
        // containers are then walked depth-first in child order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof Label && ((Label) view).getValue() != null) {
            out.add(((Label) view).getValue());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void realStartEndsAtTheLicenceRefusal() {
        Tiny.checkAuth = false;
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // System.err is swapped for an auto-flushing capture so the refusal message can be
        // searched; finally restores it even if the start throws.
        System.setErr(new PrintStream(captured, true));
        List<String> texts;
        try {
            texts = startAndRead();
        } finally {
            System.setErr(err);
        }
        // Printed so that running this test alone shows what the screen held and what the app
        // reported.
        System.out.println("Screen shows: " + texts);
        System.out.println("The app says: " + (captured.toString().contains("授权未通过") ? "授权未通过" : ""));
        assertFalse(Tiny.pass);
        assertTrue(captured.toString().contains("授权未通过"));
        assertTrue(texts.isEmpty());
    }
}
