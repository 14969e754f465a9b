/*
 * Immutable value grouping an install id, a base string and two counters.
 */
package app.stream

data class DcConfigOrigin(
    val installId: String,
    val controlPlaneBase: String,
    val endpointGeneration: Long,
    val identityEpoch: Long,
)
