/*
 * Lists each caption family as a CSS family string plus the one bundled face file that FontBook
 * resolves it to. Since each family has a single face, FontBook's pick returns that face for every
 * weight and style, so weight and italic only change the wght axis (when the face is variable) and
 * the style applied on top.
 */
package com.rentaro.render.captions.engine

/**
 * Font catalog: each CSS family with the bundled face file behind it.
 */
object Fonts {
    val ANTON =
        Family(
            "Anton, sans-serif",
            FaceFile(asset = "fonts/Anton-Regular.ttf", minWeight = 400),
        )

    val THE_BOLD_FONT =
        Family(
            "\"TheBoldFont\", \"Anton\", sans-serif",
            FaceFile(asset = "fonts/Montserrat-Black.ttf", minWeight = 900),
        )

    /**
     * Only an italic face exists, so an upright request also gets this file, because pick keeps
     * all faces when none match the style.
     */
    val PLAYFAIR =
        Family(
            "\"Playfair Display\", \"InstrumentSerifItalic\", \"Georgia\", serif",
            FaceFile(
                asset = "fonts/PlayfairDisplay-Italic.ttf", minWeight = 400, maxWeight = 900, italic = true,
                variableWeight = true,
            ),
        )

    /**
     * The wdth setting is added after the weight axis, so weight 500 builds "'wght' 500, 'wdth'
     * 100", and a request for 900 is clamped to wght 800.
     */
    val OPEN_SANS =
        Family(
            "'Open Sans', sans-serif",
            FaceFile(
                asset = "fonts/OpenSans-Variable.ttf", minWeight = 300, maxWeight = 800,
                variableWeight = true,
                extraAxes = "'wdth' 100",
            ),
        )

    /**
     * This face is not variable, so no wght setting is made: FontBook declares it as weight 900
     * from maxWeight and passes the requested weight only to Typeface.create.
     */
    val HELVETICA_BOLD =
        Family(
            "\"HelveticaBold\", \"Helvetica Neue\", Helvetica, Arial, sans-serif",
            FaceFile(asset = "fonts/Inter-Black.ttf", minWeight = 100, maxWeight = 900),
        )

    val NOTO_DEVANAGARI =
        Family(
            "\"Noto Sans Devanagari\", sans-serif",
            FaceFile(
                asset = "fonts/NotoSansDevanagari-VF.ttf", minWeight = 100, maxWeight = 900,
                variableWeight = true,
            ),
        )

    val MONTSERRAT =
        Family(
            "'Montserrat', system-ui, sans-serif",
            FaceFile(
                asset = "fonts/Montserrat-VariableFont_wght.ttf", minWeight = 100, maxWeight = 900,
                variableWeight = true,
            ),
        )

    val INSTRUMENT_SERIF_ITALIC =
        Family(
            "\"InstrumentSerifItalic\", \"Playfair Display\", \"Georgia\", serif",
            FaceFile(
                asset = "fonts/InstrumentSerif-Italic.ttf", minWeight = 400, italic = true,
            ),
        )

    val GREAT_VIBES =
        Family(
            "\"GreatVibes\",\"Snell Roundhand\",cursive",
            FaceFile(asset = "fonts/GreatVibes-Regular.ttf", minWeight = 400),
        )

    /** Variable font with an [opsz] axis; the optical size is clamped to 14..32. */
    val INTER =
        Family(
            "Inter, sans-serif",
            FaceFile(
                asset = "fonts/Inter.ttf", minWeight = 100, maxWeight = 900,
                variableWeight = true,
                opsz = 14f..32f,
            ),
        )

    val INSTRUMENT_SANS =
        Family(
            "InstrumentSans, \"Instrument Sans\", sans-serif",
            FaceFile(asset = "fonts/InstrumentSans-SemiBold.ttf", minWeight = 600),
        )

    val TINOS_BOLD =
        Family(
            "\"TimesNewRomanBold\",\"Times New Roman\",Times,serif",
            FaceFile(asset = "fonts/Tinos-Bold.ttf", minWeight = 700),
        )

    /**
     * For the wght axis, requests outside 400..700 are clamped, so weight 300 draws at 400, while
     * Typeface.create still gets 300 on API 28 and up.
     */
    val CAVEAT =
        Family(
            "\"Caveat\",\"Segoe Print\",\"Comic Sans MS\",cursive",
            FaceFile(asset = "fonts/Caveat-Variable.ttf", minWeight = 400, maxWeight = 700, variableWeight = true),
        )
}
