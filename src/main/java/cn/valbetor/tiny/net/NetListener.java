package cn.valbetor.tiny.net;

/**
 * Listener of NetClient events.
 */
@Deprecated
public interface NetListener {

    void onEvent(int event);

    void onEvent(int event, Object arg);
}
