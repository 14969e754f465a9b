/*
 * Shows a content view, with an optional pending view, and keeps an overlay container above them
 * that shows either a live texture frame or a still bitmap. Frames arrive in two ways. showTexture
 * draws a FrameSnapshot and later turns it into a bitmap through renderFrame, and captureFrame
 * copies pixels out of the content view. Both paths end in showBitmap. A generation counter is
 * raised by each frame request, clear and invalidate, and an async result is shown only if its
 * generation still matches; otherwise it is recycled. cachedFrame, lastFrameTimeMs and frameToken
 * change only inside synchronized(lock), and the replaced frame is closed after the lock is
 * released.
 */
package com.dc.dcsdk

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.PixelCopy
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import com.dc.dcsdk.render.FrameSnapshot
import com.dc.dcsdk.render.RetainedTextureView
import com.dc.dcsdk.render.ScaleSupport
import app.render.OnceCloser
import app.render.PresentState
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

internal class DCLiveRenderHost(context: Context) : FrameLayout(context) {
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Guards cachedFrame, lastFrameTimeMs and frameToken, so a swap and the reads of those three
     * fields happen together.
     */
    private val lock = Any()

    private var contentView: View? = null

    private var pendingView: View? = null

    /**
     * The bitmap imageView currently shows, wrapped so that Bitmap::recycle runs once when
     * showTexture, clearFrame or showBitmap closes it.
     */
    private var cachedFrame: OnceCloser<Bitmap>? = null

    /**
     * elapsedRealtime of the last showBitmap; clearFrame resets it to 0.
     */
    private var lastFrameTimeMs: Long = 0L

    private var frameToken: Long = 0L

    /**
     * Each async result captures this value when it starts and is dropped if the value has moved
     * on by the time it returns.
     */
    private var generation: Long = 0L

    private val imageView = ImageView(context).apply {
        setBackgroundColor(Color.BLACK)
        // FIT_XY matches what updateScaleType picks for the initial PRESENTED state.
        scaleType = ImageView.ScaleType.FIT_XY
        visibility = View.GONE
    }

    private val textureView = RetainedTextureView(context).apply {
        visibility = View.GONE
    }

    /**
     * textureView is added after imageView, so it draws on top when both are visible.
     */
    private val container = FrameLayout(context).apply {
        visibility = View.GONE
        addView(imageView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(textureView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    private var scaleMode: ScaleSupport.ScaleMode = ScaleSupport.ScaleMode.FIT

    private var presentState: PresentState = PresentState.PRESENTED

    /**
     * Adds the view alongside contentView without replacing it, moving it out of any other parent
     * first, and removes a different earlier pending view at once.
     */
    fun attachPendingView(view: View, params: ViewGroup.LayoutParams) {
        pendingView?.let { old ->
            if (old !== view) removeView(old)
        }
        if (view.parent !== this) {
            val parent = view.parent as? ViewGroup
            if (parent !== this) {
                parent?.removeView(view)
            }
            if (view.parent !== this) {
                addView(view, params)
            }
        }
        pendingView = view
        container.bringToFront()
    }

    /**
     * Only the current pending view can be promoted. The old content view is removed later through
     * postRemoveView, which checks again that it was not reattached in the meantime.
     */
    fun promotePendingView(view: View) {
        if (pendingView !== view) return
        val old = contentView.takeIf { it !== view }
        contentView = view
        pendingView = null
        container.bringToFront()
        old?.let(::postRemoveView)
    }

    /**
     * Ignored unless the view is still the pending one; removal is deferred the same way as in
     * promotePendingView.
     */
    fun clearPendingView(view: View) {
        if (pendingView !== view) return
        pendingView = null
        container.bringToFront()
        postRemoveView(view)
    }

    /**
     * Replaces both pending and content views at once. The overlay container is added on the first
     * call and only brought to the front after that.
     */
    fun attachContentView(view: View, params: ViewGroup.LayoutParams) {
        pendingView?.let { old ->
            if (old !== view) removeView(old)
        }
        pendingView = null
        contentView?.let { old ->
            if (old !== view) removeView(old)
        }
        if (view.parent !== this) {
            val parent = view.parent as? ViewGroup
            if (parent !== this) {
                parent?.removeView(view)
            }
            if (view.parent !== this) {
                addView(view, params)
            }
        }
        contentView = view
        if (container.parent !== this) {
            addView(container, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        } else {
            container.bringToFront()
        }
    }

    fun setDisplayScaleMode(scaleMode: ScaleSupport.ScaleMode) {
        // Calls from other threads repost themselves to the main looper, so the texture and image
        // views are changed only there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post { setDisplayScaleMode(scaleMode) }
            return
        }
        if (this.scaleMode == scaleMode) return
        this.scaleMode = scaleMode
        textureView.setScaleMode(scaleMode)
        updateScaleType()
    }

    fun showTexture(frame: FrameSnapshot, frameToken: Long) {
        // Raising generation here drops any capture or render still in flight for an older frame.
        generation += 1L
        val frameGeneration = generation
        val saved = synchronized(lock) {
            cachedFrame.also { cachedFrame = null }
        }
        // The drawable is cleared before the cached bitmap is closed, so imageView never holds a
        // recycled bitmap.
        imageView.setImageDrawable(null)
        saved?.close()
        imageView.visibility = View.GONE
        textureView.visibility = View.VISIBLE
        container.visibility = View.VISIBLE
        syncOverlayToContent()
        // The processed frame is turned into a bitmap under this call's generation.
        textureView.showFrame(frame) { processed ->
            renderFrame(frameGeneration, frameToken, processed)
        }
    }

    /**
     * The predicate runs on the next animation frame, so the caller decides whether to hide based
     * on state at that moment, not at posting time.
     */
    fun postHide(predicate: () -> Boolean) {
        postOnAnimation {
            if (predicate()) {
                textureView.releaseFrame()
                container.visibility = View.GONE
            }
        }
    }

    fun captureFrame(frameToken: Long, completion: (Boolean) -> Unit) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post { captureFrame(frameToken, completion) }
            return
        }
        val sourceView = contentView
        if (sourceView == null) {
            completion(false)
            return
        }
        val sourceWidth = sourceView.width
        val sourceHeight = sourceView.height
        if (sourceWidth <= 0 || sourceHeight <= 0) {
            completion(false)
            return
        }
        // For example, a 1920x1080 source gives a 1280x720 bitmap.
        val (targetWidth, targetHeight) = captureSize(sourceWidth, sourceHeight)
        val bitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888)
        // Taking a new generation makes any earlier capture or texture render stale.
        val frameGeneration = generation + 1L
        generation = frameGeneration
        var settled = false
        var timeout: Runnable? = null
        // Settles exactly once: a late PixelCopy answer after the timeout, or the reverse, is
        // ignored. A bitmap that is not shown is recycled here.
        fun finish(success: Boolean) {
            if (settled) return
            settled = true
            timeout?.let(mainHandler::removeCallbacks)
            if (frameGeneration == generation && success) {
                showBitmap(bitmap, frameToken, PresentState.PRESENTED)
                completion(true)
            } else {
                if (!bitmap.isRecycled) bitmap.recycle()
                completion(false)
            }
        }
        when (sourceView) {
            is TextureView -> {
                // TextureView.getBitmap fills the bitmap synchronously, so finish runs before
                // captureFrame returns.
                runCatching { sourceView.getBitmap(bitmap) }
                    .onSuccess { finish(true) }
                    .onFailure { finish(false) }
            }

            is SurfaceView -> {
                // Give up if PixelCopy has not answered within 100 ms.
                timeout = Runnable { finish(false) }.also {
                    mainHandler.postDelayed(it, 100L)
                }
                runCatching {
                    // The listener is delivered on mainHandler, so finish always runs on the main
                    // thread, like the timeout.
                    PixelCopy.request(sourceView, bitmap, PixelCopy.OnPixelCopyFinishedListener { result ->
                        finish(result == PixelCopy.SUCCESS)
                    }, mainHandler)
                }.onFailure { finish(false) }
            }

            else -> finish(false)
        }
    }

    fun clearFrame() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post { clearFrame() }
            return
        }
        // Raising generation drops results still pending. Views are hidden before the cached
        // bitmap is released, and the bitmap is closed outside the lock.
        generation += 1L
        textureView.releaseFrame()
        imageView.setImageDrawable(null)
        container.visibility = View.GONE
        val saved = synchronized(lock) {
            cachedFrame.also {
                cachedFrame = null
                lastFrameTimeMs = 0L
                frameToken = 0L
            }
        }
        saved?.close()
    }

    // Drops pending captures and texture frames; optionally hides the overlay too.
    fun invalidateFrames(hideOverlay: Boolean) {
        // Unlike clearFrame, this keeps the cached bitmap and imageView contents.
        generation += 1L
        if (hideOverlay) {
            textureView.releaseFrame()
            container.visibility = View.GONE
        }
    }

    /**
     * Only forgets the view references; the views stay attached as children of this host.
     */
    fun clearViews() {
        clearFrame()
        contentView = null
        pendingView = null
    }

    private fun renderFrame(
        frameGeneration: Long,
        frameToken: Long,
        frame: FrameSnapshot,
    ) {
        // The bitmap may come back later. It is posted to the main thread and shown only if no
        // newer frame or clear happened; otherwise it is recycled, and a null bitmap is skipped.
        frame.capture({}) { bitmap ->
            mainHandler.post {
                if (frameGeneration == generation && bitmap != null) {
                    showBitmap(bitmap, frameToken, frame.mode)
                } else {
                    bitmap?.recycle()
                }
            }
        }
    }

    private fun updateScaleType() {
        // A PRESENTED frame stretches to fill the overlay exactly. Other states keep the aspect
        // ratio: cropped for FILL, letterboxed otherwise.
        imageView.scaleType = when {
            presentState == PresentState.PRESENTED -> ImageView.ScaleType.FIT_XY
            scaleMode == ScaleSupport.ScaleMode.FILL -> ImageView.ScaleType.CENTER_CROP
            else -> ImageView.ScaleType.FIT_CENTER
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // The overlay is re-aligned after each layout pass, because the content view may have
        // moved or resized.
        syncOverlayToContent()
    }

    /**
     * Copies the content view's bounds and transform onto the overlay so the frame sits exactly
     * over it. Nothing is done while the overlay is hidden or the content has no size.
     */
    private fun syncOverlayToContent() {
        if (container.visibility != View.VISIBLE) return
        val source = contentView ?: return
        if (source.width <= 0 || source.height <= 0) return
        if (container.measuredWidth != source.width || container.measuredHeight != source.height) {
            container.measure(
                MeasureSpec.makeMeasureSpec(source.width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(source.height, MeasureSpec.EXACTLY),
            )
        }
        container.layout(source.left, source.top, source.right, source.bottom)
        container.pivotX = source.pivotX
        container.pivotY = source.pivotY
        container.scaleX = source.scaleX
        container.scaleY = source.scaleY
        container.translationX = source.translationX
        container.translationY = source.translationY
        container.rotation = source.rotation
        container.rotationX = source.rotationX
        container.rotationY = source.rotationY
        container.cameraDistance = source.cameraDistance
    }

    // Caps the long edge at 1280 px and the ARGB_8888 bitmap at 8 MiB.
    private fun captureSize(sourceWidth: Int, sourceHeight: Int): Pair<Int, Int> {
        // For 3840x2160, the long edge scale is 1280/3840 = 0.333 and the pixel scale is
        // sqrt(8388608/33177600) ≈ 0.503, so 0.333 wins.
        val longEdgeScale = min(1.0, 1280.0 / max(sourceWidth, sourceHeight))
        val pixelScale = min(
            1.0,
            sqrt(8_388_608.0 / (sourceWidth.toDouble() * sourceHeight.toDouble() * 4.0)),
        )
        val scale = min(longEdgeScale, pixelScale)
        // The minimum of 1 keeps createBitmap from getting a zero side. For example, 5000x1 scales
        // to 1280x0.256, which becomes 1280x1.
        return (sourceWidth * scale).toInt().coerceAtLeast(1) to (sourceHeight * scale).toInt().coerceAtLeast(1)
    }

    private fun postRemoveView(view: View) {
        mainHandler.post {
            // Removes the view only if it is still a child and was not made content or pending
            // again after the post.
            if (view.parent === this && contentView !== view && pendingView !== view) {
                removeView(view)
            }
        }
    }

    private fun showBitmap(
        bitmap: Bitmap,
        frameToken: Long,
        presentState: PresentState,
    ) {
        // Switches the overlay from live texture to the still bitmap. The new bitmap is cached and
        // the previous one is closed after the lock is released.
        textureView.releaseFrame()
        textureView.visibility = View.GONE
        this.presentState = presentState
        updateScaleType()
        imageView.setImageBitmap(bitmap)
        imageView.visibility = View.VISIBLE
        container.visibility = View.VISIBLE
        syncOverlayToContent()
        val saved = synchronized(lock) {
            cachedFrame.also {
                cachedFrame = OnceCloser(bitmap, Bitmap::recycle)
                lastFrameTimeMs = SystemClock.elapsedRealtime()
                this.frameToken = frameToken
            }
        }
        saved?.close()
    }

    companion object
}
