/*
 * Formats stack-frame text for crash reports. App frames become their bare symbol and native
 * frames become module file name plus hex offset, with helpers that append a frame index and cap
 * the length.
 */
package app.qoe;

import kotlin.text.StringsKt;

public final class FrameFormatter {

    public static final FrameFormatter INSTANCE = new FrameFormatter();

    public String formatFrame(String modulePath, String symbol, long offset) {
        if (StackFrameClassifier.INSTANCE.isAppFrame(modulePath, symbol)) {
            return symbol;
        }
        final String moduleLabel = StackFrameClassifier.INSTANCE.stripPathPrefix(modulePath);
        // Example: module "/data/app/x/lib/libfoo.so", offset 4096 and an empty symbol give
        // "libfoo.so+0x1000" once the trailing space is trimmed.
        return StringsKt.trimEnd(moduleLabel + "+0x" + java.lang.Long.toHexString(offset) + " " + symbol).toString();
    }

    public String withFrameIndex(String value, int frameIndex) {
        // An index of 0 or below leaves the value as is, while "f" with index 3 gives "f:3".
        if (frameIndex <= 0) {
            return value;
        }
        return value + ":" + frameIndex;
    }

    // Keeps the last 127 characters behind an ellipsis.
    public String truncate(String value) {
        // A 200-character value comes back as 128 characters: one ellipsis plus the last 127.
        if (value.length() <= 128) {
            return value;
        }
        return "\u2026" + StringsKt.takeLast(value, 127);
    }
}
