/*
 * Embeds a child Tiny inside one of four side containers of the host Tiny's view, chosen by the
 * element's "gravity" attribute. A task posted to the handler sizes that container. Left and right
 * take their width from getTextIndent; top and bottom take their height from getLetterSpacing. The
 * task then loads the "url" attribute of the first child node, resolved against the frame's base
 * URL. onDestroy passes destruction on to the child Tiny.
 */
package cn.valbetor.tiny.frame.ui;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import cn.valbetor.tiny.BaseTinyApplication;
import cn.valbetor.tiny.Tiny;
import cn.valbetor.tiny.TinyConfig;
import cn.valbetor.tiny.frame.css.style.Length;
import cn.valbetor.tiny.frame.dom.Node2;
import cn.valbetor.tiny.frame.dom2.FrameElement;
import cn.valbetor.tinyframe.R;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public class TinyFrameView extends BoxView {
    /**
     * Stays null unless the posted task ran with a recognised gravity value.
     */
    private Tiny tiny;

    public TinyFrameView(final Context context, final FrameElement element) {
        super(context, element);
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                Length length = element.getScriptScope().getTextIndent();
                Length elementHeight = element.getScriptScope().getLetterSpacing();
                View view = element.getFrameContext().getTiny().getView();
                // 根据gravity属性选择放置子Tiny的容器
                String gravity = element.getAttribute("gravity");
                FrameLayout parent = null;
                LinearLayout.LayoutParams params = null;
                // Left and right need a width length, and top and bottom need a height length. Its
                // value, used as pixels, sizes the container.
                if ("left".equals(gravity)) {
                    parent = (FrameLayout) view.findViewById(R.id.pad_frame_side);
                    params = new LinearLayout.LayoutParams((int) length.value, LinearLayout.LayoutParams.MATCH_PARENT);
                } else if ("right".equals(gravity)) {
                    parent = (FrameLayout) view.findViewById(R.id.pad_frame_sideRight);
                    params = new LinearLayout.LayoutParams((int) length.value, LinearLayout.LayoutParams.MATCH_PARENT);
                } else if ("top".equals(gravity)) {
                    parent = (FrameLayout) view.findViewById(R.id.pad_frame_top);
                    params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) elementHeight.value);
                } else if ("bottom".equals(gravity)) {
                    parent = (FrameLayout) view.findViewById(R.id.pad_frame_bottom);
                    params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) elementHeight.value);
                }
                // Any other or missing gravity value leaves the view empty and loads nothing.
                if (parent != null) {
                    parent.setLayoutParams(params);
                    // The first child must be a Node2 whose "url" attribute names the page to
                    // load.
                    final Node2 frameNode = (Node2) element.getChildren().get(0);
                    String url = frameNode.getAttribute("url");
                    String clipChildren = element.getAttribute("clipChildren");
                    TinyConfig config = new TinyConfig();
                    config.frameIndex = BaseTinyApplication.getInstance().getFrameIndex();
                    // Only the exact string "false" turns clipping off; anything else keeps the
                    // TinyConfig default.
                    if ("false".equals(clipChildren))
                        config.clipChildren = false;
                    tiny = new Tiny(context, parent, config);
                    try {
                        URL as2URL = element.getFrameContext().getBaseURL();
                        URI as2URI = as2URL.toURI();
                        // A relative url resolves against the base URL, so "side/page" is loaded
                        // from the base's directory. A malformed base or url is only printed, and
                        // nothing is loaded.
                        URI dependresAbsoluteURI = as2URI.resolve(url);
                        tiny.load(dependresAbsoluteURI.toURL());
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }

                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The child Tiny exists only if setup succeeded, hence the null check.
        if (this.tiny != null)
            this.tiny.onDestroy();
    }
}
