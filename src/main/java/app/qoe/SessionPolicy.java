/*
 * Controls upload batch storage and auth backoff: batches are enqueued, claimed by time,
 * rescheduled or deleted, while auth failures feed a backoff state. Defaults grant every probe and
 * keep no auth state.
 */
package app.qoe;

public interface SessionPolicy {
    default boolean acquireAuthProbe(long nowMs, long probeWindowMs) {
        return true;
    }

    /**
     * Default routes to rescheduleBatch, so implementations only need to override one of them.
     */
    default boolean releaseClaim(String batchId, long nextAttemptMs) {
        return rescheduleBatch(batchId, nextAttemptMs);
    }

    default void resetAuthState() {
    }

    default AuthenticationState recordAuthFailure(long nowMs, long[] backoffsMs) {
        return null;
    }

    void deleteBatch(String batchId);

    StoredQoeBatch claimNextBatch(long nowMs);

    Long earliestAttemptAtMs(long nowMs);

    boolean enqueue(StoredQoeBatch batch);

    boolean rescheduleBatch(String batchId, long nextAttemptMs);

    default AuthenticationState getAuthState() {
        return null;
    }
}
