/*
 * Write interface for a QoE session's events, samples and end stage; DelegatingSink forwards it to
 * Session.
 */
package app.qoe;

import java.util.Map;

/**
 * 会话事件写入接口。
 */
public interface MetricSink {

  void recordEvent(String eventKey, Map<String, Object> data);

  void submitSample(Map<String, Object> sample);

  void flushSample(Map<String, Object> data);


  void end(String endStage, Map<String, Object> data);
}
