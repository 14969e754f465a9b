package app.qoe;

/**
 * 错误回调接口。
 *
 * 职责：
 * - 按退出码通知错误
 */
public interface ErrorListener {

  /**
   * Notified with the process exit code.
   */
  void onError(int exitCode);
}
