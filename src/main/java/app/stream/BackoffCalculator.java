/*
 * Computes a retry delay that grows with the attempt number as (2^(attempt-1)/10 + 2) seconds,
 * clamped between a minimum and the base delay, plus up to 200 ms of random jitter either way.
 */
package app.stream;

import kotlin.ranges.RangesKt;

public final class BackoffCalculator {

    public static final BackoffCalculator INSTANCE = new BackoffCalculator();

    public final long computeDelay(int attempt, long baseDelayMs) {
        return computeJitteredDelay(attempt, baseDelayMs, 1000L);
    }

    public final long computeJitteredDelay(int attempt, long baseDelayMs, long minDelayMs) {

        int safeAttempt = RangesKt.coerceAtLeast(attempt, 1);
        long safeMin = RangesKt.coerceAtLeast(minDelayMs, 0L);
        // Raising the base to at least the minimum keeps the clamp range valid.
        long safeBase = RangesKt.coerceAtLeast(baseDelayMs, safeMin);

        double pow = Math.pow(2.0, safeAttempt - 1);
        // Example: attempt 1 gives 2100 ms and attempt 5 gives 3600 ms; with base 3000 and min
        // 1000, attempt 5 is clamped to 3000 before jitter.
        double backoffMs = (pow / 10.0 + 2.0) * 1000.0;
        backoffMs = RangesKt.coerceIn(backoffMs, safeMin, (double) safeBase);

        // Random jitter of +/-200 ms.
        double jitter = (Math.random() - 0.5) * 400.0;
        long delay = (long) (backoffMs + jitter);

        return RangesKt.coerceAtLeast(delay, safeMin);
    }
}
