/*
 * Always throws a StorageException whose message is the prefix followed by the value.
 */
package app.install;

public final class ThrowHelper {
    public static void fail(String message, Object value) {
        throw new StorageException(new StringBuilder(message).append(value).toString(), null, 6);
    }
}
