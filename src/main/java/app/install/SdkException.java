/*
 * Base unchecked exception that carries a retryable flag and an ErrorCategory alongside the usual
 * message and cause.
 */
package app.install;

public abstract class SdkException extends RuntimeException {
	public final boolean retryable;
	public final ErrorCategory detail;

	public SdkException(String message, Throwable cause, boolean retryable, ErrorCategory detail) {
		super(message, cause);
		this.retryable = retryable;
		this.detail = detail;
	}
}
