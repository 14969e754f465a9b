/*
 * Combines network, player and bitrate-derived sizes into one buffer size, optionally capped by a
 * memory budget. All additions saturate at Long.MAX_VALUE instead of wrapping.
 */
package app.stream;

import kotlin.ranges.RangesKt;

public abstract class BufferMath {
    public static final long computeBufferSize(long networkSize, long memoryBudget, long playerSetting, long systemReserve, long sessionBitrate, long accelerationTarget) {
        long networkSize2 = RangesKt.coerceAtLeast(networkSize, 0L);
        long playerSetting2 = RangesKt.coerceAtLeast(playerSetting, 0L);
        long systemReserve2 = RangesKt.coerceAtLeast(systemReserve, 0L);
        // Takes the smaller of the two positive values, or whichever one is positive. For example,
        // 100 and 60 give 60, while 0 and 60 give 60.
        long player = (playerSetting2 > 0L && systemReserve2 > 0L) ? Math.min(playerSetting2, systemReserve2) : playerSetting2 > 0 ? playerSetting2 : systemReserve2;
        // For example, a bitrate of 1000 with a target of 4000 gives 1000*8000/4000 = 2000. The
        // result is 0 unless both inputs are positive.
        long bitrateBudget = (sessionBitrate > 0L && accelerationTarget > 0L) ? (long) RangesKt.coerceAtMost((((double) sessionBitrate) * 8000.0d) / accelerationTarget, 9.223372036854776E18d) : 0L;
        long total = saturatedAdd(networkSize2, saturatedAdd(player, bitrateBudget));
        // A budget of zero or less means no cap.
        return memoryBudget > 0 ? RangesKt.coerceAtMost(total, memoryBudget) : total;
    }

    public static final long saturatedAdd(long left, long right) {
        // Both operands are non-negative at the call sites above, so the subtraction cannot
        // overflow.
        return right > Long.MAX_VALUE - left ? Long.MAX_VALUE : left + right;
    }
}
