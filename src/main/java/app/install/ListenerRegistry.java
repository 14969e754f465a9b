/*
 * Holds listener state: a copy-on-write list that can be iterated while listeners are added or
 * removed, a sequence counter starting at zero, and a clock function.
 */
package app.install;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import kotlin.jvm.functions.Function0;

public final class ListenerRegistry {
    public final Function0 clock;

    public final CopyOnWriteArrayList listeners;

    public final AtomicLong sequence;

    public ListenerRegistry(Function0 clock) {
        this.clock = clock;
        this.listeners = new CopyOnWriteArrayList();
        this.sequence = new AtomicLong(0L);
    }
}
