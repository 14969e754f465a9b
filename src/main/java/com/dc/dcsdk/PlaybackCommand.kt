/*
 * Three commands a tracker can return: start at a speed, stop, or do nothing.
 */
package com.dc.dcsdk

/** 播放追踪器给出的启动、停止或无操作命令。 */
internal sealed class PlaybackCommand {
    object Stop : PlaybackCommand()
    data class Start(val speed: Float) : PlaybackCommand()
    object Noop : PlaybackCommand()
}
