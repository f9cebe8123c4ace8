/*
 * Every field has a default: lark is 1, and the five string fields are null.
 */
package com.rentaro.render.captions.looks.lark

data class LarkSaved(
  val lark: Int = 1,
  val plan: String? = null,
  val side: String? = null,
  val finish: String? = null,
  val arrival: String? = null,
  val drift: String? = null
)
