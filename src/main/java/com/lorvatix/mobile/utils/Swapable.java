package com.lorvatix.mobile.utils;

/**
 * An element that exchanges its contents with another one in place (used by the key shuffles).
 */
public interface Swapable<T> {
    void swap(T other);
}
