/*
 * Singleton front over the default EventBus: receivers are registered or unregistered only when
 * their current state needs it, messages are posted to subscribers, and sticky copies can be
 * removed; start and stop have no effect.
 */
package cn.valbetor.tiny.message;

import org.greenrobot.eventbus.EventBus;

/**
 * 基于{@link org.greenrobot.eventbus.EventBus}实现
 */
public class MessageManager {
    private MessageManager() {
    }

    /**
     * The nested holder delays creating the instance until the first getInstance call.
     */
    private static class holder {
        private final static MessageManager instance = new MessageManager();
    }

    public final static MessageManager getInstance() {
        return holder.instance;
    }

    public void addReceiver(MessageReceiver receiver) {
        if (!EventBus.getDefault().isRegistered(receiver)) {
            EventBus.getDefault().register(receiver);
        }
    }
    public void removeReceiver(MessageReceiver receiver) {
        if (EventBus.getDefault().isRegistered(receiver)) {
            EventBus.getDefault().unregister(receiver);
        }
    }

    public void sendMessage(Message m) {
        EventBus.getDefault().post(m);
    }
    public void removeMessage(Message m) {
        EventBus.getDefault().removeStickyEvent(m);
    }

    public void start() {
    }
    public void stop() {

    }
}
