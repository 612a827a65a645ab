/*
 * Element whose cascade styles start at width and height 100%, before any prioritized declarations
 * arrive.
 */
package cn.valbetor.tiny.frame.dom2;

import cn.valbetor.tiny.frame.css.style.Style;

public class FullSizeElement extends FrameElement {
    public FullSizeElement(){
        if(this.styles  ==  null){
            this.styles = new Style();
            this.styles.setProperty("width","100%");
            this.styles.setProperty("height","100%");
        }
    }

}
