/*
 * Groups seven colour strings, where only outline and crown may be null and they default to null.
 */
package com.rentaro.render.captions.looks.lark

data class LarkColours(val text: String, val accent: String, val mid: String, val side: String, val outline: String? = null, val shadow: String, val crown: String? = null)
