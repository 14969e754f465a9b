// Stand-in for ijkplayer's tv.danmaku.ijk.media.player.IjkMediaPlayer (with the fork's buffering, first-frame, QoE and native-log members): no media is decoded; a data source and prepareAsync lead to the prepared callback and, once started, the first-frame info; stop, reset and release end them.
package tv.danmaku.ijk.media.player;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Handler;
import android.os.Looper;
import java.io.IOException;

public class IjkMediaPlayer implements IMediaPlayer {
  public static final int OPT_CATEGORY_FORMAT = 1;
  public static final int OPT_CATEGORY_PLAYER = 4;

  public interface NativeLogListener {
    void onLog(int priority, String tag, String text);
  }

  private static volatile boolean libLoaded;

  private final Handler handler =
      new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
  private String dataSource;
  private boolean prepared;
  private boolean playing;
  private boolean startOnPrepared = true;
  private boolean firstFrameRendered;
  private OnPreparedListener onPreparedListener;
  private OnInfoListener onInfoListener;

  /** Loads ijkplayer's native libraries; they are not on this machine, so this throws UnsatisfiedLinkError. */
  public static void loadLibrariesOnce(IjkLibLoader libLoader) {
    synchronized (IjkMediaPlayer.class) {
      if (libLoaded) return;
      IjkLibLoader loader = libLoader != null ? libLoader : System::loadLibrary;
      loader.loadLibrary("ijkffmpeg");
      loader.loadLibrary("ijksdl");
      loader.loadLibrary("ijkplayer");
      libLoaded = true;
    }
  }

  public static void native_setLogLevel(int level) {}

  /** No native side writes log lines here, so the listener is only accepted. */
  public static void setNativeLogListener(NativeLogListener listener, int minPriority) {}

  public void setOnPreparedListener(OnPreparedListener listener) {
    onPreparedListener = listener;
  }

  public void setOnInfoListener(OnInfoListener listener) {
    onInfoListener = listener;
  }

  public void setOption(int category, String name, long value) {
    if (category == OPT_CATEGORY_PLAYER && "start-on-prepared".equals(name)) startOnPrepared = value != 0;
  }

  public void setOption(int category, String name, String value) {}

  public void setDataSource(String path) throws IOException {
    if (dataSource != null) throw new IllegalStateException("setDataSource in a non-idle state");
    dataSource = path;
  }

  public String getDataSource() {
    return dataSource;
  }

  public void prepareAsync() {
    if (dataSource == null) throw new IllegalStateException("prepareAsync without a data source");
    handler.post(() -> {
      prepared = true;
      if (onPreparedListener != null) onPreparedListener.onPrepared(this);
      if (startOnPrepared) start();
    });
  }

  public void start() {
    playing = true;
    if (prepared && !firstFrameRendered) {
      handler.post(() -> {
        if (!playing || firstFrameRendered) return;
        firstFrameRendered = true;
        if (onInfoListener != null) onInfoListener.onInfo(this, MEDIA_INFO_VIDEO_RENDERING_START, 0);
      });
    }
  }

  public void stop() {
    handler.removeCallbacksAndMessages(null);
    playing = false;
  }

  public void reset() {
    stop();
    dataSource = null;
    prepared = false;
    firstFrameRendered = false;
  }

  public void release() {
    reset();
    onPreparedListener = null;
    onInfoListener = null;
  }

  public void setSpeed(float speed) {}

  public boolean isPlaying() {
    return playing;
  }

  public boolean isBuffering() {
    return false;
  }

  public boolean hasFirstFrameRendered() {
    return firstFrameRendered;
  }

  public long getVideoCachedDuration() { return 0; }
  public long getAudioCachedDuration() { return 0; }
  public float getVideoOutputFramesPerSecond() { return 0; }
  public float getVideoDecodeFramesPerSecond() { return 0; }
  public int getVideoWidth() { return 0; }
  public int getVideoHeight() { return 0; }
  public long getTrafficStatisticByteCount() { return 0; }
  public long getTcpSpeed() { return 0; }

  /** [underrun ms, -, playout level sum, playout duration ms]: nothing has been played out. */
  public long[] getAudioQoeSnapshot() {
    return new long[4];
  }

  public MediaInfo getMediaInfo() {
    return new MediaInfo();
  }

  public static class DefaultMediaCodecSelector {
    public static final DefaultMediaCodecSelector sInstance = new DefaultMediaCodecSelector();

    /** Nothing is cached between selections here, so there is nothing to warm. */
    public static void prewarm(String... mimeTypes) {}

    /** The device's decoder for the MIME type, a hardware one first; null when there is none. */
    public String onMediaCodecSelect(IMediaPlayer mp, String mimeType, int profile, int level) {
      String software = null;
      for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
        if (info.isEncoder()) continue;
        for (String type : info.getSupportedTypes()) {
          if (!type.equalsIgnoreCase(mimeType)) continue;
          if (info.isHardwareAccelerated()) return info.getName();
          if (software == null) software = info.getName();
        }
      }
      return software;
    }
  }
}
