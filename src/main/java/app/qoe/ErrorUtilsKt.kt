/*
 * Turns loosely typed event maps into normalized QoE failure records and cleans values before they
 * enter metadata. parseErrorInfo reads each field under camelCase or snake_case keys through
 * firstNonBlankString, firstNumber and firstBoolean. It maps raw codes through normalizeErrorCode,
 * which accepts only KNOWN_ERROR_CODES or HTTP_ERROR_PATTERN. mergeErrorFields and
 * mergeErrorInfoFromMap then fill the root cause and details from a fallback record. putIfNotNull
 * and pairsToMap pass stored values through sanitizeValue, and the remaining helpers cover stats
 * presence, jittered delays, score scaling and reconnect-attempt clamping.
 */
package app.qoe

import app.rtc.stats.RtcStatsCollector
import app.stream.ConnectParams
import app.stream.TokenSanitizer
import java.util.Locale
import java.util.concurrent.ThreadLocalRandom
import kotlin.math.sqrt

val URL_PATTERN = Regex("(?i)\\b[a-z][a-z0-9+.\\-]*://[^\\s,;\"'）)]+")

val BEARER_PATTERN = Regex("(?i)\\bBearer\\s+[^\\s,;\"'）)]+")

/**
 * Masks from "a=candidate" to the end of that line, leaving following lines untouched.
 */
val CANDIDATE_PATTERN = Regex("(?i)a=candidate[^\\r\\n]*")

/**
 * Replaces only the "v=0" line marker and its line break with "<sdp>"; the lines after it stay as
 * they are.
 */
val SDP_VERSION_PATTERN = Regex("v=0(\\r\\n|\\n|\\r)")

/**
 * Anchored at both ends: "WHIP_HTTP_404" and "WHEP_HTTP_503" pass, while "WHIP_HTTP_600" or
 * "WHIP_HTTP_40" do not.
 */
val HTTP_ERROR_PATTERN = Regex("^(WHIP|WHEP)_HTTP_[1-5][0-9]{2}$")

/**
 * Allowlist for normalizeErrorCode; any other code, apart from the HTTP pattern, normalizes to
 * null.
 */
val KNOWN_ERROR_CODES: Set<String> = setOf(
    "AUTH_FAILED",
    "AUTH_REFRESH_REQUIRED",
    "TOKEN_EXPIRED",
    "TOKEN_INVALID",
    "TOKEN_MISSING",
    "TOKEN_TYPE_MISMATCH",
    "TOKEN_IDENTITY_MISMATCH",
    "JOIN_FORBIDDEN",
    "CALL_FULL",
    "PUBLISH_FULL",
    "CALL_TYPE_MISMATCH",
    "CALLER_CONFLICT",
    "ROLE_INVALID",
    "CALL_INVALID",
    "CALL_NOT_FOUND",
    "CALL_FAILED",
    "MEDIA_NODE_UNAVAILABLE",
    "MEDIA_TOKEN_UNAVAILABLE",
    "SIGNALING_UNAVAILABLE",
    "SIGNALING_FAILED",
    "SIGNALING_DISCONNECTED",
    "SIGNALING_CLOSED",
    "SIGNALING_TIMEOUT",
    "KICKED",
    "CHANNEL_DISMISSED",
    "DUPLICATE_LOGIN",
    "ICE_FAILED",
    "ICE_RESTART_TIMEOUT",
    "ICE_REBUILD_FAILED",
    "ICE_CANDIDATE_ERROR",
    "SDP_CREATE_FAILED",
    "SDP_SET_FAILED",
    "LOCAL_PUBLISH_FAILED",
    "REMOTE_SUBSCRIBE_FAILED",
    "CAPTURE_RECOVERY_PENDING",
    "REMOTE_STREAM_LOST",
    "RTC_INITIALIZATION_FAILED",
    "RECONNECT_FAILED",
    "NETWORK_UNAVAILABLE",
    "NETWORK_DOWN",
    "STREAM_NOT_FOUND",
    "STREAM_NAME_REJECTED",
    "CONNECTION_REJECTED",
    "RTMP_CONNECTION_CLOSED",
    "RTMP_PEER_CLOSED",
    "RTMP_IO_ERROR",
    "DNS_FAILED",
    "CONNECT_FAILED",
    "CONNECT_TIMEOUT",
    "URL_INVALID",
    "UNSUPPORTED",
    "WHIP_SERVER_ERROR",
    "WHEP_SERVER_ERROR",
    "WHIP_EMPTY_ANSWER",
    "WHEP_EMPTY_ANSWER",
    "WHIP_NETWORK_ERROR",
    "WHEP_NETWORK_ERROR",
    "WHIP_FAILED",
    "SOURCE_RESOLVE_FAILED",
    "PLAYBACK_FAILED",
    "SERVICE_BIND_TIMEOUT",
    "INVALID_STATE",
    "INITIALIZATION_FAILED",
    "RECONFIGURATION_FAILED",
    "INTERNAL_ERROR",
)

/**
 * recoveryReason returns an explicit recovery_reason only when it appears here.
 */
val RECOVERY_REASONS = setOf(
    "latency_chasing_reload",
)

val RECONNECT_ATTEMPT_KEYS = listOf(
    "reconnect_attempt",
    "reconnectAttempt",
    "attempt",
)

/**
 * Keeps an existing non-blank failureId, so repeated calls leave the first generated UUID in
 * place.
 */
fun LiveQoeFailureFields.ensureRequestId(): LiveQoeFailureFields =
    if (failureId.isNullOrBlank()) {
        copy(failureId = java.util.UUID.randomUUID().toString())
    } else {
        this
    }

/**
 * Only real Boolean values count; a string such as "true" is skipped and the search moves to the
 * next key.
 */
fun firstBoolean(map: Map<String, Any?>?, vararg keys: String): Boolean? {
    if (map == null) return null
    for (key in keys) {
        when (val value = map[key]) {
            is Boolean -> return value
        }
    }
    return null
}

/**
 * Counter delta: previous null returns current as a first sample, 100 then 150 gives 50, and a
 * drop such as 150 then 20 gives null rather than a negative value.
 */
fun diffNonNegative(previous: Long?, current: Long?): Long? {
    if (current == null) return null
    if (previous == null) return current
    return if (current >= previous) current - previous else null
}

fun normalizeErrorCodeOrInternal(raw: String?): String =
    normalizeErrorCode(raw) ?: "INTERNAL_ERROR"

/**
 * errorCode is never null: with no code key and a null fallback it becomes INTERNAL_ERROR.
 * recoverable prefers an explicit "recoverable", then the negated "fatal", then false. Numeric
 * fields are truncated by toInt, and both ids pass through TokenSanitizer.
 */
fun parseErrorInfo(map: Map<String, Any?>?, fallback: String?): LiveQoeFailureFields {
    val rawErrorCode = firstNonBlankString(map, "errorCode", "error_code", "reason", "code") ?: fallback
    val errorCode = normalizeErrorCodeOrInternal(rawErrorCode)
    val rootRawErrorCode = firstNonBlankString(map, "rootErrorCode", "root_error_code", "cause")
    // Set only when a root key exists; an unrecognized root code becomes INTERNAL_ERROR, not null.
    val rootErrorCode = rootRawErrorCode?.let(::normalizeErrorCodeOrInternal)

    val fatalFlag = firstBoolean(map, "fatal")
    return LiveQoeFailureFields(
        errorCode = errorCode,
        rootErrorCode = rootErrorCode,
        phase = firstNonBlankString(map, "phase", "stage"),
        recoverable = firstBoolean(map, "recoverable") ?: fatalFlag?.not() ?: false,
        classificationSource = firstNonBlankString(map, "classificationSource", "classification_source"),
        transportDetailCode = firstNonBlankString(map, "transportDetailCode", "transport_detail_code"),
        nativeErrorDomain = firstNonBlankString(map, "nativeErrorDomain", "native_error_domain"),
        nativeErrorName = firstNonBlankString(map, "nativeErrorName", "native_error_name"),
        nativeCode = firstNumber(map, "nativeCode", "native_code")?.toInt(),
        httpStatus = firstNumber(map, "httpStatus", "http_status")?.toInt(),
        tokenExpiryDeltaSec = firstNumber(map, "tokenExpiryDeltaSec", "token_expiry_delta_sec")?.toInt(),
        reconnectAttempt =
            firstNumber(map, "reconnectAttempt", "reconnect_attempt", "attempt")?.toInt(),
        windowRemainingMs =
            firstNumber(map, "windowRemainingMs", "window_remaining_ms")?.toLong(),
        failureId = TokenSanitizer.sanitize(firstNonBlankString(map, "failureId", "failure_id")),
        serverRequestId = TokenSanitizer.sanitize(firstNonBlankString(map, "serverRequestId", "server_request_id")),
    )
}

/**
 * Null values are skipped, and a repeated key overwrites the earlier value while keeping its
 * original insertion position.
 */
fun pairsToMap(vararg pairs: Pair<String, Any?>): Map<String, Any?> =
    LinkedHashMap<String, Any?>().also { result ->
        for ((key, value) in pairs) {
            putIfNotNull(result, key, value)
        }
    }

/**
 * Audio-side counterpart of hasExtendedStats; a zero bitrate with all other fields null reports no
 * stats.
 */
fun RtcStatsCollector.DirectionStats.hasPrimaryStats(): Boolean {
    return audioBitrateKbps > 0 ||
        audioCodec != null ||
        interruptionCount != null ||
        totalInterruptionDurationMs != null
}

/** True when the map carries at least one of the known error keys. */
fun hasErrorFields(map: Map<String, Any?>?): Boolean {
    // Checks key presence only, so a key holding null or a blank string still counts even though
    // parseErrorInfo would ignore it.
    if (map.isNullOrEmpty()) return false
    return listOf(
        "errorCode",
        "error_code",
        "reason",
        "code",
        "rootErrorCode",
        "root_error_code",
        "cause",
        "classificationSource",
        "classification_source",
        "transportDetailCode",
        "transport_detail_code",
        "nativeErrorDomain",
        "native_error_domain",
        "nativeErrorName",
        "native_error_name",
        "nativeCode",
        "native_code",
        "httpStatus",
        "http_status",
    ).any { key -> map.containsKey(key) }
}

fun RtcStatsCollector.DirectionStats.hasExtendedStats(): Boolean {
    return videoBitrateKbps > 0 ||
        fps != null ||
        width != null ||
        height != null ||
        videoCodec != null ||
        framesDecoded != null ||
        framesEncoded != null ||
        freezeCount != null ||
        totalFreezesDurationMs != null
}

/** Adds a random offset in [-jitter, jitter] to [base], with jitter capped below [base]. */
fun jitteredDelay(base: Long, jitter: Long): Long {
    // Example: base 1000 with jitter 300 gives 700..1300. Jitter 5000 is bounded to 999, giving
    // 1..1999, so the result stays positive. The +1 is needed because nextLong excludes its upper
    // bound.
    if (base <= 0L) return 0L
    val bounded = jitter.coerceIn(0L, (base - 1).coerceAtLeast(0L))
    if (bounded == 0L) return base
    return base + ThreadLocalRandom.current().nextLong(-bounded, bounded + 1)
}

fun Map<String, Any?>?.isNetworkUnavailable(): Boolean {
    // Only an explicit false means unavailable; a missing or non-Boolean value returns false.
    return firstBoolean(this, "networkAvailable", "network_available") == false
}

/**
 * Strings such as "3" are not parsed; only Number instances match.
 */
fun firstNumber(map: Map<String, Any?>?, vararg keys: String): Number? {
    if (map == null) return null
    for (key in keys) {
        when (val value = map[key]) {
            is Number -> return value
        }
    }
    return null
}

fun connectProtocolName(params: ConnectParams, isPublish: Boolean): String =
    when (params) {
        ConnectParams.RTMP -> "RTMP"
        // RTC maps to WHIP when publishing and WHEP when pulling.
        ConnectParams.RTC -> if (isPublish) "WHIP" else "WHEP"
    }

fun connectPullMode(params: ConnectParams): SessionType =
    when (params) {
        ConnectParams.RTMP -> SessionType.RTMP_PULL
        ConnectParams.RTC -> SessionType.RTC_PULL
    }

fun putIfNotNull(map: MutableMap<String, Any?>, key: String, value: Any?) {
    // A null value leaves any existing entry under the key unchanged.
    if (value == null) return
    map[key] = sanitizeValue(value)
}

/**
 * The JvmName is needed because the extension compiles to the same JVM signature as the top-level
 * function above.
 */
@JvmName("putIfNotNullTo")
fun MutableMap<String, Any?>.putIfNotNull(key: String, value: Any?) = putIfNotNull(this, key, value)

/**
 * An explicit recovery_reason ends the search even when it is not allowlisted, returning null
 * without consulting error codes. Otherwise the root code is preferred over the error code, and an
 * unknown code yields null.
 */
fun recoveryReason(map: Map<String, Any?>?, fallbackErrorCode: String?): String? {
    val explicitReason = firstNonBlankString(map, "recovery_reason")
    if (explicitReason != null) {
        return explicitReason.takeIf { it in RECOVERY_REASONS }
    }
    val errorCode = firstNonBlankString(
        map,
        "rootErrorCode",
        "root_error_code",
        "errorCode",
        "error_code",
        "reason",
        "code",
    ) ?: fallbackErrorCode
    return errorCode?.takeIf(String::isNotBlank)?.let(::normalizeErrorCode)
}

/** Returns a copy with reconnect attempt values below 1 (or non-numeric) set to 1. */
fun Map<String, Any?>?.clampReconnectAttempt(): Map<String, Any?>? {
    if (this == null) return this
    // Returns the same instance when nothing needs clamping, avoiding a copy.
    if (RECONNECT_ATTEMPT_KEYS.none { key -> isLessThanOne(this[key]) }) {
        return this
    }
    // Absent or non-numeric values count as 1 in isLessThanOne, so they are left as they are; only
    // numbers below 1 are replaced.
    return LinkedHashMap(this).apply {
        for (key in RECONNECT_ATTEMPT_KEYS) {
            if (isLessThanOne(this[key])) {
                this[key] = 1
            }
        }
    }
}

fun isLessThanOne(value: Any?): Boolean {
    // toInt truncates, so 0.5 becomes 0 and is clamped, while 1.9 becomes 1 and is kept.
    val number = (value as? Number)?.toInt() ?: 1
    return number < 1
}

/** Masks URLs, bearer tokens, ICE candidates and SDP bodies, then caps the text at 256 chars. */
internal fun sanitizeText(value: String): String {
    // Blank input returns "". Truncation runs after masking, so placeholders count toward the 256
    // characters.
    val trimmed = value.trim()
    if (trimmed.isEmpty()) return trimmed
    val sanitized = trimmed
        .replace(URL_PATTERN, "<url>")
        .replace(BEARER_PATTERN, "<bearer-token>")
        .replace(CANDIDATE_PATTERN, "<ice-candidate>")
        .replace(SDP_VERSION_PATTERN, "<sdp>")
    return if (sanitized.length > 256) sanitized.take(256) else sanitized
}

@Suppress("UNCHECKED_CAST")
internal fun sanitizeValue(value: Any?): Any? {
    // Map values are rebuilt keeping only String keys with non-null values, recursing into
    // nesting. Iterables and arrays become lists without nulls, and numbers and booleans pass
    // through unchanged.
    return when (value) {
        is String -> sanitizeText(value)
        is Map<*, *> -> linkedMapOf<String, Any>().apply {
            value.forEach { (key, mapValue) ->
                if (key is String && mapValue != null) {
                    sanitizeValue(mapValue)?.let { this[key] = it }
                }
            }
        }
        is Iterable<*> -> value.mapNotNull(::sanitizeValue)
        is Array<*> -> value.mapNotNull(::sanitizeValue)
        else -> value
    }
}

/**
 * A blank string does not stop the search; later keys are still tried.
 */
fun firstNonBlankString(map: Map<String, Any?>?, vararg keys: String): String? {
    if (map == null) return null
    for (key in keys) {
        when (val value = map[key]) {
            is String -> if (value.isNotBlank()) return value
        }
    }
    return null
}

/**
 * tcpSpeedKbps rounds to a whole Int; other metrics keep one decimal, so 12.36 becomes 123.6,
 * rounds to 124 and returns 12.4.
 */
fun roundMetric(name: String, value: Double): Number = when (name) {
    "tcpSpeedKbps" -> Math.round(value).toInt()
    else -> Math.round(value * 10.0) / 10.0
}

/**
 * The value is clamped to 0..1, then sqrt scales it: 0.25 gives 50.0, 0.81 gives 90.0, 1.5 gives
 * 100.0, and NaN or a non-number gives null.
 */
fun toScorePercent(value: Any?): Double? {
    val number = value as? Number ?: return null
    val raw = number.toDouble()
    if (!raw.isFinite()) return null
    val normalized = raw.coerceIn(0.0, 1.0)
    return sqrt(normalized) * 100.0
}

/**
 * The key is the text before the first colon, then before the first space, with hyphens turned to
 * underscores: "ice-failed: timeout" gives "ice_failed", then ICE_FAILED. The contains checks scan
 * the whole raw text in this order. Any text containing "auth", including AUTH_REFRESH_REQUIRED,
 * becomes AUTH_FAILED.
 */
fun normalizeErrorCode(rawValue: String?): String? {
    val raw = rawValue.orEmpty().trim()
    if (raw.isBlank()) return null
    val normalizedKey = raw
        .substringBefore(':')
        .substringBefore(' ')
        .replace('-', '_')
        .lowercase(Locale.US)
    val mapped = when {
        normalizedKey == "token_expired" || raw.contains("token expired", ignoreCase = true) -> "TOKEN_EXPIRED"
        normalizedKey == "token_invalid" ||
            normalizedKey == "invalid_token" ||
            raw.contains("invalid token", ignoreCase = true) -> "TOKEN_INVALID"
        normalizedKey == "auth_failed" ||
            raw.contains("auth", ignoreCase = true) ||
            raw.contains("鉴权") -> "AUTH_FAILED"
        normalizedKey == "reconnect_failed" ||
            raw.contains("reconnect timeout", ignoreCase = true) -> "RECONNECT_FAILED"
        // Input such as ":detail" leaves an empty key, and the function returns null.
        normalizedKey.isBlank() -> return null
        else -> normalizedKey.uppercase(Locale.US)
    }
    return mapped.takeIf { it in KNOWN_ERROR_CODES || HTTP_ERROR_PATTERN.matches(it) }
}

/**
 * A non-empty map replaces rootErrorCode and every detail field wholesale, even with nulls, while
 * errorCode, phase and recoverable stay from base. The fallback's failureId wins over base's here.
 * With an empty map, the root code falls through base root, base code (unless RECONNECT_FAILED),
 * fallback root, then fallback code.
 */
fun mergeErrorInfoFromMap(
    base: LiveQoeFailureFields,
    map: Map<*, *>,
    fallback: LiveQoeFailureFields?,
): LiveQoeFailureFields {
    val inheritedFailureId = fallback?.failureId ?: base.failureId
    // Keys with the same string form collapse, and the last one wins.
    val normalizedMap = map.entries.associate { (key, value) -> key.toString() to value }
    val parsedError = normalizedMap.takeIf { it.isNotEmpty() }?.let { parseErrorInfo(it, null) }
    return if (parsedError != null) {
        base.copy(
            rootErrorCode = parsedError.errorCode,
            classificationSource = parsedError.classificationSource,
            transportDetailCode = parsedError.transportDetailCode,
            nativeErrorDomain = parsedError.nativeErrorDomain,
            nativeErrorName = parsedError.nativeErrorName,
            nativeCode = parsedError.nativeCode,
            httpStatus = parsedError.httpStatus,
            tokenExpiryDeltaSec = parsedError.tokenExpiryDeltaSec,
            failureId = inheritedFailureId,
        )
    } else {
        base.copy(
            rootErrorCode =
                base.rootErrorCode
                    ?: base.errorCode.takeUnless { it == "RECONNECT_FAILED" }
                    ?: fallback?.rootErrorCode
                    ?: fallback?.errorCode,
            failureId = inheritedFailureId,
        )
    }
}

/**
 * Base wins field by field, and the fallback fills only nulls. The base's own code serves as root
 * unless it is RECONNECT_FAILED, in which case the fallback's cause is used. Unlike
 * mergeErrorInfoFromMap, base's failureId is preferred. A null fallback returns base unchanged.
 */
fun mergeErrorFields(base: LiveQoeFailureFields, fallback: LiveQoeFailureFields?): LiveQoeFailureFields {
    return fallback
        ?.let { fb ->
            base.copy(
                rootErrorCode =
                    base.rootErrorCode
                        ?: base.errorCode.takeUnless { it == "RECONNECT_FAILED" }
                        ?: fb.rootErrorCode
                        ?: fb.errorCode,
                classificationSource = base.classificationSource ?: fb.classificationSource,
                transportDetailCode = base.transportDetailCode ?: fb.transportDetailCode,
                nativeErrorDomain = base.nativeErrorDomain ?: fb.nativeErrorDomain,
                nativeErrorName = base.nativeErrorName ?: fb.nativeErrorName,
                nativeCode = base.nativeCode ?: fb.nativeCode,
                httpStatus = base.httpStatus ?: fb.httpStatus,
                tokenExpiryDeltaSec = base.tokenExpiryDeltaSec ?: fb.tokenExpiryDeltaSec,
                failureId = base.failureId ?: fb.failureId,
                serverRequestId = base.serverRequestId ?: fb.serverRequestId,
            )
        }
        ?: base
}
