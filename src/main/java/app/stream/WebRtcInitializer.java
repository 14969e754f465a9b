/*
 * Initializes the WebRTC native layer once per process and forwards its log output to the app
 * logger. initialize runs DCManager setup on every call, then uses a volatile flag rechecked
 * inside a lock so only one thread performs native setup. If linking fails, it loads the first
 * available native library name and retries. createInitOptions supplies field trials and the
 * injectable logger.
 */
package app.stream;

import android.content.Context;

import org.webrtc.Loggable;
import org.webrtc.Logging;
import org.webrtc.PeerConnectionFactory;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;

public final class WebRtcInitializer {
    public static final WebRtcInitializer INSTANCE = new WebRtcInitializer();

    public static final Loggable logger = WebRtcInitializer::forwardLog;

    public static volatile boolean initialized = false;

    public static void forwardLog(String msg, Logging.Severity sev, String label) {
        int androidLevel;
        // Severities other than warning, error and info are dropped, as is a null severity, so
        // only those three reach the logger.
        if (sev == null) return;

        switch (sev) {
            case LS_WARNING:
                androidLevel = 3;
                break;
            case LS_ERROR:
                androidLevel = 4;
                break;
            case LS_INFO:
                androidLevel = 2;
                break;
            default:
                return;
        }

        Logger.INSTANCE.dispatchLog(
                CacheName.RTC,
                androidLevel,
                "WebRTC/" + label,
                msg,
                null,
                true
        );
    }

    public static final void initialize(android.content.Context context) {
        android.content.Context ctx = context;

        // Runs before the initialized check, so it is called on every invocation, not just the
        // first.
        DCManager.initialize(context);

        if (initialized) return;

        WebRtcInitializer lock = INSTANCE;
        synchronized ((Object) lock) {
            // Rechecked under the lock because another thread may have finished initialization
            // while this one waited.
            if (initialized) return;

            android.content.Context appContext = ctx.getApplicationContext();

            try {
                PeerConnectionFactory.initialize(lock.createInitOptions(appContext));
                initialized = true;
                Logger.debug("WebRtcInitializer", "WebRTC native initialized once (normal), injectable log level=LS_INFO");
            } catch (UnsatisfiedLinkError linkError) {
                Logger.warn("WebRtcInitializer", "Normal initialize failed: " + linkError.getMessage() + ". Trying manual System.loadLibrary...");
                boolean loaded = false;

                // Load the first native library name that is available, then retry the initialization.
                for (String lib : CollectionsKt.listOf(new String[]{"jingle_peerconnection_so", "jingle_peerconnection", "webrtc"})) {
                    try {
                        System.loadLibrary(lib);
                        Logger.debug("WebRtcInitializer", "Loaded native library: " + lib);
                        loaded = true;
                        break;
                    } catch (Throwable throwable) {
                        // Try the next library name.
                    }
                }

                // Retried whether or not a library loaded; if this throws, the flag stays false
                // and the error propagates, so a later call tries again.
                PeerConnectionFactory.initialize(lock.createInitOptions(appContext));
                initialized = true;
                Logger.debug("WebRtcInitializer", "WebRTC native initialized once (after manual load=" + loaded + "), injectable log level=LS_INFO");
            }

            Unit unit = Unit.INSTANCE;
        }
    }

    /**
     * Disables the internal tracer and registers the forwarding logger at LS_INFO, so it receives
     * info messages and above.
     */
    public final PeerConnectionFactory.InitializationOptions createInitOptions(Context appContext) {
        PeerConnectionFactory.InitializationOptions options =
                PeerConnectionFactory.InitializationOptions
                        .builder(appContext)
                        .setEnableInternalTracer(false)
                        .setFieldTrials("WebRTC-ForcePlayoutDelay/min_ms:0,max_ms:500/WebRTC-ZeroPlayoutDelay/min_pacing:16ms,max_decode_queue_size:5/")
                        .setInjectableLogger(logger, Logging.Severity.LS_INFO)
                        .createInitializationOptions();

        return options;
    }

    /**
     * Returns a builder with default settings; none of the initialization options are applied
     * here.
     */
    public final PeerConnectionFactory.Builder createFactoryBuilder() {
        PeerConnectionFactory.Builder builder = PeerConnectionFactory.builder();
        return builder;
    }
}
