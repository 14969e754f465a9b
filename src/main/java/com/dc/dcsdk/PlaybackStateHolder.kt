/*
 * Keeps one volatile playback snapshot that readers take without locking, while every change is
 * made by commit under a single lock. A session begins with acquire, and its token stays current
 * until publish or stop clears it. Sample updates need a lease that also pins the generation,
 * which each state-changing commit bumps, so a sample leased before any other change is dropped.
 * Stop with clearGeometry marks the holder released, after which every mutator does nothing.
 */
package com.dc.dcsdk

import app.stream.DCPlayerError
import app.stream.PlaybackState
import app.stream.DCVodPlaybackSnapshot

/**
 * 将会话几何、时间线、播放速率、进度与错误统一经一个加锁的提交点发布，
 * 会话令牌与代际用于丢弃过期的更新。
 */
internal class PlaybackStateHolder(
    loopEnabled: Boolean,
    private val clock: () -> Long,
) {

    /**
     * Matched by identity against current, so only the token from the latest acquire counts.
     */
    @Suppress("RedundantVisibilityModifier")
    class SessionToken(val token: Any?)

    /**
     * Captures the generation seen at lease time; applySample rejects it once that generation or
     * the token no longer matches.
     */
    @Suppress("RedundantVisibilityModifier")
    class SessionLease(
        val token: SessionToken,
        val generation: Long,
    )

    internal data class Sample(
        val prepared: Boolean,
        val positionMs: Long?,
        val durationMs: Long?,
        val playablePositionMs: Long?,
        val geometry: VideoGeometry?,
    )

    private val lock = Any()
    private var current: SessionToken? = null
    /**
     * Bumped by acquire and by each commit except rate and loop changes, so open leases survive
     * those two.
     */
    private var generation = 0L

    @Volatile
    private var snapshot = DCVodPlaybackSnapshot(
        sourceGeneration = 0,
        state = PlaybackState.Idle,
        prepared = false,
        buffering = false,
        positionMs = null,
        durationMs = null,
        playablePositionMs = null,
        bufferedAheadMs = null,
        rate = 1f,
        loopEnabled = loopEnabled,
        videoGeometry = null,
        lastError = null,
        released = false,
        updatedAtElapsedMs = clock(),
    )

    /**
     * Starts a new source: bumps sourceGeneration, makes every earlier token stale, and takes
     * prepared, position, duration and geometry from the sample, or clears them when it is null.
     */
    fun publish(sample: Sample? = null, state: PlaybackState = PlaybackState.Connecting) {
        synchronized(lock) {
            if (snapshot.released) return
            current = null
            commit(
                snapshot.copy(
                    sourceGeneration = snapshot.sourceGeneration + 1,
                    state = state,
                    prepared = sample?.prepared == true,
                    buffering = false,
                    positionMs = sample?.positionMs,
                    durationMs = sample?.durationMs,
                    playablePositionMs = sample?.playablePositionMs,
                    videoGeometry = sample?.geometry,
                    lastError = null,
                ),
            )
        }
    }

    /**
     * Returns null once released; the new token makes older tokens and leases stop matching.
     */
    fun acquire(player: Any? = null): SessionToken? =
        synchronized(lock) {
            if (snapshot.released) return null
            SessionToken(player).also { current = it; generation += 1 }
        }

    /**
     * Applies even from Failed; afterwards lease refuses this token.
     */
    fun fail(token: SessionToken?, error: DCPlayerError) =
        updateIfCurrent(token) { it.copy(state = PlaybackState.Failed, prepared = false, buffering = false, lastError = error) }

    val currentSnapshot: DCVodPlaybackSnapshot get() = snapshot

    fun setLoopEnabled(enabled: Boolean) {
        synchronized(lock) {
            if (!snapshot.released) commit(snapshot.copy(loopEnabled = enabled), incrementGeneration = false)
        }
    }

    /** 规整位置：不超过时长；可播放位置仅在已准备时保留且不低于当前位置；并重算缓冲余量。 */
    private fun commit(next: DCVodPlaybackSnapshot, incrementGeneration: Boolean = true) {
        // Callers must hold lock. Non-positive durations become null, so no cap applies.
        val hasDuration =
            next.durationMs?.takeIf { it > 0L }
        // Negative positions are dropped; duration 10000 with position 12000 commits as 10000.
        val committedPosition =
            next.positionMs?.takeIf { it >= 0L }?.let { position ->
                hasDuration?.let { position.coerceAtMost(it) } ?: position
            }
        // Kept only while prepared, raised to the position and capped at duration; position 4000
        // with playable 3000 commits 4000, so bufferedAheadMs is 0.
        val committedPlayable =
            next.playablePositionMs?.takeIf { it >= 0L && next.prepared }?.let { playable ->
                val floored = maxOf(playable, committedPosition ?: 0L)
                hasDuration?.let { floored.coerceAtMost(it) } ?: floored
            }
        if (incrementGeneration) generation += 1
        // updatedAtElapsedMs never moves backwards even if clock does.
        snapshot = next.copy(
            buffering = next.buffering && !next.released && next.state != PlaybackState.Failed,
            positionMs = committedPosition,
            durationMs = hasDuration,
            playablePositionMs = committedPlayable,
            bufferedAheadMs = if (committedPlayable != null && committedPosition != null) {
                (committedPlayable - committedPosition).coerceAtLeast(0L)
            } else {
                null
            },
            updatedAtElapsedMs = maxOf(snapshot.updatedAtElapsedMs, clock()),
        )
    }

    fun setRate(rate: Float) {
        synchronized(lock) { if (!snapshot.released) commit(snapshot.copy(rate = rate), incrementGeneration = false) }
    }

    /**
     * Unlike transition, this also leaves Failed, and it keeps lastError.
     */
    fun reconnect(token: SessionToken?) =
        updateIfCurrent(token) { it.copy(state = PlaybackState.Reconnecting, prepared = false, buffering = false) }

    /**
     * A prepared sample turns Connecting into Paused; null position or geometry keep the old
     * value, while duration and playable position are replaced.
     */
    fun applySample(lease: SessionLease, sample: Sample, clearError: Boolean) {
        synchronized(lock) {
            // Because this commit bumps the generation, each lease applies at most one sample.
            if (lease.token !== current || lease.generation != generation || snapshot.released) return
            commit(
                snapshot.copy(
                    state = if (sample.prepared && snapshot.state == PlaybackState.Connecting) PlaybackState.Paused else snapshot.state,
                    prepared = sample.prepared,
                    positionMs = sample.positionMs ?: snapshot.positionMs,
                    durationMs = sample.durationMs,
                    playablePositionMs = sample.playablePositionMs,
                    videoGeometry = sample.geometry ?: snapshot.videoGeometry,
                    lastError = if (clearError) null else snapshot.lastError,
                ),
            )
        }
    }

    /**
     * Once Failed the snapshot is kept, though the commit still bumps generation; buffering
     * survives only into Playing.
     */
    fun transition(token: SessionToken?, state: PlaybackState) =
        updateIfCurrent(token) { playback ->
            if (playback.state == PlaybackState.Failed) playback else playback.copy(
                state = state,
                prepared = when (state) {
                    PlaybackState.Playing, PlaybackState.Paused -> true
                    PlaybackState.Idle, PlaybackState.Connecting, PlaybackState.Failed -> false
                    else -> playback.prepared
                },
                buffering = playback.buffering && state == PlaybackState.Playing,
            )
        }

    /**
     * Clears the current token; clearGeometry also drops geometry and marks the holder released.
     */
    fun stop(clearGeometry: Boolean = false) =
        synchronized(lock) {
            if (!snapshot.released) {
                current = null
                commit(
                    snapshot.copy(
                        state = PlaybackState.StoppedOrEnded,
                        prepared = false,
                        buffering = false,
                        videoGeometry = if (clearGeometry) null else snapshot.videoGeometry,
                        released = clearGeometry,
                    ),
                )
            }
        }

    /**
     * Refused for a null or stale token, a released holder or a Failed state.
     */
    fun lease(token: SessionToken?): SessionLease? =
        synchronized(lock) {
            SessionLease(token ?: return null, generation).takeIf {
                token === current && !snapshot.released && snapshot.state != PlaybackState.Failed
            }
        }

    private inline fun updateIfCurrent(
        token: SessionToken?,
        transform: (DCVodPlaybackSnapshot) -> DCVodPlaybackSnapshot,
    ) {
        synchronized(lock) { if (token != null && token === current && !snapshot.released) commit(transform(snapshot)) }
    }
}
