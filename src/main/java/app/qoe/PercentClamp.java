package app.qoe;

/**
 * 百分比字段归一工具（0..65535）。
 */
public abstract class PercentClamp {

  /**
   * 将百分比字段归一到 UInt16 上限。
   *
   * @param value 原始值
   * @return 归一化后的字段值（<0、NaN 或无穷返回 null，超过上限截断为 65535）
   */
  public static final Integer clamp(Number value) {
    if (value == null) return null;
    double n = value.doubleValue();
    if (Double.isFinite(n) && n < 0) return null;
    if (!Double.isFinite(n)) return null;
    // The cast to int drops the fraction after capping.
    return Integer.valueOf((int) Math.min(n, 65535.0));
  }
}
