/*
 * Wraps android.util.Log. debug and info print only after setEnabled(true), while error always
 * prints. A null message is written as the text null.
 */
package com.ralnetor.pg.sdk.g;

import android.util.Log;

public class Logger {
  /**
   * Static and false by default, so debug and info output stays off for the whole process until
   * setEnabled(true) is called.
   */
  static boolean enabled;

  public static void debug(String TAG, String msg) {
    if (enabled)
      if (msg != null) {
        Log.d(TAG, msg);
      } else {
        Log.d(TAG, "null");
      }
  }

  public static void error(String TAG, String msg) {
    if (msg != null) {
      Log.e(TAG, msg);
    } else {
      Log.e(TAG, "null");
    }
  }

  public static void info(String TAG, String msg) {
    if (enabled)
      if (msg != null) {
        Log.i(TAG, msg);
      } else {
        Log.i(TAG, "null");
      }
  }

  public static void setEnabled(boolean enabled) {
    Logger.enabled = enabled;
  }
}
