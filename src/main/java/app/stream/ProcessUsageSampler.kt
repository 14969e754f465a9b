/*
 * Turns process CPU time, two clocks and the available core count into a Usage through one shared
 * sampler, measured over the requested interval in milliseconds.
 */
package app.stream

/**
 * Samples this process's CPU usage from [android.os.Process.getElapsedCpuTime].
 */
object ProcessUsageSampler {
    data class Usage(val processPercent: Double, val cores: Int, val timestampNs: Long)

    private val sampler = SpeedSampler(
        { System.nanoTime() },
        { android.os.SystemClock.elapsedRealtimeNanos() },
        { android.os.Process.getElapsedCpuTime() },
        { Runtime.getRuntime().availableProcessors() }
    )

    fun sampleUsage(intervalMs: Long): Usage {
        return sampler.sampleSpeed(intervalMs)
    }
}
