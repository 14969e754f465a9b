package app.stream;

import com.pedro.common.logging.PedroLog;
import com.pedro.common.logging.PedroLogSink;
import com.pedro.rtmp.utils.RtmpLog;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

import kotlin.Result;
import kotlin.ResultKt;

public final class NativeLogBridge {
    public static final NativeLogBridge instance = new NativeLogBridge();
    public static final PedroLogSink pedroSink = NativeLogBridge::logRtmp;
    public static final IjkMediaPlayer.NativeLogListener ijkListener = NativeLogBridge::logIjk;

    /**
     * Order: RTMP level first, then the ijk level and listener, then the Pedro sink, which applies
     * the listener again from the writer's current health.
     */
    public final void setLevel(LogLevel level) {
        applyRtmpLevel(level);
        applyIjkLevel(level);
        applyPedroSink();
    }

    public static void setLevel$default(NativeLogBridge nativeLogBridge, LogLevel logLevel, int i, Object obj) {
        // Bit 0 of the mask means the level was omitted, and it then comes from Logger's
        // minimum level through logLevelOf.
        if ((i & 1) != 0) {
            logLevel = LogLevelMapper.logLevelOf(Logger.getMinLevel());
        }
        nativeLogBridge.setLevel(logLevel);
    }

    public final void applyIjkLevel(LogLevel level) {
        try {
            Result.Companion companion = Result.Companion;
            // ijk takes the Android priority scale. A failure here is swallowed and the listener
            // is still updated below.
            IjkMediaPlayer.native_setLogLevel(LogLevelMapper.androidPriorityOf(level));
        } catch (Throwable th) {
            Result.Companion companion2 = Result.Companion;
            ResultKt.createFailure(th);
        }
        applyNativeListener$default(this, false, 1, null);
    }

    public static void applyIjkLevel$default(NativeLogBridge nativeLogBridge, LogLevel logLevel, int i, Object obj) {
        if ((i & 1) != 0) {
            logLevel = LogLevelMapper.logLevelOf(Logger.getMinLevel());
        }
        nativeLogBridge.applyIjkLevel(logLevel);
    }

    public final void applyNativeListener(boolean enabled) {
        RemoteLogLevel remote = LocalLogManager.INSTANCE.getRemoteConfig();
        // Native threshold: 5 for a remote WARNING level, 6 for ERROR, otherwise 4.
        int remoteCap = remote == RemoteLogLevel.WARNING ? 5 : remote == RemoteLogLevel.ERROR ? 6 : 4;
        try {
            Result.Companion companion = Result.Companion;
            // Disabling passes a null listener with threshold 8, above every Android priority.
            IjkMediaPlayer.setNativeLogListener(enabled ? ijkListener : null, !enabled ? 8 : remoteCap);
        } catch (Throwable th) {
            Result.Companion companion2 = Result.Companion;
            ResultKt.createFailure(th);
        }
    }

    public static void applyNativeListener$default(NativeLogBridge nativeLogBridge, boolean z, int i, Object obj) {
        if ((i & 1) != 0) {
            LocalLogManager manager = LocalLogManager.INSTANCE;
            // The listener is on by default only while the log writer is healthy and an app
            // context is set.
            z = manager.isWriterHealthy() && manager.getAppContext() != null;
        }
        nativeLogBridge.applyNativeListener(z);
    }

    public final void applyPedroSink() {
        LocalLogManager manager = LocalLogManager.INSTANCE;
        boolean enabled = manager.isWriterHealthy() && manager.getAppContext() != null;
        // The sink and the listener use the same health check, so both native log sources turn on
        // or off together.
        PedroLog.setSink(enabled ? pedroSink : null);
        applyNativeListener(enabled);
    }

    public final void applyRtmpLevel(LogLevel level) {
        // RtmpLog receives the OFF 0 to DEBUG 4 scale.
        RtmpLog.setLevel(LogLevelMapper.ijkLevelOf(level));
    }

    public static void logIjk(int priority, String tag, String text) {
        // ijk priorities arrive on the Android scale and are narrowed to 1..4. Tags get the "IJK/"
        // prefix.
        Logger.dispatchLog$default(Logger.INSTANCE, CacheName.IJK, LogLevelMapper.pedroLevelOf(priority), "IJK/" + tag, text, null, false, 16, null);
    }

    public static void logRtmp(int level, String tag, String message, Throwable throwable) {
        // Levels 1..3 are mapped by nativeLevelOf and any other value becomes 1, with the
        // throwable passed through.
        Logger.INSTANCE.dispatchLog(CacheName.MAIN, LogLevelMapper.nativeLevelOf(level), "RootEncoder/".concat(tag), message, throwable, false);
    }

}
