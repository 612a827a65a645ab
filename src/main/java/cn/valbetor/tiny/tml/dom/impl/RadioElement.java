/*
 * Radio element with no behavior beyond TmlElement; setAttribute only calls the superclass.
 */
package cn.valbetor.tiny.tml.dom.impl;

public class RadioElement extends TmlElement {
	@Override
	public void setAttribute(String key, String val){
		super.setAttribute(key, val);
	}
}
