/*
 * Callback receiving the current page URL when back is pressed.
 */
package cn.valbetor.tiny.frame;

import java.net.URL;

/**
 * 屏幕回触监听
 */
public interface OnBackListener {

    void onBackPressed(URL currentURL);
}
