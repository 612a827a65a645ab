/*
 * Flips between child boxes inside a NestableViewFlipper that is created on the handler after
 * construction. The flipper is vertical or horizontal based on the "vertical" attribute, and is
 * then made slideable or not and given a scroll count. Posted addBox calls are queued behind that
 * setup. Each one attaches the box, starts timed flipping once two children exist, and jumps to
 * the "currentPage" attribute when that index exists. The indexed addBox, setSlideable and
 * setCanScrollNum touch the flipper directly, so they need the setup to have run already.
 */
package cn.valbetor.tiny.ui;

import android.content.Context;
import android.text.TextUtils;
import android.widget.FrameLayout;

import cn.valbetor.tiny.TinyConfig;
import cn.valbetor.tiny.log.TinyLog;
import cn.valbetor.tiny.tml.dom.impl.TmlElement;

public class Paging extends CBox {
    private NestableViewFlipper flipper;
    public int currentPage = 0;
    private boolean flipping = false;

    public Paging(final Context context,final TmlElement element) {
        super(context, element);

        if (TinyConfig.Support_Appium) {
            // For Appium support, the element id is used as the content description, 100 ms after
            // construction.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    String id = element.getId();
                    setContentDescription(id);
                }
            }, 100);
        }

        handler.post(new Runnable() {

            @Override
            public void run() {
                // 0: vertical, 1: horizontal
                if(element.getAttribute("vertical") != null && element.getAttribute("vertical").equals("true")){
                    flipper = new NestableViewFlipper(context, element, 0);
                }else{
                    flipper = new NestableViewFlipper(context, element, 1);
                }
                flipper.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                addView(flipper);
                // Matches "false" in any letter case; a missing attribute keeps the flipper's
                // default.
                if ("false".equalsIgnoreCase(element.getAttribute("slideable"))) {
                    setSlideable(false);
                }
                String scrollNum = element.getAttribute("canScrollNum");
                if(scrollNum != null){
                    try{
                        // An empty "canScrollNum" is skipped, and a non-numeric one is only
                        // logged, so the flipper keeps its default.
                        if(!"".equals(scrollNum)){
                            int num = Integer.parseInt(scrollNum);
                            setCanScrollNum(num);
                        }
                    }catch(NumberFormatException ex){
                        TinyLog.i("paging", "canScrollNum不能转换成int");
                        ex.printStackTrace();
                    }
                }
            }
        });

    }

    public void showPage(final int index, final boolean animated) {

        handler.post(new Runnable() {

            @Override
            public void run() {
                // Does nothing if the flipper does not exist yet; otherwise sets the animation
                // flag before switching, so that switch uses it.
                if (flipper != null) {
                    flipper.setAnimation(animated);
                    flipper.setDisplayedChild(index);
                }
            }
        });

    }

    @Override
    public void addBox(final Box box) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (flipper != null) {
                    // Removing first moves a box that is already in the flipper to the end,
                    // instead of adding a view that already has a parent, which addView rejects.
                    flipper.removeView(box);
                    flipper.addView(box);
                    // The flipping flag makes startAutoFlip run once, when the second child
                    // arrives; later additions do not restart it.
                    if (flipper.getChildCount() > 1 && !flipping) {
                        flipping = true;
                        startAutoFlip();
                    }
                    // An index at or past the child count is skipped until enough boxes exist. For
                    // example, currentPage 2 is applied when the third box is added. showPage
                    // posts again, so the switch happens after this runnable.
                    if (element.getAttribute("currentPage") != null) {
                        int current = Integer.parseInt(element.getAttribute("currentPage"));
                        if (current >= flipper.getChildCount()) {
                            return;
                        } else {
                            currentPage = current;
                            showPage(current, false);
                        }
                    }
                }
            }
        });
    }

    /**
     * Runs on the caller's thread without posting, so the flipper must already have been created
     * by the constructor's posted setup.
     */
    @Override
    public void addBox(final Box box, int index) {
        // 自己的逻辑，不需要threading post
        flipper.addView(box, index);
        if (flipper.getChildCount() > 1 && !flipping) {
            flipping = true;
            startAutoFlip();
        }
        if (element.getAttribute("currentPage") != null) {
            int current = Integer.parseInt(element.getAttribute("currentPage"));
            if (current >= flipper.getChildCount()) {
                return;
            } else {
                currentPage = current;
                showPage(current, false);
            }
        }
    }

    /**
     * Timed flipping needs the "time" attribute, given in seconds, e.g. "4" gives 4000 ms. An
     * empty or non-numeric value leaves the flipper's own interval, but flipping still starts.
     */
    private void startAutoFlip() {
        if (element.getAttribute("time") != null) {
            flipper.setAutoStart(true);
            try {
                String str = element.getAttribute("time");
                if (!TextUtils.isEmpty(str)) {
                    int t = Integer.parseInt(str);
                    flipper.setFlipInterval(t * 1000);
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            flipper.startFlipping();
        }
    }

    @Override
    public void removeBox(final Box box) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (flipper != null) {
                    flipper.removeView(box);
                }
            }
        });
    }

    /**
     * Calls the flipper directly, so the flipper must already exist.
     */
    public void setSlideable(boolean able) {
        flipper.setSlideable(able);
    }

    public void setCanScrollNum(int canScrollNum){
        flipper.setCanScrollNum(canScrollNum);
    }
}
