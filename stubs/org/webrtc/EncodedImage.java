// Stand-in for WebRTC's org.webrtc.EncodedImage: the encoded frame fields a decoder reads.
package org.webrtc;

import java.nio.ByteBuffer;

public class EncodedImage {
  public enum FrameType { VideoFrameKey, VideoFrameDelta }

  public ByteBuffer buffer;
  public long captureTimeNs;
  public FrameType frameType;
  public int rotation;
  public Integer qp;
}
