/*
 * Exposes the device's speech recognizer to scripts running in a V8 runtime. start keeps the
 * script's success and error callbacks in fields and checks that some activity can handle the
 * recognize-speech intent. If one can, it launches that activity and registers a result listener
 * that passes the first recognized phrase to success, or a localized failure message to error. If
 * none can, error gets a not-supported message. Each callback is posted to the host's handler
 * rather than called directly, and the stored callbacks stay until the next start releases them.
 */
package cn.valbetor.tiny.script;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.speech.RecognizerIntent;

import cn.valbetor.tiny.R;
import cn.valbetor.tiny.ResultListener;
import cn.valbetor.tiny.TinyContext;

import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;

import java.util.ArrayList;
import java.util.List;

public class SpeechRecognition {
    /**
     * Request code passed to startActivityForResult; the listener below does not compare it with
     * the requestCode it receives.
     */
    private static final int VOICE_RECOGNITION_REQUEST_CODE = 1234;
    private TinyContext tinyContext;
    private V8 v8;
    String type;
    /**
     * Callbacks from the latest start call, kept as fields so the next call can release these
     * handles before it replaces them.
     */
    V8Function success;
    V8Function error;

    public SpeechRecognition(TinyContext tinyContext, V8 v8) {
        this.tinyContext = tinyContext;
        this.v8 = v8;
    }

    public String init(V8Object callbackContext, String... args) {
        return null;
    }

    /**
     * Releasing the previous handles first stops each repeated start from leaving the last call's
     * V8 functions unreleased.
     */
    public void start(V8Object callbackContext) {
        if (success != null && !success.isReleased()) {
            success.release();
        }
        if (error != null && !error.isReleased()) {
            error.release();
        }
        // Both properties are cast to functions; the listener later skips either one if it is
        // released or undefined.
        success = (V8Function) callbackContext.getObject("success");
        error = (V8Function) callbackContext.getObject("error");
        if (isSupportRecognition()) {
            Intent sttIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            // The free-form model does not limit the recognizer to search-style phrases.
            sttIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

            // A null or empty title adds no prompt extra, so the recognizer shows its own default
            // prompt.
            String title = callbackContext.getString("title");
            if (title != null && !title.equals("")) {
                sttIntent.putExtra(RecognizerIntent.EXTRA_PROMPT, title);
            }

            // Display the intent to the user
            tinyContext.getTiny().startActivityForResult(sttIntent, VOICE_RECOGNITION_REQUEST_CODE);
            // Registered right after the launch; the recognition result arrives later through this
            // listener.
            tinyContext.getTiny().setResultListener(new ResultListener() {
                @Override
                public void onResult(int requestCode, int resultCode, final Object result) {
                    // The host can be gone by the time the activity returns, so nothing is done
                    // then.
                    if (tinyContext.getTiny() == null) {
                        return;
                    }
                    // Anything other than an Intent carrying an EXTRA_RESULTS list gives null
                    // here; null and an empty list both take the error branch.
                    final ArrayList<String> matches = (result instanceof Intent)
                            ? ((Intent) result).getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS) : null;
                    if (matches == null || matches.isEmpty()) {
                        if (error != null && !error.isReleased() && !error.isUndefined()) {
                            // The V8 call runs from a posted Runnable, which checks the host again
                            // because it may have been torn down before the post runs.
                            tinyContext.getTiny().getHandler().post(
                                    new Runnable() {
                                        public void run() {
                                            if (tinyContext != null && tinyContext.getTiny() != null) {
                                                tinyContext.getTiny().callFunction(error, new Object[]{
                                                        tinyContext.getTiny().getContext().getResources().getString(R.string.identification_failed)});
                                            }
                                        }
                                    }
                            );
                        }
                    } else {
                        if (success != null && !success.isReleased() && !success.isUndefined()) {
                            tinyContext.getTiny().getHandler().post(
                                    new Runnable() {
                                        public void run() {
                                            if (tinyContext != null && tinyContext.getTiny() != null) {
                                                // Only the match at index 0 is passed; any other
                                                // alternatives are dropped.
                                                tinyContext.getTiny().callFunction(success, new Object[]{
                                                        matches.get(0)});
                                            }
                                        }
                                    }
                            );
                        }
                    }
                }

            });
        } else {
            // No resolving activity: nothing is launched and error gets the localized
            // not-supported message.
            tinyContext.getTiny().getHandler().post(
                    new Runnable() {
                        public void run() {
                            if (tinyContext != null && tinyContext.getTiny() != null) {
                                tinyContext.getTiny().callFunction(error, new Object[]{
                                        tinyContext.getTiny().getContext().getResources().getString(R.string.nonsupport_identification)});
                            }
                        }
                    }
            );
        }
    }

    public void stop(V8Object callbackContext) {
    }

    /**
     * Ignores its argument and reports the same check start uses.
     */
    public boolean isSupport(V8Object callbackContext) {
        return isSupportRecognition();
    }

    /**
     * Support means at least one installed activity resolves the recognize-speech intent; with
     * zero matches the launch in start would have no target.
     */
    private boolean isSupportRecognition() {
        final PackageManager pm = tinyContext.getTiny().getContext().getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(
                new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
        if (activities.size() == 0) {
            return false;
        }
        return true;
    }
}
