/*
 * Base type for poll outcomes; resolveOrNull returns NoValue.INSTANCE as one of them.
 */
package app.install;

public abstract class PollResult {
}
