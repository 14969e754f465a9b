/*
 * Tracks one retry round: start sets the attempt budget, nextAttempt counts attempts up to it, and
 * tryConsume may raise it once. reset clears the round so the getters fall back to zero.
 */
package app.stream

class RetryScheduler {

    private data class Round(
        var attempt: Int,
        var maxAttempts: Int,
        val reconnectIntervalMs: Long,
        val manualSingleAttempt: Boolean,
        val strictSingleAttempt: Boolean,
        var networkRestoreTopUpUsed: Boolean = false,
    )

    private var round: Round? = null

    val isActive: Boolean get() = round != null

    fun reset() {
        round = null
    }

    fun attemptCount(): Int = round?.attempt ?: 0

    fun remainingAttempts(): Int {
        val current = round ?: return 0
        return (current.maxAttempts - current.attempt).coerceAtLeast(0)
    }

    val reconnectIntervalMs: Long
        get() = round?.reconnectIntervalMs ?: 0L

    fun nextAttempt(): Int? {
        val current = round ?: return null
        if (current.attempt >= current.maxAttempts) return null
        ++current.attempt
        return current.attempt
    }

    // Tops up the current round once; a manual single-attempt round only gets one more attempt.
    fun tryConsume(requested: Int = 2): Boolean {
        val current = round ?: return false
        // Strict rounds never extend, and a round extends at most once.
        if (current.strictSingleAttempt || current.networkRestoreTopUpUsed) return false
        val remaining = (current.maxAttempts - current.attempt).coerceAtLeast(0)
        val budget = if (current.manualSingleAttempt) 1 else requested
        // There is no extension when the remaining attempts already meet the budget.
        if (remaining >= budget) return false
        // The new cap is set from the current attempt, not added: at attempt 3 of 3 with requested
        // 2 it becomes 5.
        current.maxAttempts = current.attempt + budget
        current.networkRestoreTopUpUsed = true
        return true
    }

    fun start(policy: VodReconnectPolicy, manual: Boolean, strict: Boolean): Boolean {
        val manualSingle = manual && policy.reconnectCount == 0
        // Manual with zero reconnectCount, or strict, gives exactly one attempt.
        val budget = if (manualSingle || strict) 1 else policy.reconnectCount
        round = Round(
            attempt = 0,
            maxAttempts = budget,
            reconnectIntervalMs = policy.reconnectIntervalMs,
            manualSingleAttempt = manualSingle,
            strictSingleAttempt = strict,
        )
        // With a budget of 0 the round is still stored, so isActive is true while nextAttempt
        // returns null.
        return budget > 0
    }
}
