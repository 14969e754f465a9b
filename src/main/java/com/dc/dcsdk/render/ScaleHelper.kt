package com.dc.dcsdk.render

/** Rotation and display-size helpers for decoded frames. */
object ScaleHelper {
    /** The frame size as displayed, with the sample aspect ratio that applies to its width. */
    data class DisplaySize(val width: Int, val height: Int, val aspectNum: Int, val aspectDen: Int)

    /** Any angle into 0..359: -90 is 270, 450 is 90, and an angle that is no quarter turn, such as 45, is 0. */
    fun normalizeRotation(rotation: Int): Int = (((rotation % 360) + 360) % 360).takeIf { it % 90 == 0 } ?: 0

    fun rotationMatrix(rotation: Int): FloatArray = ScalePolicy.positionMatrix(rotation, 1f, 1f)

    /** A quarter turn swaps the sides, and the sample aspect ratio then applies inverted to the new width. */
    fun displaySize(width: Int, height: Int, sarNum: Int, sarDen: Int, rotation: Int): DisplaySize =
        if (normalizeRotation(rotation) % 180 == 0) {
            DisplaySize(width, height, sarNum, sarDen)
        } else {
            DisplaySize(height, width, sarDen, sarNum)
        }
}
