/*
 * Represents one markup element as a node that owns an Android view box, a cascade of CSS
 * properties and a set of script event handlers. Adding a child through appendChild or
 * insertBefore builds that child's box from its tag name in createView, and attachTo later adds
 * boxes to their parent boxes, attaching children in z-index order. Styles arrive through
 * addStyle, addInlineStyle and addStatusStyle, and getCSSProperties merges them lazily whenever
 * cssPropertiesChanged is set. Touch, focus, scroll and list callbacks look up handlers in
 * eventListeners and run them through the owner TmlDocument's script executor, while clicks first
 * pass through a throttled RxJava subject. release frees bitmaps and boxes down the tree, and
 * onDestroy tears down the boxes and the click subscription.
 */
package cn.valbetor.tiny.tml.dom.impl;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.BaseInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;

import cn.valbetor.tiny.TinyConfig;
import cn.valbetor.tiny.TinyContext;
import cn.valbetor.tiny.css.Declaration;
import cn.valbetor.tiny.css.render.AmBackground;
import cn.valbetor.tiny.css.render.Background;
import cn.valbetor.tiny.css.render.Background9Image;
import cn.valbetor.tiny.css.render.CSSProperties;
import cn.valbetor.tiny.css.render.CssLength;
import cn.valbetor.tiny.css.render.RenderState;
import cn.valbetor.tiny.css.render.StyleSheetRenderState;
import cn.valbetor.tiny.log.TinyLog;
import cn.valbetor.tiny.tml.dom.Document;
import cn.valbetor.tiny.tml.dom.Element;
import cn.valbetor.tiny.tml.dom.Node;
import cn.valbetor.tiny.tml.dom.TextNode;
import cn.valbetor.tiny.tml.lexer.Lexer;
import cn.valbetor.tiny.tml.parser.TmlParser;
import cn.valbetor.tiny.ui.Box;
import cn.valbetor.tiny.ui.Button;
import cn.valbetor.tiny.ui.CBox;
import cn.valbetor.tiny.ui.CheckBox;
import cn.valbetor.tiny.ui.DataList;
import cn.valbetor.tiny.ui.DataListHeaderTemplate;
import cn.valbetor.tiny.ui.DataListLoading;
import cn.valbetor.tiny.ui.DataListLoadingStart;
import cn.valbetor.tiny.ui.DataListSection;
import cn.valbetor.tiny.ui.DataListTemplate;
import cn.valbetor.tiny.ui.DataListTop;
import cn.valbetor.tiny.ui.Date;
import cn.valbetor.tiny.ui.GroupBox;
import cn.valbetor.tiny.ui.HDivideBox;
import cn.valbetor.tiny.ui.HPanelBox;
import cn.valbetor.tiny.ui.HSBox;
import cn.valbetor.tiny.ui.HtmlView;
import cn.valbetor.tiny.ui.Image;
import cn.valbetor.tiny.ui.Input;
import cn.valbetor.tiny.ui.Label;
import cn.valbetor.tiny.ui.LinearBox;
import cn.valbetor.tiny.ui.Pager;
import cn.valbetor.tiny.ui.Paging;
import cn.valbetor.tiny.ui.Password;
import cn.valbetor.tiny.ui.Radio;
import cn.valbetor.tiny.ui.RcText;
import cn.valbetor.tiny.ui.Select;
import cn.valbetor.tiny.ui.Switch;
import cn.valbetor.tiny.ui.TextArea;
import cn.valbetor.tiny.ui.TmlPanel;
import cn.valbetor.tiny.ui.VDivideBox;
import cn.valbetor.tiny.ui.VPanelBox;
import cn.valbetor.tiny.ui.VSBox;
import cn.valbetor.tiny.ui.Video;
import cn.valbetor.tiny.util.DensityUtil;

import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class TmlElement extends Element implements Cloneable {
    public static final String TAG = "TmlElement";
    public static final int SRC_READY_FAIL = 1;
    public static final int SRC_READY_NONE = -1;
    public static final int SRC_READY_SUCCESS = 0;
    /**
     * Set to true by setRenderable and back to false by release; being transient, Java
     * serialization skips it like the other view-side fields.
     */
    protected transient AtomicBoolean rendered;
    /**
     * Rule properties added by addStyle and setStyle; it stays null until one of those or
     * setCSSProperties runs, which is why every reader checks it for null.
     */
    protected CSSProperties cssProperties;
    /**
     * Filled by addInlineStyle and also by every declaration addStyle accepts; getStyle reads only
     * this map.
     */
    protected CSSProperties inlineCssProperties;
    /**
     * Cached merge built by getCSSProperties; it is rebuilt only when it is null or
     * cssPropertiesChanged is set.
     */
    CSSProperties fcssProperties = null;
    protected transient Box renderable;
    /**
     * Dirty flag for fcssProperties; style and status changes set it, and getCSSProperties clears
     * it after rebuilding.
     */
    private boolean cssPropertiesChanged = false;
    /**
     * Maps a property name to the priority of the declaration that last won it; addStyle accepts a
     * new declaration only when its priority is equal or lower, and inline declarations are
     * recorded as -1.
     */
    protected HashMap<String, Integer> cssPriority;
    /**
     * Extra property sets keyed by status; getCSSProperties reads the keys "hover", "focus",
     * "error" and "disable", each only while the matching boolean flag is true.
     */
    protected transient HashMap<String, CSSProperties> statusCssProperties;
    protected transient boolean visiable = false;
    protected transient boolean attached;
    protected transient boolean hover;
    protected transient boolean focus;
    protected transient boolean disable;
    protected transient boolean error;
    /**
     * Event type to handler list; each handler is either script source as a String, executed
     * against this element, or a V8Function handle obtained through twin().
     */
    protected HashMap<String, List<Object>> eventListeners;
    /**
     * Both start at -1 in the constructor; getWidth and getHeight do not read these fields but
     * measure the box instead.
     */
    public int width;
    public int height;

    /**
     * Set to true by release(); nothing in this class sets it back to false.
     */
    public boolean release;

    /**
     * Holds the click throttle subscription; created lazily by subscribeThrottleFirst and disposed
     * by onDestroy.
     */
    protected CompositeDisposable mCompositeDisposable;

    /**
     * Position codes shared by attachTo and insertTML: 0 inserts the box first in its parent, -1
     * appends it, and any other value is used directly as the child index.
     */
    public static final int INSET_INNERTML_BEFORE = 0;

    public static final int INSET_INNERTML_AFTER = -1;

    /**
     * Throttle window for clicks in milliseconds; it starts at TinyConfig.clickInterval and is
     * replaced only by a non-zero clickInterval attribute.
     */
    private long interval = TinyConfig.clickInterval;
    /**
     * onClick pushes into this subject; handlers run only once subscribeThrottleFirst has
     * subscribed, since a PublishSubject drops items that arrive with no subscriber.
     */
    private Subject<Integer> mClickSubject = PublishSubject.create();

    /**
     * Starts with no box, no status flags set and empty maps; cssProperties stays null, which
     * getCSSProperties and getCSSPropertiesWithoutInline both tolerate.
     */
    public TmlElement() {

        rendered = new AtomicBoolean(false);
        inlineCssProperties = new CSSProperties();
        cssPriority = new HashMap<String, Integer>();
        statusCssProperties = new HashMap<String, CSSProperties>();
        attached = false;
        hover = false;
        focus = false;
        disable = false;
        error = false;
        eventListeners = new HashMap<String, List<Object>>();
        width = -1;
        height = -1;

        release = false;

    }

    /**
     * Builds the click pipeline: the subject is throttled so only the first click in each window
     * reaches the handlers, and the handlers run on the Android main thread. For example, with a
     * 500 ms interval, clicks at 0, 200 and 600 ms dispatch at 0 and 600. The clickInterval
     * attribute must be a decimal number, because Long.parseLong throws NumberFormatException on
     * anything else.
     */
    private void subscribeThrottleFirst() {
        long rxIntervaltime = 0;
        String clickInterval = getAttribute("clickInterval");
        if (!TextUtils.isEmpty(clickInterval)) {
            rxIntervaltime = Long.parseLong(clickInterval);
        }

        // The pipeline is built when none exists yet, and rebuilt when the parsed attribute
        // differs from the current interval. A missing attribute parses as 0, which keeps the
        // current interval but still rebuilds. An attribute equal to the current interval leaves
        // an existing subscription untouched.
        if (interval != rxIntervaltime || mCompositeDisposable == null) {
            interval = rxIntervaltime == 0 ? interval : rxIntervaltime;
            if (mCompositeDisposable == null) {
                mCompositeDisposable = new CompositeDisposable();
            }
            // Clearing disposes the previous subscription before the new one is added, so a
            // rebuild never leaves two pipelines dispatching the same click.
            mCompositeDisposable.clear();
            Disposable click = mClickSubject.throttleFirst(interval, TimeUnit.MILLISECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Integer>() {
                        @Override
                        public void accept(Integer integer) throws Exception {
                            dispatchClick(integer);
                        }

                        // Reads the "click" list at dispatch time, so handlers bound after the
                        // pipeline was built are still called; each runs through EventCall with no
                        // arguments.
                        public void dispatchClick(Integer integer) {
                            TinyLog.i(TAG, String.format("accept click"));
                            List<Object> eventCalls = eventListeners.get("click");
                            if (eventCalls != null && !eventCalls.isEmpty()) {
                                for (Object eventCall : eventCalls) {
                                    EventCall(eventCall, null);
                                }
                            }
                        }
                    });

            mCompositeDisposable.add(click);
        }
    }

    /**
     * Builds boxes only for direct element children; deeper descendants get boxes only when their
     * own parent calls this or when they arrive through appendChild.
     */
    public void createChildrenView() {
        for (Node cNode : getChildNodes()) {
            if (cNode.getNodeType() == Node.ELEMENT_NODE) {
                createView(cNode);
            }
        }
    }

    /**
     * Frees native memory top-down: this element's background bitmaps are recycled and dropped,
     * its box is released, then every element child is released recursively. The box reference
     * itself stays set, unlike onDestroy, so removeChild can still detach a released child's box.
     * Each element child is cast to TmlElement, so the tree must hold only TmlElement elements.
     */
    public void release() {
        if (background != null && background.bitmap != null && !background.bitmap.isRecycled()) {
            background.bitmap.recycle();
            background.bitmap = null;
        }

        if (background9 != null && background9.bitmap != null && !background9.bitmap.isRecycled()) {
            background9.bitmap.recycle();
            background9.bitmap = null;
        }

        // Recycles every frame of the animated background, then drops the list, so
        // setAmBackgroundImage must supply a new one before it can draw again.
        if (amBackground != null && amBackground.bitmaps != null) {
            for (Bitmap bitmap : amBackground.bitmaps) {
                bitmap.recycle();
            }
            amBackground.bitmaps.clear();
            amBackground.bitmaps = null;
        }

        if (renderable != null)
            renderable.release();

        for (Node cNode : getChildNodes()) {
            if (cNode.getNodeType() == Node.ELEMENT_NODE) {
                ((TmlElement) cNode).release();
            }
        }
        // Cleared so that rendered no longer reports a live box once it has been released.
        rendered.set(false);
        this.release = true;
    }

    /**
     * Stops animations, lets an embedded view clean up, destroys and drops the box, recurses into
     * element children, and finally disposes the click subscription. Children are destroyed after
     * this element's box is already gone, so child teardown cannot rely on the parent's box.
     */
    public void onDestroy() {
        stopAnimations();
        if (this instanceof EmbedElement) {
            ((EmbedElement) this).onDestroyEmbed();
        }
        if (renderable != null) {
            renderable.onDestroy();
            renderable = null;
        }
        for (Node cNode : getChildNodes()) {
            if (cNode.getNodeType() == Node.ELEMENT_NODE) {
                ((TmlElement) cNode).onDestroy();
            }
        }
        if (mCompositeDisposable != null) {
            mCompositeDisposable.dispose();
        }
    }

    /**
     * Registers a handler for an event type. For "didAppear", "load" and "unload" handlers
     * accumulate in one list; for any other type the list is replaced, so only the latest handler
     * stays bound. V8Function arguments are stored as twin() handles, separate handles the caller
     * can release on its own. Binding "top" or "bottom" also sets the pull-to-refresh mode, and
     * binding "click" builds the throttle pipeline.
     */
    public void bindEventCall(String type, Object eventCall) {
        if (!"didAppear".equals(type) && !"load".equals(type) && !"unload".equals(type)) {
            List<Object> calls = new ArrayList<Object>();
            eventListeners.put(type, calls);
            if (eventCall instanceof V8Function)
                calls.add(((V8Function) eventCall).twin());
            else
                calls.add(eventCall);
        } else {
            List<Object> ecs = eventListeners.get(type);
            if (ecs == null) {
                ecs = new ArrayList<Object>();
                eventListeners.put(type, ecs);
            }
            if (eventCall instanceof V8Function)
                ecs.add(((V8Function) eventCall).twin());
            else
                ecs.add(eventCall);
        }

        // Pull direction follows which of "top" and "bottom" are bound: "top" alone gives pull
        // from start, "bottom" alone pull from end, and both give BOTH. The box is cast to
        // DataList, so a DataListElement must already have its box when either event is bound.
        if (this instanceof DataListElement) {
            if ("top".equals(type)) {
                if (isBindedEvent("bottom")) {
                    ((DataList) renderable).refreshListView.setMode(PullToRefreshBase.Mode.BOTH);
                } else {
                    ((DataList) renderable).refreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                }
            }
            if ("bottom".equals(type)) {
                if (isBindedEvent("top")) {
                    ((DataList) renderable).refreshListView.setMode(PullToRefreshBase.Mode.BOTH);
                } else {
                    ((DataList) renderable).refreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
                }
            }
        }

        //设置事件模式
        if (this instanceof WidgetElement) {
            // Same rule as for data lists, passed to setMode as the strings "both",
            // "pull_from_start" and "pull_from_end".
            if ("top".equals(type)) {
                if (isBindedEvent("bottom")) {
                    ((WidgetElement) this).setMode("both");
                } else {
                    ((WidgetElement) this).setMode("pull_from_start");
                }
            }
            if ("bottom".equals(type)) {
                if (isBindedEvent("top")) {
                    ((WidgetElement) this).setMode("both");
                } else {
                    ((WidgetElement) this).setMode("pull_from_end");
                }

            }
        }

        // subscribeThrottleFirst builds the pipeline the first time a click handler is bound and
        // otherwise rebuilds it only if the interval changed.
        if (type.equals("click")) {
            subscribeThrottleFirst();
        }
    }

    /**
     * True as soon as a handler list exists for the type, whether or not it holds anything.
     */
    public boolean isBindedEvent(String type) {

        return (eventListeners != null && eventListeners.containsKey(type));
    }

    public HashMap<String, List<Object>> getEventListeners() {

        return eventListeners;
    }

    /**
     * Stores the value through the base class, so this class's setAttribute hooks do not run for
     * it.
     */
    public void setValue(String value) {
        if (getNodeType() == Node.ELEMENT_NODE) {
            super.setAttribute("value", value);
        }
    }

    /**
     * Resets every style on this element, re-runs the whole document's stylesheet so selectors are
     * matched against the new attribute, then schedules a relayout.
     */
    public void setClass(String key, String value) {
        super.setAttribute(key, value);
        clearAllStyle();
        ((TmlDocument) this.getOwnerDocument()).applyStyleSheet();
        this.invalidate();
    }

    /**
     * Inline declarations are dropped as well, so afterwards only what the stylesheet puts back
     * remains; fresh maps are allocated rather than cleared, so a map obtained earlier through
     * getCSSPropertiesReal keeps its old contents.
     */
    public void clearAllStyle() {
        cssProperties = new CSSProperties();
        cssPriority = new HashMap<String, Integer>();
        statusCssProperties = new HashMap<String, CSSProperties>();
        inlineCssProperties = new CSSProperties();
        cssPropertiesChanged = true;
    }

    /**
     * Stores the attribute, then reacts to certain names: "disable" with any value, even "false",
     * turns on the disabled status, and no code in this class turns it off; "onclick", "onscroll",
     * "onload", "onunload" and "onpaged" bind the value as script source for the matching event;
     * "clickInterval" rebuilds the click throttle with the new window.
     */
    @Override
    public void setAttribute(String name, String value) {
        super.setAttribute(name, value);
        if (name.equals("disable")) {
            disable = true;
            cssPropertiesChanged = true;
        }
        if (name.equals("onclick")) {
            bindEventCall("click", value);
        }

        if (name.equals("clickInterval")) {
            subscribeThrottleFirst();
        }

        if (name.equals("onscroll")) {
            bindEventCall("scroll", value);
        }

        if (name.equals("onload")) {
            bindEventCall("load", value);
        }

        if (name.equals("onunload")) {
            bindEventCall("unload", value);
        }

        if (name.equals("onpaged")) {
            bindEventCall("paged", value);
        }

        if (name.equals("style")) {
        }
    }

    /**
     * Replaces the animated background frames only when an AmBackground already exists; with no
     * box yet the frames are just stored, otherwise preLayout runs later on the context handler.
     */
    public void setAmBackgroundImage(final List<Bitmap> bitmapList) {
        TinyLog.i(TAG, "setAmBackgroundImage:" + bitmapList);
        if (amBackground != null) {
            amBackground.bitmaps = bitmapList;
            if(this.getRenderable() == null) return;
            this.getContext().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    renderable.preLayout();
                }
            });
        }
    }

    /**
     * Swaps the background bitmap and decides whether layout must rerun. Layout is needed when
     * either bitmap is null or their sizes differ, unless both width and height are fixed in the
     * render state. For example, going from 100x50 to 200x50 with no CSS height relayouts, while
     * the same change with both lengths set only redraws. Nothing happens when no Background
     * holder exists.
     */
    public void setBackgroundImage(Bitmap bitmap) {
        if (this.background != null) {
            boolean needLayout = false;
            if (this.background.bitmap == null || bitmap == null) {
                needLayout = true;
            } else if (this.background.bitmap.getWidth() != bitmap.getWidth() || this.background.bitmap.getHeight() != bitmap.getHeight()) {
                needLayout = true;
            }

            //没有固定的宽高
            RenderState state = getRenderState();

            // Both lengths set means the box size cannot depend on the image, so a size change
            // alone cannot move anything.
            CssLength height = state.getHeight();
            CssLength width = state.getWidth();

            if (height != null && width != null) {
                needLayout = false;
            }
            this.background.bitmap = bitmap;
            this.invalidate(needLayout);
        }
    }

    /**
     * Unlike setBackgroundImage this never relayouts; a new nine-patch image only triggers a
     * redraw of the existing box.
     */
    public void setBackground9Image(Bitmap bitmap) {
        if (this.background9 != null) {
            this.background9.bitmap = bitmap;
            if (renderable != null) {
                renderable.postInvalidate();
            }
        }
    }

    /**
     * Removes the element found by id together with its subtree: descendants are removed first,
     * the element is released and dropped from the document's script-side element registry, then
     * the node is unlinked and a relayout is scheduled. An id that matches nothing does nothing.
     */
    public void removeChild(String id) {
        Element element = getElementById(id);
        if (element != null) {
            if (element instanceof TmlElement) {
                ((TmlElement) element).removeChildren();
                ((TmlElement) element).release();
                if (ownerDocument != null && ownerDocument instanceof TmlDocument) {
                    ((TmlDocument) ownerDocument).removeJSElement(id);
                }
            }
            // Goes through the removeChild(Node) override below, which releases the element again
            // and removes its box from this element's box.
            removeChild(element);
            this.invalidate();
        }
    }

    /**
     * Unlinks the node through the base class only: there is no release and no box removal, so any
     * view the node has stays where it is.
     */
    public void removeChildByNode(TmlElement element) {
        super.removeChild(element);
    }

    /**
     * Walks children from last to first so each removal leaves the indices still to be visited
     * unchanged. Elements with a non-empty id go through removeChild(String); others are released
     * and removed directly. Nodes that are not TmlElement, such as text nodes, are left in place.
     */
    public void removeChildren() {
        List<Node> childNodes = getChildNodes();
        for (int i = childNodes.size() - 1; i > -1; i--) {
            Node node = childNodes.get(i);
            if (node != null) {
                if (node instanceof TmlElement) {
                    ((TmlElement) node).removeChildren();
                    String id = node.getAttribute("id");
                    if (id != null && !id.equals("")) {
                        this.removeChild(id);
                    } else {
                        ((TmlElement) node).release();
                        removeChild(node);
                        // The relayout is requested only when index 0 is removed by this branch,
                        // which is the last step of the backward walk.
                        if (i == 0) {
                            this.invalidate();
                        }
                    }
                }
            }
        }
    }

    /**
     * Releases the child and removes its box from this element's box before unlinking the node, so
     * the view leaves the screen along with the DOM node; the box step is skipped if either box is
     * missing.
     */
    @Override
    public Node removeChild(Node node) {
        Box panel = getRenderable();
        if (node instanceof TmlElement) {
            ((TmlElement) node).release();
            Box childPanel = ((TmlElement) node).getRenderable();
            if (panel != null && childPanel != null) {
                panel.removeBox(childPanel);
            }
        }
        return super.removeChild(node);
    }

    /**
     * Adds the node without calling createView, so it gets no box from this class.
     */
    public void appendChildWithoutUI(Node node) {
        super.appendChild(node);
    }

    /**
     * Registers script and style elements with the owner document, then creates the node's box
     * from its tag name. Matching is exact and case-sensitive, and several tags share a box type:
     * div and form, list and datalist, paging and flipper, refreshTop and refreshBottom. A tag
     * with no branch gets no box and keeps whatever renderable it had. Every box is built from the
     * owner TmlDocument's context, so the node must already belong to a TmlDocument.
     */
    private void createView(Node node) {
        if (node.getNodeName() != null && node.getNodeName().equals("script")) {
            this.ownerDocument.addScriptElement((Element) node);
        }

        if (node.getNodeName() != null && node.getNodeName().equals("style")) {
            this.ownerDocument.addStyleElement((Element) node);
        }

        if (node.getNodeType() == Node.ELEMENT_NODE) {
            TmlElement telement = (TmlElement) node;
            if ("input".equals(telement.getNodeName())) {
                telement.setRenderable(new Input(((TmlDocument) telement.getOwnerDocument()).getContext().context, telement));
            } else if ("textarea".equals(telement.getNodeName())) {
                telement.setRenderable(new TextArea(((TmlDocument) telement.getOwnerDocument()).getContext().context, telement));
            } else if ("button".equals(telement.getNodeName())) {
                telement.setRenderable(new Button(((TmlDocument) telement.getOwnerDocument()).getContext().context, telement));
            } else if ("label".equals(telement.getNodeName())) {
                telement.setRenderable(new Label(((TmlDocument) telement.getOwnerDocument()).getContext().context, telement));
            } else if ("text".equals(telement.getNodeName())) {
                telement.setRenderable(new RcText(((TmlDocument) telement.getOwnerDocument()).getContext().context, telement));
            } else if ("div".equals(telement.getNodeName())) {
                telement.setRenderable(new VSBox(((TmlDocument) telement.getOwnerDocument()).getContext().context, telement));
            } else if ("span".equals(telement.getNodeName())) {
                telement.setRenderable(new HSBox(((TmlDocument) telement.getOwnerDocument()).getContext().context, telement));
            } else if ("vpanel".equals(telement.getNodeName())) {
                telement.setRenderable(new VPanelBox(((TmlDocument) telement.getOwnerDocument()).getContext().context, telement));
            } else if ("hpanel".equals(telement.getNodeName())) {
                telement.setRenderable(new HPanelBox(((TmlDocument) telement.getOwnerDocument()).getContext().context, telement));
            } else if ("group".equals(telement.getNodeName())) {
                telement.setRenderable(new GroupBox(((TmlDocument) telement.getOwnerDocument()).getContext().context, telement));
            } else if ("img".equals(telement.getNodeName())) {
                telement.setRenderable(new Image(((TmlDocument) telement.getOwnerDocument()).getContext().context, telement));
            } else if ("body".equals(telement.getNodeName())) {
                telement.setRenderable(new LinearBox(((TmlDocument) telement.getOwnerDocument()).getContext().context, telement));
            } else if ("tml".equals(telement.getNodeName())) {
                telement.setRenderable(new CBox(((TmlDocument) telement.getOwnerDocument()).getContext().context, telement));
            } else if ("paging".equals(telement.getNodeName()) || "flipper".equals(telement.getNodeName())) {
                telement.setRenderable(new Paging(((TmlDocument) telement.getOwnerDocument()).getContext().context, telement));
            } else if ("pager".equals(telement.getNodeName())) {
                telement.setRenderable(new Pager(((TmlDocument) telement.getOwnerDocument()).getContext().context, telement));
            } else if ("vbox".equals(telement.getNodeName())) {
                telement.setRenderable(new VDivideBox(((TmlDocument) telement.getOwnerDocument()).getContext().context, telement));
            } else if ("hbox".equals(telement.getNodeName())) {
                // hbox alone gets explicit layout params: the full width of its parent and a
                // height that wraps its content.
                telement.setRenderable(new HDivideBox(((TmlDocument) telement.getOwnerDocument()).getContext().context, telement));
                telement.getRenderable().setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            } else if ("embed".equals(telement.getNodeName())) {
                // Embed boxes come from the context's embed manager keyed by the "classid"
                // attribute, and widget boxes keyed by "type"; setRenderable stores whatever the
                // manager returns.
                telement.setRenderable(telement.getContext().getEmbedManager().create(telement.getAttribute("classid"), telement));
                TinyLog.i(TAG, "create embed view:" + telement.getAttribute("classid") + " " + telement.getRenderable());
            } else if ("widget".equals(telement.getNodeName())) {
                telement.setRenderable(telement.getContext().getEmbedManager().createWidget(telement.getAttribute("type"), telement));
            } else if ("iframe".equals(telement.getNodeName())) {
                telement.setRenderable(new TmlPanel(((TmlDocument) telement.getOwnerDocument()).getContext().context, telement));
            } else if ("form".equals(telement.getNodeName())) {
                telement.setRenderable(new VSBox(((TmlDocument) telement.getOwnerDocument()).getContext().context, telement));
            } else if ("switch".equals(telement.getNodeName())) {
                telement.setRenderable(new Switch(((TmlDocument) telement.getOwnerDocument()).getContext().context, telement));
            } else if ("select".equals(telement.getNodeName())) {
                telement.setRenderable(new Select(((TmlDocument) telement.getOwnerDocument()).getContext().context, telement));
            } else if ("webview".equals(telement.getNodeName())) {
                telement.setRenderable(new HtmlView(((TmlDocument) telement.getOwnerDocument()).getContext().context, telement));
            } else if ("list".equals(telement.getNodeName())) {
                telement.setRenderable(new DataList(((TmlDocument) telement.getOwnerDocument()).getContext().context, telement));
            } else if ("datalist".equals(telement.getNodeName())) {
                telement.setRenderable(new DataList(((TmlDocument) telement.getOwnerDocument()).getContext().context, telement));
            } else if ("template".equals(telement.getNodeName())) {
                telement.setRenderable(new DataListTemplate(((TmlDocument) telement.getOwnerDocument()).getContext().context, telement));
            } else if ("section".equals(telement.getNodeName())) {
                telement.setRenderable(new DataListSection(((TmlDocument) telement.getOwnerDocument()).getContext().context, telement));
            } else if ("listHead".equals(telement.getNodeName())) {
                telement.setRenderable(new DataListHeaderTemplate(((TmlDocument) telement.getOwnerDocument()).getContext().context, telement));
            } else if ("refreshTop".equals(telement.getNodeName())) {
                telement.setRenderable(new DataListTop(((TmlDocument) telement.getOwnerDocument()).getContext().context, telement));
            } else if ("refreshBottom".equals(telement.getNodeName())) {
                telement.setRenderable(new DataListTop(((TmlDocument) telement.getOwnerDocument()).getContext().context, telement));
            } else if ("start".equals(telement.getNodeName())) {
                telement.setRenderable(new DataListLoadingStart(((TmlDocument) telement.getOwnerDocument()).getContext().context, telement));
            } else if ("loading".equals(telement.getNodeName())) {
                telement.setRenderable(new DataListLoading(((TmlDocument) telement.getOwnerDocument()).getContext().context, telement));
            } else if ("date".equals(telement.getNodeName())) {
                telement.setRenderable(new Date(((TmlDocument) telement.getOwnerDocument()).getContext().context, telement));
            } else if ("radio".equals(telement.getNodeName())) {
                telement.setRenderable(new Radio(((TmlDocument) telement.getOwnerDocument()).getContext().context, telement));
            } else if ("checkbox".equals(telement.getNodeName())) {
                telement.setRenderable(new CheckBox(((TmlDocument) telement.getOwnerDocument()).getContext().context, telement));
            } else if ("video".equals(telement.getNodeName())) {
                telement.setRenderable(new Video(((TmlDocument) telement.getOwnerDocument()).getContext().context, telement));
            } else if ("password".equals(telement.getNodeName())) {
                telement.setRenderable(new Password(((TmlDocument) telement.getOwnerDocument()).getContext().context, telement));
            }
        }
    }

    /**
     * Marks the element rendered for any box passed, including null.
     */
    public void setRenderable(Box renderable) {
        this.renderable = renderable;
        this.rendered.set(true);
    }

    /**
     * Links the node and then builds its box at once, so the node's tag name and owner document
     * must be set before it is appended. Only the node itself gets a box here; its children are
     * not visited.
     */
    @Override
    public void appendChild(Node node) {
        super.appendChild(node);
        createView(node);
    }

    @Override
    public void insertBefore(Node newChild, Node refChild) {
        super.insertBefore(newChild, refChild);
        createView(newChild);
    }

    /**
     * Replaces rule styles wholesale and marks the merge dirty; copyStyle relies on this to give a
     * target the source's styles without matching selectors again.
     */
    public void setCSSProperties(CSSProperties properties) {
        this.cssProperties = properties;
        cssPropertiesChanged = true;
    }

    /**
     * Result flag for copyStyle: callers set it to true beforehand, and any level whose child
     * counts differ sets it to false.
     */
    boolean mCopyStyle;

    /**
     * Copies styles from a cached tree onto a freshly parsed tree of the same shape, pairing
     * children by index and skipping text nodes. Copying runs top-down and stops at the first
     * level whose child counts differ, so nodes above that level keep the copied styles while the
     * caller restyles the tree. An exception, such as a failed cast when the trees hold different
     * node kinds at one index, is printed and leaves the flag unchanged.
     */
    public void copyStyle(TmlElement sourceNode, TmlElement targetNode) {
        try {
            if (sourceNode.getChildNodes().size() == targetNode.getChildNodes().size()) {
                // putAll keeps any status entry the target already had unless the source has the
                // same key.
                targetNode.statusCssProperties.putAll(sourceNode.statusCssProperties);
                // The source's rule and active status properties become the target's rule
                // properties; the target's own inline declarations are untouched.
                targetNode.setCSSProperties(sourceNode.getCSSPropertiesWithoutInline());
                int count = sourceNode.getChildNodes().size();
                for (int i = 0; i < count; i++) {
                    if (!(sourceNode.getChildNodes().get(i) instanceof TextNode)) {
                        if (!targetNode.getChildNodes().isEmpty() && i < targetNode.getChildNodes().size())
                            copyStyle((TmlElement) sourceNode.getChildNodes().get(i), (TmlElement) targetNode.getChildNodes().get(i));
                    }
                }
            } else {
                mCopyStyle = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Per-element cache from a parsed document's structure hash to the first root styled with that
     * structure; a later insert with the same hash copies styles from it instead of running the
     * stylesheet.
     */
    public HashMap<Integer, TmlElement> insertCache = new HashMap<Integer, TmlElement>();

    /**
     * Keeps the first root stored for a hash; later roots with that hash are ignored unless
     * delStyle removed the entry first.
     */
    private void saveStyle(int structCode, TmlElement element) {
        if (!insertCache.containsKey(structCode)) {
            TinyLog.w(TAG, String.format("TIME inserTML saveStyle save:\n%s", element.toTMLString()));
            insertCache.put(structCode, element);
        }
    }

    /**
     * Called when copying failed, so the following saveStyle can store the freshly styled root in
     * its place.
     */
    private void delStyle(int structCode) {
        TinyLog.e(TAG, String.format("TIME inserTML delStyle "));
        insertCache.remove(structCode);
    }

    /**
     * 按 type 指定的位置插入tml元素
     */
    public void insertTML(String tml, int type) {
        // Parses the markup into a separate document built against this owner document, gives it
        // the owner's style sheets, appends its top-level nodes here so their boxes are created,
        // styles them from the structure cache or the stylesheet, and attaches their boxes to this
        // element's box at the position type gives. A parse exception is printed, and insertion
        // stops only if no builder or document was produced.
        TinyLog.logToSD(TAG, "TIME inserTML attach start:" + tml);
        TinyLog.w(TAG, String.format("TIME inserTML attach start:\n%s", tml));
        DocumentTreeBuilder builder = null;
        try {
            Lexer lexer = new Lexer(tml);
            lexer.tokenize();
            builder = new DocumentTreeBuilder(this.getOwnerDocument());
            TmlParser parser = new TmlParser(lexer.getTokens(), builder);
            parser.parse();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (builder == null || builder.getTmlDocument() == null) {
            return;
        }
        TmlDocument doc = builder.getTmlDocument();
        TmlElement root = (TmlElement) doc.getDocumentElement();
        doc.addStyleSheets(((TmlDocument) this.getOwnerDocument()).getStyleSheets());
        for (Node node : doc.getDocumentElement().getChildNodes()) {
            appendChild(node);
        }

        int structCode = doc.getStructureHashCode();
        TinyLog.e(TAG, "TIME inserTML structCode:" + structCode);
        //只要结构一样，就复用样式
        if (insertCache.containsKey(structCode)) {
            TinyLog.i(TAG, String.format("TIME inserTML insertCache "));
            // Reset before copying; if copyStyle clears it, the cache entry is dropped, the
            // stylesheet styles the new root, and that root becomes the new cache entry.
            mCopyStyle = true;
            copyStyle(insertCache.get(structCode), root);
            if (!mCopyStyle) {
                delStyle(structCode);
                doc.applyStyleSheet(root);
                saveStyle(structCode, root);
            }
        } else {
            doc.applyStyleSheet(root);
            saveStyle(structCode, root);
        }
        // Every top-level element attaches with the same type, so with type 0 each one is inserted
        // at index 0 in turn: inserting A then B ends with B before A, while -1 keeps the order.
        // Each node's own children attach beneath it through attachTo's recursion.
        for (Node node : doc.getDocumentElement().getChildNodes()) {
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                ((TmlElement) node).attachTo(this.getRenderable(), type);
            }
        }
    }

    /**
     * Parses and styles exactly as insertTML does and appends all top-level nodes here, then
     * returns the one at index with its element children attached to its box; the returned
     * element's own box is not attached by this method. Returns null when no document was built or
     * it has no top-level nodes, and an index past the end throws IndexOutOfBoundsException from
     * List.get.
     */
    public TmlElement getTemplateUI(String tml, int index) {
        DocumentTreeBuilder builder = null;
        try {
            Lexer lexer = new Lexer(tml);
            lexer.tokenize();
            builder = new DocumentTreeBuilder(this.getOwnerDocument());
            TmlParser parser = new TmlParser(lexer.getTokens(), builder);
            parser.parse();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (builder == null || builder.getTmlDocument() == null) {

            return null;
        }
        TmlDocument doc = builder.getTmlDocument();
        doc.addStyleSheets(((TmlDocument) this.getOwnerDocument()).getStyleSheets());
        TmlElement updateTmlElement = null;
        if (doc.getDocumentElement().getChildNodes().size() > 0) {
            for (Node node : doc.getDocumentElement().getChildNodes()) {
                appendChild(node);
            }
            int structCode = doc.getStructureHashCode();
            TmlElement root = (TmlElement) doc.getDocumentElement();

            if (insertCache.containsKey(structCode)) {
                mCopyStyle = true;
                copyStyle(insertCache.get(structCode), root);
                if (!mCopyStyle) {
                    delStyle(structCode);
                    doc.applyStyleSheet(root);
                    saveStyle(structCode, root);
                }
            } else {
                doc.applyStyleSheet(root);
                saveStyle(structCode, root);
            }
            updateTmlElement = (TmlElement) doc.getDocumentElement().getChildNodes().get(index);
            for (Node node : updateTmlElement.getChildNodes()) {
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    ((TmlElement) node).attachTo(updateTmlElement.getRenderable());
                }
            }
        }
        return updateTmlElement;
    }

    public void attachToList(Box parent) {

    }

    /**
     * Uses -1, so the box is appended after the parent's existing boxes.
     */
    public void attachTo(Box parent) {
        attachTo(parent, -1);
    }

    /**
     * Adds this box to a parent box and then attaches the children. Absolute-positioned elements
     * go to the document's root panel instead, whatever the parent and type are. An element with
     * no box is skipped entirely, and its children are not attached either. Embed elements, text
     * elements and data lists attach their own children; every other element attaches its children
     * in ascending z-index.
     */
    public void attachTo(Box parent, int type) {
        if (renderable != null) {
            if (getRenderState().getPosition() == RenderState.POSITION_ABSOLUTE) {
                ((TmlDocument) this.getOwnerDocument()).rootPanel.addBox(renderable);
            } else {
                if (type == INSET_INNERTML_BEFORE) {
                    parent.addBox(renderable, 0);
                } else if (type == INSET_INNERTML_AFTER) {
                    parent.addBox(renderable);
                } else {
                    parent.addBox(renderable, type);
                }
            }
            // Sets the attached flag before any child is attached; attacted is protected, so a
            // subclass can override it to react.
            attacted();
            if (this instanceof EmbedElement) {
                ((EmbedElement) this).onAttached();
            } else if ((this instanceof RcTextElement)) {
                // attach text by self
            } else if ((this instanceof DataListElement)) {
                //custom attach
            } else {
                // Children are attached in z-index order. Collections.sort is stable, so children
                // with equal z-index keep document order. The sort runs on a copy, so the DOM keeps
                // its child order.
                List<Node> nodes = new ArrayList<Node>(getChildNodes());
                Collections.sort(nodes, new ZIndexComparator());
                for (Node node : nodes) {
                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        ((TmlElement) node).attachTo(renderable);
                    }
                }
            }
        }
    }

    /**
     * Orders nodes by z-index, counting the z-index of any element whose position code is -1 as 0,
     * so only positioned elements move. For example, an unpositioned element with z-index 5
     * against a positioned one with z-index 2 compares as 0 - 2, so the positioned one sorts after
     * and is attached later. Pairs involving anything other than two TmlElement nodes compare as
     * equal.
     */
    class ZIndexComparator implements Comparator<Object> {

        @Override
        public int compare(Object o1, Object o2) {
            int result = 0;
            if (o1 != null && o2 != null && o1 instanceof TmlElement && o2 instanceof TmlElement) {
                TmlElement node1 = (TmlElement) o1;
                TmlElement node2 = (TmlElement) o2;
                RenderState state1 = node1.getRenderState();
                int zindex1 = state1.getZIndex();
                if (state1.getPosition() == -1) {
                    zindex1 = 0;
                }

                RenderState state2 = node2.getRenderState();
                int zindex2 = state2.getZIndex();
                if (state2.getPosition() == -1) {
                    zindex2 = 0;
                }
                result = zindex1 - zindex2;
            }
            return result;

        }

    }

    /**
     * Inline declarations are recorded at priority -1, so a later addStyle for the same property
     * takes effect only with a priority of -1 or lower. Nothing changes when addStyleDeclaration
     * reports that nothing was added.
     */
    public void addInlineStyle(Declaration declaration) {
        if (inlineCssProperties.addStyleDeclaration(declaration)) {
            cssPriority.put(declaration.getPropertyName(), -1);
            cssPropertiesChanged = true;
        }
    }

    /**
     * Shares its lock with getCSSPropertiesReal and getCSSPropertiesWithoutInline, which read
     * cssProperties; getCSSProperties is not synchronized.
     */
    public synchronized void setStyle(Declaration declaration) {
        if (cssProperties == null) {
            cssProperties = new CSSProperties();
        }
        // The flag takes the return value directly, so it ends false whenever addStyleDeclaration
        // reports no change, whatever it was before.
        cssPropertiesChanged = cssProperties.addStyleDeclaration(declaration);

    }

    /**
     * Reads only inline declarations. Numeric values come back as Float and all others as String:
     * "12" gives 12.0f while "12px" stays "12px". A property with no inline value gives null, and
     * a null inline map gives the V8 undefined value.
     */
    public Object getStyle(String name) {
        if (inlineCssProperties == null) {
            return V8.getUndefined();
        }
        String value = inlineCssProperties.getPropertyValue(name);
        if (value == null) {
            return null;
        }
        Object object = value;
        try {
            float ret = Float.parseFloat(value);
            object = ret;
        } catch (NumberFormatException e) {
        }
        return object;
    }

    /**
     * Cascades by priority number, where the lower number wins: the first declaration for a
     * property is always taken, and a later one only when its priority is equal or lower. For
     * example, a rule at 3 followed by one at 1 both apply and 1 sticks, while a later rule at 5
     * is ignored. Accepted declarations also go into the inline map, so getStyle reports rule
     * values too.
     */
    public void addStyle(Declaration declaration, int priority) {
        if (cssProperties == null) {
            cssProperties = new CSSProperties();
        }
        if (cssPriority.containsKey(declaration.getPropertyName())) {
            if (priority <= cssPriority.get(declaration.getPropertyName())) {
                cssProperties.addStyleDeclaration(declaration);
                inlineCssProperties.addStyleDeclaration(declaration);
                cssPriority.put(declaration.getPropertyName(), priority);
                cssPropertiesChanged = true;
            }
        } else {
            cssProperties.addStyleDeclaration(declaration);
            inlineCssProperties.addStyleDeclaration(declaration);
            cssPriority.put(declaration.getPropertyName(), priority);
            cssPropertiesChanged = true;
        }
    }

    /**
     * Declarations for one status accumulate in a single set created on first use, with no
     * priority comparison; the merge picks them up once the status flag is on.
     */
    public void addStatusStyle(String status, Declaration declaration, int priority) {
        if (statusCssProperties.containsKey(status)) {
            CSSProperties properties = statusCssProperties.get(status);
            properties.addStyleDeclaration(declaration);
        } else {
            CSSProperties properties = new CSSProperties();
            properties.addStyleDeclaration(declaration);
            statusCssProperties.put(status, properties);
        }
        cssPropertiesChanged = true;
    }

    /**
     * Every handler dispatch, invalidate and box query goes through here, so the element must
     * belong to a TmlDocument.
     */
    public TinyContext getContext() {
        return ((TmlDocument) this.getOwnerDocument()).getContext();
    }

    /**
     * This class never creates these holders; its setters only fill holders that already exist,
     * and release recycles their bitmaps.
     */
    public transient AmBackground amBackground;
    public transient Background background;
    public transient Background9Image background9;

    public synchronized CSSProperties getCSSPropertiesReal() {

        return cssProperties;
    }

    /**
     * When dirty, merges into a fresh object in this order: rule properties, inline properties,
     * then the hover, focus, error and disable sets for each flag that is on. The same object is
     * returned until the next change, so anything a caller writes into it persists until the
     * rebuild.
     */
    public CSSProperties getCSSProperties() {
        if (fcssProperties == null || cssPropertiesChanged) {
            fcssProperties = new CSSProperties();
            if (cssProperties != null) {
                fcssProperties.addProperties(cssProperties);
            }
            fcssProperties.addProperties(inlineCssProperties);
            if (hover) {
                if (statusCssProperties.get("hover") != null) {
                    fcssProperties.addProperties(statusCssProperties.get("hover"));
                }
            }

            if (focus) {
                if (statusCssProperties.get("focus") != null) {
                    fcssProperties.addProperties(statusCssProperties.get("focus"));
                }
            }

            if (error) {
                if (statusCssProperties.get("error") != null) {
                    fcssProperties.addProperties(statusCssProperties.get("error"));
                }
            }

            if (disable) {
                if (statusCssProperties.get("disable") != null) {
                    fcssProperties.addProperties(statusCssProperties.get("disable"));
                }
            }

            //重置变量
            cssPropertiesChanged = false;
        }
        return fcssProperties;
    }

    /**
     * Builds a new object on every call, holding rule and active status properties but no inline
     * ones; copyStyle uses it so inline values never travel from one tree to another.
     */
    public synchronized CSSProperties getCSSPropertiesWithoutInline() {
        CSSProperties properties = new CSSProperties();
        if (cssProperties != null) {
            properties.addProperties(cssProperties);
        }
        if (hover) {
            if (statusCssProperties.get("hover") != null) {
                properties.addProperties(statusCssProperties.get("hover"));
            }
        }

        if (focus) {
            if (statusCssProperties.get("focus") != null) {
                properties.addProperties(statusCssProperties.get("focus"));
            }
        }

        if (error) {
            if (statusCssProperties.get("error") != null) {
                properties.addProperties(statusCssProperties.get("error"));
            }
        }

        if (disable) {
            if (statusCssProperties.get("disable") != null) {
                properties.addProperties(statusCssProperties.get("disable"));
            }
        }
        return properties;
    }


    StyleSheetRenderState renderState = null;

    /**
     * Lazily builds and caches the render state, linking it to the parent element's state, which
     * is built first if needed. Passing false returns null instead of creating a state. A Document
     * parent or no parent gives a state with no parent, and nothing here discards the cached state
     * after the element moves.
     */
    public RenderState getRenderState(boolean... forcre) {
        if (forcre != null && forcre.length > 0 && !forcre[0] && renderState == null) {
            return null;
        }

        if (renderState == null) {
            // Assigned before the parent lookup, so the field is already non-null while the parent
            // chain is being built, and a Document parent returns this parentless state.
            renderState = new StyleSheetRenderState(null, this);
            if (getParentNode() != null) {
                if (getParentNode() instanceof Document) {
                    return renderState;
                } else {
                    StyleSheetRenderState parent = (StyleSheetRenderState) ((TmlElement) getParentNode()).getRenderState();
                    if (parent != null) {
                        renderState = new StyleSheetRenderState(parent, this);
                    } else {
                        renderState = new StyleSheetRenderState(null, this);
                    }
                }
            } else {
                renderState = new StyleSheetRenderState(null, this);
            }
        }
        return renderState;
    }

    public Box getRenderable() {
        return renderable;
    }

    /**
     * Posts to the front of the handler queue so the refresh runs ahead of other pending posts.
     * The box is made visible, its pre-layout is forced, layout is requested only when asked, and
     * a redraw is posted; a box that is null at run time skips all of it.
     */
    private void invalidate(final boolean layout) {
        getContext().getHandler().postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                if (renderable != null) {
                    if (renderable.getVisibility() != View.VISIBLE) {
                        renderable.setVisibility(View.VISIBLE);
                    }
                    renderable.forcePreLayout();
                    if (layout) {
                        renderable.requestLayout();
                    }
                    renderable.postInvalidate();
                }
            }
        });
    }

    public void invalidate() {
        invalidate(true);
    }

    /**
     * Status changes such as hover and focus use this path, which redraws and forces pre-layout
     * without requesting a new layout.
     */
    public void invalidateWithoutLayout() {
        invalidate(false);
    }

    public void blur() {
        if (renderable != null) {
            renderable.blur();
        }
    }

    public void focus() {
        if (renderable != null) {
            renderable.focus();
        }
    }

    protected void attacted() {
        attached = true;
    }

    /**
     * Runs one handler: a String as script with this element as context, or a live V8Function
     * through the executor with the given argument array. Released or undefined functions,
     * released or undefined argument arrays, and any call made while the document or executor is
     * missing are skipped silently; other handler types do nothing.
     */
    public void EventCall(Object call, V8Array parameter) {
        if (call != null) {
            TmlDocument doc = (TmlDocument) this.getOwnerDocument();
            if (doc == null || doc.getScriptExecutor() == null) {
                return;
            }
            if (call instanceof String) {
                doc.getScriptExecutor().execute(this, (String) call);
            } else if (call instanceof V8Function
                    && !((V8Function) call).isReleased()
                    && !((V8Function) call).isUndefined()) {

                //判断是否已经释放！！！！
                if (parameter != null && (parameter.isReleased() || parameter.isUndefined())) {
                    return;//已经释放
                }
                doc.getScriptExecutor().call((V8Function) call, parameter);

            }
        }
    }

    /**
     * Runs every load handler in the order bound, with no arguments; always returns false, as
     * onunload does.
     */
    public boolean onload() {
        List<Object> calls = eventListeners.get("load");
        if (calls != null && !calls.isEmpty()) {
            for (Object call : calls) {
                EventCall(call, null);
            }
        }
        return false;
    }

    public boolean onunload() {
        List<Object> calls = eventListeners.get("unload");
        if (calls != null && !calls.isEmpty()) {
            for (Object call : calls) {
                EventCall(call, null);
            }
        }
        return false;
    }

    /**
     * Only feeds the throttled subject; handlers run later on the main thread through the pipeline
     * from subscribeThrottleFirst, and none run if no click was ever bound. Always returns false.
     */
    public boolean onClick(MotionEvent event) {
        TinyLog.i(TAG, String.format("onClick mClickSubject onNext"));
        mClickSubject.onNext(1);

        return false;
    }


    public void onLongPress() {
        List<Object> calls = eventListeners.get("longPress");
        if (calls != null && !calls.isEmpty()) {
            for (Object call : calls) {
                EventCall(call, null);
            }
        }
    }

    /**
     * Turns on the hover status set, marks styles dirty and schedules a redraw without layout,
     * then runs touchDown handlers with no arguments; onTouchUp turns hover off the same way.
     */
    public void onTouchDown() {
        TinyLog.d(TAG, this + " onTouchDown");
        hover = true;
        cssPropertiesChanged = true;
        invalidateWithoutLayout();
        List<Object> calls = eventListeners.get("touchDown");
        if (calls != null && !calls.isEmpty()) {
            for (Object call : calls) {
                EventCall(call, null);
            }

        }
    }

    /**
     * The event object goes in as the single argument, inside a V8Array made for each function
     * call and released right after it. A released runtime skips function handlers, while string
     * handlers still run.
     */
    public void onTouchesBegan(V8Object event) {
        List<Object> calls = eventListeners.get("touchesBegan");
        if (calls != null && !calls.isEmpty()
                && this.getOwnerDocument() != null
                && ((TmlDocument) this.getOwnerDocument()).getScriptExecutor() != null) {
            for (Object call : calls) {
                if (call != null) {
                    if (call instanceof String) {
                        ((TmlDocument) this.getOwnerDocument()).getScriptExecutor().execute(this, (String) call);
                    } else if (call instanceof V8Function && !((V8Function) call).isReleased() && !((V8Function) call).isUndefined()) {
                        V8 v8 = ((TmlDocument) this.getOwnerDocument()).getV8();
                        if (v8 != null && !v8.isReleased() && !v8.isUndefined()) {
                            V8Array parameters = new V8Array(v8);
                            parameters.push(event);
                            ((TmlDocument) this.getOwnerDocument()).getScriptExecutor().call((V8Function) call, parameters);
                            parameters.release();
                        }

                    }
                }
            }
        }

    }

    public void onTouchUp() {
        TinyLog.d(TAG, this + " onTouchUp");
        hover = false;
        cssPropertiesChanged = true;
        invalidateWithoutLayout();
        List<Object> calls = eventListeners.get("touchUp");
        if (calls != null && !calls.isEmpty()) {
            for (Object call : calls) {
                EventCall(call, null);
            }
        }
    }

    /**
     * Runs on the context handler, so callers on any thread dispatch there; function handlers get
     * the page index as their single argument, and nothing runs when the document, executor or V8
     * runtime is missing or released.
     */
    public void onpaged(final int pageIndex) {
        getContext().getHandler().post(new Runnable() {
            @Override
            public void run() {
                List<Object> calls = eventListeners.get("paged");
                TmlDocument doc = (TmlDocument) TmlElement.this.getOwnerDocument();

                if (doc != null && doc.getScriptExecutor() != null
                        && doc.getV8() != null
                        && !doc.getV8().isReleased() && calls != null && !calls.isEmpty()
                        && doc.getScriptExecutor() != null) {
                    for (Object call : calls) {
                        if (call != null) {
                            if (call instanceof String) {
                                doc.getScriptExecutor().execute(TmlElement.this, (String) call);
                            } else if (call instanceof V8Function && !((V8Function) call).isReleased() && !((V8Function) call).isUndefined()) {
                                V8 v8 = ((TmlDocument) TmlElement.this.getOwnerDocument()).getV8();
                                if (v8 != null && !v8.isReleased() && !v8.isUndefined()) {
                                    V8Array parameters = new V8Array(v8);
                                    parameters.push(pageIndex);
                                    doc.getScriptExecutor().call((V8Function) call, parameters);
                                    parameters.release();
                                }

                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * No-argument form of the "change" event; every handler goes through EventCall, and it always
     * returns false.
     */
    public boolean onChange() {
        List<Object> calls = eventListeners.get("change");
        if (calls != null && !calls.isEmpty()) {
            for (Object call : calls) {
                EventCall(call, null);
            }
        }
        return false;
    }

    /**
     * Same "change" list as onChange(), but function handlers receive the index as their single
     * argument; string handlers run exactly as before.
     */
    public void onChange(int index) {
        List<Object> calls = eventListeners.get("change");
        if (calls != null && !calls.isEmpty() && this.getOwnerDocument() != null
                && ((TmlDocument) this.getOwnerDocument()).getScriptExecutor() != null) {
            for (Object call : calls) {
                if (call != null) {
                    if (call instanceof String) {
                        ((TmlDocument) this.getOwnerDocument()).getScriptExecutor().execute(this, (String) call);
                    } else if (call instanceof V8Function && !((V8Function) call).isReleased() && !((V8Function) call).isUndefined()) {
                        V8 v8 = ((TmlDocument) this.getOwnerDocument()).getV8();
                        if (v8 != null && !v8.isReleased() && !v8.isUndefined()) {
                            V8Array parameters = new V8Array(v8);
                            parameters.push(index);
                            ((TmlDocument) this.getOwnerDocument()).getScriptExecutor().call((V8Function) call, parameters);
                            parameters.release();
                        }
                    }
                }
            }
        }
    }

    /**
     * The caller's array is passed straight to function handlers and not released here, so the
     * caller keeps ownership of it.
     */
    public void onSelect(V8Array array) {
        List<Object> calls = eventListeners.get("select");
        if (calls != null && !calls.isEmpty() && this.getOwnerDocument() != null
                && ((TmlDocument) this.getOwnerDocument()).getScriptExecutor() != null) {
            for (Object call : calls) {
                if (call != null) {
                    if (call instanceof String) {
                        ((TmlDocument) this.getOwnerDocument()).getScriptExecutor().execute(this, (String) call);
                    } else if (call instanceof V8Function && !((V8Function) call).isReleased() && !((V8Function) call).isUndefined()) {
                        ((TmlDocument) this.getOwnerDocument()).getScriptExecutor().call((V8Function) call, array);
                    }
                }
            }
        }
    }

    /**
     * Function handlers receive text, start and end in that order; always returns false.
     */
    public boolean onTextChange(String text, int start, int end) {
        List<Object> calls = eventListeners.get("textChange");
        if (calls != null && !calls.isEmpty() && this.getOwnerDocument() != null
                && ((TmlDocument) this.getOwnerDocument()).getScriptExecutor() != null) {
            for (Object call : calls) {
                if (call != null) {
                    if (call instanceof String) {
                        ((TmlDocument) this.getOwnerDocument()).getScriptExecutor().execute(this, (String) call);
                    } else if (call instanceof V8Function && !((V8Function) call).isReleased() && !((V8Function) call).isUndefined()) {
                        V8 v8 = ((TmlDocument) this.getOwnerDocument()).getV8();
                        if (v8 != null && !v8.isReleased() && !v8.isUndefined()) {
                            V8Array parameters = new V8Array(v8);
                            parameters.push(text);
                            parameters.push(start);
                            parameters.push(end);
                            ((TmlDocument) this.getOwnerDocument()).getScriptExecutor().call((V8Function) call, parameters);
                            parameters.release();
                        }
                    }
                }
            }
        }
        return false;
    }


    /**
     * Waits 200 ms on the context handler before running didAppear handlers; each handler runs
     * inside its own try, so one failing handler is printed and the rest still run.
     */
    public void onDidAppear() {
        getContext().getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                List<Object> calls = eventListeners.get("didAppear");
                if (calls != null && !calls.isEmpty()) {
                    TinyLog.i(TAG, "didAppear: " + getContext().getBaseURL());
                    for (Object call : calls) {
                        if (call != null) {
                            try {
                                TmlDocument doc = (TmlDocument) TmlElement.this.getOwnerDocument();
                                if (doc != null && doc.getScriptExecutor() != null && doc.getV8() != null && !doc.getV8().isReleased()) {
                                    if (call instanceof String) {
                                        doc.getScriptExecutor().execute(TmlElement.this, (String) call);
                                    } else if (call instanceof V8Function && !((V8Function) call).isReleased() && !((V8Function) call).isUndefined()) {
                                        doc.getScriptExecutor().call((V8Function) call, null);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }, 200);
    }

    /**
     * Sets the focus status and redraws before the focus handlers run; always returns false.
     */
    public boolean onfocus() {
        TinyLog.d(TAG, this + " onfocus");
        focus = true;
        this.cssPropertiesChanged = true;
        invalidateWithoutLayout();
        List<Object> calls = eventListeners.get("focus");
        if (calls != null && !calls.isEmpty()) {
            for (Object call : calls) {
                EventCall(call, null);
            }
        }
        return false;
    }

    /**
     * Clears the focus status and redraws, then runs blur handlers with no arguments; always
     * returns false.
     */
    public boolean onblur() {
        TinyLog.d(TAG, this + " onblur");
        focus = false;
        this.cssPropertiesChanged = true;
        invalidateWithoutLayout();

        if (eventListeners != null) {
            List<Object> calls = eventListeners.get("blur");
            if (calls != null && !calls.isEmpty()) {
                for (Object call : calls) {
                    if (call != null) {
                        EventCall(call, null);
                    }
                }
            }
        }
        return false;
    }

    /**
     * Keypress and submit only redraw; neither looks up any handlers.
     */
    public boolean onkeypress() {
        invalidateWithoutLayout();
        return false;
    }

    public boolean onsubmit() {
        invalidateWithoutLayout();
        return false;
    }

    /**
     * Function handlers receive l, t, oldl, oldt and direct in that order; always returns false.
     */
    public boolean onscroll(int l, int t, int oldl, int oldt, int direct) {
        List<Object> calls = eventListeners.get("scroll");
        if (calls != null && !calls.isEmpty() && this.getOwnerDocument() != null
                && ((TmlDocument) this.getOwnerDocument()).getScriptExecutor() != null) {
            for (Object call : calls) {
                if (call != null) {
                    if (call instanceof String) {
                        ((TmlDocument) this.getOwnerDocument()).getScriptExecutor().execute(this, (String) call);
                    } else if (call instanceof V8Function && !((V8Function) call).isReleased() && !((V8Function) call).isUndefined()) {
                        V8 v8 = ((TmlDocument) this.getOwnerDocument()).getV8();
                        if (v8 != null && !v8.isReleased()) {
                            V8Array parameters = new V8Array(v8);
                            parameters.push(l);
                            parameters.push(t);
                            parameters.push(oldl);
                            parameters.push(oldt);
                            parameters.push(direct);
                            ((TmlDocument) this.getOwnerDocument()).getScriptExecutor().call((V8Function) call, parameters);
                            parameters.release();
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Shares the "scroll" list with onscroll but passes hold, percent and pagePixels, so a scroll
     * handler can be called with either argument shape.
     */
    public void onScroll(int hold, float percent, int pagePixels) {
        List<Object> calls = eventListeners.get("scroll");
        if (calls != null && !calls.isEmpty() && this.getOwnerDocument() != null
                && ((TmlDocument) this.getOwnerDocument()).getScriptExecutor() != null) {
            for (Object call : calls) {
                if (call != null) {
                    if (call instanceof String) {
                        ((TmlDocument) this.getOwnerDocument()).getScriptExecutor().execute(this, (String) call);
                    } else if (call instanceof V8Function && !((V8Function) call).isReleased() && !((V8Function) call).isUndefined()) {
                        V8 v8 = ((TmlDocument) this.getOwnerDocument()).getV8();
                        if (v8 != null && !v8.isReleased()) {
                            V8Array parameters = new V8Array(v8);
                            parameters.push(hold);
                            parameters.push(percent);
                            parameters.push(pagePixels);
                            ((TmlDocument) this.getOwnerDocument()).getScriptExecutor().call((V8Function) call, parameters);
                            parameters.release();
                        }
                    }
                }
            }
        }
    }

    /**
     * Function handlers are called with no arguments, and only while the V8 runtime is live.
     */
    public void onScrollToBottom() {
        List<Object> calls = eventListeners.get("scrollToBottom");
        if (calls != null && !calls.isEmpty() && this.getOwnerDocument() != null
                && ((TmlDocument) this.getOwnerDocument()).getScriptExecutor() != null) {
            for (Object call : calls) {
                if (call != null) {
                    if (call instanceof String) {
                        ((TmlDocument) this.getOwnerDocument()).getScriptExecutor().execute(this, (String) call);
                    } else if (call instanceof V8Function && !((V8Function) call).isReleased() && !((V8Function) call).isUndefined()) {
                        V8 v8 = ((TmlDocument) this.getOwnerDocument()).getV8();
                        if (v8 != null && !v8.isReleased()) {
                            ((TmlDocument) this.getOwnerDocument()).getScriptExecutor().call((V8Function) call, null);
                        }
                    }
                }
            }
        }
    }

    public void onTouchesMove(V8Object event) {
        List<Object> calls = eventListeners.get("touchesMove");
        if (calls != null && !calls.isEmpty() && this.getOwnerDocument() != null
                && ((TmlDocument) this.getOwnerDocument()).getScriptExecutor() != null) {
            for (Object call : calls) {
                if (call != null) {
                    if (call instanceof String) {
                        ((TmlDocument) this.getOwnerDocument()).getScriptExecutor().execute(this, (String) call);
                    } else if (call instanceof V8Function && !((V8Function) call).isReleased() && !((V8Function) call).isUndefined()) {
                        V8 v8 = ((TmlDocument) this.getOwnerDocument()).getV8();
                        if (v8 != null && !v8.isReleased() && !v8.isUndefined()) {
                            V8Array parameters = new V8Array(v8);
                            parameters.push(event);
                            ((TmlDocument) this.getOwnerDocument()).getScriptExecutor().call((V8Function) call, parameters);
                            parameters.release();
                        }
                    }
                }
            }
        }
    }

    public void onTouchesEnd(V8Object event) {
        List<Object> calls = eventListeners.get("touchesEnd");
        if (calls != null && !calls.isEmpty() && this.getOwnerDocument() != null
                && ((TmlDocument) this.getOwnerDocument()).getScriptExecutor() != null) {
            for (Object call : calls) {
                if (call != null) {
                    if (call instanceof String) {
                        ((TmlDocument) this.getOwnerDocument()).getScriptExecutor().execute(this, (String) call);
                    } else if (call instanceof V8Function && !((V8Function) call).isReleased() && !((V8Function) call).isUndefined()) {
                        V8 v8 = ((TmlDocument) this.getOwnerDocument()).getV8();
                        if (v8 != null && !v8.isReleased() && !v8.isUndefined()) {
                            V8Array parameters = new V8Array(v8);
                            parameters.push(event);
                            ((TmlDocument) this.getOwnerDocument()).getScriptExecutor().call((V8Function) call, parameters);
                            parameters.release();
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the first live V8Function bound for the event, skipping string handlers; the handle
     * returned is the one held in the listener list, and the result is null when there is none or
     * no executor.
     */
    public V8Function getEventFunc(String eventName) {
        List<Object> calls = eventListeners.get(eventName);
        if (calls != null && !calls.isEmpty() && this.getOwnerDocument() != null
                && ((TmlDocument) this.getOwnerDocument()).getScriptExecutor() != null) {
            for (Object call : calls) {
                if (call != null) {
                    if (call instanceof V8Function && !((V8Function) call).isReleased() && !((V8Function) call).isUndefined()) {
                        return (V8Function) call;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Builds one argument array per function call: V8Object and V8Array values are pushed as
     * objects and anything else as its toString(), so the number 3 reaches script as "3".
     * Parameters must be non-null, since toString is called on them, and the array is released
     * after each call.
     */
    public void onEmbedEvent(String eventName, Object... parameters) {
        List<Object> calls = eventListeners.get(eventName);
        if (calls != null && !calls.isEmpty() && this.getOwnerDocument() != null
                && ((TmlDocument) this.getOwnerDocument()).getScriptExecutor() != null) {
            for (Object call : calls) {
                if (call != null) {
                    if (call instanceof String) {
                        ((TmlDocument) this.getOwnerDocument()).getScriptExecutor().execute(this, (String) call);
                    } else if (call instanceof V8Function && !((V8Function) call).isReleased() && !((V8Function) call).isUndefined()) {
                        V8 v8 = ((TmlDocument) this.getOwnerDocument()).getV8();
                        if (v8 != null && !v8.isReleased()) {
                            V8Array array = new V8Array(v8);
                            for (int i = 0; i < parameters.length; i++) {
                                //push v8object
                                if (parameters[i] instanceof V8Object) {
                                    array.push((V8Object) parameters[i]);
                                } else if (parameters[i] instanceof V8Array) {
                                    array.push((V8Array) parameters[i]);
                                } else {
                                    array.push(parameters[i].toString());
                                }
                            }
                            ((TmlDocument) this.getOwnerDocument()).getScriptExecutor().call((V8Function) call, array);
                            array.release();
                        }
                    }
                }
            }
        }
    }

    /**
     * Defers the draw callback by 500 ms on the context handler; the V8Object is captured now and
     * pushed only when the delay ends.
     */
    public void onDrawItem(final String eventName, final int i, final V8Object v, final int pos) {

        getContext().getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                onDrawListItem(eventName, i, v, pos);
            }
        }, 500);
    }

    //由onDrawItem异步触发onDraw操作
    public void onDrawListItem(String eventName, int i, V8Object v, int pos) {
        // pos is appended only when it is not negative: pos -1 gives handlers (i, v), while pos 3
        // gives (i, v, 3).
        if (eventListeners != null) {
            List<Object> calls = eventListeners.get(eventName);
            if (calls != null && !calls.isEmpty() && this.getOwnerDocument() != null
                    && ((TmlDocument) this.getOwnerDocument()).getScriptExecutor() != null) {
                for (Object call : calls) {
                    if (call != null) {
                        if (call instanceof String) {
                            ((TmlDocument) this.getOwnerDocument()).getScriptExecutor().execute(this, (String) call);
                        } else if (call instanceof V8Function) {
                            TinyLog.i(TAG, "onDraw:" + i);
                            if (!((V8Function) call).isReleased()
                                    && !((V8Function) call).isUndefined()) {
                                V8 v8 = ((TmlDocument) this.getOwnerDocument()).getV8();
                                if (v8 != null && !v8.isReleased() && !v8.isUndefined()) {
                                    V8Array parameters = new V8Array(v8);
                                    parameters.push(i);
                                    parameters.push(v);
                                    if (pos > -1) {
                                        parameters.push(pos);
                                    }
                                    ((TmlDocument) this.getOwnerDocument()).getScriptExecutor().call((V8Function) call, parameters);
                                    parameters.release();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Posted to the context handler; top handlers run with no arguments, and onBottom does the
     * same for bottom handlers.
     */
    public void onTop() {
        getContext().getHandler().post(new Runnable() {
            @Override
            public void run() {
                List<Object> calls = eventListeners.get("top");
                if (calls != null && !calls.isEmpty()) {
                    for (Object call : calls) {
                        EventCall(call, null);
                    }
                }
            }
        });
    }

    public void onBottom() {
        getContext().getHandler().post(new Runnable() {
            @Override
            public void run() {
                List<Object> calls = eventListeners.get("bottom");
                if (calls != null && !calls.isEmpty()) {
                    for (Object call : calls) {
                        EventCall(call, null);
                    }
                }
            }
        });
    }

    /**
     * Function handlers receive distanceX and distanceY in that order.
     */
    public void onfling(int distanceX, int distanceY) {
        List<Object> calls = eventListeners.get("fling");
        if (calls != null && !calls.isEmpty() && this.getOwnerDocument() != null
                && ((TmlDocument) this.getOwnerDocument()).getScriptExecutor() != null) {
            for (Object call : calls) {
                if (call != null) {
                    if (call instanceof String) {
                        ((TmlDocument) this.getOwnerDocument()).getScriptExecutor().execute(this, (String) call);
                    } else if (call instanceof V8Function && !((V8Function) call).isReleased() && !((V8Function) call).isUndefined()) {
                        V8 v8 = ((TmlDocument) this.getOwnerDocument()).getV8();
                        if (v8 != null && !v8.isReleased() && !v8.isUndefined()) {
                            V8Array parameters = new V8Array(v8);
                            parameters.push(distanceX);
                            parameters.push(distanceY);
                            ((TmlDocument) this.getOwnerDocument()).getScriptExecutor().call((V8Function) call, parameters);
                            parameters.release();
                        }
                    }
                }
            }
        }
    }

    public void scrollTo(final int x, final int y) {
        if (renderable != null) {
            renderable.scrollTo(x, y);
        }
    }

    /**
     * Maps the render state's visibility code onto the view: 1 gives GONE, 0 gives VISIBLE and 2
     * gives INVISIBLE; -1 or any other code leaves the view as it is.
     */
    public void resetVisibility() {
        if (getRenderable() != null) {
            int visiblity = getRenderState().getVisibility();
            if (visiblity != -1) {
                if (visiblity == 1) {
                    getRenderable().setVisibility(View.GONE);
                }
                if (visiblity == 0) {
                    getRenderable().setVisibility(View.VISIBLE);
                }
                if (visiblity == 2) {
                    getRenderable().setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Measured size divided by TinyContext.ratio and truncated: with ratio 2, a 601-pixel width
     * reports 300. Both size getters return 0 when there is no box.
     */
    public int getWidth() {
        return renderable != null ? (int) (renderable.getMeasuredWidth() / TinyContext.ratio) : 0;

    }

    public int getHeight() {
        return renderable != null ? (int) (renderable.getMeasuredHeight() / TinyContext.ratio) : 0;
    }

    /**
     * The position is truncated before dividing and again after: X 301.7 with ratio 2 becomes 301,
     * then 150.5, then 150.
     */
    public int getX() {
        return renderable != null ? (int) ((int) renderable.getX() / TinyContext.ratio) : 0;
    }

    public int getY() {
        return renderable != null ? (int) ((int) renderable.getY() / TinyContext.ratio) : 0;
    }

    /**
     * Uses the visible rectangle in screen coordinates, so the value is the left edge of the
     * visible part of the box.
     */
    public int getXonScreen() {
        if (renderable != null) {
            Rect pos = new Rect();
            renderable.getGlobalVisibleRect(pos);
            TinyLog.d(TAG, pos.toString());
            return (int) (pos.left / TinyContext.ratio);
        }
        return 0;

    }

    /**
     * Subtracts the status bar height unless TinyConfig hides the bar: top 300, bar 50 and ratio 2
     * give 125.
     */
    public int getYonScreen() {
        if (renderable != null) {
            Rect pos = new Rect();
            renderable.getGlobalVisibleRect(pos);
            int statusBarHeight = TinyConfig.hidesStatusBar ? 0 : DensityUtil.getStatusHeight(getContext().context);
            TinyLog.i(TAG, pos.toString());
            return (int) ((pos.top - statusBarHeight) / TinyContext.ratio);
        }
        return 0;
    }

    /**
     * initRect guards a one-time capture of the box position in offsetY.
     */
    private boolean initRect = false;
    private int renderableTop;
    private int renderableLeft;
    private int renderableRight;
    private int renderableBottom;
    private int renderableY;

    public void offsetX(int x) {
    }

    /**
     * Offsets from the Y captured on the first call, not from the current Y, so calls do not
     * accumulate: with a captured base of 100 and ratio 2, offsetY(10) and a second offsetY(10)
     * both leave Y at 120. Layout changes after the first call do not move the captured base.
     */
    public void offsetY(int y) {
        if (renderable != null) {
            if (!initRect) {
                initRect = true;
                renderableTop = renderable.getTop();
                renderableLeft = renderable.getLeft();
                renderableRight = renderable.getRight();
                renderableBottom = renderable.getBottom();
                renderableY = (int) renderable.getY();
            }

            renderable.setY(renderableY + y * TinyContext.ratio);
        }
    }

    /**
     * Absolute positions scaled by TinyContext.ratio, the inverse of getX and getY: setX(10) with
     * ratio 2 places the box at 20, as setY does vertically.
     */
    public void setX(int x) {
        if (renderable != null) {
            renderable.setX(x * TinyContext.ratio);
        }
    }

    public void setY(int y) {
        if (renderable != null) {
            renderable.setY(y * TinyContext.ratio);
        }
    }

    public void startAnimations() {
        if (getRenderable() != null) {
            renderable.startAnimations();
        }
    }

    /**
     * Passed through to the box, which receives the callback; nothing happens without a box.
     */
    public void startAnimationsCallback(final V8Function callback) {
        if (getRenderable() != null) {
            renderable.startAnimationsCallback(callback);
        }
    }

    public void stopAnimations() {
        if (getRenderable() != null) {
            renderable.stopAnimations();
        }
    }

    /**
     * Queues a property animation on the box. type names a view property for ObjectAnimator, or
     * "scale" to animate both axes at once. Translation start and end values are scaled by
     * TinyContext.ratio, while other types use begin and end unchanged. Interpolator codes 0 to 6
     * pick linear, accelerate, decelerate, bounce, anticipate, anticipate-overshoot and overshoot,
     * and any other code falls back to linear.
     */
    public void addAnimation(String type, Object begin, float end, int duration, int repeat, String repeatType, final int interpolator, int delay) {
        float start = 0.0f;
        // begin指的是当前需要做动画的css属性当前值
        Box panel = this.getRenderable();
        // For translation types with rule styles present, only absolute or relative positioning
        // animates, and any other position returns without animating. A null begin starts from the
        // view's current X or Y, already in pixels, while a Float begin is scaled: begin 10 with
        // ratio 2 starts at 20. Any other begin type leaves the start at 0.
        if (type.startsWith("translation")) {
            if (cssProperties != null) {
                String position_ = cssProperties.getPosition();
                // 只有设置了position_为abosulute或者relative的时候才有效
                if ("absolute".equals(position_) || "relative".equals(position_)) {
                    if (begin == null) {
                        // 从当前位置出发
                        if ("translationX".equals(type)) {
                            start = this.renderable.getX();
                        } else if ("translationY".equals(type)) {
                            start = this.renderable.getY();
                        }
                    } else {
                        if (begin instanceof Float) {
                            start = ((Float) begin).floatValue();
                            start = start * TinyContext.ratio;
                        }
                    }
                } else {
                    return;
                }
            } else {
                if (begin instanceof Float) {
                    start = ((Float) begin).floatValue();
                    start = start * TinyContext.ratio;
                }
            }

            // End is scaled and truncated: end 7 with ratio 1.5 gives 10.5, stored as 10.
            end = (int) (TinyContext.ratio * end);
        } else {
            if (begin instanceof Float) {
                start = ((Float) begin).floatValue();
            }
        }

        if (panel != null) {
            // Clears any running view animation on the box before the new animator is set up.
            panel.clearAnimation();
            ObjectAnimator animatorXY;
            BaseInterpolator animationInterpolator = new LinearInterpolator();
            switch (interpolator) {
                case 0:
                    animationInterpolator = new LinearInterpolator();
                    break;
                case 1:
                    animationInterpolator = new AccelerateInterpolator();
                    break;
                case 2:
                    animationInterpolator = new DecelerateInterpolator();
                    break;
                case 3:
                    animationInterpolator = new BounceInterpolator();
                    break;
                case 4:
                    animationInterpolator = new AnticipateInterpolator();
                    break;
                case 5:
                    animationInterpolator = new AnticipateOvershootInterpolator();
                    break;
                case 6:
                    animationInterpolator = new OvershootInterpolator();
                    break;
            }
            ;
            if (type.equals("scale")) {
                animatorXY = ObjectAnimator.ofFloat(panel, "scaleX", start, end);
                ObjectAnimator animatorY = ObjectAnimator.ofFloat(panel, "scaleY", start, end);
                animatorXY.setDuration(duration);
                animatorXY.setStartDelay(delay);
                animatorXY.setInterpolator(animationInterpolator);

                animatorY.setDuration(duration);
                animatorY.setStartDelay(delay);
                animatorY.setInterpolator(animationInterpolator);

                // -1 repeats forever, any other count is passed through as is; the repeat mode is
                // set only for "restart" or "reverse", and both axes get identical timing so X and
                // Y scale together.
                if (repeat == -1) {
                    animatorXY.setRepeatCount(ValueAnimator.INFINITE);
                    animatorY.setRepeatCount(ValueAnimator.INFINITE);
                } else {
                    animatorXY.setRepeatCount(repeat);
                    animatorY.setRepeatCount(repeat);
                }
                if (repeatType != null && repeatType.equals("restart")) {
                    animatorXY.setRepeatMode(ValueAnimator.RESTART);
                    animatorY.setRepeatMode(ValueAnimator.RESTART);
                } else if (repeatType != null && repeatType.equals("reverse")) {
                    animatorXY.setRepeatMode(ValueAnimator.REVERSE);
                    animatorY.setRepeatMode(ValueAnimator.REVERSE);
                }

                panel.addAnimation(animatorXY);
                panel.addAnimation(animatorY);
            } else {
                animatorXY = ObjectAnimator.ofFloat(panel, type, start, end);
                animatorXY.setDuration(duration);

                // 设置动画属性
                animatorXY.setInterpolator(animationInterpolator);
                animatorXY.setStartDelay(delay);

                // A count of 0 leaves the animator at its default of no repeats, so the animation
                // runs once.
                if (repeat == -1) {
                    animatorXY.setRepeatCount(ValueAnimator.INFINITE);
                } else if (repeat == 0) {

                } else {
                    animatorXY.setRepeatCount(repeat);
                }
                if (repeatType != null && repeatType.equals("restart")) {
                    animatorXY.setRepeatMode(ValueAnimator.RESTART);
                } else if (repeatType != null && repeatType.equals("reverse")) {
                    animatorXY.setRepeatMode(ValueAnimator.REVERSE);
                }
                panel.addAnimation(animatorXY);
                // Camera distance is the display density times 16000, set only for non-scale
                // types: density 2 gives 32000.
                float distance = getContext().context.getResources().getDisplayMetrics().density * 16000;
                panel.setCameraDistance(distance);
            }
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        Object o = super.clone();
        return o;
    }

    //tml media play video
    public void play() {
        if (renderable != null) {
            this.renderable.play();
        }
    }

    public void pause() {
        if (renderable != null) {
            this.renderable.pause();
        }
    }
}
