/*
 * Pairs a string key with a RequestEntity; getData forwards to the entity and gives null when no
 * entity is set.
 */
package cn.valbetor.tiny.net;

/**
 * Used in the list delivered to RequestsListener.onComplete.
 */
public class RequestData {
    private String key;
    private RequestEntity entity;

    public String getKey() {
        return key;
    }

    public RequestData setKey(String key) {
        this.key = key;
        return this;
    }

    public byte[] getData() {
        return entity != null ? entity.getData() : null;
    }

    public RequestEntity getEntity() {
        return entity;
    }

    public RequestData setEntity(RequestEntity entity) {
        this.entity = entity;
        return this;
    }
}
