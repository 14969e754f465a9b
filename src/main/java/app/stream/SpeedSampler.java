package app.stream;

import kotlin.jvm.functions.Function0;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.ranges.RangesKt;

/**
 * Turns growth of a cached-byte counter into a 0..100 rate per unit of parallelism, and reuses
 * recent samples.
 */
public final class SpeedSampler {
    public SpeedStats.SpeedSample lastSample;
    public final Function0 nanoClock;
    public final Function0 microClock;
    public final Function0 cachedBytesSource;
    public final Function0 parallelismSource;
    public long previousBytes;
    public long previousTimeMicros;

    public SpeedSampler(Function0 nanoClock, Function0 microClock, Function0 cachedBytesSource, Function0 parallelismSource) {
        this.nanoClock = nanoClock;
        this.microClock = microClock;
        this.cachedBytesSource = cachedBytesSource;
        this.parallelismSource = parallelismSource;
        // -1 means there is no previous reading, so the first sample always reports 0.
        this.previousBytes = -1L;
        this.previousTimeMicros = -1L;
    }

    // Reuses the last sample while it is younger than minIntervalMillis.
    public final synchronized SpeedStats.SpeedSample sampleSpeed(long minIntervalMillis) {
        Object result;
        long nowNanos = ((Number) this.nanoClock.invoke()).longValue();
        SpeedStats.SpeedSample last = this.lastSample;
        if (last != null) {
            long dtMillis = (nowNanos - last.getTimestampNanos()) / 1000000;
            // A negative age, such as from a clock going backwards, never counts as fresh, so a
            // new sample is taken.
            if (0 <= dtMillis ? dtMillis < minIntervalMillis : false) {
                return last;
            }
        }
        long nowMicros = ((Number) this.microClock.invoke()).longValue();
        Function0 function0 = this.cachedBytesSource;
        try {
            Result.Companion companion = Result.Companion;
            // A throwing cachedBytesSource is caught here and does not propagate out of
            // sampleSpeed.
            result = function0.invoke();
        } catch (Throwable th) {
            Result.Companion companion2 = Result.Companion;
            result = ResultKt.createFailure(th);
        }
        Long fallback = -1L;
        long bytes = ((Number) (result instanceof Result.Failure ? fallback : result)).longValue();
        int parallelism = RangesKt.coerceAtLeast(((Number) this.parallelismSource.invoke()).intValue(), 1);
        long previousTime = this.previousTimeMicros;
        double dt = (nowMicros - previousTime) / 1000000.0d;
        long previous = this.previousBytes;
        // Example: previous 1000 bytes, now 1001, dt 2 s and parallelism 1 give 1 / 2 * 100 = 50.
        // A shrinking count gives 0.
        double rate = (bytes < previous || previous < 0 || previousTime < 0 || dt <= 0.0d) ? 0.0d : ((bytes - previous) / (parallelism * dt)) * 100.0d;
        this.previousBytes = bytes;
        // A negative byte reading clears the stored time, so the next call reports 0 and only the
        // one after can yield a rate.
        this.previousTimeMicros = bytes >= 0 ? nowMicros : -1L;
        SpeedStats.SpeedSample it = new SpeedStats.SpeedSample(RangesKt.coerceIn(rate, 0.0d, 100.0d), parallelism, nowNanos);
        this.lastSample = it;
        return it;
    }

}
