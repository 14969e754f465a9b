/*
 * Works out active media time from a record's field map and its duration.
 */
package app.qoe;

import java.util.Map;

import kotlin.ranges.RangesKt;

public abstract class MediaTimeUtils {

    // Duration minus the media-unavailable time, clamped to [0, duration].
    public static long computeActiveMs(Map<String, ?> fields, long durationMs) {
        Object unavailableObj = fields.get("mediaUnavailableMs");
        final Number unavailableRaw = (unavailableObj instanceof Number) ? (Number) unavailableObj : null;
        long unavailable = (unavailableRaw != null) ? unavailableRaw.longValue() : 0L;
        // A missing or non-numeric mediaUnavailableMs counts as 0. Duration 10000 with 12000
        // unavailable clamps to 10000 and yields 0. A negative duration narrows the range to [0,
        // 0], so the result is 0.
        unavailable = RangesKt.coerceIn(unavailable, 0L, RangesKt.coerceAtLeast(durationMs, 0L));
        return RangesKt.coerceAtLeast(durationMs - unavailable, 0L);
    }
}
