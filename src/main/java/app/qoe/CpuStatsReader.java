/*
 * Source of CPU idle snapshots, implemented by the sysfs-based CpuIdleReader.
 */
package app.qoe;

public interface CpuStatsReader {
  CpuIdleSnapshot read();
}
