package app.qoe;

import kotlin.coroutines.Continuation;

/**
 * Clock and delay source that timing code reads through, instead of calling the system clocks
 * directly.
 */
public interface TimeSource {

    long currentTimeMillis();

    /**
     * Time since boot. Use it for durations, because wall-clock time can jump.
     */
    long elapsedRealtime();

    Object delay(long delayMs, Continuation continuation);
}
