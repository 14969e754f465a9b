/*
 * Session policy with no storage: probes are always granted, enqueue and reschedule report
 * failure, and claims and attempt queries return null. Inherited defaults make releaseClaim false
 * and auth state null.
 */
package app.qoe;

/**
 * No-op 会话策略。
 *
 * 职责：
 * - 预算、抑制默认允许；状态查询返回 null。
 */
public final class NoOpSessionPolicy implements SessionPolicy {

  public static final NoOpSessionPolicy INSTANCE = new NoOpSessionPolicy();

  @Override
  public boolean acquireAuthProbe(long nowMs, long probeWindowMs) {
    return true;
  }

  @Override
  public boolean rescheduleBatch(String batchId, long nextAttemptMs) {
    return false;
  }

  @Override
  public void deleteBatch(String batchId) {
    // no-op
  }

  @Override
  public StoredQoeBatch claimNextBatch(long nowMs) {
    return null;
  }

  @Override
  public Long earliestAttemptAtMs(long nowMs) {
    return null;
  }

  @Override
  public boolean enqueue(StoredQoeBatch batch) {
    return false;
  }
}
