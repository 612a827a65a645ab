/*
 * Holds one connected flag for posting as an event; the no-argument constructor leaves it false
 * until setConnected is called.
 */
package cn.valbetor.tiny.message;

/**
 * 网络变化事件
 */
public class NetChangeMessage {
    private boolean connected;
    
    public NetChangeMessage(boolean connected){
        this.connected = connected;
    }
    
    public NetChangeMessage(){
        
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }
}
