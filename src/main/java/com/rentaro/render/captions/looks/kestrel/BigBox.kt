/*
 * Immutable layout record carrying a BigTreatment and a side string; only sx is optional and
 * defaults to null.
 */
package com.rentaro.render.captions.looks.kestrel

data class BigBox(
  val sx: Double? = null,
  val px: Double,
  val base: Double,
  val cx: Double,
  val w: Double,
  val cap: Double,
  val treat: BigTreatment,
  val side: String,
)
