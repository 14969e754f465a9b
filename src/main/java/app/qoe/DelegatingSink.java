/*
 * Adapts a Session to the MetricSink interface: each call null-checks its arguments, then forwards
 * them unchanged to the matching Session method. QoeConfig.createSink wraps each newly created
 * session in one.
 */
package app.qoe;

import java.util.Map;
import java.util.Objects;

/**
 * Session 的 MetricSink 适配器。
 */
public final class DelegatingSink implements MetricSink {

  public final Session session;

  public DelegatingSink(Session session) {
    // A null session fails here with NullPointerException, so later calls forward without checking
    // it.
    Objects.requireNonNull(session, "session");
    this.session = session;
  }

  @Override
  public void recordEvent(String key, Map<String, Object> data) {
    Objects.requireNonNull(key, "eventKey");
    Objects.requireNonNull(data, "data");
    session.recordEvent(key, data);
  }

  @Override
  public void submitSample(Map<String, Object> data) {
    Objects.requireNonNull(data, "sample");
    session.submitSample(data);
  }

  @Override
  public void flushSample(Map<String, Object> data) {
    Objects.requireNonNull(data, "sample");
    session.flushSample(data);
  }

  @Override
  public void end(String stage, Map<String, Object> data) {
    Objects.requireNonNull(stage, "endStage");
    Objects.requireNonNull(data, "data");
    session.end(stage, data);
  }
}
