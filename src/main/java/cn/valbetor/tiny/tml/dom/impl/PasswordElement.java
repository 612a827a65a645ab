/*
 * Password element that reads its value from the Password view and forwards value and random
 * attributes to it.
 */
package cn.valbetor.tiny.tml.dom.impl;

import cn.valbetor.tiny.ui.Password;

public class PasswordElement extends TmlElement {
    public Object getValue2(){
    	return this.renderable != null ? ((Password)this.renderable).getValue() : null;
    }
    
    @Override
	public void setAttribute(String key, String val){
		super.setAttribute(key, val);
		
		// Setting value clears the view instead of writing val into it.
		if(key.equals("value")){
			if(this.renderable != null)
    			((Password)this.renderable).clear();
		}
		if(key.equals("random")){
			if(this.renderable != null){
				boolean isRandom = Boolean.valueOf(val);
    			((Password)this.renderable).setRandom(isRandom);
			}
		}
	}
}
