/*
 * Renders one TmlElement's computed style (its RenderState) as an Android FrameLayout. Before each
 * measure, preMeasure runs setRadius, preVisible and preLayout. It then turns the CSS width,
 * height, margins, padding and pivot into pixels, resolving percentages against the parent Box's
 * realWidth/realHeight, and stores the resulting specs in fields that onMeasure uses. onLayout
 * places absolute and relative boxes from left/top/right/bottom, and dispatchDraw paints
 * background, children and border, then applies opacity, vibration, audio and transform. Queued
 * animators run as one AnimatorSet whose end writes the final position and opacity back as inline
 * style. When the style sets linkKeyboard, the box watches global layout for a soft keyboard and
 * resizes a VSBox's scroll view or slides itself up.
 */
package cn.valbetor.tiny.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import cn.valbetor.tiny.BaseTinyApplication;
import cn.valbetor.tiny.TinyContext;
import cn.valbetor.tiny.css.Declaration;
import cn.valbetor.tiny.css.render.AmBackground;
import cn.valbetor.tiny.css.render.Audio;
import cn.valbetor.tiny.css.render.Background;
import cn.valbetor.tiny.css.render.Background9Image;
import cn.valbetor.tiny.css.render.Border;
import cn.valbetor.tiny.css.render.BoxShadow;
import cn.valbetor.tiny.css.render.CssLength;
import cn.valbetor.tiny.css.render.Gradient;
import cn.valbetor.tiny.css.render.Insets;
import cn.valbetor.tiny.css.render.RenderState;
import cn.valbetor.tiny.css.render.Transform;
import cn.valbetor.tiny.css.render.Vibration;
import cn.valbetor.tiny.log.TinyLog;
import cn.valbetor.tiny.tml.dom.Document;
import cn.valbetor.tiny.tml.dom.Node;
import cn.valbetor.tiny.tml.dom.impl.BlockElement;
import cn.valbetor.tiny.tml.dom.impl.LayoutContainerElement;
import cn.valbetor.tiny.tml.dom.impl.TemplateElement;
import cn.valbetor.tiny.tml.dom.impl.TmlDocument;
import cn.valbetor.tiny.tml.dom.impl.TmlElement;
import cn.valbetor.tiny.tml.dom.impl.WidgetElement;
import cn.valbetor.tiny.util.AndroidUtils;
import cn.valbetor.tiny.util.DensityUtil;
import cn.valbetor.tiny.util.DrawUtils;
import cn.valbetor.tiny.util.ParseUtil;

import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;

public class Box extends FrameLayout implements ViewTreeObserver.OnGlobalLayoutListener,
        Cloneable {
    private final static String TAG = "Box";
    /**
     * Static and shared by every Box: counts completed one-time preLayout passes, one per Box
     * until forcePreLayout clears that box's flag.
     */
    public static int layoutCount = 0;
    public final static int VERTICAL = 0;
    public final static int HORIZONTAL = 1;

    public Box contentView;

    /**
     * Pixel size resolved by the last preMeasure, -1 before the first one; child boxes read their
     * parent's values to resolve percentage margins, padding and sizes.
     */
    public int realWidth = -1;
    public int realHeight = -1;
    /**
     * Specs computed by preMeasure; onMeasure hands these to FrameLayout instead of the specs it
     * was given.
     */
    public int widthMeasureSpec = -1;
    public int heightMeasureSpec = -1;


    protected TmlElement element;
    protected TmlDocument document;
    protected Context context;

    protected RenderState renderState;
    protected Handler handler;
    protected AnimatorSet animatorSet = null;
    /**
     * animatorList holds animators waiting for the next startAnimationV8, which drains it;
     * startedAnimatorList keeps them so stopAnimations can cancel them later.
     */
    protected LinkedList<Animator> animatorList = new LinkedList<Animator>();
    protected LinkedList<Animator> startedAnimatorList = new LinkedList<Animator>();
    protected int animatorCount = 0;
    protected boolean animationStarted = false;
    protected AnimationDrawable amDrawable;
    protected boolean free = true;
    /**
     * True once preLayout has applied gravity, border padding and layout size; forcePreLayout
     * clears it so the next preLayout applies them again.
     */
    protected boolean prelayouted = false;
    /**
     * Guards the one-time margin shift onLayout applies to centered flow boxes, so repeated
     * layouts do not add the shift again.
     */
    private boolean alignLayouted = false;
    private boolean linkKeyboard = false;
    /**
     * originalBottom is the style's fixed bottom offset in pixels, slideBottom is how far the box
     * was slid up for the keyboard, and fBottom is the bottom onLayout actually uses.
     */
    private int fBottom = -1;
    private int originalBottom = -1;
    private int slideBottom = 0;
    /**
     * Length of the keyboard slide animation, in milliseconds.
     */
    private static final long DURATION = 200;
    /**
     * Last corner radius applied, so setRadius installs a new outline provider only when the
     * radius changes.
     */
    private float mRadius = 0;
    /**
     * Sound state, created lazily in dispatchDraw; every map here uses only the key 1, so at most
     * one sound and one stream are tracked.
     */
    HashMap<Integer, Integer> soundStreamMap = null;
    SparseIntArray sparseArray = null;
    SoundPool soundPool = null;
    public Box(Context context) {
        super(context);

    }

    public Box(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Box(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Binds the element, takes the handler and owner document from it, honours the config's
     * clipChildren flag, and installs WRAP_CONTENT FrameLayout params that preLayout later edits
     * in place.
     */
    public Box(Context context, TmlElement element) {
        super(context);
        if (element != null) {
            if (!element.getContext().getTinyConfig().clipChildren) {
                this.setClipChildren(false);
            }
        }
        this.context = context;
        this.element = element;
        if (this.element != null) {
            this.handler = this.element.getContext().getHandler();
            this.document = (TmlDocument) element.getOwnerDocument();
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        this.setLayoutParams(params);


        this.setFocusable(true);
    }

    /**
     * Reads the listRadius attribute as a dip value and converts it to pixels with
     * DensityUtil.dip2px. An empty attribute, or a value ParseFloat maps to its default 0, gives
     * 0, which setRadius treats as no rounding.
     */
    private float getRadius(){
        float result = 0;
        if(element != null){
            String radius = element.getAttribute("listRadius");
            if(!TextUtils.isEmpty(radius)){
                float floatRadius = ParseUtil.ParseFloat(radius, 0);
                if(floatRadius != 0){
                    result = DensityUtil.dip2px(getContext(), floatRadius);
                }
            }
        }
        return result;
    }

    /**
     * Rebinds element, handler and document the same way the element constructor does, but leaves
     * clipping and layout params untouched.
     */
    public void setElement(TmlElement element) {
        this.element = element;
        if (this.element != null) {
            this.handler = this.element.getContext().getHandler();
            this.document = (TmlDocument) element.getOwnerDocument();
        }
    }

    /**
     * Empty in Box, as are blur, play and pause below.
     */
    public void focus() {
    }

    public void blur() {
    }

    public void play() {
    }

    public void pause() {
    }

    /**
     * addView throws when the child already has a parent; this overload catches and prints that
     * instead of propagating it, while the indexed overload below lets exceptions through.
     */
    public void addBox(Box box) {
        try {
            addView(box);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void addBox(Box box, int index) {
        addView(box, index);
    }

    public void removeBox(Box box) {
        removeView(box);
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(x, y);
    }

    public TmlElement getElement() {
        return element;
    }

    /**
     * Only clears the flag; the work happens on the next preLayout, normally during the next
     * measure.
     */
    public void forcePreLayout() {
        this.prelayouted = false;

    }

    /**
     * Depth-first over the element tree: this box first, then each child element that has a
     * renderable, which repeats the walk for its own children.
     */
    public void preLayoutChildren() {
        preLayout();

        if (this.element != null) {
            for (Node child : this.element.getChildNodes()) {
                if (child instanceof TmlElement) {
                    TmlElement comp = (TmlElement) child;
                    if (comp.getRenderable() != null) {
                        comp.getRenderable().preLayoutChildren();
                    }
                }
            }
        }
    }

    /**
     * Visibility codes: 0 visible, 1 gone, 2 invisible, -1 leaves the current state alone. Returns
     * early when the element has no renderable.
     */
    public void preVisible() {
        if (this.element == null || this.element.getRenderable() == null) {
            return;
        }

        // Caches the style so onLayout, dispatchDraw and the animation listener can read it
        // without going through the element.
        renderState = element.getRenderState();

        int visibility = element.getRenderState().getVisibility();
        if (visibility != -1) {
            if (visibility == 1)
                this.setVisibility(View.GONE);
            if (visibility == 0)
                this.setVisibility(View.VISIBLE);
            if (visibility == 2)
                this.setVisibility(View.INVISIBLE);
        }
        // An absolutely positioned child also takes on a gone or invisible parent; a visible
        // parent does not force it visible.
        if (this.element.getParentNode() != null &&
                !(this.element.getParentNode() instanceof Document)) {
            TmlElement parent = (TmlElement) this.element.getParentNode();
            RenderState renderState1 = parent.getRenderState();
            int position = this.renderState.getPosition();
            if (position == RenderState.POSITION_ABSOLUTE) {
                int parentVisibility = renderState1.getVisibility();
                if (parentVisibility == 1) {
                    this.setVisibility(View.GONE);
                }
                if (parentVisibility == 2) {
                    this.setVisibility(View.INVISIBLE);
                }
            }
        }

    }

    /**
     * The animated background is rebuilt on every call, even when prelayouted is set; only the
     * block guarded by prelayouted runs once.
     */
    public void preLayout() {
        if (this.element == null) {
            return;
        }

        renderState = element.getRenderState();

        CssLength w = element.getRenderState().getWidth();
        CssLength h = element.getRenderState().getHeight();

        AmBackground amBackground = element.getRenderState().getAmBackground();

        // With no animated background the whole background drawable is cleared, so no earlier
        // frame animation stays behind.
        if (amBackground == null) {
            this.setBackgroundDrawable(null);
            amDrawable = null;
        } else {
            amDrawable = new AnimationDrawable();
            if (amBackground.bitmaps != null && amBackground.bitmaps.size() > 0) {
                for (Bitmap bitmap : amBackground.bitmaps) {

                    // Recycled bitmaps are skipped, for instance after release recycled them, so
                    // such a frame simply drops out of the animation.
                    if (bitmap != null && !bitmap.isRecycled())
                        amDrawable.addFrame(new BitmapDrawable(bitmap),
                                amBackground.frameDuration);
                }
            }
            // Loops forever until release stops it.
            amDrawable.setOneShot(false);
            this.setBackgroundDrawable(amDrawable);
            amDrawable.start();

        }

        if (!prelayouted) {

            // The cast is guarded because a parent may have replaced the params with another type;
            // then gravity is left alone.
            if (getLayoutParams() instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
                // Position -1 means normal flow; only flow boxes take gravity from align and
                // valign. For example, a previous TOP|LEFT with align center becomes
                // TOP|CENTER_HORIZONTAL.
                if (this.element.getRenderState().getPosition() == -1) {
                    int align = this.element.getRenderState().getAlign();
                    int valign = this.element.getRenderState().getVAlign();
                    int g = params.gravity;
                    if (align == RenderState.ALIGN_CENTER) {
                        // Each branch keeps the other axis's bits, so align and valign combine
                        // instead of overwriting each other.
                        g = (g & Gravity.VERTICAL_GRAVITY_MASK) | Gravity.CENTER_HORIZONTAL;
                    } else if (align == RenderState.ALIGN_RIGHT) {
                        g = (g & Gravity.VERTICAL_GRAVITY_MASK) | Gravity.RIGHT;
                    }

                    if (valign == RenderState.VALIGN_MIDDLE) {
                        g = (g & Gravity.HORIZONTAL_GRAVITY_MASK) | Gravity.CENTER_VERTICAL;
                    } else if (valign == RenderState.VALIGN_BOTTOM) {
                        g = (g & Gravity.HORIZONTAL_GRAVITY_MASK) | Gravity.BOTTOM;
                    }
                    if (align == -1 && valign == -1) {
                        // A box with neither align nor valign falls back to FrameLayout's default
                        // top-left placement.
                        g = FrameLayout.LayoutParams.UNSPECIFIED_GRAVITY;
                    }
                    params.gravity = g;
                }
            }

            // Border widths become the initial padding; preMeasure later overwrites this with
            // padding plus border when a padding is set.
            Border border = element.getRenderState().getBorder();

            if (border != null) {
                if (border.insets != null) {
                    Insets insets = border.insets;
                    setPadding((int) insets.getLeft(), (int) insets.getTop(), (int) insets.getRight(), (int) insets.getBottom());
                }
            }
            // Type 1 is a fixed pixel value and type 2 becomes MATCH_PARENT here, although
            // preMeasure measures type 2 as a percentage. Type 3 and every other type wrap
            // content.
            if (w != null) {
                if (w.type == 1) {
                    getLayoutParams().width = (int) w.value;
                } else if (w.type == 2) {
                    getLayoutParams().width =
                            ViewGroup.LayoutParams.MATCH_PARENT;

                } else if (w.type == 3) {
                    getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                } else {
                    getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                }

            }
            if (h != null) {
                if (h.type == 1) {
                    getLayoutParams().height = (int) h.value;
                } else if (h.type == 2) {
                    getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                } else if (h.type == 3) {
                    getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                } else {
                    getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }

            }

            prelayouted = true;

            layoutCount++;

        }
    }
    /**
     * Applies rounding only on API 21 and up, and only for a positive radius that differs from the
     * last one; a radius that drops back to 0 leaves the earlier outline in place.
     */
    private void setRadius(){
        float radius = getRadius();
        if (Build.VERSION.SDK_INT >= 21 && radius > 0 && mRadius != radius) {
            mRadius = radius;
            OutlineHelper.applyRoundCorners(this, mRadius);
        }
    }
    /**
     * Runs every measure pass. Its result is the pair of widthMeasureSpec/heightMeasureSpec fields
     * plus realWidth/realHeight, which start as the incoming sizes and are replaced where the
     * style gives a width or height.
     */
    protected void preMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setRadius();
        preVisible();
        preLayout();

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        realWidth = widthSize;
        realHeight = heightSize;
        this.widthMeasureSpec = widthMeasureSpec;
        this.heightMeasureSpec = heightMeasureSpec;


        // Without an element the incoming specs, stored above, are used unchanged.
        if (this.element == null)
            return;


        // A box whose element is the root, or has no parent, keeps the incoming specs; only child
        // boxes have their size derived from style.
        if (this.element.getParentNode() == null ||
                this.element.getParentNode() instanceof Document) {

        } else {

            TmlElement parentElement = (TmlElement) this.element.getParentNode();
            RenderState pStyle = parentElement.getRenderState();

            Box pr = parentElement.getRenderable();
            // preVisible returns early when the element has no renderable, which can leave
            // renderState unset; this fills it from the element.
            if (renderState == null) {
                TinyLog.w(TAG, "renderState is null");
                renderState = element.getRenderState();
            }

            CssLength w = renderState.getWidth();
            CssLength h = renderState.getHeight();

            int position = renderState.getPosition();
            if (getLayoutParams() instanceof FrameLayout.LayoutParams) {

                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();

                Insets monsiteInsets = this.renderState.getMarginInsets();
                int align = this.renderState.getAlign();
                int valign = this.renderState.getVAlign();

                // Margins apply only to flow boxes (position -1). Percentages use the parent's
                // realWidth for left and right and realHeight for top and bottom; for example, 10%
                // with a parent realWidth of 360 gives 36 px.
                if (monsiteInsets != null) {
                    if (position == -1) {
                        float pm_left = monsiteInsets.getLeft();
                        if (monsiteInsets.getLeftType() == Insets.TYPE_PERCENT && pr != null) {
                            pm_left = pm_left * pr.realWidth / 100;
                        }
                        float pm_top = monsiteInsets.getTop();
                        if (monsiteInsets.getTopType() == Insets.TYPE_PERCENT && pr != null) {
                            pm_top = pm_top * pr.realHeight / 100;
                        }
                        float pm_right = monsiteInsets.getRight();
                        if (monsiteInsets.getRightType() == Insets.TYPE_PERCENT && pr != null) {
                            pm_right = pm_right * pr.realWidth / 100;
                        }
                        float pm_bottom = monsiteInsets.getBottom();
                        if (monsiteInsets.getBottomType() == Insets.TYPE_PERCENT && pr != null) {
                            pm_bottom = pm_bottom * pr.realHeight / 100;
                        }

                            // A centered axis gets zero margins here because onLayout shifts the
                            // box by the margin difference on that axis instead.
                            if (align == RenderState.ALIGN_CENTER)
                                pm_left = pm_right = 0;

                            if (valign == RenderState.VALIGN_MIDDLE)
                                pm_top = pm_bottom = 0;


                        params.setMargins((int) pm_left, (int) pm_top, (int) pm_right, (int) pm_bottom);

                    }
                }
                // Mirrors preVisible for absolute children of a gone parent, since the parent's
                // style may have changed since then.
                if (position == RenderState.POSITION_ABSOLUTE && pStyle.getVisibility() == 1) {
                    this.setVisibility(View.GONE);
                }

            }


            // Percent padding resolves like the margins, and border widths are added on top. For
            // example, 5% of a parent width of 400 is 20, plus a 2 px left border gives 22 px left
            // padding.
            Insets padding = this.renderState.getPaddingInsets();
            Border border = renderState.getBorder();
            if (padding != null) {
                float pd_left = padding.getLeft();
                if (padding.getLeftType() == Insets.TYPE_PERCENT && pr != null) {
                    pd_left = pd_left * pr.realWidth / 100;
                }
                float pd_top = padding.getTop();
                if (padding.getTopType() == Insets.TYPE_PERCENT && pr != null) {
                    pd_top = pd_top * pr.realHeight / 100;
                }
                float pd_right = padding.getRight();
                if (padding.getRightType() == Insets.TYPE_PERCENT && pr != null) {
                    pd_right = pd_right * pr.realWidth / 100;
                }
                float pd_bottom = padding.getBottom();
                if (padding.getBottomType() == Insets.TYPE_PERCENT && pr != null) {
                    pd_bottom = pd_bottom * pr.realHeight / 100;
                }
                if (border != null && border.insets != null) {
                    Insets insets = border.insets;
                    setPadding((int) pd_left + (int) insets.getLeft(),
                            (int) pd_top + (int) insets.getTop(),
                            (int) pd_right + (int) insets.getRight(),
                            (int) pd_bottom + (int) insets.getBottom());
                } else
                    setPadding((int) pd_left, (int) pd_top, (int) pd_right, (int) pd_bottom);
            }
            // a template nested in a template inside a widget is laid out in a scrolling container
            boolean isScrollView = false;
            // Checks the chain parent template, grandparent template, great-grandparent widget;
            // only this shape makes a zero-based height keep the incoming height mode.
            if(parentElement instanceof TemplateElement){
                TmlElement el = (TmlElement)parentElement.getParentNode();
                if(el instanceof TemplateElement){
                    TmlElement templateEle = (TmlElement) el.getParentNode();
                    if(templateEle instanceof WidgetElement){
                        isScrollView = true;
                    }
                }
            }
            // Without a parent renderable, or when the parent is a DataListTop, a type-2 width
            // keeps the incoming size. Example for the percentage: parent realWidth 400, parent
            // padding 10+10, border 1+1 and w.value 50 give (400 - 20 - 2) * 0.5 = 189.
            if (w != null) {
                int childWidth = widthSize;
                int childWidthMode = MeasureSpec.EXACTLY;
                if (w.type == 2) {

                    Insets padding1 = pStyle.getPaddingInsets();
                    Border border1 = pStyle.getBorder();
                    CssLength wp = pStyle.getWidth();
                    int padding_border_left = 0;
                    int padding_border_right = 0;

                    if (border1 != null) {
                        padding_border_left = (int) border1.insets.getLeft();
                        padding_border_right = (int) border1.insets.getRight();
                    }

                    // When the parent's own width has type -1, the child copies the incoming width
                    // mode instead of forcing EXACTLY.
                    if ((pStyle.getWidth() != null && pStyle.getWidth().type == -1)) {
                        childWidthMode = widthMode;
                    }
                    if (pr != null && !(pr instanceof DataListTop)) {
                        int tmp2 = pr.realWidth;
                        // A parent with no width, unless its own parent is a BlockElement, gives
                        // base 0 and so a zero child width.
                        if (wp == null && !(parentElement.getParentNode() instanceof BlockElement)) {
                            tmp2 = 0;
                        }

                        // percentage of the parent's content width
                        childWidth = tmp2 == 0 ? 0 : (int) Math.round((pr.realWidth - (padding1 == null ? 0 : padding1.getLeft() + padding1.getRight())
                                - padding_border_left - padding_border_right)
                                * (w.value / 100.0));
                    }
                }

                // A fixed width overrides whatever the percentage branch computed.
                if (w.type == 1) {
                    childWidth = (int) w.value;
                }

                // Type 3 measures with AT_MOST against the chosen size; any type other than 1, 2
                // or 3 keeps the incoming size with the chosen mode.
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(childWidth,
                        w.type == 3 ? MeasureSpec.AT_MOST
                                : childWidthMode);


                this.widthMeasureSpec = widthMeasureSpec;
                // Descendants read this value when resolving their own percentages in their
                // preMeasure.
                realWidth = childWidth;
            }

            if (h != null) {

                int childHeight = heightSize;
                int childheightMode = MeasureSpec.EXACTLY;
                // A DataListTemplate skips the percentage, so a type-2 height there keeps the
                // incoming size, measured EXACTLY.
                if (h.type == 2) {
                    if (!(this instanceof DataListTemplate)) {
                        Insets padding1 = pStyle.getPaddingInsets();
                        Border border1 = pStyle.getBorder();
                        CssLength hp = pStyle.getHeight();
                        int padding_border_top = 0;
                        int padding_border_bottom = 0;

                        if (border1 != null) {
                            padding_border_top = (int) border1.insets.getTop();
                            padding_border_bottom = (int) border1.insets.getBottom();
                        }

                        int tmp2;
                        // A missing parent renderable makes the field read throw; the catch turns
                        // that into base 0.
                        try {
                            tmp2 = pr.realHeight;
                        } catch (Exception e) {
                            tmp2 = 0;
                        }
                        // Unlike width, this fallback to 0 depends on the grandparent being a
                        // LayoutContainerElement rather than a BlockElement.
                        if (hp == null && !(parentElement.getParentNode() instanceof LayoutContainerElement)) {
                            tmp2 = 0;
                        }

                        // With a zero base the child height is 0, measured with the incoming
                        // height mode in a scrolling container; otherwise it is the percentage
                        // of the parent's content height, calculated as for width above.
                        if (tmp2 == 0) {
                            childheightMode = isScrollView ? heightMode : MeasureSpec.EXACTLY;
                            childHeight = 0;
                        } else {
                            // percentage of the parent's content height
                            childHeight = (int) Math.round((tmp2 - (padding1 == null ? 0 : padding1.getTop() + padding1.getBottom())
                                    - padding_border_top - padding_border_bottom)
                                    * (h.value / 100.0));
                        }
                    }
                }

                if (h.type == 1) {
                    childHeight = (int) h.value;
                }

                heightMeasureSpec = MeasureSpec.makeMeasureSpec(childHeight,
                        h.type == 3 ? MeasureSpec.AT_MOST
                                : childheightMode);
                this.heightMeasureSpec = heightMeasureSpec;
                realHeight = childHeight;
            } else {
                // no height given: a "fit" background keeps the image's aspect ratio
                Background bitmap = this.renderState.getBackground();
                if(bitmap != null && "fit".equals(bitmap.sizeMode)){
                    if(bitmap.bitmap != null){
                        int height = bitmap.bitmap.getHeight();
                        int width  = bitmap.bitmap.getWidth();
                        System.out.println("image height:"+height+",image width:"+width+",this.realWidth:"+this.realWidth);
                        // The height is the current width divided by the image's width/height
                        // ratio, minus vertical padding. For example, width 300, image 600x400 and
                        // padding 10+10 give 300 / 1.5 - 20 = 180.
                        int childheightMode = MeasureSpec.EXACTLY;
                        heightMeasureSpec = MeasureSpec.makeMeasureSpec((int)(this.realWidth/((float)width/height) - this.getPaddingTop() - this.getPaddingBottom()),
                                childheightMode);
                        this.heightMeasureSpec = heightMeasureSpec;
                        realHeight = (int)(this.realWidth/((float)width/height) - this.getPaddingTop() - this.getPaddingBottom());
                    }
                }
            }

            // A percentage pivot resolves against this box's realWidth/realHeight; for example,
            // 50% of a width of 200 sets pivotX to 100.
            Insets pivot = element.getRenderState().getPivot();
            if (pivot != null) {
                float pivotX = pivot.getLeftType() == Insets.TYPE_PERCENT ? (realWidth * pivot.getLeft()) / 100 : pivot.getLeft();
                float pivotY = pivot.getTopType() == Insets.TYPE_PERCENT ? (realHeight * pivot.getTop()) / 100 : pivot.getTop();
                this.setPivotX(pivotX);
                this.setPivotY(pivotY);
            }
        }
    }

    /**
     * A gone box reports 0 by 0 without measuring its children.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        preMeasure(widthMeasureSpec, heightMeasureSpec);

        if (this.getVisibility() == View.GONE)
            setMeasuredDimension(0, 0);
        else
            super.onMeasure(this.widthMeasureSpec, this.heightMeasureSpec);
    }
    /**
     * Positioned boxes use only fixed (type 1) offsets, with -1 meaning not set. right and bottom
     * are applied first and left and top after them, so left wins over right. For example, parent
     * width 400, right 20 and measured width 100 give x = 280, but adding left 10 makes x = 10.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if (element == null) {
            return;
        }

        if(renderState == null){
            TinyLog.w(TAG,"onLayout renderState is null");
            renderState = element.getRenderState();
        }

        int position = renderState.getPosition();
        if(position == RenderState.POSITION_ABSOLUTE || position == RenderState.POSITION_RELATIVE){
            CssLength left = renderState.getLeft();
            CssLength top = renderState.getTop();
            CssLength right = renderState.getRight();
            CssLength bottom = renderState.getBottom();

            int _top = -1;
            int _left = -1;
            int _right = -1;

            if (top != null && top.type != -1 && top.type == 1) {
                _top = (int) top.value;
            }

            if (left != null && left.type != -1 && left.type == 1) {
                _left = (int) left.value;
            }

            if (right != null && right.type != -1 && right.type == 1) {
                _right = (int) right.value;
            }

            // Kept in a field because handleUpOther computes its slide distance from it.
            if (bottom != null && bottom.type != -1 && bottom.type == 1) {
                originalBottom = (int) bottom.value;
            }
            if (_right != -1) {
                this.setX(((ViewGroup) getParent()).getMeasuredWidth() - _right
                        - this.getMeasuredWidth());
            }

            if (linkKeyboard) {
                TinyLog.w(TAG,String.format("onLayout %s,%s",slideBottom,originalBottom));
            }
            // Absolute boxes add the keyboard slide to their bottom so a later relayout keeps the
            // lift. For example, bottom 50 and a slide of 300 give fBottom 350, and y = parent
            // height - 350 - own height.
            if (position == RenderState.POSITION_ABSOLUTE) {
                fBottom = originalBottom + slideBottom;
            } else {
                fBottom = originalBottom;
            }

            if (fBottom != -1) {
                this.setY(((ViewGroup) getParent()).getMeasuredHeight() - fBottom
                        - this.getMeasuredHeight());
            }

            if (_left != -1) {
                this.setX(_left);
            }
            if (_top != -1) {
                this.setY(_top);
            }

            // Keyboard linking is read only here, so only absolute or relative boxes can turn it
            // on.
            setLinkKeyboard();
        }else{
            // Flow boxes shift once on each centered axis by the margin difference that preMeasure
            // zeroed; for example, margin left 30 and right 10 move the box 20 px right.
            if(!alignLayouted){
                alignLayouted = true;
                int align = renderState.getAlign();
                int valign = renderState.getVAlign();
                Insets marginInsets = renderState.getMarginInsets();
                if(align == RenderState.ALIGN_CENTER && marginInsets != null){
                    this.setX(this.getX() + marginInsets.getLeft() - marginInsets.getRight());
                }
                if(valign == RenderState.VALIGN_MIDDLE && marginInsets != null){
                    this.setY(this.getY() + marginInsets.getTop() - marginInsets.getBottom());
                }
            }
        }
    }

    /**
     * Animators added while a set is running are dropped; push puts each new one at the head of
     * both lists.
     */
    public void addAnimation(Animator animator) {
        if (!this.animationStarted) {
            animatorList.push(animator);
            startedAnimatorList.push(animator);
        }
    }

    /**
     * Each started animator is cancelled and then ended, and the started list is emptied, so a
     * later start needs animators added again.
     */
    public void stopAnimations() {
        if (this.startedAnimatorList.size() > 0) {
            for (Animator animator : this.startedAnimatorList) {
                animator.cancel();
                animator.end();
            }
            startedAnimatorList.clear();
        }
        this.animationStarted = false;
    }

    public void startAnimations() {
        startAnimationV8(null);
    }

    public void startAnimationsCallback(final V8Function callback) {
        startAnimationV8(callback);
    }


    /**
     * Drains the pending list into a new AnimatorSet, calling play once per animator so they all
     * start together. Nothing happens while a set is already running or when no animators are
     * pending. The callback receives true when the set starts and false after the end state has
     * been written back.
     */
    public void startAnimationV8(final V8Function callback) {

        // Reset on every call; nothing else shown here reads or changes it.
        animatorCount = 0;

        if (!this.animationStarted && animatorList.size() > 0) {

            animatorSet = new AnimatorSet();

            while (!animatorList.isEmpty()) {
                Animator animator = animatorList.pop();
                animatorSet.play(animator);
            }

            animatorSet.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator arg0) {

                    animationStarted = true;

                    // Calls into JavaScript only while the document's V8 runtime is still alive;
                    // the argument array is released right after the call.
                    if (callback != null && document != null) {

                        V8 v8 = document.getV8();
                        if (v8 != null && !v8.isReleased()
                                && !v8.isUndefined()) {
                            V8Array args = new V8Array(v8);
                            args.push(true);
                            eventCall(callback, args);
                            args.release();
                        }

                    }
                }

                @Override
                public void onAnimationRepeat(Animator arg0) {

                }

                @Override
                public void onAnimationEnd(Animator arg0) {

                    // The flag is cleared before the write-back, so animators added from here on
                    // are queued again.
                    AndroidUtils.fixOnAnimationEnd(Box.this);

                    animationStarted = false;
                    try {
                        CssLength left = renderState.getLeft();
                        CssLength top = renderState.getTop();
                        CssLength right = renderState.getRight();
                        CssLength bottom = renderState.getBottom();

                        int pr_w = 0;
                        int pr_h = 0;

                        // write the animated position back as inline style
                        int position = renderState.getPosition();
                        // Right and bottom are measured against the document root's renderable for
                        // absolute boxes and the parent's renderable for relative ones; for other
                        // positions both reference sizes stay 0.
                        if (position == RenderState.POSITION_ABSOLUTE) {
                            pr_w = ((TmlElement) element.getOwnerDocument().getDocumentElement()).getRenderable().getMeasuredWidth();
                            pr_h = ((TmlElement) element.getOwnerDocument().getDocumentElement()).getRenderable().getMeasuredHeight();
                        }
                        if (position == RenderState.POSITION_RELATIVE) {

                            pr_w = ((TmlElement) element.getParentNode()).getRenderable().getMeasuredWidth();
                            pr_h = ((TmlElement) element.getParentNode()).getRenderable().getMeasuredHeight();
                        }
                        // Pixel positions are divided by TinyContext.ratio to return to style
                        // units. For example, reference width 720, x 100, width 200 and ratio 2
                        // give right = (720 - 100 - 200) / 2 = 210.
                        if (left != null && left.type != -1) {
                            Declaration declaration = new Declaration(null);
                            declaration.setPropertyName("left");
                            int value = (int) (Box.this.getX() / TinyContext.ratio);
                            declaration.addValue(value + "");
                            element.addInlineStyle(declaration);
                        }
                        if (top != null && top.type != -1) {
                            Declaration declaration = new Declaration(null);
                            declaration.setPropertyName("top");
                            int value = (int) (Box.this.getY() / TinyContext.ratio);
                            declaration.addValue(value + "");
                            element.addInlineStyle(declaration);
                        }
                        if (right != null && right.type != -1) {
                            Declaration declaration = new Declaration(null);
                            declaration.setPropertyName("right");
                            int value = (int) ((pr_w - Box.this.getX() - Box.this.getMeasuredWidth()) / TinyContext.ratio);
                            declaration.addValue(value + "");
                            element.addInlineStyle(declaration);
                        }
                        if (bottom != null && bottom.type != -1) {
                            Declaration declaration = new Declaration(null);
                            declaration.setPropertyName("bottom");
                            int value = (int) ((pr_h - Box.this.getY() - Box.this.getMeasuredHeight()) / TinyContext.ratio);
                            declaration.addValue(value + "");
                            element.addInlineStyle(declaration);
                        }
                        // Opacity is always written back, even when the style set no offsets.
                        Declaration declaration2 = new Declaration(null);
                        declaration2.setPropertyName("opacity");
                        declaration2.addValue(Box.this.getAlpha() + "");
                        element.addInlineStyle(declaration2);

                        if (callback != null && document != null) {

                            V8 v8 = document.getV8();
                            if (v8 != null && !v8.isReleased()
                                    && !v8.isUndefined()) {
                                V8Array args = new V8Array(v8);
                                args.push(false);
                                eventCall(callback, args);
                                args.release();
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onAnimationCancel(Animator arg0) {

                }
            });
            animatorSet.setTarget(this);
            animatorSet.start();
        }
    }
    /**
     * Drawing order: background or gradient and nine-patch first, then children, then the border
     * on top of them. Opacity, vibration, audio and transform are applied on every draw as side
     * effects.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (element != null && renderState != null) {
            Background bg = this.renderState.getBackground();
            Background9Image bg9 = renderState.getBackground9();
            BoxShadow shadow = renderState.getBoxShadow();
            Gradient boxGradient = this.renderState.getBoxGradient();
            float[][] corner_radius = renderState.getBorderRadius();
            // A box not yet measured to a positive size skips background painting.
            if (this.getMeasuredWidth() > 0 && this.getMeasuredHeight() > 0) {

                if (bg != null || boxGradient != null) {
                    DrawUtils.drawBackground(Box.this, bg, canvas, corner_radius, shadow, boxGradient);
                    // Clears any draw filter left on the canvas before the next drawing step.
                    canvas.setDrawFilter(null);
                }
                if (bg9 != null) {
                    DrawUtils.drawBackground9(Box.this, bg9, canvas, corner_radius, shadow);
                    canvas.setDrawFilter(null);
                }

            }

            float opacity = element.getRenderState().getOpacity();
            // -1 means no opacity was set, so the current alpha, possibly left by an animation,
            // stays.
            if (opacity != -1) {
                this.setAlpha(opacity);
            }
        }

        super.dispatchDraw(canvas);

        if (element != null && renderState != null) {
            Border border = renderState.getBorder();

            if (border != null) {
                BoxShadow shadow = renderState.getBoxShadow();
                DrawUtils.drawBorder(Box.this, border, canvas, renderState.getBorderRadius(), shadow);
                canvas.setDrawFilter(null);
            }


        }


        Vibration vibration = null;
        if (renderState != null) {
            vibration = renderState.getVibration();
        }

        // Runs on every draw. vibrate "true" starts a pattern of 0 ms delay and 300 ms on; loop
        // "true" repeats it from index 0 until cancelled, while loop "false" or an empty loop
        // plays it once. vibrate "false" cancels vibration.
        if (vibration != null) {
            String vibration_vibrate = vibration.getVibration();
            String vibration_loop = vibration.getLoop();
            if (!TextUtils.isEmpty(vibration_vibrate)) {
                if (vibration_vibrate.equals("true")) {

                    Vibrator vibrator = (Vibrator) context.getSystemService(Service.VIBRATOR_SERVICE);
                    if (!TextUtils.isEmpty(vibration_loop)) {
                        if (vibration_loop.equals("true")) {
                            long[] pattern = {0, 300};
                            vibrator.vibrate(pattern, 0);
                        } else if (vibration_loop.equals("false")) {
                            long[] pattern = {0, 300};
                            vibrator.vibrate(pattern, -1);
                        }
                    } else {
                        long[] pattern = {0, 300};
                        vibrator.vibrate(pattern, -1);
                    }

                } else if (vibration_vibrate.equals("false")) {
                    ((Vibrator) context.getSystemService(Service.VIBRATOR_SERVICE)).cancel();
                }

            }
        }
        Audio audio = null;
        if (renderState != null) {
            audio = renderState.getAudio();
        }
        if (audio != null) {

            // Created on first use; the SoundPool allows at most 2 simultaneous streams.
            if(soundStreamMap == null){
                soundStreamMap = new HashMap<Integer, Integer>();
            }
            if (sparseArray == null) {
                sparseArray = new SparseIntArray();
            }
            if(soundPool == null){
                soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
            }
            String audio_isPlay = audio.getIsPlay();
            // On each draw with isPlay "true", the asset named by soundRes is loaded through a
            // package context and its sound ID is stored under key 1. The drawing thread then
            // pauses 200 ms before play is reached.
            if (!TextUtils.isEmpty(audio_isPlay) && audio_isPlay.equals("true")) {
                android.content.res.AssetFileDescriptor afd = null;
                Context ctx = context;
                String pkName = ctx.getPackageName();
                try {
                    Context fContext = ctx.createPackageContext(pkName, ctx.CONTEXT_IGNORE_SECURITY);
                    AssetManager am = fContext.getAssets();
                    String sound = audio.getSoundRes();
                    afd = am.openFd(sound);
                    sparseArray.put(1, soundPool.load(afd, 1));
                    Thread.currentThread().sleep(200);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    // Restores the interrupt status that catching the exception cleared.
                    Thread.currentThread().interrupt();
                    e.printStackTrace();
                } finally {
                    if (afd != null) {
                        try {
                            afd.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // -1 makes SoundPool loop forever and a positive count adds that many repeats; 0
                // or any other negative count means nothing is played at all.
                int repeatCount = 0;
                if (audio.getRepeatCount() == -1) {
                    repeatCount = audio.getRepeatCount();
                } else if (audio.getRepeatCount() > 0) {
                    repeatCount = audio.getRepeatCount();
                }

                if (audio.getRepeatCount() == -1 || audio.getRepeatCount() > 0) {

                    // Any stream started earlier is stopped first, so only one stream plays at a
                    // time.
                    if(soundStreamMap.size() > 0){
                        int soundStreamid = soundStreamMap.get(1);
                        soundPool.stop(soundStreamid);
                        soundStreamMap.clear();

                    }
                    int play = soundPool.play(sparseArray.get(1), 20, 20, 1, repeatCount, 1);
                    soundStreamMap.put(1, play );
                }

            } else if (!TextUtils.isEmpty(audio_isPlay) && audio_isPlay.equals("false")) {

                // isPlay "false" stops the tracked stream, if any, and forgets it.
                if(soundStreamMap.size() > 0) {
                    int soundStreamid = soundStreamMap.get(1);
                    soundPool.stop(soundStreamid);
                    soundStreamMap.clear();
                }

            }
        }

        if (!(element == null || renderState == null)) {
            // Transform type 1 sets rotation from values[0]; type 2 sets scale X and Y from
            // values[0] and values[1].
            Transform transform = renderState.getTransform();
            if (transform != null) {
                if (transform.type == 1) {
                    this.setRotation(transform.values[0]);
                } else if (transform.type == 2) {
                    this.setScaleX(transform.values[0]);
                    this.setScaleY(transform.values[1]);
                }
            }
        }
    }

    /**
     * Does nothing once the element is gone, for instance after onDestroy.
     */
    private void eventCall(Object callback, V8Array args) {
        if (element != null) {
            element.EventCall(callback, args);
        }
    }

    /**
     * Box implements Cloneable, so this is Object's field-by-field copy; the clone shares lists,
     * state and element references with this box.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {

        return super.clone();

    }

    @Override
    public String toString() {
        // Adds the node name and class attribute for debugging, and falls back to the plain view
        // string if reading them throws.
        try {
            if (element != null) {
                return super.toString() + " " + element.getNodeName() + " "
                        + this.element.getAttribute("class");
            } else
                return super.toString();
        } catch (Exception e) {

            return super.toString();
        }

    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A box reattached after detaching registers again; removing before adding keeps the
        // listener from being registered twice.
        if (linkKeyboard) {
            AndroidUtils.setSoftInputAdjustResize(getContext());
            getViewTreeObserver().removeOnGlobalLayoutListener(this);
            getViewTreeObserver().addOnGlobalLayoutListener(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeLinkKeyboard();
    }

    /**
     * Recycles every frame bitmap of the animated background. Those bitmaps come from the style's
     * AmBackground, so a later preLayout skips them. The SoundPool is released, and the next audio
     * draw creates a new one.
     */
    public void release() {
        if (amDrawable != null) {
            amDrawable.stop();
            for (int n = 0; n < amDrawable.getNumberOfFrames(); n++) {
                Drawable drawable = amDrawable.getFrame(n);
                if (drawable instanceof BitmapDrawable) {
                    ((BitmapDrawable) drawable).getBitmap().recycle();
                }
                drawable.setCallback(null);
            }
            amDrawable.setCallback(null);
            amDrawable = null;
            this.setBackground(null);
        }
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
            if (soundStreamMap != null) {
                soundStreamMap.clear();
            }
        }

    }

    /**
     * Clearing element, document and context makes later layout passes, callbacks and event calls
     * return early.
     */
    public void onDestroy() {
        release();
        removeLinkKeyboard();
        if (animatorSet != null) {
            animatorSet.cancel();
            animatorSet = null;
        }
        element = null;
        document = null;
        context = null;


    }

    /**
     * Restores adjustPan and stops listening, but leaves linkKeyboard set so a reattach registers
     * again.
     */
    private void removeLinkKeyboard() {
        if (linkKeyboard) {
            getViewTreeObserver().removeOnGlobalLayoutListener(this);
            AndroidUtils.setSoftInputAdjustPan(getContext());
        }
    }

    /**
     * Reads the flag once; after it becomes true it is never read again, and while it is false it
     * is re-read on each positioned layout.
     */
    private void setLinkKeyboard() {
        if (linkKeyboard || element == null) return;
        linkKeyboard = element.getRenderState().getLinkKeyboard();
        if (linkKeyboard) {
            TinyLog.w(TAG,String.format("linkKeyboard : %s",linkKeyboard));
            AndroidUtils.setSoftInputAdjustResize(getContext());
            screenHeight = BaseTinyApplication.getInstance().getScreenHeight();
            if (context instanceof Activity) {
                navigationBarHeight = AndroidUtils.getNavigationBarHeight((Activity) context);
            }
            getViewTreeObserver().removeOnGlobalLayoutListener(this);
            getViewTreeObserver().addOnGlobalLayoutListener(this);
        }
    }

    private int screenHeight = 0;
    /**
     * usableHeightPrevious 0 means no baseline yet; keyboardHeight, moveHeight, changeViewHeight
     * and vsBoxHeight are pixels, and for changeViewHeight and vsBoxHeight 0 means not yet
     * recorded.
     */
    private int usableHeightPrevious = 0;
    private int navigationBarHeight = 0;
    private int keyboardHeight = 0;
    private int moveHeight = -9999;
    private int changeViewHeight = 0;
    private int vsBoxHeight = 0;
    private boolean keyboardShow = false;

    private boolean keyboardHeightChanged = false;

    /**
     * The first call only records the baseline, and later calls act only when the usable height
     * changed. The up handler runs when the keyboard first appears or its height changed while
     * shown; the down handler runs once when it disappears.
     */
    private void possiblyResizeChildOfContent() {
        int usableHeightNow = computeUsableHeight(this);
        if (usableHeightPrevious == 0) {
            usableHeightPrevious = usableHeightNow;
        } else {
            if (usableHeightNow != usableHeightPrevious) {
                if (isKeyboardShow(this, usableHeightNow)) {
                    if (!keyboardShow || keyboardHeightChanged) {
                        if (this instanceof VSBox) {
                            handleUpVSBox((VSBox) this);
                        } else {
                            handleUpOther();
                        }
                        keyboardHeightChanged = false;
                    }
                    keyboardShow = true;
                } else {
                    if (keyboardShow) {
                        if (this instanceof VSBox) {
                            handleDownVSBox((VSBox) this);
                        } else {
                            handleDownOther();
                        }

                    }
                    keyboardShow = false;
                }
                usableHeightPrevious = usableHeightNow;
            }
        }
    }

    // the keyboard counts as shown when it covers more than a quarter of the root view
    private boolean isKeyboardShow(View parentView, int usableHeightNow) {
        int h = parentView.getRootView().getHeight();
        // For example, root height 2000 and usable height 1200 give a difference of 800, which is
        // above 500, so the keyboard counts as shown with height 800.
        int diff = h - usableHeightNow;
        if (diff > (h / 4)) {
            if (keyboardHeight != diff) {
                keyboardHeight = diff;
                keyboardHeightChanged = true;
            }
            return true;
        } else {
            return false;
        }
    }

    private View getScrollView(VSBox vsBox) {

        return vsBox.getScrollView();
    }

    /**
     * Records the box and scroll view heights the first time, then shrinks the scroll view. The
     * new height is status bar + (original - keyboard) + space below the scroll view. For example,
     * root 2000, scroll view at y 200 with height 1600 gives space 200; keyboard 800 and status
     * bar 60 give 60 + 800 + 200 = 1060.
     */
    private void handleUpVSBox(VSBox vsBox) {
        View vb = getScrollView(vsBox);
        if (vb != null) {
            if (vsBoxHeight == 0) {
                vsBoxHeight = vsBox.getHeight();
            }
            if (changeViewHeight == 0) {
                changeViewHeight = vb.getHeight();
            }
            int top = 0;
            int h = vb.getRootView().getHeight();
            // The status bar height is added only on API 19 and up; below that it counts as 0.
            if (android.os.Build.VERSION.SDK_INT >= 19) {
                top = AndroidUtils.getStatusBarHeight(context);
            }
            int[] vbLoc = new int[2];
            vb.getLocationInWindow(vbLoc);
            int diff = h - vbLoc[1] - changeViewHeight;

            ViewGroup.LayoutParams params = vb.getLayoutParams();
            params.height = top + (changeViewHeight - keyboardHeight) + diff;
            vb.requestLayout();
        }
    }

    /**
     * Restores both recorded heights; they stay recorded, so the next show reuses them.
     */
    private void handleDownVSBox(VSBox vsBox) {
        View vb = getScrollView(vsBox);
        if (vb != null) {
            ViewGroup.LayoutParams params = vb.getLayoutParams();
            params.height = changeViewHeight;
            ViewGroup.LayoutParams params1 = vsBox.getLayoutParams();
            params1.height = vsBoxHeight;
            vsBox.requestLayout();
        }
    }

    /**
     * Slides up only by the part of the keyboard height not already covered by the bottom offset;
     * for example, keyboard 800 and bottom 100 give a 700 px slide, while bottom 900 gives none.
     */
    private void handleUpOther() {
        moveHeight = keyboardHeight - originalBottom;
        if (moveHeight <= 0) {
            moveHeight = 0;
        } else {
            TinyLog.i(TAG, String.format("VSBox %s %s", moveHeight, originalBottom));
            TinyLog.w(TAG, String.format("handleUpOther 键盘展开"));
            slideView(this, 0, -moveHeight, true);
        }
    }

    /**
     * Slides back down by the distance the last up handler recorded.
     */
    private void handleDownOther() {
        if (moveHeight <= 0) {
            moveHeight = 0;
        } else {
            TinyLog.w(TAG, String.format("handleDownOther 键盘收起"));
            slideView(this, 0, moveHeight, false);
        }
    }

    /**
     * A TranslateAnimation only moves the drawing, so the end listener commits the move with
     * layout(), shifting the top by the distance. It also records slideBottom, which onLayout adds
     * to an absolute box's bottom so the lift survives relayout.
     */
    private void slideView(final View view, float fromY, final float to, final boolean up) {
        TranslateAnimation scrollAnim = new TranslateAnimation(0, 0, fromY, to);
        scrollAnim.setInterpolator(new LinearInterpolator());
        scrollAnim.setDuration(DURATION);
        scrollAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                AndroidUtils.fixOnAnimationEnd(view);

                int lef = view.getLeft();
                int top = view.getTop();
                top += to;
                int width = view.getWidth();
                int height = view.getHeight();
                int right = lef + width;
                int bottom = top + height;

                if (up) {
                    slideBottom = (int) Math.abs(to);

                } else {
                    slideBottom = 0;
                }

                TinyLog.w(TAG,String.format("onAnimationEnd slideBottom: %s",slideBottom));
                view.clearAnimation();
                view.layout(lef, top, right, bottom);
            }
        });
        view.clearAnimation();
        view.startAnimation(scrollAnim);
    }

    /**
     * The visible window frame shrinks while a soft keyboard covers it, so its height is the space
     * above the keyboard.
     */
    private int computeUsableHeight(View parentView) {
        Rect r = new Rect();
        parentView.getWindowVisibleDisplayFrame(r);
        return (r.bottom - r.top);
    }

    @Override
    public void onGlobalLayout() {
        if (linkKeyboard) {
            possiblyResizeChildOfContent();
        }
    }

    /**
     * Exposes the element's value attribute as accessibility text and its focused attribute, when
     * present, as the focus state.
     */
    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        if (element != null) {
            String value = element.getAttribute("value");
            if (!TextUtils.isEmpty(value)) {
                info.setText(value);
            }
            String focused = element.getAttribute("focused");
            if (!TextUtils.isEmpty(focused)) {
                info.setFocused(focused.equals("true"));
            }
        }
    }

    protected boolean isLinkKeyboard() {
        return linkKeyboard;
    }

    protected boolean isKeyboardShow() {
        return keyboardShow;
    }

    private Box mLinkBox;

    /**
     * The loop moves up before testing, so the direct parent is never checked. Returns the nearest
     * higher ancestor Box with keyboard linking, or null.
     */
    private Box getLinkKeyboardView(View view) {
        ViewParent viewParent = view.getParent();
        Box outBox = null;
        while (viewParent != null) {
            viewParent = viewParent.getParent();
            if (viewParent instanceof Box) {
                Box box = (Box) viewParent;
                if (box.isLinkKeyboard()) {
                    outBox = box;
                    return outBox;
                }
            }
        }

        return outBox;
    }

    /**
     * Used for an on-screen keyboard drawn by the app. The height goes into this box's own fields,
     * and resetting changeViewHeight makes the resize read the scroll view's current height; only
     * a VSBox ancestor is resized.
     */
    public void showCustomKeyBoard(int heightPx) {
        this.keyboardHeight = heightPx;
        changeViewHeight = 0;
        if (mLinkBox == null) {
            mLinkBox = getLinkKeyboardView(this);
        }
        if (null != mLinkBox && mLinkBox instanceof VSBox) {
            handleUpVSBox((VSBox) mLinkBox);
        }
    }

    /**
     * Restores the linked VSBox, then forgets it and the recorded height so the next show looks
     * them up again.
     */
    public void hideCustomKeyBoard() {
        keyboardHeight = 0;
        if (null != mLinkBox && mLinkBox instanceof VSBox) {
            handleDownVSBox((VSBox) mLinkBox);
        }
        changeViewHeight = 0;
        mLinkBox = null;
    }

    /**
     * The provider reads the view's current size each time the outline is built, so the rounding
     * follows resizes; clipping to the outline also clips children.
     */
    static class OutlineHelper {
        static void applyRoundCorners(View target, final float radius) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                target.setOutlineProvider(new ViewOutlineProvider() {
                    @Override
                    public void getOutline(View view, Outline outline) {
                        outline.setRoundRect(0, 0, view.getWidth(),
                                view.getHeight(), radius);
                    }
                });
                target.setClipToOutline(true);
            }
        }
    }


}
