package com.rentaro.render.captions.looks.kestrel

/**
 * Per-face vertical metrics in em units, as returned by [vertOf]: ascent above the baseline,
 * descent and cap height as positive magnitudes.
 */
data class VertOfResult(
  val asc: Double,
  val desc: Double,
  /** Cap height. */
  val cap: Double,
)
