/*
 * A horizontal panel whose children live in an inner horizontal LinearBox rather than directly in
 * this view. Adds, removals and scrollTo are all forwarded to that inner box, so scrolling shifts
 * its content.
 */
package cn.valbetor.tiny.ui;

import android.content.Context;
import android.widget.FrameLayout;

import cn.valbetor.tiny.tml.dom.impl.TmlElement;

/**
 * 左右滑动面板
 * 
 */
public class HPanelBox extends CBox {
    protected boolean enabled = false;

    public HPanelBox(Context context, TmlElement element) {
        super(context, element);

        // Motion event splitting is turned off on the inner box so that a touch sequence is not
        // split across several children; its fill-parent layout params are set later, from a
        // posted runnable.
        this.contentView = new LinearBox(context, null);
        ((LinearBox) this.contentView).setOrientation(HORIZONTAL);
        this.contentView.setMotionEventSplittingEnabled(false);
        this.addView(this.contentView);
        handler.post(new Runnable() {
            public void run() {
                contentView.setLayoutParams(new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
            }
        });
    }


    @Override
    public void scrollTo(int x, int y) {
        contentView.scrollTo(x, y);
    }

    @Override
    public void addBox(Box box) {
        if (contentView != null) {
            contentView.addBox(box);
        }
    }

    @Override
    public void addBox(Box box, int position) {
        if (contentView != null) {
            contentView.addBox(box, position);
        }
    }

    @Override
    public void removeBox(Box box) {
    	contentView.removeBox(box);
    }
}
