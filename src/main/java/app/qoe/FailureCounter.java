package app.qoe;

/**
 * 失败计数器。
 *
 * 规则：
 * - 仅对可重试错误计数，不可重试立即重置。
 * - 达到阈值返回 true，并重置计数。
 */
public final class FailureCounter {
    /**
     * Consecutive retryable failures since the last reset or trigger.
     */
    public int count;
    public final int threshold;

    public FailureCounter(int limit) {
        this.threshold = limit;
        if (limit <= 0) {
            throw new IllegalArgumentException("threshold must be positive");
        }
    }

    public final boolean recordFailure(int code) {

        // Negative codes, 502 and 504 count; any other code resets. Example with threshold 3: -1,
        // 502, 504 returns true on the third and clears the count.
        if (code < 0 || code == 502 || code == 504) {
            count++;

            if (count < threshold) {
                return false;
            }
            count = 0;
            return true;
        } else {
            count = 0;
            return false;
        }
    }

    public final void reset() {
        count = 0;
    }
}
