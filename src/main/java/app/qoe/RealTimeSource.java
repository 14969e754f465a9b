/*
 * The production TimeSource, backed by System.currentTimeMillis, SystemClock.elapsedRealtime and
 * the kotlinx coroutine delay.
 */
package app.qoe;

import android.os.SystemClock;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.ranges.RangesKt;

import kotlinx.coroutines.DelayKt;

public final class RealTimeSource implements TimeSource {

    public static final RealTimeSource INSTANCE = new RealTimeSource();

    @Override
    public Object delay(long delayMs, Continuation continuation) {
        // Negative delays are clamped to 0. The return value is either COROUTINE_SUSPENDED,
        // meaning the caller must suspend, or Unit when the delay finished without suspending.
        final Object result = DelayKt.delay(RangesKt.coerceAtLeast(delayMs, 0L), continuation);
        return (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) ? result : Unit.INSTANCE;
    }

    @Override
    public long currentTimeMillis() {
        return java.lang.System.currentTimeMillis();
    }

    @Override
    public long elapsedRealtime() {
        return SystemClock.elapsedRealtime();
    }
}
