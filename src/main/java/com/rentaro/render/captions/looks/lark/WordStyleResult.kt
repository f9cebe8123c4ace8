/*
 * Pairs a string-keyed style map with the `ownDrawn` flag; compared by value.
 */
package com.rentaro.render.captions.looks.lark

internal data class WordStyleResult(val css: Map<String, Any>, val ownDrawn: Boolean)
