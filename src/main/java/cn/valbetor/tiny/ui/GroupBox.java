/*
 * GroupBox is a container view that stacks its child boxes in an inner vertical LinearBox and
 * turns Android touch gestures into element events, passing them to the current document's V8
 * runtime. onTouchEvent picks one of three paths. It defers to the plain view when an ancestor is
 * a ScrollInterceptor. It runs a pinch-zoom and pan mode, which drives a transform Matrix that
 * dispatchDraw applies. Otherwise it feeds a GestureDetector whose listener raises touchesBegan,
 * click, longPress, fling and touchesMove. The detectors, the modes and an optional rectangle
 * ripple are all set up in a Runnable posted from the constructor, so touches that arrive earlier
 * fall through to the superclass.
 */
package cn.valbetor.tiny.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import cn.valbetor.tiny.TinyConfig;
import cn.valbetor.tiny.TinyContext;
import cn.valbetor.tiny.log.TinyLog;
import cn.valbetor.tiny.tml.dom.impl.ImageElement;
import cn.valbetor.tiny.tml.dom.impl.TmlElement;
import cn.valbetor.tiny.ui.view.scroll.ScrollInterceptor;
import cn.valbetor.tiny.util.DensityUtil;

import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Object;

/**
 * tml 可容纳其它容器,同时可让tml注册点击事件 //默认添加LinearLayout作为子容器
 */
@SuppressLint({ "ViewConstructor", "NewApi" })
public class GroupBox extends CBox {

	// Created only when the ripple attribute is "rectangle"; draw() posts invalidateTask to it
	// once per ripple frame.
	private Handler rippleHandler;
	// Stays null until the posted setup Runnable runs; onTouchEvent checks for null and falls back
	// to the superclass.
	protected GestureDetector gestureDetector;

	public GroupBox(Context context, TmlElement p_element) {
		super(context, p_element);
		if(TinyConfig.Support_Appium){
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					String id = element.getId();
					setContentDescription(id);
					
				}
			}, 100);
		}
		// Child boxes are added to this vertical LinearBox rather than to the frame itself; addBox
		// and removeBox forward to it.
		contentView = new LinearBox(context, null);
		((LinearBox) contentView).setOrientation(VERTICAL);
		// Only the exact string "true" disables the view; a missing attribute or any other value
		// leaves it enabled.
		final String _is_disabled = element.getAttribute("disable");
		if (_is_disabled != null && _is_disabled.equals("true")) {
			this.setEnabled(false);
		}
		this.addView(contentView);
        // Deferred setup. Until it runs, gestureDetector is null and scaleMode is false, so
        // touches go to the superclass.
        handler.post(new Runnable() {
			@Override
			public void run() {
				contentView.setLayoutParams(new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
				gestureDetector = new GestureDetector(context, new GestureListener());
				// Pinch zoom treats the first child element as the zoomed content. The matrix
				// starts shifted down by the status bar height, which the Y clamps later keep as
				// the top bound.
				if("scale".equals(element.getAttribute("gesture"))){
					scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
					scaleChild = (ImageElement) element.getFirstChild();
					scaleMode = true;
					statusBarHeight = DensityUtil.getStatusHeight(context);
					// Scratch array for the nine matrix entries read back with getValues.
					matrixValues = new float[9];
					transformMatrix = new Matrix();
					transformMatrix.setTranslate(0, statusBarHeight);
					setOnDragListener(new OnDragListener(){
						@Override
						public boolean onDrag(View v, DragEvent event) {
							TinyLog.i("GroupBox","onDrag :"+ event.getX()+","+event.getY());
							return false;
						}
						
					});
				}
				
				// setWillNotDraw(false) is needed because a ViewGroup otherwise skips its own
				// draw(), where the ripple is painted.
				if("rectangle".equals(element.getAttribute("ripple"))){
					rippleEnabled = true;
					rippleMode = RIPPLE_MODE_RECTANGLE;
					ripplePaint = new Paint();
					ripplePaint.setAntiAlias(true);
					ripplePaint.setStyle(Paint.Style.FILL);
					ripplePaint.setColor(rippleColor);
					ripplePaint.setAlpha(rippleAlpha);
					rippleHandler = new Handler();
					
					setWillNotDraw(false);
					setDrawingCacheEnabled(true);
					setClickable(true);
				}
			}
		});
	}

	// Forwards to the inner LinearBox, so added boxes stack vertically.
	@Override
	public void addBox(Box box) {
		((LinearBox) contentView).addBox(box);
	}

	@Override
	public void addBox(Box box, int index) {
		((LinearBox) contentView).addBox(box, index);
	}

	@Override
	public void removeBox(Box box) {
		((LinearBox) contentView).removeBox(box);
	}

	// Set in onDown once the element binds click or touchesMove, and cleared by onScroll and
	// onFling. A tap becomes a click only while it is still true, and onTouchEvent uses it to
	// decide whether an up needs its own touchesEnd.
	protected boolean tapPending = false;
	private boolean touchDown = false;

	@Override
	public boolean onTouchEvent(MotionEvent rawEvent) {
		boolean consumed;
		// Captured before the detector runs, because the listener callbacks may change tapPending.
		boolean detectedUp = false;
		if(element != null){
			TinyLog.i("GroupBox","group class:"+element.getAttribute("class") +" "+rawEvent.getAction() );
		}
		
		// Any ScrollInterceptor ancestor turns off gesture handling here, so no element touch
		// events come from this view.
		if(findInterceptingParent(this) != null){
			consumed = super.onTouchEvent(rawEvent);
		}else if(scaleMode){
			TinyLog.i("GroupBox","scaleMode goRight:"+scrollingRight);
			// Both detectors see every event, and the parent is barred from intercepting while
			// zooming or panning.
			scaleDetector.onTouchEvent(rawEvent);
			gestureDetector.onTouchEvent(rawEvent);
			getParent().requestDisallowInterceptTouchEvent(true);
			// The parent is released on a horizontal drag in the down state (gestureState 1) with
			// a step over 10 px that pushes past an edge already reached. For example, atLeftEdge
			// with scrollingRight false lets a parent pager take the gesture.
			if(this.gestureState == 1 && this.scrollDeltaX > 10 &&
				((this.atLeftEdge&&this.atRightEdge) || (this.atLeftEdge&&!this.scrollingRight) || (this.atRightEdge&&this.scrollingRight)) ){
				getParent().requestDisallowInterceptTouchEvent(false);
			}
			// Scale mode always reports the event as consumed, so it keeps receiving the rest of
			// the gesture.
			consumed = true;
		}else  if(gestureDetector == null){
			consumed = super.onTouchEvent(rawEvent);
		}else{
			detectedUp = rawEvent.getAction() == MotionEvent.ACTION_UP;
			consumed = gestureDetector.onTouchEvent(rawEvent);
            // An unconsumed up, such as the end of a non-tap gesture, or an up ending a fling, still
            // blurs the element and sends touchesEnd. This also undoes the parent lock taken in onScroll.
            if( !consumed || !tapPending){
            	/*
				 * 此方法当完成 手势的后半部分时触发,
				 * 在此处需要再调用一次 on touches end */
				if(detectedUp){
					if (element != null) {
						TinyLog.i("GroupBox","group detectedUp "+element.getAttribute("class"));
						element.onblur();
					}
					// Each link in the chain is null-checked. With no runtime the element is still
					// blurred, but touchesEnd and the parent unlock are skipped.
					V8 runtime = null;
					if (element != null && this.element.getContext() != null
							&& this.element.getContext().getCurDocument() != null) {
						runtime = this.element.getContext().getCurDocument().getV8();
					}
					if (runtime != null) {
						V8Object event = new V8Object(runtime);
						// Coordinates are divided by TinyContext.ratio; x 300 with ratio 2 gives
						// 150.
						event.add("locationX", rawEvent.getX() / TinyContext.ratio);
						event.add("locationY", rawEvent.getY() / TinyContext.ratio);
						element.onTouchesEnd(event);
						// Releasing the V8Object right after the call frees its native handle.
						event.release();
						if(getParent() != null)
							getParent().requestDisallowInterceptTouchEvent(false);
					}
				}
            }
			// A cancel, for instance when a parent intercepts, always blurs the element and sends
			// touchesEnd, whatever the detector returned.
			if(rawEvent.getAction() == MotionEvent.ACTION_CANCEL){
				TinyLog.i("GroupBox","group ACTION_CANCEL");
				if (this.element != null) {
					this.element.onblur();
				}
				V8 runtime = null;
				if (this.element != null && this.element.getContext() != null
						&& this.element.getContext().getCurDocument() != null) {
					runtime = this.element.getContext().getCurDocument().getV8();
				}
				if (runtime != null) {
					V8Object event = new V8Object(runtime);
					event.add("locationX", rawEvent.getX() / TinyContext.ratio);
					event.add("locationY", rawEvent.getY() / TinyContext.ratio);
					this.element.onTouchesEnd(event);
					event.release();
					if(getParent() != null)
						getParent().requestDisallowInterceptTouchEvent(false);
				}
			}
		}
		return consumed;
	}
	
	// Walks up the parents recursively. The top parent that is not a View makes the cast throw,
	// and a null parent makes the next call throw; both are caught and give null.
	private ScrollInterceptor findInterceptingParent (View view){
		ViewParent parent = view.getParent();
		if(parent instanceof ScrollInterceptor)
			return (ScrollInterceptor)parent;
		else{
			try {
				return findInterceptingParent((View)parent);
			} catch (Exception e) {
				
			}
		}
		return null;
	}
	
	/**************scaleMode Begin********************/
	private ScaleGestureDetector scaleDetector = null;
	private ImageElement scaleChild;
	private boolean scaleMode = false;

	int gestureState = 0;//0 none; 1 down; 2 scale
	// Absolute horizontal distance of the latest onScroll step, compared with 10 in onTouchEvent.
	float scrollDeltaX;

	// Kept within [minScale, maxScale], which is [1, 3], by onScale.
	float currentScale = 1.0f;
	float minScale = 1.0f;
	float maxScale = 3.0f;
	float baseScale = 1;

	// Applied to the canvas in dispatchDraw; its translation is read back into translateX and
	// translateY by readMatrixValues.
	Matrix transformMatrix;
	Matrix scratchMatrix = new Matrix();
	private int statusBarHeight;
	float defaultScale = 1F;

	float marginX;
	float marginY;
	float maxScrollX;
	float maxScrollY;
	float contentWidth;
	float contentHeight;
	float measuredWidth;
	float measuredHeight;
	float[] matrixValues;

	PointF downPoint = new PointF();
	PointF lastPoint = new PointF();
	PointF tempPoint = new PointF();
	PointF originPoint = new PointF(0f, 0f);
	float translateX, translateY;

	// Recomputed by updateEdgeFlags after each pan step, with a 10 px tolerance.
	public boolean atLeftEdge = false;
	public boolean atTopEdge = false;
	public boolean atRightEdge = false;
	public boolean atBottomEdge = false;
	// Set from the sign of distanceX, which is positive when the finger moves left.
	boolean scrollingRight = false;
	
	// Applies pinch steps to transformMatrix and clamps the scale and the translation.
	public class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// Without a scale child it returns false and nothing is zoomed.
			if (scaleChild != null) {

				// State 2 keeps onTouchEvent from handing the gesture to the parent.
				gestureState = 2;
				TinyLog.d("GroupBox","onScale "+detector.getScaleFactor());
				// Each event's factor is limited to [0.95, 1.05]; a raw 1.2 becomes 1.05, so fast
				// pinches zoom gradually.
				float scaleFactor = (float) Math.min(Math.max(.95f, detector.getScaleFactor()), 1.05);
				float origScale = currentScale;
				currentScale *= scaleFactor;
				// Example: 2.9 × 1.05 = 3.045 clamps to 3, and the applied factor becomes 3 / 2.9
				// ≈ 1.034.
				if (currentScale > maxScale) {
					currentScale = maxScale;
					scaleFactor = maxScale / origScale;
				} else if (currentScale < minScale) {
					currentScale = minScale;
					scaleFactor = minScale / origScale;
				}

				// Largest leftward shift allowed, so translation must stay within [-maxScroll, 0],
				// plus the status bar offset on Y.
				// For example, width 400 at scale 2 with no margin gives 800 - 400 = 400.
				maxScrollX = measuredWidth * currentScale - measuredWidth - 2 * marginX * currentScale;
				maxScrollY = measuredHeight * currentScale - measuredHeight - 2 * marginY * currentScale;

				// onMeasure makes the content size equal the view size, and the scale stays at or
				// above 1, so this branch is taken when the scale is back at 1. It scales about
				// the view centre.
				if (contentWidth * currentScale <= measuredWidth
						|| contentHeight * currentScale <= measuredHeight) {
					transformMatrix.postScale(scaleFactor, scaleFactor,
							measuredWidth / 2, measuredHeight / 2);
					// When shrinking, the translation is snapped back inside its bounds on one
					// axis only.
					if (scaleFactor < 1) {
						transformMatrix.getValues(matrixValues);
						float x = matrixValues[Matrix.MTRANS_X];
						float y = matrixValues[Matrix.MTRANS_Y];
						if (scaleFactor < 1) {
							if (Math.round(contentWidth * currentScale) < measuredWidth) {
								if (y < -maxScrollY)
									transformMatrix.postTranslate(0, -(y + maxScrollY));
								else if (y > 0)
									transformMatrix.postTranslate(0, -y);
							} else {
								if (x < -maxScrollX)
									transformMatrix.postTranslate(-(x + maxScrollX), 0);
								else if (x > 0)
									transformMatrix.postTranslate(-x, 0);
							}
						}
					}
				} else {
					// Otherwise it zooms about the pinch focus so the content under the fingers
					// stays put. On zoom-out it pulls X into [-maxScrollX, 0] and Y into
					// [statusBarHeight - maxScrollY, statusBarHeight].
					transformMatrix.postScale(scaleFactor, scaleFactor,
							detector.getFocusX(), detector.getFocusY());
					transformMatrix.getValues(matrixValues);
					float x = matrixValues[Matrix.MTRANS_X];
					float y = matrixValues[Matrix.MTRANS_Y];
					if (scaleFactor < 1) {
						if (x < -maxScrollX)
							transformMatrix.postTranslate(
									-(x + maxScrollX), 0);
						else if (x > 0)
							transformMatrix.postTranslate(-x, 0);
						if (y < statusBarHeight - maxScrollY)
							transformMatrix.postTranslate(0, statusBarHeight - maxScrollY - y);
						else if (y > statusBarHeight)
							transformMatrix.postTranslate(0, statusBarHeight - y);
					}
				}

				// Redraws so that dispatchDraw applies the new matrix.
				invalidate();

				return true;
			} else {
				return false;
			}
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			// Returning true lets the detector go on to call onScale.
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
		}

	}

	// Clamps a requested shift so the translation stays within [-maxScroll, 0], offset by the
	// status bar height on Y when both axes overflow. For example,
	// translateX -350, maxScrollX 400 and scrollX -100 would reach -450, so scrollX becomes -50.
	// An axis whose scaled content is narrower than the view does not move.
	private void translateWithinBounds(float scrollX, float scrollY) {
		// Rounding keeps float noise from flipping the size comparisons below.
		float origWidth = Math.round(contentWidth * currentScale);
		float origHeight = Math.round(contentHeight * currentScale);
		// Refreshes translateX and translateY from the matrix before they are clamped.
		readMatrixValues();
		if (origWidth < measuredWidth) {
			if (translateY + scrollY > 0)
				scrollY = -translateY;
			else if (translateY + scrollY < -maxScrollY)
				scrollY = -(translateY + maxScrollY);
			scrollX = 0;
		} else if (origHeight < measuredHeight) {
			if (translateX + scrollX > 0)
				scrollX = -translateX;
			else if (translateX + scrollX < -maxScrollX)
				scrollX = -(translateX + maxScrollX);
			scrollY = 0;
		} else if (origWidth >= measuredWidth && origHeight >= measuredHeight) {
			if (translateX + scrollX > 0)
				scrollX = -translateX;
			else if (translateX + scrollX < -maxScrollX)
				scrollX = -(translateX + maxScrollX);
			if (translateY + scrollY > statusBarHeight)
				scrollY = statusBarHeight - translateY;
			else if (translateY + scrollY < statusBarHeight - maxScrollY)
				scrollY = statusBarHeight - maxScrollY - translateY;
		}
		// A post-translation shifts in screen pixels, whatever the current scale.
		transformMatrix.postTranslate(scrollX, scrollY);
		
		updateEdgeFlags();
	}
	
	// Recomputes the four edge flags from the current translation and scaled size, starting from
	// all false.
	private void updateEdgeFlags(){
		readMatrixValues();
		float origWidth = Math.round(contentWidth * currentScale);
		float origHeight = Math.round(contentHeight * currentScale);
		atBottomEdge = false;
		atTopEdge = false;
		atRightEdge = false;
		atLeftEdge = false;
		//规则稍微宽松,有上下左右10 px的范围
		if(-translateX < 10)
			atLeftEdge = true;
		// Example: width 400 at scale 2 gives origWidth 800; translateX -395 gives -395 + 800 -
		// 400 = 5, which is under 10, so the view is at the right edge.
		if(origWidth >= measuredWidth && translateX+origWidth-measuredWidth < 10 ||
				origWidth <= measuredWidth && origWidth+ -translateX <=measuredWidth)
			atRightEdge = true;
		if(-translateY < 10)
			atTopEdge = true;
		// Example: height 600 at scale 2 gives 1200; translateY -600 gives |600 + 600 - 1200| = 0,
		// so the view is at the bottom edge.
		if( Math.abs( -translateY+measuredHeight - origHeight) < 10)
			atBottomEdge = true;
		TinyLog.d("GroupBox","checkSiding "+atLeftEdge+" " + atRightEdge);
	}

	private void readMatrixValues() {
		transformMatrix.getValues(matrixValues);
		translateX = matrixValues[Matrix.MTRANS_X];
		translateY = matrixValues[Matrix.MTRANS_Y];
	}

	// Maps detector callbacks onto element events and keeps tapPending and gestureState up to
	// date.
	class GestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			if (GroupBox.this.element != null) {
				gestureState = 1;
				touchDown = true;
				V8 runtime = null;
				if (GroupBox.this.element.getContext() != null
						&& GroupBox.this.element.getContext().getCurDocument() != null) {
					runtime = GroupBox.this.element.getContext().getCurDocument()
							.getV8();
				}
				
				if(runtime != null && !runtime.isReleased()){
					try { // runtime存在,没有被关闭的状态下执行
						V8Object event = new V8Object(runtime);
						event.add("locationX", e.getX() / TinyContext.ratio);
						event.add("locationY", e.getY() / TinyContext.ratio);
						GroupBox.this.element.onTouchesBegan(event);
						event.release();
					} catch (Exception e2) {
						e2.printStackTrace();
					}
				}
				final String _is_disabled = GroupBox.this.element
						.getAttribute("disable");
				if (_is_disabled != null && _is_disabled.equals("true")) {
					return false;
				}
				if (!GroupBox.this.element.isBindedEvent("click") && !GroupBox.this.element.isBindedEvent("touchesMove")) {
					return false;
				}
				// Focus is given and a tap armed only for elements that bind click or touchesMove.
				GroupBox.this.element.onfocus();
				GroupBox.this.tapPending = true;
			}
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// Blur and onTouchUp run even when the element is disabled. The click needs a click
			// binding and an unbroken tapPending, and the ripple and adapter click follow it only
			// when the ripple is enabled.
			if (GroupBox.this.element != null) {
				gestureState = 0;
				TinyLog.i("GroupBox","onSingleTapUp "+element.getAttribute("class"));
				GroupBox.this.element.onblur();
				GroupBox.this.element.onTouchUp();
				final String _is_disabled = GroupBox.this.element
						.getAttribute("disable");
				if (_is_disabled != null && _is_disabled.equals("true")) {
					return false;
				}

				if (!GroupBox.this.element.isBindedEvent("click")) {
					return false;
				}
				if (tapPending) {
					GroupBox.this.element.onClick(e);
					if(rippleEnabled){
						startTouchRipple(e);
						dispatchAdapterClick(false);
					}
				}
			}
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			// A long press ends the gesture state and, unless the element is disabled, blurs it
			// after any longPress handler runs.
			if (element != null) {
				gestureState = 0;
				TinyLog.i("GroupBox","onLongPress "+element.getAttribute("class"));
				if (element.getAttribute("disable") == null
						|| !element.getAttribute("disable").equals("true")) {
					if (element.isBindedEvent("longPress")) {
						element.onLongPress();
					}
					element.onblur();// 去掉焦点
					element.onTouchUp();
				}
			}
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// A fling always cancels the pending tap; it is consumed only when a fling handler is
			// bound, which gets the total displacement from down to up.
			tapPending = false;
			if (element.isBindedEvent("fling")) {
				if (element != null) {
					element.onfling((int) (e2.getX() - e1.getX()),
							(int) (e2.getY() - e1.getY()));
				}
				return true;
			} else {
				return false;
			}
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			// Distances are the previous position minus the current one, so they are negated to
			// move the content with the finger.
			if (scaleMode) {
				tapPending = false;
				scrollDeltaX = Math.abs(distanceX);
				// The direction is taken only in the down state, so it is not updated while
				// pinching (state 2).
				if(gestureState == 1){
					if(distanceX > 0)
						scrollingRight = true;
					else
						scrollingRight = false;
				}
				TinyLog.i("GroupBox","onScroll "+distanceX+","+distanceY);
				translateWithinBounds(-distanceX, -distanceY);
				invalidate();
				return true;
			} else {
				if (GroupBox.this.element != null) {
					tapPending = false;
					if (GroupBox.this.element.isBindedEvent("touchesMove")) {
						if (element != null) {
							element.onscroll((int) distanceX, (int) distanceY, 0,
									0, 0);
							V8 runtime = null;
							if (GroupBox.this.element.getContext() != null
									&& GroupBox.this.element.getContext().getCurDocument() != null) {
								runtime = GroupBox.this.element.getContext().getCurDocument()
										.getV8();
							}
							if (runtime != null) {
								V8Object event = new V8Object(runtime);
								event.add("locationX",
										e2.getX() / TinyContext.ratio);
								event.add("locationY",
										e2.getY() / TinyContext.ratio);
								GroupBox.this.element.onTouchesMove(event);
								event.release();
								// Locks the parent out while moving; the up or cancel handling in
								// onTouchEvent releases it.
								getParent().requestDisallowInterceptTouchEvent(true);
							}
						}
						return true;
					} else {
						return false;
					}
				} else {
					// Reached only when there is no element; the base listener returns false.
					return super.onScroll(e1, e2, distanceX, distanceY);
				}
			}
		}

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Takes the spec sizes and sets the content size equal to them, so the scaled content
		// width is measuredWidth × currentScale.
		measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
		measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
		contentWidth = measuredWidth;
		contentHeight = measuredHeight;
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		if (scaleMode) {
			if (transformMatrix != null) {
				// setMatrix replaces the canvas matrix instead of concatenating, so children are
				// drawn with transformMatrix alone.
				canvas.setMatrix(transformMatrix);
			}
		}
		super.dispatchDraw(canvas);
	}
	
	/**************scaleMode End********************/
	
	/**************ripple Begin********************/
	private final static int RIPPLE_MODE_CENTER  = 1;	
	private final static int RIPPLE_MODE_RECTANGLE = 2;
	
	// Both feed the ScaleAnimation built in onSizeChanged, which plays only when animateOnClick is
	// set.
	private int animationDuration;
	private float animationScale;
	private ScaleAnimation scaleAnimation;
	private boolean rippleActive = false;
	private boolean rippleEnabled=false;
	private float rippleRadius=0;
	// 200 ms at 10 ms per frame gives 20 ripple frames.
	private int rippleDuration = 200, rippleFrameDelay = 10;
	private int rippleAlpha = 80, rippleColor, rippleOffset;
	private int rippleStep = 0;
	private int rippleFadeStep = 0;
	// -1 marks the fade length as not yet computed for the current ripple.
	private int rippleFadeSteps = -1;
	private float rippleCenterX = -1;
	private float rippleCenterY = -1;
	private Paint ripplePaint;
	private Bitmap rippleBitmap;
	private Boolean animateOnClick = false; //default false
	private Boolean rippleCentered = false; //default false
	private Integer rippleMode = RIPPLE_MODE_RECTANGLE; //default square
	private int viewWidth;
	private int viewHeight;

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		viewWidth = w;
		viewHeight = h;
		// Scales out to animationScale about the view centre and reverses once, so the view
		// returns to its own size.
		scaleAnimation = new ScaleAnimation(1.0f, animationScale, 1.0f, animationScale, w / 2, h / 2);
		scaleAnimation.setDuration(animationDuration);
		scaleAnimation.setRepeatMode(Animation.REVERSE);
		scaleAnimation.setRepeatCount(1);
	}

	// Ignored while disabled, while a ripple is already running, or when ripples are off.
	private void startRipple(float x, float y) {
		if (!isEnabled())
			return;

		if (rippleActive)
			return;

		if (!rippleEnabled)
			return;

		if (animateOnClick) {
			this.startAnimation(scaleAnimation);
		}
		// The larger view side, halved outside rectangle mode, minus rippleOffset; a 400×200
		// rectangle-mode view gives 400 - rippleOffset.
		rippleRadius =  Math.max(viewWidth, viewHeight);
		
		if(rippleMode != RIPPLE_MODE_RECTANGLE)
			rippleRadius = rippleRadius / 2;
		
		rippleRadius -= rippleOffset;
		
		if (rippleCentered || rippleMode == RIPPLE_MODE_CENTER) {
			rippleCenterX = getMeasuredWidth() / 2.0f;
			rippleCenterY = getMeasuredHeight() / 2.0f;
		} else {
			rippleCenterX = x;
			rippleCenterY = y;
		}
		
		rippleActive = true;
		
		if (rippleMode == RIPPLE_MODE_CENTER 
			&& rippleBitmap == null) {			
			// The drawing cache is captured once and reused by createRippleFrame for later center
			// ripples.
			rippleBitmap = getDrawingCache(true);
		}
		
		invalidate();
	}
	// Posted once per frame by draw() to request the next ripple frame.
	private final Runnable invalidateTask = new Runnable() {
		@Override
		public void run() {
			invalidate();
		}
	};

	private void dispatchAdapterClick(Boolean longClick) {
		// Only a direct AdapterView parent gets the click, with this view's position and item id.
		if (getParent() instanceof AdapterView) {
			AdapterView<?> parent = (AdapterView<?>) getParent();
			int positionForView = parent.getPositionForView(this);
			long itemIdAtPosition = parent.getItemIdAtPosition(positionForView);
			if (longClick) {
				if (parent.getOnItemLongClickListener() != null)
					parent.getOnItemLongClickListener().onItemLongClick(parent,
							this, positionForView, itemIdAtPosition);
			} else {
				if (parent.getOnItemClickListener() != null)
					parent.getOnItemClickListener().onItemClick(parent, this,
							positionForView, itemIdAtPosition);
			}
		}
	}
	
	// Masks the cached bitmap to a circle: the circle is drawn first, then SRC_IN keeps bitmap
	// pixels only where the circle is.
	private Bitmap createRippleFrame(int radius) {
		Bitmap output = Bitmap.createBitmap(rippleBitmap.getWidth(),
		rippleBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		Rect rect = new Rect((int) (rippleCenterX -radius), (int) (rippleCenterY -radius), (int) (rippleCenterX +radius), (int) (rippleCenterY+radius));

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawCircle(rippleCenterX, rippleCenterY, radius, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		try {
			canvas.drawBitmap(rippleBitmap, rect, rect, paint);
		} catch (Exception ex) {
		}
		
		return output;
	}
	
	
	public void startTouchRipple(MotionEvent e) {
		startRipple(e.getX(), e.getY());
	}
	
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);

		// Each call draws one frame: the radius grows and the alpha falls linearly. At step 10,
		// progress is 10 × 10 / 200 = 0.5, so the radius is half and the rectangle-mode alpha is
		// 80 - 40 = 40.
		if (rippleActive && rippleEnabled) {
			canvas.save();
			// It finishes when step × 10 reaches 200, at step 20; the counters reset and one last
			// invalidate clears the circle.
			if (rippleDuration <= rippleStep * rippleFrameDelay) {
				rippleActive = false;
				rippleStep = 0;
				rippleFadeSteps = -1;
				rippleFadeStep = 0;
				if (Build.VERSION.SDK_INT != 23)
					canvas.restore();				
				invalidate();
			} else {
				// Schedules the next frame 10 ms later.
				rippleHandler.postDelayed(invalidateTask, rippleFrameDelay);			
				if (rippleStep==0)
					canvas.save();
				canvas.drawCircle(rippleCenterX, rippleCenterY, rippleRadius * (((float)rippleStep * rippleFrameDelay) / rippleDuration), ripplePaint);	
				ripplePaint.setColor(Color.parseColor("#ffff4444"));								
				if (rippleMode == RIPPLE_MODE_CENTER) {
					if (rippleBitmap!=null && (((float)rippleStep * rippleFrameDelay) / rippleDuration)>0.4f) {
						if (rippleFadeSteps == -1) {
							// The fade length is the milliseconds left when the fade starts, after
							// 40% progress.
							rippleFadeSteps = rippleDuration - rippleStep * rippleFrameDelay;
						}
						rippleFadeStep++;
						Bitmap bmp = createRippleFrame((int) (rippleRadius * (((float)rippleFadeStep * rippleFrameDelay) / rippleFadeSteps)));
						try {
							canvas.drawBitmap(bmp, 0, 0, ripplePaint);
						} catch(Exception ex) {							
						}
					}					
				}	
				ripplePaint.setColor(rippleColor);
				if (rippleMode == RIPPLE_MODE_CENTER) {//center
					if (((float)rippleStep * rippleFrameDelay) / rippleDuration>0.6f) {
						ripplePaint.setAlpha((int) (rippleAlpha -  rippleAlpha * (((float)rippleFadeStep * rippleFrameDelay) / rippleFadeSteps)));
					}
					else ripplePaint.setAlpha(rippleAlpha);
				} else {
					ripplePaint.setAlpha((int) (rippleAlpha -  rippleAlpha * (((float)rippleStep * rippleFrameDelay) / rippleDuration)));
				}				
				// Advances the frame counter that drives both radius and alpha.
				rippleStep++;
			}
		}
	}
	/**************ripple End********************/

	/**
	 * 
	 * @param enabled
	 *            设置此组件enable
	 */
	public void setEnabledDeferred(final boolean enabled) {
		// Posts to the handler, so the change happens later on the handler's thread rather than
		// immediately.
		this.handler.post(new Runnable() {
			public void run() {
				GroupBox.this.setEnabled(enabled);
				TinyLog.i("Group", "设置enable");
			}
		});
	}
}
