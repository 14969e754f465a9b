/*
 * Posts delayed callbacks that return closeable handles and exposes an elapsed-time clock.
 */
package app.core;

import kotlin.jvm.functions.Function0;

public interface Scheduler {
    AutoCloseable postDelayed(long delayMs, Function0 callback);

    long elapsedRealtime();
}
