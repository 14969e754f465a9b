/*
 * Guards one shared state slot under a lock. The slot holds EmptySingleton, SystemClockSource, an
 * SdkHolder with an instance, or a KeyHolder with a failure handle. Callers arriving while the
 * state is EmptySingleton or SystemClockSource are queued. swapState and deliver replace the state
 * and fail the queued callers. A flagged KeyHolder permits a retry once its exponential backoff
 * has elapsed.
 */
package app.install

import com.installplus.sdk.android.InstallPlusSdk

import tasks.CancelHandle

internal class RetryGate(private val onRetry: () -> Unit) {
    /**
     * Uses monotonic milliseconds from nanoTime, so wall-clock changes do not shorten or stretch
     * the backoff.
     */
    private val clock: () -> Long = { System.nanoTime() / NANOS_PER_MILLI }
    val lock: Any = Any()
    var state: SdkComponent = EmptySingleton.INSTANCE
    private val waiters: MutableList<CallbackPair> = mutableListOf()
    var retryPending = false
    var failureCount: Int = 0
    private var lastAttemptMillis: Long = 0

    fun swapState(newState: SdkComponent): List<CallbackPair> = synchronized(lock) {
        // Only failure states stamp the time that the backoff in request measures from.
        if (newState is KeyHolder) lastAttemptMillis = clock()
        state = newState
        val toTrigger: ArrayList<CallbackPair> = ArrayList(waiters)
        waiters.clear()
        toTrigger
    }

    fun resetIfCurrent(sdk: InstallPlusSdk) = synchronized(lock) {
        if ((state as? SdkHolder)?.sdk === sdk) state = EmptySingleton.INSTANCE
        Unit
    }

    fun request(onSuccess: (InstallPlusSdk) -> Unit, onError: (CancelHandle) -> Unit) {
        var shouldRetry = false
        val current = synchronized(lock) {
            val value: SdkComponent = state
            // With failureCount 0 the wait is 1_000 ms and with 3 it is 8_000 ms. From 6 on it
            // would be 64_000 ms, so the 60_000 ms cap applies.
            if (value is KeyHolder && value.flag) {
                // Exponential backoff between retries, capped at one minute.
                if (clock() - lastAttemptMillis >= minOf(1_000L shl failureCount.coerceIn(0, 6), 60_000L)) {
                    failureCount++
                    state = SystemClockSource.INSTANCE
                    retryPending = false
                    waiters += CallbackPair(onSuccess, onError)
                    shouldRetry = true
                }
            } else if (value == EmptySingleton.INSTANCE || value == SystemClockSource.INSTANCE) {
                waiters += CallbackPair(onSuccess, onError)
            }
            value
        }
        // onRetry runs after the lock is released. This caller is already queued and will be
        // answered when the retry finishes.
        if (shouldRetry) {
            onRetry()
            return
        }
        // Callbacks run outside the lock. Queued callers get nothing here.
        when (current) {
            is SdkHolder -> onSuccess(current.sdk)
            is KeyHolder -> onError(current.key)
            else -> Unit
        }
    }

    fun deliver(handle: CancelHandle, flag: Boolean) {
        val pending: List<CallbackPair> = swapState(
            KeyHolder(handle, flag),
        )
        // Each waiter captured by swapState gets the error exactly once, since the list was
        // cleared under the lock.
        pending.forEach { it.onError(handle) }
    }

    fun tryStart(handle: CancelHandle, retry: Boolean, flag: Boolean): Boolean {
        val started = synchronized(lock) {
            // Starting needs a retry request, no start already pending, and the SystemClockSource
            // state that request sets before retrying. Otherwise the handle is delivered as a
            // failure at once.
            val canStart = retry && !retryPending && state == SystemClockSource.INSTANCE
            if (canStart) retryPending = true
            canStart
        }
        if (!started) deliver(handle, flag)
        return started
    }

    /**
     * Settled means the SystemClockSource state or a held SDK instance. Empty and failure states
     * are not settled.
     */
    fun isSettled(): Boolean = synchronized(lock) { state == SystemClockSource.INSTANCE || state is SdkHolder }

    private companion object {
        const val NANOS_PER_MILLI = 1_000_000L
    }
}
