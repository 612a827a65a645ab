/*
 * Lets scripts check and request Android permissions by short names such as "CAMERA".
 * transformPermission maps those names to Android permission strings before they go to
 * PermissionUtil or TinyContext. The request methods twin the script callbacks so they outlive the
 * call. The success twin is called with [{status:"200"}] and then released, while the error twin
 * is passed to TinyContext and released here.
 */
package cn.valbetor.tiny.script;

import android.Manifest;
import android.text.TextUtils;

import cn.valbetor.tiny.TinyContext;
import cn.valbetor.tiny.util.PermissionUtil;

import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;
import com.yanzhenjie.permission.Action;

import java.util.List;

public class Permission {
    /**
     * Script-side names accepted by transformPermission; the switch compares them exactly, so case
     * matters.
     */
    private static final String READ_CALENDAR = "READ_CALENDAR";
    private static final String WRITE_CALENDAR = "WRITE_CALENDAR";
    private static final String CAMERA = "CAMERA";
    private static final String READ_CONTACTS = "READ_CONTACTS";
    private static final String WRITE_CONTACTS = "WRITE_CONTACTS";
    private static final String GET_ACCOUNTS = "GET_ACCOUNTS";
    private static final String ACCESS_FINE_LOCATION = "ACCESS_FINE_LOCATION";
    private static final String ACCESS_COARSE_LOCATION = "ACCESS_COARSE_LOCATION";
    private static final String RECORD_AUDIO = "RECORD_AUDIO";
    private static final String READ_PHONE_STATE = "READ_PHONE_STATE";
    private static final String CALL_PHONE = "CALL_PHONE";
    private static final String READ_CALL_LOG = "READ_CALL_LOG";
    private static final String WRITE_CALL_LOG = "WRITE_CALL_LOG";
    private static final String USE_SIP = "USE_SIP";
    private static final String PROCESS_OUTGOING_CALLS = "PROCESS_OUTGOING_CALLS";
    private static final String ADD_VOICEMAIL = "ADD_VOICEMAIL";
    private static final String BODY_SENSORS = "BODY_SENSORS";
    private static final String SEND_SMS = "SEND_SMS";
    private static final String RECEIVE_SMS = "RECEIVE_SMS";
    private static final String READ_SMS = "READ_SMS";
    private static final String RECEIVE_WAP_PUSH = "RECEIVE_WAP_PUSH";
    private static final String RECEIVE_MMS = "RECEIVE_MMS";
    private static final String READ_EXTERNAL_STORAGE = "READ_EXTERNAL_STORAGE";
    private static final String WRITE_EXTERNAL_STORAGE = "WRITE_EXTERNAL_STORAGE";
    private static final String VIBRATE = "VIBRATE";
    private V8 v8;
    private TinyContext tinyContext;


    public Permission(TinyContext tinyContext, V8 v8) {
        this.tinyContext = tinyContext;
        this.v8 = v8;
    }

    /**
     * Reports whatever PermissionUtil says about the mapped list; unknown names are dropped by the
     * mapping before the check.
     */
    public boolean hasPermission(String... permission) {
        boolean hasPermission = PermissionUtil.hasPermission(tinyContext.context, transformPermission(permission));
        return hasPermission;
    }

    /**
     * twin() makes separate handles to the same functions, so the callbacks stay usable after this
     * method returns, whenever the result arrives. Success always receives one object {status:
     * "200"}, with the status as a string. The onError twin is handed on, then released.
     */
    public void requestRuntimePermission(final V8Function onSuccess, final V8Function onError, String... permission) {
        final V8Function twinSuccess = onSuccess.twin();
        final V8Function twinError = onError.twin();
        tinyContext.requestPermission(new Action<List<String>>() {
            @Override
            public void onAction(List<String> permissions) {
                // The argument array and object are released after the call, including when the
                // call throws, since the exception is caught first.
                V8Array array = new V8Array(v8);
                V8Object object = new V8Object(v8);
                object.add("status", "200");
                array.push(object);
                try {
                    twinSuccess.call(v8, array);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                object.release();
                array.release();
                // The success twin is released after its one call in this action.
                twinSuccess.release();
            }
        }, twinError, transformPermission(permission));
        // requestPermission keeps a twin of its own, so this one is released here.
        twinError.release();
    }

    /**
     * Follows the same twin-and-release pattern as requestRuntimePermission, for the overlay
     * permission, which needs no names.
     */
    public void requestOverlayPermission(final V8Function onSuccess, final V8Function onError) {
        final V8Function twinSuccess = onSuccess.twin();
        final V8Function twinError = onError.twin();
        // The success action builds the same {status:"200"} argument as the runtime request.
        tinyContext.requestOverlayPermission(new Action<Void>() {
            @Override
            public void onAction(Void permissions) {
                V8Array array = new V8Array(v8);
                V8Object object = new V8Object(v8);
                object.add("status", "200");
                array.push(object);
                try {
                    twinSuccess.call(v8, array);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                object.release();
                array.release();
                twinSuccess.release();
            }
        }, twinError);
        // requestOverlayPermission keeps a twin of its own, so this one is released here.
        twinError.release();
    }

    /**
     * Each known name maps to an Android permission string; unknown names map to "" and are
     * dropped. The output array keeps the input's length and fills from the front. Example:
     * ("CAMERA","FOO","VIBRATE") gives [android.permission.CAMERA, android.permission.VIBRATE,
     * null].
     */
    private String[] transformPermission(String... permission) {
        String[] temp = new String[permission.length];
        int i = 0;
        for (String p : permission) {
            String tp;
            switch (p) {
                case READ_CALENDAR:
                    tp = Manifest.permission.READ_CALENDAR;
                    break;
                case WRITE_CALENDAR:
                    tp = Manifest.permission.WRITE_CALENDAR;
                    break;
                case CAMERA:
                    tp = Manifest.permission.CAMERA;
                    break;
                case READ_CONTACTS:
                    tp = Manifest.permission.READ_CONTACTS;
                    break;
                case WRITE_CONTACTS:
                    tp = Manifest.permission.WRITE_CONTACTS;
                    break;
                case GET_ACCOUNTS:
                    tp = Manifest.permission.GET_ACCOUNTS;
                    break;
                case ACCESS_FINE_LOCATION:
                    tp = Manifest.permission.ACCESS_FINE_LOCATION;
                    break;
                case ACCESS_COARSE_LOCATION:
                    tp = Manifest.permission.ACCESS_COARSE_LOCATION;
                    break;
                case RECORD_AUDIO:
                    tp = Manifest.permission.RECORD_AUDIO;
                    break;
                case READ_PHONE_STATE:
                    tp = Manifest.permission.READ_PHONE_STATE;
                    break;
                case CALL_PHONE:
                    tp = Manifest.permission.CALL_PHONE;
                    break;
                case READ_CALL_LOG:
                    tp = Manifest.permission.READ_CALL_LOG;
                    break;
                case WRITE_CALL_LOG:
                    tp = Manifest.permission.WRITE_CALL_LOG;
                    break;
                case USE_SIP:
                    tp = Manifest.permission.USE_SIP;
                    break;
                case PROCESS_OUTGOING_CALLS:
                    tp = Manifest.permission.PROCESS_OUTGOING_CALLS;
                    break;
                case BODY_SENSORS:
                    tp = Manifest.permission.BODY_SENSORS;
                    break;
                case SEND_SMS:
                    tp = Manifest.permission.SEND_SMS;
                    break;
                case RECEIVE_SMS:
                    tp = Manifest.permission.RECEIVE_SMS;
                    break;
                case READ_SMS:
                    tp = Manifest.permission.READ_SMS;
                    break;
                case RECEIVE_WAP_PUSH:
                    tp = Manifest.permission.RECEIVE_WAP_PUSH;
                    break;
                case RECEIVE_MMS:
                    tp = Manifest.permission.RECEIVE_MMS;
                    break;
                case READ_EXTERNAL_STORAGE:
                    tp = Manifest.permission.READ_EXTERNAL_STORAGE;
                    break;
                case WRITE_EXTERNAL_STORAGE:
                    tp = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                    break;
                case VIBRATE:
                    tp = Manifest.permission.VIBRATE;
                    break;
                case ADD_VOICEMAIL:
                    // A literal string equal to the platform's add-voicemail permission value.
                    tp = "com.android.voicemail.permission.ADD_VOICEMAIL";
                    break;
                // Unknown names fall through to an empty string, which the check below skips.
                default:
                    tp = "";
            }
            // i advances only on a match, so matched permissions stay contiguous at the start of
            // temp.
            if (!TextUtils.isEmpty(tp)) {
                temp[i++] = tp;
            }
        }
        return temp;
    }
}
