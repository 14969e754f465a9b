/*
 * Java entry point to a native decoder that delivers decoded planar frames to a FrameSink.
 * ensureLoaded loads the player's native libraries at most once and remembers failure permanently.
 * nativeCreate returns a long session handle, which is passed to nativeDecode, nativeReleaseFrame,
 * nativeFlush and finally nativeClose.
 */
package tv.danmaku.ijk.media.player;

import java.nio.ByteBuffer;

public final class SellyFfmpegDecodeCore {
    public static final int DECODE_OK = 0;
    public static final int DECODE_ERR_DATA = -1;
    public static final int DECODE_ERR_FATAL = -2;

    private static volatile boolean sLoaded;
    private static volatile boolean sLoadFailed;

    private SellyFfmpegDecodeCore() {
    }

    public static boolean ensureLoaded() {
        // The volatile flags let repeat calls return without locking; the re-check inside the
        // block stops two threads from loading concurrently.
        if (sLoaded) return true;
        if (sLoadFailed) return false;
        synchronized (SellyFfmpegDecodeCore.class) {
            if (sLoaded) return true;
            if (sLoadFailed) return false;
            try {
                IjkMediaPlayer.loadLibrariesOnce(null);
                sLoaded = true;
            } catch (Throwable ignored) {
                // Failure is sticky: later calls return false without retrying the load.
                sLoadFailed = true;
            }
            return sLoaded;
        }
    }

    public static boolean isSupported(String codecCfg) {
        // A null config returns false without loading the libraries, and native support is queried
        // only after loading succeeds.
        return codecCfg != null && ensureLoaded() && nativeIsSupported(codecCfg);
    }

    public static interface FrameSink {
        void onFrame(int dataFormat,
                     int w,
                     ByteBuffer y, int yPitch,
                     ByteBuffer u, int uPitch,
                     ByteBuffer v, int vPitch,
                     long pts100ns,
                     long frameBridgeCtx);
    }

    public static native long nativeCreate(String codecCfg, FrameSink sink);

    public static native int nativeDecode(long session, ByteBuffer data, int len,
                                                  long owner_timestamp);

    public static native void nativeReleaseFrame(long session);

    public static native void nativeFlush(long session);

    public static native void nativeClose(long session);

    private static native boolean nativeIsSupported(String codecCfg);
}
