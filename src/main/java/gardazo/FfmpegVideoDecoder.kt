/*
 * Adapts a native FFmpeg decode core to the WebRTC VideoDecoder interface. initDecode creates the
 * native handle and stores the callback. decode sends encoded buffers keyed by a microsecond
 * timestamp, and the native core returns decoded planes through the frame sink, which looks up the
 * cached capture time, rotation and qp for that timestamp. Decoding waits for a first key frame.
 * Too many corrupt frames, or any other native error code, makes decode return ERROR. After
 * release closes the handle, decode reports UNINITIALIZED.
 */
package gardazo

import logging.Logger
import org.webrtc.EncodedImage
import org.webrtc.JavaI420Buffer
import org.webrtc.VideoCodecStatus
import org.webrtc.VideoDecoder
import org.webrtc.VideoFrame
import tv.danmaku.ijk.media.player.SellyFfmpegDecodeCore

class FfmpegVideoDecoder(private val codecName: String) : VideoDecoder {

  companion object {
    @JvmStatic
    fun releaseFrame(frame: Long) {
      // Used as the release callback of each wrapped I420 buffer, so the native frame handle is
      // passed back once the buffer is released.
      SellyFfmpegDecodeCore.nativeReleaseFrame(frame)
    }
  }

  private val metadataCache = FrameMetadataCache()
  private val corruptCounter = CorruptFrameCounter()

  private var nativeHandle = 0L
  private var callback: VideoDecoder.Callback? = null
  private var keyFrameSeen = false
  private var decodeStartNs = 0L

  private val frameSink = SellyFfmpegDecodeCore.FrameSink { width, height, yBuffer, yStride,
                                                             uBuffer, uStride, vBuffer, vStride,
                                                             timestampUs, frameHandle ->
    val meta = metadataCache.remove(timestampUs)
    val i420 = JavaI420Buffer.wrap(
      width,
      height,
      yBuffer,
      yStride,
      uBuffer,
      uStride,
      vBuffer,
      vStride,
      Runnable { releaseFrame(frameHandle) }
    )
    val captureTimeNs = meta?.captureTimeNs ?: (timestampUs * 1000L)
    val frame = VideoFrame(i420, meta?.rotation ?: 0, captureTimeNs)
    try {
      // Measured from the latest decode call, so with several frames in flight this reflects the
      // most recent submission.
      val decodeTimeMs = ((System.nanoTime() - decodeStartNs) / 1_000_000L).toInt()
      callback?.onDecodedFrame(frame, decodeTimeMs, meta?.qp)
    } finally {
      // Drops this sink's reference, so a callback that keeps the frame past the call must retain
      // it.
      frame.release()
    }
  }

  override fun decode(frame: EncodedImage?, info: VideoDecoder.DecodeInfo?): VideoCodecStatus {
    if (nativeHandle == 0L || callback == null) return VideoCodecStatus.UNINITIALIZED

    val buffer = frame?.buffer ?: return VideoCodecStatus.ERR_PARAMETER
    val isIdr = frame.frameType == EncodedImage.FrameType.VideoFrameKey

    // Until the first key frame arrives, delta frames return NO_OUTPUT without reaching the native
    // core.
    if (!keyFrameSeen) {
      if (!isIdr) return VideoCodecStatus.NO_OUTPUT
      keyFrameSeen = true
    }

    // Successful decodes never reset the counter, so the limit counts failures since the last key
    // frame.
    if (isIdr) corruptCounter.reset()

    // Converts nanoseconds to microseconds: 5_000_000 ns becomes pts 5000, which is the key the
    // sink later uses to find this metadata.
    val pts = frame.captureTimeNs / 1000L
    metadataCache.put(pts, FrameMetadata(frame.captureTimeNs, frame.rotation, frame.qp))
    decodeStartNs = System.nanoTime()

    // slice shares the bytes but has its own position and limit, so the native call leaves the
    // caller's buffer position unchanged.
    val readOnly = buffer.slice()
    val rc = SellyFfmpegDecodeCore.nativeDecode(nativeHandle, readOnly, readOnly.remaining(), pts)
    when (rc) {
      0 -> return VideoCodecStatus.OK
      -1 -> {
        // A corrupt frame produces no output, so its metadata entry is dropped rather than left in
        // the cache.
        metadataCache.remove(pts)
        // With the default limit of 30, the thirtieth failure since the last key frame returns
        // ERROR, and earlier ones return NO_OUTPUT.
        if (corruptCounter.incrementAndCheck()) {
          Logger.warn("FfmpegVideoDecoder", "consecutive corrupt frames exceeded threshold, requesting decoder reset")
          return VideoCodecStatus.ERROR
        }
        return VideoCodecStatus.NO_OUTPUT
      }
      else -> {
        Logger.warn("FfmpegVideoDecoder", "fatal decode error ($rc), requesting decoder reset")
        return VideoCodecStatus.ERROR
      }
    }
  }

  override fun getImplementationName() = "ffmpeg-avcodec"

  override fun initDecode(
    settings: VideoDecoder.Settings?,
    callback: VideoDecoder.Callback?
  ): VideoCodecStatus {
    if (callback == null) return VideoCodecStatus.ERR_PARAMETER
    if (!SellyFfmpegDecodeCore.isSupported(codecName)) {
      Logger.warn("FfmpegVideoDecoder", "initDecode failed: core unavailable for $codecName")
      return VideoCodecStatus.ERROR
    }
    this.callback = callback
    // Registers the frame sink, which is the only path by which decoded output reaches the
    // callback.
    nativeHandle = SellyFfmpegDecodeCore.nativeCreate(codecName, frameSink)
    if (nativeHandle == 0L) {
      Logger.warn("FfmpegVideoDecoder", "initDecode failed: nativeCreate returned 0 for $codecName")
      // Clearing the callback makes decode return UNINITIALIZED after a failed init.
      this.callback = null
      return VideoCodecStatus.ERROR
    }
    keyFrameSeen = false
    corruptCounter.resetCount()
    return VideoCodecStatus.OK
  }

  override fun release(): VideoCodecStatus {
    metadataCache.clear()
    keyFrameSeen = false
    corruptCounter.resetCount()
    if (nativeHandle != 0L) {
      SellyFfmpegDecodeCore.nativeClose(nativeHandle)
      nativeHandle = 0L
    }
    callback = null
    return VideoCodecStatus.OK
  }
}
