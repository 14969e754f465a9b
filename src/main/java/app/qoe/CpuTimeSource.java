/*
 * Supplies this process's CPU time in milliseconds and the processor count, with a shared default
 * source backed by the Android Process API.
 */
package app.qoe;

import android.os.Process;

import kotlin.ranges.RangesKt;

/**
 * 系统信息提供者。
 *
 * 职责：
 * - 统一获取进程 CPU 时间与核数
 */
public interface CpuTimeSource {

  Long cpuTimeMs();

  final class CpuTimeHolder {
    public static final CpuTimeHolder INSTANCE = new CpuTimeHolder();

    public static final CpuTimeSource SOURCE =
        new CpuTimeSource() {
          @Override
          public Long cpuTimeMs() {
            try {
              long ms = Process.getElapsedCpuTime();
              return ms;
            } catch (Throwable ignore) {
              // Any failure from the platform call yields null instead of propagating.
              return null;
            }
          }
        };

    public final CpuTimeSource getSource() {
      return SOURCE;
    }

    public final int cpuCount() {
      // Never below 1, so dividing by it cannot hit zero.
      return RangesKt.coerceAtLeast(Runtime.getRuntime().availableProcessors(), 1);
    }
  }
}
