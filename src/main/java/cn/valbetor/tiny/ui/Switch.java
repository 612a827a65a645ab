/*
 * Draws an animated on/off switch of 50 by 30 units, scaled by TinyContext.ratio, whose state runs
 * through four numbered codes: closed 1, opening 2, closing 3 and open 4. focus and blur move it
 * into opening or closing and report 1 or 0 through element.onChange. finishTransition then calls
 * the listener, whose default settles on open or closed through transitionTo and arms the two
 * progress values. Each dispatchDraw lowers those values by 0.1 and redraws until both reach zero,
 * placing the thumb from the difference between state and previousState.
 */
package cn.valbetor.tiny.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

import cn.valbetor.tiny.TinyContext;
import cn.valbetor.tiny.css.render.HexColor;
import cn.valbetor.tiny.tml.dom.impl.TmlElement;

public class Switch extends Box {

	/**
	 * Called by finishTransition when the state is opening (onOpened) or closing (onClosed); the
	 * default instance turns these into the settled open or closed state.
	 */
	public interface OnStateChangedListener {
		public abstract void onOpened(View view);
		public abstract void onClosed(View view);
	}
	
	public static boolean enabled = false;
	
	/**
	 * Shared by all drawing steps and reset at the end of each dispatchDraw, so every step sets
	 * its own style, colour and shader.
	 */
	private final Paint paint = new Paint();
	private final Path trackPath = new Path();
	private final Path thumbPath = new Path();
	private final RectF thumbRect = new RectF();
	/**
	 * With factor 2 the curve is progress to the fourth power, so 0.5 maps to 0.0625. Since
	 * progress counts down from 1, the scale falls fast in the first frames and slowly near zero.
	 */
	private final AccelerateInterpolator interpolator = new AccelerateInterpolator(2);

	private int viewWidth;
	private int viewHeight;
	private float centerX, centerY;
	/**  滑块左边距 */
	private float originX;
	/**  滑块顶边距 */
	private float originY;
	/**  滑块右边距 */
	private float thumbEndX;
	/**  滑块底边距 */
	private float thumbBottom;
	/**  打开状态的滑块偏移 */
	private float thumbOpenX;
	/**  关闭中状态的滑块偏移 */
	private float thumbClosingX;
	/**  打开中状态的滑块偏移 */
	private float thumbOpeningX;
	/**  关闭状态的滑块偏移 */
	private float thumbClosedX;
	/**  轨道左边距 */
	private float trackLeft;
	private float trackTop;
	/** 轨道右边距 */
	private float trackRight;
	/** 轨道底边距 */
	private float trackBottom;
	/** 垂直偏移量 */
	private float verticalOffset;
	/**
	 * Derived in onSizeChanged: the track spans the full width and 0.91 of the height, and the
	 * rest becomes verticalOffset for the thumb shadow.
	 */
	private float trackWidth, trackHeight;
	private float thumbDiameter;
	private float thumbRadius;
	private float borderWidth;
	private float shadowOffset;
	/**
	 * Ratio of the white inner track to the full track, 1 - borderWidth / trackHeight, which works
	 * out to 0.95 at any size.
	 */
	private float thumbScale;
	/**
	 * Counts down from 1 to 0 by 0.1 per frame to animate the track colour; only transitionTo sets
	 * it to 1.
	 */
	private float colorProgress;
	/**
	 * Counts down from 1 to 0 by 0.1 per frame to animate the thumb; transitionTo and
	 * finishTransition set it to 1.
	 */
	private float thumbProgress;
	private RadialGradient shadowGradient;
	/**
	 * Public and written directly by onRestoreInstanceState; other code changes it through
	 * setState so that previousState follows.
	 */
	public  int state       = STATE_CLOSE;
	private int previousState = state;
	/**
	 * Tracks the last settled open or closed value given to setState, and is the only value saved
	 * with the instance state.
	 */
	private boolean opened = false;
	private OnStateChangedListener listener = new OnStateChangedListener() {

		@Override
		public void onOpened(View view) {
			Switch.this.transitionTo(STATE_OPEN);
		}

		@Override
		public void onClosed(View view) {
			Switch.this.transitionTo(STATE_CLOSE);
		}
	};

	/**
	 * The codes are ordered closed, opening, closing, open, and getThumbOffset relies on the
	 * numeric differences between them.
	 */
	private static final int OPENING      = 0x02;
	private static final int CLOSING 	  = 0x03;
	private static final int STATE_CLOSE  = 0x01;
	private static final int STATE_OPEN   = 0x04;

	public Switch(Context context, TmlElement element) {
		super(context,element);
		// Runs after construction on the inherited handler. Value "1" leads to focus (opening,
		// onChange(1)) and anything else to blur (closing, onChange(0)); finishTransition then
		// settles the state through the listener.
		handler.post(new Runnable(){
			@Override
			public void run() {
				String value = Switch.this.element.getAttribute("value");
				if(value!=null && value.equals("1"))
					focus();
				else
					blur();

				Switch.this.finishTransition();
			}
		});
	}

	@Override
	protected void onMeasure(int widthMeasureSpec,int heightMeasureSpec){
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// The size is fixed whatever the measure spec: with ratio 2 the view is 100 by 60 pixels.
		setMeasuredDimension(
				(int)toPixels(50),
				(int)toPixels(30)
				);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		viewWidth = w;
		viewHeight = h;

		/*
		 * 计算轨道边距
		 */
		trackTop = 0;
		trackLeft = 0;
		trackRight = viewWidth;
		trackBottom = viewHeight*0.91f;

		trackWidth = trackRight - trackLeft;
		trackHeight = trackBottom - trackTop;

		/*
		 * 轨道中心点
		 */
		centerX = (trackRight + trackLeft)/2f;
		centerY = (trackBottom + trackTop)/2f;

		/*
		 * 轨道垂直偏移
		 */
		verticalOffset = viewHeight - trackBottom;

		/*
		 * 计算圆形滑块起点及直径
		 */
		originY = 0;
		originX = 0;
		// With trackTop at 0 the thumb diameter equals the track height. At 50 by 30 units the
		// track and thumb are 27.3 high, thumbRadius 12.97, borderWidth 1.365, shadowOffset 2.59,
		// thumbOpenX 22.7 and thumbClosingX 20.1.
		thumbEndX = thumbBottom = trackBottom;
		thumbDiameter = thumbEndX - originX;

		thumbRadius = ((trackBottom - trackTop) / 2)*0.95f;
		shadowOffset = thumbRadius * 0.2f;
		borderWidth = 2 * ((trackBottom - trackTop) / 2 - thumbRadius);
		thumbOpenX = trackWidth - thumbDiameter;
		thumbClosingX = thumbOpenX - shadowOffset;
		thumbClosedX = 0;
		thumbOpeningX = 0;

		thumbScale = 1.0f - borderWidth / trackHeight;

		/*
		 * 添加轨道
		 */
		trackPath.reset();
		// Two half circles of the track's height at each end, joined by close, form a pill shape;
		// the end rectangles use trackBottom as their width because trackTop is 0.
		RectF rectF = new RectF(trackLeft, trackTop, trackBottom, trackBottom);
		trackPath.arcTo(rectF, 90, 180);
		rectF.left = trackRight - trackBottom;
		rectF.right = trackRight;
		trackPath.arcTo(rectF, 270, 180);
		
		trackPath.close();

		/*
		 * 设定开始点
		 */
		thumbRect.left = originX;
		thumbRect.right = thumbEndX;
		thumbRect.top = originY + borderWidth / 2f;
		thumbRect.bottom = thumbBottom - borderWidth / 2f;

		/*
		 * 设定阴影
		 */
		shadowGradient = new RadialGradient(
				thumbDiameter / 2, thumbDiameter / 2, thumbDiameter / 2,
				0xff000000, 0x00000000, Shader.TileMode.CLAMP);
	}

	/**
	 * The left half arc sits at the thumb's rest position and the right half arc is pushed right
	 * by shadowOffset times shadowScale. A scale of 1 stretches the thumb into a short pill and 0
	 * keeps it round. It also rewrites the left and right of thumbRect.
	 */
	private void buildThumbPath(float shadowScale) {
		thumbPath.reset();
		thumbRect.left = originX + borderWidth / 2f;
		thumbRect.right = thumbEndX - borderWidth / 2f;
		thumbPath.arcTo(thumbRect, 90, 180);
		thumbRect.left = originX + shadowOffset * shadowScale + borderWidth / 2f;
		thumbRect.right = thumbEndX + shadowOffset * shadowScale - borderWidth / 2f ;
		thumbPath.arcTo(thumbRect, 270, 180);
		thumbPath.close();
	}

	/**
	 * Maps state minus previousState to a start and end position and moves between them as scale
	 * falls from 1 to 0. For example opening settling into open gives 4 - 2 = 2, so the thumb goes
	 * from thumbOpeningX toward thumbOpenX. A difference of 3 means closed to open, -3 means open
	 * to closed, and unlisted pairs give 0.
	 */
	private float getThumbOffset(float scale) {
		float startX = 0f;
		switch (state - previousState) {
		case -3:
			startX = thumbClosedX + (thumbOpenX - thumbClosedX) * scale;
			break;
		case -2:
			if (state == STATE_CLOSE) {
				startX = thumbClosedX + (thumbClosingX - thumbClosedX) * scale;
				break;
			}
			if (state == OPENING) {
				startX = thumbOpeningX + (thumbOpenX - thumbOpeningX) * scale;
			}
			break;
		case -1:
			if(state == CLOSING){
				startX = thumbClosingX + (thumbOpenX - thumbClosingX) * scale;
				break;
			}
			if(state == STATE_CLOSE){
				startX = thumbClosedX + (thumbOpeningX - thumbClosedX) * scale;
			}
			break;
		case 1:
			if(state == OPENING){
				startX = thumbOpeningX -  (thumbOpeningX - thumbClosedX) * scale;
				break;
			}
			if(state == STATE_OPEN){
				startX = thumbOpenX -  (thumbOpenX - thumbClosingX) * scale;
			}
			break;
		case 2:
			if(state == STATE_OPEN){
				startX = thumbOpenX -  (thumbOpenX - thumbOpeningX) * scale;
				break;
			}
			if(state == CLOSING){
				startX = thumbClosingX -  (thumbClosingX - thumbClosedX) * scale;
			}
			break;
		case 3:
			startX = thumbOpenX - (thumbOpenX - thumbClosedX) * scale;
			break;
		default:
			break;
		}
		return startX - thumbClosedX;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		
		paint.setAntiAlias(true);
		// Open and closing both count as on for colours, so the track keeps the fill colour while
		// a closing request awaits settlement.
		boolean expectedOpened = state == STATE_OPEN || state == CLOSING;

		/*
		 * 绘制轨道
		 */
		paint.setStyle(Paint.Style.FILL);
		// A built-in colour is used unless the render state supplies one; the render state itself
		// is used without a null check.
		int fillColor = 0xFF4BD763;
		HexColor hexColor = element.getRenderState().getColor();
		if(hexColor != null)
			fillColor = hexColor.getRGB();

		int color = expectedOpened ? fillColor : 0xFFE3E3E3;
		paint.setColor(color);
		canvas.drawPath(trackPath, paint);
		
		// Progress drops before it is read, so the first frame after arming already uses 0.9.
		colorProgress = colorProgress - 0.1f > 0 ? colorProgress - 0.1f : 0f;
		thumbProgress = thumbProgress - 0.1f > 0 ? thumbProgress - 0.1f : 0f;
	
		float colorScale = interpolator.getInterpolation(colorProgress);
		float thumbScale = interpolator.getInterpolation(thumbProgress);
		
		// this.thumbScale is the field set in onSizeChanged, shadowed here by the local
		// interpolated value. When settled closed, the white copy is 0.95 of the track around its
		// centre and leaves a grey rim. When settled open it shrinks to nothing and the fill
		// shows.
		float smallTrackScale = (expectedOpened ? colorScale : (1 - colorScale)) * this.thumbScale;
		float trackTranslate = (expectedOpened ? (1 - colorScale) : colorScale) * (thumbOpenX + thumbRadius - centerX);
		canvas.save();
		canvas.scale(smallTrackScale, smallTrackScale, centerX + trackTranslate, centerY);
		paint.setColor(0xFFFFFFFF);
		canvas.drawPath(trackPath, paint);
		canvas.restore();

		/*
		 * 步骤二：绘制Thumb阴影
		 */
		canvas.save();
		// The shadow is drawn lowered by verticalOffset; translating back up puts the thumb body
		// at the top, so the shadow shows below it.
		canvas.translate(getThumbOffset(thumbScale), verticalOffset);
		// While still opening or closing, the stretch grows as progress falls; once settled it
		// shrinks, so the thumb returns to round.
		buildThumbPath(state == CLOSING || state == OPENING ? 1 - thumbScale : thumbScale);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0xFF333333);
		paint.setShader(shadowGradient);
		canvas.drawPath(thumbPath, paint);
		paint.setShader(null);
		canvas.translate(0, -verticalOffset);
		float smallThumbScale = 0.98f;
		canvas.scale(smallThumbScale, smallThumbScale, thumbDiameter / 2, thumbDiameter / 2);
		/*
		 * 步骤三：绘制Thumb 主体
		 */
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0xFFFFFFFF);
		canvas.drawPath(thumbPath, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(borderWidth * 0.5f);
		paint.setColor(expectedOpened ? fillColor : 0xFFBFBFBF);
		canvas.drawPath(thumbPath, paint);
		canvas.restore();
		paint.reset();
		
		// Keeps redrawing each frame until both progress values reach zero.
		if(colorProgress > 0f || thumbProgress > 0f){
			invalidate();
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		boolean result = true;
		// Touches are acted on only in a settled state and when at least one progress value has
		// finished.
		if ((state == STATE_OPEN || state == STATE_CLOSE) && colorProgress * thumbProgress == 0) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:{
				// Returning here keeps ACTION_DOWN from reaching the superclass.
				element.onClick(event);
				return true;
			}
			case MotionEvent.ACTION_UP:
				// Writes the opposite of the current state to "valuex". finishTransition then
				// restarts the thumb progress, and it calls the listener only if the state is
				// opening or closing.
				if(state == STATE_CLOSE)
					element.setAttribute("valuex", "1");
				else if(state == STATE_OPEN)
					element.setAttribute("valuex", "0");

				finishTransition();
				break;
			default:
				break;
			}
		}
		
		result = super.onTouchEvent(event);
		return result;
	}

	/**
	 * Sets previousState to state before the listener runs, so transitionTo sees the intermediate
	 * state and arms colorProgress.
	 */
	public void finishTransition(){
		thumbProgress = 1;
		previousState = state;
		if(state == OPENING)
			listener.onOpened(this);
		else if(state == CLOSING)
			listener.onClosed(this);

		invalidate();
	}

	/**
	 * Every call records the current state as previousState before replacing it, which is what
	 * getThumbOffset compares; the redraw is posted rather than done in place.
	 */
	public void setState(int s){
		if(!opened && s == STATE_OPEN) {
			opened = true;
		}else if(opened && s == STATE_CLOSE) {
			opened = false;
		}

		previousState=state;
		state = s;
        postInvalidate();
	}

	@Override
	public void focus() {
		super.focus();
		setState(OPENING);
		element.onChange(1);
	}
	
	@Override
	public void blur() {
		super.blur();
		setState(CLOSING);
		element.onChange(0);
	}

	public void setOpened(boolean opened) {
		setState(opened ? STATE_OPEN : STATE_CLOSE);
	}

	/**
	 * Ignores the intermediate codes. colorProgress is armed only when arriving from the opposite
	 * side or from its own in-progress state, while thumbProgress is armed on every accepted call.
	 */
	private synchronized void transitionTo(int state) {
		if (state != STATE_OPEN && state != STATE_CLOSE) {
			return;
		}
		if (state == STATE_OPEN && (previousState == STATE_CLOSE || previousState == OPENING) || 
				(state == STATE_CLOSE  && (previousState == STATE_OPEN || previousState == CLOSING))) {
			colorProgress = 1;
		}
		thumbProgress = 1;
		
		setState(state);
	}

	/**
	 * The default listener is what calls transitionTo. If a replacement does not settle the state
	 * itself, the state stays at opening or closing after finishTransition.
	 */
	public void setOnStateChangedListener(OnStateChangedListener listener) {
		if (listener == null) {
			throw new IllegalArgumentException("empty listener");
		}
		this.listener = listener;
	}

	/**
	 * Multiplies by the shared ratio: 50 units at ratio 3 give 150 pixels.
	 */
	public float toPixels(float dipValue) {
		float ret = TinyContext.ratio * dipValue;
		return ret;
	}

	@Override
	public Parcelable onSaveInstanceState() {
		Parcelable parcelable = super.onSaveInstanceState();
		SavedState state = new SavedState(parcelable);
		state.opened = opened;
		return state;
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		// Only opened is restored; state is set straight from it without touching previousState or
		// requesting a redraw.
		SavedState savedState = (SavedState) state;
		super.onRestoreInstanceState(savedState.getSuperState());
		this.opened = savedState.opened;
		this.state = opened ? STATE_OPEN : STATE_CLOSE;
	}

	/**
	 * Carries the opened flag across a save and restore as an int, 1 for true and 0 for false,
	 * written after the superclass data and read back in the same order.
	 */
	static final class SavedState extends BaseSavedState {
		private boolean opened;

		SavedState(Parcelable superState) {
			super(superState);
		}

		private SavedState(Parcel in) {
			super(in);
			opened = in.readInt() == 1;
		}

		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			@Override
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(opened ? 1 : 0);
		}

	}
}
