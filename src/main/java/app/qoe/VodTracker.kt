/*
 * Tracks one video-on-demand playback at a time, turning player callbacks into QoE events,
 * periodic quality samples and an end-of-session summary on a MetricSink. Prepares are recorded
 * under increasing tokens before any session exists. startPlay or commitSwitch then opens a
 * session through beginPlayback, which takes the matching prepare's cost, duration and any pending
 * media endpoint. All state sits behind one lock, and callbacks carry a generation token so that
 * ones from an earlier playback are dropped. onStats feeds a quality window that is flushed at a
 * configured interval, and endSession settles buffering and that window before ending the sink and
 * resetting per-session state.
 */
package app.qoe

import android.content.Context
import com.dc.dcsdk.VodSourceResolver
import app.rtc.stats.IjkQoeReadings
import app.rtc.stats.RtmpMediaEndpoint
import app.stream.ErrorCodes
import app.stream.ErrorScene
import app.stream.HostNormalizer
import app.stream.DCLiveError
import app.stream.LiveFailureContext
import app.stream.PlaybackState
import app.stream.VideoDecodeStrategy
import app.stream.DCVideoDecoderInfo
import app.stream.DCVodPlayerStats

/**
 * Holds per-session state in plain fields guarded by lock. Nearly every public method takes that
 * lock, and most of them report exceptions to ExceptionReporter instead of throwing. The context
 * is only used through its application context, for QoeAutoInit.
 */
class VodTracker(
    context: Context? = null,
    private val flags: QoeConfigSource = QoeConfig.INSTANCE,
    private val clock: TimeSource = RealTimeSource.INSTANCE,
    private val networkMonitor: NetworkTypeSource = NetworkTypeProvider(context),
    private val cpuMonitor: QoeSampler = QoeSampler()
) {
    private val appContext: Context? = context?.applicationContext
    private val lock = Any()
    /** Bumped when a playback begins or is released; stale callbacks compare their token against it. */
    private var generation = 0L
    /**
     * Epoch returned by cpuMonitor.startNewGeneration for the current quality window. It is handed
     * to sampleAsync and cleared when a sample is flushed directly or the session resets.
     */
    private var cpuEpoch: Long? = null
    /**
     * Despite its name, this holds the last audioUnderrunMs reading seen in onStats, so the next
     * sample can report only the growth since then as audioFreezeMs.
     */
    private var cpuEpochOverride: Long? = null
    private var session: MetricSink? = null
    private var sessionKey: String? = null
    private var sequence = 0L
    /**
     * Elapsed-realtime moment treated as the start of playback; PLAY_START and first-frame costs
     * are measured from it.
     */
    private var playStartMs: Long? = null
    /**
     * Time of a play request made before a session existed. beginPlayback uses it as the start
     * time unless the caller passes an explicit request time.
     */
    private var pendingPlayRequestMs: Long? = null
    /**
     * Prepares keyed by the token onPrepareStarted returned, in insertion order, so
     * trimPendingPrepares can evict the oldest first.
     */
    private val pendingPrepares = LinkedHashMap<Long, PrepareState>()
    private var prepareCostMs: Long? = null
    private var mediaDurationMs: Long? = null
    private var playStartReported = false
    private var playRequested = false
    private var playFailureReported = false
    private var mediaExpected = false
    private var firstVideoFrameReported = false
    private var firstAudioFrameReported = false
    private var firstFrameCostMs: Long? = null
    /**
     * Start of the current reporting window; null means the next eligible onStats call opens a new
     * window instead of reporting.
     */
    private var reportAnchorMs: Long? = null
    private val cpuSampler = RateCalculator()
    private var bufferingStartMs: Long? = null
    /**
     * Becomes true on the first buffering callback of a session and then stays true until reset.
     * While it is true, onStats stops deriving bufferingMs and bufferingCount from the stats
     * freeze counters.
     */
    private var buffering = false
    /**
     * Session-wide number of buffering starts, reported as bufferingCountTotal.
     */
    private var bufferingCount = 0
    /**
     * Buffering starts not yet handed to the quality window; accumulateBuffering passes this count
     * on and zeroes it.
     */
    private var bufferingEventCount = 0
    private var bufferingTotalMs = 0L
    private var seekCount = 0
    private var seekCostMs = 0L
    /**
     * Holds at most one start time, because each seek start clears it; only the latest seek of
     * overlapping seeks gets its cost measured.
     */
    private val seekStartTimes = ArrayDeque<Long>()
    private var playPositionSource: (() -> Long?)? = null
    private var mediaDurationSource: (() -> Long?)? = null
    private val qualityWindow = QoeWindowAggregator()
    private var systemCpuReported = false
    private var videoDecoderInfo: DecoderTelemetry? = null
    private val renderTracker = CodecState()
    private val audioStats = MediaStatsCollector()
    private val mediaPathTracker = CurrentValueTracker()
    private var mediaPath: QoeMediaEndpoint? = null
    private var pendingMediaPath: QoeMediaEndpoint? = null
    /**
     * Value of sequence, meaning the newest prepare token, at the moment a pending endpoint was
     * stored; commitPendingMediaPath only applies the endpoint for that token.
     */
    private var pendingMediaPathSeq = 0L
    /**
     * Volatile because setDecoderSupplier writes it without taking lock, while beginPlayback reads
     * it under lock.
     */
    @Volatile
    private var decoderSupplier: () -> VideoDecodeStrategy? = NullSupplier

    /**
     * Before a session exists, an endpoint with a usable remote IP is parked as pending for the
     * newest prepare. Once a session exists, it is committed at once and may emit
     * MEDIA_PATH_CHANGED.
     */
    fun onMediaEndpoint(endpoint: RtmpMediaEndpoint?, token: Long?) {
        try {
            synchronized(lock) {
                if (!matchesGeneration(token)) return
                if (session == null) {
                    if (endpoint != null) {
                        updateMediaPath(endpoint, false)?.let { setPendingMediaPath(it) }
                    }
                    return
                }
                commitMediaPath(endpoint)
            }
        } catch (e: Exception) {
            ExceptionReporter.INSTANCE.report("Vod.onMediaEndpoint", e)
        }
    }

    /**
     * Records an endpoint whose connection failed, tagged IJK_TCP_CONNECT_FAILED. With a session
     * it replaces mediaPath directly, without a MEDIA_PATH_CHANGED event, so later ERROR or
     * PLAY_FAILED events carry it. Endpoints without a remote IP are ignored.
     */
    fun onMediaConnectFailed(endpoint: RtmpMediaEndpoint?, token: Long?) {
        try {
            synchronized(lock) {
                if (!matchesGeneration(token)) return
                if (endpoint == null) return
                val value = updateMediaPath(endpoint, true) ?: return
                if (session == null) setPendingMediaPath(value) else mediaPath = value
            }
        } catch (e: Exception) {
            ExceptionReporter.INSTANCE.report("Vod.onMediaConnectFailed", e)
        }
    }

    /**
     * Issues the next prepare token; the first one is 1. The return value of 0 on failure is never
     * issued as a token.
     */
    fun onPrepareStarted(url: String): Long {
        try {
            QoeAutoInit.init(appContext)
            return synchronized(lock) {
                sequence += 1L
                val token = sequence
                // A new prepare discards any endpoint parked for an earlier one.
                pendingMediaPath = null
                pendingPrepares[token] = PrepareState(
                    startedAtElapsedMs = clock.elapsedRealtime(),
                    url = url,
                    normalizedUrl = sessionKeyOf(url)
                )
                trimPendingPrepares()
                token
            }
        } catch (e: Exception) {
            ExceptionReporter.INSTANCE.report("Vod.onPrepareStarted", e)
            return 0L
        }
    }

    /**
     * Opens or reuses a session for url and returns the current generation, which later callbacks
     * pass back as their token. When QoE is disabled it only drops the pending play request and
     * returns 0.
     */
    fun startPlay(
        url: String,
        mediaDurationProvider: (() -> Long?)?,
        playPositionProvider: (() -> Long?)?,
        token: Long?
    ): Long {
        try {
            QoeAutoInit.init(appContext)
            if (flags.isEnabled()) {
                return synchronized(lock) {
                    beginPlayback(url, mediaDurationProvider, playPositionProvider, token)
                }
            }
            clearPlayRequest()
            return 0L
        } catch (e: Exception) {
            ExceptionReporter.INSTANCE.report("Vod.startPlay", e)
            return 0L
        }
    }

    /**
     * Forgets a prepare that will not become a playback, so its cost and duration cannot be picked
     * up later.
     */
    fun discardQualityPrepare(token: Long) {
        try {
            synchronized(lock) {
                pendingPrepares.remove(token)
            }
        } catch (e: Exception) {
            ExceptionReporter.INSTANCE.report("Vod.discardQualityPrepare", e)
        }
    }

    /**
     * Switches quality within the current session: the session and generation stay the same, so
     * tokens already handed out stay valid. The old window is flushed first, then providers, the
     * media path, the audio underrun baseline and the averaging state are replaced. Session totals
     * for buffering and seeks are kept. If anything fails, the generation read before the lock is
     * returned.
     */
    fun commitQualitySwitch(draft: VodQoeSwitchDraft): Long {
        var result = generation
        try {
            synchronized(lock) {
                try {
                    // Flushed before any state changes, so the retired quality's samples are not
                    // mixed with the new one. A failure here is reported separately and does not
                    // stop the switch.
                    settleQualityWindow(clock.elapsedRealtime())
                } catch (e: Exception) {
                    ExceptionReporter.INSTANCE.report("Vod.settleRetiredQualityWindow", e)
                }
                pendingPrepares.remove(draft.prepareToken)
                mediaDurationSource = draft.mediaDurationProvider
                playPositionSource = draft.playPositionProvider
                bufferingStartMs = null
                bufferingEventCount = 0
                resetQualityWindow()
                // Cleared first, so that a draft without an endpoint (or with a blank IP) leaves
                // no stale path behind.
                mediaPath = null
                commitMediaPath(draft.mediaEndpoint)
                mediaExpected = draft.playbackActive
                cpuEpochOverride = null
                cpuSampler.reset()
                result = generation
            }
        } catch (e: Exception) {
            ExceptionReporter.INSTANCE.report("Vod.commitQualitySwitch", e)
        }
        return result
    }

    /**
     * Starts a new session for a source switch, even when the URL matches the current session,
     * because keepPendingMediaPath bypasses the same-key shortcut in beginPlayback. The prepare's
     * start time is used as the request time, so startup cost covers the whole switch. First-frame
     * events already seen by the player are then replayed into the new session.
     */
    fun commitSwitch(draft: VodQoeSwitchDraft): Long {
        try {
            QoeAutoInit.init(appContext)
            if (flags.isEnabled()) {
                return synchronized(lock) {
                    val state = pendingPrepares[draft.prepareToken]
                    val startedAt = state?.startedAtElapsedMs
                    val token = beginPlayback(
                        draft.url,
                        draft.mediaDurationProvider,
                        draft.playPositionProvider,
                        draft.prepareToken,
                        keepPendingMediaPath = true,
                        requestedAtElapsedMs = startedAt
                    )
                    commitMediaPath(draft.mediaEndpoint)
                    mediaExpected = draft.playbackActive
                    resetQualityWindow()
                    // When playback is active, PLAY_START is sent. When frames were already shown
                    // while paused, play only counts as requested, so a later error does not also
                    // raise PLAY_FAILED.
                    if (draft.playbackActive) {
                        markPlayingRequested()
                    } else if (draft.committedFrames.isNotEmpty()) {
                        playRequested = true
                    }
                    for (frame in draft.committedFrames) {
                        when (frame) {
                            MediaFrameKind.VIDEO -> reportFirstVideoFrame()
                            MediaFrameKind.AUDIO -> reportFirstAudioFrame()
                        }
                    }
                    token
                }
            }
            clearPlayRequest()
            return 0L
        } catch (e: Exception) {
            ExceptionReporter.INSTANCE.report("Vod.commitSwitch", e)
            return 0L
        }
    }

    fun setDecoderSupplier(supplier: () -> VideoDecodeStrategy?) {
        decoderSupplier = supplier
    }

    /**
     * Pins position and duration to the values at the switch point, so the session summary reports
     * them even after the player moves on. Setting mediaExpected to false makes onStats drop
     * samples until playback resumes.
     */
    fun freezeForSwitch(positionMs: Long, durationMs: Long) {
        try {
            synchronized(lock) {
                if (session == null) return
                val now = clock.elapsedRealtime()
                accumulateBuffering(now, false)
                try {
                    settleQualityWindow(now)
                } catch (e: Exception) {
                    ExceptionReporter.INSTANCE.report("Vod.settleSwitchQualityWindow", e)
                }
                playPositionSource = { positionMs }
                mediaDurationSource = { durationMs }
                mediaExpected = false
            }
        } catch (e: Exception) {
            ExceptionReporter.INSTANCE.report("Vod.freezeForSwitch", e)
        }
    }

    /**
     * Completes a prepare's record. With no prepareToken, the newest token from onPrepareStarted
     * is used. Worked example: started at 1000 and prepared at 1250 gives prepareCostMs 250. A
     * cost of 0, and a duration of 0 or less, are stored as null.
     */
    fun onPrepared(prepareToken: Long? = null, durationMs: Long? = null, token: Long? = null) {
        try {
            synchronized(lock) {
                if (!matchesGeneration(token)) return
                val prepareId = prepareToken ?: sequence
                val state = pendingPrepares[prepareId] ?: return
                (if (durationMs != null) durationMs.takeIf { it > 0L } else null)
                    ?.let { state.mediaDurationMs = it }
                state.prepareCostMs = (clock.elapsedRealtime() - state.startedAtElapsedMs)
                    .coerceAtLeast(0L)
                    .let { cost -> if (cost > 0L) cost else null }
                trimPendingPrepares()
            }
        } catch (e: Exception) {
            ExceptionReporter.INSTANCE.report("Vod.onPrepared", e)
        }
    }

    /**
     * Only matters before a session exists. replacePending=false keeps an earlier request time. A
     * caller-supplied time is capped at now, so a future timestamp cannot produce negative costs.
     */
    fun onPlayRequested(replacePending: Boolean, requestedAtMs: Long? = null) {
        try {
            synchronized(lock) {
                if (session != null) return
                if (replacePending || pendingPlayRequestMs == null) {
                    val now = clock.elapsedRealtime()
                    pendingPlayRequestMs = requestedAtMs?.coerceAtMost(now) ?: now
                }
            }
        } catch (e: Exception) {
            ExceptionReporter.INSTANCE.report("Vod.onPlayRequested", e)
        }
    }

    /**
     * Emits a LOOP_POINT event, but only while a session exists and the token is current.
     */
    fun onPlaybackLooped(loopCount: Long, positionMs: Long, token: Long?) {
        try {
            synchronized(lock) {
                if (!matchesGeneration(token) || session == null) return
                sendEvent("LOOP_POINT", pairsToMap("loopCount" to loopCount, "positionMs" to positionMs))
            }
        } catch (e: Exception) {
            ExceptionReporter.INSTANCE.report("Vod.onPlaybackLooped", e)
        }
    }

    /**
     * Every start counts toward seekCount, but clearing the deque means overlapping seeks are
     * timed only from the last start. Worked example: starts at 100 and 300, completion at 450:
     * seekCount becomes 2 and seekCostMs grows by 150.
     */
    fun onSeekStarted(token: Long?) {
        try {
            synchronized(lock) {
                if (!matchesGeneration(token) || session == null) return
                seekCount += 1
                seekStartTimes.clear()
                seekStartTimes.addLast(clock.elapsedRealtime())
            }
        } catch (e: Exception) {
            ExceptionReporter.INSTANCE.report("Vod.onSeekStarted", e)
        }
    }

    /**
     * A completion with no recorded start is ignored, so duplicate completions do not add cost.
     */
    fun onSeekComplete(token: Long?) {
        try {
            synchronized(lock) {
                if (!matchesGeneration(token) || session == null) return
                val started = seekStartTimes.removeLastOrNull() ?: return
                seekCostMs += (clock.elapsedRealtime() - started).coerceAtLeast(0L)
            }
        } catch (e: Exception) {
            ExceptionReporter.INSTANCE.report("Vod.onSeekComplete", e)
        }
    }

    /**
     * Playing sends PLAY_START once and opens media expectation with a fresh quality window.
     * Paused first settles ongoing buffering and the window, so the paused time is not counted as
     * poor quality. Stop or end closes the session, and its cause depends on the label.
     */
    fun onPlayerState(state: PlaybackState, label: String?, token: Long?) {
        try {
            synchronized(lock) {
                if (!matchesGeneration(token)) return
                when (state) {
                    PlaybackState.Playing -> {
                        markPlayingRequested()
                        if (!mediaExpected) {
                            mediaExpected = true
                            resetQualityWindow()
                            sendEvent("MEDIA_EXPECTATION_CHANGED", pairsToMap("mediaExpected" to true, "mediaState" to "AVAILABLE"))
                        }
                    }
                    PlaybackState.Paused -> {
                        if (mediaExpected) {
                            val now = clock.elapsedRealtime()
                            accumulateBuffering(now, false)
                            settleQualityWindow(now)
                            mediaExpected = false
                            resetQualityWindow()
                            sendEvent("MEDIA_EXPECTATION_CHANGED", pairsToMap("mediaExpected" to false, "mediaState" to "NO_MEDIA_EXPECTED"))
                        }
                    }
                    PlaybackState.StoppedOrEnded -> {
                        // Only a "completed" label, matched case-insensitively, gives COMPLETED;
                        // any other label, including null, gives USER_STOP.
                        endSession(if (label?.equals("completed", ignoreCase = true) == true) {
                            "COMPLETED"
                        } else {
                            "USER_STOP"
                        })
                    }
                    else -> Unit
                }
            }
        } catch (e: Exception) {
            ExceptionReporter.INSTANCE.report("Vod.onPlayerState", e)
        }
    }

    /**
     * A start counts only after a first video or audio frame, and only when no buffering is
     * already open, so initial loading and duplicate starts are not counted. An end closes the
     * open period through accumulateBuffering; an end with nothing open changes nothing.
     */
    fun onBufferingChanged(inProgress: Boolean, token: Long?) {
        try {
            synchronized(lock) {
                if (!matchesGeneration(token) || session == null) return
                val now = clock.elapsedRealtime()
                // Marks that buffering callbacks are available, so stats-based buffering is not used.
                buffering = true
                if (inProgress) {
                    if ((firstVideoFrameReported || firstAudioFrameReported) && bufferingStartMs == null) {
                        bufferingStartMs = now
                        bufferingCount += 1
                        bufferingEventCount += 1
                        if (mediaExpected) {
                            qualityWindow.markStart(now)
                        }
                    }
                } else {
                    accumulateBuffering(now, false)
                }
            }
        } catch (e: Exception) {
            ExceptionReporter.INSTANCE.report("Vod.onBufferingChanged", e)
        }
    }

    /**
     * Reports a failed source switch on whatever session is current, without checking a generation
     * token, and drops that switch's prepare. The native fields are filled only when
     * PlayerErrorNames knows the code. The endpoint fields fill only keys the failure map does not
     * already have.
     */
    fun onSwitchFailed(prepareToken: Long, errorCode: Int, endpoint: RtmpMediaEndpoint?, connectFailed: Boolean) {
        try {
            synchronized(lock) {
                pendingPrepares.remove(prepareToken)
                val nativeName = PlayerErrorNames.nameOf(errorCode)
                val failure = pairsToMap(
                    "errorCode" to errorCode,
                    "nativeErrorDomain" to if (nativeName != null) "com.example.cloudsdk" else null,
                    "nativeErrorName" to nativeName,
                    "nativeCode" to if (nativeName != null) errorCode else null
                )
                val fields = LinkedHashMap<String, Any?>(failure)
                copyMediaPathFields(fields, if (endpoint != null) updateMediaPath(endpoint, connectFailed) else null)
                sendEvent("SOURCE_SWITCH_FAILED", fields)
            }
        } catch (e: Exception) {
            ExceptionReporter.INSTANCE.report("Vod.onSwitchFailed", e)
        }
    }

    /**
     * The report does nothing while no session exists and leaves the flag unset, so a later
     * callback can still report the frame.
     */
    fun onFirstVideoFrame(token: Long?) {
        try {
            synchronized(lock) {
                if (!matchesGeneration(token) || firstVideoFrameReported) return
                reportFirstVideoFrame()
            }
        } catch (e: Exception) {
            ExceptionReporter.INSTANCE.report("Vod.onFirstVideoFrame", e)
        }
    }

    fun onFirstAudioFrame(token: Long?) {
        try {
            synchronized(lock) {
                if (!matchesGeneration(token) || firstAudioFrameReported) return
                reportFirstAudioFrame()
            }
        } catch (e: Exception) {
            ExceptionReporter.INSTANCE.report("Vod.onFirstAudioFrame", e)
        }
    }

    /**
     * Per stats tick: decoder and codec tracking always update. The quality window only gathers
     * samples while media is expected and a first frame has been seen; otherwise it is reset. The
     * first eligible sample only opens the window. Later samples accumulate until the window is at
     * least getMaxAgeMs old, and then one payload is built and sent, either flushed directly or
     * after an asynchronous system-CPU reading.
     */
    fun onStats(stats: DCVodPlayerStats, token: Long?, online: IjkQoeReadings?) {
        try {
            synchronized(lock) {
                val reportingSession = session ?: return
                if (!matchesGeneration(token)) return

                // The stored underrun reading acts as the baseline, and diffNonNegative compares
                // it with the new reading before the baseline is replaced.
                val audioFreezeMs = diffNonNegative(cpuEpochOverride, online?.audioUnderrunMs)
                online?.audioUnderrunMs?.let { cpuEpochOverride = it }
                val audioPlayoutLevel = cpuSampler.calculateAverage(online?.audioPlayoutLevelSum, online?.audioPlayoutDurationMs)
                renderTracker.update(stats.videoCodec, stats.audioCodec)
                val decoderInfo = DecoderTelemetry(
                    requestedStrategy = stats.videoDecodeStrategy,
                    isHardwareDecode = stats.isHardwareDecode,
                    videoDecoder = stats.videoDecoder,
                    fallbackReason = stats.decoderFallbackReason,
                    nativeErrorCode = stats.decoderNativeErrorCode
                )
                updateVideoDecoder(decoderInfo)

                if (!mediaExpected) {
                    resetQualityWindow()
                    return
                }

                if (!firstVideoFrameReported && !firstAudioFrameReported) {
                    resetQualityWindow()
                    return
                }

                val now = clock.elapsedRealtime()
                // When buffering callbacks are in use and buffering is ongoing, the open period is
                // split at this tick, with restart, so the time up to now is counted in the
                // current window. Worked example: start 2000, tick 5000: 3000 ms is added and the
                // start moves to 5000.
                if (buffering && bufferingStartMs != null) {
                    accumulateBuffering(now, true)
                }

                val anchor = reportAnchorMs
                // A negative configured interval is treated as 0, and 0 disables the
                // opening-sample step, so every eligible tick is reported.
                val reportInterval = flags.getMaxAgeMs().coerceAtLeast(0L)
                // The first sample of a window only opens it; its counters are not reported.
                val emitInitialSample = anchor == null && reportInterval > 0L
                if (emitInitialSample) {
                    reportAnchorMs = now
                    cpuEpoch = cpuMonitor.startNewGeneration()
                    qualityWindow.markStart(now)
                }

                val fields = LinkedHashMap<String, Any?>()
                fields.putIfNotNull("videoCodec", stats.videoCodec)
                fields.putIfNotNull("audioCodec", stats.audioCodec)
                fields.putAll(decoderInfo.metrics())
                fields.putIfNotNull("renderFps", stats.fps)
                fields.putIfNotNull("tcpSpeedKbps", online?.tcpSpeedKbps)
                fields.putIfNotNull("recvVideoWidth", stats.videoWidth.takeIf { it > 0 })
                fields.putIfNotNull("recvVideoHeight", stats.videoHeight.takeIf { it > 0 })
                fields.putIfNotNull("recvVideoBitrateKbps", stats.avgVideoBitrateKbps.takeIf { it > 0 })
                val hasVideoEvidence = !stats.videoCodec.isNullOrBlank() ||
                    stats.videoWidth > 0 ||
                    stats.videoHeight > 0 ||
                    (stats.fps ?: 0.0) > 0.0 ||
                    decoderInfo.hasDecoderInfo
                // The opening sample reports zero freeze time and count, so freezes from before
                // the window opened are not counted in it.
                val freezeMs = if (emitInitialSample) 0L else stats.freezeDurationMs.coerceAtLeast(0L)
                val freezeCount = if (emitInitialSample) 0L else stats.freezeCount.coerceAtLeast(0L)
                if (hasVideoEvidence) {
                    // Values are capped at the bound written here and at 65535 for the count
                    // below.
                    fields["videoFreezeMs"] = freezeMs.coerceAtMost(0xFFFFFFFFL)
                    fields.putIfNotNull("recvVideoFps", online?.decodeFps?.takeIf { it.isFinite() && it >= 0.0 })
                }
                // The stats freeze counters stand in for buffering only when the player sends no
                // buffering callbacks.
                if (!buffering) {
                    fields["bufferingMs"] = freezeMs.coerceAtMost(0xFFFFFFFFL)
                    fields["bufferingCount"] = freezeCount.coerceAtMost(65535L)
                }
                if (firstAudioFrameReported && !emitInitialSample) {
                    fields.putIfNotNull("audioFreezeMs", audioFreezeMs)
                    fields.putIfNotNull("audioPlayoutLevel", audioPlayoutLevel)
                }
                fields.putIfNotNull("appCpu", stats.appCpuPct)
                fields.putIfNotNull("memoryMb", stats.memoryMb)
                fields["networkType"] = networkMonitor.getNetworkType().name
                fields["mediaExpected"] = true
                if (firstVideoFrameReported) {
                    audioStats.recordNumericStats(fields)
                }
                if (firstAudioFrameReported) {
                    audioStats.recordNumericStats(pairsToMap("recvAudioBitrateKbps" to stats.avgAudioBitrateKbps.takeIf { it > 0 }))
                }
                qualityWindow.accumulate(fields, now, !emitInitialSample)
                if (emitInitialSample) return
                // Worked example: with an interval of 5000 and elapsedSince returning 3000, the
                // sample is only accumulated and nothing is sent yet.
                if (reportInterval > 0L && qualityWindow.elapsedSince(now) < reportInterval) {
                    return
                }
                val payload = qualityWindow.build(now) ?: return
                // The anchor and window start move to now before sending, so the next window
                // begins exactly where this payload ends.
                reportAnchorMs = now
                qualityWindow.markStart(now)

                if (flags.isSampling()) {
                    reportingSession.flushSample(payload)
                    cpuEpoch = null
                    return
                }

                // ensureCpuEpoch returns the epoch opened with this window and starts a new one
                // for the next window.
                val plan = VodSamplePlan(
                    session = reportingSession,
                    fields = payload,
                    systemCpuEpoch = ensureCpuEpoch()
                )
                // The callback may run later on another thread; publishSample checks again that
                // the session and generation still match before submitting.
                cpuMonitor.sampleAsync(plan.systemCpuEpoch) { systemCpu ->
                    publishSample(plan, token, systemCpu)
                }
            }
        } catch (e: Exception) {
            ExceptionReporter.INSTANCE.report("Vod.onStats", e)
        }
    }

    /**
     * A matching completion clears any queued play request, so it cannot leak into the next
     * session's start time, and then ends with COMPLETED.
     */
    fun onCompletion(token: Long?) {
        try {
            synchronized(lock) {
                if (!matchesGeneration(token)) return
                pendingPlayRequestMs = null
                endSession("COMPLETED")
            }
        } catch (e: Exception) {
            ExceptionReporter.INSTANCE.report("Vod.onCompletion", e)
        }
    }

    /**
     * A merge result of null is ignored; a new non-empty decoder description sends a decoder event
     * through updateVideoDecoder.
     */
    fun onDecoderInfo(decoderInfo: DCVideoDecoderInfo, token: Long?) {
        try {
            synchronized(lock) {
                if (session == null || !matchesGeneration(token)) return
                ConfigMerger.merge(decoderInfo, null, null)?.let { updateVideoDecoder(it) }
            }
        } catch (e: Exception) {
            ExceptionReporter.INSTANCE.report("Vod.onDecoderInfo", e)
        }
    }

    /**
     * Reports a fatal error for the current generation. The native code passed in takes priority;
     * otherwise one is derived from the string code in the playback scene. Without a session,
     * reportError may open one from the prepare, so that failures during startup are still
     * recorded.
     */
    fun onFatalError(
        code: String?,
        shortMessage: String?,
        token: Long? = null,
        prepareToken: Long? = null,
        decoderInfo: DCVideoDecoderInfo? = null,
        nativeFailureContext: LiveFailureContext? = null,
        networkUnavailable: Boolean = false,
        nativeCode: Int? = null
    ) {
        try {
            QoeAutoInit.init(appContext)
            synchronized(lock) {
                if (!matchesGeneration(token)) return
                reportError(
                    rawErrorCode = code,
                    rawShortMessage = shortMessage,
                    emitErrorEvent = true,
                    prepareToken = prepareToken,
                    decoderInfo = if (decoderInfo != null) ConfigMerger.merge(decoderInfo, null, null) else null,
                    nativeFailureContext = nativeFailureContext,
                    networkUnavailable = networkUnavailable,
                    selectedNativeCode = nativeCode
                        ?: if (code != null) ErrorCodes.instance.toErrorCode(code, ErrorScene.PLAYBACK) else null
                )
            }
        } catch (e: Exception) {
            ExceptionReporter.INSTANCE.report("Vod.onFatalError", e)
        }
    }

    /**
     * Adapter that unpacks a DCLiveError into the string-code overload, using its numericCode as
     * the native code.
     */
    fun onFatalError(
        failure: DCLiveError,
        token: Long?,
        prepareToken: Long?,
        decoderInfo: DCVideoDecoderInfo?,
        nativeFailureContext: LiveFailureContext?,
        networkUnavailable: Boolean
    ) {
        try {
            onFatalError(
                failure.code,
                failure.message,
                token,
                prepareToken,
                decoderInfo,
                nativeFailureContext,
                networkUnavailable,
                failure.numericCode
            )
        } catch (e: Exception) {
            ExceptionReporter.INSTANCE.report("Vod.onFatalError", e)
        }
    }

    /**
     * Ends any session as USER_STOP, then bumps the generation and clears pending prepares, the
     * play request and the endpoint, so every callback still in flight from this tracker's
     * playbacks is dropped.
     */
    fun release() {
        try {
            synchronized(lock) {
                endSession("USER_STOP")
                resetSession(discardPlayback = true, preservePendingStart = false)
            }
        } catch (e: Exception) {
            ExceptionReporter.INSTANCE.report("Vod.release", e)
        }
    }

    fun clearPlayRequest() {
        try {
            synchronized(lock) {
                pendingPlayRequestMs = null
            }
        } catch (e: Exception) {
            ExceptionReporter.INSTANCE.report("Vod.clearPlayRequest", e)
        }
    }

    /**
     * Like onCompletion but with cause USER_STOP; it also clears the queued play request.
     */
    fun onEndUserStop(token: Long?) {
        try {
            synchronized(lock) {
                if (!matchesGeneration(token)) return
                pendingPlayRequestMs = null
                endSession("USER_STOP")
            }
        } catch (e: Exception) {
            ExceptionReporter.INSTANCE.report("Vod.endUserStop", e)
        }
    }

    /**
     * True only between a successful beginPlayback and endSession; beginPlayback can leave this
     * false when the sink cannot be created.
     */
    fun isActive(): Boolean = synchronized(lock) { session != null }

    fun now(): Long = clock.elapsedRealtime()

    /**
     * Not locked itself; the internal callers already hold lock.
     */
    fun resetQualityWindow() {
        reportAnchorMs = null
        qualityWindow.reset()
    }

    fun sessionKeyOf(url: String, streamKey: String? = StreamUrlParser.resolveStreamId(url)): String =
        (streamKey ?: "") + ":" + url.substringBefore('?').substringBefore('#')

    /**
     * Opens a session and returns the generation it will use. A repeat call for the same key while
     * a session is open is a no-op, unless keepPendingMediaPath is set. Otherwise any open session
     * ends as SWITCH, the generation is bumped, and a matching prepare supplies cost and duration
     * and is removed. If the sink cannot be created, the bumped generation is still returned with
     * no session.
     */
    private fun beginPlayback(
        normalizedUrl: String,
        mediaDurationProvider: (() -> Long?)? = null,
        playPositionProvider: (() -> Long?)? = null,
        prepareToken: Long? = null,
        keepPendingMediaPath: Boolean = false,
        requestedAtElapsedMs: Long? = null
    ): Long {
        val streamKey = StreamUrlParser.resolveStreamId(normalizedUrl)
        val fullKey = sessionKeyOf(normalizedUrl, streamKey)
        if (!keepPendingMediaPath && session != null && sessionKey == fullKey) return generation

        // A prepare recorded for a different URL is ignored, so its cost cannot be attributed to
        // this source.
        val pending = prepareToken?.let { pendingPrepares[it] }?.takeIf { it.normalizedUrl == fullKey }
        val prepareCostMs = pending?.let { state ->
            state.prepareCostMs ?: (clock.elapsedRealtime() - state.startedAtElapsedMs).coerceAtLeast(0L).takeIf { it > 0L }
        }
        val durationMs = pending?.mediaDurationMs
        val now = clock.elapsedRealtime()
        // Start time order: explicit request time, then queued play request, then prepare start,
        // then now. It is capped at now. Worked example: request at 1000, begin at 1500 gives
        // playStartMs 1000.
        val startedAtElapsedMs = requestedAtElapsedMs ?: pendingPlayRequestMs ?: pending?.startedAtElapsedMs ?: now
        val playStartMs = startedAtElapsedMs.coerceAtMost(now)
        pendingPlayRequestMs = null

        if (session != null) {
            endSession("SWITCH")
        }
        // Pending data survives here because the prepare and endpoint for this new session are
        // still needed below.
        resetSession(discardPlayback = true, preservePendingStart = true)
        if (pending != null) {
            pendingPrepares.remove(prepareToken)
        }
        sessionKey = fullKey
        playPositionSource = playPositionProvider
        mediaDurationSource = mediaDurationProvider
        this.prepareCostMs = prepareCostMs
        mediaDurationMs = durationMs ?: readPositiveLong(mediaDurationProvider)

        // When VodSourceResolver reports the detected source type as playable, the session is
        // tagged VOD_LOCAL and gets no host; otherwise it is tagged VOD_HTTP with the normalized
        // host.
        val quality = VodSourceResolver.isPlayable(VodSourceResolver.detectSourceType(normalizedUrl))
        val playbackSource = if (quality) "VOD_LOCAL" else "VOD_HTTP"
        val parameters = QoeSessionParams(
            sessionType = SessionType.VOD_PLAY,
            protocol = playbackSource,
            role = "audience",
            streamId = streamKey,
            businessVhost = if (quality) null else HostNormalizer.INSTANCE.normalizeHost(normalizedUrl),
            networkType = networkMonitor.getNetworkType(),
            videoDecodeStrategy = decoderSupplier.invoke()?.name
        )
        val activeSession = flags.createSink(parameters) ?: return generation
        session = activeSession
        // Set only after the sink exists, so a failed sink leaves no start time for cost
        // calculations.
        this.playStartMs = playStartMs
        // Applies an endpoint that was parked before the session existed, if it was recorded for
        // this prepare token.
        commitPendingMediaPath(prepareToken)
        return generation
    }

    /**
     * discardPlayback bumps the generation and makes outstanding tokens stale. endSession passes
     * false, so callbacks from the playback that just ended still match, but find no session.
     * preservePendingStart keeps prepares, the queued play request and the parked endpoint that
     * the next session needs.
     */
    private fun resetSession(discardPlayback: Boolean, preservePendingStart: Boolean) {
        if (discardPlayback) generation += 1L
        sessionKey = null
        if (!preservePendingStart) {
            pendingPrepares.clear()
            pendingPlayRequestMs = null
            pendingMediaPath = null
        }
        playStartMs = null
        cpuEpochOverride = null
        cpuSampler.reset()
        prepareCostMs = null
        playStartReported = false
        playRequested = false
        playFailureReported = false
        mediaExpected = false
        firstVideoFrameReported = false
        firstAudioFrameReported = false
        firstFrameCostMs = null
        cpuEpoch = null
        bufferingStartMs = null
        buffering = false
        bufferingEventCount = 0
        bufferingTotalMs = 0L
        bufferingCount = 0
        seekStartTimes.clear()
        seekCount = 0
        seekCostMs = 0L
        playPositionSource = null
        mediaDurationSource = null
        mediaDurationMs = null
        resetQualityWindow()
        renderTracker.reset()
        audioStats.reset()
        systemCpuReported = false
        videoDecoderInfo = null
        mediaPathTracker.clear()
        mediaPath = null
    }

    /**
     * Sends FIRST_VIDEO_FRAME once per session. Its cost is also kept as firstFrameCostMs for the
     * session summary.
     */
    private fun reportFirstVideoFrame() {
        if (firstVideoFrameReported || session == null) return
        firstVideoFrameReported = true
        val costMs = snapshotFirstFrameCost(true)
        sendEvent("FIRST_VIDEO_FRAME", pairsToMap("costMs" to costMs, "startupCostMs" to costMs))
    }

    /**
     * Sends FIRST_AUDIO_FRAME once per session; audio cost is never used as firstFrameCostMs.
     */
    private fun reportFirstAudioFrame() {
        if (firstAudioFrameReported || session == null) return
        firstAudioFrameReported = true
        val costMs = snapshotFirstFrameCost(false)
        sendEvent("FIRST_AUDIO_FRAME", pairsToMap("costMs" to costMs, "startupCostMs" to costMs))
    }

    private fun markPlayingRequested() {
        playRequested = true
        reportPlayStart()
    }

    /**
     * Only the first video frame fixes firstFrameCostMs; a null playStartMs yields a null cost.
     */
    private fun snapshotFirstFrameCost(recordStartupCost: Boolean): Long? {
        val costMs = elapsedSincePlayStart()
        if (recordStartupCost && firstFrameCostMs == null) firstFrameCostMs = costMs
        return costMs
    }

    /**
     * Records a fatal error and always ends any session it finds or creates. Without a session, it
     * opens one from the matching prepare when QoE is enabled; otherwise it just drops the queued
     * play request. It then derives correlated failure fields, sends PLAY_FAILED if play was never
     * requested, optionally sends ERROR and NETWORK_UNAVAILABLE, and ends the session with cause
     * NETWORK_DOWN or ERROR plus the short failure fields.
     */
    private fun reportError(
        rawErrorCode: String?,
        rawShortMessage: String?,
        emitErrorEvent: Boolean,
        prepareToken: Long?,
        decoderInfo: DecoderTelemetry?,
        nativeFailureContext: LiveFailureContext?,
        networkUnavailable: Boolean,
        selectedNativeCode: Int?
    ) {
        if (session == null) {
            if (prepareToken == null) {
                pendingPlayRequestMs = null
                return
            }
            val state = pendingPrepares[prepareToken]
            if (state == null) {
                pendingPlayRequestMs = null
                return
            }
            if (!flags.isEnabled()) {
                pendingPlayRequestMs = null
                return
            }
            beginPlayback(state.url, null, null, prepareToken)
        }
        if (session == null) return
        if (decoderInfo != null) {
            updateVideoDecoder(decoderInfo)
        }

        val rawTransportCode = normalizeErrorCodeOrInternal(rawErrorCode ?: rawShortMessage)
        // Errors that normalize to the internal fallback are reported with the playback failure
        // code.
        val playErrorCode = if (rawTransportCode == "INTERNAL_ERROR") "PLAYBACK_FAILED" else rawTransportCode
        val isSourceFailure = playErrorCode == "SOURCE_RESOLVE_FAILED"
        // Native context is ignored for source-resolution failures.
        val nativeContext = if (nativeFailureContext != null && !isSourceFailure) nativeFailureContext else null
        // The name from PlayerErrorNames is used only when the native context lacks one. When it
        // is used, domain and code come from the selected code as well, so the three native fields
        // stay consistent.
        val nativeErrorName = if (selectedNativeCode != null && nativeContext?.nativeErrorName == null) {
            PlayerErrorNames.nameOf(selectedNativeCode)
        } else {
            null
        }
        val classificationDomain = if (isSourceFailure) "SOURCE_RESOLVE" else "PLAYBACK"
        val classificationSource = nativeContext?.classificationSource
            ?: if (isSourceFailure) "SDK_STATE" else "SDK_ENGINE_CALLBACK"
        val transportCode = nativeContext?.transportDetailCode ?: playErrorCode
        val nativeErrorDomain = if (nativeErrorName != null) "com.example.cloudsdk" else nativeContext?.nativeErrorDomain
        val nativeErrorCodeName = nativeErrorName ?: nativeContext?.nativeErrorName
        val nativeCodeValue = if (nativeErrorName != null) selectedNativeCode else nativeContext?.nativeCode
        // Values outside 100..599 are not valid HTTP statuses and are dropped.
        val httpStatusCode = nativeContext?.httpStatus?.takeIf { it in 100..599 }

        val correlated = LiveQoeFailureFields(
            errorCode = playErrorCode,
            phase = classificationDomain,
            recoverable = false,
            classificationSource = classificationSource,
            transportDetailCode = transportCode,
            nativeErrorDomain = nativeErrorDomain,
            nativeErrorName = nativeErrorCodeName,
            nativeCode = nativeCodeValue,
            httpStatus = httpStatusCode
        ).ensureRequestId()
        reportPlayFailed(playErrorCode)

        if (emitErrorEvent) {
            val errorFields = LinkedHashMap<String, Any?>(correlated.toMap())
            copyMediaPathFields(errorFields, mediaPath)
            sendEvent("ERROR", errorFields)
        }

        val dimensions = LinkedHashMap<String, Any?>(correlated.toShortMap())
        dimensions["playErrorCode"] = playErrorCode
        if (networkUnavailable) {
            sendEvent("NETWORK_UNAVAILABLE", pairsToMap("networkAvailable" to false))
        }
        endSession(if (networkUnavailable) "NETWORK_DOWN" else "ERROR", dimensions)
    }

    /**
     * Sent at most once, and only before play was requested, so a failure after PLAY_START never
     * also counts as a failed start.
     */
    private fun reportPlayFailed(errorCode: String) {
        if (playRequested || playFailureReported || session == null) return
        playFailureReported = true
        val fields = LinkedHashMap<String, Any?>(pairsToMap("errorCode" to errorCode))
        copyMediaPathFields(fields, mediaPath)
        sendEvent("PLAY_FAILED", fields)
    }

    /**
     * Sent once per session, with the cost measured from playStartMs.
     */
    private fun reportPlayStart() {
        if (playStartReported || session == null) return
        playStartReported = true
        sendEvent("PLAY_START", pairsToMap("costMs" to elapsedSincePlayStart()))
    }

    /** Returns the current epoch and starts a new one when none is open. */
    private fun ensureCpuEpoch(): Long? {
        val epoch = cpuEpoch
        if (epoch == null) {
            cpuEpoch = cpuMonitor.startNewGeneration()
        }
        return epoch
    }

    /**
     * Builds the payload outside the lock. It submits only if the session captured in the plan is
     * still the same instance and the generation still matches. Once submitted, systemCpuReported
     * stops buildFields from adding audioStats' fallback fields at session end.
     */
    private fun publishSample(plan: VodSamplePlan, token: Long?, systemCpu: Double?) {
        val payload = LinkedHashMap<String, Any?>(plan.fields)
        payload.putIfNotNull("systemCpu", systemCpu)
        ThreadStats.addThreadCount(payload)
        synchronized(lock) {
            if (plan.session === session && matchesGeneration(token)) {
                plan.session.submitSample(payload)
                systemCpuReported = true
            }
        }
    }

    /**
     * Every event goes through here, so disabling QoE silences all events even while a session
     * object exists.
     */
    private fun sendEvent(name: String, fields: Map<String, Any?>) {
        if (flags.isEnabled()) {
            session?.recordEvent(name, fields)
        }
    }

    /**
     * Closes any open buffering and flushes the window before ending, so the summary totals
     * include the final partial period. The generation is kept, so late callbacks for this
     * playback find no session and are ignored.
     */
    private fun endSession(cause: String, fields: Map<String, Any?> = emptyMap()) {
        val activeSession = session ?: return
        val now = clock.elapsedRealtime()
        accumulateBuffering(now, false)
        settleQualityWindow(now)
        activeSession.end(cause, buildFields(fields))
        session = null
        resetSession(discardPlayback = false, preservePendingStart = true)
    }

    /**
     * An event is sent only when the new info carries decoder details and differs from the
     * previous one. The first such event is SELECTED; later ones are CHANGED. The new info is
     * stored even when it is empty.
     */
    private fun updateVideoDecoder(decoderInfo: DecoderTelemetry) {
        val previous = videoDecoderInfo
        videoDecoderInfo = decoderInfo
        if (decoderInfo.hasDecoderInfo && decoderInfo != previous) {
            sendEvent(
                if (previous != null && previous.hasDecoderInfo) "VIDEO_DECODER_CHANGED" else "VIDEO_DECODER_SELECTED",
                decoderInfo.metrics()
            )
        }
    }

    /**
     * Session-summary fields: costs, position, duration and seek data appear only when positive,
     * while buffering totals are always present. Non-null caller fields are applied last and so
     * override earlier keys of the same name.
     */
    private fun buildFields(currentStats: Map<String, Any?>): Map<String, Any?> {
        val fields = LinkedHashMap<String, Any?>()
        fields.putPositiveLong("prepareCostMs", prepareCostMs)
        firstFrameCostMs?.let { fields["firstFrameCostMs"] = it }
        fields.putPositiveLong("playPositionMs", readPositiveLong(playPositionSource))
        fields.putPositiveLong("mediaDurationMs", mediaDurationMs ?: readPositiveLong(mediaDurationSource))
        fields["bufferingMsTotal"] = bufferingTotalMs
        fields["bufferingCountTotal"] = bufferingCount
        fields.putPositive("seekCount", seekCount)
        fields.putPositiveLong("seekCostMs", seekCostMs)
        videoDecoderInfo?.metrics()?.let { fields.putAll(it) }
        for ((key, value) in currentStats) {
            fields.putIfNotNull(key, value)
        }
        renderTracker.putInto(fields)
        if (!systemCpuReported) audioStats.applyStatsTo(fields)
        return fields
    }

    private fun MutableMap<String, Any?>.putPositive(key: String, value: Int) {
        if (value > 0) {
            put(key, value)
        }
    }

    private fun MutableMap<String, Any?>.putPositiveLong(key: String, value: Long?) {
        if (value != null && value > 0L) {
            put(key, value)
        }
    }

    /**
     * Closes, or with restart splits, the open buffering period. It adds the elapsed time to the
     * session total and passes both the time and the starts not yet reported to the quality
     * window. Worked example: a split at 5000 after a start at 2000 sends 3000 ms with count 1;
     * ending at 6000 then sends 1000 ms with count 0.
     */
    private fun accumulateBuffering(now: Long, restart: Boolean) {
        val start = bufferingStartMs ?: return
        val buffered = (now - start).coerceAtLeast(0L)
        if (flags.isEnabled()) {
            bufferingTotalMs += buffered
        }
        bufferingStartMs = if (restart) now else null
        val endedEvents = bufferingEventCount
        bufferingEventCount = 0
        if (flags.isEnabled() && mediaExpected) {
            qualityWindow.accumulate(pairsToMap(
                "bufferingMs" to buffered,
                "bufferingCount" to endedEvents,
                "mediaExpected" to true
            ), now)
        }
    }

    /**
     * Flushes whatever the window holds as a final sample and clears the anchor, so the next stats
     * tick opens a new window.
     */
    private fun settleQualityWindow(now: Long) {
        qualityWindow.build(now, 1_000L, true)?.let { payload ->
            session?.flushSample(payload)
        }
        reportAnchorMs = null
    }

    /**
     * A null token bypasses the check, so callers without a token are always accepted.
     */
    private fun matchesGeneration(token: Long?): Boolean = token == null || token == generation

    private fun elapsedSincePlayStart(): Long? = playStartMs?.let { (clock.elapsedRealtime() - it).coerceAtLeast(0L) }

    /**
     * A provider that throws, or returns a value of 0 or less, yields null.
     */
    private fun readPositiveLong(provider: (() -> Long?)?): Long? =
        runCatching { provider?.invoke() }.getOrNull()?.takeIf { it > 0L }

    /**
     * Returns null when the endpoint has no non-blank remote IP, so such endpoints are never
     * parked or reported.
     */
    private fun updateMediaPath(endpoint: RtmpMediaEndpoint, connectFailed: Boolean): QoeMediaEndpoint? {
        val remoteIp = endpoint.remoteIp?.takeIf { !it.isBlank() } ?: return null
        return QoeMediaEndpoint(
            routeNodeHost = endpoint.routeNodeHost,
            remoteIp = remoteIp,
            remotePort = endpoint.remotePort,
            transport = "tcp",
            source = if (connectFailed) "IJK_TCP_CONNECT_FAILED" else "IJK_TCP"
        )
    }

    /**
     * mediaPath changes only for an endpoint with a non-blank IP. The change tracker still
     * receives the value, including null, and any change it reports is sent as MEDIA_PATH_CHANGED.
     */
    private fun commitMediaPath(endpoint: RtmpMediaEndpoint?) {
        val value = if (endpoint != null) {
            QoeMediaEndpoint(
                routeNodeHost = endpoint.routeNodeHost,
                remoteIp = endpoint.remoteIp,
                remotePort = endpoint.remotePort,
                transport = "tcp",
                source = "IJK_TCP"
            )
        } else {
            null
        }
        val remoteIp = value?.remoteIp
        if (remoteIp != null && !remoteIp.isBlank()) {
            mediaPath = value
        }
        mediaPathTracker.updateIfChanged(value)?.let { changed -> sendEvent("MEDIA_PATH_CHANGED", changed.toParamMap()) }
    }

    /** Holds an endpoint seen before the session exists until the matching prepare starts playing. */
    private fun setPendingMediaPath(value: QoeMediaEndpoint) {
        pendingMediaPath = value
        pendingMediaPathSeq = sequence
    }

    /**
     * Existing keys win, so an error's own fields are never overwritten by endpoint fields.
     */
    private fun copyMediaPathFields(target: MutableMap<String, Any?>, endpoint: QoeMediaEndpoint?) {
        endpoint?.toParamMap()?.forEach { (key, value) -> target.putIfAbsent(key, value) }
    }

    private fun commitPendingMediaPath(token: Long?) {
        val value = pendingMediaPath
        pendingMediaPath = null
        // Only an endpoint parked for this exact prepare token is applied. A connect-failed
        // endpoint becomes mediaPath for error reporting but does not count as a path change.
        if (value != null && token != null && token == pendingMediaPathSeq) {
            mediaPath = value
            if (value.source != "IJK_TCP_CONNECT_FAILED") {
                mediaPathTracker.updateIfChanged(value)?.let { changed -> sendEvent("MEDIA_PATH_CHANGED", changed.toParamMap()) }
            }
        }
    }

    /**
     * Keeps at most 8 prepares. Worked example: recording a ninth removes the one that was
     * inserted first.
     */
    private fun trimPendingPrepares() {
        while (pendingPrepares.size > 8) {
            pendingPrepares.remove(pendingPrepares.keys.first())
        }
    }

    /**
     * Snapshot passed to the asynchronous CPU sampler: the session at sampling time, for the
     * identity check in publishSample, the window payload and the CPU epoch to sample against.
     */
    data class VodSamplePlan(
        val session: MetricSink,
        val fields: Map<String, Any?>,
        val systemCpuEpoch: Long?
    )

    /**
     * One prepare attempt. prepareCostMs and mediaDurationMs are filled in by onPrepared and read
     * by beginPlayback.
     */
    data class PrepareState(
        val startedAtElapsedMs: Long,
        val url: String,
        val normalizedUrl: String,
        var prepareCostMs: Long? = null,
        var mediaDurationMs: Long? = null
    )

    /**
     * Default decoder supplier; it yields no strategy, so sessions carry no videoDecodeStrategy
     * until setDecoderSupplier is called.
     */
    private object NullSupplier : () -> VideoDecodeStrategy? {
        override fun invoke(): VideoDecodeStrategy? = null
    }

    companion object
}
