/*
 * A tappable Label that turns raw touches into callbacks on its TmlElement. The constructor posts
 * creation of a GestureDetector to the handler, so until that task runs, touches go to Label's own
 * handling. After that, onTouchEvent feeds each event to the detector, and its GestureHandler
 * raises focus, touch-down, click, long-press and blur on the element. onTouchEvent itself handles
 * an up the detector did not consume, and a cancel. The isDown flag is set in onDown and read by
 * the cancel and double-tap paths.
 */
package cn.valbetor.tiny.ui;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import cn.valbetor.tiny.log.TinyLog;
import cn.valbetor.tiny.tml.dom.impl.TmlElement;

public class Button extends Label {
	

	/**
	 * Set true when onDown accepts a press; the double-tap path clears it after firing its click.
	 */
	protected boolean isDown = false;
	public Button(final Context context, final TmlElement element) {
		super(context, element);
		// The detector is built later on the handler, so onTouchEvent must null-check it and fall
		// back to super meanwhile.
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				gestureDetector = new GestureDetector(context, new GestureHandler());
			}
		});
	}

	private GestureDetector gestureDetector;
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean isUp = false;
		if (event.getAction() == MotionEvent.ACTION_UP){
			isUp = true;
		}
		boolean flag = false;
		if(gestureDetector!=null){
			flag = gestureDetector.onTouchEvent(event);
			TinyLog.i("Button", "onTouchEvent "+event.getAction()+" "+flag);
			// An up the detector did not consume, for example when onSingleTapUp found no bound
			// click, still ends the pressed state with touch-up and blur.
			if(!flag && isUp && getElement()!=null){
				getElement().onTouchUp();
				getElement().onblur();
			}else if(event.getAction() == MotionEvent.ACTION_CANCEL && getElement()!=null){
				TinyLog.i("Button", "ACTION_CANCEL "+"isDown "+isDown);
				getElement().onblur();
				if(!isDown) {
					getElement().onClick(event);
					isDown = false;
				}
			}
		}else {
			flag = super.onTouchEvent(event);
		}
		return flag;
	}

	

	class GestureHandler extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			// Accepts the press only if the element exists, its "disable" attribute is not exactly
			// "true" and a click handler is bound. Returning false for the down means this view
			// will not receive the rest of that gesture.
			if(Button.this.getElement()!=null && (Button.this.getElement().getAttribute("disable")==null||!Button.this.getElement().getAttribute("disable").equals("true")) && Button.this.getElement().isBindedEvent("click") ){
				Button.this.getElement().onfocus();
				Button.this.getElement().onTouchDown();
				isDown = true;
				return true;
			}
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			if(Button.this.getElement()!=null && Button.this.getElement().isBindedEvent("longPress") ){
				Button.this.getElement().onLongPress();
			}
		}

		/**
		 * Blur and touch-up always run when there is an element, but a click needs the same
		 * enabled-and-bound test as onDown. Returning true stops onTouchEvent from sending
		 * touch-up and blur a second time.
		 */
		public boolean onSingleTapUp(MotionEvent e) {
			if(Button.this.getElement()!=null){
				Button.this.getElement().onblur();
				Button.this.getElement().onTouchUp();
				TinyLog.i("Button", "onSingleTapUp "+e.getAction());
				if((Button.this.getElement().getAttribute("disable")==null||!Button.this.getElement().getAttribute("disable").equals("true")) && Button.this.getElement().isBindedEvent("click") ){
					Button.this.getElement().onClick(e);
					return true;
				}
			}
			return false;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			if(Button.this.getElement()!=null){
				Button.this.getElement().onblur();
				Button.this.getElement().onTouchUp();
				if((Button.this.getElement().getAttribute("disable")==null||!Button.this.getElement().getAttribute("disable").equals("true")) && Button.this.getElement().isBindedEvent("click") ){
				// Only a press that onDown accepted and no double tap has already clicked produces
				// a click here.
				if(isDown) {
					Button.this.getElement().onClick(e);
					isDown = false;
				}
					return true;
				}
			}
			return false;
		}

	}

}
