/*
 * Immutable value that pairs a Face with a list of font needs.
 */
package com.rentaro.render.captions.looks.heron

import com.rentaro.render.captions.looks.contract.FontNeed

data class PoppinsResult(val face: Face, val fonts: List<FontNeed>)
