// Stand-in for the RootEncoder fork's com.pedro.rtmp.utils.RtmpLog: there is no RTMP client here to log, so the level is only accepted.
package com.pedro.rtmp.utils;

public final class RtmpLog {
  private RtmpLog() {}

  public static void setLevel(int level) {}
}
