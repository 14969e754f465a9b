package app.install;

/**
 * Outcome of one operation: Payload, ErrorResult, OperationFailure or NoneValue.
 */
public interface OperationResult {
}
