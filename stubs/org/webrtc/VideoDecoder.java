// Stand-in for WebRTC's org.webrtc.VideoDecoder: the decoder interface a decoder factory hands out.
package org.webrtc;

public interface VideoDecoder {
  class Settings {}

  class DecodeInfo {}

  interface Callback {
    void onDecodedFrame(VideoFrame frame, Integer decodeTimeMs, Integer qp);
  }

  VideoCodecStatus initDecode(Settings settings, Callback decodeCallback);

  VideoCodecStatus release();

  VideoCodecStatus decode(EncodedImage frame, DecodeInfo info);

  String getImplementationName();
}
