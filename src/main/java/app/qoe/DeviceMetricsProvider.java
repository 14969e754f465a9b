/*
 * Supplies the current interactive device metrics snapshot on each call.
 */
package app.qoe;

/**
 * 设备指标提供者。
 */
public interface DeviceMetricsProvider {

  InteractiveDeviceMetrics current();
}
