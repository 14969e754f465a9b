package com.dc.dcsdk

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.stream.Logger
import app.stream.DcPlayerError
import app.stream.PlaybackSession
import app.stream.SessionState
import app.stream.VodDecodeCapability
import stream.VodError
import stream.VodSession
import stream.vodError
import java.io.File
import kotlin.coroutines.cancellation.CancellationException

class VodPlayer {
    // ── Bound references handed to collaborators ──
    private val decodeCapabilityOf = VodDecodeCapability.Companion::of
    /**
     * A bound reference fixes its receiver when this initializer runs.
     */
    private val explicitlyOffline = analyticsConfig::explicitlyOffline
    private val prepareDecoder = renderer::prepareDecoder

    // ── Listener notifications ──
    private fun notifyError(positionMs: Long, error: DcPlayerError) {
        mainScope.launch {
            listener?.onError(positionMs, error)
        }
    }

    private fun notifyStateChanged(state: Int) {
        mainScope.launch {
            listener?.onStateChanged(state)
        }
    }

    private fun notifyLoadingChanged(token: Long, loading: Boolean) {
        mainScope.launch {
            if (isCurrentSession(token)) {
                listener?.onLoadingChanged(loading)
            }
        }
    }

    private fun notifySourceError(session: VodSession, token: Long, error: VodError) {
        mainScope.launch {
            // Source errors are dropped once the player is released, the session is replaced or
            // the token is stale.
            if (!isReleased && currentSession === session && isCurrentSession(token)) {
                listener?.onSourceError(error)
            }
        }
    }

    private fun notifyVideoSizeChanged(geometry: VideoGeometry) {
        mainScope.launch {
            listener?.onVideoSizeChanged(geometry.width, geometry.height, geometry.rotation, geometry.sarNum, geometry.sarDen)
        }
    }

    private fun notifyReleased() {
        mainScope.launch {
            listener?.onReleased()
        }
    }

    // ── App lifecycle ──
    private fun onAppForeground() {
        mainScope.launch {
            // Acts only on a real background-to-foreground change while play is requested. The
            // surface is reattached before resuming.
            if (!playRequested) return@launch
            if (!backgroundState.inBackground) return@launch
            backgroundState.inBackground = false
            surfaceBinder.reattach()
            if (backgroundState.resumeOnForeground) {
                resumePlayback()
            } else if (backgroundState.awaitingPrepare) {
                // If the player was waiting to prepare, it now prepares on the next resume.
                backgroundState.prepareOnResume = true
            }
        }
    }

    private fun onAppBackground() {
        // Only marks the state. Nothing is paused here.
        mainScope.launch {
            backgroundState.inBackground = true
        }
    }

    // ── Source resolution ──
    private fun resolveSource(url: String, token: Long) {
        mainScope.launch {
            var resolvedFile: File? = null
            var result: ResolveResult? = null
            try {
                val source = VodSourceResolver.parse(url)
                val live = VodSourceResolver.isLive(source)
                protocol = VodSourceResolver.protocolOf(source)
                localFile = null
                val resolved = withContext(Dispatchers.IO) {
                    val r = VodSourceResolver.resolve(appContext, url, sourceKey, sourceOptions)
                    // Captured inside the IO block so every exit path below can delete the file,
                    // even when cancellation or an error comes after the resolve returned.
                    resolvedFile = (r as? ResolveResult.Resolved)?.downloadedFile
                    r
                }
                result = resolved
                // The resolve can outlast the request. Its result is applied only if the player is
                // not released and no newer generation started. Otherwise the downloaded file and
                // proxy server are dropped.
                if (!isReleased && token == playerState.generation) {
                    localFile = resolvedFile
                    val engine = engine
                    if (engine != null) {
                        // Configure the engine with the current position before prepare, so
                        // playback starts where it was.
                        configureEngine(engine, currentPositionMs())
                        engine.prepare(resolved, live)
                    }
                    return@launch
                }
                // The playback moved on while resolving: drop what was fetched.
                resolvedFile?.let { runCatching { it.delete() } }
                (resolved as? ResolveResult.Resolved)?.proxy?.server?.stop()
            } catch (e: CancellationException) {
                resolvedFile?.let { runCatching { it.delete() } }
                (result as? ResolveResult.Resolved)?.proxy?.server?.stop()
            } catch (e: Exception) {
                resolvedFile?.let { runCatching { it.delete() } }
                (result as? ResolveResult.Resolved)?.proxy?.server?.stop()
                // Failures from a stale generation are cleaned up silently and never reach the
                // listener or the reporters.
                if (!isReleased && token == playerState.generation) {
                    Logger.errorWithThrowable("DCVodPlayer", "Source resolve failed: ${e.message}", e)
                    // The elapsed time is read before the start mark is cleared.
                    val resolveMs = resolveTiming.elapsedMs()
                    resolveTiming.setStartMs(0L)
                    eventReporter.reportFailure("SOURCE_RESOLVE_FAILED", e.message, resolveTiming.attempts(), resolveMs)
                    resolveTiming.setEndMs(0L)
                    val error = vodError(
                        "SOURCE_RESOLVE_FAILED",
                        e.message ?: "\u65e0\u6cd5\u89e3\u6790\u64ad\u653e\u5730\u5740"
                    )
                    errorReporter.report(sessionInfo.id, DcPlayerError(error.code, error.message, error.detail))
                    onSourceResolveFailed(error)
                }
            }
        }
    }

    // ── Source switching ──
    private fun scheduleSwitchTimeout(request: PlaybackSession, target: SessionState, timeoutMs: Long, rollback: Boolean) {
        mainScope.launch {
            delay(timeoutMs)
            // The timeout counts only if this switch is still current. A finished or replaced
            // switch ignores it.
            if (isCurrentSwitch(request, target)) {
                val message = if (rollback) {
                    "\u56de\u6eda\u8d85\u8fc7 ${timeoutMs}ms \u672a\u8d77\u64ad"
                } else {
                    "\u5207\u6e90\u8d85\u8fc7 ${timeoutMs}ms"
                }
                failSwitch(request, target, DcPlayerError(3003, message))
            }
        }
    }

    private fun completeSwitch(request: PlaybackSession, target: SessionState) {
        mainScope.launch {
            // The completion is dropped if a newer switch took over.
            if (isCurrentSwitch(request, target)) {
                finishSwitch(request, target)
            }
        }
    }

    private fun restartIfActive() {
        mainScope.launch {
            if (!isReleased) {
                restartPlayback()
            }
        }
    }

    private fun prepareSwitch(request: PlaybackSession, target: SessionState, startedAtMs: Long) {
        mainScope.launch {
            val source = VodSourceResolver.parse(target.url)
            // A previously downloaded copy is reused when the target allows it.
            val cachedFile = request.localFile?.takeIf { target.preferLocalFile && it.exists() }
            // Holds a finished resolve so a cancellation can release it before rethrowing.
            var pending: ResolveResult? = null
            val result: ResolveResult
            try {
                result = if (cachedFile != null) {
                    ResolveResult.Resolved(cachedFile.absolutePath)
                } else {
                    withContext(Dispatchers.IO) {
                        VodSourceResolver.resolve(
                            appContext,
                            target.url,
                            sourceKey + "-switch-" + request.sequence + "-" + target.qualityKey,
                            sourceOptions
                        ).also { pending = it }
                    }
                }
            } catch (e: CancellationException) {
                pending?.let { releaseResult(it) }
                throw e
            } catch (e: Exception) {
                if (isCurrentSwitch(request, target)) {
                    failSwitch(
                        request,
                        target,
                        DcPlayerError(3002, "\u65e0\u6cd5\u89e3\u6790\u64ad\u653e\u5730\u5740: ${e.message}")
                    )
                }
                return@launch
            }
            val engine = engine
            if (isCurrentSwitch(request, target) && engine != null) {
                target.protocol = VodSourceResolver.protocolOf(source)
                // A reused cached file stays with the request, so only a fresh download is
                // recorded on the target.
                if (cachedFile == null) {
                    target.downloadedFile = (result as? ResolveResult.Resolved)?.downloadedFile
                }
                displayConfig.apply(target.displayMode)
                val positionMs = currentPositionMs()
                target.startPositionMs = positionMs
                playerState.switching = true
                Logger.info(
                    "DCVodPlayer",
                    "VOD switch#${request.sequence} prepare after release/resolve ${clock() - startedAtMs}ms (total ${totalSwitchMs(request)}ms)"
                )
                configureEngine(engine, positionMs, true)
                engine.prepare(result, VodSourceResolver.isLive(source))
                return@launch
            }
            // A superseded switch releases only what it resolved itself, never the request's
            // cached file.
            if (cachedFile == null) {
                releaseResult(result)
            }
        }
    }
}
