/*
 * Failed OperationResult carrying the exception that caused the failure.
 */
package app.install;

public final class ErrorResult implements OperationResult {
    public final Exception cause;

    public ErrorResult(Exception cause) {
        this.cause = cause;
    }
}
