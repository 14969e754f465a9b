package app.qoe;

import java.util.Map;

import rb.j_2;

public abstract class MediaTimeUtils {

    // Duration minus the media-unavailable time, clamped to [0, duration].
    public static long computeActiveMs(Map<String, ?> fields, long durationMs) {
        Object unavailableObj = fields.get("mediaUnavailableMs");
        final Number unavailableRaw = (unavailableObj instanceof Number) ? (Number) unavailableObj : null;
        // A missing or non-numeric value counts as zero. Example: duration 1000 with unavailable
        // 1500 gives 0.
        long unavailable = (unavailableRaw != null) ? unavailableRaw.longValue() : 0L;
        unavailable = j_2.l(unavailable, 0L, j_2.d(durationMs, 0L));
        return j_2.d(durationMs - unavailable, 0L);
    }
}
