/*
 * Holds a shared atomic reference count and a volatile closed flag.
 */
package app.install;

import java.util.concurrent.atomic.AtomicInteger;

public final class CounterState {
    public final AtomicInteger refCount = new AtomicInteger(0);
    public volatile boolean closed = false;
}
