/*
 * Position pair delivered in one progress callback; the playable position may be null.
 */
package app.stream

internal data class VodProgressCallbackEmission(
    val positionMs: Long,
    val playablePositionMs: Long?,
)
