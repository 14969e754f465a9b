/*
 * Contract for reading elapsed and current milliseconds and scheduling a callback.
 */
package app.diagnostics;

import kotlin.jvm.functions.Function0;

public interface TimeSource {
    long getElapsedMillis();

    long getNowMillis();

    void schedule(Function0<kotlin.Unit> function0);
}
