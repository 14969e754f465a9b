/*
 * Loads the native player libraries and prewarms the AVC/HEVC decoders on a background thread,
 * starting it at most once per loaded class.
 */
package app.stream;

import java.util.concurrent.atomic.AtomicBoolean;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

import kotlin.ResultKt;

public final class XorPrewarmer {
   public static final AtomicBoolean started;
   public static final XorPrewarmer instance;

   // Loads the native player libraries and prewarms the AVC/HEVC decoders; failures are only logged.
   public static void prewarm(XorPrewarmer prewarmer) {
      try {
         IjkMediaPlayer.loadLibrariesOnce(null);
         IjkMediaPlayer.DefaultMediaCodecSelector.prewarm("video/avc", "video/hevc");
      } catch (Throwable error) {
         try {
            Logger.warn("MediaCodecPrewarm",
                  "codec prewarm failed: " + error.getClass().getSimpleName() + ": " + error.getMessage());
         } catch (Throwable logError) {
            // A logging failure is swallowed as well, so prewarming never throws out of the
            // thread.
            ResultKt.createFailure(logError);
         }
      }
   }

   public final void start() {
      // The compare-and-set lets only the first caller start a thread. Later calls return at once,
      // even if creating the thread failed.
      if (started.compareAndSet(false, true)) {
         try {
            Thread thread = new Thread(() -> prewarm(this), "dc-codec-prewarm");
            // As a daemon, this thread does not keep the JVM alive at exit.
            thread.setDaemon(true);
            thread.start();
         } catch (Throwable error) {
            ResultKt.createFailure(error);
         }

      }
   }

   static {
      started = new AtomicBoolean(false);
      XorPrewarmer prewarmer = new XorPrewarmer();
      instance = prewarmer;
   }
}
