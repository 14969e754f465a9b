/*
 * Converts a monotonic millisecond clock into a corrected wall-clock time using one stored anchor
 * sample. The clock function and the anchor are static volatile fields, so callers can replace
 * them and other threads see the new value.
 */
package app.install;

import kotlin.jvm.functions.Function0;

/**
 * 可注入的单调时钟（毫秒）；有偏移样本时据此换算出校正后的 wall-clock。
 */
public abstract class ClockSource {
    public static volatile TimeRange anchor;
    public static volatile boolean serverDateSeen;
    public static volatile Function0 clock = ClockSource::monotonicMs;

    public static final long monotonicMs() {
        return System.nanoTime() / 1000000L;
    }

    /** mask 第 1 位置位时 fallbackMs 取当前 wall-clock；无偏移样本时直接返回 fallbackMs。 */
    public static long correctedTimeMillis(long fallbackMs, int mask) {
        if ((mask & 1) != 0) {
            fallbackMs = System.currentTimeMillis();
        }
        long monotonicNow = ((Number) clock.invoke()).longValue();
        TimeRange sample = anchor;
        if (sample == null) {
            return fallbackMs;
        }
        long anchorWallMs = sample.anchorWallMs;
        // Example: an anchor at monotonic 1,000 and wall 50,000, with the clock now at 1,500,
        // gives 1,500 - 1,000 + 50,000 = 50,500.
        return monotonicNow - sample.anchorMonotonicMs + anchorWallMs;
    }
}
