package gardazo

/**
 * Per-frame capture time, rotation and optional qp, carried across decoding.
 */
data class FrameMetadata(val captureTimeNs: Long, val rotation: Int, val qp: Int?)
