/*
 * Answers whether a named Android decoder can handle a video of a given size and frame rate,
 * returning SUPPORTED (1), UNSUPPORTED (0) or UNKNOWN (-1). check finds the decoder in a cached
 * map of lowercased names, wraps its VideoCapabilities in PlatformQuery and hands that to
 * evaluate. evaluate rounds the size up to the codec's alignment, tries both orientations, and
 * only then checks the frame rate. The name map is built once, on first use or through prewarm,
 * and shared by all threads.
 */
package tv.danmaku.ijk.media.player;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class IjkMediaCodecCapability {
    public static final int SUPPORTED = 1;
    public static final int UNKNOWN = -1;
    public static final int UNSUPPORTED = 0;
    /**
     * Frame rates outside 1 to 240 are not checked against the codec, so the size result alone
     * decides.
     */
    private static final double MAX_TRUSTED_FRAME_RATE = 240.0;
    private static final String TAG = "IjkMediaCodecCapability";
    /**
     * Null until the first build; volatile so the unlocked read in decodersByName sees a fully
     * built map.
     */
    private static volatile Map<String, MediaCodecInfo> sDecodersByName = null;

    /**
     * Lets evaluate run against any size and rate checker, not only the platform's
     * VideoCapabilities.
     */
    public interface VideoSizeQuery {
        boolean areSizeAndRateSupported(int i, int i2, double d);

        int heightAlignment();

        boolean isSizeSupported(int i, int i2);

        int widthAlignment();
    }

    private IjkMediaCodecCapability() {
    }

    public static int check(String codecName, String mimeType, int width, int height, double fps) {
        // Stays UNKNOWN for a non-positive size, an empty name or mime type, an unlisted decoder,
        // missing video capabilities, or any Throwable from the platform calls.
        int result = -1;
        if (width > 0 && height > 0) {
            try {
                if (!TextUtils.isEmpty(codecName) && !TextUtils.isEmpty(mimeType)) {
                    // Lowercased with Locale.US to match the keys built in decodersByName.
                    MediaCodecInfo info = decodersByName().get(codecName.toLowerCase(Locale.US));
                    MediaCodecInfo.VideoCapabilities caps = info == null ? null : info.getCapabilitiesForType(mimeType).getVideoCapabilities();
                    if (caps != null) {
                        result = evaluate(new PlatformQuery(caps), width, height, fps);
                    }
                }
            } catch (Throwable t) {
                Log.w(TAG, "decoder capability query failed: " + codecName + " " + t);
            }
        }
        // Every call is logged, UNKNOWN results included.
        Log.i(TAG, String.format(Locale.US, "decoder capability codec=%s mime=%s size=%dx%d fps=%.2f result=%s", codecName, mimeType, Integer.valueOf(width), Integer.valueOf(height), Double.valueOf(fps), resultName(result)));
        return result;
    }

    public static int evaluate(VideoSizeQuery capabilities, int width, int height, double fps) {
        if (width > 0 && height > 0) {
            try {
                int alignedWidth = alignUp(width, capabilities.widthAlignment());
                int alignedHeight = alignUp(height, capabilities.heightAlignment());
                // The size is tested with aligned values; a 1080x1920 request whose portrait form
                // fails is retried as 1920x1080, each side re-aligned on its new axis.
                if (!capabilities.isSizeSupported(alignedWidth, alignedHeight)) {
                    // Retry with the dimensions swapped (portrait vs. landscape).
                    alignedWidth = alignUp(height, capabilities.widthAlignment());
                    alignedHeight = alignUp(width, capabilities.heightAlignment());
                    if (!capabilities.isSizeSupported(alignedWidth, alignedHeight)) {
                        return 0;
                    }
                }
                // The rate is floored before the check, so 29.97 fps is tested as 29.0.
                if (fps >= 1.0d && fps <= MAX_TRUSTED_FRAME_RATE && !capabilities.areSizeAndRateSupported(alignedWidth, alignedHeight, Math.floor(fps))) {
                    return 0;
                }
                return 1;
            } catch (RuntimeException ignored) {
            }
        }
        // Reached for a non-positive size or when the query threw a RuntimeException.
        return -1;
    }

    public static void prewarm() {
        decodersByName();
    }

    /**
     * Rounds value up to the next multiple of alignment; for example width 1080 with alignment 16
     * gives (1080 + 15) / 16 * 16 = 1088. An alignment of 0 or 1 leaves the value unchanged.
     */
    private static int alignUp(int value, int alignment) {
        if (alignment <= 1) {
            return value;
        }
        return ((value + alignment) - 1) / alignment * alignment;
    }

    /**
     * Log label for a result code; any value other than 0 or 1 is shown as unknown.
     */
    private static String resultName(int result) {
        if (result != 0) {
            if (result != 1) {
                return "unknown";
            }
            return "supported";
        }
        return "unsupported";
    }

    /**
     * Double-checked locking: the fast path reads the volatile field once, and the slow path
     * builds under the class lock, so the decoder list is enumerated at most once.
     */
    private static Map<String, MediaCodecInfo> decodersByName() {
        Map<String, MediaCodecInfo> snapshot = sDecodersByName;
        if (snapshot != null) {
            return snapshot;
        }
        synchronized (IjkMediaCodecCapability.class) {
            if (sDecodersByName == null) {
                Map<String, MediaCodecInfo> decoders = new HashMap<>();
                for (MediaCodecInfo info : new MediaCodecList(1).getCodecInfos()) {
                    if (!info.isEncoder()) {
                        decoders.put(info.getName().toLowerCase(Locale.US), info);
                        // From API 29 the canonical name is keyed as well, but never over a key
                        // that is already present; a later decoder's own name can still replace an
                        // earlier alias.
                        if (Build.VERSION.SDK_INT >= 29) {
                            String canonicalName = info.getCanonicalName().toLowerCase(Locale.US);
                            if (!decoders.containsKey(canonicalName)) {
                                decoders.put(canonicalName, info);
                            }
                        }
                    }
                }
                // Published only after it is complete, and as a read-only view.
                sDecodersByName = Collections.unmodifiableMap(decoders);
            }
            snapshot = sDecodersByName;
        }
        return snapshot;
    }

    /**
     * Forwards each VideoSizeQuery method to the matching platform VideoCapabilities call.
     */
    public static final class PlatformQuery implements VideoSizeQuery {
        private final MediaCodecInfo.VideoCapabilities mCapabilities;

        public PlatformQuery(MediaCodecInfo.VideoCapabilities capabilities) {
            this.mCapabilities = capabilities;
        }

        @Override
        public boolean areSizeAndRateSupported(int width, int height, double fps) {
            return this.mCapabilities.areSizeAndRateSupported(width, height, fps);
        }

        @Override
        public int heightAlignment() {
            return this.mCapabilities.getHeightAlignment();
        }

        @Override
        public boolean isSizeSupported(int width, int height) {
            return this.mCapabilities.isSizeSupported(width, height);
        }

        @Override
        public int widthAlignment() {
            return this.mCapabilities.getWidthAlignment();
        }
    }
}
