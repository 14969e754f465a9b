/*
 * A TextureView variant of the aspect-ratio surface that also takes a content rotation in quarter
 * turns. setFrameAndRotation normalizes the rotation, and like the other setters it applies its
 * values on the main thread. Each change rebuilds the TextureView transform in updateTransform and
 * requests layout. onMeasure swaps the frame and ratio sides for 90 or 270 degrees before calling
 * ScaleSupport.fit, so the measured box matches the turned picture. updateTransform rotates the
 * content about the view centre and stretches it back over the view, and onSizeChanged reruns it
 * because the matrix depends on the view size.
 */
package com.dc.dcsdk.widget

import android.content.Context
import android.graphics.Matrix
import android.os.Looper
import android.util.AttributeSet
import android.view.TextureView
import com.dc.dcsdk.render.ScaleSupport
import com.dc.dcsdk.render.ScaleSupport.ScalePolicy

class AspectRatioTextureView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : TextureView(context, attrs, defStyleAttr) {

    private var frameWidth = 0
    private var frameHeight = 0
    private var ratioWidth = 0
    private var ratioHeight = 0
    /**
     * Holds only 0, 90, 180 or 270, because setFrameAndRotation normalizes the value before
     * storing it.
     */
    private var rotation = 0
    private var scalePolicy: ScalePolicy? = null
    private var fillsContainer: Boolean = false
    private var windowVisibilityListener: ((Boolean) -> Unit)? = null
    private var windowVisible: Boolean? = null

    // 更新矩阵变换
    private fun updateTransform() {
        val viewWidth = width.toFloat()
        val viewHeight = height.toFloat()
        
        // The reset runs before the size check, so the identity transform is restored even before
        // the first layout.
        if (fillsContainer || rotation == 0) {
            setTransform(null)
            return
        }

        // With a nonzero rotation and no size yet, any earlier matrix is left as it is;
        // onSizeChanged calls this again once a size exists.
        if (viewWidth <= 0 || viewHeight <= 0) {
            return
        }
        
        val centerX = viewWidth / 2f
        val centerY = viewHeight / 2f
        
        val matrix = Matrix()
        
        // 旋转
        matrix.postRotate(rotation.toFloat(), centerX, centerY)
        
        // 如果是90或270度，宽高在视觉上是互换的，需要缩放以适应 View 的宽高
        if (rotation == 90 || rotation == 270) {
            // Worked example: in a 400x300 view, a 90-degree turn about the centre makes the
            // content 300 wide and 400 tall. Scaling x by 400/300 and y by 300/400 brings it back
            // to 400x300.
            matrix.postScale(
                viewWidth / viewHeight, // 缩放比例为 View宽高比
                viewHeight / viewWidth,
                centerX,
                centerY
            )
        }
        
        setTransform(matrix)
        invalidate()
    }

    private fun runOnMainThread(action: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action()
        } else {
            post { action() }
        }
    }

    private fun applyFrameAndRotation(
        width: Int,
        height: Int,
        rotatedRatioWidth: Int,
        rotatedRatioHeight: Int,
        quarterTurnRotation: Int
    ) {
        // Rotation is part of the comparison, so a change in rotation alone still rebuilds the
        // matrix and relayouts.
        if (frameWidth == width &&
            frameHeight == height &&
            ratioWidth == rotatedRatioWidth &&
            ratioHeight == rotatedRatioHeight &&
            rotation == quarterTurnRotation
        ) {
            return
        }

        frameWidth = width
        frameHeight = height
        ratioWidth = rotatedRatioWidth
        ratioHeight = rotatedRatioHeight
        rotation = quarterTurnRotation
        // The matrix is built from the current view size; if the layout then changes that size,
        // onSizeChanged rebuilds it.
        updateTransform()
        requestLayout()
    }

    fun setFrameAndRotation(
        width: Int,
        height: Int,
        rotatedRatioWidth: Int = 0,
        rotatedRatioHeight: Int = 0,
        rotation: Int = 0
    ) {
        if (width <= 0 || height <= 0) {
            return
        }

        // Maps any angle into 0..359, for example -90 to 270 and 450 to 90. Angles that are not
        // quarter turns, such as 45, become 0, meaning no transform.
        val normalizedRotation = ((rotation % 360) + 360) % 360
        val quarterTurnRotation = normalizedRotation.takeIf { it % 90 == 0 } ?: 0
        runOnMainThread {
            applyFrameAndRotation(width, height, rotatedRatioWidth, rotatedRatioHeight, quarterTurnRotation)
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
        // Turning fillsContainer on clears the matrix, and turning it off rebuilds it from the
        // stored rotation.
        updateTransform()
        requestLayout()
    }

    
    internal fun setWindowVisibilityListener(listener: ((Boolean) -> Unit)?) {
        windowVisibilityListener = listener
        // Sets the baseline so that only a later real change of window visibility notifies the
        // listener.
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

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateTransform()
    }
    
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (fillsContainer || frameWidth <= 0 || frameHeight <= 0) {
            // 直接使用父容器给出的尺寸
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec))
            return
        }

        // For example, a 1280x720 frame at rotation 90 is fitted as 720x1280, and the ratio pair
        // is swapped the same way.
        val shouldSwap = rotation == 90 || rotation == 270
        val baseWidth = if (shouldSwap) frameHeight else frameWidth
        val baseHeight = if (shouldSwap) frameWidth else frameHeight
        val rotatedRatioWidth = if (shouldSwap) ratioHeight else ratioWidth
        val rotatedRatioHeight = if (shouldSwap) ratioWidth else ratioHeight

        // An UNSPECIFIED spec falls back to the swapped base size, not to the raw frame size.
        val specWidth = if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            baseWidth
        } else {
            MeasureSpec.getSize(widthMeasureSpec)
        }
        
        val specHeight = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            baseHeight
        } else {
            MeasureSpec.getSize(heightMeasureSpec)
        }

        // The fallback policy comes from the configuration orientation, re-read on every measure.
        val policy = scalePolicy ?: ScalePolicy.OrientationScalePolicy(resources.configuration.orientation)
        
        val (width, height) = ScaleSupport.fit(
            specWidth = specWidth,
            specHeight = specHeight,
            frameWidth = baseWidth,
            frameHeight = baseHeight,
            rotatedRatioWidth = rotatedRatioWidth,
            rotatedRatioHeight = rotatedRatioHeight,
            policy = policy
        )
        
        setMeasuredDimension(width, height)
    }
}
