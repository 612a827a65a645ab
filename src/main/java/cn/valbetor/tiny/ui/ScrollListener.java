/*
 * Callback for laying out a child view at x, y with width, height and diff.
 */
package cn.valbetor.tiny.ui;

import android.view.View;

public interface ScrollListener {
    void layoutChild(View child, int x, int y, int width, int height, int diff);
}
