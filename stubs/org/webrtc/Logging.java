// Stand-in for WebRTC's org.webrtc.Logging: lines go to the injected Loggable at or above its severity, else to android.util.Log.
package org.webrtc;

import android.util.Log;

public class Logging {
  public enum Severity { LS_VERBOSE, LS_INFO, LS_WARNING, LS_ERROR, LS_NONE }

  private static volatile Loggable loggable;
  private static volatile Severity loggableSeverity = Severity.LS_NONE;

  static void injectLoggable(Loggable injected, Severity severity) {
    loggable = injected;
    loggableSeverity = severity;
  }

  public static void e(String tag, String message) {
    Loggable sink = loggable;
    if (sink == null) Log.e(tag, message);
    else if (Severity.LS_ERROR.compareTo(loggableSeverity) >= 0) sink.onLogMessage(message, Severity.LS_ERROR, tag);
  }
}
