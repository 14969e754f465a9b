/*
 * Attributes a stack to a source tag (SYSTEM, SDK, APP, PLAYER or RTC) by finding the first frame
 * that does not come from the platform and classifying that frame. classifyStack takes (module
 * path, symbol) pairs that mix Java and native frames. classifyFrames takes Java frame strings and
 * only tells SDK from APP. All list matching is a case-sensitive startsWith.
 */
package app.qoe;

import java.util.List;
import java.util.Set;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.text.StringsKt;

public final class StackFrameClassifier {

    public static final StackFrameClassifier INSTANCE = new StackFrameClassifier();

    public static final List<String> sdkPackages = CollectionsKt.listOf(new String[]{"com.dc.", "tv.danmaku.ijk.", "com.debugly.", "com.pedro.", "org.webrtc."});

    public static final List<String> platformPrefixes = CollectionsKt.listOf(new String[]{"java.", "javax.", "android.", "androidx.", "kotlin.", "kotlinx.", "dalvik.", "libcore.", "sun.", "com.android.", "jdk."});

    public static final List<String> systemPaths = CollectionsKt.listOf(new String[]{"/system/", "/apex/", "/vendor/", "/product/", "/system_ext/", "["});

    /**
     * Holds PLAYER, RTC and SDK but neither APP nor SYSTEM.
     */
    public static final Set<String> tags = SetsKt.setOf(new String[]{"PLAYER", "RTC", "SDK"});

    /**
     * An empty list yields null. A non-empty list whose frames are all system yields SYSTEM,
     * because getOrNull at index -1 returns null.
     */
    public String classifyStack(List<Pair> symbols) {
        if (symbols.isEmpty()) {
            return null;
        }
        final Pair frame = (Pair) CollectionsKt.getOrNull(symbols, firstNonSystemFrameIndex(symbols));
        return (frame == null) ? "SYSTEM" : classifyFrame((String) frame.getFirst(), (String) frame.getSecond());
    }

    public String classifyFrames(List<String> frames) {
        // Unlike classifyStack there is no special case for empty input: an empty list gives index
        // -1 and so SYSTEM.
        final String frame = (String) CollectionsKt.getOrNull(frames, firstNonPlatformFrameIndex(frames));
        if (frame == null) {
            return "SYSTEM";
        }
        if (isSdkClass(frame)) {
            return "SDK";
        }
        return "APP";
    }

    public Set<String> getTags() {
        return tags;
    }

    public boolean isAppFrame(String modulePath, String symbol) {
        return isJavaFrame(modulePath, symbol);
    }

    public int firstNonSystemFrameIndex(List<Pair> symbols) {
        int index = 0;
        for (Pair frame : symbols) {
            String modulePath = (String) frame.component1();
            String symbol = (String) frame.component2();
            // Java frames are skipped when the symbol has a platform prefix, and native frames are
            // skipped when the module path is empty or system. ("/system/lib64/libc.so", "abort")
            // is skipped, while ("/data/app/x/lib/libijkplayer.so", "f") is returned.
            if (isJavaFrame(modulePath, symbol)) {
                if (!hasPrefix(symbol, platformPrefixes)) {
                    return index;
                }
            } else if (!isSystemPath(modulePath)) {
                return index;
            }
            index++;
        }
        return -1;
    }

    public int firstNonPlatformFrameIndex(List<String> frames) {
        int index = 0;
        for (String frame : frames) {
            if (!hasPrefix(frame, platformPrefixes)) {
                return index;
            }
            index++;
        }
        return -1;
    }

    private boolean hasPrefix(String target, List<String> prefixes) {
        for (String prefix : prefixes) {
            if (StringsKt.startsWith(target, prefix, false)) {
                return true;
            }
        }
        return false;
    }

    public boolean isSdkClass(String value) {
        return hasPrefix(value, sdkPackages);
    }

    public boolean isSystemPath(String value) {
        // An empty module path counts as system, so a native frame with no module is passed over.
        if (value.length() == 0) {
            return true;
        }
        return hasPrefix(value, systemPaths);
    }

    // A Java frame has a dotted symbol, no C++ scope separator and does not come from a native library.
    public boolean isJavaFrame(String modulePath, String symbol) {
        // ("base.apk", "com.foo.Bar.run") is a Java frame. ("libfoo.so", "a.b") is not, because
        // the path ends in .so, and neither is the symbol "std::a.b".
        return StringsKt.contains(symbol, '.', false)
            && !StringsKt.contains(symbol, "::", false)
            && !StringsKt.endsWith(modulePath, ".so", false);
    }

    public String classifyFrame(String modulePath, String symbol) {
        if (isJavaFrame(modulePath, symbol)) {
            return isSdkClass(symbol) ? "SDK" : "APP";
        }
        final String simple = stripPathPrefix(modulePath);
        // Matching uses the bare file name: "libijkplayer.so" gives PLAYER, "libwebrtc.so" gives
        // RTC, and any other native library falls back to APP.
        if (StringsKt.startsWith(simple, "libijk", false)) {
            return "PLAYER";
        }
        if (StringsKt.startsWith(simple, "libjingle_peerconnection", false) || StringsKt.startsWith(simple, "libwebrtc", false)) {
            return "RTC";
        }
        return "APP";
    }

    public String stripPathPrefix(String path) {
        // "/data/app/x/base.apk!/lib/libfoo.so" gives "libfoo.so" after the last '/'.
        // "base.apk!libfoo.so" gives "libfoo.so" after the '!'. A path with neither separator
        // comes back unchanged.
        String afterSlash = StringsKt.substringAfterLast(path, '/', path);
        return StringsKt.substringAfterLast(afterSlash, '!', afterSlash);
    }
}
