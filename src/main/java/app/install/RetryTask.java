package app.install;

/**
 * One retry attempt that RetryScheduler takes from its supplier and hands to its consumer.
 */
public interface RetryTask {
}
