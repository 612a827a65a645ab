package cn.valbetor.tiny.frame.debug;

/**
 * The packet sent to the IDE when the socket has been idle, so the connection stays open.
 */
public class KeepAlivePacket {

    @Override
    public String toString() {
        return "{\"command\":\"keepAlive\"}";
    }
}
