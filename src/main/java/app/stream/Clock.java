/*
 * Abstracts a monotonic millisecond clock and an optional preferred rate; the realtime
 * implementation reads Android's elapsed realtime and reports no preferred rate.
 */
package app.stream;

import android.os.SystemClock;

import kotlin.Result;
import kotlin.ResultKt;

public interface Clock {
    long elapsedRealtimeMs();

    Integer getPreferredRate();

    public final class RealtimeClock implements Clock {
        public static final RealtimeClock INSTANCE = new RealtimeClock();

        @Override
        public long elapsedRealtimeMs() {
            Object result;

            try {
                result = SystemClock.elapsedRealtime();
            } catch (Throwable e) {
                result = ResultKt.createFailure(e);
            }

            // Fall back to the nano clock when the elapsed realtime could not be read.
            Object throwable = result;
            // nanoTime has an arbitrary origin, so fallback readings are only comparable with
            // other fallback readings, not with elapsed realtime.
            if (result instanceof Result.Failure) {
                throwable = System.nanoTime() / (long) 1000000;
            }

            return ((Number)throwable).longValue();
        }

        @Override
        public Integer getPreferredRate() {
            return null;
        }
    }
}
