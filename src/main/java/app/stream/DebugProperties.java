/*
 * Reads debug tuning values from Android system properties through reflection, so a failure to
 * reach the SystemProperties class yields defaults instead of an error. Most getters read one
 * fixed key as a non-negative long through getLongProperty. One getter keeps -1 as a distinct
 * value, and one reads an absolute file path string.
 */
package app.stream;

import java.lang.reflect.Method;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

public final class DebugProperties {
    public static final DebugProperties INSTANCE = new DebugProperties();

    // Reads a long system property via reflection; 0 when it cannot be read.
    public final long readSystemLong(String key) {
        Object result;
        try {
            // The class and method are looked up again on every call; nothing is cached.
            Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method method = systemPropertiesClass.getMethod("getLong", String.class, Long.TYPE);
            // The static method is invoked with a null receiver, and the 0 default means an unset
            // key also reads as 0.
            Object value = method.invoke(null, key, 0L);
            result = (Long) value;
        } catch (Throwable e) {
            result = ResultKt.createFailure(e);
        }

        // result holds either the boxed Long or a failure marker, so any exception, including a
        // bad cast, ends as 0.
        if (!(result instanceof Result.Failure)) {
            return ((Number) result).longValue();
        } else {
            return 0L;
        }
    }

    /**
     * Negative readings are clamped, e.g. -5 becomes 0, so callers cannot tell an unset,
     * unreadable or negative property apart.
     */
    public final long getLongProperty(String key) {
        return RangesKt.coerceAtLeast(this.readSystemLong(key), 0L);
    }

    public final long getReleaseDelayMs() {
        return this.getLongProperty("debug.dc.release_delay_ms");
    }

    public final long getSeekAudioNoptsFrames() {
        // Clamps at -1 instead of 0, so -1 survives as its own value while -7 becomes -1 and 3
        // stays 3.
        return RangesKt.coerceAtLeast(this.readSystemLong("debug.dc.seek_audio_nopts_frames"), -1L);
    }

    public final long getSeekVideoHold() {
        return this.getLongProperty("debug.dc.seek_video_hold");
    }

    public final long getSeekAudioDelayMs() {
        return this.getLongProperty("debug.dc.seek_audio_delay_ms");
    }

    public final long getSeekVideoDelayMs() {
        return this.getLongProperty("debug.dc.seek_video_delay_ms");
    }

    public final long getAmcSync() {
        return this.getLongProperty("debug.dc.amc_sync");
    }

    public final long getAmcInputFault() {
        return this.getLongProperty("debug.dc.amc_input_fault");
    }

    public final long getAmcCodecErrorMs() {
        return this.getLongProperty("debug.dc.amc_codec_error_ms");
    }

    public final long getAmcCodecError() {
        return this.getLongProperty("debug.dc.amc_codec_error");
    }

    public final long getAmcOutputDelayMs() {
        return this.getLongProperty("debug.dc.amc_output_delay_ms");
    }

    public final long getLateVideoFault() {
        return this.getLongProperty("debug.dc.late_video_fault");
    }

    public final long getLateVideoCodecDelayMs() {
        return this.getLongProperty("debug.dc.late_video_codec_delay_ms");
    }

    public final long getVodStallFailMs() {
        return this.getLongProperty("debug.dc.vod_stall_fail_ms");
    }

    public final long getSeekDebugMaxRequest() {
        return this.getLongProperty("debug.dc.seek_debug_max_request");
    }

    // Returns the trimmed trace path only when it is an absolute path.
    public final String getSeekTracePath() {
        String path = null;
        Object result;
        try {
            Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method method = systemPropertiesClass.getMethod("get", String.class, String.class);
            Object value = method.invoke((Object) null, "debug.dc.seek_trace_path", "");
            result = (String) value;
        } catch (Throwable e) {
            result = ResultKt.createFailure(e);
        }

        // A failed read becomes null and so yields no path.
        String rawValue = (String) (result instanceof Result.Failure ? null : result);
        if (rawValue != null) {
            String trimmed = StringsKt.trim(rawValue).toString();
            // Only a value starting with a slash after trimming is accepted, e.g. "  /data/x  "
            // gives "/data/x" while "x" gives null.
            if (trimmed != null && StringsKt.startsWith(trimmed, "/", false)) {
                path = trimmed;
            }
        }

        return path;
    }
}
