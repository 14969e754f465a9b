/*
 * Lets callers register tasks against a shared condition. Each observed function is wrapped in a
 * OneShotTask bound to this hub and added to a set backed by ConcurrentHashMap, which allows
 * concurrent adds. The task is scheduled at once if the condition holds at registration time.
 */
package app.install;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.jvm.functions.Function0;

public final class ConditionalObserverHub {

    public final Function0 condition;
    public final Set<OneShotTask> observers;

    public ConditionalObserverHub(Function0 function0) {
        function0.getClass();
        this.condition = function0;
        Set<OneShotTask> newSetFromMap =
                Collections.newSetFromMap(new ConcurrentHashMap());
        newSetFromMap.getClass();
        this.observers = newSetFromMap;
    }

    public final OneShotTask observe(Function0 function0) {
        function0.getClass();
        OneShotTask oneShotTask = new OneShotTask(this, function0);
        this.observers.add(oneShotTask);
        // The task is added to the set before the condition is checked, so it stays registered
        // whether or not it is scheduled now.
        if (((Boolean) this.condition.invoke()).booleanValue()) {
            oneShotTask.schedule();
        }
        return oneShotTask;
    }
}
