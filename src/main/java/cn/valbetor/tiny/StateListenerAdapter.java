/*
 * Gives every StateListener callback an empty body, so subclasses override only the ones they
 * need.
 */
package cn.valbetor.tiny;

public class StateListenerAdapter implements StateListener {
    @Override
    public void loadTmlSuccess() {
    }

    @Override
    public void loadJSSuccess() {
    }

    @Override
    public void loadFail() {
    }
}
