/*
 * One-shot hand-off of a load result between threads. The first offerResult stores its value with
 * a compare-and-set and releases waiters, and later offers return false. awaitResult blocks up to
 * the timeout and returns whatever is stored, which is null if nothing arrived; an interrupt is
 * rethrown unchecked.
 */
package app.stream;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public final class ResultLatch {

    public final AtomicReference<LoadResult> result = new AtomicReference<>(null);
    public final CountDownLatch latch = new CountDownLatch(1);

    public final LoadResult awaitResult(long timeoutMs) {
        try {
            this.latch.await(timeoutMs, TimeUnit.MILLISECONDS);
            return this.result.get();
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    public final boolean offerResult(LoadResult value) {

        if (!this.result.compareAndSet(null, value)) {
            return false;
        }

        this.latch.countDown();
        return true;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
