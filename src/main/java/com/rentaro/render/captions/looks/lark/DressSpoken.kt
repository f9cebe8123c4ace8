/*
 * Describes a spoken-word effect by kind, color string, and a grow amount.
 */
package com.rentaro.render.captions.looks.lark

data class DressSpoken(val kind: String, val color: String, val grow: Double)
