/*
 * Runs onFire at most once, even across threads, through a compare-and-set on a flag; deliver
 * forwards values to onDeliver only while fire has not yet run.
 */
package app.stream

import java.util.concurrent.atomic.AtomicBoolean

/** Idempotent completion; first call executes, subsequent calls are noop. */
internal class CallbackHandle<T : (Nothing) -> Any?>(
    private val sticky: Boolean = false,
    private val onDeliver: ((T) -> Unit)? = null,
    private val onFire: () -> Unit,
) {
    private val fired = AtomicBoolean(false)

    fun deliver(value: T) {
        if (!fired.get()) onDeliver?.invoke(value)
    }

    fun fire() {
        if (fired.compareAndSet(false, true)) onFire()
    }
}
