/*
 * Callbacks CrashHandler forwards to a crash-reporting plugin: setup, error reports, lifecycle
 * events, log lines and a test crash.
 */
package cn.valbetor.tiny;

import android.content.Context;

public interface TinyCrashLyticsListener {
    void crashLyticsInit(Context context);

    void lyticsReportError(Context context, Throwable throwable);

    void lyticsExit(Context context);

    void lyticsResume(Context context);

    void lyticsPause(Context context);

    void lyticsLog(int priority, String tag, String msg);

    void doCrash();
}
