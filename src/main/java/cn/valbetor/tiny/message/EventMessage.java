/*
 * Holds one background flag, set at construction and changeable by setter, for posting as an
 * event.
 */
package cn.valbetor.tiny.message;

/**
 * 前后台切换信息
 *
 */
public class EventMessage {
    private boolean background;
    
    public EventMessage(boolean background){
        this.background = background;
    }

    public boolean isBackground() {
        return background;
    }

    public void setBackground(boolean background) {
        this.background = background;
    }
}
