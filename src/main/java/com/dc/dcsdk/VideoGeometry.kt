package com.dc.dcsdk

import kotlin.math.roundToInt

/**
 * The video's dimensions once rotation and pixel aspect ratio are applied.
 *
 * [videoWidth] is the frame width scaled by the pixel aspect ratio
 * ([sarNum] / [sarDen]); [displayWidth] x [displayHeight] is that size with
 * width and height swapped for a 90 or 270 degree rotation.
 */
class VideoGeometry(
    val videoWidth: Int,
    val videoHeight: Int,
    val rotation: Int,
    val displayWidth: Int,
    val displayHeight: Int,
    val sarNum: Int,
    val sarDen: Int
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }

        // Compares all seven fields; hashCode folds the same fields, so equal objects hash alike.
        return other is VideoGeometry && videoWidth == other.videoWidth && videoHeight == other.videoHeight && rotation == other.rotation && displayWidth == other.displayWidth && displayHeight == other.displayHeight && sarNum == other.sarNum && sarDen == other.sarDen
    }

    override fun hashCode(): Int =
        listOf(videoWidth, videoHeight, rotation, displayWidth, displayHeight, sarNum, sarDen).fold(0) { acc, v -> acc * 31 + v }

    override fun toString(): String =
        "DCVodVideoGeometry(videoWidth=$videoWidth, videoHeight=$videoHeight, rotation=$rotation, " + "displayWidth=$displayWidth, displayHeight=$displayHeight, sarNum=$sarNum, sarDen=$sarDen)"

    companion object {
        /** Folds rotation and pixel aspect ratio into the displayed dimensions. */
        fun create(width: Int, height: Int, sarNum: Int, sarDen: Int, rotation: Int): VideoGeometry? {
            // Any non-positive width or height gives null, not a geometry.
            if (width <= 0 || height <= 0) {
                return null
            }
            // Only quarter turns are kept; for example, -90 or 45 becomes 0.
            val normalizedRotation = when (rotation) {
                0, 90, 180, 270 -> rotation
                else -> 0
            }
            // For 90 and 270 the display width and height are swapped; for example, 960x576
            // rotated 90 gives 576x960.
            val squareRaster = normalizedRotation == 90 || normalizedRotation == 270
            // Example: width 720 with sar 4/3 gives 960. A width of 1 with sar 1/3 rounds to 0 and
            // is raised to 1. A zero or negative sar leaves the width unchanged.
            val par = if (sarNum > 0 && sarDen > 0) (width.toDouble() * sarNum / sarDen).roundToInt().coerceAtLeast(1) else width
            return VideoGeometry(
                videoWidth = par,
                videoHeight = height,
                rotation = normalizedRotation,
                displayWidth = if (squareRaster) height else par,
                displayHeight = if (squareRaster) par else height,
                sarNum = sarNum.coerceAtLeast(0),
                sarDen = sarDen.coerceAtLeast(0)
            )
        }
    }
}
