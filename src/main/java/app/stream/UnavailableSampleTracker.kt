/*
 * Tracks whether a source is available from a stream of samples, using hysteresis. A visible
 * sample makes it available at once, while unavailable samples must repeat before it counts as
 * lost. onSample reports only changes of state, and the two reset methods clear the miss counter
 * or the whole state.
 */
package app.stream

class UnavailableSampleTracker(
    private val unavailableSampleCount: Int = 2
) {
    private var available = true
    private var consecutiveMisses = 0

    init {
        require(unavailableSampleCount > 0) { "unavailableSampleCount must be positive" }
    }

    val isAvailable: Boolean
        get() = available

    /**
     * Returns true on a change to available, false on a change to unavailable, and null otherwise.
     * A sample that is neither visible nor unavailable leaves the counter as it is. With
     * requiredUnavailableSamples 2, the first miss returns null, the second returns false, and the
     * third returns null again.
     */
    fun onSample(
        unavailable: Boolean,
        visible: Boolean,
        requiredUnavailableSamples: Int
    ): Boolean? {
        require(requiredUnavailableSamples > 0) { "requiredUnavailableSamples must be positive" }
        if (visible) {
            consecutiveMisses = 0
            return if (!available) {
                available = true
                true
            } else {
                null
            }
        }
        if (!unavailable) return null
        consecutiveMisses++
        return if (available && consecutiveMisses >= requiredUnavailableSamples) {
            available = false
            false
        } else {
            null
        }
    }

    fun resetMisses() {
        consecutiveMisses = 0
    }

    fun reset() {
        available = true
        consecutiveMisses = 0
    }

    companion object {
    }
}
