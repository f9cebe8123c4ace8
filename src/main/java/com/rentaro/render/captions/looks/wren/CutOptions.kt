/*
 * Holds an optional maxWords limit as a Double, defaulting to null.
 */
package com.rentaro.render.captions.looks.wren

data class CutOptions(val maxWords: Double? = null)
