/*
 * Immutable pairing of a text string with one cleaned word.
 */
package com.rentaro.render.captions.looks.kestrel

import com.rentaro.render.captions.looks.contract.CleanWord

data class AnchorScale(
  val text: String,
  val word: CleanWord,
)
