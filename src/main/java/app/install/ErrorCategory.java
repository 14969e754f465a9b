package app.install;

/** Category carried by every {@link SdkException}. */
public enum ErrorCategory {
    CONFIGURATION,
    STORAGE,
    NETWORK_RETRYABLE,
    SERVER_PERMANENT,
    DEGRADED_UNAVAILABLE,
    IDEMPOTENCY_CONFLICT,
}
