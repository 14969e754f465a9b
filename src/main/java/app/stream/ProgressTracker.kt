/*
 * Flags a counter that stops advancing across successive observations, and classifies the stall by
 * whether a positive value was ever seen.
 */
package app.stream

internal class ProgressTracker(
    private val threshold: Int = 4,
) {
    private var lastValue: Long? = null
    private var consecutiveCount = 0
    private var seenPositive = false

    fun observe(
        qualifiedMs: Int,
        value: Long?,
        capabilityTrusted: Boolean,
    ): StallPhase? {
        // An untrusted capability, a non-positive qualifiedMs or a missing value discards all
        // history.
        if (!capabilityTrusted || qualifiedMs <= 0 || value == null) {
            reset()
            return null
        }

        val previous = lastValue
        lastValue = value
        if (value > 0) seenPositive = true
        // This counts consecutive samples that did not rise, and any increase restarts the count
        // at 0. With threshold 4, the values 5,5,5,5,5 give counts 0 to 4, so the fifth sample
        // returns RUNTIME; all zeros would give INITIALIZATION.
        consecutiveCount = if (previous != null && value <= previous) {
            consecutiveCount + 1
        } else {
            0
        }

        return if (consecutiveCount >= threshold) {
            if (seenPositive) StallPhase.RUNTIME else StallPhase.INITIALIZATION
        } else {
            null
        }
    }

    fun reset() {
        lastValue = null
        consecutiveCount = 0
        seenPositive = false
    }
}
