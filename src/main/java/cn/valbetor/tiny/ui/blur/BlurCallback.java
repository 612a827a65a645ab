/*
 * Called by BlurBackgroundManager when a blur attempt ends, on success or failure.
 */
package cn.valbetor.tiny.ui.blur;

public interface BlurCallback {
    void onFinished();
}
