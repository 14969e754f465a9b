/*
 * Holds a display size that compares by value, built from raw decoded dimensions corrected by a
 * sample aspect ratio.
 */
package com.dc.dcsdk

import kotlin.math.roundToInt

class VideoSize(val width: Int, val height: Int) {
    companion object {
        fun create(rawWidth: Int, rawHeight: Int, sarNum: Int, sarDen: Int): VideoSize? {
            if (rawWidth <= 0 || rawHeight <= 0) return null
            var width = rawWidth
            var height = rawHeight
            if (sarNum > 0 && sarDen > 0) {
                // Only the width is scaled: 720x576 with SAR 16:15 becomes 768x576. A zero or
                // negative SAR term leaves the raw width unchanged.
                width = (width.toDouble() * sarNum / sarDen).roundToInt().coerceAtLeast(1)
            }
            return VideoSize(width, height)
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is VideoSize) return false
        return width == other.width && height == other.height
    }

    override fun hashCode(): Int {
        return width.hashCode() * 31 + height.hashCode()
    }

    override fun toString(): String {
        return "DCLiveVideoSize(width=$width, height=$height)"
    }
}
