/*
 * Failed OperationResult that carries the exception behind the failure.
 */
package app.install;

public final class OperationFailure implements OperationResult {
	public final Exception cause;

	public OperationFailure(Exception cause) {
		this.cause = cause;
	}
}
