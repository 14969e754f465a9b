/*
 * Enumerates the player's stream modes with their integer codes, and offers static checks that
 * classify a raw code, as the layout state machine uses them.
 */
package app.privatechat;

public enum PlayMode {
    NONE(0),

    SINGLE_RTC(1),           /* 单 RTC 主流 */
    SINGLE_RTMP(2),          /* 单 RTMP 主流 */

    // ── PK 模式（双流）──
    RTC_RTC(3),              /* Main RTC + Guest RTC */
    RTC_RTMP(4),             /* Main RTC + Guest RTMP */
    RTMP_RTMP(5),            /* Main RTMP + Guest RTMP */
    RTMP_RTC(6),             /* Main RTMP + Guest RTC */

    // ── 特殊/辅助模式 ──
    PRIVATE_CHAT(7),         /* 私聊 */
    LOCAL_PREVIEW(8);        /* 本地预览 */

    public final int code;

    PlayMode(int code) {
        this.code = code;
    }

    public static PlayMode[] allModes() {
        return new PlayMode[]{
                NONE, SINGLE_RTC, SINGLE_RTMP,
                RTC_RTC, RTC_RTMP, RTMP_RTMP, RTMP_RTC,
                PRIVATE_CHAT, LOCAL_PREVIEW
        };
    }

    /**
     * Linear search over values(); any code without a constant, such as 9 or -1, maps to NONE
     * rather than null.
     */
    public static PlayMode fromCode(int code) {
        for (PlayMode m : PlayMode.values()) {
            if (m.code == code) return m;
        }
        return NONE;
    }

    /**
     * Codes 3 to 6 are the four dual-stream constants. isRtcMode accepts those same four
     * constants, so isRtcCapable(n) gives the same answer as isPkMode(n) for every int.
     */
    public static boolean isPkMode(int mode) {
        return mode == 3 || mode == 4 || mode == 5 || mode == 6;
    }

    public static boolean isRtcCapable(int mode) {
        PlayMode m = fromCode(mode);
        return m.isRtcMode();
    }

    public static boolean isPrivateOrPreview(int mode) {
        PlayMode m = fromCode(mode);
        return m.isPrivateChat() || m.isLocalPreview();
    }

    public int getCode() {
        return code;
    }

    public boolean isLocalPreview() {
        return this == LOCAL_PREVIEW;
    }

    public boolean isRtcMode() {
        return this == RTC_RTC || this == RTC_RTMP || this == RTMP_RTMP || this == RTMP_RTC;
    }

    public boolean isPrivateChat() {
        return this == PRIVATE_CHAT;
    }
}
