/*
 * Clamps a long to zero from below: -5 becomes 0, 7 stays 7.
 */
package app.stream;

import kotlin.ranges.RangesKt;

public abstract class DurationUtils {

    public static final long clampNonNegative(long j) {
        return RangesKt.coerceAtLeast(j, 0L);
    }
}
