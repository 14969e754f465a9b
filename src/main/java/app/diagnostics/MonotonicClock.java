/*
 * Exposes one shared WindowRateLimiter fed by a monotonic millisecond source.
 */
package app.diagnostics;

public final class MonotonicClock {
    public static final MonotonicClock instance = new MonotonicClock();
    // 基于 System.nanoTime 的单调时钟（毫秒），不随系统时间调整而跳变。
    public static final WindowRateLimiter clock = new WindowRateLimiter(MonotonicClock::monotonicMillis, 5000L);

    public static long monotonicMillis() {
        // Integer division truncates: 3,500,900 ns gives 3 ms.
        return System.nanoTime() / 1000000;
    }

    public final WindowRateLimiter getClock() {
        return clock;
    }
}
