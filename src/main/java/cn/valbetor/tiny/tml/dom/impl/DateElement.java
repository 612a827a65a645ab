package cn.valbetor.tiny.tml.dom.impl;

/**
 * TML's DOM element for date (a Date, which is an Input); a picked date is set as its value.
 */
public class DateElement extends InputElement {
}
