/*
 * Exposes QoE settings and session creation by reading the shared QoeManager on every call, with
 * defaults when it has no value.
 */
package app.qoe;

import java.util.Objects;

import kotlin.jvm.functions.Function0;

/**
 * QoE 配置与采样策略适配。
 */
public final class QoeConfig implements QoeConfigSource {

  public static final QoeConfig INSTANCE = new QoeConfig();

  @Override
  public boolean isEnabled() {
    return QoeManager.INSTANCE.isUploading();
  }

  @Override
  public long getUploadIntervalMs() {
    Long v = QoeManager.INSTANCE.getDroppedCount();
    // Falls back to 5000 when the manager returns null; the next two getters fall back to 0 and
    // 300000.
    return v == null ? 5000L : v.longValue();
  }

  @Override
  public long getMinDelayMs() {
    Long v = QoeManager.INSTANCE.getSentCount();
    return v == null ? 0L : v.longValue();
  }

  @Override
  public long getMaxAgeMs() {
    Long v = QoeManager.INSTANCE.getFailedCount();
    return v == null ? 300000L : v.longValue();
  }

  @Override
  public boolean isSampling() {
    return QoeManager.INSTANCE.isSampling();
  }

  @Override
  public void onChanged(Function0 listener) {
    Objects.requireNonNull(listener, "listener");
    QoeManager.INSTANCE.runOnClient$DCSDK_release(listener);
  }

  @Override
  public MetricSink createSink(QoeSessionParams params) {
    Objects.requireNonNull(params, "params");
    // Returns null when there is no manager snapshot or it creates no session; otherwise the
    // session is wrapped in a DelegatingSink.
    QoeSessionFactory sdk = QoeManager.INSTANCE.getSnapshot$DCSDK_release();
    if (sdk == null) return null;
    Session session = sdk.createSessionIfEnabled(params);
    if (session == null) return null;
    return new DelegatingSink(session);
  }
}
