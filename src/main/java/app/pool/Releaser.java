package app.pool;

import android.os.Looper;

/**
 * Defers the release of resources; DeferredReleaser batches them onto the main thread.
 */
public abstract class Releaser {
    public interface Releasable {
        void release();
    }

    public static boolean isOnMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    public abstract void schedule(Releasable releasable);

    public abstract void cancel(Releasable releasable);
}
