/*
 * Builds decoder telemetry from a decoder sample, preferring the sample's own fields and filling
 * the hardware flag and decoder name from separate fallbacks; also forces a software strategy when
 * asked.
 */
package app.qoe;

import app.stream.DecoderFallbackReason;
import app.stream.VideoDecodeStrategy;
import app.stream.DCVideoDecoderInfo;

import kotlin.text.StringsKt;

/**
 * QoE 样本配置合并器。
 *
 * 显式样本字段优先，缺失时使用兜底值。
 */
public abstract class ConfigMerger {

  public static final VideoDecodeStrategy applyForceSoftware(
      VideoDecodeStrategy observed, boolean forceSoftware) {
    // A null strategy stays null even when software is forced.
    if (observed != null && forceSoftware) return VideoDecodeStrategy.SOFTWARE_ONLY;
    return observed;
  }

  /**
   * 合并显式样本字段与兜底字段。
   *
   * @param sample 解码器样本（可为空）
   * @param decoderInit 兜底的硬件标记（可为空）
   * @param decoderName 兜底的解码器名称（可为空）
   * @return 合并后的解码器字段；全部为空时返回 null
   */
  public static final DecoderTelemetry merge(
      DCVideoDecoderInfo sample,
      Boolean decoderInit,
      String decoderName) {
    // Returns null only when nothing is known; a blank fallback name counts as absent here, yet
    // with a sample or flag present it can still become the merged name.
    if (sample == null
        && decoderInit == null
        && (decoderName == null || StringsKt.isBlank(decoderName))) {
      return null;
    }
    VideoDecodeStrategy strategy = sample == null ? null : sample.getRequestedStrategy();
    Boolean hardware = sample == null ? null : sample.isHardwareDecode();
    // Example: a sample reporting null hardware plus decoderInit TRUE yields hardware TRUE;
    // strategy, fallback reason and error code come only from the sample.
    if (hardware == null) hardware = decoderInit;
    String name = sample == null ? null : sample.getVideoDecoder();
    if (name == null) name = decoderName;
    DecoderFallbackReason reason = sample == null ? null : sample.getFallbackReason();
    Integer error = sample == null ? null : sample.getNativeErrorCode();

    return new DecoderTelemetry(strategy, hardware, name, reason, error);
  }
}
