/*
 * Immutable data for a VOD QoE switch: URL, prepare token, optional duration and position
 * providers, media endpoints and committed frame kinds.
 */
package app.qoe

import app.rtc.stats.RtmpMediaEndpoint

data class VodQoeSwitchDraft(
    val url: String,
    val prepareToken: Long,
    val mediaDurationProvider: (() -> Long?)?,
    val playPositionProvider: (() -> Long)?,
    val mediaEndpoint: RtmpMediaEndpoint?,
    val mediaEvidence: List<RtmpMediaEndpoint>,
    val playbackActive: Boolean,
    val committedFrames: List<MediaFrameKind> = emptyList(),
)
