/*
 * Outcome of one protocol connection attempt: the token used, its failure classification and how
 * long it took.
 */
package app.stream

internal data class ProtocolAttemptResult(
    val token: AuthToken,
    val success: Boolean,
    val fatal: Boolean,
    val errorCode: String? = null,
    val transportDetailCode: String? = null,
    val elapsedMs: Long
)
