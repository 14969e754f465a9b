// Stand-in for WebRTC's org.webrtc.SoftwareVideoDecoderFactory: its decoders are native libraries that are not here, so it offers none.
package org.webrtc;

public class SoftwareVideoDecoderFactory implements VideoDecoderFactory {
  @Override
  public VideoDecoder createDecoder(VideoCodecInfo info) {
    return null;
  }
}
