/*
 * Receives log output at the android.util.Log levels, one method per level, each with and without
 * a Throwable. A minimum level can be set, read and tested with isLoggable.
 */
package com.lorvatix.mobile.utils.logging;

/**
 * Destination of the keyboard's log messages; priorities are android.util.Log levels.
 */
public interface LoggingDelegate {
    void setMinimumLoggingLevel(int level);

    int getMinimumLoggingLevel();

    boolean isLoggable(int level);

    void v(String tag, String msg);

    void v(String tag, String msg, Throwable tr);

    void d(String tag, String msg);

    void d(String tag, String msg, Throwable tr);

    void i(String tag, String msg);

    void i(String tag, String msg, Throwable tr);

    void w(String tag, String msg);

    void w(String tag, String msg, Throwable tr);

    void e(String tag, String msg);

    void e(String tag, String msg, Throwable tr);

    void wtf(String tag, String msg);

    void wtf(String tag, String msg, Throwable tr);

    /**
     * Logs at a priority passed as a number instead of chosen by method.
     */
    void log(int priority, String tag, String msg);
}
