/*
 * Checks in order for fingerprint hardware, a secure lock screen and enrolled fingerprints. At the
 * first check that fails it reports that case to the listener and returns. Only when all pass does
 * it report the start and begin authentication, passing each system callback unchanged to the
 * listener. The cancellation signal is kept in a static field, so cancel() can stop the latest
 * authentication from anywhere.
 */
package cn.valbetor.plus.tpfingerprint;

import android.app.KeyguardManager;
import android.content.Context;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v4.os.CancellationSignal;

/**
 * Runs one fingerprint authentication at a time and reports each step to a listener.
 */
public class FingerprintUtil {
    /**
     * Replaced on every authentication attempt, so cancel() reaches only the newest one.
     */
    public static CancellationSignal cancellationSignal;

    public interface OnCallBackListenr {
        void onSupportFailed();

        void onInsecurity();

        void onEnrollFailed();

        void onAuthenticationStart();

        void onAuthenticationError(int errMsgId, CharSequence errString);

        void onAuthenticationFailed();

        void onAuthenticationHelp(int helpMsgId, CharSequence helpString);

        void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result);
    }

    public static void callFingerPrint(final OnCallBackListenr listener, Context context) {
        FingerprintManagerCompat manager = FingerprintManagerCompat.from(context);
        if (!manager.isHardwareDetected()) {
            listener.onSupportFailed();
            return;
        }
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // A missing keyguard service is reported the same way as a lock screen that is not secure.
        if (keyguardManager == null || !keyguardManager.isKeyguardSecure()) {
            listener.onInsecurity();
            return;
        }
        if (!manager.hasEnrolledFingerprints()) {
            listener.onEnrollFailed();
            return;
        }
        // onAuthenticationStart fires before authenticate is called, so the listener can show its
        // prompt first.
        listener.onAuthenticationStart();
        cancellationSignal = new CancellationSignal();
        // No crypto object is passed (null), so a success proves only a fingerprint match and
        // unlocks no key.
        manager.authenticate(null, 0, cancellationSignal, new FingerprintManagerCompat.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errMsgId, CharSequence errString) {
                listener.onAuthenticationError(errMsgId, errString);
            }

            @Override
            public void onAuthenticationFailed() {
                listener.onAuthenticationFailed();
            }

            @Override
            public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                listener.onAuthenticationHelp(helpMsgId, helpString);
            }

            @Override
            public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                listener.onAuthenticationSucceeded(result);
            }
        }, null);
    }

    public static void cancel() {
        // Does nothing when no authentication was started or it was already cancelled, so repeated
        // calls are harmless.
        if (cancellationSignal != null && !cancellationSignal.isCanceled()) {
            cancellationSignal.cancel();
        }
    }
}
