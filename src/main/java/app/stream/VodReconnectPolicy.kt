/*
 * Holds the reconnect count and interval for VOD playback. The init block rejects out-of-range
 * values with IllegalArgumentException at construction, and copy() goes through the same checks.
 */
package app.stream

/** VOD reconnect policy. */
data class VodReconnectPolicy(
    val reconnectCount: Int = 6,
    val reconnectIntervalMs: Long = 4_000L,
) {
    companion object {}

    init {
        require(reconnectCount in 0 until 31) {
            "reconnectCount must be within 0..30, got $reconnectCount"
        }
        require(reconnectIntervalMs in 3_000L..30_000L) {
            "reconnectIntervalMs must be within 3000..30000ms, got $reconnectIntervalMs"
        }
    }
}
