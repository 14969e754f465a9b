/*
 * Maps error strings to numeric codes in several stages. The scene-specific table wins first, then
 * the shared table, then HTTP-status strings with a prefix, then bare numbers inside known code
 * ranges. Anything else gets a per-scene fallback. The same string can map to different codes in
 * different scenes. For example, connect_failed gives 3005 for playback and 2005 for push.
 */
package app.stream;

import java.util.List;
import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.ranges.IntRange;
import kotlin.text.StringsKt;

public final class ErrorCodes {
    /**
     * Stateless singleton; all the tables are static and immutable.
     */
    public static final ErrorCodes instance = new ErrorCodes();

    /**
     * Consulted only after the scene table misses, so a scene entry with the same key would take
     * precedence. Several keys share one code, such as every token_* variant mapping to 1008.
     */
    public static final Map commonErrorCodes = MapsKt.mapOf(TuplesKt.to("internal_error", 1000), TuplesKt.to("client_error", 1000), TuplesKt.to("empty_parameter", 1001), TuplesKt.to("invalid_parameter", 1002), TuplesKt.to("invalid_configuration", 1002), TuplesKt.to("operation_not_supported", 1004), TuplesKt.to("invalid_state", 1005), TuplesKt.to("auth_failed", 1006), TuplesKt.to("token_expired", 1007), TuplesKt.to("invalid_token", 1008), TuplesKt.to("token_invalid", 1008), TuplesKt.to("token_type_mismatch", 1008), TuplesKt.to("token_identity_mismatch", 1008), TuplesKt.to("token_user_mismatch", 1008), TuplesKt.to("token_channel_mismatch", 1008), TuplesKt.to("token_missing_user", 1008), TuplesKt.to("token_context_missing", 1008), TuplesKt.to("auth_refresh_required", 1009), TuplesKt.to("token_missing", 1009), TuplesKt.to("auth_required", 1009));


    public static final Map playbackErrorCodes = MapsKt.mapOf(TuplesKt.to("player_failed", 3002), TuplesKt.to("playback_failed", 3002), TuplesKt.to("connect_timeout", 3003), TuplesKt.to("connect_failed", 3005), TuplesKt.to("dns_failed", 3005), TuplesKt.to("whep_network_error", 3005), TuplesKt.to("whep_attempt_failed", 3005), TuplesKt.to("SOURCE_RESOLVE_FAILED", 3005), TuplesKt.to("stream_not_found", 3006), TuplesKt.to("reconnect_failed", 3007), TuplesKt.to("reconnect_timeout", 3007), TuplesKt.to("reconnect_unavailable", 3007), TuplesKt.to("reconnect_exhausted", 3007), TuplesKt.to("restart_failed", 3007), TuplesKt.to("proxy_unavailable", 3008), TuplesKt.to("policy_blocked", 3012), TuplesKt.to("unsupported", 3009), TuplesKt.to("rtmp_io_error", 3010), TuplesKt.to("whep_server_error", 3011), TuplesKt.to("whep_empty_answer", 3011));


    public static final Map pushErrorCodes = MapsKt.mapOf(TuplesKt.to("pusher_not_initialized", 1003), TuplesKt.to("connect_failed", 2005), TuplesKt.to("dns_failed", 2005), TuplesKt.to("connection_rejected", 2005), TuplesKt.to("stream_name_rejected", 2005), TuplesKt.to("whip_network_error", 2005), TuplesKt.to("rtmp_connection_closed", 2006), TuplesKt.to("rtmp_peer_closed", 2006), TuplesKt.to("rtmp_io_error", 2006), TuplesKt.to("connect_timeout", 2007), TuplesKt.to("service_bind_timeout", 2007), TuplesKt.to("whip_server_error", 2008), TuplesKt.to("whip_empty_answer", 2008), TuplesKt.to("whip_failed", 2009), TuplesKt.to("push_failed", 2009), TuplesKt.to("publish_failed", 2009), TuplesKt.to("publish_start_failed", 2009), TuplesKt.to("push_start_failed", 2009), TuplesKt.to("foreground_service_start_failed", 2009), TuplesKt.to("initialization_failed", 2009), TuplesKt.to("reconfiguration_failed", 2009), TuplesKt.to("video_source_switch_failed", 2009), TuplesKt.to("sdp_create_failed", 2009), TuplesKt.to("unknown", 2009), TuplesKt.to("url_invalid", 1002), TuplesKt.to("pusher_state_unavailable", 1005), TuplesKt.to("camera_switch_failed", 7002), TuplesKt.to("capture_circuit_open", 7004), TuplesKt.to("capture_recovery_pending", 7004), TuplesKt.to("reconnect_failed", 2010), TuplesKt.to("reconnect_timeout", 2010));


    public static final Map rtcErrorCodes = MapsKt.mapOf(TuplesKt.to("signaling_unavailable", 5000), TuplesKt.to("call_failed", 6000), TuplesKt.to("join_forbidden", 6003), TuplesKt.to("publish_full", 6003), TuplesKt.to("capture_circuit_open", 7004), TuplesKt.to("capture_recovery_pending", 7004), TuplesKt.to("unsupported", 1004));



    /**
     * Inclusive ranges that a purely numeric error string must fall in to be returned unchanged.
     * For example, "3005" passes, but "2999" does not.
     */
    public static final List httpStatusRanges = CollectionsKt.listOf(new IntRange(1000, 1009), new IntRange(2000, 2010), new IntRange(3000, 3012), new IntRange(4000, 4004), new IntRange(5000, 5004), new IntRange(6000, 6004), new IntRange(7000, 7004), new IntRange(8000, 8003));

    /**
     * 将错误字符串转换为错误代码
     *
     * @param error 错误字符串
     * @param scene 错误场景
     * @return 错误代码
     */
    public final int toErrorCode(String error, ErrorScene scene) {
        Object k;
        error.getClass();
        scene.getClass();


        // fail() always throws, so an unexpected scene never reaches the lookups below.
        switch (scene) {
            case RTC:
                k = ErrorCodes.rtcErrorCodes;
            break;

            case PUSH:
                k = ErrorCodes.pushErrorCodes;
            break;
            case PLAYBACK:
                k = ErrorCodes.playbackErrorCodes;
            break;
            default:
                Failures.fail();
                return 0;
        }
        Map bySceneMap = (Map) k;
        // A missing key yields null, which moves the search on to the next stage.
        Integer sceneCode = (Integer) bySceneMap.get(error);
        if (sceneCode != null) {

            return sceneCode.intValue();
        }

        Map commonMap = ErrorCodes.commonErrorCodes;
        Integer commonCode = (Integer) commonMap.get(error);
        if (commonCode != null) {
            return commonCode.intValue();
        }


        // Returns null for RTC and for strings without the scene's prefix, so those continue to
        // the numeric check.
        Integer httpCode = httpErrorCode(error, scene);
        if (httpCode != null) {
            return httpCode.intValue();
        }

        // Non-numeric strings skip the range scan and go straight to the scene fallback. For
        // example, in RTC, "2005" returns 2005, but "9999" ends at 1000.
        Integer it = StringsKt.toIntOrNull(error);
        if (it != null) {
            int value = it.intValue();
            // 纯数字只在落入已知错误码区间时才直接采用
            for (Object element : ErrorCodes.httpStatusRanges) {
                IntRange range = (IntRange) element;
                if (range.getFirst() <= value && value <= range.getLast()) {
                    return value;
                }
            }
        }

        // Fallback when no stage matched: 1000 for RTC, 2009 for push, 3002 for playback.
        switch (scene) {
            case RTC:

                return 1000;
            case PUSH:

                return 2009;
            case PLAYBACK:
                return 3002;
            default:
                Failures.fail();
        }
        return 0;
    }

    /**
     * Parses strings such as "whep_http_408" (playback) or "whip_http_500" (push) into scene
     * codes. It returns null when there is no match.
     */
    public final Integer httpErrorCode(String error, ErrorScene scene) {
        String suffix;
        switch (scene) {
            case RTC:
                return null;
            case PUSH:
                suffix = "whip_http_";
                break;
            case PLAYBACK:
                suffix = "whep_http_";
                break;

            default:
                Failures.fail();
                return null;
        }
        String it = StringsKt.removePrefix(error, suffix);
        // The prefix test is case-sensitive. If the prefix is absent, removePrefix returned the
        // string unchanged, so the result is discarded.
        if (!StringsKt.startsWith(error, suffix, false)) {
            it = null;
        }
        if (it != null) {
            // A non-integer remainder, such as "whep_http_abc", gives null.
            Integer it2 = StringsKt.toIntOrNull(it);
            if (it2 != null) {
                int status = it2.intValue();

                // Status 408 maps to the timeout code (3003 or 2007). Every other integer maps to
                // the server-error code (3011 or 2008). For example, "whep_http_500" gives 3011.
                return scene == ErrorScene.PLAYBACK ? status == 408 ? 3003 : 3011 : status == 408 ? 2007 : 2008;
            }
        }

        return null;
    }
}
