/*
 * Reads per-CPU idle time from Linux cpuidle sysfs counters: read parses the online CPU set, sums
 * each CPU's idle-state time files via sumIdleUs, and wraps the map with a monotonic timestamp.
 * Any unreadable CPU or file makes the whole snapshot null rather than partial.
 */
package app.qoe;

import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kotlin.text.Charsets;
import kotlin.text.StringsKt;

/**
 * 基于 cpuidle 状态计数的空闲时间读取器。
 *
 * 职责：
 * - 读取 /sys/devices/system/cpu/cpuN/cpuidle/stateM/time 并累加 idle 时间
 */
public final class CpuIdleReader implements CpuStatsReader {

  public static final CpuIdleReader INSTANCE = new CpuIdleReader();

  @Override
  public CpuIdleSnapshot read() {
    try {
      Set<Integer> cpus = CpuMetricsKtKt.parseCpuSet(readFirstLine(new File("/sys/devices/system/cpu", "online")));
      if (cpus == null) return null;

      Map<Integer, Long> idle = new HashMap<Integer, Long>(cpus.size());
      for (int cpu : cpus) {
        Long cpuIdleUs = sumIdleUs(cpu);
        if (cpuIdleUs == null) return null;
        idle.put(cpu, cpuIdleUs);
      }

      if (idle.isEmpty()) return null;
      // The monotonic clock keeps deltas between two snapshots valid across wall-clock changes.
      return new CpuIdleSnapshot(SystemClock.elapsedRealtimeNanos(), idle);
    } catch (Throwable ignore) {
      return null;
    }
  }

  /**
   * Example: state0/time holding 1200 and state1/time holding 3400 sum to 4600; a missing cpuidle
   * directory, no state entries, or one non-numeric file returns null.
   */
  public final Long sumIdleUs(int cpu) {
    File[] children =
        new File("/sys/devices/system/cpu/cpu" + cpu + "/cpuidle").listFiles(CpuIdleReader::isStateDir);
    if (children == null || children.length == 0) return null;

    long sumIdleUs = 0L;
    for (File state : children) {
      File timeFile = new File(state, "time");
      String line = readFirstLine(timeFile);
      if (line == null) return null;
      Long idleUs = StringsKt.toLongOrNull(line);
      if (idleUs == null) return null;
      sumIdleUs += idleUs;
    }
    return sumIdleUs;
  }

  public static boolean isStateDir(File f) {
    // Case-sensitive prefix match, so only entries whose names start with lowercase state are
    // summed.
    return StringsKt.startsWith(f.getName(), "state", false);
  }

  /**
   * Returns the trimmed first line, or null for an empty file or any read failure; the reader is
   * closed either way.
   */
  public final String readFirstLine(File file) {
    try (BufferedReader reader =
        new BufferedReader(
            new InputStreamReader(new FileInputStream(file), Charsets.UTF_8), 8 * 1024)) {
      String line = reader.readLine();
      return line == null ? null : StringsKt.trim(line).toString();
    } catch (Throwable ignore) {
      return null;
    }
  }
}
