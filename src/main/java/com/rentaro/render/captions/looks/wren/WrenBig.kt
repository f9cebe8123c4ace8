/*
 * Groups three required, non-null strings: top, bottom and glow.
 */
package com.rentaro.render.captions.looks.wren

data class WrenBig(val top: String, val bottom: String, val glow: String)
