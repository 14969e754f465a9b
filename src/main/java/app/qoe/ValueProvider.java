/*
 * Supplies the current QoeDeviceInfo on each call.
 */
package app.qoe;

/**
 * 上下文值提供者。
 */
public interface ValueProvider {

  QoeDeviceInfo get();
}
