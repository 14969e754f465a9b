/*
 * Tracks connection and media state across reconnect cycles and measures how long media stayed
 * stalled. onReconnecting opens a stall interval. markConnected or markFailed closes it and adds
 * it to downtimeMs. takeDowntimeDeltas reports only downtime not yet reported, including any
 * interval still open.
 */
package app.qoe

internal class ConnectionStateTracker {
    var connectionState: String = "CONNECTING"
        private set
    var mediaState: String = "STALLED"
        private set
    var mediaExpected: Boolean = true
        private set
    var reconnectCount: Long = 0L
        private set
    private var stallStartMs: Long? = null
    private var downtimeMs: Long = 0L
    private var reportedDowntimeMs: Long = 0L

    fun reset(expectMedia: Boolean = true) {
        connectionState = "CONNECTING"
        mediaState = "STALLED"
        mediaExpected = expectMedia
        reconnectCount = 0L
        stallStartMs = null
        downtimeMs = 0L
        reportedDowntimeMs = 0L
    }

    fun onReconnecting(nowMs: Long) {
        // Repeated reconnect signals during an attempt are ignored, so reconnectCount and the
        // stall start are not bumped twice.
        if (connectionState == "RECONNECTING" || connectionState == "RECOVERING") {
            return
        }
        reconnectCount += 1
        connectionState = "RECONNECTING"
        mediaState = "STALLED"
        // When no media is expected, no stall is timed, so markConnected later returns null and no
        // downtime accrues.
        if (mediaExpected) {
            stallStartMs = nowMs
        }
    }

    fun onRecovering() {
        if (connectionState == "RECONNECTING") {
            connectionState = "RECOVERING"
        }
    }

    fun markConnected(nowMs: Long): RecoverySnapshot? {
        connectionState = "CONNECTED"
        mediaState = "FLOWING"
        // Returns null when no stall was open, for example on first connect after reset; if stall
        // 1000 and now 3500, recoveryMs is 2500.
        val recoveryMs = stallStartMs?.let { nowMs.minus(it).coerceAtLeast(0L) } ?: return null
        downtimeMs += recoveryMs
        stallStartMs = null
        return RecoverySnapshot(reconnectCount, recoveryMs)
    }

    fun markFailed(nowMs: Long) {
        stallStartMs?.let { downtimeMs += nowMs.minus(it).coerceAtLeast(0L) }
        stallStartMs = null
        connectionState = "FAILED"
        mediaState = "STALLED"
    }

    fun snapshot(): Map<String, Any?> =
        mapOf(
            "connectionState" to connectionState,
            "mediaState" to if (mediaExpected) mediaState else "NO_MEDIA_EXPECTED",
            "connectionGeneration" to reconnectCount,
            "mediaExpected" to mediaExpected
        )

    fun takeDowntimeDeltas(nowMs: Long): Map<String, Long> {
        val activeDowntime = stallStartMs?.let { nowMs.minus(it).coerceAtLeast(0L) }
        val cumulativeDowntime = downtimeMs + orZero(activeDowntime)
        // If 2000 ms is stored plus an open 500 ms stall, the first call returns 2500 and an
        // immediate repeat returns 0; both keys carry the same delta.
        val deltaDowntime = (cumulativeDowntime - reportedDowntimeMs).coerceAtLeast(0L)
        reportedDowntimeMs = cumulativeDowntime
        return mapOf(
            "mediaUnavailableMs" to deltaDowntime,
            "reconnectDowntimeMs" to deltaDowntime
        )
    }

    private fun orZero(value: Long?): Long = value ?: 0L
}
