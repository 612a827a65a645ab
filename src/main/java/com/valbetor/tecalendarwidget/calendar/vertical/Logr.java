package com.valbetor.tecalendarwidget.calendar.vertical;

import cn.valbetor.tiny.log.TinyLog;

/** Helper class for logging debug messages. */
public final class Logr {

  /** Log debug messages. */
  public static void d(String msg) {
    // Debug output is written only when TinyLog.DEBUG is on.
    if (TinyLog.DEBUG) {
      TinyLog.d("TimesSquare", msg);
    }

  }

  /** Log debug messages. */
  public static void d(String fmt, Object... obj) {
    // Checked here too, so String.format is not run when debug is off.
    if (TinyLog.DEBUG) {
      d(String.format(fmt, obj));
    }
  }
}
