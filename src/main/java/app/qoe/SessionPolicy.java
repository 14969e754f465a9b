package app.qoe;

public interface SessionPolicy {
    default boolean isBudgetOk(long nowMs, long windowStartMs) {
        return true;
    }

    /**
     * Default routes to isSuppressed, so implementations only need to override one of them.
     */
    default boolean shouldSuppress(String key, long now) {
        return isSuppressed(key, now);
    }

    default void resetAuthState() {
    }

    /**
     * Default gives no backoff state; callers must handle null.
     */
    default AuthenticationState onAuthFailure(long nowMs, long[] backoffMs) {
        return null;
    }

    void markError(String key);

    StoredQoeBatch fetchBatch(long id);

    Long nextSession(long session);

    boolean shouldRetry(StoredQoeBatch batch);

    boolean isSuppressed(String key, long now);

    default AuthenticationState state() {
        return null;
    }
}
