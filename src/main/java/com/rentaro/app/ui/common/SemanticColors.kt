/*
 * Keeps fixed colors for individual screens in one object, each exposed twice: as an uppercase
 * stored val and as a lowercase computed alias that returns the same value. The stored values are
 * built once, when the object is first initialised.
 */
package com.rentaro.app.ui.common

import androidx.compose.ui.graphics.Color

/** Screen-specific colors, kept separate from `W` (the base palette). */
object SW {
    // screen and card backgrounds
    val Login = Color(0xFF060609)
    /**
     * Every value here uses alpha 0xFF, so all of these colors are fully opaque.
     */
    val Card = Color(0xFF0E0E12)
    val Prepare = Color(0xFF09090D)
    val Projects = Color(0xFF08080D)
    val Tour = Color(0xFF131318)

    // tour pages
    val TourText = Color(0xFFA1A1AA)
    val TourMuted = Color(0xFF71717A)
    val TourButton = Color(0xFFE4E4E7)
    val LogoTile = Color(0xFF141418)

    // paywall accent / CTA
    val PaywallCta = Color(0xFFFBBF24)

    // emerald ramp
    val Emerald300 = Color(0xFF5EE9B5)
    val Emerald400 = Color(0xFF00D492)
    val Emerald500 = Color(0xFF00BC7D)

    // orange ramp
    val Orange200 = Color(0xFFFFD6A7)
    val Orange300 = Color(0xFFFFB86A)
    val Orange400 = Color(0xFFFF8904)

    // misc
    val Amber100 = Color(0xFFFEF3C6)
    val Green400Hex = Color(0xFF34D399)

    // lower-case names the screens read
    @get:JvmName("amber100Lower") val amber100 get() = Amber100
    @get:JvmName("cardLower") val card get() = Card
    @get:JvmName("emerald300Lower") val emerald300 get() = Emerald300
    @get:JvmName("emerald400Lower") val emerald400 get() = Emerald400
    @get:JvmName("emerald500Lower") val emerald500 get() = Emerald500
    @get:JvmName("green400HexLower") val green400Hex get() = Green400Hex
    @get:JvmName("loginLower") val login get() = Login
    @get:JvmName("logoTileLower") val logoTile get() = LogoTile
    @get:JvmName("orange200Lower") val orange200 get() = Orange200
    @get:JvmName("orange300Lower") val orange300 get() = Orange300
    @get:JvmName("orange400Lower") val orange400 get() = Orange400
    @get:JvmName("paywallCtaLower") val paywallCta get() = PaywallCta
    @get:JvmName("tourLower") val tour get() = Tour
    @get:JvmName("tourButtonLower") val tourButton get() = TourButton
    @get:JvmName("tourMutedLower") val tourMuted get() = TourMuted
    /**
     * The aliases store nothing. To change a color, edit only the uppercase val, and its lowercase
     * alias follows on the next read.
     */
    @get:JvmName("tourTextLower") val tourText get() = TourText
}
