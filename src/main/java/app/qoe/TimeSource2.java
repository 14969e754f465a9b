package app.qoe;

/**
 * 设备指标提供者。
 */
public interface TimeSource2 {

  /**
   * Returns current interactive device metrics.
   */
  InteractiveDeviceMetrics current();
}
