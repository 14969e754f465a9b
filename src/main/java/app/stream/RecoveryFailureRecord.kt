/*
 * Holds a recovery's id, attempt number and optional failure evidence.
 */
package app.stream

internal data class RecoveryFailureRecord(
    val recoveryId: Long,
    val attempt: Int,
    val evidence: Map<String, String>?,
)
