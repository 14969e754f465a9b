/*
 * Wraps a cached asset so that releasing it and running a close callback happen at most once,
 * however many threads call close.
 */
package app.stream;

import java.io.Closeable;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.functions.Function0;

public final class ClosableResource implements Closeable {
    public final CachedAsset resource;
    public final Function0 onClose;
    public final AtomicBoolean closed = new AtomicBoolean(false);

    public CachedAsset getResource() {
        return this.resource;
    }

    public ClosableResource(final CachedAsset resource, final Function0 onClose) {
        resource.getClass();
        onClose.getClass();
        this.resource = resource;
        this.onClose = onClose;
    }

    @Override
    public void close() {

        // Only the first caller flips the flag from false to true, so any later close is a no-op.
        Boolean isClosed = this.closed.compareAndSet(false, true);
        if (!isClosed) {
            return;
        }

        try {
            // The finally block still runs the callback when releaseOnce throws, and the exception
            // then propagates.
            this.resource.releaseOnce();
        } finally {
            this.onClose.invoke();
        }
    }
}
