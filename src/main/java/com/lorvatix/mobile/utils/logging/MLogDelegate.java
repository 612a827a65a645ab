/*
 * Android-style logging interface that writes every message to a file through MLog instead of
 * logcat. The single instance initialises MLog with a 100 KB file in the app's files directory.
 * All level methods funnel into two println overloads that prefix the tag and send ERROR and above
 * to traceError and everything else to traceInfo.
 */
package com.lorvatix.mobile.utils.logging;

import android.content.Context;

import com.lorvatix.mobile.log.MLog;

import java.io.PrintWriter;
import java.io.StringWriter;

public class MLogDelegate implements LoggingDelegate {

  /**
   * Created lazily by getInstance; the Context passed on later calls is ignored, because MLog is
   * initialised only once, in the constructor.
   */
  private static MLogDelegate instance;

  private static final String MLOG_FILE_NAME = "/cfcalog.log";

  /**
   * 1024 * 100 = 102400 bytes, passed to MLog.init as the file size limit.
   */
  private static final int MAX_LOG_FILE_SIZE = 1024 * 100;

  private String applicationTag = "SIPINPUT";

  /**
   * Only isLoggable consults this level; the println paths write every message whatever its
   * priority.
   */
  private int minimumLoggingLevel = android.util.Log.ERROR;

  private MLogDelegate(Context ctx) {
    MLog.init(ctx.getFilesDir() + MLOG_FILE_NAME, MAX_LOG_FILE_SIZE);
  }

  public static MLogDelegate getInstance(Context ctx) {
    if (instance == null) {
      instance = new MLogDelegate(ctx);
    }
    return instance;
  }

  public void setApplicationTag(String tag) {
    this.applicationTag = tag;
  }

  @Override
  public void setMinimumLoggingLevel(int level) {
    this.minimumLoggingLevel = level;
  }

  @Override
  public int getMinimumLoggingLevel() {
    return this.minimumLoggingLevel;
  }

  @Override
  public boolean isLoggable(int level) {
    return level >= this.getMinimumLoggingLevel();
  }

  @Override
  public void v(String tag, String msg) {
    this.println(android.util.Log.VERBOSE, tag, msg);
  }

  @Override
  public void v(String tag, String msg, Throwable tr) {
    this.println(android.util.Log.VERBOSE, tag, msg, tr);
  }

  @Override
  public void d(String tag, String msg) {
    this.println(android.util.Log.DEBUG, tag, msg);
  }

  @Override
  public void d(String tag, String msg, Throwable tr) {
    this.println(android.util.Log.DEBUG, tag, msg, tr);
  }

  @Override
  public void i(String tag, String msg) {
    this.println(android.util.Log.INFO, tag, msg);
  }

  @Override
  public void i(String tag, String msg, Throwable tr) {
    this.println(android.util.Log.INFO, tag, msg, tr);
  }

  @Override
  public void w(String tag, String msg) {
    this.println(android.util.Log.WARN, tag, msg);
  }

  @Override
  public void w(String tag, String msg, Throwable tr) {
    this.println(android.util.Log.WARN, tag, msg, tr);
  }

  @Override
  public void e(String tag, String msg) {
    this.println(android.util.Log.ERROR, tag, msg);
  }

  @Override
  public void e(String tag, String msg, Throwable tr) {
    this.println(android.util.Log.ERROR, tag, msg, tr);
  }

  @Override
  public void wtf(String tag, String msg) {
    // wtf is logged at ERROR priority, so it goes to traceError.
    this.println(android.util.Log.ERROR, tag, msg);
  }

  @Override
  public void wtf(String tag, String msg, Throwable tr) {
    this.println(android.util.Log.ERROR, tag, msg, tr);
  }

  @Override
  public void log(int priority, String tag, String msg) {
    this.println(priority, tag, msg);
  }

  private void println(int priority, String tag, String msg) {
    // android.util.Log.ERROR is 6, so ERROR and ASSERT go to traceError, and VERBOSE through WARN
    // go to traceInfo.
    if (priority >= android.util.Log.ERROR) {
      MLog.traceError(prefixTag(tag) + msg);
    } else {
      MLog.traceInfo(prefixTag(tag) + msg);
    }
  }

  private void println(int priority, String tag, String msg, Throwable tr) {
    if (priority >= android.util.Log.ERROR) {
      MLog.traceError(prefixTag(tag) + getMsg(msg, tr));
    } else {
      MLog.traceInfo(prefixTag(tag) + getMsg(msg, tr));
    }
  }

  private String prefixTag(String tag) {
    // With the default application tag, tag "Net" becomes "[SIPINPUT:Net]"; after
    // setApplicationTag(null) it becomes "[Net]".
    return this.applicationTag != null ? "[" + applicationTag + ":" + tag + "]" : "[" + tag + "]";
  }

  /**
   * Handy function to get a loggable stack trace from a Throwable
   *
   * @param tr An exception to log
   */
  private static String getMsg(String msg, Throwable tr) {
    // A null Throwable still appends the newline, leaving msg with a trailing line break.
    return msg + "\n" + getStackTraceString(tr);
  }

  private static String getStackTraceString(Throwable tr) {
    if (tr == null) {
      return "";
    }

    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    tr.printStackTrace(pw);
    return sw.toString();
  }
}
