/*
 * Bundles nullable dropped-frame counts and audio and video freeze milliseconds.
 */
package app.qoe

internal data class LiveQoeCounterDeltas(
    val droppedFrames: Long? = null,
    val audioFreezeMs: Long? = null,
    val videoFreezeMs: Long? = null,
)
