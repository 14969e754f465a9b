package com.dc.dcsdk

import android.os.SystemClock
import app.rtc.stats.RtcStatsCollector
import app.stream.Logger
import app.stream.FailureReason
import app.stream.LatencyChasingUpdate
import app.stream.MediaProgressEvidence
import stream.OpenMode
import app.stream.ProtocolAttemptResult
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

fun clearIfCurrent(
    dc: DcClient,
    job: Ref.ObjectRef<Any?>
) {
    // Identity check: only the job that still owns the token clears it, so a newer recovery's
    // token survives a stale job.
    if (dc.recoveryToken === job.element) {
        dc.recoveryToken = null
    }
}

fun isStillValid(
    dc: DcClient,
    id: Long
): Boolean {
    return !dc.isDestroyed &&
            dc.session.isActive &&
            dc.session.snapshot.recoveryId == id
}

suspend fun delayedRestart(
    dc: DcClient,
    recoveryId: Long,
    audio: Boolean,
    video: Boolean
) {
    if (dc.isCurrentRecovery(recoveryId)) {
        dc.reattach(audio, video)
    }
}

suspend fun delayedPlayback(
    dc: DcClient,
    result: ProtocolAttemptResult,
    attemptEpoch: Long
) {
    dc.handleProtocolResult(
        result,
        attemptEpoch
    )
}

suspend fun pendingRetryJob(
    immediate: Boolean,
    dc: DcClient,
    id: Long,
    reason: String
) {
    if (!immediate) {
        delay(dc.session.retryDelayMs)
    }
    // The wait may outlive this recovery, so the id is checked again before a new recovery starts.
    if (!dc.isDestroyed &&
        dc.session.isActive &&
        dc.session.snapshot.recoveryId == id
    ) {
        dc.retryJob = null
        dc.startRecovery(reason)
    }
}

suspend fun offlineRecoveryStart(
    dc: DcClient
) {
    dc.isOfflineGraceActive = true
}

suspend fun offlineRecoveryRetry(
    dc: DcClient
) {
    if (!dc.isOfflineGraceActive) {
        return
    }
    // The flag is cleared before retrying, so a second call in the same grace period does nothing.
    dc.isOfflineGraceActive = false
    dc.retryNow()
}

suspend fun offlineRecoveryDeadline(
    delayMs: Long,
    dc: DcClient,
    id: Long,
    reason: String
) {
    delay(delayMs)
    if (dc.isDestroyed ||
        !dc.session.isActive ||
        dc.session.snapshot.recoveryId != id
    ) {
        return
    }
    // The pending job is cleared on both paths, whether retrying or reporting exhaustion.
    dc.retryJob = null
    // With validated internet at the deadline the grace ends in an immediate retry; otherwise
    // recovery is reported exhausted.
    if (NetworkStateManager.getInstance()
            .hasValidatedInternet()
    ) {
        dc.isOfflineGraceActive = false
        Logger.info(
            "DCLiveVideoPlayer",
            "Network restored at offline recovery deadline; retry immediately"
        )
        dc.retryNow()
        return
    }
    dc.reportFailure(
        "recovery_exhausted",
        "recovery attempts exhausted after offline grace: $reason",
        null
    )
}

suspend fun recoveryConfirmation(
    confirmDelayMs: Long,
    dc: DcClient,
    reason: String,
    id: Long,
    job: Ref.ObjectRef<Any?>
) {
    // The first check comes only after the confirm delay plus the full 4 s window.
    delay(confirmDelayMs + 4000L)
    if (!isStillValid(dc, id)) {
        clearIfCurrent(dc, job)
        return
    }
    while (true) {
        val elapsed =
            SystemClock.elapsedRealtime() -
                    dc.recoveryStartMs
        // && binds tighter than ||, so elapsed over 2000 ms counts as healthy even with no
        // network; at 2500 ms elapsed the recovery is confirmed at once.
        val progressHealthy =
            dc.networkAvailability.available &&
                    dc.isPlaybackHealthy ||
                    elapsed > 2000L
        if (progressHealthy) {
            clearIfCurrent(dc, job)
            dc.recordRecoveryDelay(elapsed)
            return
        }
        // Time still missing before the 4 s confirmation window is reached.
        val remainingMs =
            dc.arrivalTracker.sample(
                SystemClock.elapsedRealtime(),
                dc.arrivalBaseline
            )?.let {
                // A sample of 1500 leaves 2500 ms to wait before the loop checks again; a sample
                // of 4000 or more falls through and ends the recovery.
                4000L - it
            }
        if (remainingMs != null &&
            remainingMs > 0
        ) {
            // After each wait the recovery may have been replaced, so validity is checked again
            // before looping.
            delay(remainingMs)
            if (!isStillValid(dc, id)) {
                clearIfCurrent(dc, job)
                return
            }
            continue
        }
        clearIfCurrent(dc, job)
        // The token is already cleared here, so an interrupted arrival ends confirmation without
        // finishing or completing the recovery.
        if (remainingMs == null) {
            Logger.warn(
                "DCLiveVideoPlayer",
                "Recovery confirmation deferred: arrival interrupted"
            )
            return
        }
        if (!dc.isMediaPending) {
        dc.finishRecovery()
        } else {
        dc.completeRecovery(reason)
        }
        return
    }
}

suspend fun openModeDispatch(
    dc: DcClient,
    recoveryId: Long,
    openMode: OpenMode,
    rtmpPlayer: RtmpPlayer
) {
    if (!dc.isCurrentRecovery(recoveryId)) {
        return
    }
    when (openMode) {
        OpenMode.KERNEL_OPEN ->
            if (!dc.isReopening) {
                dc.reattach(
                    rtmpPlayer.hasAudioTrack,
                    rtmpPlayer.hasVideoTrack
                )
            }
        OpenMode.REOPEN ->
            dc.reopenPlayer()
    }
}

suspend fun mediaTrackCheck(
    baseDelayMs: Long,
    privacyDelayMs: Long,
    dc: DcClient,
    recoveryId: Long
) {
    delay(baseDelayMs + privacyDelayMs)
    val snapshot = dc.session.snapshot
    if (!dc.session.isActive ||
        snapshot.recoveryId != recoveryId ||
        dc.isMediaPending
    ) {
        return
    }
    dc.markMissingTrack(
        "EXPECTED_MEDIA_TRACK_MISSING"
    )
    dc.reportRecovery(
        "expected_media_track_missing"
    )
}

suspend fun deferredTrackSwitch(
    dc: DcClient,
    recoveryId: Long,
    playerGeneration: Long,
    rtmpPlayer: RtmpPlayer,
    failed: Boolean,
    update: LatencyChasingUpdate
) {
    if (dc.isDestroyed ||
        !dc.isCurrentRecovery(recoveryId)
    ) {
        return
    }
    // Updates for an older player generation are dropped.
    if (playerGeneration !=
        rtmpPlayer.playerGeneration
    ) {
        return
    }
    dc.applyLatencyChase(
        playerGeneration,
        failed,
        update
    )
}

suspend fun playerStateSync(
    dc: DcClient,
    recoveryId: Long,
    progress: MediaProgressEvidence,
    rtmpPlayer: RtmpPlayer
) {
    if (!dc.isCurrentRecovery(recoveryId)) {
        return
    }
    if (dc.session.isActive) {
        dc.arrivalTracker.recordArrival(
            SystemClock.elapsedRealtime(),
            progress.audioTrafficAdvanced ||
                progress.videoTrafficAdvanced
        )
    }
    // Audio traffic alone has only been recorded as an arrival above; it does not count as media
    // progress.
    if (!progress.audioAdvanced &&
        !progress.videoAdvanced &&
        !progress.videoTrafficAdvanced
    ) {
        return
    }
    dc.applyCapability(progress.capability)
    if (progress.videoAdvanced) {
        dc.onSurfaceRecovered()
    }
    dc.applyMediaProgress(
        progress.audioAdvanced,
        progress.videoTrafficAdvanced ||
            progress.videoAdvanced ||
            rtmpPlayer.isLive,
        8
    )
    // Session activity is read again after applyMediaProgress; reattach and the progress callbacks
    // run only while it is active.
    if (!dc.session.isActive) {
        return
    }
    if (progress.audioAdvanced ||
        progress.videoAdvanced
    ) {
        dc.reattach(
            rtmpPlayer.hasAudioTrack,
            rtmpPlayer.hasVideoTrack
        )
    }
    if (progress.audioAdvanced ||
        progress.videoAdvanced
    ) {
        dc.lastProgressMs =
            SystemClock.elapsedRealtime()
    }
    if (progress.audioAdvanced) {
        dc.onAudioAdvanced()
    }
    if (progress.videoPresentedOnCurrentSurface) {
        dc.onVideoPresented()
    }
}

suspend fun statsReport(
    dc: DcClient,
    recoveryId: Long,
    snapshot: RtcStatsCollector.RtcStatsSnapshot
) {
    if (dc.isCurrentRecovery(recoveryId)) {
        // Any received audio or video count above zero is taken as progress.
        dc.applyMediaProgress(
            snapshot.downlink.audioReceived > 0L,
            snapshot.downlink.videoReceived > 0L
        )
    }
}

suspend fun delayedReattach(
    dc: DcClient,
    recoveryId: Long,
    hasAudioTrack: Boolean,
    hasVideoTrack: Boolean
) {
    if (dc.isCurrentRecovery(recoveryId)) {
        dc.reattach(
            hasAudioTrack,
            hasVideoTrack
        )
    }
}

suspend fun firstFramePresented(
    dc: DcClient,
    latencyScope: DcClient.FrameLatencyState
) {
    dc.markLatency(
        latencyScope,
        "first_frame_presented"
    )
}

// Confirms the route, retrying with the configured delays until it is
// resolved, rejected or the retries run out.
suspend fun routeConfirmLoop(
    generation: Long,
    dc: DcClient,
    recoveryId: Long,
    channelName: String,
    routeTarget: DcClient.RouteTarget
) {
    val loopStart = SystemClock.elapsedRealtime()
    var retryIndex = 0
    while (true) {
        val outcome = try {
            // A timeout becomes REQUEST_FAILED, so it is retried like any other failed request.
            withTimeout(3500L) {
                withContext(Dispatchers.IO) {
                    dc.routeConfirmClient.confirmRoute(
                        channelName,
                        routeTarget.label
                    )
                }
            }
        } catch (e: TimeoutCancellationException) {
            RequestOutcome.FailedRequest(
                responseCode = null,
                reason = FailureReason.REQUEST_FAILED
            )
        }
        // A newer generation means this result is stale; it is dropped without touching routeJob.
        if (generation != dc.generation) {
            return
        }
        when (outcome) {
            is RequestOutcome.ResolvedRequest -> {
                dc.routeJob = null
                dc.onRouteResolved(
                    outcome,
                    generation,
                    recoveryId,
                    SystemClock.elapsedRealtime() - loopStart
                )
                return
            }
            is RequestOutcome.FailedRequest -> {
                if (outcome.reason ==
                    FailureReason.REQUEST_REJECTED
                ) {
                    dc.routeJob = null
                    dc.onRouteRejected(
                        generation,
                        recoveryId,
                        SystemClock.elapsedRealtime() - loopStart
                    )
                    return
                }
                // With N retry delays the loop makes N + 1 attempts, then allows playback with the
                // route unconfirmed.
                if (retryIndex >= DcClient.routeRetryDelays.size) {
                    dc.routeJob = null
                    dc.telemetry.record(
                        "route_unconfirmed",
                        SystemClock.elapsedRealtime() - loopStart,
                        recoveryId
                    )
                    Logger.warn(
                        "DCLiveVideoPlayer",
                        "route unconfirmed after ${retryIndex + 1} attempts, playback allowed reason=${outcome.reason.name}"
                    )
                    return
                }
            }
        }
        delay(DcClient.routeRetryDelays[retryIndex])
        // The generation may change during the delay, so it is checked again before the next
        // attempt.
        if (generation != dc.generation) {
            return
        }
        retryIndex++
    }
}

/**
 * elapsedRealtime is monotonic and keeps counting through deep sleep, so intervals stay valid
 * across clock changes.
 */
object ElapsedRealtimeSupplier :
    () -> Long {
    override fun invoke(): Long =
        SystemClock.elapsedRealtime()
}
