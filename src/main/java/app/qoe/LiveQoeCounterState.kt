/*
 * Holds nullable live counters; merge overlays a newer snapshot field by field.
 */
package app.qoe

data class LiveQoeCounterState(
    val droppedFrames: Long? = null,
    val audioFreezeMs: Long? = null,
    val videoFreezeMs: Long? = null,
) {
    /**
     * Non-null fields of other win, so (3,100,200) merged with (5,null,null) gives (5,100,200).
     */
    fun merge(other: LiveQoeCounterState): LiveQoeCounterState {
        return LiveQoeCounterState(
            droppedFrames = other.droppedFrames ?: droppedFrames,
            audioFreezeMs = other.audioFreezeMs ?: audioFreezeMs,
            videoFreezeMs = other.videoFreezeMs ?: videoFreezeMs,
        )
    }
}
