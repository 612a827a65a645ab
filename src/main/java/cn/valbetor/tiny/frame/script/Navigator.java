/*
 * Forwards script navigator calls to the frame context's navigator. Each method takes newOne, read
 * only for its integer navigatorIndex, and an options object that is twinned so its handle stays
 * usable. load, pop and push post the work to the context's handler, while popToPage and popToTop
 * run it on the calling thread. In both cases the twin is released once the navigator call
 * returns.
 */
package cn.valbetor.tiny.frame.script;

import cn.valbetor.tiny.frame.TinyFrameContext;
import cn.valbetor.tiny.log.TinyLog;

import com.eclipsesource.v8.V8Object;

public class Navigator {
	final private static String TAG = "NavigatorScriptableObject";
	private final TinyFrameContext context;
	
	public Navigator(Object context) {
		// A context that is not a TinyFrameContext makes the cast throw.
		this.context = (TinyFrameContext) context;
	}
	public void init(V8Object params,String... path){
		
	}
    
	public void load(final V8Object newOne,final V8Object options){
		final V8Object optObject = options.twin();
		// newOne must hold an integer navigatorIndex; it is read before posting.
		final int navigatorIndex=newOne.getInteger("navigatorIndex");
		TinyLog.i(TAG, "tiny navigator load..."+this.context+",navigatorIndex:"+navigatorIndex);
		this.context.getHandler().post(new Runnable(){
			@Override
			public void run() {
				if(context!=null&&context.getNavigator()!=null){
					context.getNavigator().load(optObject,navigatorIndex);
				}
				if(optObject!=null && !optObject.isReleased()){
					optObject.release();
				}
				
			}
		});
	}
	public void pop(final V8Object newOne,final V8Object options){
		final V8Object optObject = options.twin();
		final int navigatorIndex=newOne.getInteger("navigatorIndex");
		TinyLog.i(TAG, "tiny navigator pop..."+this.context+",navigatorIndex:"+navigatorIndex);
		this.context.getHandler().post(new Runnable(){
			@Override
			public void run() {
				if(context!=null&&context.getNavigator()!=null){
					context.getNavigator().pop(optObject,navigatorIndex);
				}
				if(optObject!=null && !optObject.isReleased()){
					optObject.release();
				}
			}
		});
		
	}
	public void popToPage(final V8Object newOne,final V8Object options){
		final V8Object optObject = options.twin();
		final int navigatorIndex=newOne.getInteger("navigatorIndex");
		TinyLog.i(TAG, "tiny navigator popToPage..."+this.context+",navigatorIndex:"+navigatorIndex);
		// Runs at once, so the navigator has handled these options before this method returns.
		if(context!=null&&context.getNavigator()!=null){
			context.getNavigator().popToPage(optObject,navigatorIndex);
		}
		if(optObject!=null && !optObject.isReleased()){
			optObject.release();
		}
		
	}
	public void popToTop(final V8Object newOne,final V8Object options){
		final V8Object optObject = options.twin();
		final int navigatorIndex=newOne.getInteger("navigatorIndex");
		TinyLog.i(TAG, "tiny navigator popToTop..."+this.context+",navigatorIndex:"+navigatorIndex);
		if(context!=null&&context.getNavigator()!=null){
			// navigatorIndex is only logged here; popToTop gets just the options.
			context.getNavigator().popToTop(optObject);
		}
		if(optObject!=null && !optObject.isReleased()){
			optObject.release();
		}
		
	}
	public void push(final V8Object newOne,final V8Object options){
		final V8Object optObject = options.twin();
		final int navigatorIndex=newOne.getInteger("navigatorIndex");
		// Options with delay 300 post the push 300 ms later; without delay it is posted with no
		// wait.
		final int delay=optObject.contains("delay")?optObject.getInteger("delay"):0;
		TinyLog.i(TAG, "tiny navigator push..."+this.context+",navigatorIndex:"+navigatorIndex);
		
		this.context.getHandler().postDelayed(new Runnable(){
			@Override
			public void run() {
				if(context!=null&&context.getNavigator()!=null){
					context.getNavigator().push(optObject,navigatorIndex);
				}
				if(optObject!=null && !optObject.isReleased()){
					optObject.release();
				}
			}
		},delay);
	}
	
	
}
