/*
 * An IllegalStateException carrying only a message; WakeGate rethrows it unwrapped from its
 * storage calls.
 */
package app.install;

public final class ConcurrentStartException extends IllegalStateException {
    public ConcurrentStartException(String msg) {
        super(msg);
    }
}
