/*
 * Answers whether the device can decode a video stream of a given codec and size through Android
 * MediaCodec, using ijkplayer's codec selector and capability check. Only h264 and hevc with
 * positive dimensions are probed; anything else, and any exception, yields UNKNOWN rather than a
 * definite answer.
 */
package app.stream

import tv.danmaku.ijk.media.player.IjkMediaCodecCapability
import tv.danmaku.ijk.media.player.IjkMediaPlayer

internal object VodDecodeCapabilityProbe {
    fun queryDecodeCapability(query: CodecQuery): VodDecodeCapability {
        val videoCodecMime = when (query.codecName()?.lowercase()) {
            "h264" -> "video/avc"
            "hevc" -> "video/hevc"
            else -> return VodDecodeCapability.UNKNOWN
        }
        if (query.width() <= 0 || query.height() <= 0) {
            return VodDecodeCapability.UNKNOWN
        }
        return runCatching {
            // If no codec is selected for the MIME type, no MediaCodec decoder is available for
            // it, so the result is UNSUPPORTED.
            val codecName = IjkMediaPlayer.DefaultMediaCodecSelector.sInstance.onMediaCodecSelect(
                null,
                videoCodecMime,
                0,
                0,
            ) ?: return@runCatching VodDecodeCapability.UNSUPPORTED
            when (
                IjkMediaCodecCapability.check(
                    codecName,
                    videoCodecMime,
                    query.width(),
                    query.height(),
                    query.level(),
                )
            ) {
                // The check's integer result maps 0 to UNSUPPORTED and 1 to SUPPORTED; any other
                // value is treated as unknown.
                0 -> VodDecodeCapability.UNSUPPORTED
                1 -> VodDecodeCapability.SUPPORTED
                else -> VodDecodeCapability.UNKNOWN
            }
        }.getOrElse {
            Logger.warn("VodDecodeCapability", "capability query failed: ${it.message}")
            VodDecodeCapability.UNKNOWN
        }
    }
}
