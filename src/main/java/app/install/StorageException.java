/*
 * Creates SdkException values with the STORAGE category, recoverable only when the boolean
 * constructor passes true.
 */
package app.install;

public final class StorageException extends SdkException {
    public StorageException(String message, Exception cause, int mask) {
        // When mask has the 2 bit set, the cause is dropped; this form is never recoverable.
        super(message, (mask & 2) != 0 ? null : cause, false, ErrorCategory.STORAGE);
    }

    public StorageException(String message) {
        this(message, null, false);
    }

    public StorageException(String message, Exception cause) {
        this(message, cause, false);
    }

    public StorageException(String message, Exception cause, boolean recoverable) {
        super(message, cause, recoverable, ErrorCategory.STORAGE);
    }
}
