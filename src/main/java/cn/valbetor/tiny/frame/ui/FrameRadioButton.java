/*
 * A radio button that is styled from a FrameElement's CssStyle and forwards taps to that element.
 * The constructor posts a setup task that runs 100 ms later. It sets the width, font, alignment,
 * text and colour, hides the check mark and installs the click handler. Every measure pass runs
 * measureFrame, which calls applyStyle to refresh visibility, pivot, alpha, gravity, padding and
 * layout sizes. measureFrame then converts percentage spacing and sizes into pixels using the
 * parent BoxView's realWidth and realHeight. onDraw paints the background beneath the text, and
 * dispatchDraw paints the border over it. styleAttrs stays null until the delayed setup or the
 * first measure pass has run.
 */
package cn.valbetor.tiny.frame.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatRadioButton;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import cn.valbetor.tiny.Tiny;
import cn.valbetor.tiny.TinyConfig;
import cn.valbetor.tiny.frame.css.style.BackgroundImage;
import cn.valbetor.tiny.frame.css.style.Border2;
import cn.valbetor.tiny.frame.css.style.BoxForeground;
import cn.valbetor.tiny.frame.css.style.BoxShadow;
import cn.valbetor.tiny.frame.css.style.Color2;
import cn.valbetor.tiny.frame.css.style.CssStyle;
import cn.valbetor.tiny.frame.css.style.FontInfo;
import cn.valbetor.tiny.frame.css.style.Length;
import cn.valbetor.tiny.frame.css.style.Spacing;
import cn.valbetor.tiny.frame.dom.Document2;
import cn.valbetor.tiny.frame.dom2.FrameElement;
import cn.valbetor.tiny.frame.drawing.ViewBackgroundPainter;
import cn.valbetor.tiny.log.TinyLog;
import cn.valbetor.tinyframe.R;

public class FrameRadioButton extends AppCompatRadioButton {
    /**
     * The element whose script-scope style drives every sizing and drawing decision; it is fixed
     * at construction.
     */
    private final FrameElement frameNode;
    /**
     * Refreshed by applyStyle on every measure and by the delayed setup; the draw methods skip
     * style painting while it is still null.
     */
    private CssStyle styleAttrs;
    /**
     * Set to the incoming spec size, then replaced by the computed width when a width length is
     * present; -1 means not yet measured.
     */
    private int measuredWidth = -1;
    private int measuredHeight = -1;
    /**
     * Spec rebuilt by measureFrame from the computed size and the chosen mode; it is only stored
     * here, since onMeasure hands the original specs to super.
     */
    private int widthSpec = -1;
    private int heightSpec = -1;

    @SuppressWarnings({"deprecation", "unchecked"})
    public FrameRadioButton(Context context, final FrameElement element) {
        super(context);
        // A transparent background resource removes the default radio background, so only what
        // onDraw paints shows behind the text.
        this.setBackgroundResource(R.color.transparent);
        this.frameNode = element;
        // The setup is delayed by 100 ms on the frame context's handler, so any code that runs
        // before then sees the button unstyled.
        this.frameNode.getFrameContext().getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (TinyConfig.Support_Appium) {
                    String contentDescription = element.getContentDescription();
                    FrameRadioButton.this.setContentDescription(contentDescription);
                }
                styleAttrs = FrameRadioButton.this.frameNode.getScriptScope();
                Length length = styleAttrs.getTextIndent();
                int width = LinearLayout.LayoutParams.WRAP_CONTENT;
                if (length != null) {
                    // Unit 1 uses the value directly as the width. The same value also goes into
                    // the new params created below.
                    if (length.unitType == 1) {
                        // Only a button already added to its group has layout params here; the
                        // params set below carry the width either way.
                        if (FrameRadioButton.this.getLayoutParams() != null)
                            FrameRadioButton.this.getLayoutParams().width = (int) length.value;
                    } else if (length.unitType == 2) {
                        // This writes the result back into the shared Length object, so later
                        // reads of getTextIndent see the converted value and no longer the
                        // percentage.
                        if (length.value == 100) {
                            length.value = LinearLayout.LayoutParams.MATCH_PARENT;
                        } else {
                            // 百分比宽度按屏幕宽度换算
                            WindowManager wm = (WindowManager) FrameRadioButton.this.getContext().getSystemService(Context.WINDOW_SERVICE);
                            // With no WindowManager the screen width counts as 0, so any
                            // percentage other than 100 gives a width of 0.
                            int widths = wm != null ? wm.getDefaultDisplay().getWidth() : 0;
                            length.value = (widths * (length.value)) / 100;
                        }
                    } else {
                        // Any other unit type falls back to WRAP_CONTENT.
                        length.value = LinearLayout.LayoutParams.WRAP_CONTENT;
                    }
                    width = (int) length.value;
                }
                // Weight 1 lets the buttons split the group's leftover space, and MATCH_PARENT
                // gives each one the full height of the group.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT);
                params.weight = 1.0f;
                FrameRadioButton.this.setLayoutParams(params);
                // The inline font size must be a plain integer string such as "14". A value like
                // "14px" throws NumberFormatException inside this task. setTextSize(int) treats
                // the number as sp.
                String fontSize = element.getInlineStyle().getFontSize();
                if (!TextUtils.isEmpty(fontSize))
                    FrameRadioButton.this.setTextSize(Integer.parseInt(fontSize));
                // Alignment codes 0, 1 and 2 map to START, CENTER_HORIZONTAL and END; any other
                // value leaves the gravity as it is.
                int align = styleAttrs.getFloat();
                if (align == 0)
                    FrameRadioButton.this.setGravity(Gravity.START);
                if (align == 1)
                    FrameRadioButton.this.setGravity(Gravity.CENTER_HORIZONTAL);
                if (align == 2)
                    FrameRadioButton.this.setGravity(Gravity.END);
                // A family registered in Tiny.fontFaces replaces the default typeface; an unknown
                // or missing family keeps Typeface.DEFAULT.
                Typeface typeface = Typeface.DEFAULT;
                FontInfo fontInfo = styleAttrs.getFont();
                String fontFamily = fontInfo.fontFamily;
                if (fontFamily != null && Tiny.fontFaces.get(fontFamily) != null) {
                    typeface = Tiny.fontFaces.get(fontFamily);
                }
                int fontStyle = fontInfo.fontStyle;
                if (fontStyle == 0) {
                    FrameRadioButton.this.getPaint().setTypeface(Typeface.create(typeface, Typeface.NORMAL));
                }
                if (fontStyle == 1) {
                    FrameRadioButton.this.getPaint().setTypeface(Typeface.create(typeface, Typeface.BOLD));
                }
                // Italic also gets a -0.1 text skew, which slants the glyphs even when the
                // typeface has no italic form.
                if (fontStyle == 2) {
                    FrameRadioButton.this.getPaint().setTypeface(Typeface.create(typeface, Typeface.ITALIC));
                    FrameRadioButton.this.getPaint().setTextSkewX(-0.1f);
                }
                // The label comes from the element's "title" attribute.
                FrameRadioButton.this.setText(element.getAttribute("title"));
                Color2 color = styleAttrs.getColor();
                if (color != null) {
                    FrameRadioButton.this.setTextColor(color.getArgb());
                }
                FrameRadioButton.this.setSingleLine(true);
                // A transparent button drawable hides the radio circle, so only the styled text
                // and background remain.
                FrameRadioButton.this.setButtonDrawable(android.R.color.transparent);
                FrameRadioButton.this.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A tap is forwarded to the element, which handles any selection logic
                        // beyond the built-in checked state.
                        element.notifyPress();
                    }
                });
            }
        }, 100);

    }

    /**
     * Runs at the start of each measure pass. It requires LinearLayout.LayoutParams to be set
     * already, because the cast and the gravity read fail otherwise.
     */
    private void applyStyle() {
        if (this.frameNode != null) {
            this.styleAttrs = this.frameNode.getScriptScope();
            Length length = this.styleAttrs.getTextIndent();
            Length elementHeight = this.styleAttrs.getLetterSpacing();
            // Code 1 hides the button as GONE and 0 shows it; -1 leaves the current visibility as
            // it is.
            int display = this.styleAttrs.getVisibility();
            if (display != -1) {
                if (display == 1)
                    this.setVisibility(View.GONE);

                if (display == 0)
                    this.setVisibility(View.VISIBLE);
            }
            int width = -1;
            int height = -1;
            Spacing offset = this.styleAttrs.getOffset();
            if (offset != null) {
                // The offset's left and top become the pivot point used for scaling and rotation.
                this.setPivotX(offset.getLeft());
                this.setPivotY(offset.getTop());
            }
            LinearLayout.LayoutParams parentLayout = (LinearLayout.LayoutParams) this.getLayoutParams();
            float opacity = this.styleAttrs.getOpacity();
            // An opacity of -1 means unset, so the alpha is left alone.
            if (opacity != -1)
                this.setAlpha(opacity);
            int textAlign = this.styleAttrs.getTextAlign();
            int vAlign = this.styleAttrs.getVerticalAlign();
            // Starts from the current layout gravity. textAlign replaces only the horizontal bits
            // and vAlign only the vertical ones. For example, TOP with textAlign 1 becomes
            // TOP|CENTER_HORIZONTAL.
            int gravity = parentLayout.gravity;
            if (textAlign == 0) {
                gravity &= Gravity.VERTICAL_GRAVITY_MASK;
                gravity |= Gravity.START;
            } else if (textAlign == 1) {
                gravity &= Gravity.VERTICAL_GRAVITY_MASK;
                gravity |= Gravity.CENTER_HORIZONTAL;
            } else if (textAlign == 2) {
                gravity &= Gravity.VERTICAL_GRAVITY_MASK;
                gravity |= Gravity.END;
            }
            if (vAlign == 0) {
                gravity &= Gravity.HORIZONTAL_GRAVITY_MASK;
                gravity |= Gravity.TOP;
            } else if (vAlign == 1) {
                gravity &= Gravity.HORIZONTAL_GRAVITY_MASK;
                gravity |= Gravity.CENTER_VERTICAL;
            } else if (vAlign == 2) {
                gravity &= Gravity.HORIZONTAL_GRAVITY_MASK;
                gravity |= Gravity.BOTTOM;
            }
            if (textAlign == -1 && vAlign == -1) {
                // With neither alignment set, the gravity goes back to -1, which
                // LinearLayout.LayoutParams treats as no gravity.
                parentLayout.gravity = -1;
            } else {
                parentLayout.gravity = gravity;
            }
            Border2 border = this.styleAttrs.getBorder();
            // Border widths become padding so the text sits inside the border. measureFrame
            // replaces this padding when a style margin is present.
            if (border != null && border.widths != null) {
                Spacing borderSpacing = border.widths;
                int left = (int) borderSpacing.getLeft();
                int top = (int) borderSpacing.getTop();
                int right = (int) borderSpacing.getRight();
                int bottom = (int) borderSpacing.getBottom();
                this.setPadding(left, top, right, bottom);
            }

            // Unit 1 sets a pixel width. Unit 2 acts only at exactly 100, giving MATCH_PARENT, so
            // other percentages leave the width unchanged. Any other unit gives WRAP_CONTENT.
            if (length != null) {
                if (length.unitType == 1) {
                    width = (int) length.value;
                    this.getLayoutParams().width = width;
                } else if (length.unitType == 2) {
                    if (length.value == 100)
                        this.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
                } else {
                    this.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
                }
            }
            // The height comes from getLetterSpacing and follows the same unit rules as the width
            // above.
            if (elementHeight != null) {
                if (elementHeight.unitType == 1) {
                    height = (int) elementHeight.value;
                    this.getLayoutParams().height = height;
                } else if (elementHeight.unitType == 2) {
                    if (elementHeight.value == 100)
                        this.getLayoutParams().height = LinearLayout.LayoutParams.MATCH_PARENT;
                } else {
                    this.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
                }
            }
        }
    }

    /**
     * Starts from the spec sizes, and recomputes only when the element has a parent element that
     * is not a Document2. That parent's BoxView provides the realWidth and realHeight used for
     * percentages.
     */
    private void measureFrame(int widthMeasureSpec, int heightMeasureSpec) {
        this.applyStyle();
        int MODE = MeasureSpec.getMode(widthMeasureSpec);
        int HEIGHT_MODE = MeasureSpec.getMode(heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        this.measuredWidth = width;
        this.measuredHeight = height;
        this.widthSpec = widthMeasureSpec;
        this.heightSpec = heightMeasureSpec;
        if (this.frameNode != null && this.frameNode.getParent() != null) {
            if (!(this.frameNode.getParent() instanceof Document2)) {
                FrameElement parent = (FrameElement) this.frameNode.getParent();
                BoxView parentView = parent.getView();
                Length length = this.styleAttrs.getTextIndent();
                Length elementHeight = this.styleAttrs.getLetterSpacing();
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) this.getLayoutParams();
                Spacing padding = this.styleAttrs.getPadding();
                int position = this.styleAttrs.getPositionType();
                // 单位类型3为百分比，按父视图尺寸换算
                if (padding != null && position == -1) {
                    float leftMargin = padding.getLeft();
                    int leftUnit = padding.getLeftUnit();
                    if (leftUnit == 3) {
                        leftMargin = (leftMargin * parentView.realWidth) / 100.0f;
                    }
                    float topMargin = padding.getTop();
                    int topUnit = padding.getTopUnit();
                    if (topUnit == 3) {
                        topMargin = (topMargin * parentView.realHeight) / 100.0f;
                    }
                    float rightMargin = padding.getRight();
                    int rightUnit = padding.getRightUnit();
                    if (rightUnit == 3) {
                        rightMargin = (rightMargin * parentView.realWidth) / 100.0f;
                    }
                    float bottomMargin = padding.getBottom();
                    int bottomUnit = padding.getBottomUnit();
                    if (bottomUnit == 3) {
                        bottomMargin = (bottomMargin * parentView.realHeight) / 100.0f;
                    }
                    layoutParams.setMargins((int) leftMargin, (int) topMargin, (int) rightMargin, (int) bottomMargin);
                }

                // Style margin becomes the view's own padding, plus any border widths. For
                // example, a margin-left of 5 with a border-left of 2 gives a left padding of 7.
                Spacing margin = this.styleAttrs.getMargin();
                Border2 border = this.styleAttrs.getBorder();
                if (margin != null) {
                    float left = margin.getLeft();
                    int leftUnit2 = margin.getLeftUnit();
                    if (leftUnit2 == 3) {
                        left = (left * parentView.realWidth) / 100.0f;
                    }
                    float top = margin.getTop();
                    int topUnit2 = margin.getTopUnit();
                    if (topUnit2 == 3) {
                        top = (top * parentView.realHeight) / 100.0f;
                    }
                    float right = margin.getRight();
                    int rightUnit2 = margin.getRightUnit();
                    if (rightUnit2 == 3) {
                        right = (right * parentView.realWidth) / 100.0f;
                    }
                    float bottom = margin.getBottom();
                    int bottomUnit2 = margin.getBottomUnit();
                    if (bottomUnit2 == 3) {
                        bottom = (bottom * parentView.realHeight) / 100.0f;
                    }
                    if (border != null && border.widths != null) {
                        Spacing borderSpacing = border.widths;
                        int l = (int) (left) + (int) borderSpacing.getLeft();
                        int t = (int) (top) + (int) borderSpacing.getTop();
                        int r = (int) (right) + (int) borderSpacing.getRight();
                        int b = (int) (bottom) + (int) borderSpacing.getBottom();
                        this.setPadding(l, t, r, b);
                    } else {
                        this.setPadding((int) left, (int) top, (int) right, (int) bottom);
                    }
                }

                if (length != null) {
                    // A missing parent margin counts as 0, and a parent border must have widths.
                    if (length.unitType == 2) {
                        CssStyle parentCss = parent.getScriptScope();
                        Spacing edge = parentCss.getMargin();
                        int borderLeft = 0;
                        int borderRight = 0;
                        Border2 border2 = parentCss.getBorder();
                        if (border2 != null) {
                            borderLeft = (int) border2.widths.getLeft();
                            borderRight = (int) border2.widths.getRight();
                        }
                        MODE = MeasureSpec.EXACTLY;
                        if (parent.getScriptScope().getTextIndent() == null)
                            MODE = MeasureSpec.getMode(widthMeasureSpec);

                        if (parent.getScriptScope().getTextIndent() != null && parent.getScriptScope().getTextIndent().unitType == -1)
                            MODE = MeasureSpec.getMode(widthMeasureSpec);
                        // Percentage width is taken from the parent's inner width. For example,
                        // 400 - (10 + 10) margin - (2 + 2) border = 376, and 376 × 50/100 = 188.
                        // The mode stays EXACTLY unless the parent has no width or its width has
                        // unit type -1.
                        width = (int) (Math.round((parentView.realWidth - (edge != null ? edge.getLeft() + edge.getRight() : 0) - borderLeft - borderRight) * (length.value / 100.0)));
                    } else {
                        MODE = MeasureSpec.EXACTLY;
                    }
                    // A fixed width adds the current padding, so 100 with paddings of 7 and 7
                    // measures 114.
                    if (length.unitType == 1)
                        width = (int) length.value + this.getPaddingLeft() + this.getPaddingRight();

                    // A unit type other than 1 or 2 keeps the spec size but pairs it with EXACTLY.
                    this.widthSpec = MeasureSpec.makeMeasureSpec(width, MODE);
                    this.measuredWidth = width;
                } else {
                    MODE = MeasureSpec.EXACTLY;
                }

                // The height spec keeps the incoming height mode; any unit other than 1 or 2
                // keeps the spec height.
                if (elementHeight != null) {
                    if (elementHeight.unitType == 2) {
                        CssStyle parentCss = parent.getScriptScope();
                        Spacing edge = parentCss.getMargin();
                        int borderTop = 0;
                        int borderBottom = 0;
                        Border2 border2 = parentCss.getBorder();
                        if (border2 != null) {
                            borderTop = (int) border2.widths.getTop();
                            borderBottom = (int) border2.widths.getBottom();
                        }
                        // Percentage height follows the width formula using the parent's top and
                        // bottom margin and border. For example, 200 - 0 - 0 at 50% gives 100.
                        height = (int) (Math.round((parentView.realHeight - (edge != null ? edge.getTop() + edge.getBottom() : 0) - borderTop - borderBottom) * (elementHeight.value / 100.0)));
                    }

                    // A fixed height adds the top and bottom padding in the same way as a fixed
                    // width.
                    if (elementHeight.unitType == 1)
                        height = (int) elementHeight.value + this.getPaddingTop() + this.getPaddingBottom();

                    this.heightSpec = MeasureSpec.makeMeasureSpec(height, HEIGHT_MODE);
                    this.measuredHeight = height;
                }

            }
        }
    }

    /**
     * The background and nine-patch are drawn in onDraw before super, so the text appears above
     * them. The border is drawn after, so it lies over the content. Nothing is painted until
     * styleAttrs is set and both measured sizes are positive.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (this.frameNode != null && this.styleAttrs != null) {
            BackgroundImage backgroundImage = this.styleAttrs.getBackground();
            BoxForeground foregque = this.styleAttrs.getBackgroundImage();
            BoxShadow boxShadow = this.styleAttrs.getBoxShadow();
            float[][] borderRadius = this.styleAttrs.getBorderRadii();
            if (this.getMeasuredWidth() > 0 && this.getMeasuredHeight() > 0) {
                if (backgroundImage != null) {
                    TinyLog.i("Tab UI", this.frameNode.getAttribute("id") + ":" + backgroundImage.uri + " , " + backgroundImage.bitmap);
                    ViewBackgroundPainter.drawBackground(this, backgroundImage, canvas, borderRadius, boxShadow, this.styleAttrs);
                    // Clears the canvas draw filter, so the text drawn by super.onDraw runs
                    // without it.
                    canvas.setDrawFilter(null);
                }

                if (foregque != null) {
                    ViewBackgroundPainter.drawNinePatch(this, foregque, canvas, borderRadius, boxShadow);
                    canvas.setDrawFilter(null);
                }
            }
        }

        super.onDraw(canvas);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first, so the border painted next lies on top of them.
        super.dispatchDraw(canvas);
        if (this.frameNode != null && this.styleAttrs != null) {
            Border2 border = this.styleAttrs.getBorder();
            if (border != null) {
                BoxShadow boxShadow = this.styleAttrs.getBoxShadow();
                ViewBackgroundPainter.drawBorder(this, border, canvas, this.styleAttrs.getBorderRadii(), boxShadow);
                canvas.setDrawFilter(null);
            }
        }

        // Reapplies the style colour on every dispatch, so a colour changed in the style takes
        // effect at the next redraw.
        Color2 color = null;
        if (this.styleAttrs != null)
            color = this.styleAttrs.getColor();
        if (color != null) {
            this.setTextColor(color.getArgb());
        }
    }

    @Override
    protected void onMeasure(int w, int h) {
        // measureFrame runs first so that a GONE visibility from applyStyle takes effect in this
        // same pass. super then measures with the incoming specs w and h.
        this.measureFrame(w, h);
        if (this.getVisibility() == View.GONE)
            this.setMeasuredDimension(0, 0);
        else
            super.onMeasure(w, h);
    }
}
