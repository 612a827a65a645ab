/*
 * Event carrying a type, a name and any payload; messages compare equal and hash by messageName
 * alone.
 */
package cn.valbetor.tiny.message;

/**
 * 消息
 */
public class Message {
    /**
     * 消息类型-广播
     */
    public static final int BROADCAST = 0;
    public int messageType = BROADCAST;
    public String messageName;//事件名称
    public Object message;//事件值，任意类型
    
    public Message(){
        
    }
    /**
     * messageName must be set before equals or hashCode is called, since both dereference it.
     */
    public boolean equals(Object obj){
        if(obj instanceof Message){
            return this.messageName.equals(((Message)obj).messageName);
        }else{
            return super.equals(obj);
        }
    }
    
    public int hashCode(){
        return this.messageName.hashCode();
    }
}
