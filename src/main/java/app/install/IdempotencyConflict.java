/*
 * SdkException for a reused idempotency key, with category IDEMPOTENCY_CONFLICT and no cause.
 */
package app.install;

public final class IdempotencyConflict extends SdkException {
    public IdempotencyConflict() {
        super("idempotency key reused with different event payload", null, false, ErrorCategory.IDEMPOTENCY_CONFLICT);
    }
}
