package app.qoe;

/**
 * Long 范围校验工具。
 */
public abstract class LongRange {

  /**
   * 校验 Long 是否位于指定范围内。
   *
   * @param value 原始值
   * @param min 最小值
   * @param max 最大值
   * @return 在范围内返回原值，否则返回 null
   */
  public static final Long validateRange(Long value, long min, long max) {
    return rangeOrNull(value, min, max);
  }

  public static final Long rangeOrNull(Long value, long min, long max) {
    if (value == null) return null;
    long v = value;
    if (v < min || v > max) return null;
    return value;
  }
}
