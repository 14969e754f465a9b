/*
 * Turns repeated playback reports into commands: Start when playing begins or when the speed or
 * session id changes, and Stop only for the session id that last started. A new id while playing
 * yields Start without a Stop first.
 */
package com.dc.dcsdk

internal class PlaybackTracker {
    private var started = false
    private var startSpeed: Float? = null
    private var startId = -1L

    fun stopIfMatches(sid: Long): PlaybackCommand {
        if (!started || startId != sid) return PlaybackCommand.Noop
        reset()
        return PlaybackCommand.Stop
    }

    fun start(sid: Long, playing: Boolean, speed: Float): PlaybackCommand {
        if (!playing) {
            return if (!started || startId != sid) PlaybackCommand.Noop else {
                reset()
                PlaybackCommand.Stop
            }
        }
        if (started && startSpeed == speed && startId == sid) return PlaybackCommand.Noop
        started = true
        startSpeed = speed
        startId = sid
        return PlaybackCommand.Start(speed)
    }

    fun reset() {
        started = false
        startSpeed = null
        startId = -1L
    }
}
