/*
 * Groups three required, non-null strings: top, bottom and shadow.
 */
package com.rentaro.render.captions.looks.wren

data class WrenSmall(val top: String, val bottom: String, val shadow: String)
