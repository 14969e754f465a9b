/*
 * Runs CPU sampling tasks on at most one daemon thread, in submission order, through a shared pool
 * that drops its thread after 30 seconds idle.
 */
package app.qoe;

import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * CPU 采样专用的后台线程执行器。
 *
 * 职责：
 * - 在单个守护线程上执行采样任务，空闲 30 秒后回收线程
 */
public final class CpuSampleExecutor implements Executor {
  public static final CpuSampleExecutor INSTANCE = new CpuSampleExecutor();

  /**
   * Core size 0 with an unbounded queue means tasks queue instead of adding threads, so one worker
   * runs them in turn; as a daemon it never keeps the process alive.
   */
  public static final ThreadPoolExecutor executor = new ThreadPoolExecutor(
      0,
      1,
      30L,
      TimeUnit.SECONDS,
      new LinkedBlockingQueue<Runnable>(),
      new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
          Thread thread = new Thread(runnable, "DCQoeSystemCpu");
          thread.setDaemon(true);
          return thread;
        }
      });

  @Override
  public void execute(Runnable command) {
    Objects.requireNonNull(command, "command");
    executor.execute(command);
  }
}
