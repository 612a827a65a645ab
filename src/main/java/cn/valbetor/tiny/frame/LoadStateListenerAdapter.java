/*
 * No-op listener, so callers override only the callback they need.
 */
package cn.valbetor.tiny.frame;

public class LoadStateListenerAdapter implements LoadStateListener {

    @Override
    public void onLoadComplete() {

    }

    @Override
    public void onLoadError() {
    }

}
