/*
 * Connects one GL bridge to a media decoder and moves its picture between output Surfaces supplied
 * by whichever owner currently holds the claim. ownerBinding records who has claimed the renderer,
 * and outputBinding records whose output the bridge is presenting now. A bridge is built headless
 * by prebuildBridge when a decoder surface is wanted before any output exists, or bound to an
 * output by createBridge; later outputs are moved onto the existing bridge by replaceOutput, or
 * parked when the bridge is still prebuilding, renewing or waiting on a release. The counters
 * surfaceEpoch, inputEpoch and outputSeq, together with identity checks against the current
 * bridge, let late asynchronous callbacks detect that they are stale and do nothing. claimOwner
 * must come before attachSurface, because an output from an owner that has not claimed is released
 * and dropped.
 */
package com.dc.dcsdk.render

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.Surface
import app.stream.Logger
import app.stream.LifecycleCallback
import app.stream.PlayerCallbacks
import java.util.Collections
import java.util.WeakHashMap

/**
 * Owns one [GlBridge] and hands its decoder [Surface] to the owner whose output is attached.
 */
internal class ManagedTextureRender(private val shared: Boolean = false) {
    /**
     * Pairs a bridge with the input epoch recorded when binding was deferred; redrawPaused uses it
     * only while that same bridge is still current.
     */
    private class BridgeEpoch(val bridge: GlBridge, val epoch: Long)
    /**
     * Everything needed to build or migrate an output later; release says whether this class must
     * free surface when it drops the output.
     */
    private class PendingOutput(
        val owner: Any,
        val surface: Surface,
        val release: Boolean,
        val epoch: Long,
        val seq: Long,
    )

    /**
     * Marks an output attachment in flight; callbacks clear it only when their epoch still
     * matches, so a newer attachment's marker survives.
     */
    private class OutputHolder(val owner: Any, val epoch: Long)
    // An output accepted by the bridge while the decoder surface is still being renewed.
    private class DeferredOutput(
        val binding: OwnerBinding,
        val epoch: Long,
        val presentEpoch: Long,
    )

    /**
     * Callbacks registered by claimOwner; the same instance becomes outputBinding once that
     * owner's output is presented.
     */
    private data class OwnerBinding(
        val owner: Any,
        val onReady: (Surface) -> Unit,
        val onPresented: () -> Unit,
        val onBridgeFailed: (() -> Unit)?,
    )

    /**
     * Last accepted geometry, replayed into each newly built bridge so a rebuild keeps the frame
     * size, aspect and rotation.
     */
    private data class VideoGeometry(
        val width: Int,
        val height: Int,
        val sarNum: Int,
        val sarDen: Int,
        val rotation: Int,
    )

    /**
     * Callbacks compare against this reference by identity to ignore late events from bridges that
     * have since been replaced.
     */
    private var bridge: GlBridge? = null
    private var decoderSurface: Surface? = null
    private var callbacks: PlayerCallbacks? = null
    private var defaultCallbacks: PlayerCallbacks? = null
    private val mainHandler: Handler by lazy { Handler(Looper.getMainLooper()) }
    /**
     * Claimed owner; can differ from outputBinding while a new owner's output is still being
     * attached.
     */
    private var ownerBinding: OwnerBinding? = null
    private var outputBinding: OwnerBinding? = null
    /**
     * Non-null while an output attachment is in flight for the epoch it holds.
     */
    private var pendingOutput: OutputHolder? = null
    /**
     * Incremented once per accepted attachSurface and handed on as seq; it becomes presentEpoch
     * when that output is delivered.
     */
    private var outputSeq = 0L
    private var presentEpoch = 0L
    /**
     * Bumped on every attach, detach, discard and release; a queued, deferred or in-flight output
     * whose epoch differs is dropped instead of published.
     */
    private var surfaceEpoch = 0L
    /**
     * True only while decoderSurface comes from the current bridge and is usable; false from
     * bridge creation until ready and during input queue renewal.
     */
    private var outputReady = false
    /**
     * True between prebuildBridge and that bridge becoming ready; during that window attachSurface
     * queues outputs instead of migrating them.
     */
    private var prebuildPending = false
    private var prebuildFailed = false
    private var bridgeFailed = false
    /**
     * Set when input queue renewal fails; the bridge is kept but treated as unusable until it is
     * confirmed released.
     */
    private var bridgeBroken = false
    /**
     * runOnSurface requests waiting for a decoder surface; each one is answered once, by
     * notifyReady or runFallbacks.
     */
    private val pendingCallbacks = mutableListOf<ReadyCallbacks>()
    // Decoder surfaces replaced by an input queue renewal.
    private val retiredSurfaces = Collections.newSetFromMap(WeakHashMap<Surface, Boolean>())
    /**
     * Holds at most one output, the newest, waiting for a prebuilt bridge to become ready or for a
     * broken bridge to finish releasing.
     */
    private var queuedOutput: PendingOutput? = null
    private var deferredOutput: DeferredOutput? = null
    private var geometry: VideoGeometry? = null
    private var scaleMode = ScaleSupport.ScaleMode.FIT
    /**
     * Zero means no pause is pending; a non-zero value is replayed through holdOutput into every
     * bridge built while it is set.
     */
    private var pendingPauseEpoch = 0L
    private var redrawPending = false
    /**
     * Incremented per renewal so onRenewReady can ignore completions from an older renewal of the
     * same bridge.
     */
    private var inputEpoch = 0L
    private var deferredBinding: BridgeEpoch? = null
    /**
     * While true, presentation callbacks from the bridge are not forwarded to the output owner.
     */
    private var renewing = false
    private var pendingClear = false
    private var pendingForce = false
    /**
     * Requests that the next bridge creation or renewal completion record a deferredBinding for
     * redrawPaused.
     */
    private var bindOnCreate = false

    private var released = false

    companion object {
        private const val RELEASE_TIMEOUT_MS = 5_000L
    }
    /**
     * Null means RELEASE_TIMEOUT_MS is used when waiting for a failed bridge to release.
     */
    private var releaseTimeoutMs: Long? = null
    /**
     * Wraps to 1 instead of overflowing into negative values: 5 becomes 6, and Long.MAX_VALUE
     * becomes 1.
     */
    private fun nextEpoch(epoch: Long): Long = if (epoch == Long.MAX_VALUE) 1L else epoch + 1L

    /**
     * Acts only for the owner whose output is being presented, and tags the pause with
     * presentEpoch so the bridge can match it to that presentation.
     */
    fun pauseForOwner(owner: Any) {
        if (released || outputBinding?.owner !== owner) return
        bridge?.schedulePauseFront(presentEpoch)
    }

    fun pauseFront(owner: Any) {
        if (released || outputBinding?.owner !== owner) return
        bridge?.schedulePauseFront(presentEpoch)
    }

    /**
     * Same owner gate as pauseForOwner; other owners' requests are silently ignored.
     */
    fun clearRender(owner: Any) {
        if (released || outputBinding?.owner !== owner) return
        bridge?.scheduleClearRender()
    }

    fun renderIfReady(owner: Any) {
        if (released || outputBinding?.owner !== owner) return
        bridge?.scheduleRenderIfReady()
    }

    /**
     * Allowed for either the claimed owner or the presenting owner; blocks the caller until the
     * bridge returns a bitmap or null.
     */
    fun captureBitmap(owner: Any, maxCaptureSize: Long): Bitmap? {
        if (released) return null
        if (ownerBinding?.owner !== owner && outputBinding?.owner !== owner) return null
        val bridge = bridge ?: return null
        return bridge.captureBitmapBlocking(maxCaptureSize)
    }

    /**
     * Unlike captureBitmap this has no owner check, but it refuses a bridge marked broken.
     */
    fun captureCurrentBitmap(maxCaptureSize: Long): Bitmap? {
        if (released || bridgeBroken) return null
        return bridge?.captureBitmapBlocking(maxCaptureSize)
    }

    /**
     * Returns false when no capture was scheduled, including when there is no bridge; onBitmap is
     * then not passed to any bridge.
     */
    fun captureCurrentAsync(onBitmap: (Bitmap?) -> Unit): Boolean {
        if (released || bridgeBroken) return false
        return bridge?.captureBitmapAsync(onBitmap) == true
    }

    /**
     * Replaces any earlier claim without notifying it; outputBinding is left alone, so the
     * previous owner's output keeps being presented until the new owner attaches one.
     */
    fun claimOwner(
        owner: Any,
        callbacks: PlayerCallbacks?,
        observers: LifecycleCallback?,
        onReady: (Surface) -> Unit,
        onPresented: () -> Unit,
        onBridgeFailed: (() -> Unit)? = null,
    ) {
        if (released) return
        ownerBinding = OwnerBinding(owner, onReady, onPresented, onBridgeFailed)
        attachObservers(callbacks, observers)
        if (Logger.INSTANCE.isLoggable(1))
            Logger.debug("ManagedTextureRender", "claim owner=${System.identityHashCode(owner)} bridge=${System.identityHashCode(bridge)} decoder=${System.identityHashCode(decoderSurface)}")
    }

    /**
     * Builds a bridge with no output so a decoder surface can be handed out early; its ready
     * callback leads to onPrebuildReady and its failure callback to onPrebuildFailed.
     */
    private fun prebuildBridge() {
        if (Logger.INSTANCE.isLoggable(1))
            Logger.debug("ManagedTextureRender", "prebuild detached bridge")
        var created: GlBridge? = null
        // The ready callback reads created, which is assigned only after createHeadless returns,
        // so it depends on the bridge not calling back before that.
        val b = GlBridge.createHeadless(
            { surface -> onPrebuildReady(checkNotNull(created), surface) },
            callbacks,
            processor = null,
            { if (!this@ManagedTextureRender.renewing) outputBinding?.onPresented?.invoke() },
            shared,
            { failed -> onPrebuildFailed(failed) },
        )
        created = b
        // Replay the stored geometry, scale mode, first-frame binding and pause hold so the new
        // bridge matches what callers have already set.
        geometry?.let { b.setFrameGeometry(it.width, it.height, it.sarNum, it.sarDen, it.rotation) }
        b.setScaleMode(scaleMode)
        bridge = b
        markFirstFrame(b)
        if (pendingPauseEpoch != 0L) b.holdOutput(pendingPauseEpoch)
        outputReady = false
        prebuildPending = true
        bridgeFailed = false
        bridgeBroken = false
    }

    /**
     * Builds a bridge bound to an output surface; epoch and seq are the values attachSurface
     * assigned to this output.
     */
    private fun createBridge(
        owner: Any,
        surface: Surface,
        release: Boolean,
        epoch: Long,
        seq: Long,
    ) {
        if (Logger.INSTANCE.isLoggable(1))
            Logger.debug("ManagedTextureRender", "create bridge owner=${System.identityHashCode(owner)}")
        // Marks the attachment in flight until the ready callback or onOutputFailed clears it.
        pendingOutput = OutputHolder(owner, epoch)
        var created: GlBridge? = null
        val b = GlBridge.create(
            surface, { decoderSurface ->
                // Only the bridge that is still current may publish its decoder surface.
                if (release) {
                    // When this class owns the output surface, it releases it as soon as the
                    // bridge reports ready.
                    surface.release()
                }
                // The surface is published only if this bridge is still current and the renderer
                // is not released; a replaced bridge's ready callback changes nothing.
                val current = !released && bridge === created
                if (current) {
                    this.decoderSurface = decoderSurface
                    outputReady = true
                    notifyReady(decoderSurface)
                }
                val pending = pendingOutput
                // Cleared only when the marker still belongs to this attachment, leaving a newer
                // attachSurface's marker in place.
                if (pending?.epoch == epoch) pendingOutput = null
                val binding = ownerBinding
                // The output is published only if no later attach, detach or release bumped
                // surfaceEpoch and the same owner still holds the claim.
                if (current && epoch == surfaceEpoch && binding?.owner === owner) {
                    outputBinding = binding
                    presentEpoch = seq
                    if (Logger.INSTANCE.isLoggable(1))
                        Logger.debug(
                            "ManagedTextureRender",
                            "bridge ready owner=${System.identityHashCode(owner)} decoder=${System.identityHashCode(decoderSurface)}",
                        )
                    binding.onReady(decoderSurface)
                }
            }, callbacks, processor = null,
            { if (!this@ManagedTextureRender.renewing) outputBinding?.onPresented?.invoke() }, shared, { failed ->
                onOutputFailed(failed, owner, surface, release, epoch)
            },
        )
        created = b
        geometry?.let { b.setFrameGeometry(it.width, it.height, it.sarNum, it.sarDen, it.rotation) }
        b.setScaleMode(scaleMode)
        // Gives the bridge the output sequence number so it can tag presentations of this output.
        b.setAttachEpoch(seq)
        bridge = b
        markFirstFrame(b)
        if (pendingPauseEpoch != 0L) b.holdOutput(pendingPauseEpoch)
        outputReady = false
        prebuildPending = false
        bridgeFailed = false
        bridgeBroken = false
    }

    /**
     * Only the owner whose output is presented gets the decoder surface; the claimed owner gets
     * null until its output is delivered.
     */
    fun decoderSurfaceFor(owner: Any): Surface? {
        val surface = decoderSurface
        if (surface != null && !released && outputBinding?.owner === owner) return surface
        return null
    }

    /**
     * Succeeds only for the claimed owner, after a failure was reported and the bridge is either
     * closed or marked broken; otherwise returns false and changes nothing.
     */
    fun discardFailedBridge(owner: Any): Boolean {
        val bridge = bridge ?: return false
        if (released || (!bridge.isClosed() && !bridgeBroken) || !bridgeFailed || ownerBinding?.owner !== owner) return false
        // A broken bridge must be confirmed released before it is dropped; if that times out, the
        // owner is told again once the release finishes.
        if (bridgeBroken && !bridge.awaitRelease(releaseTimeoutMs ?: RELEASE_TIMEOUT_MS)) {
            Logger.warn("ManagedTextureRender", "Failed GL bridge release not confirmed; defer fallback until released")
            scheduleFailedClear(bridge)
            return false
        }
        bridgeBroken = false
        // Bumping the epoch makes in-flight callbacks for the discarded bridge publish nothing.
        surfaceEpoch = nextEpoch(surfaceEpoch)
        this.bridge = null
        decoderSurface = null
        outputReady = false
        prebuildPending = false
        queuedOutput?.let { if (it.release) it.surface.release() }
        queuedOutput = null
        ownerBinding = null
        callbacks = defaultCallbacks
        if (outputBinding?.owner === owner) outputBinding = null
        if (pendingOutput?.owner === owner) pendingOutput = null
        // Waiting runOnSurface requests are answered as unavailable, since no bridge is left to
        // serve them.
        runFallbacks()
        if (Logger.INSTANCE.isLoggable(1))
            Logger.debug("ManagedTextureRender", "discard failed bridge owner=${System.identityHashCode(owner)}")
        return true
    }

    /**
     * Chooses how a new media session uses the bridge. With no bridge, binding waits for creation;
     * with an output presented and neither flag set, the input queue is kept and only the binding
     * is deferred; with a ready surface, the input queue is renewed; during a renewal the flags
     * are saved for a second pass.
     */
    fun startMediaSession(clear: Boolean = false, force: Boolean = false) {
        if (released) return
        deferredBinding = null
        bindOnCreate = false
        val bridge = bridge
        if (bridge == null) {
            bindOnCreate = true
            return
        }
        if (bridge.isClosed() || bridgeBroken) return
        // Output presented and no clear or force requested: no renewal, and redrawPaused can later
        // use the bridge's current input epoch.
        if (outputBinding != null && !clear && !force) {
            deferredBinding = BridgeEpoch(bridge, bridge.getInputEpoch())
            return
        }
        if (outputReady) {
            bindOnCreate = true
            renewInputQueue(bridge, clear, force)
            return
        }
        if (renewing) {
            // A renewal is already running; repeat it with these flags once it completes.
            bindOnCreate = true
            if (clear) {
                pendingClear = true
                return
            }
            if (force) pendingForce = true
        } else if (prebuildPending) {
            // The prebuilt bridge is not ready yet, so record the binding with epoch 0.
            deferredBinding = BridgeEpoch(bridge, 0L)
        }
    }

    /**
     * Marks the surface not ready until onRenewReady reports back. The flags map as follows:
     * clear=false, force=false passes (false, true, true); clear=true, force=false passes (true,
     * false, true); force=true passes (clear, false, false).
     */
    private fun renewInputQueue(bridge: GlBridge, clear: Boolean, force: Boolean) {
        outputReady = false
        renewing = true
        val epoch = ++inputEpoch
        if (Logger.INSTANCE.isLoggable(1))
            Logger.debug("ManagedTextureRender", "renew input queue for new media session clear=$clear force=$force")
        bridge.renewInputQueue({ surface: Surface? -> onRenewReady(bridge, epoch, surface) }, clear, !clear && !force, !force)
    }

    /**
     * Non-null only while the bridge is open, not broken and its current surface is marked ready.
     */
    fun readyDecoderSurface(): Surface? =
        decoderSurface?.takeIf { !released && outputReady && !bridgeBroken && bridge?.isClosed() == false }

    /**
     * Returns the surface only during an input queue renewal, when readyDecoderSurface reports
     * null.
     */
    fun activeSurface(): Surface? =
        decoderSurface?.takeIf { !released && renewing && !bridgeBroken }

    /**
     * Surfaces retired by renewal still count as owned; the set holds them weakly, so being listed
     * does not keep them alive.
     */
    fun ownsDecoderSurface(surface: Surface): Boolean =
        !released && !bridgeBroken && (surface === decoderSurface || retiredSurfaces.contains(surface))

    /**
     * Calls exactly one of the two callbacks, either now or later. An open, usable bridge answers
     * at once or queues the request; a closed or broken bridge reports unavailable; with no
     * bridge, a headless one is built unless prebuilding already failed.
     */
    fun runOnSurface(
        onReady: (Surface) -> Unit,
        onUnavailable: () -> Unit,
    ) {
        if (released) { onUnavailable(); return }
        val bridge = bridge
        if (bridge != null) {
            val surface = decoderSurface
            if (!bridge.isClosed() && !bridgeBroken) {
                if (outputReady && surface != null) {
                    onReady(surface)
                    return
                }
                pendingCallbacks.add(ReadyCallbacks(onReady, onUnavailable))
                return
            }
            onUnavailable()
            return
        }
        if (prebuildFailed) {
            onUnavailable()
            return
        }
        // No bridge yet: build a detached one and deliver its surface once it is ready.
        pendingCallbacks.add(ReadyCallbacks(onReady, onUnavailable))
        prebuildBridge()
    }

    /**
     * Works only when a deferred binding was recorded for this same bridge, which
     * startMediaSession, markFirstFrame and onRenewReady do.
     */
    fun redrawPaused(owner: Any) {
        if (released || outputBinding?.owner !== owner) return
        val deferred = deferredBinding ?: return
        val bridge = bridge ?: return
        if (deferred.bridge !== bridge || bridgeBroken) return
        bridge.redrawOnFirstAttach(deferred.epoch, presentEpoch)
    }

    /**
     * Publishes an output: from here on the owner counts as presenting, and it receives the
     * current decoder surface.
     */
    private fun deliverOutput(binding: OwnerBinding, seq: Long, surface: Surface) {
        outputBinding = binding
        presentEpoch = seq
        if (Logger.INSTANCE.isLoggable(1))
            Logger.debug(
                "ManagedTextureRender",
                "output ready owner=${System.identityHashCode(binding.owner)} decoder=${System.identityHashCode(surface)}",
            )
        binding.onReady(surface)
    }
    /**
     * Drops the queued output only when it belongs to this owner, releasing its surface if it was
     * owned.
     */
    private fun cancelQueued(owner: Any): Boolean {
        val pending = queuedOutput
        if (pending?.owner === owner) {
            queuedOutput = null
            if (pending.release) pending.surface.release()
            return true
        }
        return false
    }

    // Keeps the output until the unconfirmed bridge release finishes, then rebuilds for it.
    private fun queueOutput(bridge: GlBridge, pending: PendingOutput) {
        // A replaced queued output is released unless it is the same surface being queued again.
        queuedOutput?.let { if (it.release && it.surface !== pending.surface) it.surface.release() }
        queuedOutput = pending
        // Runs after the bridge finishes its release work, then moves to the main looper before
        // touching this class's state.
        bridge.runOrQueue {
            mainHandler.post {
                // Still the same bridge: clear all its state, then rebuild for the queued output
                // if that owner still holds the claim at the same epoch.
                if (!released && this.bridge === bridge) {
                    this.bridge = null
                    decoderSurface = null
                    outputReady = false
                    prebuildPending = false
                    bridgeBroken = false
                    bridgeFailed = false
                    outputBinding = null
                    pendingOutput = null
                    val queued = queuedOutput
                    if (queued != null) {
                        queuedOutput = null
                        if (ownerBinding?.owner === queued.owner && queued.epoch == surfaceEpoch) {
                            createBridge(queued.owner, queued.surface, queued.release, queued.epoch, queued.seq)
                            return@post
                        }
                        if (queued.release) queued.surface.release()
                    }
                } else if (queuedOutput === pending) {
                    queuedOutput = null
                    if (pending.release) pending.surface.release()
                }
            }
        }
    }
    /**
     * Moves an existing bridge onto a new output surface; the outcome is settled in the
     * attachSurface callback.
     */
    private fun replaceOutput(
        b: GlBridge,
        owner: Any,
        surface: Surface,
        release: Boolean,
        epoch: Long,
        seq: Long,
    ) {
        if (Logger.INSTANCE.isLoggable(1))
            Logger.debug("ManagedTextureRender", "replace output owner=${System.identityHashCode(owner)} decoder=${System.identityHashCode(decoderSurface)}")
        pendingOutput = OutputHolder(owner, epoch)
        // Publish output identity only after the bridge accepts this target epoch.
        b.attachSurface(surface, seq) { ok ->
                if (release) surface.release()
                // Read in the callback rather than at call time, because claims and the decoder
                // surface may have changed while the bridge worked.
                val binding = ownerBinding
                val current = decoderSurface
                // Accepted while the bridge is broken or has no decoder surface: there is nothing
                // to publish, and the pending marker is left in place.
                val migratedGeneration = !released && ok && epoch == surfaceEpoch &&
                    binding?.owner === owner && (bridgeBroken || current == null)
                if (migratedGeneration) {
                    return@attachSurface
                }
                // Rejected because the bridge is closing but not yet released: the marker stays
                // until the release finishes, and is then cleared on the main looper if it is
                // unchanged.
                if (!ok && b.isClosed() && !b.isReleased()) {
                    val parked = pendingOutput
                    if (parked?.epoch == epoch) {
                        // Keep the pending output marked until the bridge has finished releasing.
                        b.runOrQueue {
                            mainHandler.post {
                                val current = pendingOutput
                                if (current?.epoch == epoch) pendingOutput = null
                            }
                        }
                        return@attachSurface
                    }
                }
                if (!released && epoch == surfaceEpoch && binding?.owner === owner && ok && current != null) {
                    // Accepted while the surface is being renewed: the delivery is parked in
                    // deferredOutput and made by onRenewReady.
                    if (!outputReady) {
                        deferredOutput = DeferredOutput(binding, epoch, seq)
                        return@attachSurface
                    }
                    val parked = pendingOutput
                    if (parked?.epoch == epoch) pendingOutput = null
                    deliverOutput(binding, seq, current)
                    return@attachSurface
                }
                // Any other outcome, such as a stale epoch, a changed owner or a failure, clears
                // this attachment's marker without publishing.
                val parked = pendingOutput
                if (parked?.epoch == epoch) pendingOutput = null
                if (!released && !ok && epoch == surfaceEpoch) {
                    Logger.warn("ManagedTextureRender", "Managed TextureView output migration failed")
                }
            }
    }

    /**
     * Returns false only when releaseSurfaceSync reports failure; other owners, and owners with
     * nothing presented or pending, get true.
     */
    fun detachOwner(owner: Any): Boolean {
        if (released) return true
        if (ownerBinding?.owner === owner) {
            if (cancelQueued(owner)) {
                surfaceEpoch = nextEpoch(surfaceEpoch)
                return true
            }
            val pendingOwned = pendingOutput?.owner === owner
            // The owner has a claim but no output presented or pending, so there is nothing to
            // detach.
            if (outputBinding?.owner !== owner && !pendingOwned) return true
            surfaceEpoch = nextEpoch(surfaceEpoch)
            outputBinding = null
            pendingOutput = null
            return bridge?.releaseSurfaceSync() ?: true
        }
        return true
    }

    /**
     * Drops this owner's claim and restores the default callbacks. It returns true early when
     * another owner holds the claim, leaving that owner's output alone.
     */
    fun releaseOwner(owner: Any, onFailure: (() -> Unit)? = null): Boolean {
        if (ownerBinding?.owner === owner) {
            ownerBinding = null
            rebindDefaults()
        }
        if (cancelQueued(owner)) {
            surfaceEpoch = nextEpoch(surfaceEpoch)
            return true
        }
        // A pending attachment counts as this owner's only when no claim remains.
        val pendingOwned = pendingOutput?.owner === owner && ownerBinding == null
        if ((outputBinding?.owner !== owner && !pendingOwned) || ownerBinding != null) return true
        if (pendingOwned) {
            pendingOutput = null
            surfaceEpoch = nextEpoch(surfaceEpoch)
        }
        outputBinding = null
        val bridge = bridge ?: return true
        val published = bridge.releaseSurfaceSync()
        // When the synchronous release fails, an asynchronous one is tried, and onFailure runs
        // only if that also fails to detach.
        if (!published && onFailure != null) {
            bridge.releaseSurface { detached: Boolean ->
                if (!detached) onFailure()
            }
        }
        return published
    }

    /**
     * Acts only for the pause epoch that is currently pending, so a late clear for an older pause
     * has no effect.
     */
    fun clearRedrawEpoch(epoch: Long) {
        if (released || pendingPauseEpoch != epoch) return
        pendingPauseEpoch = 0L
        bridge?.discardHeldFrame(epoch)
    }

    /**
     * Returns the flag and resets it, so each redraw request is reported once.
     */
    fun consumeRedraw(): Boolean = redrawPending.also { redrawPending = false }

    /**
     * The acknowledged pause frees the held frame, and a redraw is flagged only when the bridge is
     * still open and not broken.
     */
    fun onPauseAck(epoch: Long) {
        if (released || pendingPauseEpoch != epoch) return
        pendingPauseEpoch = 0L
        bridge?.run {
            releaseHold(epoch)
            if (!isClosed() && !bridgeBroken)
                redrawPending = true
        }
    }

    /**
     * The new defaults take effect now only if no owner has a claim; otherwise rebindDefaults
     * applies them when the claim is released.
     */
    fun setCallbacks(value: PlayerCallbacks?, observers: LifecycleCallback?) {
        if (released) return
        defaultCallbacks = value
        if (ownerBinding == null) attachObservers(value, observers)
    }

    private fun rebindDefaults() {
        if (ownerBinding == null) attachObservers(defaultCallbacks, null)
    }

    /**
     * For example, with surfaceEpoch 3 and outputSeq 7, this output gets epoch 4 and seq 8, which
     * invalidates any older queued or in-flight output.
     */
    fun attachSurface(
        owner: Any,
        surface: Surface,
        release: Boolean = true,
    ) {
        val binding = ownerBinding
        if (released || binding?.owner !== owner) {
            if (release) surface.release()
            return
        }
        val epoch = nextEpoch(surfaceEpoch)
        surfaceEpoch = epoch
        val seq = outputSeq + 1
        outputSeq = seq
        // A broken bridge must be released before a new one is built for this output.
        var b = bridge
        // If a broken bridge cannot be confirmed released in time, the output is queued and
        // rebuilt for once the release completes.
        if (b != null && bridgeBroken) {
            if (!releaseBridge(b)) { queueOutput(b, PendingOutput(owner, surface, release, epoch, seq)); return }
            b = null
        }
        // No bridge means a bridge is built for this output; a prebuilt bridge that is not ready
        // gets the output queued; otherwise the output is migrated onto the existing bridge.
        if (b == null) createBridge(owner, surface, release, epoch, seq)
        else if (prebuildPending && !outputReady) {
            // The prebuilt bridge is not ready yet; its ready callback drains this output.
            queuedOutput?.let { if (it.release && it.surface !== surface) it.surface.release() }
            // Only the newest output is kept. The replaced one's surface was freed just above if
            // this class owned it and it is not the surface being queued now.
            queuedOutput = PendingOutput(owner, surface, release, epoch, seq)
            if (Logger.INSTANCE.isLoggable(1))
                Logger.debug("ManagedTextureRender", "queue output owner=${System.identityHashCode(owner)} until prebuilt bridge ready")
        }
        else replaceOutput(b, owner, surface, release, epoch, seq)
    }

    /**
     * Consumes one bindOnCreate request; epoch 0 marks a bridge that has not yet reported an input
     * epoch.
     */
    private fun markFirstFrame(bridge: GlBridge) {
        if (!bindOnCreate) return
        bindOnCreate = false
        deferredBinding = BridgeEpoch(bridge, 0)
    }

    /**
     * The same owner gate as captureBitmap, but the capture does not block the caller.
     */
    fun captureAsync(owner: Any, onBitmap: (Bitmap?) -> Unit): Boolean {
        if (released || (ownerBinding?.owner !== owner && outputBinding?.owner !== owner)) return false
        return bridge?.captureBitmapAsync(onBitmap) ?: false
    }

    /**
     * Skipped while the bridge is closed or broken, so no flush is scheduled on a bridge that
     * cannot run it.
     */
    fun flushDeferred() {
        if (!released && !bridgeBroken) bridge?.takeUnless { it.isClosed() }?.scheduleDeferredFlush()
    }
    fun requestFlush(defer: Boolean = false) {
        if (!released) bridge?.endDeferredFlush(defer)
    }
    /**
     * Zero is rejected because it means no pause is pending; the epoch is also stored for bridges
     * built later.
     */
    fun setPauseEpoch(epoch: Long) {
        if (released || epoch == 0L) return
        pendingPauseEpoch = epoch
        bridge?.takeUnless { it.isClosed() }?.holdOutput(epoch)
    }

    /**
     * Non-positive sizes are ignored, so the last valid geometry stays in use.
     */
    fun setMaxGeometry(width: Int, height: Int, sarNum: Int, sarDen: Int, rotation: Int) {
        if (released || width <= 0 || height <= 0) return
        geometry = VideoGeometry(width, height, sarNum, sarDen, rotation)
        bridge?.setFrameGeometry(width, height, sarNum, sarDen, rotation)
    }
    fun setScaleMode(value: ScaleSupport.ScaleMode) {
        if (released) return
        scaleMode = value; bridge?.setScaleMode(value)
    }

    /**
     * Skipped only when the callbacks are unchanged and no observers are given; a closed or broken
     * bridge keeps only the field update.
     */
    private fun attachObservers(value: PlayerCallbacks?, observers: LifecycleCallback?) {
        if (callbacks === value && observers == null) return
        callbacks = value
        val current = bridge
        if (current != null && !current.isClosed() && !bridgeBroken)
            current.attachFrameObservers(value, observers)
    }

    /**
     * Runs at most once. It bumps surfaceEpoch and clears every binding, so later callbacks from
     * the bridge are ignored; if the bridge release is not confirmed, this only logs a warning and
     * still drops the reference.
     */
    fun release() {
        if (released) return
        released = true
        surfaceEpoch = nextEpoch(surfaceEpoch)
        ownerBinding = null
        outputBinding = null
        pendingOutput = null
        pendingCallbacks.clear()
        renewing = false
        pendingClear = false
        retiredSurfaces.clear()
        deferredOutput = null
        queuedOutput?.let { if (it.release) it.surface.release() }
        queuedOutput = null
        decoderSurface = null
        outputReady = false
        callbacks = null
        defaultCallbacks = null
        deferredBinding = null
        bindOnCreate = false
        val b = bridge
        if (b != null && !b.awaitRelease()) {
            Logger.warn("ManagedTextureRender", "GL bridge release timed out; output Surface must remain quarantined")
        }
        bridge = null
    }

    /**
     * On timeout the broken bridge is kept so a later attempt can wait again; on success all
     * per-bridge state is reset.
     */
    private fun releaseBridge(bridge: GlBridge): Boolean {
        if (!bridge.awaitRelease(releaseTimeoutMs ?: RELEASE_TIMEOUT_MS)) {
            Logger.warn("ManagedTextureRender", "Failed GL bridge release not confirmed; keep it until released")
            return false
        }
        this.bridge = null
        decoderSurface = null
        outputReady = false
        prebuildPending = false
        bridgeBroken = false
        bridgeFailed = false
        outputBinding = null; pendingOutput = null
        return true
    }

    /**
     * Keeps the bridge reference but marks it broken; waiting requests are answered as unavailable
     * before the owner is told the bridge failed.
     */
    private fun onRenewFailed(bridge: GlBridge) {
        Logger.warn("ManagedTextureRender", "Input queue renewal failed; treat bridge as failed")
        bindOnCreate = false
        bridgeBroken = true
        outputReady = false
        decoderSurface = null
        deferredOutput = null
        queuedOutput?.let { if (it.release) it.surface.release() }
        queuedOutput = null
        runFallbacks()
        bridgeFailed = true
        ownerBinding?.onBridgeFailed?.invoke()
    }

    /**
     * Ignored if a different bridge has since become current. While prebuildFailed stays set,
     * runOnSurface with no bridge reports unavailable.
     */
    private fun onPrebuildFailed(bridge: GlBridge) {
        if (released || this.bridge !== bridge) return
        Logger.warn("ManagedTextureRender", "Prebuilt GL bridge failed; fall back to output-bound bridge")
        this.bridge = null
        decoderSurface = null
        outputReady = false
        prebuildPending = false
        prebuildFailed = true
        runFallbacks()
        val pending = queuedOutput
        if (pending != null) {
            queuedOutput = null
            val binding = ownerBinding
            // A queued output is rebuilt with an output-bound bridge only if its owner still holds
            // the claim at the same epoch; otherwise its owned surface is released.
            if (binding?.owner === pending.owner && pending.epoch == surfaceEpoch) {
                createBridge(pending.owner, pending.surface, pending.release, pending.epoch, pending.seq)
                return
            }
            if (pending.release) pending.surface.release()
        }
    }

    private class ReadyCallbacks(
        val onReady: (Surface) -> Unit,
        val onUnavailable: () -> Unit,
    )

    /**
     * Publishes the headless bridge's decoder surface to waiting requests, then migrates any
     * output queued while it was being built.
     */
    private fun onPrebuildReady(bridge: GlBridge, decoderSurface: Surface) {
        if (released || this.bridge !== bridge) return
        this.decoderSurface = decoderSurface
        outputReady = true
        if (Logger.INSTANCE.isLoggable(1))
            Logger.debug("ManagedTextureRender", "prebuilt bridge ready decoder=${System.identityHashCode(decoderSurface)}")
        notifyReady(decoderSurface)
        drainOutput(bridge)
    }

    /**
     * The queued output is migrated only if its owner still holds the claim at the same epoch;
     * otherwise its owned surface is released.
     */
    private fun drainOutput(bridge: GlBridge) {
        queuedOutput?.let { queued ->
            queuedOutput = null
            val binding = ownerBinding
            if (binding?.owner === queued.owner && queued.epoch == surfaceEpoch)
                replaceOutput(bridge, queued.owner, queued.surface, queued.release, queued.epoch, queued.seq)
            else if (queued.release) queued.surface.release()
        }
    }

    /**
     * Results from a replaced bridge or an older renewal are dropped. A null surface means the
     * renewal failed, and the saved flags are discarded with it.
     */
    private fun onRenewReady(bridge: GlBridge, epoch: Long, decoderSurface: Surface?) {
        if (released || this.bridge !== bridge || epoch != inputEpoch) return
        renewing = false
        if (decoderSurface == null) {
            pendingClear = false; pendingForce = false; onRenewFailed(bridge); return
        }
        // The replaced surface is remembered so ownsDecoderSurface still recognises it.
        this.decoderSurface?.let { if (it !== decoderSurface) retiredSurfaces.add(it) }
        this.decoderSurface = decoderSurface
        // A saved clear request takes priority over force and repeats the renewal as clear=true,
        // force=true; the surface stays not ready until that renewal completes.
        if (pendingClear) {
            // A renewal was requested while this one ran; run it now with the saved flags.
            pendingClear = false; pendingForce = false
            renewInputQueue(bridge, true, true)
            return
        }
        if (pendingForce) {
            pendingForce = false
            renewInputQueue(bridge, false, true)
            return
        }
        outputReady = true
        if (bindOnCreate) {
            bindOnCreate = false
            deferredBinding = BridgeEpoch(bridge, bridge.getInputEpoch())
        }
        notifyReady(decoderSurface)
        val deferred = deferredOutput
        deferredOutput = null
        // A deferred delivery is made only if no later attach bumped the epoch and the same
        // binding instance still holds the claim.
        if (deferred != null && deferred.epoch == surfaceEpoch && ownerBinding === deferred.binding) {
            val parked = pendingOutput
            if (parked?.epoch == deferred.epoch) pendingOutput = null
            deliverOutput(deferred.binding, deferred.presentEpoch, decoderSurface)
        }
        drainOutput(bridge)
    }

    /**
     * An owned surface is released even when this bridge is stale, so the surface is freed either
     * way.
     */
    private fun onOutputFailed(bridge: GlBridge, owner: Any, surface: Surface, release: Boolean, epoch: Long) {
        if (release) surface.release()
        val pending = pendingOutput
        if (pending?.epoch == epoch) pendingOutput = null
        if (released || this.bridge !== bridge) return
        runFallbacks()
        this.bridgeFailed = true
        ownerBinding?.onBridgeFailed?.invoke()
    }

    /**
     * Works on a copy, so a callback that calls runOnSurface again adds to a fresh list and is not
     * answered in this pass.
     */
    private fun runFallbacks() {
        if (pendingCallbacks.isNotEmpty()) {
            val requests = pendingCallbacks.toList()
            pendingCallbacks.clear()
            for (request in requests) {
                request.onUnavailable()
            }
        }
    }

    /**
     * Uses the same copy-then-clear step as runFallbacks, so each waiting request is answered
     * once.
     */
    private fun notifyReady(surface: Surface) {
        if (pendingCallbacks.isNotEmpty()) {
            val requests = pendingCallbacks.toList()
            pendingCallbacks.clear()
            for (request in requests) {
                request.onReady(surface)
            }
        }
    }

    /**
     * Once the broken bridge finishes releasing, the owner is told again on the main looper, so it
     * can retry discardFailedBridge.
     */
    private fun scheduleFailedClear(bridge: GlBridge) {
        bridge.runOrQueue { mainHandler.post { if (!released && this.bridge === bridge) ownerBinding?.onBridgeFailed?.invoke() } }
    }
}
