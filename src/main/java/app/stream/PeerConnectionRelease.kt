/*
 * Runs one asynchronous teardown of a peer connection and publishes the outcome through
 * resultFuture. start launches a coroutine that polls the connection snapshot until it is idle,
 * then runs the disposer callbacks in order. A watchdog on NativeReleaseExecutor races that
 * coroutine with a TIMEOUT result, and whichever completes the future first wins. Started releases
 * are held in the shared activeReleases set.
 */
package app.stream

import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class PeerConnectionRelease(
    private val connection: Semaphore,
    private val disposers: () -> List<ReleaseCallback>,
    private val deadlineOffsetMs: Long,
    private val watchdogMs: Long,
    private val clock: () -> Long,
    private val waitStepMs: Long = 20L,
    val resultFuture: CompletableFuture<NativeReleaseResult> = CompletableFuture()
) {
    /**
     * Set by the first start call, so any later call returns at once.
     */
    private val disposed = AtomicBoolean(false)
    @Volatile
    private var disposedCount: Int = 0

    fun start(scope: CoroutineScope) {
        if (!disposed.compareAndSet(false, true)) return
        activeReleases += this
        // Only a successful result removes this release from activeReleases; FAILED and TIMEOUT
        // results leave it in the set.
        resultFuture.thenAccept { removeIfDone(it) }
        val watchdog = NativeReleaseExecutor.instance.schedule(watchdogMs) { completeOnTimeout() }
        scope.launch {
            val result = try {
                awaitDispose()
            } catch (error: Throwable) {
                NativeReleaseResult(
                    status = ReleaseStatus.FAILED,
                    stage = "release_job",
                    cause = error
                )
            }
            // If the watchdog already completed the future, this call has no effect. cancel(false)
            // stops a pending watchdog without interrupting it.
            resultFuture.complete(result)
            watchdog.cancel(false)
        }
    }

    private fun completeOnTimeout() {
        resultFuture.complete(NativeReleaseResult(ReleaseStatus.TIMEOUT, "watchdog"))
    }

    private fun removeIfDone(result: NativeReleaseResult) {
        if (result.isSuccess) activeReleases -= this
    }

    suspend fun awaitDispose(): NativeReleaseResult {
        val deadline = clock() + deadlineOffsetMs
        var snapshot = connection.snapshot()
        // Polls every waitStepMs. With a 100 ms offset and the default 20 ms step, that is about
        // five checks before a TIMEOUT.
        while (!snapshot.isIdle && snapshot.disposeFailures == 0 && clock() < deadline) {
            delay(waitStepMs)
            snapshot = connection.snapshot()
        }
        if (snapshot.disposeFailures > 0) {
            return NativeReleaseResult(ReleaseStatus.FAILED, "peer_connection_dispose")
        }
        if (!snapshot.isIdle) {
            return NativeReleaseResult(ReleaseStatus.TIMEOUT, "peer_connection_dispose")
        }
        // Reached only when the connection is idle with no dispose failures. The first callback
        // that throws ends the run, and later callbacks are skipped.
        disposers().forEach { callback ->
            try {
                callback.action()
            } catch (error: Throwable) {
                return NativeReleaseResult(ReleaseStatus.FAILED, callback.stage, error)
            }
            disposedCount += 1
        }
        return NativeReleaseResult.Success
    }

    internal companion object {
        private val activeReleases =
            ConcurrentHashMap.newKeySet<PeerConnectionRelease>()
    }
}
