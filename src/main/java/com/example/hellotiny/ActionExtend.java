/*
 * Hooks back presses in TinyFrame: init stores one shared listener in
 * TinyFrame.backPressedListener. For a page URL containing "example.tml", the listener runs
 * back2() in the top frame's script and reports the press as consumed. Any other URL returns
 * false.
 */
package com.example.hellotiny;

import cn.valbetor.tiny.frame.BackPressedListener;
import cn.valbetor.tiny.frame.TinyFrame;

import java.net.URL;

class ActionExtend {

    private static final BackPressedListener sBackPressedListener = new MyBackPressedListener();

    public static void init() {

        // Must run before back presses are to be intercepted; MainActivity calls it right after
        // the base onCreate.
        TinyFrame.backPressedListener = sBackPressedListener;
    }

    private static class MyBackPressedListener implements BackPressedListener {

        @Override
        public boolean onBeforeBackPressed(URL url) {
            return doBackPress(url.toString(), 1);
        }
    }

    /**
     * @return true表示消费事件
     */
    private static boolean doBackPress(String urlStr, int type) {
        if (urlStr.contains("example.tml")) {
            TinyFrame.executeScriptToTop("back2()");
            return true;
        }
        return urlStr.contains("example.tml");
    }

}
