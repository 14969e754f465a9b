/*
 * Contract for running a task after a delay, returning its Future.
 */
package app.stream;

import java.util.concurrent.Future;

public interface DelayedTaskScheduler {
    Future schedule(long j, Runnable runnable);
}
