/*
 * Marks a degraded-unavailable SDK failure as retryable, keeping the message and the causing
 * exception.
 */
package app.install;

/**
 * 标记为可重试、类别为 [ErrorCategory.DEGRADED_UNAVAILABLE] 的 SDK 异常。
 */
public final class DegradedUnavailableException extends SdkException {
    public DegradedUnavailableException(String message, Exception cause) {
        super(message, cause, true, ErrorCategory.DEGRADED_UNAVAILABLE);
    }
}
