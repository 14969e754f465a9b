/*
 * Offers the FFmpeg decoder for H.264 only when the native core reports h264 support, and lists
 * constrained baseline and constrained high profiles. H.265 and every other name get null.
 */
package gardazo

import org.webrtc.DCH264CodecInfo
import org.webrtc.VideoCodecInfo
import org.webrtc.VideoDecoder
import org.webrtc.VideoDecoderFactory
import tv.danmaku.ijk.media.player.SellyFfmpegDecodeCore

class FfmpegVideoDecoderFactory : VideoDecoderFactory {

  /**
   * Matching goes through uppercase, so "h264" and "H264" both select the decoder.
   */
  override fun createDecoder(info: VideoCodecInfo): VideoDecoder? = when (info.name.uppercase()) {
    "H264" -> if (SellyFfmpegDecodeCore.isSupported("h264")) {
      FfmpegVideoDecoder("h264")
    } else {
      null
    }
    "H265" -> null
    else -> null
  }

  override fun getSupportedCodecs(): Array<VideoCodecInfo> {
    val codecs = mutableListOf<VideoCodecInfo>()
    if (SellyFfmpegDecodeCore.isSupported("h264")) {
      codecs.add(DCH264CodecInfo.constrainedBaseline())
      codecs.add(DCH264CodecInfo.constrainedHigh())
    }
    return codecs.toTypedArray()
  }
}
