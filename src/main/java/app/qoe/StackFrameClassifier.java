package app.qoe;

import java.util.List;
import java.util.Set;

import ub.a0_2;
import ub.d0_2;

import va.h_2;

import wa.q0_2;
import wa.q_2;
import wa.z_2;

public final class StackFrameClassifier {

    public static final StackFrameClassifier INSTANCE = new StackFrameClassifier();

    /**
     * Each prefix ends with a dot so that only whole package names match.
     */
    public static final List<String> sdkPackages = q_2.n(new String[]{"com.dc.", "tv.danmaku.ijk.", "com.debugly.", "com.pedro.", "org.webrtc."});

    public static final List<String> platformPrefixes = q_2.n(new String[]{"java.", "javax.", "android.", "androidx.", "kotlin.", "kotlinx.", "dalvik.", "libcore.", "sun.", "com.android.", "jdk."});

    /**
     * A module path starting with "[" also counts as system.
     */
    public static final List<String> systemPaths = q_2.n(new String[]{"/system/", "/apex/", "/vendor/", "/product/", "/system_ext/", "["});

    public static final Set<String> tags = q0_2.g(new String[]{"PLAYER", "RTC", "SDK"});

    /**
     * Classifies by the first frame outside platform packages and system paths. Gives null for an
     * empty list.
     */
    public String classifyStack(List<h_2> symbols) {
        if (symbols.isEmpty()) {
            return null;
        }
        final h_2 frame = (h_2) z_2.h0(symbols, firstNonSystemFrameIndex(symbols));
        return (frame == null) ? "SYSTEM" : classifyFrame((String) frame.c(), (String) frame.d());
    }

    /**
     * For plain frame strings, the result is SDK when the first non-platform frame has an SDK
     * package prefix. SYSTEM when every frame is platform, otherwise APP.
     */
    public String classifyFrames(List<String> frames) {
        final String frame = (String) z_2.h0(frames, firstNonPlatformFrameIndex(frames));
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

    /**
     * A Java frame is skipped only when its symbol has a platform prefix. A native frame is
     * skipped only when its module is under a system path. Returns -1 when every frame is skipped.
     */
    public int firstNonSystemFrameIndex(List<h_2> symbols) {
        int index = 0;
        for (h_2 frame : symbols) {
            String modulePath = (String) frame.a();
            String symbol = (String) frame.b();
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
            if (a0_2.I(target, prefix, false, 2, null)) {
                return true;
            }
        }
        return false;
    }

    public boolean isSdkClass(String value) {
        return hasPrefix(value, sdkPackages);
    }

    public boolean isSystemPath(String value) {
        // An empty module path counts as system, so a frame without a module is never the first
        // app frame.
        if (value.length() == 0) {
            return true;
        }
        return hasPrefix(value, systemPaths);
    }

    // A Java frame has a dotted symbol, no C++ scope separator and does not come from a native library.
    public boolean isJavaFrame(String modulePath, String symbol) {
        return d0_2.N(symbol, '.', false, 2, null)
            && !d0_2.O(symbol, "::", false, 2, null)
            && !a0_2.v(modulePath, ".so", false, 2, null);
    }

    /**
     * Native frames are classified by library name prefix, so any libijk* library is PLAYER.
     * Unknown native libraries count as APP.
     */
    public String classifyFrame(String modulePath, String symbol) {
        if (isJavaFrame(modulePath, symbol)) {
            return isSdkClass(symbol) ? "SDK" : "APP";
        }
        final String simple = stripPathPrefix(modulePath);
        if (a0_2.I(simple, "libijk", false, 2, null)) {
            return "PLAYER";
        }
        if (a0_2.I(simple, "libjingle_peerconnection", false, 2, null) || a0_2.I(simple, "libwebrtc", false, 2, null)) {
            return "RTC";
        }
        return "APP";
    }

    public String stripPathPrefix(String path) {
        return d0_2.P0(d0_2.P0(path, '/', null, 2, null), '!', null, 2, null);
    }
}
