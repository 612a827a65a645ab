/*
 * Forwards shake events from ShakeDetector to script callbacks: begin when a shake starts and end
 * when it ends. start stores the callbacks, releasing any it replaces, registers the detector and
 * then attaches this listener; stop detaches and unregisters. If register throws
 * UnsupportedOperationException, its message is kept and passed to end instead of an empty string.
 * init releases and clears both callbacks.
 */
package cn.valbetor.tiny.script;

import cn.valbetor.tiny.TinyContext;
import cn.valbetor.tiny.ShakeDetector;
import cn.valbetor.tiny.tml.dom.impl.TmlDocument;

import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;

public class Shake implements ShakeDetector.ShakeListener {

    private TmlDocument documen;
    /**
     * Created once with the runtime and used only to check that the runtime is still live and to
     * build argument arrays on it.
     */
    V8Array v8array;
    private final ShakeDetector shake;
    private V8Function begin;
    private V8Function end;
    private String errorMsg;

    public String init(V8Object thiz, String... arguments) {
        if (begin != null) {
            begin.release();
        }
        begin = null;
        if (end != null) {
            end.release();
        }
        end = null;
        return null;
    }

    public Shake(TinyContext tinyContext, TmlDocument documen, V8 v8) {
        this.documen = documen;
        this.v8array = new V8Array(v8);
        this.shake = new ShakeDetector(tinyContext.context.getApplicationContext());
    }

    public void start(V8Object options) {
        V8Object optionsTwin = options.twin();
        //事件开启
        if (optionsTwin.contains("begin")) {
            if (begin != null) {
                begin.release();
            }
            // The function handle read from the twin stays valid after the twin is released below.
            begin = (V8Function) optionsTwin.get("begin");
        }
        if (optionsTwin.contains("end")) {
            if (end != null) {
                end.release();
            }
            end = (V8Function) optionsTwin.get("end");
        }
        // Cleared on every start, so a failure message from an earlier start does not carry over.
        this.errorMsg = null;
        try {
            this.shake.register();
        } catch (UnsupportedOperationException e) {
            this.errorMsg = e.getMessage();
        }
        this.shake.setListener(this);
        optionsTwin.release();
    }

    /**
     * Detaches the listener and unregisters the detector from the sensor.
     */
    public void stop(V8Object options) {
        this.shake.setListener(null);
        this.shake.unregister();
    }

    @Override
    public void onShakeStart() {
        // Events that arrive after release are dropped, and a callback runs only while the
        // document's V8 runtime is live.
        if (v8array == null || v8array.isReleased())
            return;
        V8Array args = new V8Array(v8array.getRuntime());
        args.push("");
        if (begin != null) {
            if (documen.getV8() != null && !documen.getV8().isReleased()) {
                documen.getScriptExecutor().call(begin, args);
            }
        }
        args.release();
    }

    @Override
    public void onShake() {
    }

    @Override
    public void onShakeEnd() {
        if (v8array == null || v8array.isReleased())
            return;
        V8Array args = new V8Array(v8array.getRuntime());
        if (errorMsg != null) {
            args.push(errorMsg);
        } else {
            args.push("");
        }
        if (end != null) {
            if (documen.getV8() != null && !documen.getV8().isReleased()) {
                documen.getScriptExecutor().call(end, args);
            }
        }
        args.release();
    }
}
