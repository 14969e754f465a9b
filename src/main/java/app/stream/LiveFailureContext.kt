/*
 * Holds typed details of a live playback failure and flattens them into a string-keyed map for
 * diagnostics. Each instance gets a random UUID as its failure id unless one is passed in. The
 * required fields are errorCode, phase, recoverable and classificationSource, and every other
 * field is optional.
 */
package app.stream

import java.util.UUID

/**
 * Typed diagnostics bag. Not user-facing copy.
 * Optional fields are left out of [toMap] when null.
 */
data class LiveFailureContext(
    val errorCode: String,
    val phase: String,
    val recoverable: Boolean,
    val rootErrorCode: String? = null,
    val classificationSource: String,
    val transportDetailCode: String? = null,
    val nativeErrorDomain: String? = null,
    val nativeErrorName: String? = null,
    val nativeCode: Int? = null,
    val httpStatus: Int? = null,
    val tokenExpiryDeltaSec: Int? = null,
    val reconnectAttempt: Int? = null,
    val windowRemainingMs: Long? = null,
    val failureId: String = UUID.randomUUID().toString(),
    val serverRequestId: String? = null,      // sanitized; omit if absent
) {
    /**
     * The keys keep the order written here after filtering. failureId and serverRequestId pass
     * through TokenSanitizer.sanitize first, so either key is dropped whenever sanitize returns
     * null for it.
     */
    fun toMap(): Map<String, Any?> = mapOf(
        "errorCode" to errorCode,
        "rootErrorCode" to rootErrorCode,
        "phase" to phase,
        "recoverable" to recoverable,
        "classificationSource" to classificationSource,
        "transportDetailCode" to transportDetailCode,
        "nativeErrorDomain" to nativeErrorDomain,
        "nativeErrorName" to nativeErrorName,
        "nativeCode" to nativeCode,
        "httpStatus" to httpStatus,
        "tokenExpiryDeltaSec" to tokenExpiryDeltaSec,
        "reconnectAttempt" to reconnectAttempt,
        "windowRemainingMs" to windowRemainingMs,
        "failureId" to TokenSanitizer.sanitize(failureId),
        "serverRequestId" to TokenSanitizer.sanitize(serverRequestId),
    ).filterValues { it != null }
}
