package com.lorvatix.mobile.sipedit.grid;

/**
 * What changed the grid field's text.
 */
public enum GridSipEditStateType {
    INPUT,
    DELETE
}
