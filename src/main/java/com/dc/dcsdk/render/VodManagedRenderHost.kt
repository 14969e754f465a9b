/*
 * Hosts a content view with an ImageView overlay above it that can show a still bitmap of the
 * content, captured from a TextureView directly or from a SurfaceView through PixelCopy. Each
 * capture request is stamped with a capture id, content epoch and render generation, and a result
 * is kept only if all three still match when it arrives. The host owns the bitmap it shows:
 * replacing, clearing or releasing recycles the old one, and transferBitmapTo hands it to another
 * host without copying.
 */
package com.dc.dcsdk.render

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.PixelCopy
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import kotlin.math.max

internal class VodManagedRenderHost(
    private val contentView: View,
) : FrameLayout(contentView.context) {
    /**
     * Delivers PixelCopy results, the deferred detach in release and delayed actions on the main
     * thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Added after the content view, so it draws over it; hidden until a snapshot should cover the
     * content.
     */
    private val snapshotView = ImageView(contentView.context).apply {
        setBackgroundColor(Color.BLACK)
        scaleType = ImageView.ScaleType.FIT_XY
        visibility = View.GONE
    }
    private val bitmapLock = Any()

    private var contentEpoch = 0L
    private var renderGeneration = 0L
    private var captureId = 0L
    private var frameBitmap: Bitmap? = null
    private var pendingRequest: CaptureRequest? = null
    private var released = false
    /**
     * Set only while an asynchronous PixelCopy is in flight; TextureView captures finish
     * synchronously and never set it.
     */
    private var copyPending = false

    init {
        val contentParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT,
            Gravity.CENTER,
        )
        addView(contentView, contentParams)
        addView(
            snapshotView,
            LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT,
            ),
        )
    }

    fun setFrameBitmap(bitmap: Bitmap?) {
        val previous = synchronized(bitmapLock) {
            // Returning early for the same instance keeps the shown bitmap from being recycled by
            // its own replacement.
            if (frameBitmap === bitmap) {
                return
            }
            val old = frameBitmap
            frameBitmap = bitmap
            old
        }
        // The ImageView is pointed at the new bitmap before the old one is recycled, so it never
        // draws a recycled bitmap.
        snapshotView.setImageBitmap(bitmap)
        previous?.takeIf { !it.isRecycled }?.recycle()
    }

    fun showBitmap(bitmap: Bitmap) {
        // The caller hands over ownership, so a released host recycles the bitmap rather than
        // leaking it.
        if (released) {
            bitmap.recycle()
            return
        }
        setFrameBitmap(bitmap)
        syncOverlayLayout()
        snapshotView.visibility = View.VISIBLE
    }

    fun requestCapture(contentView: View, keepVisible: Boolean?) {
        if (released) return
        // Taking a fresh id makes any earlier request stale: if A is still copying when B arrives,
        // A's result is recycled on completion and B starts next.
        val request = CaptureRequest(
            id = nextCaptureId(),
            contentEpoch = contentEpoch,
            renderGeneration = renderGeneration,
            contentView = contentView,
            keepVisible = keepVisible,
        )
        // Only one PixelCopy runs at a time; the latest request waits for it.
        if (copyPending) {
            pendingRequest = request
            return
        }
        startCapture(request)
    }

    fun clearSnapshot() {
        if (released) return
        cancelPendingCapture()
        setFrameBitmap(null)
        snapshotView.visibility = View.GONE
    }

    fun showSnapshotIfPresent() {
        if (released) return
        if (frameBitmap != null) {
            syncOverlayLayout()
            snapshotView.visibility = View.VISIBLE
        }
    }

    fun hideOverlay() {
        if (released) return
        snapshotView.visibility = View.GONE
    }

    fun updateContentIds(newEpoch: Long, newGeneration: Long) {
        if (released) return
        // A new epoch means different content, so the old snapshot is dropped; a new generation
        // only cancels captures and keeps the current snapshot.
        if (contentEpoch != newEpoch) {
            contentEpoch = newEpoch
            cancelPendingCapture()
            setFrameBitmap(null)
            snapshotView.visibility = View.GONE
        }
        if (renderGeneration != newGeneration) {
            renderGeneration = newGeneration
            cancelPendingCapture()
        }
    }

    fun transferBitmapTo(target: VodManagedRenderHost): Boolean {
        // Hosts at different content epochs refuse the transfer, so a snapshot never appears over
        // unrelated content.
        if (released || target.released || target === this || contentEpoch != target.contentEpoch) {
            return false
        }
        cancelPendingCapture()
        val moved = synchronized(bitmapLock) {
            val current = frameBitmap ?: return false
            frameBitmap = null
            current
        }
        snapshotView.setImageBitmap(null)
        snapshotView.visibility = View.GONE
        // Ownership moves to the target without copying; this host no longer references the
        // bitmap.
        target.showBitmap(moved)
        return true
    }

    /**
     * Returns an immutable ARGB_8888 copy taken under the lock, or null when released, empty,
     * recycled, or when copying throws.
     */
    fun copyCurrentBitmap(): Bitmap? = synchronized(bitmapLock) {
        if (released) return null
        val current = frameBitmap ?: return@synchronized null
        if (current.isRecycled) return@synchronized null
        runCatching { current.copy(Bitmap.Config.ARGB_8888, false) }.getOrNull()
    }

    /**
     * A released host runs the action at once; otherwise the host releases itself after the delay
     * and then runs the action, with negative delays treated as zero.
     */
    fun runAfterDelay(delayMs: Long, action: () -> Unit) {
        if (released) {
            action()
            return
        }
        mainHandler.postDelayed({
            release()
            action()
        }, delayMs.coerceAtLeast(0L))
    }

    fun release() {
        if (released) return
        released = true
        cancelPendingCapture()
        setFrameBitmap(null)
        snapshotView.visibility = View.GONE
        // The parent is read now, and the view is detached later on the main looper only if it
        // still belongs to that same parent.
        val parentGroup = parent as? ViewGroup
        mainHandler.post {
            if (parentGroup != null && parent === parentGroup) {
                parentGroup.removeView(this@VodManagedRenderHost)
            }
            removeAllViews()
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        syncOverlayLayout()
    }

    private fun startCapture(request: CaptureRequest) {
        if (!isCurrent(request)) return
        val size = computeCaptureSize(request.contentView) ?: return
        val (width, height) = size
        // Views without a size were already rejected; view types other than TextureView and
        // SurfaceView fall through with no effect.
        when (val target = request.contentView) {
            is TextureView -> {
                val captured = runCatching { target.getBitmap(width, height) }.getOrNull()
                onCaptureFinished(request, captured)
            }

            is SurfaceView -> {
                // A failed allocation returns before copyPending is set, so no callback is awaited
                // and later requests start directly.
                val bitmap = runCatching {
                    Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                }.getOrNull() ?: return
                copyPending = true
                try {
                    // The listener runs on mainHandler; a failed copy recycles the unused bitmap
                    // and still reports completion so the queued request can run.
                    PixelCopy.request(target, bitmap, { result ->
                        if (result == PixelCopy.SUCCESS) {
                            onCaptureFinished(request, bitmap)
                        } else {
                            bitmap.recycle()
                            onCaptureFinished(request, null)
                        }
                    }, mainHandler)
                } catch (e: IllegalArgumentException) {
                    bitmap.recycle()
                    onCaptureFinished(request, null)
                }
            }
        }
    }

    private fun onCaptureFinished(request: CaptureRequest, bitmap: Bitmap?) {
        copyPending = false
        if (bitmap != null && isCurrent(request)) {
            setFrameBitmap(bitmap)
            syncOverlayLayout()
            // A null keepVisible stores the snapshot without changing whether the overlay is
            // shown.
            request.keepVisible?.let { snapshotView.visibility = if (it) View.VISIBLE else View.GONE }
        } else {
            bitmap?.recycle()
        }

        val next = pendingRequest
        pendingRequest = null
        if (next != null && isCurrent(next)) {
            startCapture(next)
        }
    }

    // Mirrors the content view's geometry and transform onto the snapshot overlay.
    private fun syncOverlayLayout() {
        if (released || contentView.width <= 0 || contentView.height <= 0) return
        snapshotView.layout(contentView.left, contentView.top, contentView.right, contentView.bottom)
        snapshotView.translationX = contentView.translationX
        snapshotView.translationY = contentView.translationY
        snapshotView.translationZ = contentView.translationZ
        snapshotView.rotation = contentView.rotation
        snapshotView.rotationX = contentView.rotationX
        snapshotView.rotationY = contentView.rotationY
        snapshotView.scaleX = contentView.scaleX
        snapshotView.scaleY = contentView.scaleY
        snapshotView.pivotX = contentView.pivotX
        snapshotView.pivotY = contentView.pivotY
        snapshotView.cameraDistance = contentView.cameraDistance
        snapshotView.alpha = contentView.alpha
        snapshotView.elevation = contentView.elevation
        snapshotView.clipBounds = contentView.clipBounds?.let { Rect(it) }
        snapshotView.clipToOutline = contentView.clipToOutline
        snapshotView.outlineProvider = contentView.outlineProvider
        snapshotView.layoutDirection = contentView.layoutDirection
    }

    // Wraps back to 1 instead of overflowing.
    private fun nextCaptureId(): Long {
        captureId = if (captureId == Long.MAX_VALUE) 1L else captureId + 1L
        return captureId
    }

    private fun cancelPendingCapture() {
        // Advancing the id invalidates every request stamped earlier, including a PixelCopy still
        // in flight, whose bitmap is recycled when it lands.
        nextCaptureId()
        pendingRequest = null
    }

    private fun isCurrent(request: CaptureRequest): Boolean =
        !released &&
            request.id == captureId &&
            request.contentEpoch == contentEpoch &&
            request.renderGeneration == renderGeneration

    /**
     * Scales down so the longer edge is at most 1280 with aspect ratio kept and each edge at least
     * 1: 1920x1080 gives scale 0.6667 and 1280x720, while 800x600 is returned unchanged.
     */
    private fun computeCaptureSize(contentView: View): Pair<Int, Int>? {
        val width = contentView.width
        val height = contentView.height
        if (width <= 0 || height <= 0) return null
        val maxEdge = max(width, height)
        if (maxEdge <= CAPTURE_MAX_EDGE_PX) return width to height
        val scale = CAPTURE_MAX_EDGE_PX.toFloat() / maxEdge.toFloat()
        return max(1, (width * scale).toInt()) to max(1, (height * scale).toInt())
    }

    private data class CaptureRequest(
        val id: Long,
        val contentEpoch: Long,
        val renderGeneration: Long,
        val contentView: View,
        val keepVisible: Boolean?,
    )

    private companion object {
        const val CAPTURE_MAX_EDGE_PX = 1280
    }
}
