/*
 * Tracks at most one live stream reconnection at a time and hands out immutable snapshots of its
 * progress. A caller starts with begin, calls nextAttempt before each retry until it returns null,
 * marks audio and video as they come back, and ends with complete using the recovery id; reset
 * returns to an idle snapshot. The active recovery lives in current, while latest keeps the last
 * published snapshot so a finished outcome stays readable. Every method that changes state is
 * synchronized, and time and network state come from the injected functions.
 */
package app.stream

import z.RecoveryConfig

class RecoveryController(
    private val nowMs: () -> Long,
    private val networkAvailable: () -> Boolean,
) {
    /**
     * Incremented before use, so the first recovery gets id 1 and never matches the idle
     * snapshot's id 0.
     */
    private var nextId = 0L
    private var current: MutableRecovery? = null
    /**
     * Built through createIdleState, which samples networkAvailable while the controller is still
     * being constructed.
     */
    private var latest: DCLiveRecoverySnapshot = createIdleState()

    @Synchronized
    fun begin(
        reasonCode: String?,
        protocol: String,
        config: RecoveryConfig,
        expectedTracks: ExpectedTracks,
    ): DCLiveRecoverySnapshot {
        // An active recovery wins: its current snapshot is returned, the new reason, protocol,
        // config and tracks are ignored, and latest is left untouched.
        current?.let { return snapshot(it, nowMs()) }
        val now = nowMs()
        nextId += 1
        val recovery = MutableRecovery(
            recoveryId = nextId,
            reasonCode = reasonCode,
            protocol = protocol,
            startedAtElapsedMs = now,
            maxAttempts = config.maxAttempts,
            retryIntervalMs = config.intervalMs,
            expectedTracks = expectedTracks,
        )
        current = recovery
        latest = snapshot(recovery, now)
        return latest
    }

    @Synchronized
    fun nextAttempt(): DCLiveRecoverySnapshot? {
        val recovery = current ?: return null
        val now = nowMs()
        // With maxAttempts 3, the third call moves attempt from 2 to 3 and the fourth returns
        // null, which tells the caller the budget is spent.
        if (recovery.attempt >= recovery.maxAttempts) {
            return null
        }
        recovery.attempt += 1
        recovery.state = RecoveryState.RECONNECTING
        latest = snapshot(recovery, now)
        return latest
    }

    @Synchronized
    fun remainingAttempts(): Int {
        val recovery = current ?: return 0
        return (recovery.maxAttempts - recovery.attempt).coerceAtLeast(0)
    }

    @Synchronized
    fun recoverAudio(): DCLiveRecoverySnapshot? {
        val recovery = current ?: return null
        // A second report for the same recovery returns null, so only the first one publishes an
        // AUDIO_RECOVERED snapshot; recoverVideo follows the same rule for video.
        if (recovery.audioRecovered) return null
        recovery.audioRecovered = true
        recovery.state = RecoveryState.AUDIO_RECOVERED
        latest = snapshot(recovery, nowMs())
        return latest
    }

    @Synchronized
    fun recoverVideo(): DCLiveRecoverySnapshot? {
        val recovery = current ?: return null
        if (recovery.videoRecovered) return null
        recovery.videoRecovered = true
        recovery.state = RecoveryState.VIDEO_RECOVERED
        latest = snapshot(recovery, nowMs())
        return latest
    }

    @Synchronized
    fun setExpectedTracks(tracks: ExpectedTracks): DCLiveRecoverySnapshot? {
        val recovery = current ?: return null
        // UNKNOWN adds nothing to merge, so the tracks and latest stay as they were and only a
        // fresh snapshot is returned.
        if (tracks == ExpectedTracks.UNKNOWN) {
            return snapshot(recovery, nowMs())
        }
        recovery.expectedTracks = MediaTypes.mergeStreamTypes(recovery.expectedTracks, tracks)
        latest = snapshot(recovery, nowMs())
        return latest
    }

    @Synchronized
    fun switchToAudioOnly(recoveryId: Long): DCLiveRecoverySnapshot? {
        val recovery = current ?: return null
        if (recovery.recoveryId != recoveryId) return null
        recovery.expectedTracks = ExpectedTracks.AUDIO_ONLY
        latest = snapshot(recovery, nowMs())
        return latest
    }

    // Tops up the attempt budget once per recovery, only if fewer attempts remain than requested.
    @Synchronized
    fun addAttempts(extraAttempts: Int): Boolean {
        val recovery = current ?: return false
        if (recovery.networkRestoreTopUpUsed) return false
        val remaining = (recovery.maxAttempts - recovery.attempt).coerceAtLeast(0)
        // Example: at attempt 3 of maxAttempts 3 with extraAttempts 2, remaining is 0, so
        // maxAttempts becomes 5; at attempt 1 of 5, the remaining 4 already covers 2 and nothing
        // changes. Unlike the other mutators, this one does not refresh latest.
        if (remaining >= extraAttempts) return false
        recovery.maxAttempts = recovery.attempt + extraAttempts
        recovery.networkRestoreTopUpUsed = true
        return true
    }

    @Synchronized
    fun applyConfig(config: RecoveryConfig): DCLiveRecoverySnapshot? {
        val recovery = current ?: return null
        // The budget never drops below attempts already made: at attempt 4 with a config of 3,
        // maxAttempts becomes 4, remaining is 0 and nextAttempt returns null.
        recovery.maxAttempts = maxOf(recovery.attempt, config.maxAttempts)
        recovery.retryIntervalMs = config.intervalMs
        latest = snapshot(recovery, nowMs())
        return latest
    }

    @Synchronized
    fun needsAudioRecovery(): Boolean {
        val recovery = current ?: return false
        return when (recovery.expectedTracks) {
            ExpectedTracks.AUDIO_VIDEO,
            ExpectedTracks.AUDIO_ONLY -> !recovery.audioRecovered
            else -> false
        }
    }

    @Synchronized
    fun hasRecoveredTracks(requiresAudio: Boolean, requiresVideo: Boolean): Boolean {
        val recovery = current ?: return false
        // When video is required and the recovery is not audio-only, recovered video is enough, or
        // recovered audio if audio is also required.
        if (requiresVideo && recovery.expectedTracks != ExpectedTracks.AUDIO_ONLY) {
            return recovery.videoRecovered || (recovery.audioRecovered && requiresAudio)
        }
        return when (recovery.expectedTracks) {
            // Example: with AUDIO_VIDEO and only audio back, this counts as recovered when
            // requiresAudio is true and not when it is false.
            ExpectedTracks.AUDIO_VIDEO -> recovery.audioRecovered && (recovery.videoRecovered || requiresAudio)
            ExpectedTracks.AUDIO_ONLY -> recovery.audioRecovered
            ExpectedTracks.VIDEO_ONLY -> recovery.videoRecovered
            ExpectedTracks.UNKNOWN -> recovery.audioRecovered && requiresAudio
        }
    }

    @Synchronized
    fun hasRecovery(): Boolean = current != null

    @Synchronized
    fun complete(
        recoveryId: Long,
        outcome: RecoveryOutcome,
        reasonCode: String? = null,
    ): DCLiveRecoverySnapshot? {
        val recovery = current ?: return null
        if (recovery.recoveryId != recoveryId) {
            return null
        }
        // A null reason keeps the reason already stored for this recovery.
        recovery.reasonCode = reasonCode ?: recovery.reasonCode
        recovery.state = when (outcome) {
            RecoveryOutcome.RECOVERED -> RecoveryState.RECOVERED
            RecoveryOutcome.FAILED -> RecoveryState.FAILED
        }
        val snapshot = snapshot(recovery, nowMs())
        // Clearing current before storing the final snapshot in latest lets snapshotOrLatest keep
        // reporting RECOVERED or FAILED after the recovery ends.
        current = null
        latest = snapshot
        return snapshot
    }

    @Synchronized
    fun reset(): DCLiveRecoverySnapshot {
        current = null
        latest = createIdleState()
        return latest
    }

    @Synchronized
    fun getRetryIntervalMs(): Long {
        val recovery = current ?: return 0L
        return recovery.retryIntervalMs
    }

    @Synchronized
    fun snapshotOrLatest(): DCLiveRecoverySnapshot {
        val recovery = current ?: return latest
        return snapshot(recovery, nowMs())
    }

    /**
     * Copies the mutable fields into an immutable snapshot, clamping remaining attempts and
     * elapsed time at zero and sampling networkAvailable at the moment of the call. It takes no
     * lock itself; the controller calls it from its synchronized methods.
     */
    fun snapshot(recovery: MutableRecovery, now: Long): DCLiveRecoverySnapshot {
        return DCLiveRecoverySnapshot(
            recoveryId = recovery.recoveryId,
            state = recovery.state,
            reasonCode = recovery.reasonCode,
            protocol = recovery.protocol,
            attempt = recovery.attempt,
            maxAttempts = recovery.maxAttempts,
            remainingAttempts = (recovery.maxAttempts - recovery.attempt).coerceAtLeast(0),
            retryIntervalMs = recovery.retryIntervalMs,
            startedAtElapsedMs = recovery.startedAtElapsedMs,
            elapsedMs = (now - recovery.startedAtElapsedMs).coerceAtLeast(0L),
            networkAvailable = networkAvailable(),
            audioRecovered = recovery.audioRecovered,
            videoRecovered = recovery.videoRecovered,
        )
    }

    @Synchronized
    fun detachSnapshot(recovery: MutableRecovery): DCLiveRecoverySnapshot {
        val snapshot = snapshot(recovery, nowMs())
        current = null
        latest = snapshot
        return snapshot
    }

    fun createIdleState(): DCLiveRecoverySnapshot {
        return DCLiveRecoverySnapshot(
            recoveryId = 0L,
            state = RecoveryState.IDLE,
            reasonCode = null,
            protocol = "unknown",
            attempt = 0,
            maxAttempts = 0,
            remainingAttempts = 0,
            retryIntervalMs = 0L,
            startedAtElapsedMs = 0L,
            elapsedMs = 0L,
            networkAvailable = networkAvailable(),
            audioRecovered = false,
            videoRecovered = false,
        )
    }

    /**
     * A new recovery starts in RECONNECTING with attempt 0 and no tracks recovered; begin fills in
     * the config's attempt budget and interval.
     */
    data class MutableRecovery(
        val recoveryId: Long,
        var reasonCode: String?,
        val protocol: String,
        val startedAtElapsedMs: Long,
        var maxAttempts: Int,
        var retryIntervalMs: Long,
        var expectedTracks: ExpectedTracks = ExpectedTracks.UNKNOWN,
        var attempt: Int = 0,
        var state: RecoveryState = RecoveryState.RECONNECTING,
        var audioRecovered: Boolean = false,
        var videoRecovered: Boolean = false,
        var networkRestoreTopUpUsed: Boolean = false,
    )
}
