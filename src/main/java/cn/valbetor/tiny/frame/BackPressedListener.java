package cn.valbetor.tiny.frame;

import java.net.URL;

/**
 * Asked before the back key pops the top page; returning true consumes the press.
 */
public interface BackPressedListener {
    boolean onBeforeBackPressed(URL url);
}
