/*
 * Takes one process stats snapshot and packages the process CPU percent, or null when the snapshot
 * has no CPU sample, together with memory in MB as interactive device metrics.
 */
package app.qoe;

import app.stream.ProcessStatsSampler;
import app.stream.ProcessUsageSampler;

public final class MetricSnapshotProvider implements DeviceMetricsProvider {

    public static final MetricSnapshotProvider INSTANCE = new MetricSnapshotProvider();

    @Override
    public InteractiveDeviceMetrics current() {
        final ProcessStatsSampler.StatsSourceResult result = ProcessStatsSampler.INSTANCE.captureSnapshot(true);
        final ProcessUsageSampler.Usage cpu = result.getCpu();
        return new InteractiveDeviceMetrics(cpu != null ?
            Double.valueOf(cpu.getProcessPercent()) : null, result.getMemoryMb());
    }
}
