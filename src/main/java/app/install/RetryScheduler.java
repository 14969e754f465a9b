/*
 * Drives a self-rescheduling retry loop. reschedule cancels any pending tick, pulls one task from
 * the supplier, hands it to the consumer, then asks the scheduler for another tick 30 seconds
 * later. Each tick is routed through the dispatcher before it calls reschedule again, and the loop
 * ends when the supplier returns null.
 */
package app.install;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import kotlin.Unit;

/**
 * 通用的 retry tick scheduler：
 *   - [taskSupplier] 读下一个 task，没有则停止。
 *   - [taskConsumer] 处理一个 retry 尝试。
 *   - [scheduler] 在延迟后排下一次 tick，[dispatcher] 负责在哪里运行它。
 */
public final class RetryScheduler {
    // 每次处理完后到下一次 tick 的延迟（毫秒）
    private static final long LIVE_ML = 30_000L;

    public ScheduledFuture pendingTask;
    public final Function2 scheduler;
    public final Function0 taskSupplier;
    public final Function1 taskConsumer;
    public final Function1 dispatcher;

    public RetryScheduler(Function2 scheduler, Function0 taskSupplier, Function1 taskConsumer, Function1 dispatcher) {
        this.scheduler = scheduler;
        this.taskSupplier = taskSupplier;
        this.taskConsumer = taskConsumer;
        this.dispatcher = dispatcher;
    }

    public static final Unit runTick(RetryScheduler outer) {
        outer.dispatcher.invoke((Function0) () -> rescheduleNow(outer));
        return Unit.INSTANCE;
    }

    public static final Unit rescheduleNow(RetryScheduler outer) {
        outer.reschedule();
        return Unit.INSTANCE;
    }

    public final void reschedule() {
        Future pending = this.pendingTask;
        if (pending != null) {
            // cancel(false) lets a tick that is already running finish, so an early reschedule
            // replaces the pending tick instead of adding a second one.
            pending.cancel(false);
        }
        // Cleared before the supplier runs, so a null task leaves no pending tick behind.
        this.pendingTask = null;
        RetryTask task = (RetryTask) taskSupplier.invoke();
        if (task == null) {
            return;
        }
        taskConsumer.invoke(task);
        // Example: a task handled at time 0 leads to the next supplier call about 30,000 ms later,
        // unless reschedule is invoked sooner.
        this.pendingTask = (ScheduledFuture) scheduler.invoke(LIVE_ML, (Function0) () -> runTick(this));
    }
}
