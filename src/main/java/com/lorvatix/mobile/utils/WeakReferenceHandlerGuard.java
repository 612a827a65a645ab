/*
 * Handler base class that holds its target only through a WeakReference, so queued messages do not
 * keep the target reachable. Once the target has been collected, incoming messages are dropped
 * without reaching the subclass.
 */
package com.lorvatix.mobile.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;

import java.lang.ref.WeakReference;

public abstract class WeakReferenceHandlerGuard<T> extends Handler {

    private final WeakReference<T> weakReference;

    /**
     * Binds to the calling thread's Looper, as the plain Handler constructor does.
     */
    public WeakReferenceHandlerGuard(T reference) {
        this.weakReference = new WeakReference<>(reference);
    }

    public WeakReferenceHandlerGuard(T reference, Looper looper) {
        super(looper);
        this.weakReference = new WeakReference<>(reference);
    }

    private T getReference() {
        return weakReference == null ? null : weakReference.get();
    }

    @Override
    public void handleMessage(Message msg) {
        // Read once into a local so the target stays strongly reachable for the whole callback.
        T t = getReference();
        if (t != null) {
            handleMessageWithReference(msg, t);
        }
    }

    protected abstract void handleMessageWithReference(Message msg, @NonNull T reference);
}
