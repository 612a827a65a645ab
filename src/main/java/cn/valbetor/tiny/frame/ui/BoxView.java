/*
 * Renders one styled element of a frame document as a FrameLayout. preLayout applies the element's
 * CssStyle from getScriptScope to view properties. preMeasure turns width, height, margins and
 * padding into concrete measure specs using the parent view's realWidth and realHeight. onLayout
 * places positioned boxes by their edge offsets, and dispatchDraw paints background, foreground
 * and border around the children. Because onMeasure runs preMeasure before the children are
 * measured, each parent's real size is stored before a child reads it. Animations are queued by
 * addAnimation and run together by startAnimations; when they finish, the final position is
 * written back to the element as style declarations.
 */
package cn.valbetor.tiny.frame.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.LayoutTransition;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.valbetor.tiny.frame.TinyFrameContext;
import cn.valbetor.tiny.frame.css.Declaration2;
import cn.valbetor.tiny.frame.css.style.BackgroundImage;
import cn.valbetor.tiny.frame.css.style.BitmapFrames;
import cn.valbetor.tiny.frame.css.style.BoxForeground;
import cn.valbetor.tiny.frame.css.style.BoxShadow;
import cn.valbetor.tiny.frame.css.style.Border2;
import cn.valbetor.tiny.frame.css.style.CssStyle;
import cn.valbetor.tiny.frame.css.style.Length;
import cn.valbetor.tiny.frame.css.style.Spacing;
import cn.valbetor.tiny.frame.dom.Document2;
import cn.valbetor.tiny.frame.dom.Node2;
import cn.valbetor.tiny.frame.dom2.FrameDocument;
import cn.valbetor.tiny.frame.dom2.FrameElement;
import cn.valbetor.tiny.frame.drawing.ViewBackgroundPainter;
import cn.valbetor.tiny.log.TinyLog;
import cn.valbetor.tiny.util.AndroidUtils;

import java.util.LinkedList;
import java.util.Timer;

/**
 *BoxView属性和方法总览
 */
public class BoxView extends FrameLayout {


	private static final String TAG = "Box";
	public static final int VERTICAL = 0;
	public static final int HORIZONTAL = 1;
	protected FrameElement element;//元素

	protected BoxView contentView;

	protected boolean isFocus = false;

	protected boolean isHover = false;

	protected boolean isDisable = false;
	protected boolean isError = false;
	protected boolean isInited = false;
	protected boolean absolute = false;

	protected Handler handler;
	protected Timer bgTimer;

	protected FrameDocument document;
	protected CssStyle renderState;

	protected AnimationDrawable amDrawable;

	protected final LinkedList<Animator> animatorList = new LinkedList<Animator>();//还没有启动的动画列表
	protected final LinkedList<Animator> startedAnimatorList = new LinkedList<Animator>();//已经启动的动画列表
	protected int animatorCount = 0;//有多少个动画
	protected boolean animationStarted = false;

	protected LayoutTransition layoutTransition;

	protected int gbIndex = 0;
	protected boolean free = true;
	/**
	 * Shared by all instances; incremented each time any box completes the one-time part of
	 * preLayout.
	 */
	public static int layoutCount = 0;

	protected boolean prelayouted = false;//是否预布局过

	/**
	 * With a non-null element, the handler and document are taken from it; with a null element
	 * they stay null and the style-driven code in draw, layout and measure is skipped. The box
	 * starts with WRAP_CONTENT params, which preLayout later casts to FrameLayout.LayoutParams and
	 * edits.
	 */
	public BoxView(final Context context, final FrameElement element) {
		super(context);
		this.element = element;

		if (this.element != null) {
			handler = this.element.getFrameContext().getHandler();
			document = (FrameDocument) element.getDocument();
		}
		this.setLayoutParams(new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	/**
	 * 添加动画
	 *
	 * @param animator
	 */
	public void addAnimation(final Animator animator) {
		// Each animator goes into both lists: animatorList is drained when the set starts, while
		// startedAnimatorList keeps it so stopAnimations can cancel it later. Animators added
		// while a set is running are dropped.
		if (!animationStarted) {
			animatorList.push(animator);
			startedAnimatorList.push(animator);
		}
	}

	/**
	 * 添加box
	 *
	 * @param box
	 */
	public void addBox(BoxView box) {
		this.addView(box);
	}

	/**
	 * 在指定位置添加box
	 *
	 * @param box
	 * @param index
	 */
	public void addBox(BoxView box, int index) {
		this.addView(box, index);
	}

	public void blur() {

	}

	@Override
	protected void dispatchDraw(final Canvas canvas) {
		// Background and foreground are painted before super.dispatchDraw so the children draw
		// over them, and both are skipped until the view has a positive measured size.
		if (element != null && renderState != null) {

			final BackgroundImage background = renderState.getBackground();
			final BoxForeground foreground = renderState.getBackgroundImage();
			final BoxShadow shadow = renderState.getBoxShadow();//阴影
			final float[][] radii = renderState.getBorderRadii();//边框半径

			if (this.getMeasuredWidth() > 0 && this.getMeasuredHeight() > 0) {

				if (background != null) {
					ViewBackgroundPainter.drawBackground(this, background,
							canvas, radii, shadow);
					// The draw filter is cleared after each painter call so any filter set while
					// painting does not apply to later drawing on the same canvas.
					canvas.setDrawFilter(null);
				}

				if (foreground != null) {
					ViewBackgroundPainter.drawNinePatch(this, foreground,
							canvas, radii, shadow);
					canvas.setDrawFilter(null);
				}


			}
		}
		super.dispatchDraw(canvas);
		// The border is drawn after the children so it stays on top of them.
		if (element != null && renderState != null) {
			final Border2 border = renderState.getBorder();
			if (border != null) {
				final BoxShadow shadow = renderState.getBoxShadow();
				ViewBackgroundPainter.drawBorder(this, border, canvas,
						renderState.getBorderRadii(), shadow);
				canvas.setDrawFilter(null);

			}
		}
	}

	public void focus() {

	}


	/**
	 * 强制重新布局
	 */
	public void forcePreLayout() {
		// Only clears the flag; the one-time block of preLayout reruns on its next call, which
		// onMeasure makes on every measure pass.
		prelayouted = false;
	}

	/**
	 * 获取元素对象
	 *
	 * @return the element
	 */
	public FrameElement getElement() {
		return element;
	}

	public void onDestroy() {

	}

	@Override
	protected void onDetachedFromWindow() {
		// On detach, running animations are stopped, and every bitmap frame of the border-image
		// animation is recycled and unhooked; preLayout skips recycled bitmaps if it rebuilds the
		// drawable later.
		super.onDetachedFromWindow();
		stopAnimations();
		if (amDrawable != null) {
			amDrawable.stop();
			for (int fi = 0; fi < amDrawable.getNumberOfFrames(); fi++) {
				Drawable drawable = amDrawable.getFrame(fi);
				if (drawable instanceof BitmapDrawable) {
					Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
					bitmap.recycle();
				}
				drawable.setCallback(null);
			}
			amDrawable.setCallback(null);
			amDrawable = null;
			// Clearing the background drops the view's reference to the stopped AnimationDrawable.
			setBackground(null);
		}
	}

	@Override
	protected void onLayout(final boolean changed, final int left,
							final int top, final int right, final int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (element != null) {
			// Only position types 1 and 2 are placed here; other boxes stay where FrameLayout put
			// them. Only offsets with unit type 1 are used, and -1 marks an unset side.
			final int pos = renderState.getPositionType();//定位类型
			if (pos == 1
					|| pos == 2) {

				//getWidth()、getMinWidth()、getHeight()、getMinHeight() 这四个方法分别取left、top、right、bottom四个方向的数值
				Length le = renderState.getWidth();
				Length te = renderState.getMinWidth();
				Length re = renderState.getHeight();
				Length be = renderState.getMinHeight();
				int topVal = -1;
				int leftVal = -1;
				int rightVal = -1;
				int bottomVal = -1;
				if (te != null && te.unitType == 1)
					topVal = (int) te.value;

				if (le != null && le.unitType == 1)
					leftVal = (int) le.value;

				if (re != null && re.unitType == 1)
					rightVal = (int) re.value;

				if (be != null && be.unitType == 1)
					bottomVal = (int) be.value;

				// With a right offset, x is the parent's measured width minus the offset minus
				// this box's width: parent 500, right 20 and width 100 give x = 380. The bottom
				// case works the same way on heights.
				if (rightVal != -1) {
					float x = ((ViewGroup) this.getParent()).getMeasuredWidth()
							- rightVal - this.getMeasuredWidth();
					this.setX(x);//setX() 与 getX()  左边位置的属性
				}
				if (bottomVal != -1) {
					float y = ((ViewGroup) this.getParent()).getMeasuredHeight()
							- bottomVal - this.getMeasuredHeight();
					this.setY(y);//setY() 与 getY() 顶部位置的属性
				}

				// A left offset overrides any right-based x, and with neither side set the box
				// snaps to x = 0. Top and bottom follow the same rule for y.
				if (leftVal != -1)
					setX(leftVal);
				else if (rightVal == -1)
					setX(0);

				if (topVal != -1)
					setY(topVal);
				else if (bottomVal == -1)
					setY(0);
			}

		}
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec,
							 final int heightMeasureSpec) {
		// Because preMeasure runs first, super.onMeasure receives the specs stored in
		// widthMeasureSpec and heightMeasureSpec, not the ones passed in. realWidth and realHeight
		// are also set before super.onMeasure measures the children, which read them for
		// percentage sizes.
		preMeasure(widthMeasureSpec, heightMeasureSpec);
		if (getVisibility() == GONE) {
			// A GONE box takes no space, whatever its style.
			setMeasuredDimension(0, 0);
		} else {
			super.onMeasure(this.widthMeasureSpec, this.heightMeasureSpec);
		}
	}

	/**
	 * 预布局
	 */
	public void preLayout() {
		if (element != null) {
			// renderState is re-read on every call, so draw, layout and measure use the latest
			// style.
			renderState = element.getScriptScope();
			final Length te = renderState.getTextIndent();//宽度
			final Length ls = renderState.getLetterSpacing();//高度
			final BitmapFrames borderImage = renderState.getBorderImage();

			// The border-image frames are rebuilt on every call, outside the prelayouted guard.
			// Null or recycled bitmaps are skipped, and all frames share one duration.
			if (borderImage != null) {
				amDrawable = new AnimationDrawable();
				if (borderImage.bitmaps != null && borderImage.bitmaps.size() > 0) {
					for (Bitmap bitmap : borderImage.bitmaps) {
						if (bitmap != null && !bitmap.isRecycled()) {
							amDrawable.addFrame(new BitmapDrawable(
											getResources(), bitmap),
									borderImage.duration);
						}
					}
				}
				amDrawable.setOneShot(false);
				setBackground(amDrawable);
				amDrawable.start();
			} else {
				setBackground(null);
				amDrawable = null;
			}


			// Visibility codes map 0 to VISIBLE, 1 to GONE and 2 to INVISIBLE, while -1 leaves the
			// current visibility alone; this also runs on every call.
			final int visibility = renderState.getVisibility();
			if (visibility != -1) {
				if (visibility == 1) {
					setVisibility(View.GONE);
				}
				if (visibility == 0) {
					setVisibility(View.VISIBLE);
				}
				if (visibility == 2) {
					setVisibility(View.INVISIBLE);
				}
			}
			// Everything below runs once until forcePreLayout clears the flag.
			if (!prelayouted) {
				final Spacing offset = renderState.getOffset();
				if (offset != null) {
					setPivotX(offset.getLeft());
					setPivotY(offset.getTop());
				}
				final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
				TinyLog.i(TAG, "Style-> " + element.getTagName() + "["
						+ element.getAttribute("class") + "] " + element.collectStyles().properties);

				final float f = renderState.getOpacity();
				// -1 means opacity is unset.
				if (f != -1) {
					setAlpha(f);
				}

				final int te1 = renderState.getTextAlign();//文字对齐
				final int vertical = renderState.getVerticalAlign();
				int gravity = lp.gravity;

				// Text-align codes 0, 1 and 2 replace only the horizontal gravity bits and keep
				// the vertical ones. The vertical-align block does the reverse, so the two
				// combine: text-align 1 with vertical-align 2 gives CENTER_HORIZONTAL | BOTTOM.
				if (te1 == 0)
					gravity = (gravity & Gravity.VERTICAL_GRAVITY_MASK)
							| Gravity.START;
				else if (te1 == 1)
					gravity = (gravity & Gravity.VERTICAL_GRAVITY_MASK)
							| Gravity.CENTER_HORIZONTAL;
				else if (te1 == 2)
					gravity = (gravity & Gravity.VERTICAL_GRAVITY_MASK)
							| Gravity.END;

				if (vertical == 0)
					gravity = (gravity & Gravity.HORIZONTAL_GRAVITY_MASK)
							| Gravity.TOP;
				else if (vertical == 1)
					gravity = (gravity & Gravity.HORIZONTAL_GRAVITY_MASK)
							| Gravity.CENTER_VERTICAL;
				else if (vertical == 2)
					gravity = (gravity & Gravity.HORIZONTAL_GRAVITY_MASK)
							| Gravity.BOTTOM;
				// If neither alignment is set, gravity is reset to UNSPECIFIED_GRAVITY rather than
				// keeping the combined value.
				if (te1 == -1 && vertical == -1)
					lp.gravity = FrameLayout.LayoutParams.UNSPECIFIED_GRAVITY;
				else
					lp.gravity = gravity;

				// Border widths become padding so children sit inside the border; preMeasure
				// overwrites this padding when a margin is set.
				final Border2 borderEntry = renderState.getBorder();
				if (borderEntry != null && borderEntry.widths != null) {
					final Spacing sp = borderEntry.widths;
					setPadding((int) sp.getLeft(), (int) sp.getTop(),
							(int) sp.getRight(), (int) sp.getBottom());
				}

				// Unit type 1 sets a pixel width. Unit 2 only maps 100 to MATCH_PARENT and leaves
				// other percentages to preMeasure. Any other unit falls back to WRAP_CONTENT, and
				// the height below follows the same rules.
				if (te != null) {
					if (te.unitType == 1) {
						getLayoutParams().width = (int) te.value;
					} else if (te.unitType == 2) {
						if (te.value == 100)
							getLayoutParams().width = FrameLayout.LayoutParams.MATCH_PARENT;
					} else
						getLayoutParams().width = FrameLayout.LayoutParams.WRAP_CONTENT;
				}

				if (ls != null) {
					if (ls.unitType == 1) {
						getLayoutParams().height = (int) ls.value;
					} else if (ls.unitType == 2) {
						if (ls.value == 100)
							getLayoutParams().height = FrameLayout.LayoutParams.MATCH_PARENT;
					} else
						getLayoutParams().height = FrameLayout.LayoutParams.WRAP_CONTENT;
				}
				prelayouted = true;
				layoutCount++;

			}
		}
	}

	/**
	 * 预布局子元素
	 */
	public void preLayoutChildren() {
		// The tree is walked through the element children, not the view children; an element
		// without a view is skipped together with its whole subtree.
		preLayout();
		if (element != null) {
			for (final Node2 child : element.getChildren()) {
				if (child instanceof FrameElement) {
					final FrameElement childElement = (FrameElement) child;
					if (childElement.getView() != null) {
						childElement.getView().preLayoutChildren();
					}
				}
			}
		}
	}

	/**
	 * These hold the specs built by preMeasure and passed to super.onMeasure. realWidth and
	 * realHeight hold the resolved sizes that child boxes read to turn percentages into pixels.
	 */
	private int widthMeasureSpec = -1;
	private int heightMeasureSpec = -1;
	public int realWidth = -1;
	public int realHeight = -1;

	protected void preMeasure(int wms, int hms) {
		preLayout();
		int wmsMode = MeasureSpec.getMode(wms);
		int hmsMode = MeasureSpec.getMode(hms);
		int wmsSize = MeasureSpec.getSize(wms);
		int hmsSize = MeasureSpec.getSize(hms);

		// By default the incoming specs pass through unchanged. A box without an element, without
		// a parent element, or whose parent is the document returns here.
		realWidth = wmsSize;
		realHeight = hmsSize;
		widthMeasureSpec = wms;
		heightMeasureSpec = hms;

		if (element == null || element.getParent() == null
				|| element.getParent() instanceof Document2) return;
		final FrameElement parentElement = (FrameElement) element.getParent();
		final BoxView parentView = parentElement.getView();

		final Length te = renderState.getTextIndent();//宽度
		final Length ls = renderState.getLetterSpacing();//高度
		final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
		final Spacing offp = renderState.getPadding();
		final int pos = renderState.getPositionType();//定位类型
		// The padding Spacing becomes layout margins only for boxes without a position type. Unit
		// 3 means a percentage of the parent's real size: left 10 with a parent realWidth of 300
		// gives a 30 pixel margin.
		if (offp != null && pos == -1) {
			float left = offp.getLeft();
			float top = offp.getTop();
			float right = offp.getRight();
			float bottom = offp.getBottom();
			if (offp.getLeftUnit() == 3)
				left = left * parentView.realWidth / 100;
			if (offp.getTopUnit() == 3)
				top = top * parentView.realHeight / 100;
			if (offp.getRightUnit() == 3)
				right = right * parentView.realWidth / 100;
			if (offp.getBottomUnit() == 3)
				bottom = bottom * parentView.realHeight / 100;
			lp.setMargins((int) left, (int) top, (int) right, (int) bottom);//设置左上右下属性
		}
		// The margin Spacing becomes this view's padding under the same unit 3 percentage rule.
		// Border widths are added on top so content clears the border, and this replaces the
		// padding set in preLayout.
		final Spacing sp = renderState.getMargin();
		final Border2 bdp = renderState.getBorder();

		if (sp != null) {
			float left = sp.getLeft();
			float top = sp.getTop();
			float right = sp.getRight();
			float bottom = sp.getBottom();
			if (sp.getLeftUnit() == 3)
				left = left * parentView.realWidth / 100;
			if (sp.getTopUnit() == 3)
				top = top * parentView.realHeight / 100;
			if (sp.getRightUnit() == 3)
				right = right * parentView.realWidth / 100;
			if (sp.getBottomUnit() == 3)
				bottom = bottom * parentView.realHeight / 100;
			if (bdp != null && bdp.widths != null) {
				//加上边框的宽度
				final Spacing bsp = bdp.widths;
				setPadding((int) left + (int) bsp.getLeft(), (int) top
								+ (int) bsp.getTop(), (int) right
								+ (int) bsp.getRight(), (int) bottom
								+ (int) bsp.getBottom());
			} else {
				setPadding((int) left, (int) top, (int) right, (int) bottom);//设置元素的内边距(left,top,right,bottom)
			}
		}

		if (te != null) {
			// A percentage width is taken of the parent's realWidth less the parent's own margin
			// and border widths: realWidth 400, margins 10 and 10, borders 2 and 2 and a width of
			// 50 give round(376 * 0.5) = 188.
			if (te.unitType == 2) {
				final CssStyle parentState = parentElement.getScriptScope();
				final Spacing parentSp = parentState.getMargin();
				final Border2 parentBp = parentState.getBorder();
				int borderLeft = 0;
				int borderRight = 0;

				if (parentBp != null && parentBp.widths != null) {
					//除去边框的宽度
					final Spacing parentBSp = parentBp.widths;
					borderLeft = (int) parentBSp.getLeft();
					borderRight = (int) parentBSp.getRight();
				}
				//父元素未设置宽度时沿用原有的测量模式
				final Length parentWidth = parentElement.getScriptScope().getTextIndent();
				// The mode becomes EXACTLY only when the parent has a width of its own; otherwise
				// the incoming mode is kept.
				if (parentWidth != null && parentWidth.unitType != -1)
					wmsMode = MeasureSpec.EXACTLY;
				wmsSize = (int) Math.round((parentView.realWidth
						- (parentSp != null ? parentSp.getLeft() + parentSp.getRight() : 0) - borderLeft - borderRight)
						* (te.value / 100.0));
			} else {
				// Any non-percentage width is measured exactly. Unit type 1 adds this box's
				// padding to the style width, while other units keep the incoming size.
				wmsMode = MeasureSpec.EXACTLY;
			}
			if (te.unitType == 1) {
				wmsSize = (int) te.value + getPaddingLeft() + getPaddingRight();
			}
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(wmsSize, wmsMode);
			realWidth = wmsSize;
		} else {
			wmsMode = MeasureSpec.EXACTLY;
		}

		if (ls != null) {
			// Height uses the same percentage and pixel rules as width but always keeps the
			// incoming measure mode.
			if (ls.unitType == 2) {
				final CssStyle parentState = parentElement.getScriptScope();
				final Spacing parentSp = parentState.getMargin();
				final Border2 parentBp = parentState.getBorder();
				int borderTop = 0;
				int borderBottom = 0;

				if (parentBp != null && parentBp.widths != null) {
					//除去边框的宽度
					final Spacing parentBSp = parentBp.widths;
					borderTop = (int) parentBSp.getTop();
					borderBottom = (int) parentBSp.getBottom();
				}
				hmsSize = (int) Math.round((parentView.realHeight
						- (parentSp != null ? parentSp.getTop() + parentSp.getBottom() : 0) - borderTop - borderBottom)
						* (ls.value / 100.0));
			}
			if (ls.unitType == 1) {
				hmsSize = (int) ls.value + getPaddingTop() + getPaddingBottom();
			}
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(hmsSize, hmsMode);
			realHeight = hmsSize;
		}
	}

	public void release() {

	}

	public void removeBox(BoxView box) {
		this.removeView(box);
	}

	/**
	 * Scroll requests through scrollTo have no effect on this box.
	 */
	@Override
	public void scrollTo(int x, int y) {

	}

	/**
	 * 设置元素
	 *
	 * @param element the element to set
	 */
	public void setElement(FrameElement element) {
		// prelayouted is not cleared here, so the one-time part of preLayout does not rerun for
		// the new element until forcePreLayout is called.
		this.element = element;
		if (this.element != null) {
			handler = this.element.getFrameContext().getHandler();
			document = (FrameDocument) element.getDocument();
		}

	}

	public void startAnimations() {
		// Each queued animator gets its own play call, so all of them start together in one
		// AnimatorSet. The queue is emptied, so a second call does nothing until more animators
		// are added.
		animatorCount = 0;
		if (!animationStarted && animatorList.size() > 0) {
			final AnimatorSet mas = new AnimatorSet();
			while (!animatorList.isEmpty()) {
				mas.play(animatorList.pop());
			}
			mas.addListener(new Animator.AnimatorListener() {

				@Override
				public void onAnimationCancel(Animator animation) {

				}

				@Override
				public void onAnimationEnd(Animator animation) {
					AndroidUtils.fixOnAnimationEnd(BoxView.this);
					// When the set ends, the box's final position is written back to the element
					// as left, top, right and bottom declarations, so a later style pass keeps it
					// where the animation left it. Values are divided by TinyFrameContext.ratio:
					// getX() 100 with ratio 2 stores left 50.
					animationStarted = false;

					final Length le = renderState.getWidth();
					final Length te = renderState.getMinWidth();
					final Length re = renderState.getHeight();
					final Length be = renderState.getMinHeight();
					int x = 0;
					int y = 0;
					// x and y are the reference size for right and bottom: the html element's view
					// for position type 1, the parent's view for type 2, and 0 otherwise.
					int of = renderState.getPositionType();
					if (of == 1) {
						x = ((FrameElement) element.getDocument().getHtmlElement())
								.getView().getMeasuredWidth();
						y = ((FrameElement) element.getDocument().getHtmlElement())
								.getView().getMeasuredHeight();
					}
					if (of == 2) {
						x = ((FrameElement) element.getParent()).getView()
								.getMeasuredWidth();
						y = ((FrameElement) element.getParent()).getView()
								.getMeasuredHeight();
					}
					if (le != null) {
						if (le.unitType != -1) {
							Declaration2 ne = new Declaration2(null);
							ne.setProperty("left");
							ne.setValue("" + (int) (BoxView.this.getX() / TinyFrameContext.ratio));
							element.applyDeclaration(ne, -1);
						}
					}

					if (te != null) {
						if (te.unitType != -1) {
							Declaration2 ne = new Declaration2(null);
							ne.setProperty("top");
							ne.setValue("" + (int) (BoxView.this.getY() / TinyFrameContext.ratio));
							element.applyDeclaration(ne, -1);
						}
					}

					if (re != null) {
						if (re.unitType != -1) {
							new Declaration2(null);
							final Declaration2 ne = new Declaration2(null);
							// right is the reference width minus x minus this box's width: 600 -
							// 100 - 200 = 300, stored as 150 with ratio 2.
							ne.setProperty("right");
							ne.setValue("" + (int) ((x - BoxView.this.getX() - BoxView.this
									.getMeasuredWidth()) / TinyFrameContext.ratio));
							element.applyDeclaration(ne, -1);
						}
					}

					if (be != null) {
						if (be.unitType != -1) {
							new Declaration2(null);
							final Declaration2 ne = new Declaration2(null);
							ne.setProperty("bottom");
							ne.setValue("" + (int) ((y - BoxView.this.getY() - BoxView.this
									.getMeasuredHeight()) / TinyFrameContext.ratio));
							element.applyDeclaration(ne, -1);
						}
					}

					new Declaration2(null);
					final Declaration2 ne = new Declaration2(null);
					ne.setProperty("opacity");
					ne.setValue("" + getAlpha());

				}

				@Override
				public void onAnimationRepeat(Animator animation) {

				}

				@Override
				public void onAnimationStart(Animator animation) {
					animationStarted = true;
				}
			});
			mas.setTarget(this);
			mas.start();
		}

	}

	public void stopAnimations() {
		// Each animator is cancelled and then ended, and the list is cleared afterwards so later
		// calls find nothing to stop.
		if (startedAnimatorList.size() > 0) {
			for (Animator o : startedAnimatorList) {
				Animator obj = o;
				obj.cancel();
				obj.end();
			}
			startedAnimatorList.clear();
		}
		animationStarted = false;
	}
}
