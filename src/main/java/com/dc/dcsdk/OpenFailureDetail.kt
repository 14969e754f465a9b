/*
 * Turns the native failure fields that ijkplayer puts in a Bundle into a typed record, then uses
 * it to rewrite a LiveFailureContext for telemetry. fromBundle checks the version and FFmpeg
 * error, and create drops records with no layer or name. classify maps layer, op and name to an
 * error code, phase and transport detail, and toTelemetryMap flattens the result.
 * isExpectedFailure later reads the domain and name that classify wrote back, so the
 * EAI_SYSTEM:<errno> names built there must stay in step with the sets it checks.
 */
package com.dc.dcsdk

import android.os.Bundle
import app.stream.LiveFailureContext

/**
 * ijkplayer / FFmpeg 打开或播放阶段的失败详情。
 *
 * [classify] 把本详情合并进 LiveFailureContext，用于遥测输出。
 */
internal data class OpenFailureDetail(
    val stage: String,
    val layer: String,
    /** 例如 CONNECT / WRITE / READ / HANDSHAKE。 */
    val op: String,
    val domain: String,
    val name: String,
    val code: Int?,
    val gaiErrno: Int,
    val httpCode: Int,
    /** native 失败发生时播放是否已开始。 */
    val playStarted: Boolean,
    /** RTMP onStatus 返回的 code，缺失时为空串。 */
    val serverCode: String,
) {
    /**
     * True only when playback had started and no open stage was recorded (empty or NONE); classify
     * then reports a <scheme>_PLAYBACK phase and the IJK_PLAYBACK_FAILURE source.
     */
    val isPlaybackFailure: Boolean
        get() = playStarted && (stage.isEmpty() || stage == "NONE")

    override fun toString(): String {
        return "IjkOpenFailureDetail(stage=$stage, layer=$layer, op=$op, domain=$domain, " +
            "name=$name, code=$code, gaiErrno=$gaiErrno, httpCode=$httpCode, " +
            "playStarted=$playStarted, serverCode=$serverCode)"
    }

    /**
     * 按 native 失败详情改写 [yc] 的错误码、阶段、传输细节与 native 字段；
     * [isHttp] 决定阶段前缀为 HTTP 还是 RTMP。
     */
    fun classify(
        yc: LiveFailureContext,
        isHttp: Boolean,
    ): LiveFailureContext {
        val scheme = if (isHttp) "HTTP" else "RTMP"
        val resolvedStage = if (isPlaybackFailure) "${scheme}_PLAYBACK" else resolveStage(scheme, yc.phase)
        // Only DNS, connect-control and TCP connect failures override the error code: TCP CONNECT
        // with ECONNREFUSED gives connect_failed, with ETIMEDOUT connect_timeout; everything else
        // keeps yc.errorCode.
        val resolvedErrorCode =
            when {
                layer == "DNS" && (domain == "GAI" || domain == "DNS_DEADLINE") -> "dns_failed"
                layer == "CONNECT_CONTROL" && name == "ETIMEDOUT" -> "connect_timeout"
                layer == "TCP" && op == "CONNECT" ->
                    if (name == "ETIMEDOUT") "connect_timeout" else "connect_failed"
                else -> yc.errorCode
            }
        // Unlisted layers keep yc's detail. For RTMP_STATUS, yc's detail survives only as
        // AUTH_REJECTED or STREAM_NOT_FOUND, otherwise SERVER_REJECTED; for HTTP any code below
        // 500, including 0, gives HTTP_CLIENT_ERROR.
        val transportDetail: String? =
            when (layer) {
                "DNS" ->
                    when {
                        domain == "DNS_DEADLINE" -> "DNS_TIMEOUT"
                        domain == "GAI" -> "DNS_FAILED"
                        // Reached only when the DNS domain is neither DNS_DEADLINE nor GAI.
                        name == "DNS_INTERRUPTED" -> "INTERRUPTED"
                        else -> yc.transportDetailCode
                    }
                "CONNECT_CONTROL" ->
                    if (name == "ETIMEDOUT") "TIMEOUT" else "INTERRUPTED"
                "TCP" ->
                    if (op == "CONNECT") {
                        when (name) {
                            "ETIMEDOUT" -> "TIMEOUT"
                            "ENETUNREACH", "EHOSTUNREACH", "ENETDOWN" -> "NETWORK_UNREACHABLE"
                            else -> "CONNECT_FAILED"
                        }
                    } else {
                        when {
                            name == "PEER_CLOSED" -> "PEER_CLOSED"
                            name == "ECONNRESET" -> "CONNECTION_RESET"
                            // Outside CONNECT, ETIMEDOUT splits by op: WRITE gives WRITE_TIMEOUT,
                            // any other op READ_TIMEOUT.
                            name == "ETIMEDOUT" -> if (op == "WRITE") "WRITE_TIMEOUT" else "READ_TIMEOUT"
                            name == "EPIPE" -> "WRITE_FAILED"
                            else -> "IO_ERROR"
                        }
                    }
                "TLS" ->
                    when {
                        // HANDSHAKE is tested first, so TLS_CLOSED during the handshake still
                        // reports TLS_HANDSHAKE_FAILED.
                        op == "HANDSHAKE" -> "TLS_HANDSHAKE_FAILED"
                        name == "TLS_CLOSED" -> "TLS_CLOSED"
                        else -> "TLS_IO_ERROR"
                    }
                "RTMP_PROTOCOL" -> "HANDSHAKE_INVALID"
                "RTMP_STATUS" ->
                    when (val code = yc.transportDetailCode) {
                        "AUTH_REJECTED", "STREAM_NOT_FOUND" -> code
                        else -> "SERVER_REJECTED"
                    }
                "HTTP" -> if (httpCode >= 500) "HTTP_SERVER_ERROR" else "HTTP_CLIENT_ERROR"
                "IO_WRAPPER" ->
                    if (name == "IO_WAIT_TIMEOUT") "IO_WAIT_TIMEOUT" else "INTERRUPTED"
                else -> yc.transportDetailCode
            }
        // RTMP status failures keep the server code only if it is in playbackFailureStatuses, else
        // OTHER; GAI EAI_SYSTEM gets the errno name appended, e.g. gaiErrno 110 gives
        // EAI_SYSTEM:ETIMEDOUT, an unmapped errno EAI_SYSTEM:OTHER.
        val classifiedName =
            when {
                layer == "RTMP_STATUS" ->
                    if (serverCode in playbackFailureStatuses) {
                        serverCode
                    } else {
                        "OTHER"
                    }
                domain == "GAI" && name == "EAI_SYSTEM" ->
                    "EAI_SYSTEM:${gaiErrnoNames[gaiErrno] ?: "OTHER"}"
                else -> name
            }
        // nativeCode is dropped for RTMP_STATUS, and httpStatus is replaced only by an HTTP-layer
        // code in 100..599, so a 0 read from the bundle never overwrites an existing status.
        return yc.copy(
            errorCode = resolvedErrorCode,
            phase = resolvedStage,
            classificationSource = if (isPlaybackFailure) "IJK_PLAYBACK_FAILURE" else "IJK_OPEN_FAILURE",
            transportDetailCode = transportDetail,
            nativeErrorDomain = domain,
            nativeErrorName = classifiedName,
            nativeCode = if (layer == "RTMP_STATUS") null else code,
            httpStatus = if (layer == "HTTP" && httpCode in 100..599) httpCode else yc.httpStatus,
        )
    }

    /**
     * DNS, TCP_CONNECT and TLS_HANDSHAKE get the scheme prefix (TCP_CONNECT over RTMP gives
     * RTMP_TCP_CONNECT), the protocol stages pass through unchanged, and an empty, NONE or unknown
     * stage returns default, which classify passes as yc.phase.
     */
    fun resolveStage(
        scheme: String,
        default: String,
    ): String {
        return when (stage) {
            "DNS" -> "${scheme}_DNS"
            "TCP_CONNECT" -> "${scheme}_TCP_CONNECT"
            "TLS_HANDSHAKE" -> "${scheme}_TLS_HANDSHAKE"
            "RTMP_CONNECT_COMMAND",
            "RTMP_HANDSHAKE",
            "HTTP_PROXY_CONNECT",
            "RTMP_CREATE_STREAM",
            "RTMP_PLAY_COMMAND",
            "RTMP_PLAY_STARTED",
            "HTTP_REQUEST",
            -> stage
            else -> default
        }
    }

    companion object {
        /**
         * Names the errno carried with a GAI EAI_SYSTEM failure; classify writes OTHER for keys
         * not listed.
         */
        private val gaiErrnoNames =
            mapOf(
                111 to "ECONNREFUSED",
                110 to "ETIMEDOUT",
                113 to "EHOSTUNREACH",
                101 to "ENETUNREACH",
                100 to "ENETDOWN",
                104 to "ECONNRESET",
                103 to "ECONNABORTED",
                32 to "EPIPE",
                5 to "EIO",
                107 to "ENOTCONN",
            )
        private val dnsErrors =
            setOf(
                "EAI_NONAME", "EAI_AGAIN",
                "EAI_FAIL", "EAI_NODATA",
            )
        /**
         * Narrower than networkErrnos: EAI_SYSTEM:ENETDOWN, for example, is not counted as
         * expected.
         */
        private val unreachableErrnos =
            setOf(
                "ENETUNREACH",
                "EHOSTUNREACH", "ETIMEDOUT", "ECONNREFUSED",
                "ECONNRESET",
                "EIO",
            )
        private val networkErrnos =
            setOf(
                "ECONNREFUSED",
                "ETIMEDOUT", "EHOSTUNREACH", "ENETUNREACH",
                "ENETDOWN", "ECONNRESET", "ECONNABORTED",
                "EPIPE", "EIO", "ENOTCONN",
            )
        /**
         * RTMP status codes kept verbatim as the native name.
         */
        private val playbackFailureStatuses =
            setOf(
                "NetStream.Play.Failed",
                "NetStream.Play.StreamNotFound",
                "NetConnection.Connect.Rejected",
            )

        /**
         * fromBundle reads a missing ffmpeg_error as 0, which never equals the required negative
         * expected value, so such bundles are rejected.
         */
        fun isValidOpenFailure(
            version: Int,
            ffmpegError: Int,
            expectedFfmpegError: Int,
        ): Boolean {
            return version == 1 &&
                expectedFfmpegError < 0 &&
                ffmpegError == expectedFfmpegError
        }

        /**
         * [bundle] 为空、版本或 FFmpeg 错误码与 [expectedFfmpegError] 不匹配、
         * 或读取失败时返回 null。
         */
        fun fromBundle(bundle: Bundle?, expectedFfmpegError: Int): OpenFailureDetail? {
            if (bundle == null) return null
            return try {
                if (!isValidOpenFailure(
                        version = bundle.getInt("version", 0),
                        ffmpegError = bundle.getInt("ffmpeg_error", 0),
                        expectedFfmpegError = expectedFfmpegError,
                    )
                ) {
                    return null
                }
                // Missing strings become empty and missing ints 0; create then rejects a record
                // whose layer or name came back empty.
                create(
                    stage = bundle.getString("stage") ?: "",
                    layer = bundle.getString("layer") ?: "",
                    op = bundle.getString("op") ?: "",
                    domain = bundle.getString("domain") ?: "",
                    name = bundle.getString("name") ?: "",
                    code = bundle.getInt("code", 0),
                    codeValid = bundle.getInt("code_valid", 0) != 0,
                    gaiErrno = bundle.getInt("gai_errno", 0),
                    httpCode = bundle.getInt("http_code", 0),
                    playStarted = bundle.getInt("play_started", 0) != 0,
                    serverCode = bundle.getString("server_code") ?: "",
                )
            } catch (e: Throwable) {
                null
            }
        }

        fun create(
            stage: String,
            layer: String,
            op: String,
            domain: String,
            name: String,
            code: Int,
            codeValid: Boolean,
            gaiErrno: Int,
            httpCode: Int,
            playStarted: Boolean,
            serverCode: String,
        ): OpenFailureDetail? {
            // code becomes null unless codeValid, keeping a reported 0 apart from an absent code.
            if (layer.isEmpty() || layer == "NONE" || name.isEmpty()) return null
            return OpenFailureDetail(
                stage = stage,
                layer = layer,
                op = op,
                domain = domain,
                name = name,
                code = if (codeValid) code else null,
                gaiErrno = gaiErrno,
                httpCode = httpCode,
                playStarted = playStarted,
                serverCode = serverCode,
            )
        }

        /**
         * Matches the two classificationSource values that classify sets.
         */
        fun isIjkFailureCode(ec: String?): Boolean {
            return ec == "IJK_OPEN_FAILURE" || ec == "IJK_PLAYBACK_FAILURE"
        }

        /**
         * 判断 (域, name) 是否属于已知的常态网络失败。GAI 的 EAI_SYSTEM
         * 需带可识别的 errno 才算。
         */
        fun isExpectedFailure(
            nativeErrorDomain: String?,
            nativeErrorName: String?,
        ): Boolean {
            val d = nativeErrorDomain ?: return false
            val n = nativeErrorName ?: return false
            // For GAI, EAI_SYSTEM:ETIMEDOUT passes via unreachableErrnos while bare EAI_SYSTEM
            // matches nothing; unlisted domains are never expected.
            return when (d) {
                "ERRNO" -> n in networkErrnos
                "DNS_DEADLINE" -> true
                "GAI" ->
                    n in dnsErrors ||
                        n.startsWith("EAI_SYSTEM:") &&
                        n.substringAfter(':') in unreachableErrnos
                "FFMPEG" -> n == "PEER_CLOSED" || n == "IO_WAIT_TIMEOUT"
                else -> false
            }
        }
    }

    /** 分类后的上下文转成遥测字段，去掉 failureId 并附加 native_code。 */
    fun toTelemetryMap(
        yc: LiveFailureContext,
        isHttp: Boolean,
    ): Map<String, Any?> {
        // Uses the classified copy, so telemetry carries the rewritten code, phase and native
        // fields.
        val classified = classify(yc, isHttp)
        return (classified.toMap() - "failureId") + ("native_code" to classified.nativeCode)
    }
}
