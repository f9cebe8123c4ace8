package com.rentaro.render.captions.looks.kestrel

import com.rentaro.render.captions.looks.kit.SwayBox

/**
 * The ink boxes that a sway moves: the head block, one box per run (null where a run is not moved),
 * and the held prefix line.
 */
data class SwayBlocks(
  val head: SwayBox?,
  val runs: List<SwayBox?>,
  /** Ink of the laid-out prefix line; null when there is none. */
  val pre: SwayBox?,
  /**
   * True when the direction sign is placed inline and moves together with the head block.
   */
  val signWithHead: Boolean,
)
