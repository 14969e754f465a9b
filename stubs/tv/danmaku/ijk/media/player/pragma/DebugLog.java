// Stand-in for ijkplayer's tv.danmaku.ijk.media.player.pragma.DebugLog.
package tv.danmaku.ijk.media.player.pragma;

import android.util.Log;

public class DebugLog {
  public static void e(String tag, String msg, Throwable tr) {
    Log.e(tag, msg, tr);
  }
}
