/*
 * Runs delayed callbacks on an Android Handler and reads the monotonic clock, so scheduling logic
 * can use the Scheduler interface instead of Android types. postDelayed wraps the callback in a
 * Runnable, posts it, and returns a handle whose close() removes that same Runnable from the
 * Handler.
 */
package app.core;

import android.os.Handler;
import android.os.SystemClock;

import kotlin.jvm.functions.Function0;

/**
 * Scheduler implementation backed by an Android Handler.
 */
public final class HandlerScheduler implements Scheduler {
    public final Handler handler;

    public HandlerScheduler(Handler handler) {
        this.handler = handler;
    }

    public static void invokeFunction(Function0 f) {
        f.invoke();
    }

    public static void removeRunnable(HandlerScheduler self, Runnable r) {
        self.handler.removeCallbacks(r);
    }

    @Override
    public AutoCloseable postDelayed(long delayMs, Function0 callback) {
        // One Runnable instance per call is kept so close() can remove exactly this posting and
        // leave any others in place.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                invokeFunction(callback);
            }
        };
        handler.postDelayed(r, delayMs);
        return new AutoCloseable() {
            @Override
            public void close() {
                // If the Runnable already ran, removeCallbacks finds nothing and closing has no
                // effect.
                removeRunnable(HandlerScheduler.this, r);
            }
        };
    }

    @Override
    public long elapsedRealtime() {
        return SystemClock.elapsedRealtime();
    }
}
