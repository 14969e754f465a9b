package app.stream;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.LockSupport;

public final class AcquireGate {

    // Sign bit marks the gate as closed; the lower bits count active holders
    private static final long CLOSED = Long.MIN_VALUE;
    public final AtomicLong state = new AtomicLong(0L);

    public static long withCloseFlag(long l) {
        return l | CLOSED;
    }

    public final boolean tryEnter() {
        long current;
        do {
            current = state.get();
            // A negative state means the close flag is set, so no new holder may enter.
            if (current < 0) {
                return false;
            }
        } while (!state.compareAndSet(current, 1 + current));
        return true;
    }

    public final void leave() {
        state.decrementAndGet();
    }

    /**
     * Resets only a fully drained closed gate to 0. The compare-and-set leaves an open gate
     * unchanged.
     */
    public final void reopen() {
        if (state.get() == CLOSED || state.get() >= 0) {
            state.compareAndSet(CLOSED, 0L);
        } else {
            throw new IllegalStateException("Check failed.");
        }
    }

    // Closes the gate and waits until every holder has left
    public final void closeAndDrain() {
        state.getAndUpdate(AcquireGate::withCloseFlag);
        // Holders still count down after closing; the loop ends once only the flag remains.
        while (state.get() != CLOSED) {
            LockSupport.parkNanos(100000L);
        }
    }
}
