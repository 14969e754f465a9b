/*
 * Times a native release and reports when it runs long. runWithRelease builds a ReleaseSession. On
 * creation the session records its start time and schedules one watchdog task per entry in
 * delaysMs. The method then optionally sleeps, runs afterStop and release, and calls finish.
 * finish marks the session released, cancels the pending tasks and logs the wait, release and
 * delay times with a result string. A watchdog task that fires first logs that the release is
 * still running and, when isEnabled allows, the top eight stack frames of the owner thread.
 */
package com.dc.dcsdk

import android.os.SystemClock
import app.stream.Logger
import app.stream.KeyValueListener
import app.stream.LogcatSink
import app.stream.DelayedTaskScheduler
import app.stream.WatchdogScheduler
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/**
 * 记录原生释放的耗时，并在释放迟迟未完成时输出释放线程的堆栈。
 */
internal class NativeReleaseMonitor constructor(
    private val tag: String,
    private val clock: () -> Long = { SystemClock.elapsedRealtime() },
    private val scheduler: DelayedTaskScheduler = WatchdogScheduler.instance,
    private val delaysMs: LongArray = longArrayOf(3_000L, 10_000L),
    private val slowThresholdMs: Long = 1_000L,
    private val isEnabled: () -> Boolean = { Logger.INSTANCE.isLoggable(android.util.Log.DEBUG) },
    private val stackProvider: (Thread) -> Array<StackTraceElement> = { it.stackTrace },
    private val sleeper: (Long) -> Unit = { Thread.sleep(it) },
    private val logger: KeyValueListener = LogcatSink.instance,
) {

    // The calling thread is the one whose stack the watchdog reports. The watchdog timers start
    // before the optional delay, so with the default 3000 and 10000 ms delays, a 5000 ms
    // delayReleaseMs alone triggers the first report. Failures from afterStop and release are
    // caught and only named in the result, and release still runs when afterStop fails.
    fun runWithRelease(
        name: String,
        label: String,
        requestedAtMs: Long,
        delayReleaseMs: Long,
        afterStop: (() -> Unit)?,
        release: () -> Unit,
    ) {
        val session = ReleaseSession(name = name, label = label, requestedAtMs = requestedAtMs)
        var stopFailure: Throwable? = null
        var releaseFailure: Throwable? = null
        try {
            if (delayReleaseMs > 0L) {
                session.delayRelease(delayReleaseMs)
            }
            // The start mark is taken before afterStop, so releaseMs covers afterStop plus
            // release.
            session.markReleaseStart()
            stopFailure = afterStop?.let { runCatching(it).exceptionOrNull() }
        } catch (throwable: Throwable) {
            session.finish(result = describeFailures(null, null))
            throw throwable
        }
        try {
            releaseFailure = runCatching(release).exceptionOrNull()
            session.markReleaseEnd()
        } catch (throwable: Throwable) {
            session.finish(result = describeFailures(stopFailure, releaseFailure))
            throw throwable
        }
        session.finish(result = describeFailures(stopFailure, releaseFailure))
    }

    private inner class ReleaseSession(
        private val name: String,
        private val label: String,
        private val requestedAtMs: Long,
    ) {
        /**
         * finish sets these and watchdog tasks read them on the scheduler's thread, hence the
         * atomics.
         */
        private val released = AtomicBoolean(false)
        private val ownerThread = AtomicReference<Thread?>(Thread.currentThread())
        private val createdAtMs = readClock()
        @Volatile private var releaseStartMs = Long.MIN_VALUE
        @Volatile private var releaseEndMs = Long.MIN_VALUE
        /**
         * Starts at 0, so a session with no delay prints delayMs=0. It becomes null, printed as
         * "n/a", if the clock failed around the sleep.
         */
        @Volatile private var delayReleaseMs: Long? = 0L
        /**
         * Scheduling happens during construction, so every delay counts from createdAtMs. A
         * schedule call that throws is dropped, which means fewer reports rather than a failed
         * release.
         */
        private val futures: List<Future<*>> = delaysMs.toList()
            .mapNotNull { delayMs ->
                runCatching {
                    scheduler.schedule(delayMs) {
                        runQuietly {
                            reportStillRunning()
                        }
                    }
                }.getOrNull()
            }

        private fun reportStillRunning() {
            if (released.get()) {
                return
            }
            val thread = ownerThread.get() ?: return
            logger.onAdded(
                tag,
                "$name native release still running $label " +
                    "elapsedMs=${formatMs(elapsedMs(createdAtMs, readClock()))} thread=${thread.name}",
            )
            if (!isEnabled()) {
                return
            }
            val stack = stackProvider(thread)
            // Capturing the stack can take time, so the session is checked again and the stack is
            // discarded if finish ran meanwhile.
            if (released.get() || ownerThread.get() !== thread) {
                return
            }
            logger.onAdded(
                tag,
                "$name native release stack $label: ${stack.take(8).joinToString(" <- ")}",
            )
        }

        fun markReleaseStart() {
            releaseStartMs = readClock()
        }

        fun markReleaseEnd() {
            releaseEndMs = readClock()
        }

        fun delayRelease(delayMs: Long) {
            runQuietly {
                logger.onRemoved(tag, "$name native release delay begin $label delayMs=$delayMs")
            }
            val startedAt = readClock()
            runQuietly {
                sleeper(delayMs)
            }
            // The recorded value is measured, not copied from delayMs, so a sleeper that throws
            // early records only the time actually slept.
            delayReleaseMs = elapsedMs(startedAt, readClock())
        }

        fun finish(result: String) {
            // This is set before cancelling, so a watchdog task that is already running stops at
            // its next check. cancel(false) does not interrupt that task.
            released.set(true)
            ownerThread.set(null)
            futures.forEach { future ->
                runQuietly {
                    future.cancel(false)
                }
            }
            val releaseMs = elapsedMs(releaseStartMs, releaseEndMs)
            runQuietly {
                logger.onRemoved(
                    tag,
                    "$name native release done $label " +
                        "waitMs=${formatMs(elapsedMs(requestedAtMs, createdAtMs))} " +
                        "releaseMs=${formatMs(releaseMs)} " +
                        "delayMs=${formatMs(delayReleaseMs)} " +
                        "result=$result",
                )
            }
            // releaseMs is null when a mark is missing or the clock failed. Example: start 1000
            // and end 2200 give 1200, which is at least 1000, so the slow line is logged.
            if (releaseMs?.let { value -> value >= slowThresholdMs } == true) {
                runQuietly {
                    logger.onAdded(
                        tag,
                        "$name slow native release $label releaseMs=$releaseMs",
                    )
                }
            }
        }
    }

    // Only simple class names are kept. Example: both steps fail, giving
    // "stop:IllegalStateException,release:IOException"; neither fails, giving "ok".
    private fun describeFailures(stopFailure: Throwable?, releaseFailure: Throwable?): String {
        val parts = listOfNotNull(
            stopFailure?.let { "stop:${it.javaClass.simpleName}" },
            releaseFailure?.let { "release:${it.javaClass.simpleName}" },
        )
        return if (parts.isEmpty()) "ok" else parts.joinToString(separator = ",")
    }

    fun readClock(): Long {
        // Long.MIN_VALUE is the sentinel that elapsedMs treats as a missing time.
        return runCatching { clock() }.getOrDefault(Long.MIN_VALUE)
    }

    private fun elapsedMs(startedAtMs: Long, endedAtMs: Long): Long? {
        if (startedAtMs == Long.MIN_VALUE || endedAtMs == Long.MIN_VALUE) {
            return null
        }
        return endedAtMs - startedAtMs
    }

    private fun formatMs(value: Long?): String = value?.toString() ?: "n/a"

    // Wraps logging, sleeping and cancelling so that bookkeeping errors never replace the outcome
    // of the release itself.
    private fun runQuietly(block: () -> Unit) {
        runCatching(block)
    }

    companion object {
        private val idCounter = AtomicLong(0L)

        /**
         * Starts at 1 and increases by one per call, across all instances.
         */
        fun nextId(): Long = idCounter.incrementAndGet()
    }
}
