/*
 * Clamps durations to non-negative values and caps them against limits or deadlines.
 */
package app.stream;

import kotlin.ranges.RangesKt;

public abstract class TimeCapUtils {
    public static final boolean isBothAboveThreshold(long a, long b, long thresholdMs, boolean enabledForMode) {
        if (!enabledForMode) return false;
        // With a 1000 ms threshold the limit is 750, so (900, 800) passes and (900, 700) fails;
        // thresholds up to 250 never pass.
        if (thresholdMs <= 250L) return false;
        long limit = thresholdMs - 250L;
        return RangesKt.coerceAtLeast(a, 0L) >= limit && RangesKt.coerceAtLeast(b, 0L) >= limit;
    }

    public static final long capDuration(long durationMs, long capMs) {
        long safe = RangesKt.coerceAtLeast(durationMs, 0L);
        return capMs > 0L ? RangesKt.coerceAtMost(safe, capMs) : safe;
    }

    public static final long capToDeadline(long value, long deadlineMs) {
        long v = RangesKt.coerceAtLeast(value, 0L);
        // Values within 2000 ms of the deadline snap up to it, e.g. 8500 with deadline 10000
        // returns 10000; a non-positive deadline disables this.
        return deadlineMs > 0L && v >= deadlineMs - 2_000L ? deadlineMs : v;
    }

    public static final long capDurationWithMargin(long durationMs, long maxLimitMs, boolean applyMargin) {
        long safe = RangesKt.coerceAtLeast(durationMs, 0L);
        if (maxLimitMs <= 0L) return safe;
        // The margin lowers the cap by 100 ms, e.g. 5000 capped at 3000 gives 2900.
        long limit = applyMargin ? RangesKt.coerceAtLeast(maxLimitMs - 100L, 0L) : maxLimitMs;
        return RangesKt.coerceAtMost(safe, limit);
    }
}
