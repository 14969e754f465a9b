/*
 * Tracks a latched flag and reports transitions. The flag is set when signalled active with a
 * positive limit, and cleared on an inactive signal only if it is latched. Disallowed signals
 * change nothing.
 */
package app.stream;

public final class HysteresisLatch {
    public boolean active = false;

    public final boolean update(boolean active, int limit, boolean allowSignal) {
        if (!allowSignal) {
            return false;
        } else if (active) {
            if (limit <= 0) {
                return false;
            } else {
                this.active = true;
                return true;
            }
        } else if (!this.active) {
            return false;
        } else {
            this.active = false;
            return true;
        }
    }
}
