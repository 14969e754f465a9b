/*
 * Batches Releasable objects queued on the main thread and releases them together in one posted
 * task. Calls from any other thread release immediately. pending and releasing are swapped under
 * lock, so later schedule calls queue into a fresh list.
 */
package app.pool;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class DeferredReleaser extends Releaser {
    public ArrayList pending = new ArrayList();
    public ArrayList releasing = new ArrayList();
    public final Object lock = new Object();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    // Swaps in the pending list and releases everything queued so far.
    public final Runnable releaseTask = new Runnable() {
        @Override
        public void run() {
            synchronized (lock) {
                // Swapping under the lock and releasing outside it lets release() call schedule
                // again; those items go into the new pending list and post a new task.
                ArrayList swap = releasing;
                releasing = pending;
                pending = swap;
            }
            int i = 0;
            int n = releasing.size();
            while (i < n) {
                ((Releaser.Releasable) releasing.get(i)).release();
                i++;
            }
            releasing.clear();
        }
    };

    @Override
    public void schedule(Releaser.Releasable releasable) {
        if (!Releaser.isOnMainThread()) {
            releasable.release();
            return;
        }
        boolean shouldPost = false;
        synchronized (lock) {
            // Duplicates are ignored, so each object is released once per batch.
            if (pending.contains(releasable)) {
                return;
            }
            pending.add(releasable);
            // Only the empty-to-one transition posts the task, so a burst of schedules costs one
            // post.
            shouldPost = (pending.size() == 1);
        }
        if (shouldPost) {
            this.mainHandler.post(releaseTask);
        }
    }

    @Override
    public void cancel(Releaser.Releasable releasable) {
        synchronized (this.lock) {
            // Removing before the task swaps lists prevents the release; after the swap, cancel
            // has no effect.
            this.pending.remove(releasable);
        }
    }
}
