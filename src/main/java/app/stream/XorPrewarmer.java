package app.stream;

import java.util.concurrent.atomic.AtomicBoolean;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

import va.i_2;
import va.j_2;
import va.v_2;

public final class XorPrewarmer {
   /**
    * Never reset, so the prewarm thread starts at most once, and a failed start is not retried.
    */
   public static final AtomicBoolean started;
   public static final XorPrewarmer instance;

   // Loads the native player libraries and prewarms the AVC/HEVC decoders; failures are only logged.
   public static void prewarm(XorPrewarmer prewarmer) {
      try {
         IjkMediaPlayer.loadLibrariesOnce(null);
         IjkMediaPlayer.DefaultMediaCodecSelector.prewarm("video/avc", "video/hevc");
      } catch (Throwable error) {
         // A failure while logging is also caught, so nothing escapes the prewarm thread.
         try {
            Logger.warn("MediaCodecPrewarm",
                  "codec prewarm failed: " + error.getClass().getSimpleName() + ": " + error.getMessage());
            i_2.b(v_2.a);
         } catch (Throwable logError) {
            i_2.b(j_2.a(logError));
         }
      }
   }

   public final void start() {
      if (started.compareAndSet(false, true)) {
         try {
            Thread thread = new Thread(() -> prewarm(this), "dc-codec-prewarm");
            // Daemon, so an unfinished prewarm never keeps the process from exiting.
            thread.setDaemon(true);
            thread.start();
            i_2.b(v_2.a);
         } catch (Throwable error) {
            i_2.b(j_2.a(error));
         }

      }
   }

   static {
      started = new AtomicBoolean(false);
      XorPrewarmer prewarmer = new XorPrewarmer();
      instance = prewarmer;
   }
}
