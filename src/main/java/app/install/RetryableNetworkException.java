/*
 * Builds a retryable SdkException with the NETWORK_RETRYABLE error category.
 */
package app.install;

public final class RetryableNetworkException extends SdkException {
    public RetryableNetworkException(String str, Exception exc) {
        super(str, exc, true, ErrorCategory.NETWORK_RETRYABLE);
        str.getClass();
    }
}
