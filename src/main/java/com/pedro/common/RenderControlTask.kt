/*
 * Wraps an action as a Runnable that another thread can wait on with a timeout. run records any
 * thrown failure and always releases the latch. await rethrows that failure only when completion
 * came in time.
 */
package com.pedro.common

import com.pedro.common.logging.PedroLog
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

internal class RenderControlTask(
    private val name: String,
    private val action: () -> Unit
) : Runnable {

    private val done = CountDownLatch(1)

    @Volatile
    private var failure: Throwable? = null

    fun await(timeoutMs: Long): Boolean {
        val completed =
            try {
                // A negative timeout becomes zero, so an unfinished task returns false at once.
                done.await(timeoutMs.coerceAtLeast(0L), TimeUnit.MILLISECONDS)
            } catch (_: InterruptedException) {
                // Restores the interrupt flag so callers still see it.
                Thread.currentThread().interrupt()
                false
            }
        if (completed) {
            failure?.let { throw it }
        }
        return completed
    }

    override fun run() {
        try {
            action()
        } catch (t: Throwable) {
            failure = t
            runCatching {
                PedroLog.e(TAG, "render control action '$name' failed", t)
            }
        } finally {
            done.countDown()
        }
    }

    private companion object {
        const val TAG: String = "RenderControlTask"
    }
}
