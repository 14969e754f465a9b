package com.dc.dcsdk.render

import android.content.res.Configuration
import kotlin.math.roundToInt

/**
 * Sizes a video view so the content keeps its aspect ratio inside the space its parent offers:
 * FIT shows the whole picture within that space, FILL covers it and lets the parent clip.
 */
object ScaleSupport {
    enum class ScaleMode { FIT, FILL }

    sealed class ScalePolicy {
        abstract val mode: ScaleMode

        /** Without an explicit mode: FILL in landscape (full screen), FIT otherwise. */
        data class OrientationScalePolicy(val orientation: Int) : ScalePolicy() {
            override val mode: ScaleMode
                get() = if (orientation == Configuration.ORIENTATION_LANDSCAPE) ScaleMode.FILL else ScaleMode.FIT
        }

        data class ModePolicy(override val mode: ScaleMode) : ScalePolicy()
    }

    /**
     * The aspect ratio is rotatedRatioWidth:rotatedRatioHeight when both are set, else the frame's.
     * For example a 1280x720 frame in a 1080x1920 space is 1080x608 with FIT and 3413x1920 with FILL.
     */
    fun fit(
        specWidth: Int,
        specHeight: Int,
        frameWidth: Int,
        frameHeight: Int,
        rotatedRatioWidth: Int = 0,
        rotatedRatioHeight: Int = 0,
        policy: ScalePolicy,
    ): Pair<Int, Int> {
        val aspect = if (rotatedRatioWidth > 0 && rotatedRatioHeight > 0) {
            rotatedRatioWidth.toFloat() / rotatedRatioHeight
        } else {
            frameWidth.toFloat() / frameHeight
        }
        // True when the full width fits the height at this aspect ratio.
        val widthBound = specWidth / aspect <= specHeight
        return if (widthBound == (policy.mode == ScaleMode.FIT)) {
            specWidth to (specWidth / aspect).roundToInt()
        } else {
            (specHeight * aspect).roundToInt() to specHeight
        }
    }
}
