// Stand-in for RootEncoder's com.pedro.encoder.input.sources.OrientationConfig, in the fork's form (mirrorHorizontal).
package com.pedro.encoder.input.sources

data class OrientationConfig(
  val cameraOrientation: Int = 0,
  val mirrorHorizontal: Boolean = false,
  val forced: OrientationForced = OrientationForced.NONE,
)
