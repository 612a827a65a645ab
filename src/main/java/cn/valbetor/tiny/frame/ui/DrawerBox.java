/*
 * Turns an element into a side drawer of the DrawerLayout that holds the page's Tiny view. One
 * second after construction, a task posted on the element's handler unlocks the drawer on the side
 * named by the gravity attribute and sizes that side's panel from the element's width. With
 * extrusion set, the same task also makes the main content slide along with the drawer and
 * broadcasts open and close events over EventBus. It then loads the first child's url into a new
 * Tiny hosted in the panel, which onDestroy tears down.
 */
package cn.valbetor.tiny.frame.ui;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import cn.valbetor.tiny.BaseTinyApplication;
import cn.valbetor.tiny.Tiny;
import cn.valbetor.tiny.TinyConfig;
import cn.valbetor.tiny.frame.css.style.Length;
import cn.valbetor.tiny.frame.dom2.FrameElement;
import cn.valbetor.tiny.log.TinyLog;
import cn.valbetor.tiny.message.Message;
import cn.valbetor.tinyframe.R;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Stack;

import org.greenrobot.eventbus.EventBus;

public class DrawerBox extends BoxView {

    /**
     * Created only inside the delayed task, so it stays null if the box is destroyed within the
     * first second.
     */
    private Tiny tiny = null;

    public DrawerBox(final Context context, final FrameElement element) {
        super(context, element);
        // handler comes from BoxView's constructor, so the element must not be null here.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ViewGroup.LayoutParams params = null;
                // The Tiny view's parent must be a DrawerLayout, or this cast fails.
                final DrawerLayout parent = (DrawerLayout) element.getFrameContext().getTiny().getView().getParent();
                parent.setTag("yes");
                final String gravity = element.getAttribute("gravity");
                FrameLayout panel = null;
                // Only "left" and "right" pick a panel. With any other gravity, panel stays null,
                // no width is set and the Tiny is created with a null panel.
                if ("left".equals(gravity)) {
                    parent.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.LEFT);
                    panel = (FrameLayout) parent.findViewById(R.id.left_drawer);
                }
                if ("right".equals(gravity)) {
                    parent.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.RIGHT);
                    panel = (FrameLayout) parent.findViewById(R.id.right_drawer);
                }
                //是否抽屉挤开主内容区
                if ("true".equals(element.getAttribute("extrusion"))) {
                    // With extrusion set to true, this listener shifts the first child of the
                    // DrawerLayout by the drawer's visible width.
                    parent.setDrawerListener(new DrawerLayout.DrawerListener() {
                        @Override
                        public void onDrawerStateChanged(int newState) {
                        }

                        @Override
                        public void onDrawerSlide(@NonNull View drawerView,
                                                  float slideOffset) {
                            final View mContent = parent.getChildAt(0);
                            // A 300 pixel drawer that is half open gives an offset of 150; a right
                            // drawer moves the content by -150 so it slides left.
                            final int offset = (int) (drawerView.getWidth() * slideOffset);
                            mContent.setTranslationX(gravity.equals("right") ? -offset
                                    : offset);
                        }

                        @Override
                        public void onDrawerOpened(@NonNull View drawerView) {
                            if (null != element.getFrameContext() && null != element.getFrameContext().getNavigator()) {
                                Navigator navigator = element.getFrameContext().getNavigator();
                                // The top fragment of the selected navigator stack is cast to
                                // PlaceholderFragment, and its Tiny is told it has disappeared
                                // before the openDrawer broadcast.
                                Stack<Fragment> fragmentStack = navigator.fragmentStackList.get(navigator.seletedIndex);
                                PlaceholderFragment placeholder = (PlaceholderFragment) fragmentStack.get(fragmentStack.size() - 1);
                                if (placeholder.tiny != null) {
                                    placeholder.tiny.disAppear();
                                }
                            }
                            postMessage("openDrawer", "");
                    }

                        @Override
                        public void onDrawerClosed(@NonNull View drawerView) {
                            postMessage("closeDrawer", "");
                        }
                    });
                }
                if (panel != null) {
                    params = panel.getLayoutParams();
                }
                Length width = element.getScriptScope().getTextIndent();
                // Unit type 2 is a percentage of the default display width, so 80 on a 1080 pixel
                // display gives 864; any other unit is used as a pixel count.
                if (width.unitType == 2) {
                    WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                    int widthVal = wm != null ? wm.getDefaultDisplay().getWidth() : 0;
                    float widthPer = widthVal * width.value / 100;
                    if (params != null) {
                        params.width = (int) widthPer;
                    }
                } else {
                    if (params != null) {
                        params.width = (int) width.value;
                    }
                }
                // The url comes from the first child and is resolved against the frame's base URL.
                // A malformed or unresolvable url is only printed, and nothing is loaded.
                String url = element.getChildren().get(0).getAttribute("url");
                TinyConfig config = new TinyConfig();
                config.frameIndex = BaseTinyApplication.getInstance().getFrameIndex();
                TinyLog.d("Drawer", "get frameIndex:" + config.frameIndex);
                tiny = new Tiny(context, panel, config);
                try {
                    URI uri = element.getFrameContext().getBaseURL().toURI().resolve(url);
                    TinyLog.d("Drawer", "alex aaaa   Drawer tiny.load  " + uri.toString());
                    tiny.load(uri.toURL());
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
            }
        }, 1000);

    }

    /**
     * Each broadcast carries the name and payload in a Message posted on the default EventBus, so
     * any subscriber for Message receives it.
     */
    private void postMessage(String name, Object message) {
        final Message msg = new Message();
        msg.messageType = Message.BROADCAST;
        msg.messageName = name;
        msg.message = message;
        EventBus.getDefault().post(msg);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // tiny is null if the delayed setup has not run yet.
        if (tiny != null) {
            tiny.onDestroy();
        }
        TinyLog.i("Drawer", "alex  aaaa  Drawer onDestroy " );
    }
}
