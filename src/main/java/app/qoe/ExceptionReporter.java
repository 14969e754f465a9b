/*
 * Rate-limits error logs for exceptions caught at QoE entry points, keeping a per-entry counter in
 * a shared concurrent map.
 */
package app.qoe;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import app.stream.Logger;

/**
 * QoE 入口异常隔离上报。
 *
 * 职责：
 * - 按入口名称计数，仅记录前 3 次及之后每 100 次的异常日志。
 * - 本类内部不得 rethrow；若日志失败则吞掉。
 */
public final class ExceptionReporter {

  public static final ExceptionReporter INSTANCE = new ExceptionReporter();

  public static final ConcurrentHashMap<String, AtomicLong> counters = new ConcurrentHashMap<String, AtomicLong>();

  /**
   * 汇报入口异常（不向上抛出，不阻断调用方）。
   *
   * @param entryName 入口名称
   * @param exception 捕获的异常
   */
  public final void report(String entryName, Exception exception) {
    Objects.requireNonNull(entryName, "entryName");
    Objects.requireNonNull(exception, "throwable");
    // putIfAbsent settles a race between two first reports; the loser adopts the winner's counter
    // so no count is lost.
    AtomicLong c = counters.get(entryName);
    if (c == null) {
      c = new AtomicLong();
      AtomicLong prev = counters.putIfAbsent(entryName, c);
      if (prev != null) c = prev;
    }
    long n = c.incrementAndGet();
    // Counts 1 to 3 log, then only multiples of 100: the 4th through 99th are silent, the 100th
    // and 200th log.
    if (n > 3L && n % 100L != 0L) return;
    try {
      Logger.errorWithThrowable(
          "QoeGuard", "QoE 入口异常已隔离（不影响媒体）: " + entryName + " 第 " + n + " 次", exception);
    } catch (Throwable ignore) {
      // 上报失败也不影响主链路。
    }
  }
}
