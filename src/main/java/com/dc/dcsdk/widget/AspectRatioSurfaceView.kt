/*
 * A SurfaceView that sizes itself from a video frame size, a ratio pair and a scale policy.
 * Setters may be called from any thread: runOnMainThread applies them on the main thread, and each
 * apply step stores the new values and calls requestLayout only when something changed. onMeasure
 * then passes the stored values to ScaleSupport.fit, or takes the parent's sizes when
 * fillsContainer is set or no frame size is known. Window visibility flips go to an optional
 * listener, but only once setWindowVisibilityListener has recorded a baseline.
 */
package com.dc.dcsdk.widget

import android.content.Context
import android.os.Looper
import android.util.AttributeSet
import android.view.SurfaceView
import com.dc.dcsdk.render.ScaleSupport
import com.dc.dcsdk.render.ScaleSupport.ScalePolicy

class AspectRatioSurfaceView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : SurfaceView(context, attrs, defStyleAttr) {

    /**
     * Both stay 0 until setFrameSize receives positive sizes, and onMeasure treats 0 as having no
     * frame yet.
     */
    private var frameWidth = 0
    private var frameHeight = 0
    private var ratioWidth = 0
    private var ratioHeight = 0
    private var scalePolicy: ScalePolicy? = null
    private var fillsContainer: Boolean = false
    private var windowVisibilityListener: ((Boolean) -> Unit)? = null
    /**
     * Null means no baseline: onWindowVisibilityChanged then only records the value and does not
     * notify.
     */
    private var windowVisible: Boolean? = null

    /**
     * On the main thread the action runs inline and takes effect before the call returns; from any
     * other thread it is posted to the view's queue and applied later.
     */
    private fun runOnMainThread(action: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action()
        } else {
            post { action() }
        }
    }

    private fun applyFrameSize(width: Int, height: Int, rotatedRatioWidth: Int, rotatedRatioHeight: Int) {
        // Returning early on identical values avoids a layout pass when every frame repeats the
        // same size.
        if (frameWidth == width &&
            frameHeight == height &&
            ratioWidth == rotatedRatioWidth &&
            ratioHeight == rotatedRatioHeight
        ) {
            return
        }

        frameWidth = width
        frameHeight = height
        ratioWidth = rotatedRatioWidth
        ratioHeight = rotatedRatioHeight
        requestLayout()
    }

    fun setFrameSize(width: Int, height: Int, rotatedRatioWidth: Int, rotatedRatioHeight: Int) {
        // Non-positive sizes are dropped and the previous frame is kept, e.g. setFrameSize(0, 720,
        // 16, 9) changes nothing. The ratio values are not checked.
        if (width <= 0 || height <= 0) {
            return
        }

        runOnMainThread {
            applyFrameSize(width, height, rotatedRatioWidth, rotatedRatioHeight)
        }
    }

    fun setScalePolicy(policy: ScalePolicy?) {
        runOnMainThread {
            applyScalePolicy(policy)
        }
    }

    private fun applyScalePolicy(policy: ScalePolicy?) {
        if (scalePolicy == policy) {
            return
        }
        scalePolicy = policy
        requestLayout()
    }

 
    internal fun setFillsContainer(fillsContainer: Boolean) {
        runOnMainThread {
            applyFillsContainer(fillsContainer)
        }
    }

    private fun applyFillsContainer(fillsContainer: Boolean) {
        if (this.fillsContainer == fillsContainer) {
            return
        }
        this.fillsContainer = fillsContainer
        requestLayout()
    }

    
    internal fun setWindowVisibilityListener(listener: ((Boolean) -> Unit)?) {
        windowVisibilityListener = listener
        // Seeds the baseline from the current window visibility, so the listener fires only on a
        // real change: set while VISIBLE, a later GONE calls listener(false).
        windowVisible = windowVisibility == VISIBLE
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)

        val visible = visibility == VISIBLE
        val previous = windowVisible
        windowVisible = visible
        if (previous == null || previous == visible) {
            return
        }

        windowVisibilityListener?.invoke(visible)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // In this fallback the spec sizes are used whatever their mode, so an UNSPECIFIED spec
        // gives whatever size it carries.
        if (fillsContainer || frameWidth <= 0 || frameHeight <= 0) {
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec))
            return
        }

        // An UNSPECIFIED spec gives no bound, so the frame size stands in. For example, a 1280x720
        // frame under an unspecified height gives specHeight 720.
        val specWidth = if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            frameWidth
        } else {
            MeasureSpec.getSize(widthMeasureSpec)
        }
        
        val specHeight = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            frameHeight
        } else {
            MeasureSpec.getSize(heightMeasureSpec)
        }

        // Without an explicit policy, a policy is built from the current configuration orientation
        // on every measure, so an orientation change is picked up on the next layout.
        val policy = scalePolicy ?: ScalePolicy.OrientationScalePolicy(resources.configuration.orientation)
        val (width, height) = ScaleSupport.fit(
            specWidth = specWidth,
            specHeight = specHeight,
            frameWidth = frameWidth,
            frameHeight = frameHeight,
            rotatedRatioWidth = ratioWidth,
            rotatedRatioHeight = ratioHeight,
            policy = policy
        )
        setMeasuredDimension(width, height)
    }
}
