/*
 * Builds timed waits from small polling steps. pollSignal waits for a signal in slices until a
 * deadline or a stop condition. awaitSignal adds an optional grace poll after a timeout, and
 * awaitWithRetry chains these with up to two further waits. The clock, remaining budget, pause and
 * signal wait are all passed in as functions, so the caller controls timing.
 */
package app.install;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import kotlin.ranges.RangesKt;

public abstract class TimeoutUtils {
    public static final WaitOutcome awaitSignal(long timeoutMs, long enqueueGraceMs, Function0 shouldRetry, Function0 isPending, Function1 signalWait, Function0 waitPauseMs, Function0 nowMs, Function0 timeRemainingMs) {
        Function0 noTimeLeft = () -> hasNoRemaining(timeRemainingMs);
        // The first window is the smaller of timeoutMs and the remaining budget floored at 0; for
        // example, 3000 and 1200 give 1200.
        WaitOutcome initial = pollSignal(Math.min(timeoutMs, RangesKt.coerceAtLeast(((Number) timeRemainingMs.invoke()).longValue(), 0L)), signalWait, waitPauseMs, nowMs, noTimeLeft);
        // The grace poll runs only after a timeout, with grace above 0, budget left and
        // shouldRetry true. It stops early once isPending turns false or the budget runs out.
        if (initial == WaitOutcome.TIMED_OUT && enqueueGraceMs > 0 && !((Boolean) noTimeLeft.invoke()).booleanValue() && ((Boolean) shouldRetry.invoke()).booleanValue()) {
            return pollSignal(Math.min(enqueueGraceMs, ((Number) timeRemainingMs.invoke()).longValue()), signalWait, waitPauseMs, nowMs, () -> canRetry(isPending, noTimeLeft));
        }
        return initial;
    }

    // Waits in slices of at most 500 ms until signalled, the deadline passes or shouldStop holds.
    public static final WaitOutcome pollSignal(long timeoutMs, Function1 signalWait, Function0 waitPauseMs, Function0 nowMs, Function0 shouldStop) {
        // With timeoutMs 1200 and no signal, signalWait gets 500, 500, then roughly the leftover
        // 200 before TIMED_OUT. A timeout of 0 returns TIMED_OUT without waiting.
        long deadline = ((Number) nowMs.invoke()).longValue() + timeoutMs;
        long remainingMs;
        do {
            remainingMs = deadline - ((Number) nowMs.invoke()).longValue();
            if (remainingMs <= 0 || ((Boolean) shouldStop.invoke()).booleanValue()) {
                return WaitOutcome.TIMED_OUT;
            }
            // waitPauseMs runs before every slice, and its result is discarded.
            waitPauseMs.invoke();
        } while (!((Boolean) signalWait.invoke(Math.min(remainingMs, 500L))).booleanValue());
        return WaitOutcome.SIGNALLED;
    }

    public static final PollResult resolveOrNull(int sdkInt, Function0 read, Function1 produce) {
        PollResult resolved = (PollResult) produce.invoke((Function0) () -> invokeSafely(read));
        if (resolved == null) {
            // A null result becomes null at SDK level 29 and above, and NoValue.INSTANCE below it,
            // as at 28.
            return sdkInt >= 29 ? null : NoValue.INSTANCE;
        }
        return resolved;
    }

    public static final boolean awaitWithRetry(long enqueueGraceMs, Function0 timeRemainingMs, Function1 signalWait, Function0 wait, Function0 shouldRetry, Function0 isPending, Function0 waitPause, Function0 shouldInitiateRetry, Function0 newTimeNow) {
        WaitOutcome resolved;
        Function0 isTimeUp = () -> isTimeUp(timeRemainingMs);
        long baseTimestamp = ((Number) newTimeNow.invoke()).longValue();
        WaitOutcome firstPass = SdkError.await(Math.min(2500L, RangesKt.coerceAtLeast(((Number) timeRemainingMs.invoke()).longValue(), 0L)), signalWait, wait, newTimeNow, isTimeUp);
        if (firstPass == WaitOutcome.SETTLED) {
            // The main wait gets what is left of 2500 ms after the first pass; a first pass that
            // settled after 800 ms leaves 1700.
            long remainingMainWait = 2500 - (((Number) newTimeNow.invoke()).longValue() - baseTimestamp);
            resolved = awaitSignal(remainingMainWait, enqueueGraceMs, shouldRetry, isPending, signalWait, waitPause, newTimeNow, timeRemainingMs);
        } else {
            resolved = firstPass;
        }
        // A last wait of at most 2000 ms, also capped by the remaining budget, runs only after a
        // timeout while shouldInitiateRetry holds; a non-null outcome replaces the earlier one.
        if (resolved == WaitOutcome.TIMED_OUT && ((Boolean) shouldInitiateRetry.invoke()).booleanValue()) {
            WaitOutcome retried = SdkError.await(Math.min(2000L, RangesKt.coerceAtLeast(((Number) timeRemainingMs.invoke()).longValue(), 0L)), signalWait, () -> notCondition(shouldInitiateRetry), newTimeNow, isTimeUp);
            if (retried != null) {
                resolved = retried;
            }
        }
        // True means the chain ended timed out; SIGNALLED or any other outcome gives false.
        return resolved == WaitOutcome.TIMED_OUT;
    }

    public static final boolean isTimeUp(Function0 timeRemainingMs) {
        return ((Number) timeRemainingMs.invoke()).longValue() <= 0;
    }

    public static final boolean canRetry(Function0 isPending, Function0 noTimeLeft) {
        return !((Boolean) isPending.invoke()).booleanValue() || ((Boolean) noTimeLeft.invoke()).booleanValue();
    }

    public static final boolean notCondition(Function0 cond) {
        return !((Boolean) cond.invoke()).booleanValue();
    }

    public static final boolean hasNoRemaining(Function0 timeRemainingMs) {
        return ((Number) timeRemainingMs.invoke()).longValue() <= 0;
    }

    // Treats a null result or a runtime failure as false.
    public static final boolean invokeSafely(Function0 read) {
        try {
            Boolean boolResult = (Boolean) read.invoke();
            if (boolResult != null) {
                return boolResult.booleanValue();
            }
        } catch (RuntimeException e) {
        }
        return false;
    }
}
