package com.rentaro.render.captions.looks.kestrel

import com.rentaro.render.captions.looks.dom.Node

/**
 * A smear plate: its style map and an optional `<defs>` node.
 */
internal class WordSmearResult(
  /** Style properties applied to the plate. */
  val style: Map<String, Any?>,
  /** The `<defs>` payload, if any. */
  val defs: Node?,
)
