/*
 * Plain class, not data, so instances compare by identity, and all three fields may be null.
 */
package com.rentaro.render.captions.looks.finch

import com.rentaro.render.captions.looks.dom.Node

internal class KitBlur(
  val id: String?,
  val defs: Node?,
  val filter: String?,
)
