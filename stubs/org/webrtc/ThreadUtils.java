// Stand-in for WebRTC's org.webrtc.ThreadUtils: join with a timeout that an interrupt does not cut short (the interrupt is kept).
package org.webrtc;

public class ThreadUtils {
  public static boolean joinUninterruptibly(Thread thread, long timeoutMs) {
    long deadline = System.currentTimeMillis() + timeoutMs;
    boolean interrupted = false;
    long remaining = timeoutMs;
    while (remaining > 0) {
      try {
        thread.join(remaining);
        break;
      } catch (InterruptedException e) {
        interrupted = true;
        remaining = deadline - System.currentTimeMillis();
      }
    }
    if (interrupted) Thread.currentThread().interrupt();
    return !thread.isAlive();
  }
}
