/*
 * Declares immediate task execution, plus delayed scheduling that returns a Cancellable.
 */
package app.stream;

import kotlin.jvm.functions.Function0;

public interface Scheduler {
   void execute(Function0<kotlin.Unit> task);
   Cancellable schedule(long delayMs, Function0<kotlin.Unit> task);
}
