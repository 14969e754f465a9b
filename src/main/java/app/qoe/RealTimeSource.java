package app.qoe;

import android.os.SystemClock;

import kotlin.coroutines.Continuation;

import bb.c_2;

import rb.j_2;

import va.v_2;

import vb.v0_2;

public final class RealTimeSource implements TimeSource {

    public static final RealTimeSource INSTANCE = new RealTimeSource();

    @Override
    public Object delay(long delayMs, Continuation continuation) {
        final Object result = v0_2.a(j_2.d(delayMs, 0L), continuation);
        return (result == c_2.e()) ? result : v_2.a;
    }

    @Override
    public long currentTimeMillis() {
        return java.lang.System.currentTimeMillis();
    }

    @Override
    public long elapsedRealtime() {
        // Counts since boot, including deep sleep, and ignores wall-clock changes, so it suits
        // measuring intervals.
        return SystemClock.elapsedRealtime();
    }
}
