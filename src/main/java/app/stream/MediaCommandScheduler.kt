/*
 * Runs media commands one at a time on a background worker and returns a CompletableFuture that
 * completes true only when the work returns normally. schedule can also arm a timer on a shared
 * single-thread daemon scheduler. Whichever of the timer or the work completes the future first
 * decides the result, and the timer is cancelled once the future is done. A rejected submission,
 * an exception from the work and a timeout are all reported to errorHandler through reportError,
 * which swallows any exception the handler throws.
 */
package app.stream

import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

internal class MediaCommandScheduler(
    private val executor: Executor = createExecutor(),
    private val errorHandler: (String, Throwable) -> Unit = { _, _ -> },
) {
    fun schedule(
        owner: String,
        timeoutMs: Long? = null,
        work: () -> Unit,
    ): CompletableFuture<Boolean> {
        val result = CompletableFuture<Boolean>()
        val timeout =
            timeoutMs?.let {
                WHEP_MEDIA_TIMEOUT_EXECUTOR.schedule(
                    { failOnTimeout(result, this, owner) },
                    it,
                    TimeUnit.MILLISECONDS,
                )
            }
        timeout?.let { scheduledTimeout ->
            result.whenComplete { _, _ -> scheduledTimeout.cancel(false) }
        }
        // If the executor rejects the task, for example because its 512-slot queue is full, the
        // error is reported and the future completes false at once.
        try {
            executor.execute { runAndComplete(result, work, this, owner) }
        } catch (throwable: Throwable) {
            reportError(owner, throwable)
            result.complete(false)
        }
        return result
    }

    private fun reportError(
        owner: String,
        throwable: Throwable,
    ) {
        runCatching {
            errorHandler(owner, throwable)
        }
    }

    companion object {
        private val WHEP_MEDIA_TIMEOUT_EXECUTOR: ScheduledThreadPoolExecutor =
            ScheduledThreadPoolExecutor(1) { runnable -> createTimerThread(runnable) }.apply {
                // Cancelled timers are removed from the queue right away rather than waiting there
                // until their delay runs out.
                removeOnCancelPolicy = true
            }

        private fun failOnTimeout(
            result: CompletableFuture<Boolean>,
            scheduler: MediaCommandScheduler,
            owner: String,
        ) {
            // Only the first completion counts, so a timeout is reported only while the work is
            // unfinished; the running work is not interrupted, and its later complete call does
            // nothing.
            if (result.complete(false)) {
                scheduler.reportError(owner, TimeoutException("media command timed out"))
            }
        }

        private fun runAndComplete(
            result: CompletableFuture<Boolean>,
            work: () -> Unit,
            scheduler: MediaCommandScheduler,
            owner: String,
        ) {
            // Skip work whose result was already settled, e.g. by the timeout.
            if (result.isDone) return
            @Suppress("TooGenericExceptionCaught")
            val succeeded =
                try {
                    work()
                    true
                } catch (throwable: Throwable) {
                    scheduler.reportError(owner, throwable)
                    false
                }
            result.complete(succeeded)
        }

        private fun createTimerThread(runnable: Runnable): Thread =
            Thread(runnable, "DCWhepMediaTimer").apply {
                isDaemon = true
            }

        private fun createWorkerThread(runnable: Runnable): Thread =
            Thread(runnable, "DCWhepMedia").apply {
                isDaemon = true
            }

        /**
         * At most one worker thread, which exits after 30 s idle, so queued commands run in
         * submission order.
         */
        private fun createExecutor(): Executor =
            ThreadPoolExecutor(
                0,
                1,
                30000L,
                TimeUnit.MILLISECONDS,
                LinkedBlockingQueue(512),
                { runnable -> createWorkerThread(runnable) },
            )
    }
}
