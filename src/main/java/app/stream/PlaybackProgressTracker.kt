/*
 * Decides from the player state whether progress may be reported, and throttles the playable
 * position so it is only sent after it moves by more than thresholdMs. Callers pass every state
 * change to onStateChanged and call sample on each tick. Both share the active flag and the last
 * reported playable position, so sample returns null until a Playing state has been seen.
 */
package app.stream

import kotlin.math.abs

/**
 * 播放进度跟踪器：根据播放状态决定是否上报进度。
 *
 * 状态语义：
 * - [PlaybackState.Playing]：活动状态，允许上报进度，仅从非活动状态进入时清零上次位置。
 * - [PlaybackState.Paused]：不改变活动标志。
 * - [PlaybackState.Idle]、[PlaybackState.StoppedOrEnded]、[PlaybackState.Failed]：结束状态，清零活动标志和上次位置。
 * - 连接状态（[PlaybackState.Connecting]、[PlaybackState.Reconnecting]）：不改变活动标志，保持当前状态。
 */
internal class PlaybackProgressTracker(
    private val thresholdMs: Long = 100L
) {

    // 是否处于可上报进度的活动状态。
    private var active = false
    // 上一次上报的可播放位置。
    private var lastReportedPosition = 0L

    /**
     * 跟踪播放状态。
     *
     * Playing：从非活动状态进入时清零 lastReportedPosition。
     * Paused：不清零，保持当前标志不变。
     * Idle / StoppedOrEnded / Failed：清零活动标志和 lastReportedPosition。
     * Connecting / Reconnecting：不改变活动状态，保持当前标志不变。
     *
     * @return 当前是否处于活动状态。
     */
    fun onStateChanged(state: PlaybackState): Boolean {
        when (state) {
            PlaybackState.Playing -> {
                // Clearing only on the inactive-to-active edge means Playing after Paused keeps
                // the last reported position instead of forcing a new report.
                if (!active) {
                    lastReportedPosition = 0L
                }
                active = true
            }

            PlaybackState.Idle,
            PlaybackState.StoppedOrEnded,
            PlaybackState.Failed -> reset()

            // SWITCHING is also a no-op here. So sample keeps producing emissions while paused,
            // connecting or switching, as long as Playing was seen and no end state followed.
            PlaybackState.Paused,
            PlaybackState.Connecting,
            PlaybackState.Reconnecting,
            PlaybackState.SWITCHING -> Unit
        }
        return active
    }

    fun reset() {
        active = false
        lastReportedPosition = 0L
    }

    /**
     * 计算一次进度采样。
     *
     * 非活动状态返回 null。
     * 对输入做防御兜底：
     * - 负数 position 钳为 0。
     * - playablePosition < position 时钳为 position。
     * 可播放位置与上次上报值相差超过 thresholdMs 时刷新上次值，否则不发送变更。
     *
     * 返回 [VodProgressCallbackEmission]：positionMs 为钳制后的 position；
     * playablePositionMs 仅在需要发送变更时携带最新可播放位置，否则为 null。
     */
    fun sample(positionMs: Long, playablePositionMs: Long): VodProgressCallbackEmission? {
        if (!active) return null
        val position = positionMs.coerceAtLeast(0L)
        val playable = playablePositionMs.coerceAtLeast(position)
        // The comparison is strict. With the default 100 and a stored value of 0, playable 150 is
        // sent and stored; then playable 230 differs by only 80 and gives null.
        val progressChanged = abs(playable - lastReportedPosition) > thresholdMs
        if (progressChanged) {
            lastReportedPosition = playable
        }
        return VodProgressCallbackEmission(
            positionMs = position,
            // 变化超过阈值时携带最新可播放位置；不变化时 null。
            playablePositionMs = if (progressChanged) playable else null
        )
    }

}
