package com.pedro.encoder.input.video.facedetector

import android.graphics.Point
import android.graphics.Rect

/**
 * A detected face. Each landmark can be null when it was not provided.
 */
data class Face(
  val id: Int?,
  val leftEye: Point?,
  val rightEye: Point?,
  val mouth: Point?,
  val rect: Rect,
  val score: Int,
)
