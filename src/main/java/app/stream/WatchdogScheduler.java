/*
 * Provides one process-wide delayed-task scheduler on a single daemon thread named DCRelWatch. The
 * executor is created lazily on the first schedule call. If building it throws, the lazy value
 * stays null and every schedule call returns null instead of a Future. The core thread may exit
 * after 30 idle seconds.
 */
package app.stream;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kotlin.Lazy;

import kotlin.LazyKt;
import kotlin.Result;
import kotlin.ResultKt;

public final class WatchdogScheduler implements DelayedTaskScheduler {
    public static final WatchdogScheduler instance = new WatchdogScheduler();
    public static final Lazy executorLazy = LazyKt.lazy(WatchdogScheduler::createExecutor);

    public static Thread newWatchThread(Runnable r) {
        Thread thread = new Thread(r, "DCRelWatch");
        thread.setDaemon(true);
        return thread;
    }

    // Yields null when the executor cannot be created.
    public static ScheduledThreadPoolExecutor createExecutor() {
        Object value;
        Object result;
        // instance is initialized before executorLazy in static order, and the lazy body runs only
        // on first access, so instance is set here.
        WatchdogScheduler watchdogScheduler = instance;
        try {
            Result.Companion companion = Result.Companion;
            result = watchdogScheduler.buildExecutor();
        } catch (Throwable th) {
            Result.Companion companion2 = Result.Companion;
            result = ResultKt.createFailure(th);
        }
        value = result instanceof Result.Failure ? null : result;
        return (ScheduledThreadPoolExecutor) value;
    }

    @Override // app.stream.DelayedTaskScheduler
    public Future schedule(long delayMs, Runnable task) {
        ScheduledThreadPoolExecutor executor = getExecutor();
        if (executor == null) {
            // A null Future means the task was not scheduled, so callers must handle it.
            return null;
        }
        return executor.schedule(task, delayMs, TimeUnit.MILLISECONDS);
    }

    public final ScheduledThreadPoolExecutor getExecutor() {
        return (ScheduledThreadPoolExecutor) executorLazy.getValue();
    }

    public final ScheduledThreadPoolExecutor buildExecutor() {
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, WatchdogScheduler::newWatchThread);
        // Cancelled tasks leave the queue at once instead of waiting out their delay.
        executor.setRemoveOnCancelPolicy(true);
        executor.setKeepAliveTime(30L, TimeUnit.SECONDS);
        // Lets the single core thread exit after 30 idle seconds, and a new thread starts for the
        // next task.
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

}
