package com.rentaro.app.ui.design

import androidx.compose.ui.text.font.FontWeight

/** [Wt] under the name some screens import. */
typealias FontWeights = Wt

/** Font weights — Normal / Medium / Semibold / Bold / Extrabold / Black. */
object Wt {
    /**
     * Wt.Black is font weight 900, unrelated to the color W.Black.
     */
    val Normal = FontWeight.W400
    val Medium = FontWeight.W500
    val Semibold = FontWeight.W600
    val Bold = FontWeight.W700
    val Extrabold = FontWeight.W800
    val Black = FontWeight.W900

    @get:JvmName("normalLower") val normal get() = Normal
    @get:JvmName("mediumLower") val medium get() = Medium
    @get:JvmName("semiboldLower") val semibold get() = Semibold
    @get:JvmName("boldLower") val bold get() = Bold
    @get:JvmName("extraboldLower") val extrabold get() = Extrabold
    @get:JvmName("blackLower") val black get() = Black
}
