package app.qoe;

/**
 * QoE 事件记录监听接口。
 */
public interface Listener {

  /**
   * 事件记录回调。
   *
   * @param record 事件记录
   */
  void logRecord(QoeRecord record);
}
