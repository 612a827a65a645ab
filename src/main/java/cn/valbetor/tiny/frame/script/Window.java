/*
 * Backs the JS window global with timers, named notifications over the default EventBus, local
 * storage access, and info and alert calls passed to the frame context. postNotification twins
 * V8Object payloads and posts a Message; each registered Window receives it on the main thread in
 * onMessage, rebuilds the payload as new values in its own runtime and invokes the callback stored
 * under that name through the current document's executor. Timers run FunctionTask on a Timer
 * thread, which hands the actual call to the document's handler. deleteNotification and
 * clearIntervals undo this registration and release handles, so they must run while the runtime is
 * alive.
 */
package cn.valbetor.tiny.frame.script;

import android.util.SparseArray;

import cn.valbetor.tiny.LocalStorage;
import cn.valbetor.tiny.frame.TinyFrameContext;
import cn.valbetor.tiny.frame.dom2.FrameDocument;
import cn.valbetor.tiny.log.TinyLog;
import cn.valbetor.tiny.message.Message;

import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class Window {
    private static final String TAG = "window";
    private final TinyFrameContext context;
    private final V8 v8;
    /**
     * Keyed by the Timer's hashCode, which setInterval returns to the script as the interval id.
     */
    private final SparseArray<Timer> intervalTimers = new SparseArray<>();
    /**
     * At most one callback per name; each value is a twin owned by this map and released when
     * replaced or in deleteNotification.
     */
    private final Map<String, V8Function> notificationCallbacks = new HashMap<>();

    public Window(TinyFrameContext context, V8 v8) {
        this.context = context;
        this.v8 = v8;
        // EventBus throws when an object registers twice, so registration is guarded.
        if( !EventBus.getDefault().isRegistered(this) ){
            EventBus.getDefault().register(this);
        }
    }
    
    public void addNotification(String name, V8Function callback) {
        TinyLog.i(TAG, "addNotification:" + name + " " + callback);
        // The argument handle belongs to the JS call, so a twin is stored to outlive it;
        // registering the same name again replaces and releases the earlier callback.
        V8Function previous = notificationCallbacks.put(name, callback.twin());
        if( previous!=null ){
            previous.release();
        }
    }

    public void alert(Object message, V8Function... callbacks) {
        try {
            // Routed to the top fragment's context; a failure anywhere along that chain is printed
            // and ignored.
            context.getNavigator().topFragment.tiny.getTinyContext().alert(message, callbacks);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void clearInterval(int timeoutId) {
        TinyLog.i(TAG, "clearInterval:" + timeoutId+" "+intervalTimers.indexOfKey(timeoutId));
        // Unknown or already cleared ids do nothing.
        if(intervalTimers.get(timeoutId)!=null) {
            Timer timer = intervalTimers.get(timeoutId);
            timer.cancel();
            // cancel stops further runs and ends the timer thread; purge drops the cancelled task
            // from the queue.
            timer.purge();
            intervalTimers.remove(timeoutId);
        }
    }

    public void clearIntervals() {
        for(int i=0;i<intervalTimers.size();i++){
            Timer timer = intervalTimers.valueAt(i);
            timer.cancel();
            timer.purge();
        }
        intervalTimers.clear();
    }


    /**
     * Unregistering first means onMessage can no longer reach the callbacks while they are being
     * released.
     */
    public void deleteNotification() {
        if( EventBus.getDefault().isRegistered(this) ) {
            EventBus.getDefault().unregister(this);
        }
        for (V8Function callback : notificationCallbacks.values()) {
            callback.release();
        }
        notificationCallbacks.clear();
    }

    public void info(Object info) {
        context.info(String.valueOf(info));
    }

    public void info(String info) {
        context.info(info);
    }

    /**
     * def must be non-null; its text goes through Boolean.valueOf, so only "true" in any case
     * gives true.
     */
    public Object loadValue(String key, Object def) {
        return LocalStorage.getInstance().loadString(key, Boolean.valueOf(def.toString()));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(Message message) {
        // Messages with no callback in this Window, or arriving when there is no current document,
        // are ignored.
        if( notificationCallbacks.containsKey(message.messageName) && context.getCurDocument()!=null ) {
            if(  v8!=null && !v8.isReleased()) {
                TinyLog.i(TAG, "onMessage thread:" + Thread.currentThread().getName());
                V8Array arguments = new V8Array(v8);

                Object msg = message.message;
                V8Object notify = null;
                // Array and object payloads are rebuilt in this runtime: nested arrays and objects
                // are copied by the helpers and both handles released, other values become
                // strings. Example: {a: 1, b: [2]} becomes an object with a = "1" and b copied by
                // getArrayChildren.
                if( msg instanceof V8Object){
                    V8Object target = (V8Object) msg;
                    // A released payload adds no argument, yet the callback is still called with
                    // an empty argument list.
                    if( !target.isReleased() ) {
                        if (msg instanceof V8Array) {
                            V8Array source = (V8Array) msg;
                            V8Array children = new V8Array(v8);
                            for (int i = 0; i < source.length(); i++) {
                                Object item = source.get(i);
                                if (item instanceof V8Array) {
                                    V8Array array = cn.valbetor.tiny.script.Window.getArrayChildren(v8, (V8Array)item);
                                    children.push(array);
                                    array.release();
                                    ((V8Array) item).release();
                                } else if (item instanceof V8Object) {
                                    V8Object object = cn.valbetor.tiny.script.Window.getObjectChildren(v8, (V8Object) item);
                                    children.push(object);
                                    object.release();
                                    ((V8Object) item).release();
                                } else {
                                    // null stays null; other values pass as text, so 3 arrives as
                                    // "3".
                                    children.push(item == null ? null : item.toString());
                                }
                            }
                            arguments.push(children);
                            children.release();
                        } else if (msg instanceof V8Object) {
                            V8Object source = (V8Object) msg;
                            notify = new V8Object(v8);
                            if( !source.isReleased() ) {
                                String[] ks = source.getKeys();
                                for (String key : ks) {
                                    Object item = source.get(key);
                                    if (item instanceof V8Array) {
                                        V8Array array = cn.valbetor.tiny.script.Window.getArrayChildren(v8, (V8Array) item);
                                        notify.add(key, array);
                                        array.release();
                                        ((V8Array) item).release();
                                    } else if (item instanceof V8Object) {
                                        V8Object object = cn.valbetor.tiny.script.Window.getObjectChildren(v8, (V8Object) item);
                                        notify.add(key, object);
                                        object.release();
                                        ((V8Object) item).release();
                                    } else {
                                        notify.add(key, item == null ? null : item.toString());
                                    }
                                }

                                arguments.push(notify);
                            }
                        }
                    }
                }else{
                    // Non-V8 payloads are passed as text, so a Java Integer 5 arrives as "5".
                    arguments.push(msg == null ? null : msg.toString());
                }
                if( context!=null && context.getCurDocument()!=null ){
                    // The executor is taken from whatever document is current at delivery time,
                    // not from the one that registered the callback.
                    ScriptExecutor executor = context.getCurDocument().getExecutor();
                    if( executor!=null ){
                        executor.call(notificationCallbacks.get(message.messageName), arguments);
                    }
                }
                // Both handles are released after the call, so the callback can use its arguments
                // only while it runs.
                arguments.release();
                if( notify!=null ){
                    notify.release();
                }
            }
        }
    }

    public void postNotification(String name, Object message) {
        TinyLog.i(TAG, "postNotification:" + name + " " + message);
        Message msg = new Message();
        msg.messageType = Message.BROADCAST;
        msg.messageName = name;
        // A V8Object payload is twinned so it stays valid after this JS call returns; other values
        // are posted as they are.
        if (message instanceof V8Object) {
            msg.message = ((V8Object) message).twin();
        } else {
            msg.message = message;
        }
        EventBus.getDefault().post(msg);
    }

    /**
     * value and persistent must both be non-null; persistent is read as Boolean.valueOf of its
     * text.
     */
    public void saveValue(String key, Object value, Object persistent) {
        LocalStorage.getInstance().saveString(key, value.toString(), Boolean.valueOf(persistent.toString()));
    }

    /**
     * With an owner it is a one-shot timeout: it cancels its timer on the first run and releases
     * its function twin after the call; without one it repeats and keeps the twin.
     */
    class FunctionTask extends TimerTask{
        private final V8Function function;
        private final Timer owner;
        FunctionTask(V8Function function){
            this(function, null);
        }
        FunctionTask(V8Function function, Timer owner){
            this.function = function;
            this.owner = owner;
        }
        @Override
        public void run() {
            if( owner!=null ){
                // Cancelling the owner from inside the task lets this run finish and stops any
                // further run.
                owner.cancel();
            }
            FrameDocument document = context.getCurDocument();
            if( document !=null ) {
                // The Timer thread only posts; the executor is looked up at run time on the
                // frame's handler, and with no current document the run is skipped.
                document.getFrameContext().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if( context!=null && context.getCurDocument()!=null ){
                            ScriptExecutor executor = context.getCurDocument().getExecutor();
                            if( executor!=null ){
                                executor.call(function, null);
                            }
                        }
                        // Once its runtime is released the twin is gone with it; releasing it then throws.
                        if( owner!=null && !function.getRuntime().isReleased() ){
                            function.release();
                        }
                    }
                });
            }
        }
    }

    /**
     * The first run is immediate and then repeats every delay milliseconds on its own Timer
     * thread; setInterval(f, 1000) runs f at 0, 1000, 2000 ms until clearInterval. A delay of zero
     * or less makes Timer.schedule throw IllegalArgumentException.
     */
    public int setInterval(V8Function function, long delay) {
        TimerTask functionTask = new FunctionTask(function.twin());
        Timer contextTimer = new Timer();
        contextTimer.schedule(functionTask, 0, delay);
        int key = contextTimer.hashCode();
        intervalTimers.put(key, contextTimer);
        return key;
    }

    /**
     * No id is returned, so the script cannot cancel it; a negative delay makes Timer.schedule
     * throw IllegalArgumentException.
     */
    public void setTimeout(V8Function function, long delay) {
        Timer timer = new Timer();
        TimerTask functionTask = new FunctionTask(function.twin(), timer);
        timer.schedule(functionTask, delay);
    }
}
