/*
 * Connects script code to a QR scanning screen. startReading keeps the script's success and error
 * functions, builds the scanner intent from the options and installs a result listener. Only after
 * that does it ask for camera permission. The listener turns the returned intent into one call to
 * either success or error, then frees both functions.
 */
package cn.valbetor.plus.tpqrcode;

import android.Manifest;
import android.content.Intent;
import android.text.TextUtils;

import cn.valbetor.plus.activity.CaptureActivity;
import cn.valbetor.tiny.ResultListener;
import cn.valbetor.tiny.script.ScriptEmbedObject;

import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;
import com.yanzhenjie.permission.Action;

import java.util.List;

public class TPQRCode extends ScriptEmbedObject {

    /**
     * This request code is sent with the scanner launch, but the result listener never compares
     * requestCode against it.
     */
    public static final int REQUEST_READ_QRCODE = 123;
    /**
     * These fields hold the script callbacks between launch and result. They are released through
     * releaseCallbacks and are null while no scan is pending.
     */
    private V8Function successFunction;
    private V8Function errorFunction;

    @Override
    public String init(V8Object v8Object, String... strings) {
        return null;
    }

    @Override
    public String getClassName() {
        return "TPQRCode";
    }


    public void startReading(V8Object options) {
        // Releases functions left over from an earlier call before the fields are overwritten with
        // new handles.
        releaseCallbacks();
        // Both values are cast to V8Function, so the script must pass functions under the keys
        // success and error.
        successFunction= (V8Function) options.getObject("success");
        errorFunction = (V8Function) options.getObject("error");
        Intent intentTack = new Intent(tiny.getContext(), CaptureActivity.class);
        // Display strings are forwarded only when present, and bottomTitle travels under the extra
        // name customButton.
        if (options.contains("bottomTitle")) {
            intentTack.putExtra("customButton", options.getString("bottomTitle"));
        }
        if (options.contains("text")) {
            intentTack.putExtra("text", options.getString("text"));
        }
        if (options.contains("description")) {
            intentTack.putExtra("description", options.getString("description"));
        }
        tiny.setResultListener(new ResultListener() {
            @Override
            public void onResult(int requestCode, int resultCode, Object data) {
                // The callbacks are released after the first result, so a later result that
                // still reaches this listener has nothing to report to.
                if (successFunction == null) {
                    return;
                }
                Intent qrData = (Intent) data;
                if (null != qrData) {
                    String stringResult = qrData.getStringExtra("result");
                    String code = qrData.getStringExtra("code");
                    // An empty or missing code extra counts as success, and the result string is
                    // passed to success; any other case is reported to error.
                    if (TextUtils.isEmpty(code)) {

                        V8Array parameters = new V8Array(v8).push(stringResult);
                        successFunction.call(v8, parameters);
                        parameters.release();

                    }else{

                       // When a code is set and the result is "0", error receives "0" itself; any
                       // other result makes error receive the code instead, for example result
                       // "abc" with code "E1" sends "E1".
                       if ("0".equals(stringResult)) {
                           V8Array parameters = new V8Array(v8).push(stringResult);
                           errorFunction.call(v8, parameters);
                           parameters.release();
                        } else {

                           V8Array parameters = new V8Array(v8).push(code);
                           errorFunction.call(v8, parameters);
                           parameters.release();
                         }
                    }
                }else{
                    // A null intent sends a fixed message to error.
                    V8Array parameters = new V8Array(v8).push("识别出错");
                    errorFunction.call(v8, parameters);
                    parameters.release();
                }
                // Every branch reaches this line, so a later result finds successFunction null and
                // returns early.
                releaseCallbacks();
            }
        });
        // The result listener is set before launch. The scanner starts only from the granted
        // action; a denial reports the context's permission failure to error.
        tiny.getTinyContext().requestPermission(new Action<List<String>>() {
            @Override
            public void onAction(List<String> data) {
                // Uses request code 123 for the scanner launch.
                tiny.startActivityForResult(intentTack, REQUEST_READ_QRCODE);
            }
        }, errorFunction, Manifest.permission.CAMERA);
    }

    /**
     * Releases each function that is still live, checking isReleased so none is released twice,
     * then clears both fields. It does nothing harmful when no scan is pending.
     */
    private void releaseCallbacks() {
        if (successFunction != null && !successFunction.isReleased()) {
            successFunction.release();
        }
        if (errorFunction != null && !errorFunction.isReleased()) {
            errorFunction.release();
        }
        successFunction = null;
        errorFunction = null;
    }
}
