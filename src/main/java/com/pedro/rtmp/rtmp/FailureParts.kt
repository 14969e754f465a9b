/*
 * Groups the detail code, error domain and native error name.
 */
package com.pedro.rtmp.rtmp

internal data class FailureParts(
  val detailCode: String,
  val domain: String,
  val name: String,
)
