package app.stream

import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * Dispatcher for release work, running on daemon threads named `DCRelease-N`.
 *
 * Thread creation: a [SynchronousQueue] hands each task directly to a worker thread,
 * so concurrent release calls get independent threads instead of queueing behind a
 * busy worker. Idle threads time out after 30s, so the pool shrinks back to zero.
 *
 * Rejected tasks fall back to another dispatcher instead of crashing.
 */
class ReleaseDispatcher(private val executor: Executor) : CoroutineDispatcher() {

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        try {
            executor.execute(block)
        } catch (e: RejectedExecutionException) {
            // Rejection, for example after the executor is shut down, hands the block to Dispatchers.IO
            // so release work is not dropped.
            Dispatchers.IO.dispatch(context, block)
        }
    }

    override fun toString(): String = "ReleaseDispatcher"

    companion object {
        /**
         * Created lazily, so no threads or executor exist until first use.
         */
        val instance: ReleaseDispatcher by lazy {
            ReleaseDispatcher(executor = createExecutor())
        }

        /**
         * Shared by every executor this companion creates, so thread names stay unique.
         */
        private val threadCounter = AtomicInteger(0)

        /** Core=0, max=unlimited, SynchronousQueue, 30s idle timeout. */
        fun createExecutor(): ThreadPoolExecutor = ThreadPoolExecutor(
            0, Int.MAX_VALUE, 30L, TimeUnit.SECONDS,
            SynchronousQueue(),
            { r -> Thread(r, "DCRelease-${threadCounter.incrementAndGet()}").apply { isDaemon = true } }
        )
    }
}
