package app.stream

import android.os.Debug
import android.os.SystemClock
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

object ProcessStatsSampler {
    class StatsSourceResult(
        val cpu: app.stream.ProcessUsageSampler.Usage?,
        val memoryMb: Long?,
        val memorySampledAtNs: Long?
    ) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is StatsSourceResult) return false
            if (cpu != other.cpu) return false
            if (memoryMb != other.memoryMb) return false
            if (memorySampledAtNs != other.memorySampledAtNs) return false
            return true
        }

        override fun hashCode(): Int {
            var result = cpu?.hashCode() ?: 0
            result = 31 * result + (memoryMb?.hashCode() ?: 0)
            result = 31 * result + (memorySampledAtNs?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String {
            return "Snapshot(cpu=$cpu, memoryMb=$memoryMb, memorySampledAtNs=$memorySampledAtNs)"
        }
    }

    /**
     * Resumes with the first update only. If the caller is cancelled, the subscription is
     * closed.
     */
    suspend fun snapshot(): StatsSourceResult = suspendCancellableCoroutine { continuation ->
        val subscription = start { snapshot ->
            if (continuation.isActive) continuation.resume(snapshot)
        }
        continuation.invokeOnCancellation { subscription.close() }
    }

    /**
     * CPU values may be null. Memory stays null unless withMemory is true.
     */
    fun captureSnapshot(withMemory: Boolean = false): StatsSourceResult {
        val cpuSample = cpuSampler.read()
        val memorySample = if (withMemory) memorySampler.read() else null
        return StatsSourceResult(
            cpu = cpuSample?.value,
            memoryMb = memorySample?.value,
            memorySampledAtNs = memorySample?.sampledAtNs
        )
    }

    /**
     * Streams stats updates controlled by the [cpuSampler] cadence. Once the returned handle is
     * closed, the listener receives no further updates.
     */
    fun start(
        onSnapshot: (StatsSourceResult) -> Unit
    ): AutoCloseable {
        val stopped = AtomicBoolean(false)
        val cpuSubscription = AtomicReference<AutoCloseable?>()

        // Each CPU sample opens a new memory subscription, so memory values arrive paired with
        // that CPU sample.
        val cpuHandle = cpuSampler.subscribe { cpuSample ->
            if (stopped.get()) return@subscribe
            val memorySubscription = memorySampler.subscribe { memorySample ->
                if (stopped.get()) return@subscribe
                onSnapshot(
                    StatsSourceResult(
                        cpu = cpuSample.value,
                        memoryMb = memorySample.value,
                        memorySampledAtNs = memorySample.sampledAtNs
                    )
                )
            }
            cpuSubscription.set(memorySubscription)
            // Checked again after publishing the handle. If close ran between the first check and
            // the set, it may have seen no handle, so this path closes it.
            if (stopped.get()) memorySubscription.close()
        }

        return AutoCloseable {
            // Set first, so callbacks already running drop their results before the handles are
            // passed on.
            stopped.set(true)
            cpuHandle.close()
            cpuSubscription.get()?.let { it.close() }
        }
    }

    /**
     * At most one thread, with no core threads, runs both samplers' work one after another. The
     * idle thread ends after 30 s, and as a daemon it never holds the process open.
     */
    private val executor = ThreadPoolExecutor(
        0,
        1,
        30L,
        TimeUnit.SECONDS,
        LinkedBlockingQueue(),
        ThreadFactory { runnable ->
            Thread(runnable, "DCProcessStats").apply { isDaemon = true }
        }
    )

    /**
     * minIntervalNs of 1_000_000_000 is 1 s.
     */
    private val cpuSampler = SampledCache(
        minIntervalNs = 1_000_000_000L,
        clock = { SystemClock.elapsedRealtimeNanos() },
        executor = executor,
        sampler = { ProcessUsageSampler.sampleUsage(intervalMs = 1_000L) }
    )

    private val memorySampler = SampledCache(
        minIntervalNs = 1_000_000_000L,
        clock = { SystemClock.elapsedRealtimeNanos() },
        executor = executor,
        sampler = { readMemoryMb() }
    )

    private fun readMemoryMb(): Long {
        val memoryInfo = Debug.MemoryInfo()
        Debug.getMemoryInfo(memoryInfo)
        // totalPss is in KiB, and integer division truncates: 150_000 / 1024 = 146 MB.
        return memoryInfo.totalPss / 1024L
    }

}
