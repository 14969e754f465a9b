/*
 * Routes each decoder request between two WebRTC decoder factories and merges their codec lists.
 * With the no-argument constructor, H.264 goes to the FFmpeg-backed factory before the software
 * factory.
 */
package gardazo

import org.webrtc.SoftwareVideoDecoderFactory
import org.webrtc.VideoCodecInfo
import org.webrtc.VideoDecoder
import org.webrtc.VideoDecoderFactory

/**
* Combines a primary and a fallback [VideoDecoderFactory]: H.264/H.265 are tried on the
* fallback first, all other codecs on the primary first. Supported codecs of both are merged.
*/
class FallbackVideoDecoderFactory(
  private val primary: VideoDecoderFactory,
  private val fallback: VideoDecoderFactory
) : VideoDecoderFactory {

  constructor() : this(SoftwareVideoDecoderFactory(), FfmpegVideoDecoderFactory())

  override fun createDecoder(info: VideoCodecInfo): VideoDecoder? {
    if (isH264OrH265(info)) {
      // A null from the preferred factory means it cannot take the codec, so the other factory is
      // asked. If both return null, the result is null.
      return fallback.createDecoder(info) ?: primary.createDecoder(info)
    }
    return primary.createDecoder(info) ?: fallback.createDecoder(info)
  }

  override fun getSupportedCodecs(): Array<VideoCodecInfo> {
    val merged = LinkedHashMap<String, VideoCodecInfo>()
    // Primary entries come first, so on a duplicate key the primary's info is kept, and the order
    // is primary entries followed by new fallback ones.
    for (info in primary.supportedCodecs + fallback.supportedCodecs) {
      merged.putIfAbsent(CodecHelper.codecKey(info), info)
    }
    return merged.values.toTypedArray()
  }

  companion object CodecHelper {

    /**
     * The key is the upper-cased name plus the params, so "h264" and "H264" with equal params
     * collapse into one entry.
     */
    fun codecKey(info: VideoCodecInfo) = buildString {
      append(info.name.uppercase())
      append(':')
      append(info.params)
    }

    private fun isH264OrH265(info: VideoCodecInfo): Boolean {
      return info.name.equals("H264", ignoreCase = true) ||
        info.name.equals("H265", ignoreCase = true)
    }
  }
}
