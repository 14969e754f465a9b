// Stand-in for the RootEncoder fork's com.pedro.common.logging.PedroLog: lines go to the set sink, else to android.util.Log.
package com.pedro.common.logging;

import android.util.Log;

public final class PedroLog {
  private static volatile PedroLogSink sink;

  private PedroLog() {}

  public static void setSink(PedroLogSink newSink) {
    sink = newSink;
  }

  public static void e(String tag, String message) {
    e(tag, message, null);
  }

  public static void e(String tag, String message, Throwable throwable) {
    PedroLogSink current = sink;
    if (current != null) current.log(1, tag, message, throwable);
    else Log.e(tag, message, throwable);
  }

  public static void w(String tag, String message) {
    PedroLogSink current = sink;
    if (current != null) current.log(2, tag, message, null);
    else Log.w(tag, message);
  }
}
