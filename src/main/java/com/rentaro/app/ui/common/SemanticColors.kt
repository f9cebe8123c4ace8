package com.rentaro.app.ui.common

import androidx.compose.ui.graphics.Color

/** Screen-specific colors, kept separate from `W` (the base palette). */
object SW {
    // screen and card backgrounds
    val Login = Color(0xFF060609)
    /**
     * Every value uses the 0xFF alpha byte, so all these colors are fully opaque.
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
    /**
     * Within each ramp, a higher number is a darker shade, for example 300 to 500.
     */
    val Emerald400 = Color(0xFF00D492)
    val Emerald500 = Color(0xFF00BC7D)

    // orange ramp
    val Orange200 = Color(0xFFFFD6A7)
    val Orange300 = Color(0xFFFFB86A)
    val Orange400 = Color(0xFFFF8904)

    // misc
    val Amber100 = Color(0xFFFEF3C6)
    val Green400Hex = Color(0xFF34D399)
}
