/*
 * Defines Compose colour tokens and a list of menu swatches; the swatch hex literals are Longs,
 * and toInt keeps their low 32 bits, so the FF alpha sits in the sign bit.
 */
package com.rentaro.app.ui.editor.sheets

import androidx.compose.ui.graphics.Color

// Colour tokens.
private val MenuBg    = Color(0xFF1C1C2E)
/**
 * The leading FF alpha byte makes each token fully opaque.
 */
private val Green200  = Color(0xFFB9F8CF)
private val Green300  = Color(0xFF7BF1A8)
private val Green500  = Color(0xFF00C950)
private val Yellow200 = Color(0xFFFFF085)
private val Yellow400 = Color(0xFFFDC700)
private val Green900  = Color(0xFF0D542B)

// Menu colour swatches as ARGB ints.
internal val MENU_COLOURS: List<Int> = listOf(
    0xFFFACC15, 0xFFF87171, 0xFF4ADE80, 0xFFA78BFA, 0xFFFB923C,
    0xFF38BDF8, 0xFFF472B6, 0xFFFFFFFF, 0xFFE4E4E7, 0xFF6B7280
).map { it.toInt() }
