package app.stream;

import java.util.List;
import java.util.Map;

import rb.d_2;

import ub.a0_2;
import ub.d0_2;
import ub.z_2;

import va.n_2;

import wa.m0;
import wa.q_2;

/**
 * Maps error strings to numeric codes per scene.
 */
public final class ErrorCodes {
    public static final ErrorCodes instance = new ErrorCodes();

    /**
     * Checked only after the scene's own map, so a scene entry overrides a common one with the
     * same key.
     */
    public static final Map commonErrorCodes = m0.l(n_2.a("internal_error", 1000), n_2.a("client_error", 1000), n_2.a("empty_parameter", 1001), n_2.a("invalid_parameter", 1002), n_2.a("invalid_configuration", 1002), n_2.a("operation_not_supported", 1004), n_2.a("invalid_state", 1005), n_2.a("auth_failed", 1006), n_2.a("token_expired", 1007), n_2.a("invalid_token", 1008), n_2.a("token_invalid", 1008), n_2.a("token_type_mismatch", 1008), n_2.a("token_identity_mismatch", 1008), n_2.a("token_user_mismatch", 1008), n_2.a("token_channel_mismatch", 1008), n_2.a("token_missing_user", 1008), n_2.a("token_context_missing", 1008), n_2.a("auth_refresh_required", 1009), n_2.a("token_missing", 1009), n_2.a("auth_required", 1009));


    /**
     * The same key can map differently per scene: connect_failed is 3005 here but 2005 for push.
     */
    public static final Map playbackErrorCodes = m0.l(n_2.a("player_failed", 3002), n_2.a("playback_failed", 3002), n_2.a("connect_timeout", 3003), n_2.a("connect_failed", 3005), n_2.a("dns_failed", 3005), n_2.a("whep_network_error", 3005), n_2.a("whep_attempt_failed", 3005), n_2.a("SOURCE_RESOLVE_FAILED", 3005), n_2.a("stream_not_found", 3006), n_2.a("reconnect_failed", 3007), n_2.a("reconnect_timeout", 3007), n_2.a("reconnect_unavailable", 3007), n_2.a("reconnect_exhausted", 3007), n_2.a("restart_failed", 3007), n_2.a("proxy_unavailable", 3008), n_2.a("policy_blocked", 3012), n_2.a("unsupported", 3009), n_2.a("rtmp_io_error", 3010), n_2.a("whep_server_error", 3011), n_2.a("whep_empty_answer", 3011));


    public static final Map pushErrorCodes = m0.l(n_2.a("pusher_not_initialized", 1003), n_2.a("connect_failed", 2005), n_2.a("dns_failed", 2005), n_2.a("connection_rejected", 2005), n_2.a("stream_name_rejected", 2005), n_2.a("whip_network_error", 2005), n_2.a("rtmp_connection_closed", 2006), n_2.a("rtmp_peer_closed", 2006), n_2.a("rtmp_io_error", 2006), n_2.a("connect_timeout", 2007), n_2.a("service_bind_timeout", 2007), n_2.a("whip_server_error", 2008), n_2.a("whip_empty_answer", 2008), n_2.a("whip_failed", 2009), n_2.a("push_failed", 2009), n_2.a("publish_failed", 2009), n_2.a("publish_start_failed", 2009), n_2.a("push_start_failed", 2009), n_2.a("foreground_service_start_failed", 2009), n_2.a("initialization_failed", 2009), n_2.a("reconfiguration_failed", 2009), n_2.a("video_source_switch_failed", 2009), n_2.a("sdp_create_failed", 2009), n_2.a("unknown", 2009), n_2.a("url_invalid", 1002), n_2.a("pusher_state_unavailable", 1005), n_2.a("camera_switch_failed", 7002), n_2.a("capture_circuit_open", 7004), n_2.a("capture_recovery_pending", 7004), n_2.a("reconnect_failed", 2010), n_2.a("reconnect_timeout", 2010));


    public static final Map rtcErrorCodes = m0.l(n_2.a("signaling_unavailable", 5000), n_2.a("call_failed", 6000), n_2.a("join_forbidden", 6003), n_2.a("publish_full", 6003), n_2.a("capture_circuit_open", 7004), n_2.a("capture_recovery_pending", 7004), n_2.a("unsupported", 1004));



    /**
     * A plain number is accepted as a code only if it lies within one of these entries' bounds.
     */
    public static final List httpStatusRanges = q_2.n(new d_2(1000, 1009), new d_2(2000, 2010), new d_2(3000, 3012), new d_2(4000, 4004), new d_2(5000, 5004), new d_2(6000, 6004), new d_2(7000, 7004), new d_2(8000, 8003));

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
        Integer sceneCode = (Integer) bySceneMap.get(error);
        if (sceneCode != null) {

            return sceneCode.intValue();
        }

        Map commonMap = ErrorCodes.commonErrorCodes;
        Integer commonCode = (Integer) commonMap.get(error);
        if (commonCode != null) {
            return commonCode.intValue();
        }


        // Always null for RTC, so RTC errors skip this step.
        Integer httpCode = httpErrorCode(error, scene);
        if (httpCode != null) {
            return httpCode.intValue();
        }

        Integer it = z_2.o(error);
        if (it != null) {
            int value = it.intValue();
            // 纯数字只在落入已知错误码区间时才直接采用
            for (Object element : ErrorCodes.httpStatusRanges) {
                d_2 range = (d_2) element;
                if (range.b() <= value && value <= range.c()) {
                    return value;
                }
            }
        }

        // Scene defaults when nothing else matched: RTC 1000, PUSH 2009, PLAYBACK 3002.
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
     * Turns strings such as whep_http_408 for PLAYBACK or whip_http_500 for PUSH into codes. RTC
     * always gives null.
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
        String it = d0_2.w0(error, suffix);
        if (!a0_2.I(error, suffix, false, 2, null)) {
            it = null;
        }
        // A status that does not parse as a number gives null, so the caller goes on to its next
        // step.
        if (it != null) {
            Integer it2 = z_2.o(it);
            if (it2 != null) {
                int status = it2.intValue();

                // PLAYBACK maps 408 to 3003 and any other status to 3011; PUSH maps 408 to 2007
                // and any other status to 2008.
                return scene == ErrorScene.PLAYBACK ? status == 408 ? 3003 : 3011 : status == 408 ? 2007 : 2008;
            }
        }

        return null;
    }
}
