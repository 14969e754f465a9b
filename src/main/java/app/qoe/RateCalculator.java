/*
 * Keeps the previous timestamp and count and turns each new pair into seconds per counted unit.
 */
package app.qoe;

import kotlin.ranges.RangesKt;

/**
 * 比率计算器。
 *
 * 职责：
 * - 维护上一采样点，计算两次增量之比（Δtimestamp / 1000 / Δcount），限制在 0..100。
 */
public final class RateCalculator {
  public Long lastTimestamp;
  public Long lastCount;

  public final Double calculateAverage(Long timestamp, Long count) {
    if (timestamp == null || count == null) return null;
    Long pointTimestamp = this.lastTimestamp;
    Long pointCount = this.lastCount;
    this.lastTimestamp = timestamp;
    this.lastCount = count;

    // The first call after creation or reset only stores the point and returns null. Example: 5000
    // ms and 10 counts later gives 0.5, clamped to 0..100.
    if (pointTimestamp == null || pointCount == null) return null;
    Long deltaTs = timestamp - pointTimestamp;
    Long deltaCount = count - pointCount;
    // A zero count delta returns null before any division by zero.
    if (deltaTs < 0L || deltaCount <= 0L) return null;
    return RangesKt.coerceIn(deltaTs / 1000.0 / (deltaCount), 0.0, 100.0);
  }

  public final void reset() {
    lastTimestamp = null;
    lastCount = null;
  }
}
