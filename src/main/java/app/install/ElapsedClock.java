/*
 * Adds up running time from an injected clock; a startTime of 0 means stopped.
 */
package app.install;

import kotlin.jvm.functions.Function0;

import kotlin.Unit;

public final class ElapsedClock {
    public long startTime;
    public long accumulated;
    public final Function0 clock;
    public final Object lock;

    public ElapsedClock(Function0 clock) {
        clock.getClass();
        this.clock = clock;
        this.lock = new Object();
    }

    public final void pause() {
        synchronized (this.lock) {
            if (this.startTime != 0) {
                // Example: startTime 1000, clock 1500 and accumulated 200 give 700. A second pause
                // adds nothing, because startTime has been reset to 0.
                this.accumulated = (((Number) this.clock.invoke()).longValue() - this.startTime) + this.accumulated;
            }
            this.startTime = 0L;
            Unit unit = Unit.INSTANCE;
        }
    }
}
