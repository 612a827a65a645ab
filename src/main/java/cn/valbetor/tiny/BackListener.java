package cn.valbetor.tiny;

/**
 * Called when a page asks to go back; state names the exit animation.
 */
public interface BackListener {
    void onBack(String state);
}
