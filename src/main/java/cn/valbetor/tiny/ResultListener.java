package cn.valbetor.tiny;

/**
 * Receives the result of an activity started for a page (camera, photo, contact...).
 * data is the Intent, a file path String or a List of paths.
 */
public interface ResultListener {
    void onResult(int requestCode, int resultCode, Object data);
}
