/*
 * IOException with a fixed message for an unusable cache index.
 */
package app.stream;

import java.io.IOException;

public final class InvalidCacheIndexException extends IOException {
    public InvalidCacheIndexException() {
        super("invalid native cache index");
    }
}
