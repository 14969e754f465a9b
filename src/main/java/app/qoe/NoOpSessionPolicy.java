package app.qoe;

/**
 * No-op 会话策略。
 *
 * 职责：
 * - 预算、抑制默认允许；状态查询返回 null。
 */
public final class NoOpSessionPolicy implements SessionPolicy {

  /**
   * Shared stateless instance; every check allows, nothing is stored, and lookups return null, so
   * callers must accept null batches and sessions.
   */
  public static final NoOpSessionPolicy INSTANCE = new NoOpSessionPolicy();

  @Override
  public boolean isBudgetOk(long nowMs, long windowStartMs) {
    return true;
  }

  @Override
  public boolean isSuppressed(String key, long nowMs) {
    return false;
  }

  @Override
  public void markError(String key) {
    // no-op
  }

  @Override
  public StoredQoeBatch fetchBatch(long batchId) {
    return null;
  }

  @Override
  public Long nextSession(long sessionId) {
    return null;
  }

  @Override
  public boolean shouldRetry(StoredQoeBatch batch) {
    return false;
  }
}
