/*
 * Runs a bounded polling wait that reports whether a step signalled, the condition settled, or
 * time ran out.
 */
package app.install;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public abstract class SdkError {
    // Polls in steps of at most 25 ms until signalled, settled, cancelled or the deadline passes
    public static WaitOutcome await(long timeoutMs, Function1 waitStep, Function0 isSettled, Function0 clock, Function0 isCancelled) {
        long deadline = ((Number) clock.invoke()).longValue() + timeoutMs;
        do {
            long remaining = deadline - ((Number) clock.invoke()).longValue();
            // Cancellation also reports TIMED_OUT. isSettled is checked only after an unsignalled
            // step, so a step runs whenever time remains; for 60 ms the steps ask 25, 25, then
            // about 10.
            if (remaining <= 0L || (Boolean) isCancelled.invoke()) {
                return WaitOutcome.TIMED_OUT;
            }
            if ((Boolean) waitStep.invoke(Math.min(remaining, 25L))) {
                return WaitOutcome.SIGNALLED;
            }
        } while (!(Boolean) isSettled.invoke());
        return WaitOutcome.SETTLED;
    }
}
