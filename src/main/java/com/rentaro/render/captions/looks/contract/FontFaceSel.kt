package com.rentaro.render.captions.looks.contract

/**
 * A resolved face of a family — weight + italic flag.
 */
data class FontFaceSel(val weight: Int, val italic: Boolean)
