/*
 * Adds the current thread count to a sample map.
 */
package app.qoe;

import java.util.Map;

/**
 * 线程数统计（周期线程数）。
 *
 * 职责：
 * - 将线程数量写入样本字段
 */
public abstract class ThreadStats {

  /**
   * 写入线程数量到样本字段（若 > 0）。
   *
   * @param sample 周期采样字段集合（将被修改）
   */
  public static final void addThreadCount(Map<String, Object> sample) {

    final int totalThreads = ThreadCounter.INSTANCE.countThreads();
    // Zero or negative counts are left out instead of being written.
    if (totalThreads > 0) {
      QoeCustomFields.INSTANCE.putOptionalField(sample, "threadCount", totalThreads);
    }
  }
}
