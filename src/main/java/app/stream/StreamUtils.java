/*
 * Computes bitrates and labels a URL with the kind of source it points to.
 */
package app.stream;

import com.dc.dcsdk.VodSourceResolver;

import kotlin.math.MathKt;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

public abstract class StreamUtils {

    // 计算码率
    public static final int bitrate(long sizeBytes, long durationMs) {
        return computeBitrate(sizeBytes, durationMs);
    }

    /**
     * For example, 1,000,000 bytes over 8,000 ms gives 1000 bits per millisecond, which is
     * kilobits per second.
     */
    public static final int computeBitrate(long sizeBytes, long durationMs) {
        // 基础检查
        if (sizeBytes <= 0L || durationMs <= 0L) {
            return 0;
        }

        // Multiplying by 8.0 makes this double arithmetic, so a large byte count cannot overflow a
        // long.
        double rawBitrate = (sizeBytes * 8.0) / durationMs;

        // 安全限制在Int范围内
        double clamped = RangesKt.coerceAtMost(rawBitrate, (double) Integer.MAX_VALUE);

        return MathKt.roundToInt(clamped);
    }

    /**
     * 从URL检测流媒体协议
     */
    public static final String protocolOf(String url) {

        // Non-network sources return a fixed label. Only network sources continue to the scheme
        // check below.
        switch (VodSourceResolver.INSTANCE.detectSourceType(url)) {
            case LOCAL_PATH:
            case FILE_URI:
                return "FILE";
            case CONTENT_URI:
                return "CONTENT";
            case ASSET:
                return "ASSET";
            case ANDROID_RESOURCE:
                return "RESOURCE";
            case UNKNOWN:
                return "UNKNOWN";
            case NETWORK:
                break;
            default:
                Failures.fail();
                return null;
        }
        CharSequence urlSequence = StringsKt.trim(url);
        if (StringsKt.startsWith(urlSequence.toString(), "https://", true)) {
            return "HTTPS";
        } else {
            return "HTTP";
        }
    }
}
