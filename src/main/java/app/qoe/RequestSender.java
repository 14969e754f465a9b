package app.qoe;

/**
 * QoE 请求发送接口。
 */
public interface RequestSender {
  /**
   * 发送请求。
   *
   * @param body 请求体
   * @param callback 结果回调
   */
  void send(String body, ResultCallback callback);
}
