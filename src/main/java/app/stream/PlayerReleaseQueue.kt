package app.stream

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Serial queue for player release work: each queued task starts only after the
 * previously queued task has finished.
 */
internal class PlayerReleaseQueue<T : Any>(
    context: CoroutineDispatcher = ReleaseDispatcher.instance,
    private val releaseAction: (T) -> Unit
) {
    /**
     * SupervisorJob keeps one failed task from cancelling the queued tasks after it.
     */
    private val scope = CoroutineScope(context + SupervisorJob())

    private val lock = Any()
    /**
     * Starts already complete, so the first task's join returns at once.
     */
    private var lastJob: Job = CompletableDeferred(Unit)

    /**
     * Enqueue [instance] for serial release. Returns the Job observing this
     * instance's cleanup, or the last queued Job for a null input.
     */
    fun enqueueRelease(
        instance: T?
    ): Job = synchronized(lock) {
        val previous = lastJob
        // Null queues nothing. The caller can still wait on all pending work.
        if (instance == null) return previous

        val launchedJob = scope.launch {
            // A failed or cancelled predecessor never stops this task.
            runCatching { previous.join() }
            runCatching { releaseAction(instance) }
                .onFailure { Logger.warn("PlayerReleaseQueue", "player release task failed: ${it.message}") }
        }
        lastJob = launchedJob
        launchedJob
    }

    /**
     * Enqueue an arbitrary callback on the serial release queue so it runs
     * after every previously queued task has completed.
     */
    fun postRelease(block: () -> Unit): Job = synchronized(lock) {
        val previous = lastJob
        val launchedJob = scope.launch {
            runCatching { previous.join() }
            runCatching { block() }
                .onFailure { Logger.warn("PlayerReleaseQueue", "post-release task failed: ${it.message}") }
        }
        lastJob = launchedJob
        launchedJob
    }

    companion object
}
