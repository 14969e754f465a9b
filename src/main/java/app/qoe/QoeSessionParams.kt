/*
 * Describes one QoE session. Session type, protocol and role are required; the remaining fields
 * default to null, and networkType defaults to UNKNOWN until a caller supplies it.
 */
package app.qoe

internal data class QoeSessionParams(
    val sessionType: SessionType,
    val protocol: String,
    val role: String,
    val callType: String? = null,
    val roomId: String? = null,
    val userId: String? = null,
    val streamId: String? = null,
    val businessVhost: String? = null,
    val mediaHost: String? = null,
    val targetVideoFps: Int? = null,
    val targetVideoBitrateKbps: Int? = null,
    val targetVideoWidth: Int? = null,
    val targetVideoHeight: Int? = null,
    val targetAudioBitrateKbps: Int? = null,
    val videoCodec: String? = null,
    val audioCodec: String? = null,
    val networkType: ConnectionType = ConnectionType.UNKNOWN,
    val videoDecodeStrategy: String? = null
)
