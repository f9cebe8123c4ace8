package com.rentaro.render.captions.looks.lark

import com.rentaro.render.captions.looks.contract.CleanWord

// A placed word item: its tier, face, font px, display text, width and colour.
data class Item(
  val word: CleanWord,
  val tier: String,
  val face: Face,
  val px: Double,
  val text: String,
  val w: Double,
  val color: String,
)
