/*
 * Pairs a top string with a bottom string, compared and copied by value.
 */
package com.rentaro.render.captions.looks.wren

internal data class Fill(val top: String, val bottom: String)
