/*
 * Runs an action at most once on the main thread, whichever of schedule or scheduleWith gets there
 * first. The task is removed from its hub's observers before the action runs.
 */
package app.install;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.functions.Function0;

import kotlin.Unit;

public final class OneShotTask {
    public final Function0 action;

    // Guards the action so it runs at most once.
    public final AtomicBoolean fired;

    public final ConditionalObserverHub queue;

    public OneShotTask(ConditionalObserverHub queue, Function0 action) {
        this.queue = queue;
        this.action = action;
        this.fired = new AtomicBoolean(false);
    }

    public static final Unit runIfNotFired(OneShotTask task, ConditionalObserverHub hub) {
        // compareAndSet lets exactly one caller through even when both methods were scheduled;
        // later runs do nothing, not even the hub removal.
        if (task.fired.compareAndSet(false, true)) {
            hub.observers.remove(task);
            task.action.invoke();
        }
        return Unit.INSTANCE;
    }

    public static final Unit runIfNotFiredWith(OneShotTask task, ConditionalObserverHub hub, Function0 action) {
        if (task.fired.compareAndSet(false, true)) {
            hub.observers.remove(task);
            action.invoke();
        }
        return Unit.INSTANCE;
    }

    public final void schedule() {
        ConditionalObserverHub hub = this.queue;
        MainThread.runOnMainThread(() -> runIfNotFired(this, hub));
    }

    public final void scheduleWith(Function0 replacement) {
        ConditionalObserverHub hub = this.queue;
        // The replacement runs instead of the stored action, and only if the task has not fired
        // yet.
        MainThread.runOnMainThread(() -> runIfNotFiredWith(this, hub, replacement));
    }
}
