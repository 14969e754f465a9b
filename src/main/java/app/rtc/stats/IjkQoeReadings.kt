/*
 * Holds playback quality readings, each nullable so any one may be absent.
 */
package app.rtc.stats

data class IjkQoeReadings(
    val decodeFps: Double?,
    val tcpSpeedKbps: Int?,
    val audioUnderrunMs: Long?,
    val audioPlayoutLevelSum: Long?,
    val audioPlayoutDurationMs: Long?
)
