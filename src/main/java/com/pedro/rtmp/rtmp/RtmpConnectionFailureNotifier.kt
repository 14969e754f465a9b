package com.pedro.rtmp.rtmp

import com.pedro.common.ConnectChecker
import com.pedro.common.ConnectFailureDiagnostic
import com.pedro.common.ConnectFailureDiagnosticListener
import com.pedro.common.onMainThread
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Single-delivery callback gate and dispatcher for RTMP connection failures.
 *
 * Exactly one failure notification is dispatched per attempt, which means at
 * most one legacy [onConnectionFailed] callback even when several failure paths
 * fire (for example an auth-command failure followed by a socket error).
 */
class RtmpConnectionFailureNotifier(
  internal val connectChecker: ConnectChecker,
  private val mainDispatcher: suspend (() -> Unit) -> Unit = { callback -> onMainThread(callback) },
) {
  // Shared by every failure path of one attempt; true once any of them has claimed the
  // notification.
  private val notificationClaimed = AtomicBoolean(false)

  /** Start a new transport attempt, allowing exactly one failure notification. */
  fun beginAttempt() {
    // Must run before each new attempt, or the previous attempt's claim suppresses every later
    // failure.
    notificationClaimed.set(false)
  }

  /**
   * Dispatches the failure to the checker if this attempt has not notified yet.
   *
   * @return true when this caller performed the one notification for this attempt.
   */
  suspend fun notifyOnce(
    reason: String,
    diagnostic: ConnectFailureDiagnostic,
  ): Boolean {
    // The atomic claim picks one winner when paths race, and it is taken before dispatch, so a
    // throwing callback still counts as delivered.
    if (!notificationClaimed.compareAndSet(false, true)) return false
    mainDispatcher {
      // Prefer the diagnostic-aware callback when the checker supports it
      val listener = connectChecker as? ConnectFailureDiagnosticListener
      if (listener != null) {
        listener.onConnectionFailed(reason, diagnostic)
      } else {
        connectChecker.onConnectionFailed(reason)
      }
    }
    return true
  }
}
