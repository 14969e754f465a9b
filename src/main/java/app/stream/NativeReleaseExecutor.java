/*
 * Runs delayed actions in two steps. A single watchdog thread fires each action after its delay
 * and hands it straight to a cached pool, where the action actually runs. A slow action therefore
 * does not hold up later scheduled ones. All threads are daemons, so they do not keep the JVM
 * alive.
 */
package app.stream;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kotlin.jvm.functions.Function0;

public final class NativeReleaseExecutor {
    public static final NativeReleaseExecutor instance;

    public static final ScheduledThreadPoolExecutor watchdogExecutor;
    public static final ExecutorService callbackExecutor;
    static {
        NativeReleaseExecutor self = new NativeReleaseExecutor();
        instance = self;
        // One core thread, so delays fire in schedule order.
        ScheduledThreadPoolExecutor it = new ScheduledThreadPoolExecutor(1,
                runnable -> {
                    Thread thread = new Thread(runnable, "AcmeNativeReleaseWatchdog");
                    thread.setDaemon(true);
                    return thread;
                });
        // 取消的超时任务立即从队列中移除
        it.setRemoveOnCancelPolicy(true);
        watchdogExecutor = it;
        // The cached pool grows as needed, so concurrent actions do not wait on each other.
        ExecutorService callbackExecutor2 = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "AcmeNativeReleaseCallback");
            thread.setDaemon(true);
            return thread;
        });
        callbackExecutor = callbackExecutor2;
    }

    public final ScheduledFuture schedule(long delayMs, final Function0 action) {
        action.getClass();
        // The returned future covers only the hand-off. Cancelling it before the delay expires
        // prevents the action from running, but it cannot stop an action already passed to the
        // callback pool.
        ScheduledFuture future = watchdogExecutor.schedule(() -> runAsync(action), delayMs, TimeUnit.MILLISECONDS);
        future.getClass();
        return future;
    }

    public static void runAsync(final Function0 block) {
        callbackExecutor.execute(() -> {
            block.invoke();
        });
    }
}
