/*
 * Exposes fingerprint checking to script under the class name TouchID. init puts three empty text
 * properties and the hardware flag isSupport onto the script object. touch reads those texts back,
 * keeps handles to the success, error and passwordOpen callbacks, and starts a scan through
 * FingerprintUtil. The anonymous listener drives a modal dialog and turns each scan event into a
 * callback call with a message and a four-digit code. A static failure counter decides when that
 * dialog is swapped for one offering a password fallback.
 */
package cn.valbetor.plus.tpfingerprint;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.valbetor.tiny.script.ScriptEmbedObject;

import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;

public class TPFingerPrintPlus extends ScriptEmbedObject {

    private V8Function success;
    private V8Function error;
    String testInfo = "";
    String cancel = "";
    String password = "";
    /**
     * Starts at 4 and is set back to 4 only on a scan error or success. onAuthenticationFailed
     * offers the fallback only while it equals 4, and lowers it on every failure. Being static, it
     * carries over between instances and between calls to touch.
     */
    private static int theNum = 4;
    private V8Function passwordOpen;

    @Override
    public String getClassName() {
        return "TouchID";
    }

    @Override
    public String init(V8Object worker, String... params) {
        boolean isSupport = false;
        worker.add("localizedReason", "");
        worker.add("localizedCancelTitle", "");
        worker.add("localizedFallbackTitle", "");
        // Only sensor hardware is checked here; whether a fingerprint is enrolled is not.
        isSupport = isSupport();
        worker.add("isSupport", isSupport);
        return null;
    }

    //判断是否支持指纹功能
    private boolean isSupport() {
        FingerprintManagerCompat managerCompat = FingerprintManagerCompat.from(tiny.getContext());
        return managerCompat.isHardwareDetected();
    }

    public void touch(V8Object worker) {
        testInfo = (String) worker.get("localizedReason");
        password = (String) worker.get("localizedFallbackTitle");
        cancel = (String) worker.get("localizedCancelTitle");
        Log.e("touch: ", testInfo + password + cancel);
        // Callbacks are re-read on every touch, so script can swap them between calls; a key
        // missing from the object leaves that callback null.
        success = twinOf("success", worker, success);
        error = twinOf("error", worker, error);
        passwordOpen = twinOf("passwordOpen", worker, passwordOpen);
        startFingerPrint();
    }

    /**
     * Releases the previous handle first. It then twins the named object and releases the
     * temporary handle from getObject, so only the twin is kept, and it lives until the next touch
     * replaces it.
     */
    private V8Function twinOf(String key, V8Object worker, V8Function old) {
        if (old != null && !old.isReleased()) {
            old.release();
        }
        if (!worker.contains(key)) {
            return null;
        }
        V8Object obj = worker.getObject(key);
        V8Function twin = (V8Function) obj.twin();
        obj.release();
        return twin;
    }

    public void closeTouch(V8Object worker) {
        FingerprintUtil.cancel();
    }

    /**
     * 开启指纹
     */
    private void startFingerPrint() {
        FingerprintUtil.callFingerPrint(new FingerprintUtil.OnCallBackListenr() {
            // Holds whichever dialog is currently shown, so later events can dismiss or replace
            // it.
            android.app.AlertDialog dialog;

            @Override
            public void onSupportFailed() {
                tiny.callFunction(error, new Object[]{"不支持指纹", "0001"});
            }

            @Override
            public void onInsecurity() {

                tiny.callFunction(error, new Object[]{"系统支持指纹, 但是没有设置指纹", "0006"});
            }

            @Override
            public void onEnrollFailed() {
                tiny.callFunction(error, new Object[]{"系统支持指纹, 但是没有设置指纹", "0006"});
            }

            @Override
            public void onAuthenticationStart() {
                AlertDialog.Builder builder = new AlertDialog.Builder(tiny.getContext());
                View view = LayoutInflater.from(tiny.getContext()).inflate(R.layout.layout_fingerprint, null);
                TextView textView = (TextView) view.findViewById(R.id.tv);
                if (testInfo != null && !testInfo.equals("")) {
                    textView.setText(testInfo);
                } else {
                    textView.setText(R.string.finger);
                }

                builder.setView(view);
                // Back presses and outside taps cannot close it; the cancel button stops the scan
                // and reports code 0003.
                builder.setCancelable(false);
                builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FingerprintUtil.cancel();
                        tiny.callFunction(error, new Object[]{"取消", "0003"});
                    }
                });
                dialog = builder.create();
                dialog.show();
            }

            @Override
            public void onAuthenticationError(int errMsgId, CharSequence errString) {
                theNum = 4;
                if (dialog != null) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
                // Every error resets the counter and closes the dialog, but only error id 7 is
                // passed to script, as code 0007.
                if (errMsgId == 7) {
                    tiny.callFunction(error, new Object[]{"多次错误", "0007"});
                }
            }

            @Override
            public void onAuthenticationFailed() {

                // Swaps in the fallback dialog only on the first failure after a reset, and only
                // when a fallback title was given. For example, theNum 4 shows it and drops to 3,
                // so later failures just report 0002.
                if (password != null && !password.equals("") && theNum == 4) {
                    dialog.dismiss();
                    AlertDialog.Builder builder = new AlertDialog.Builder(tiny.getContext());
                    View view = LayoutInflater.from(tiny.getContext()).inflate(R.layout.layout_fingerprint, null);
                    TextView textView = (TextView) view.findViewById(R.id.tv);
                    if (testInfo != null && !testInfo.equals("")) {
                        textView.setText(testInfo);
                    } else {
                        textView.setText(R.string.finger);
                    }
                    builder.setView(view);
                    builder.setCancelable(false);
                    // 设置参数
                    builder.setPositiveButton(password, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            FingerprintUtil.cancel();
                            // The fallback button stops the scan and calls passwordOpen rather
                            // than error, with code 0004.
                            tiny.callFunction(passwordOpen, new Object[]{"用户选择输入密码", "0004"});
                        }
                    });

                    builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            FingerprintUtil.cancel();
                            tiny.callFunction(error, new Object[]{"取消", "0003"});
                        }
                    });
                    dialog = builder.create();
                    dialog.show();

                }

                // Code 0002 is sent on every failed match, with or without the dialog swap above.
                tiny.callFunction(error, new Object[]{"验证指纹失败", "0002"});
                theNum--;
            }

            @Override
            public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                // Sensor help hints go to the error callback unchanged, as code 0008.
                tiny.callFunction(error, new Object[]{helpString.toString(), "0008"});
            }

            @Override
            public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                // Success is reported only when a dialog is still on screen; the counter is reset
                // either way.
                if (dialog != null) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                        tiny.callFunction(success, new Object[]{"验证成功", "0000"});
                    }
                }
                theNum = 4;

            }
        }, tiny.getContext().getApplicationContext());
    }

    /**
     * 显示Toast信息
     */
    public void showToast(String s) {
        Toast.makeText(tiny.getContext(), s, Toast.LENGTH_SHORT).show();
    }
}
