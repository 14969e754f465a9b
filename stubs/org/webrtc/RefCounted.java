// Stand-in for WebRTC's org.webrtc.RefCounted (the library is served only as an AAR with native code).
package org.webrtc;

public interface RefCounted {
  void retain();

  void release();
}
