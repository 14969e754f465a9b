/*
 * Wraps an action, together with a list of items and a handle, so that the action runs at most
 * once even when runOnce is called from several threads at once.
 */
package app.stream;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.functions.Function0;

public final class OneShotAction {
    public final List getItems() {
        return this.items;
    }

    public final DCLogLoss getHandle() {
        return this.handle;
    }
    public final List items;
    public final DCLogLoss handle;
    public final Function0 action;
    public final AtomicBoolean fired;

    public OneShotAction(List items, DCLogLoss handle, Function0 action) {
        this.items = items;
        this.handle = handle;
        this.action = action;
        this.fired = new AtomicBoolean(false);
    }

    public final void runOnce() {
        // compareAndSet lets exactly one caller flip the flag, so later or concurrent calls see
        // true and skip. If the action throws, the flag stays set and the action is not retried.
        if (fired.compareAndSet(false, true)) {
            action.invoke();
        }
    }
}
