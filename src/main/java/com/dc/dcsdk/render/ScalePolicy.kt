package com.dc.dcsdk.render

import com.dc.dcsdk.render.ScaleSupport.ScaleMode

/**
 * Where a video frame goes inside a view: FIT shows the whole frame with black bars, FILL covers
 * the view and crops the frame. Sizes take the sample aspect ratio (sarNum:sarDen, ignored unless
 * both are positive) and a quarter-turn rotation into account.
 */
object ScalePolicy {
    /** The content size in view pixels, and its share of the view (the quad's scale in clip space). */
    data class Layout(val contentWidth: Float, val contentHeight: Float, val scaleX: Float, val scaleY: Float)

    /** A GL viewport plus the share of the texture it shows (1 = all of it, centred). */
    data class Viewport(
        val viewportX: Int,
        val viewportY: Int,
        val viewportWidth: Int,
        val viewportHeight: Int,
        val cropX: Float = 1f,
        val cropY: Float = 1f,
    ) {
        fun texMatrix(): FloatArray = floatArrayOf(
            cropX, 0f, 0f, 0f,
            0f, cropY, 0f, 0f,
            0f, 0f, 1f, 0f,
            (1f - cropX) / 2f, (1f - cropY) / 2f, 0f, 1f,
        )
    }

    /**
     * Null when a size is not positive. Example: 1280x720 in a 1080x1920 view is 1080x607.5 with
     * FIT (scale 1 x 0.316) and 3413.3x1920 with FILL (scale 3.16 x 1).
     */
    fun computeLayout(
        width: Int,
        height: Int,
        sarNum: Int,
        sarDen: Int,
        rotation: Int,
        viewWidth: Int,
        viewHeight: Int,
        mode: ScaleMode,
    ): Layout? {
        if (width <= 0 || height <= 0 || viewWidth <= 0 || viewHeight <= 0) return null
        val size = ScaleHelper.displaySize(width, height, sarNum, sarDen, rotation)
        val pixelAspect = if (size.aspectNum > 0 && size.aspectDen > 0) size.aspectNum.toFloat() / size.aspectDen else 1f
        val aspect = size.width * pixelAspect / size.height
        val viewAspect = viewWidth.toFloat() / viewHeight
        // FIT is bound by the width when the content is wider than the view; FILL by the other side.
        val widthBound = (aspect > viewAspect) == (mode == ScaleMode.FIT)
        val contentWidth = if (widthBound) viewWidth.toFloat() else viewHeight * aspect
        val contentHeight = if (widthBound) viewWidth / aspect else viewHeight.toFloat()
        return Layout(contentWidth, contentHeight, contentWidth / viewWidth, contentHeight / viewHeight)
    }

    /** Column-major 4x4: the quad turned clockwise by [rotation] degrees, then scaled. */
    fun positionMatrix(rotation: Int, scaleX: Float, scaleY: Float): FloatArray {
        val (cos, sin) = when (ScaleHelper.normalizeRotation(rotation)) {
            90 -> 0f to 1f
            180 -> -1f to 0f
            270 -> 0f to -1f
            else -> 1f to 0f
        }
        return floatArrayOf(
            scaleX * cos, -scaleY * sin, 0f, 0f,
            scaleX * sin, scaleY * cos, 0f, 0f,
            0f, 0f, 1f, 0f,
            0f, 0f, 0f, 1f,
        )
    }

    /**
     * Null when a size is not positive. FIT narrows the viewport to the frame's shape (1600x900
     * in 800x800 gives 800x450 at y 175); FILL keeps the viewport and crops the texture (the same
     * frame shows its middle 56 %).
     */
    fun viewportFor(width: Int, height: Int, viewportWidth: Int, viewportHeight: Int, mode: ScaleMode): Viewport? {
        val layout = computeLayout(width, height, 0, 0, 0, viewportWidth, viewportHeight, mode) ?: return null
        if (mode == ScaleMode.FILL) {
            return Viewport(0, 0, viewportWidth, viewportHeight, 1f / layout.scaleX, 1f / layout.scaleY)
        }
        val fitWidth = Math.round(layout.contentWidth).coerceAtLeast(1)
        val fitHeight = Math.round(layout.contentHeight).coerceAtLeast(1)
        return Viewport((viewportWidth - fitWidth) / 2, (viewportHeight - fitHeight) / 2, fitWidth, fitHeight)
    }
}
