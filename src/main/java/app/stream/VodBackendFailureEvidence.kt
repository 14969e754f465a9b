/*
 * Pairs an optional live failure context with an optional public error code that defaults to null.
 */
package app.stream

internal data class VodBackendFailureEvidence(
    val failure: LiveFailureContext?,
    val publicErrorCode: Int? = null,
)
