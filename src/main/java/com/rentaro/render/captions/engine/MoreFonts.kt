/*
 * Defines caption font families, each pairing a CSS-style fallback name list with one or two
 * bundled font files and weights, plus ascent and descent metrics for two fonts.
 */
package com.rentaro.render.captions.engine

object MoreFonts {
    val POPPINS = Family("Poppins, sans-serif", FaceFile("fonts/Poppins-Medium.ttf", 400))
    val LUCKIEST_GUY = Family("LuckiestGuy, \"Luckiest Guy\", cursive",
        FaceFile("fonts/LuckiestGuy-Regular.ttf", 400))
    /**
     * Ascent then descent for LUCKIEST_GUY, in Metrics constructor order.
     */
    val LUCKIEST_GUY_METRICS = Metrics(0.9795f, 0.2461f)
    val KOMIKA_AXIS = Family("KomikaAxis, \"Comic Sans MS\", cursive", FaceFile("fonts/KomikaAxis.ttf", 400))
    val RUBIK_BLACK = Family("RubikBlack, Rubik, sans-serif", FaceFile("fonts/RubikBlack.ttf", 900))
    /**
     * Two faces, weights 700 and 900, both loaded from Montserrat files behind a Futura-first
     * fallback list.
     */
    val FUTURA = Family("Futura, \"Trebuchet MS\", \"Century Gothic\", sans-serif",
        FaceFile("fonts/Montserrat-Bold.ttf", 700), FaceFile("fonts/Montserrat-Black.ttf", 900))
    val VP_PIXEL = Family("VPPixel, \"Courier New\", monospace", FaceFile("fonts/PressStart2P-Latin.ttf", 400))
    val THE_BOLD_FONT_IMPACT = Family("TheBoldFont, Anton, Impact, sans-serif",
        FaceFile("fonts/Montserrat-Black.ttf", 900))
    val MONA_SANS_BOLD = Family("MonaSans, Montserrat, sans-serif",
        FaceFile("fonts/MonaSans.ttf", 700, variableWeight = true, extraAxes = "'wdth' 100"))
    val MONA_METRICS = Metrics(0.8f, 0.167f)
}
