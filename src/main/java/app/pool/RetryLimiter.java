/*
 * Limits attempts: canAttempt is true only while enabled and count is below limit (4 after reset).
 */
package app.pool;

public class RetryLimiter {
    public boolean enabled;
    public int limit;
    public int count;

    public RetryLimiter() {
        reset();
    }

    public void reset() {
        enabled = false;
        limit = 4;
        resetCount();
    }

    public void increment() {
        count++;
    }

    public void resetCount() {
        count = 0;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean canAttempt() {
        // Example: enabled, after four increment calls count is 4, so this returns false.
        return enabled && count < limit;
    }
}
