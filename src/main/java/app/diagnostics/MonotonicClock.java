package app.diagnostics;

public final class MonotonicClock {
    public static final MonotonicClock instance = new MonotonicClock();
    // 基于 System.nanoTime 的单调时钟（毫秒），不随系统时间调整而跳变。
    public static final ClockImpl clock = new ClockImpl(MonotonicClock::monotonicMillis, 0L, 2, null);

    public static long monotonicMillis() {
        // Integer division truncates to whole ms. The origin is arbitrary, so only differences
        // mean anything.
        return System.nanoTime() / 1000000;
    }

    public final ClockImpl getClock() {
        return clock;
    }
}
