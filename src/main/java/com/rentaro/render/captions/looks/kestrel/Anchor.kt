/*
 * Immutable record grouping cleaned words with a kind, text, start, a hollow flag and an optional
 * AnchorScale that defaults to null.
 */
package com.rentaro.render.captions.looks.kestrel

import com.rentaro.render.captions.looks.contract.CleanWord

data class Anchor(
  val words: List<CleanWord>,
  val kind: String,
  val text: String,
  val scale: AnchorScale? = null,
  val hollow: Boolean,
  val start: Double,
)
