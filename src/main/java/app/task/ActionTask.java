/*
 * Wraps a Function0 so it can run as an okhttp queue task.
 */
package app.task;

import kotlin.jvm.functions.Function0;

import okhttp3.internal.concurrent.Task;

public final class ActionTask extends Task {
    public final Function0 action;

    @Override
    public long runOnce() {
        this.action.invoke();
        // Returning -1 tells the okhttp task runner not to schedule this task again, so the action
        // runs once.
        return -1L;
    }

    public ActionTask(String str, boolean z, Function0 function0) {
        super(str, z);
        this.action = function0;
    }
}
