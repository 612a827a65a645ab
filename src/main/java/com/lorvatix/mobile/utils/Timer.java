/*
 * Measures time elapsed since construction or the last reset, using the monotonic System.nanoTime
 * clock.
 */
package com.lorvatix.mobile.utils;

public class Timer {

    private long current;

    public Timer() {
        current = System.nanoTime();
    }

    public long elapsedNanoSecond() {
        return System.nanoTime() - current;
    }

    public long elapsedMillSecond() {
        // Division truncates: 1,999,999 ns gives 1 ms.
        return elapsedNanoSecond() / 1000000;
    }

    public void reset() {
        current = System.nanoTime();
    }

}
