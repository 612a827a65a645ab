package com.lorvatix.mobile.sipkeyboard;

/**
 * Key shuffling: none, digits only, or all character keys.
 */
public enum DisorderType {
    NONE,
    ONLY_DIGITAL,
    ALL
}
