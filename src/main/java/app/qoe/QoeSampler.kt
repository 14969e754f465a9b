/*
 * Measures CPU usage as the change between successive CpuIdleSnapshot reads, run on the given
 * executor. startNewGeneration bumps a counter under the lock and clears the baseline, and
 * computeDelta only touches the baseline while its generation is still current, so callers holding
 * an old generation get null.
 */
package app.qoe

import java.util.concurrent.Executor

class QoeSampler(
    internal val source: CpuStatsReader = CpuIdleReader.INSTANCE,
    private val executor: Executor = CpuSampleExecutor.INSTANCE
) {
    private val lock = Any()
    private var generation: Long = 0L
    private var lastSample: CpuIdleSnapshot? = null

    fun sampleAsync(expectedGeneration: Long?, callback: (Double?) -> Unit) {
        try {
            executor.execute {
                val result = computeDelta(expectedGeneration)
                callback(result)
            }
        } catch (t: Throwable) {
            // If the executor refuses the task, the callback still runs once, with null, on the
            // calling thread.
            callback(null)
        }
    }

    fun startNewGeneration(): Long {
        val current = synchronized(lock) {
            generation += 1
            lastSample = null
            generation
        }
        // Warm up the baseline asynchronously.
        try {
            executor.execute {
                val snapshot = source.read() ?: return@execute
                synchronized(lock) {
                    // The warm-up baseline is stored only if no newer generation began and
                    // computeDelta has not stored one already.
                    if (generation == current && lastSample == null) {
                        lastSample = snapshot
                    }
                }
            }
        } catch (_: Throwable) {
        }
        return current
    }

    fun computeDelta(expectedGeneration: Long?): Double? {
        val gen = expectedGeneration ?: return null
        // The generation is checked before the read and again after it, because source.read runs
        // outside the lock.
        synchronized(lock) {
            if (generation != gen) return null
        }
        val snapshot = source.read()
        synchronized(lock) {
            if (generation != gen) return null
            val previous = lastSample
            // The snapshot becomes the baseline even when it is null, so the first call in a
            // generation returns null but primes the next.
            lastSample = snapshot
            return if (previous == null || snapshot == null) {
                null
            } else {
                computeCpuUsagePercent(previous, snapshot)
            }
        }
    }
}
