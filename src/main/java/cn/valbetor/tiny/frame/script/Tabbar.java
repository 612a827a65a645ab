/*
 * Java receiver for the JS Tabbar object: selectIndex records the index, then on the frame's
 * handler asks the current document's first tabBar element to navigate and, if it agrees, selects
 * the child at that index.
 */
package cn.valbetor.tiny.frame.script;

import cn.valbetor.tiny.frame.TinyFrameContext;
import cn.valbetor.tiny.frame.dom2.AttributeElement;
import cn.valbetor.tiny.frame.dom2.NavigatorItemElement;
import cn.valbetor.tiny.log.TinyLog;

import com.eclipsesource.v8.V8Object;

public class Tabbar {

    private static final String TAG = "FrameTabbar";
    private final TinyFrameContext context;

    private int selectedIndex;

    public Tabbar(Object context) {
        this.context = (TinyFrameContext)context;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void init(V8Object js, final String... params) {
    }

    public void selectIndex(final int index) {
        this.selectedIndex = index;
        TinyLog.i(TAG, "selectedIndex:" + index);
        // Looked up on the calling thread before posting; this throws if the document has no
        // tabBar element, and the cast needs it to be a NavigatorItemElement.
        final NavigatorItemElement nie = (NavigatorItemElement) context.getCurDocument().getElementsByTagName("tabBar").get(0);
        context.getHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (nie.tryNavigate(index)) {
                        AttributeElement from = (AttributeElement) nie.getChildren().get(index);
                        from.select(index);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }
}
