/*
 * Callbacks a frame context fires when a page load completes or fails.
 */
package cn.valbetor.tiny.frame;

public interface LoadStateListener {

    public void onLoadComplete();

    public void onLoadError();

}
