/*
 * Decides when a buffered sequence has stopped advancing for long enough to act on. start arms the
 * gate and sets an optional hold time. shouldTrigger is fed each sample and disarms the gate when
 * it fires. reset disarms without touching the last timestamp. After a fire, the next wait uses
 * the shorter fast delay until the sequence has kept advancing for stableWindowMs.
 */
package com.dc.dcsdk

class ThrottleGate(private val slowDelayMs: Long = 8000, private val stableWindowMs: Long = 4000) {
    companion object {
        // Rounds up to whole seconds, at least one second.
        fun ceilToSecondMs(ms: Long): Long {
            // For example, 1500 gives 2000, and 0 gives 1000.
            return ((ms + 999) / 1000).coerceAtLeast(1L) * 1000
        }
    }

    private var lastTriggerTime = 0L
    private var fastDelayMs = 4000L
    private var lastSequence = -1L
    private var pendingSince = -1L
    private var armed = false
    private var holdTimeMs = 0L
    private var fastMode = false

    fun start(currentTime: Long, targetHoldTimeMs: Long) {
        lastSequence = -1L
        lastTriggerTime = currentTime
        pendingSince = -1L
        armed = true
        holdTimeMs = targetHoldTimeMs.coerceAtLeast(0L)
    }

    fun enableFastMode() {
        fastMode = true
    }

    // Fires once when the sequence has stayed unchanged while buffered for longer than the current delay.
    fun shouldTrigger(sequence: Long, timestamp: Long, hasBuffered: Boolean): Boolean {
        if (!armed) return false
        // Any change to a positive sequence after the first sample cancels the hold, so the hold
        // only lengthens a stall that happens before the sequence moves.
        if (sequence > 0 && lastSequence != -1L && sequence != lastSequence) {
            holdTimeMs = 0L
        }
        if (!hasBuffered) {
            lastSequence = sequence
            lastTriggerTime = timestamp
            pendingSince = -1L
            return false
        }
        val previousSequence = lastSequence
        // -1 means no sample has been seen yet. A first sample, or a sequence that went backwards,
        // is only recorded.
        if (previousSequence != -1L && sequence >= previousSequence) {
            if (sequence > previousSequence) {
                lastSequence = sequence
                lastTriggerTime = timestamp
                if (pendingSince == -1L) {
                    pendingSince = timestamp
                } else if (fastMode && (timestamp - pendingSince) >= stableWindowMs) {
                    fastMode = false
                }
                return false
            }
            pendingSince = -1L
            val requiredDelay = if (fastMode) fastDelayMs else slowDelayMs
            // For example, in slow mode with holdTimeMs 10000 and the last advance at t=5000, the
            // gate fires at t=15000. If the sequence has moved since start, the hold is 0 and it
            // fires at t=13000.
            val effectiveDelay = maxOf(requiredDelay, holdTimeMs)
            if ((timestamp - lastTriggerTime) >= effectiveDelay) {
                armed = false
                fastMode = true
                return true
            }
            return false
        }
        lastSequence = sequence
        lastTriggerTime = timestamp
        return false
    }

    fun reset() {
        lastSequence = -1L
        pendingSince = -1L
        armed = false
        fastMode = false
        holdTimeMs = 0L
    }

    fun setFastDelayMs(delayMs: Long) {
        fastDelayMs = delayMs
    }
}
