package com.dc.dcsdk

import tv.danmaku.ijk.media.player.IjkMediaPlayer

/**
 * Releases the given native player.
 */
internal class PlayerReleaser(private val receiver: IjkMediaPlayer) : () -> Unit {
    /**
     * Wraps release() as a () -> Unit callback.
     */
    override fun invoke() = receiver.release()
}
