package app.stream;

public final class BackoffCalculator {

    public static final BackoffCalculator INSTANCE = new BackoffCalculator();

    public final long computeDelay(int attempt, long baseDelayMs) {
        // Uses a minimum of 1000 ms.
        return computeJitteredDelay(attempt, baseDelayMs, 1000L);
    }

    /**
     * Base curve is (2^(attempt-1)/10 + 2) * 1000 ms: attempt 1 gives 2100 ms, attempt 4 gives
     * 2800 ms.
     */
    public final long computeJitteredDelay(int attempt, long baseDelayMs, long minDelayMs) {

        int safeAttempt = rb.j_2.c(attempt, 1);
        long safeMin = rb.j_2.d(minDelayMs, 0L);
        long safeBase = rb.j_2.d(baseDelayMs, safeMin);

        double pow = Math.pow(2.0, safeAttempt - 1);
        double backoffMs = (pow / 10.0 + 2.0) * 1000.0;
        backoffMs = rb.j_2.i(backoffMs, safeMin, (double) safeBase);

        // Random jitter of +/-200 ms.
        double jitter = (Math.random() - 0.5) * 400.0;
        long delay = (long) (backoffMs + jitter);

        return rb.j_2.d(delay, safeMin);
    }
}
