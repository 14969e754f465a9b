/*
 * Configuration values, change notification and sink creation for QoE; QoeConfig implements it
 * over QoeManager.
 */
package app.qoe;

import kotlin.jvm.functions.Function0;

/**
 * QoE 配置源（可通过回调驱动配置变更的上下文）。
 */
public interface QoeConfigSource {

  boolean isEnabled();

  long getUploadIntervalMs();

  long getMinDelayMs();

  long getMaxAgeMs();

  boolean isSampling();

  void onChanged(Function0 listener);

  MetricSink createSink(QoeSessionParams params);
}
