package cn.valbetor.tiny.message;

/**
 * 消息接收者
 */
public interface MessageReceiver {
    /**
     * 接收到消息后的回调
     */
    void onMessage();

}
