/*
 * Immutable value pairing an auth failure count with a suspension deadline in milliseconds;
 * equality and hashing cover both fields, so two snapshots match only when count and deadline both
 * agree.
 */
package app.qoe;

/** QoE 鉴权退避状态快照。 */
public final class AuthenticationState {
  public final int failureCount;
  public final long suspendedUntilMs;

  public AuthenticationState(int failureCount, long suspendedUntilMs) {
    this.failureCount = failureCount;
    this.suspendedUntilMs = suspendedUntilMs;
  }

  public final int getFailureCount() {
    return failureCount;
  }

  /**
   * True for any positive count; zero or a negative count both read as no failures.
   */
  public final boolean hasFailures() {
    return failureCount > 0;
  }

  public final long getSuspendedUntilMs() {
    return suspendedUntilMs;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof AuthenticationState)) {
      return false;
    }
    AuthenticationState other = (AuthenticationState) o;
    if (failureCount != other.failureCount) {
      return false;
    }
    return suspendedUntilMs == other.suspendedUntilMs;
  }

  @Override
  public int hashCode() {
    // Combines both fields as count hash times 31 plus deadline hash, consistent with equals.
    return Integer.hashCode(failureCount) * 31 + Long.hashCode(suspendedUntilMs);
  }

  @Override
  public String toString() {
    return "QoeAuthenticationState(failureCount=" + failureCount + ", suspendedUntilMs=" + suspendedUntilMs + ")";
  }
}
