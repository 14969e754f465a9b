package org.webrtc;

import java.util.HashMap;
import java.util.Map;

/** The two H.264 profiles the FFmpeg decoder advertises, with the SDP parameters of RFC 6184. */
public final class DCH264CodecInfo {
  private DCH264CodecInfo() {}

  public static VideoCodecInfo constrainedBaseline() {
    return h264("42e01f");
  }

  public static VideoCodecInfo constrainedHigh() {
    return h264("640c1f");
  }

  private static VideoCodecInfo h264(String profileLevelId) {
    Map<String, String> params = new HashMap<>();
    params.put("level-asymmetry-allowed", "1");
    params.put("packetization-mode", "1");
    params.put("profile-level-id", profileLevelId);
    return new VideoCodecInfo("H264", params);
  }
}
