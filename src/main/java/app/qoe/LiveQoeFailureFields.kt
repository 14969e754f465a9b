/*
 * Carries the fields that describe one live-stream failure and flattens them into string-keyed
 * maps for QoE reporting. Both map builders take their defaults from the instance, so a caller can
 * override the error code, root code or phase for one report without copying the object.
 * failureId, and in the full map also serverRequestId, pass through TokenSanitizer.sanitize before
 * they are stored.
 */
package app.qoe

import app.stream.TokenSanitizer

data class LiveQoeFailureFields(
    val errorCode: String,
    val rootErrorCode: String? = null,
    val phase: String? = null,
    val recoverable: Boolean = false,
    val classificationSource: String? = null,
    val transportDetailCode: String? = null,
    val nativeErrorDomain: String? = null,
    val nativeErrorName: String? = null,
    val nativeCode: Int? = null,
    val httpStatus: Int? = null,
    val tokenExpiryDeltaSec: Int? = null,
    val reconnectAttempt: Int? = null,
    val windowRemainingMs: Long? = null,
    val failureId: String? = null,
    val serverRequestId: String? = null,
) {
    /**
     * Short form with five keys. The phase goes out under the key errorPhase, not under phase as
     * it does in toMap.
     */
    fun toShortMap(
        errorCode: String = this.errorCode,
        rootErrorCode: String? = this.rootErrorCode,
        errorPhase: String? = phase,
    ): Map<String, Any?> = pairsToMap(
        "errorCode" to errorCode,
        "rootErrorCode" to rootErrorCode,
        "errorPhase" to errorPhase,
        "transportDetailCode" to transportDetailCode,
        "failureId" to TokenSanitizer.sanitize(failureId),
    )

    /**
     * Full form with every field. Only the four parameters can be overridden; all other values
     * always come from the instance.
     */
    fun toMap(
        errorCode: String = this.errorCode,
        rootErrorCode: String? = this.rootErrorCode,
        phase: String? = this.phase,
        recoverable: Boolean = this.recoverable,
    ): Map<String, Any?> = pairsToMap(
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
    )
}
