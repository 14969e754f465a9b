// Stand-in for WebRTC's org.webrtc.Loggable: a sink for the library's log lines.
package org.webrtc;

public interface Loggable {
  void onLogMessage(String message, Logging.Severity severity, String tag);
}
