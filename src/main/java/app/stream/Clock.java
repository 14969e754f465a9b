package app.stream;

import android.os.SystemClock;

import va.i_2;

public interface Clock {
    long elapsedRealtimeMs();

    Integer getPreferredRate();

    /**
     * Clock backed by SystemClock.elapsedRealtime, with no preferred rate.
     */
    public final class RealtimeClock implements Clock {
        public static final RealtimeClock INSTANCE = new RealtimeClock();

        @Override
        public long elapsedRealtimeMs() {
            Object result;

            try {
                result = i_2.b(SystemClock.elapsedRealtime());
            } catch (Throwable e) {
                result = i_2.b(va.j_2.a(e));
            }

            // Fall back to the nano clock when the elapsed realtime could not be read.
            Object throwable = result;
            if (i_2.d(result) != null) {
                // The nano clock has its own origin, so these values cannot be compared with
                // elapsedRealtime readings.
                throwable = System.nanoTime() / (long) 1000000;
            }

            return ((Number)throwable).longValue();
        }

        @Override
        public Integer getPreferredRate() {
            // This clock never states a preferred rate.
            return null;
        }
    }
}
