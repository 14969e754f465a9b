package app.qoe;

/**
 * 网络类型提供者。
 *
 * 职责：
 * - 提供当前网络类型
 */
public interface NetworkTypeSource {

  /**
   * Returns the connection type at call time.
   */
  ConnectionType getNetworkType();
}
