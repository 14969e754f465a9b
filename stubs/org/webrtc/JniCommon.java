// Stand-in for WebRTC's org.webrtc.JniCommon: no native objects exist here, so there is no reference to drop.
package org.webrtc;

public class JniCommon {
  public static void nativeReleaseRef(long refCountedPointer) {}
}
