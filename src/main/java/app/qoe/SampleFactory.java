/*
 * Looks up a process exit record for a pid since a given time; the shared default factory has no
 * data and always returns null.
 */
package app.qoe;

/**
 * 进程退出信息工厂。
 *
 * 职责：
 * - 按退出码与时间戳生成 QoeProcessExit；默认实现返回 null
 */
public interface SampleFactory {

  QoeProcessExit findExitReason(int pid, long sinceMs);

  final class SampleFactoryHolder {
    public static final SampleFactoryHolder INSTANCE = new SampleFactoryHolder();

    public static final SampleFactory FACTORY =
        new SampleFactory() {
          @Override
          public QoeProcessExit findExitReason(int pid, long sinceMs) {
            return null;
          }
        };

    public final SampleFactory getFactory() {
      return FACTORY;
    }
  }
}
