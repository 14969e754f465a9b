package com.dc.dcsdk

import tv.danmaku.ijk.media.player.IjkMediaPlayer

/**
 * Stops playback of the given player.
 */
internal class PlayerStopper(private val receiver: IjkMediaPlayer) : () -> Unit {
    /**
     * Wraps stop() as a () -> Unit callback.
     */
    override fun invoke() = receiver.stop()
}
