/*
 * Runs configuration tasks on one daemon thread named dc-sdk-config, either at once or after a
 * delay, so tasks never overlap. Tasks passed to execute run in submission order. Every task goes
 * through runIsolated, which catches any Throwable and logs a warning, so a failing task does not
 * affect later ones. schedule returns a Cancellable that cancels the pending future without
 * interrupting a task that is already running.
 */
package app.stream;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import kotlin.jvm.functions.Function0;

import kotlin.Result;
import kotlin.ResultKt;

public final class SdkConfigExecutor implements Scheduler {
    public final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(SdkConfigExecutor::newConfigThread);

    public static Thread newConfigThread(Runnable r) {
        Thread thread = new Thread(r, "dc-sdk-config");
        // As a daemon thread, it does not keep the process alive when other threads end.
        thread.setDaemon(true);
        return thread;
    }

    @Override // app.stream.Scheduler
    public Cancellable schedule(long delayMillis, Function0 block) {
        final ScheduledFuture future = this.executor.schedule(() -> {
            runScheduled(this, block);
        }, delayMillis, TimeUnit.MILLISECONDS);
        // Cancellation calls cancel(false): a task that has not started is dropped, and one
        // already running finishes.
        return () -> {
            cancelFuture(future);
        };
    }

    public static void runScheduled(SdkConfigExecutor owner, Function0 block) {
        owner.runIsolated(block);
    }

    public static void cancelFuture(ScheduledFuture future) {
        future.cancel(false);
    }

    @Override // app.stream.Scheduler
    public void execute(final Function0 block) {
        this.executor.execute(() -> {
            runExecuted(this, block);
        });
    }

    public static void runExecuted(SdkConfigExecutor owner, Function0 block) {
        owner.runIsolated(block);
    }

    // A failing task is logged instead of breaking the executor thread.
    public final void runIsolated(Function0 block) {
        Object result;
        try {
            Result.Companion companion = Result.Companion;
            // The block's return value is discarded, so only a thrown failure matters.
            result = block.invoke();
        } catch (Throwable th) {
            Result.Companion companion2 = Result.Companion;
            result = ResultKt.createFailure(th);
        }
        Throwable failure = result instanceof Result.Failure ? ((Result.Failure) result).exception : null;
        if (failure != null) {
            // Only the exception's simple class name and message are logged, not its stack trace.
            Logger.warn("SDKConfig", "config task isolated: " + failure.getClass().getSimpleName() + ": " + failure.getMessage());
        }
    }

}
