/*
 * Represents one node of the frame markup together with the Android view built for it, the style
 * sources that feed it, and its script event handlers. Appending a child runs createView, which
 * picks a view class from the child's tag; attachView later walks the tree and adds those views
 * into their parent views, recursing through children with index 2. Styles come from
 * priority-ranked cascade declarations, the inline style attribute and per-state styles, and
 * collectStyles merges them in that order. Handlers are script strings or V8 functions run through
 * the document's executor, mostly posted to the frame context's handler; release and destroy tear
 * down bitmaps, views and the click subscription.
 */
package cn.valbetor.tiny.frame.dom2;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.RadioButton;

import cn.valbetor.tiny.TinyConfig;
import cn.valbetor.tiny.frame.TinyFrameContext;
import cn.valbetor.tiny.frame.css.Declaration2;
import cn.valbetor.tiny.frame.css.Rule2;
import cn.valbetor.tiny.frame.css.syntax.reader.CssBuilder;
import cn.valbetor.tiny.frame.css.syntax.reader.CssReader;
import cn.valbetor.tiny.frame.css.style.BackgroundImage;
import cn.valbetor.tiny.frame.css.style.BitmapFrames;
import cn.valbetor.tiny.frame.css.style.BoxForeground;
import cn.valbetor.tiny.frame.css.style.CssStyle;
import cn.valbetor.tiny.frame.css.style.Style;
import cn.valbetor.tiny.frame.css.style.StyleResolver;
import cn.valbetor.tiny.frame.dom.Document2;
import cn.valbetor.tiny.frame.dom.Element2;
import cn.valbetor.tiny.frame.dom.Node2;
import cn.valbetor.tiny.frame.ui.BoxView;
import cn.valbetor.tiny.frame.ui.DrawerBox;
import cn.valbetor.tiny.frame.ui.FrameBaseLayout;
import cn.valbetor.tiny.frame.ui.FrameRadioButton;
import cn.valbetor.tiny.frame.ui.Navigator;
import cn.valbetor.tiny.frame.ui.PageView;
import cn.valbetor.tiny.frame.ui.RadioGroupFrameView;
import cn.valbetor.tiny.frame.ui.TinyFrameView;
import cn.valbetor.tiny.log.TinyLog;

import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class FrameElement extends Element2 implements Cloneable {

    /**
     * Created by the parent's createView for only a few tag names and null otherwise, which is why
     * most methods check it first.
     */
    protected transient BoxView view;
    /**
     * Set only for "tab" elements, which get a radio button instead of a view; attachView hands it
     * to the parent's radio group.
     */
    protected transient RadioButton tabButton;
    /**
     * Cascade styles, created lazily by addStyle unless a subclass fills them in its constructor;
     * guarded by the Style.class lock.
     */
    protected Style styles;

    public transient BackgroundImage backgroundImage;

    public transient BoxForeground foregroundImage;
    public transient BitmapFrames backgroundImages;
    protected transient boolean initialized = false;
    protected final Style inlineStyles = new Style(); // styles from inline style attribute.

    /**
     * Priority of the declaration currently held for each property; a new declaration wins when
     * its number is lower or equal. Example: width at 5, then width at 3 replaces it, then width
     * at 7 is ignored.
     */
    protected HashMap<String, Integer> priorities = new HashMap<String, Integer>();
    /**
     * Keyed by state name; collectStyles reads only "hover", "focus" and "disable".
     */
    protected final transient HashMap<String, Style> stateStyles = new HashMap<String, Style>();

    protected transient boolean layoutDirty = false;

    /**
     * These flags decide which state styles collectStyles adds on top.
     */
    protected transient boolean hovered = false;
    protected transient boolean focused = false;
    protected transient boolean disabled = false;
    /**
     * Holds the throttled click subscription; created by updateClickThrottle and disposed in
     * destroy.
     */
    protected CompositeDisposable disposables;


    protected final transient boolean frozen;
    /**
     * Maps an event name to its handlers, each either a script String or a V8Function.
     */
    protected final HashMap<String, List<Object>> eventHandlers;
    /**
     * Stays -1 until a selection is made, for example by AttributeElement.select.
     */
    public int selectedIndex = -1;


    public int previousIndex = -1;


    public FrameElement() {
        super();
        this.frozen = false;
        this.eventHandlers = new HashMap<String, List<Object>>();
    }


    /**
     * Starts at the configured default and is replaced by a non-zero clickInterval attribute.
     */
    private long clickInterval = TinyConfig.clickInterval;
    /**
     * The view's click listener pushes into this subject; the subscription made in
     * updateClickThrottle turns pushes into click handler calls.
     */
    private Subject<Integer> clickSubject = PublishSubject.create();

    // Re-subscribes the click stream so that only the first click within the interval is handled.
    private void updateClickThrottle() {
        // Runs when onclick is set, so a clickInterval attribute only counts if it was set before
        // onclick. A non-numeric value makes parseLong throw NumberFormatException out of
        // setAttribute.
        long interval = 0;
        String val = getAttribute("clickInterval");
        if (!TextUtils.isEmpty(val)) {
            interval = Long.parseLong(val);
        }
        // Subscribes on the first call or when the attribute changes the interval. Example:
        // attribute "300" with default 500 subscribes at 300, and a later call with "300" skips
        // this block. With no attribute, interval is 0, so the test is true again and the
        // subscription is rebuilt with the current value.
        if (clickInterval != interval || disposables == null) {
            clickInterval = (interval == 0) ? clickInterval : interval;

            if (disposables == null) {
                disposables = new CompositeDisposable();
            }

            // Clearing disposes the old subscription, so only one subscriber ever handles clicks.
            disposables.clear();
            // throttleFirst lets the first click of each window through and drops the rest;
            // observing on the main thread runs the handlers on the UI thread.
            Disposable disposable = clickSubject.throttleFirst(clickInterval, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                    new Consumer<Integer>() {
                        @Override
                        public void accept(Integer index) throws Exception {
                            TinyLog.i("FrameElement", String.format("accept click"));
                            // Handlers are looked up on each click, so a handler replaced later is
                            // the one called.
                            List<Object> handlers = eventHandlers.get("click");
                            if (handlers != null && !handlers.isEmpty()) {
                                for (Object handler : handlers) {

                                    invokeHandler(handler, null);

                                }
                            }
                        }
                    }
            );
            disposables.add(disposable);
        }
    }


    /**
     * String handlers run as script with this element as context, and V8 functions are called with
     * args, which may be null. Nothing runs without a document and executor, or when the function
     * or a non-null args is released or undefined.
     */
    private void invokeHandler(Object handler, V8Array args) {
        FrameDocument doc = (FrameDocument) getDocument();
        if (handler != null && doc != null && doc.getExecutor() != null) {
            if (handler instanceof String) {
                doc.getExecutor().execute(FrameElement.this, (String) handler);
            } else if (handler instanceof V8Function) {
                if (!((V8Function) handler).isReleased() && !((V8Function) handler).isUndefined()) {
                    if (args == null || (!args.isReleased() && !args.isUndefined())) {
                        doc.getExecutor().call((V8Function) handler, args);

                    }
                }
            }
        }
    }

    /**
     * Runs for each child appended through appendChild. Script and style children are also
     * registered with the document, at its head and tail.
     */
    private void createView(Node2 child) {

        if (child.getTagName() != null && child.getTagName().equals("script")) {
            document.addHead((Element2) child);
        }

        if (child.getTagName() != null && child.getTagName().equals("style")) {
            document.addTail((Element2) child);
        }


        // Only index-2 children get a view, chosen by tag name; other tags leave view null, and
        // attachView then skips them and their whole subtree.
        if (child.getIndex() == 2) {
            final FrameElement fe = (FrameElement) child;
            if ("frame".equals(fe.getTagName())) {
                fe.view = new FrameBaseLayout(((FrameDocument) fe.getDocument()).getFrameContext().context, fe);
            } else if ("page".equals(fe.getTagName())) {

                fe.view = new PageView(((FrameDocument) fe.getDocument()).getFrameContext().context, fe);
            } else if ("navigator".equals(fe.getTagName())) {

                // The first navigator, or one whose parent has selected="true", gets a Navigator
                // view and becomes the context's navigator; any other navigator is added to it as
                // a fragment and gets no view of its own.
                if ("true".equals(fe.getParent().getAttribute("selected")) || getFrameContext().getNavigator() == null) {
                    fe.view = new Navigator(((FrameDocument) fe.getDocument()).getFrameContext().context, fe);
                    getFrameContext().setNavigator((Navigator) fe.view);
                } else {
                    getFrameContext().getNavigator().addFragment(fe);

                }
            } else if ("tabBar".equals(fe.getTagName())) {
                fe.view = new RadioGroupFrameView(((FrameDocument) fe.getDocument()).getFrameContext().context, fe);
            } else if ("tab".equals(fe.getTagName())) {
                fe.tabButton = new FrameRadioButton(((FrameDocument) fe.getDocument()).getFrameContext().context, fe);
            } else if ("drawer".equals(fe.getTagName())) {
                fe.view = new DrawerBox(((FrameDocument) fe.getDocument()).getFrameContext().context, fe);
            } else if ("sideBar".equals(fe.getTagName())) {
                fe.view = new TinyFrameView(((FrameDocument) fe.getDocument()).getFrameContext().context, fe);
            }
            // The listener is added only if a click handler already exists. The tree builder
            // appends children after their attributes are parsed, so onclick is registered by now.
            // Clicks go to the child's own subject, not this element's.
            if (fe.view != null && fe.eventHandlers.containsKey("click")) {
                fe.view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fe.clickSubject.onNext(1);
                    }
                });
            }

        }
    }

    /**
     * Converts measured pixels to frame units by dividing by the context ratio, for example 720 px
     * at ratio 2 gives 360; 0 when there is no view.
     */
    public int getWidth() {
        return view != null ? (int) (view.getMeasuredWidth() / TinyFrameContext.ratio) : 0;
    }

    public int getHeight() {
        return view != null ? (int) (view.getMeasuredHeight() / TinyFrameContext.ratio) : 0;
    }


    /**
     * Uses the view's X position, truncated to int before the division.
     */
    public int getScrollX() {
        return view != null ? (int) ((int) view.getX() / TinyFrameContext.ratio) : 0;
    }


    public int getScrollY() {
        return view != null ? (int) ((int) view.getY() / TinyFrameContext.ratio) : 0;
    }


    /**
     * Posted to the frame context's handler so the view call runs on that handler's thread.
     */
    public void stopAnimations() {
        if (getView() != null) {
            getFrameContext().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    view.stopAnimations();
                }
            });
        }
    }


    /**
     * Does nothing unless a BackgroundImage is already attached; postInvalidate may be called from
     * any thread.
     */
    public void setBackgroundImage(Bitmap bitmap) {
        if (backgroundImage != null) {
            backgroundImage.bitmap = bitmap;
            if (getView() != null) {
                view.postInvalidate();
            }
            if (this.tabButton != null) {
                this.tabButton.postInvalidate();
            }
        }
    }


    // add a style declaration to the element.
    public void addStyle(Declaration2 decl) {
        // Inline declarations carry no priority; collectStyles merges them after the cascade
        // styles.
        inlineStyles.updateFrom(decl);
    }

    public void addStyle(Declaration2 decl, int priority) {
        if (styles == null) {
            styles = new Style();
        }
        // The same lock guards the read in collectStyles, so a merge never sees a half-updated
        // style.
        synchronized (Style.class) {
            if (priorities.containsKey(decl.getProperty())) {
                if (priority <= priorities.get(decl.getProperty())) {
                    styles.updateFrom(decl);
                    priorities.put(decl.getProperty(), priority);
                }
            } else {
                styles.updateFrom(decl);
                priorities.put(decl.getProperty(), priority);
            }

        }


    }


    @Override
    public void appendChild(Node2 child) {
        super.appendChild(child);
        createView(child);
    }

    /**
     * Index 1 appends the view at the end of the parent.
     */
    public void attachView(BoxView parent) {
        attachView(parent, 1);
    }

    public void attachView(BoxView parent, int index) {
        if (view != null) {
            // When the resolved position type is 1, the view goes into the document's root ui
            // instead of the given parent. Otherwise index 0 inserts at the front, 1 appends, and
            // any other value adds nothing but still marks layout and recurses.
            if (getScriptScope().getPositionType() == 1) {
                ((FrameDocument) this.getDocument()).ui.addBox(view);
            } else {
                if (index == 0) {
                    parent.addBox(view, 0);
                }
                if (index == 1) {
                    parent.addBox(view);
                }
            }

            markLayoutDirty();

            // These two subclasses stop here, so their children are not attached into their view
            // by this loop.
            if (this instanceof FullscreenElement || this instanceof SelfAttachingElement) {
                return;
            }


            // Children attach into this element's view, always appended in child order.
            for (Node2 fe : getChildren()) {
                if (fe.getIndex() == 2) {
                    ((FrameElement) fe).attachView(view);
                }
            }
        }

        // The parent passed in must be a RadioGroupFrameView, as built for a tabBar, or the cast
        // fails; a tab has no view, so only this branch runs for it.
        if (tabButton != null) {
            ((RadioGroupFrameView) parent).addButton(tabButton);
            markLayoutDirty();
        }

    }

    // add a style declaration by the state.
    public void addStateStyle(String state, Declaration2 decl, int priority) {
        if (stateStyles.containsKey(state)) {
            stateStyles.get(state).updateFrom(decl);
        } else {
            Style style = new Style();
            style.updateFrom(decl);
            stateStyles.put(state, style);
        }
    }


    /**
     * A fresh list replaces any earlier one, so each event keeps only the most recent handler.
     */
    public void addEventHandler(String event, Object handler) {
        ArrayList<Object> list = new ArrayList<Object>();
        eventHandlers.put(event, list);
        list.add(handler);
    }

    // Build CSSOM from the attributes.
    @Override
    public void setAttribute(String name, String value) {
        super.setAttribute(name, value);

        // Any value, even "false", marks the element disabled; nothing here clears it.
        if (name.equals("disable")) {
            disabled = true;
        }


        // Only onclick sets up the throttled click subscription.
        if (name.equals("onclick")) {
            addEventHandler("click", value);

            updateClickThrottle();
        }

        if (name.equals("onscroll")) {
            addEventHandler("scroll", value);
        }

        if (name.equals("onload")) {
            addEventHandler("load", value);
        }
        // "onpaged" and "onPress" keep their full names as event keys, while the others drop the
        // "on" prefix.
        if (name.equals("onpaged")) {
            addEventHandler("onpaged", value);
        }
        if (name.equals("onPress")) {
            addEventHandler("onPress", value);
        }


        // The raw value is stored first; the braces make it a rule body the CSS reader can parse,
        // for example "width:10px" becomes "{width:10px}". Every parsed declaration updates the
        // inline styles, and any parse error is printed and ignored.
        if (name.equals("style")) {
            try {
                value = "{" + value + "}";
                CssBuilder builder = new CssBuilder();
                new CssReader(value, builder).readStylesheet();

                for (Rule2 s : builder.getStylesheet().getRules()) {
                    for (Declaration2 dec : s.getDeclarations()) {
                        inlineStyles.updateFrom(dec);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Ignored unless a BitmapFrames holder already exists; the layout pass is posted to the frame
     * context's handler.
     */
    public void setBackgroundImages(final List<Bitmap> bitmaps) {


        TinyLog.i("FrameElement", "setAmBackgroundImage:" + bitmaps);

        if (backgroundImages != null) {

            backgroundImages.bitmaps = bitmaps;
            if (getView() != null) {
                getFrameContext().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        view.preLayout();
                    }
                });
            }
        }
    }


    /**
     * Recycles this element's bitmaps and nulls them, stops animations, releases the view and
     * repeats for every element child. The list given to setBackgroundImages is the one cleared
     * here.
     */
    public void release() {
        if (backgroundImage != null) {
            if (backgroundImage.bitmap != null && !backgroundImage.bitmap.isRecycled()) {
                backgroundImage.bitmap.recycle();
                backgroundImage.bitmap = null;
            }
        }
        if (foregroundImage != null) {
            if (foregroundImage.bitmap != null && !foregroundImage.bitmap.isRecycled()) {
                foregroundImage.bitmap.recycle();
                foregroundImage.bitmap = null;
            }
        }
        if (backgroundImages != null) {
            if (backgroundImages.bitmaps != null) {
                for (Bitmap bp : backgroundImages.bitmaps) {
                    bp.recycle();
                }
                backgroundImages.bitmaps.clear();
                backgroundImages.bitmaps = null;
            }
        }

        stopAnimations();

        if (view != null) {
            view.release();
        }
        for (Node2 child : getChildren()) {
            if (child.getIndex() == 2) {
                ((FrameElement) child).release();
            }
        }
    }

    public void setForegroundImage(Bitmap bitmap) {
        if (foregroundImage != null) {

            foregroundImage.bitmap = bitmap;
            if (getView() != null) {
                view.postInvalidate();
            }
        }
    }

    /**
     * Tears down the view and children, then disposes the click subscription so later clicks reach
     * no handler.
     */
    public void destroy() {
        if (view != null) {
            view.onDestroy();
        }
        for (Node2 child : getChildren()) {
            if (child.getIndex() == 2) {
                ((FrameElement) child).destroy();
            }

        }
        if (disposables != null) {
            disposables.dispose();
        }
    }

    /**
     * Appends without createView, so the child gets no view, tab button or click listener.
     */
    public void appendChildRaw(Node2 child) {
        super.appendChild(child);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public TinyFrameContext getFrameContext() {
        return ((FrameDocument) getDocument()).getFrameContext();
    }

    /**
     * Stores the attribute without the handler and inline style processing of setAttribute.
     * Priorities are cleared along with the styles because old entries would block reapplied
     * rules: a stored 3 would reject a reapplied width at 5.
     */
    public void resetAttribute(String name, String value) {
        super.setAttribute(name, value);
        styles = new Style();
        priorities = new HashMap<String, Integer>();

        ((FrameDocument) getDocument()).applyAll();
        invalidateView();
    }

    /**
     * Runs on the frame context's handler. String handlers get no index; V8 functions get a
     * one-element array holding the index, released after the call.
     */
    public void notifySelect(final int index) {
        getFrameContext().getHandler().post(new Runnable() {
            @Override
            public void run() {
                List<Object> handlers = eventHandlers.get("select");
                if (handlers != null && !handlers.isEmpty() && getDocument() != null) {
                    if (((FrameDocument) getDocument()).getExecutor() != null) {

                        for (Object handler : handlers) {

                            if (handler != null) {
                                if (handler instanceof String) {
                                    ((FrameDocument) getDocument()).getExecutor().execute(FrameElement.this, (String) handler);
                                } else if (handler instanceof V8Function) {
                                    if (!((V8Function) handler).isReleased() && !((V8Function) handler).isUndefined()) {
                                        V8 v8 = ((FrameDocument) getDocument()).getV8();
                                        if (v8 != null&&!v8.isReleased()&&!v8.isUndefined()) {
                                            V8Array array = new V8Array(v8);
                                            array.push(index);
                                            ((FrameDocument) getDocument()).getExecutor().call((V8Function) handler, array);
                                            array.release();
                                        }
                                    }
                                }
                            }

                        }
                    }
                }
            }
        });
    }


    /**
     * Builds a new Style each call by merging, in order, cascade styles, inline styles, then
     * hover, focus and disable styles when their flags are set.
     */
    public Style collectStyles() {

        Style collectedStyles = new Style();
        if (styles != null) {
            synchronized (Style.class) {
                collectedStyles.merge(styles);
            }
        }
        collectedStyles.merge(inlineStyles);
        if (hovered && stateStyles.get("hover") != null)
            collectedStyles.merge(stateStyles.get("hover"));
        if (focused && stateStyles.get("focus") != null)
            collectedStyles.merge(stateStyles.get("focus"));
        if (disabled && stateStyles.get("disable") != null)
            collectedStyles.merge(stateStyles.get("disable"));
        return collectedStyles;
    }

    /**
     * Builds a chain of resolvers from the top element down to this one, stopping at a parent that
     * is the document; each call rebuilds the whole chain, so its cost grows with depth.
     */
    public CssStyle getScriptScope() {
        StyleResolver resolver = new StyleResolver(null, this);
        if (getParent() != null) {
            if (!(getParent() instanceof Document2)) {
                StyleResolver res = (StyleResolver) ((FrameElement) getParent()).getScriptScope();
                if (res != null) {
                    resolver = new StyleResolver(res, this);
                } else {
                    resolver = new StyleResolver(null, this);
                }
            }
        } else {
            resolver = new StyleResolver(null, this);
        }
        return resolver;
    }


    public BoxView getView() {
        return this.view;
    }

    /** Declarations set by the view itself, e.g. the position an animation ended at. */
    public void applyDeclaration(Declaration2 decl, int priority) {
        addStyle(decl, priority);
    }

    /**
     * Uses the id attribute, or null when there is none.
     */
    public String getContentDescription() {
        return getAttribute("id");
    }

    public Style getInlineStyle() {
        return inlineStyles;
    }

    /**
     * View work is posted to the handler, while the tab button is invalidated directly on the
     * calling thread.
     */
    public void invalidateView() {
        if (view != null) {
            getFrameContext().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    view.forcePreLayout();
                    view.requestLayout();
                    view.postInvalidate();
                }
            });
        }
        if (tabButton != null) {
            tabButton.invalidate();
        }
    }

    protected void markLayoutDirty() {
        this.layoutDirty = true;
    }


    /**
     * Runs load handlers at once on the calling thread, unlike notifyPress and notifySelect, which
     * post.
     */
    public void onload() {
        List<Object> handlers = eventHandlers.get("load");
        if (handlers != null) {
            for (Object handler : handlers) {
                invokeHandler(handler, null);
            }
        }
    }

    public void notifyPress() {
        getFrameContext().getHandler().post(new Runnable() {
            @Override
            public void run() {
                List<Object> handlers = eventHandlers.get("onPress");
                if (handlers != null && !handlers.isEmpty()) {
                    for (Object handler : handlers) {
                        invokeHandler(handler, null);
                    }
                }
            }
        });
    }


    /**
     * The resolved visibility 1 hides the view with GONE and 0 shows it; -1 or any other value
     * leaves it unchanged.
     */
    public void updateVisibility() {
        if (getView() != null) {
            getFrameContext().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    int vis = getScriptScope().getVisibility();
                    if (vis != -1) {
                        if (vis == 1) {
                            getView().setVisibility(View.GONE);
                        }
                        if (vis == 0) {
                            getView().setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        }
    }


}
