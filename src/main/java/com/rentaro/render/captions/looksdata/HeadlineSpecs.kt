package com.rentaro.render.captions.looksdata

import com.rentaro.render.captions.engine.Fonts
import com.rentaro.render.captions.engine.Metrics
import com.rentaro.render.captions.engine.MoreFonts

/** The headline shapes used by the caption looks. */
internal object HeadlineSpecs {
    /** DRIFTWOOD: Luckiest Guy headline, Montserrat Black minor line. */
    val DRIFTWOOD = HeadlineSpec(
        mega = Face(MoreFonts.LUCKIEST_GUY, 400, 85f, 0.02f, MoreFonts.LUCKIEST_GUY_METRICS),
        megaColor = 0xFFFF6A2B.toInt(),
        megaShadows = listOf(Smudge(0f, 2f, 8f, 0x8C000000.toInt())),
        megaBaseline = 0.92f, megaRefPx = 85f, slotSplitRatio = 0.24f,
        minor = Face(Fonts.MONTSERRAT, 900, 20.5f, -0.01f),
        minorColor = 0xFFFFF1DC.toInt(), minorAlpha = 0.8509804f,
        accentColor = 0xFFFF6A2B.toInt(),
        minorShadows = listOf(Smudge(0f, 3f, 4f, 0x66000000)),
        minorGapFrac = 0.35f, minorBaseline = 0.88f,
        megaLineHeight = 1.06f, rowTrackingEm = -0.02f)

    /** IBIS: condensed Anton headline with yellow panels. */
    val IBIS = HeadlineSpec(
        mega = Face(Fonts.ANTON, 400, 121f),
        megaColor = 0xFFFFFFFF.toInt(),
        megaShadows = listOf(Smudge(0f, 2f, 8f, 0x8C000000.toInt())),
        megaBaseline = 0.877f, megaRefPx = 121f, slotSplitRatio = 0.238f,
        minor = Face(Fonts.MONTSERRAT, 700, 22f),
        minorColor = 0xFFFFFFFF.toInt(), minorAlpha = 0.8509804f,
        accentColor = 0xFFFFE500.toInt(),
        minorShadows = listOf(Smudge(0f, 3f, 4f, 0x66000000)),
        minorGapFrac = 0.12f, minorBaseline = 0.9086f,
        megaLineHeight = 1.135f,
        panelShadowColor = 0x3DFFE500, panelShadowX = 2.5f, panelShadowY = 0f, panelShadowBlur = 4f,
        panels = true, panelsOnMinor = true,
        panelColor = 0xFFFFE500.toInt(), panelEdgeColor = 0x3DFFE500,
        panelPadX = 0.4f, panelPadY = 0.215f, panelRadiusPx = 6f,
        minorLineHeight = 1.16f,
        fit = RowFit(-0.03772727f), fitWeight = 700,
        fitOffsetX = -1.9f, fitOffsetY = -0.85f, fitExtraPx = 4.5f)

    /** GARNET: Inter Black headline, Inter Bold minor line. */
    val GARNET = HeadlineSpec(
        mega = Face(Fonts.INTER, 900, 94f, -0.02f),
        megaColor = 0xFFA8FF1A.toInt(),
        megaShadows = listOf(Smudge(0f, 2f, 8f, 0x8C000000.toInt())),
        megaBaseline = 0.945f, megaRefPx = 94f, slotSplitRatio = 0.2375f,
        minor = Face(Fonts.INTER, 700, 21.55f),
        minorColor = 0xFFFFFFFF.toInt(), minorAlpha = 0.8509804f,
        accentColor = 0xFFA8FF1A.toInt(),
        minorShadows = listOf(Smudge(0f, 3f, 4f, 0x66000000)),
        minorGapFrac = 0.25f, minorBaseline = 0.886f,
        megaLineHeight = 1.02f,
        minorLineHeight = 1f,
        fit = RowFit(0.416f),
        fitOffsetX = -0.9f, fitOffsetY = -0.9f)

    /** PAINTER: Anton headline, Unna minor line, two plates. */
    val PAINTER = HeadlineSpec(
        lastLineHero = false, megaBleed = true,
        mega = Face(Fonts.ANTON, 400, 137f),
        megaColor = 0xFFFFF600.toInt(),
        megaShadows = listOf(Smudge(0f, 3f, 8f, 0x99000000.toInt())),
        megaBaseline = 0.918f, megaRefPx = 137f, slotSplitRatio = 0.237f,
        minor = Face(LookFaces.UNNA, 400, 17f, 0.05f),
        minorCasing = Casing.AS_SAID, tailCasing = Casing.UPPER,
        minorColor = 0xFFFFF600.toInt(),
        accentColor = 0xFFFFF600.toInt(), accentStrokeColor = 0xFFFFF600.toInt(),
        minorShadows = listOf(Smudge(0f, 2f, 4f, 0x80000000.toInt())),
        minorGapFrac = 0.4f, minorBaseline = 0.88f,
        megaLineHeight = 1.0588236f,
        plateA = true, plateAScale = 110f, plateAOffsetPx = 3f, plateAWidthPx = 200f,
        plateB = true, plateBScale = 133f, plateBOffsetPx = 31f, plateBWidthPx = 305f,
        plateAlpha = 1f,
        plateFace = Face(Fonts.ANTON, 400, 18f))

    /** OUTHAUL: condensed Anton headline, Gloria minor line. */
    val OUTHAUL = HeadlineSpec(
        lastLineHero = true, megaBleed = true,
        mega = Face(Fonts.ANTON, 400, 118f),
        megaColor = 0xFF96FF1A.toInt(),
        megaShadows = listOf(Smudge(0f, 3f, 8f, 0x99000000.toInt())),
        megaBaseline = 0.918f, megaRefPx = 118f, slotSplitRatio = 0.2378f,
        minor = Face(LookFaces.GLORIA, 400, 28f),
        minorColor = 0xFFFFFFFF.toInt(),
        accentColor = 0xFF96FF1A.toInt(), accentStrokeColor = 0xFF96FF1A.toInt(),
        minorShadows = listOf(Smudge(0f, 2f, 4f, 0x80000000.toInt())),
        minorGapFrac = 0.3f, minorBaseline = 0.88f,
        megaLineHeight = 1f,
        plateA = true, plateAScale = 133f, plateAOffsetPx = 3f, plateAWidthPx = 200f,
        plateBScale = 230f, plateBOffsetPx = -30f, plateBWidthPx = 373f,
        platesBehind = true)

    /** KEEL: Gloock headline and minor line; "is" and "are" are dimmed. */
    val KEEL = HeadlineSpec(
        mega = Face(LookFaces.GLOOCK, 400, 140f, -0.04f),
        megaColor = 0xFFFFF18F.toInt(),
        megaShadows = listOf(Smudge(0f, 3f, 8f, 0x99000000.toInt())),
        megaBaseline = 0.94f, megaRefPx = 140f, slotSplitRatio = 0.238f,
        minor = Face(LookFaces.GLOOCK, 400, 41f, -0.04f),
        minorColor = 0xFFFFF18F.toInt(),
        accentColor = 0xFFFFF18F.toInt(), accentStrokeColor = 0xFFFFF18F.toInt(),
        minorShadows = listOf(Smudge(0f, 3f, 8f, 0x99000000.toInt())),
        minorGapFrac = 0.3f, minorBaseline = 0.9f,
        plateA = true, plateAScale = 1f,
        plateB = true, plateBScale = 1f,
        flow = RowFlow(206.8f, 198f, 18f, 1.15f, setOf("is", "are"), true, 0.8509804f))

    /** JETTY: Rubik Spray headline with a glow, Instrument Serif minor line. */
    val JETTY = HeadlineSpec(
        mega = Face(LookFaces.RUBIK_SPRAY, 400, 140f),
        megaColor = 0xFFFF0503.toInt(),
        megaShadows = listOf(Smudge(0f, 0f, 10f, 0xCCFF0503.toInt()), Smudge(0f, 3f, 8f, 0x66000000)),
        megaBaseline = 0.94f, megaRefPx = 140f, slotSplitRatio = 0.237f,
        minor = Face(LookFaces.INSTRUMENT_SERIF, 400, 42.5f, -0.02f),
        minorColor = 0xFFFFFFFF.toInt(),
        accentColor = 0xFFFFFFFF.toInt(), accentStrokeColor = 0xFFFFFFFF.toInt(),
        minorShadows = listOf(Smudge(0f, 3f, 8f, 0x80000000.toInt())),
        minorGapFrac = 0.3f, minorBaseline = 0.9f,
        megaLineHeight = 1f,
        plateA = true, plateAScale = 1f,
        plateB = true, plateBScale = 1f,
        cardFillColor = 0xFFFFFFFF.toInt(),
        flow = RowFlow(203f, 198f, 16f, 1.15f, dimSmallWords = true, smallWordAlpha = 0.8509804f),
        flowShadows = listOf(Smudge(0f, 0f, 6f, 0xCCFF2222.toInt())))

    /** LANYARD: Archivo Black headline and minor line. */
    val LANYARD = HeadlineSpec(
        mega = Face(LookFaces.ARCHIVO_BLACK, 400, 93f, -0.06f),
        megaCasing = Casing.AS_SAID,
        megaColor = 0xFFFFFFFF.toInt(),
        megaShadows = listOf(Smudge(0f, 3f, 8f, 0x99000000.toInt())),
        megaBaseline = 0.95f, megaRefPx = 93f, slotSplitRatio = 0.24f,
        minor = Face(LookFaces.ARCHIVO_BLACK, 400, 26f, -0.06f, Metrics(1.035f, 0.312f)),
        tailCasing = Casing.AS_SAID,
        minorColor = 0xFFFFFFFF.toInt(),
        accentColor = 0xFFFFFFFF.toInt(), accentStrokeColor = 0xFFFFFFFF.toInt(),
        minorShadows = listOf(Smudge(0f, 3f, 8f, 0x80000000.toInt())),
        minorGapFrac = 0.3f, minorBaseline = 0.9f,
        rowTrackingEm = -0.06f,
        plateA = true, plateAScale = 1f,
        plateB = true, plateBScale = 1f,
        flow = RowFlow(0f, 196f, 11f, 1f),
        tailWeight = 400)

    /** MULLION: Montserrat ExtraBold headline, Montserrat Bold minor line. */
    val MULLION = HeadlineSpec(
        mega = Face(Fonts.MONTSERRAT, 800, 75f, 0.06f),
        megaColor = 0xFFFFE14F.toInt(),
        megaShadows = listOf(Smudge(0f, 3f, 8f, 0x99000000.toInt())),
        megaBaseline = 0.92f, megaRefPx = 75f, slotSplitRatio = 0.234f,
        minor = Face(Fonts.MONTSERRAT, 700, 15f),
        minorColor = 0xFFFFFFFF.toInt(), minorAlpha = 0.8509804f,
        accentColor = 0xFFFFE14F.toInt(),
        minorShadows = listOf(Smudge(0f, 2f, 4f, 0x80000000.toInt())),
        minorGapFrac = 0.3f, minorBaseline = 0.9f)

    /** FERRIER: Fredoka headline, Poppins Bold minor line with a Devanagari script face. */
    val FERRIER = HeadlineSpec(
        mega = Face(LookFaces.FREDOKA, 400, 99f),
        megaCasing = Casing.AS_SAID,
        megaColor = 0xFF6E7B2E.toInt(),
        megaShadows = listOf(Smudge(0f, 3f, 8f, 0x99000000.toInt())),
        megaBaseline = 0.9f, megaRefPx = 99f, slotSplitRatio = 0.245f,
        minor = Face(LookFaces.POPPINS_700, 700, 22.1f),
        tailCasing = Casing.AS_SAID,
        minorColor = 0xFFFAF3E4.toInt(), minorAlpha = 0.8509804f,
        accentColor = 0xFF6E7B2E.toInt(),
        minorShadows = listOf(Smudge(0f, 2f, 4f, 0x80000000.toInt())),
        minorGapFrac = 0.3f, minorBaseline = 0.854f,
        megaLineHeight = 0.99f,
        fit = RowFit(0.355f), fitWeight = 700,
        scriptFamily = LookFaces.POPPINS_700_DEVA,
        fitOffsetX = -0.4f, fitOffsetY = 1.4f)

    /** COVE: VP Pixel headline, Special Elite minor line. */
    val COVE = HeadlineSpec(
        mega = Face(MoreFonts.VP_PIXEL, 400, 60f),
        megaColor = 0xFFF25FA0.toInt(),
        megaShadows = listOf(Smudge(0f, 0f, 6f, 0x99F25FA0.toInt())),
        megaBaseline = 0.92f, megaRefPx = 60f, slotSplitRatio = 0.23f,
        minor = Face(LookFaces.SPECIAL_ELITE, 400, 22.55f),
        minorColor = 0xFFF6EFE2.toInt(), minorAlpha = 0.8509804f,
        accentColor = 0xFFF25FA0.toInt(),
        minorShadows = listOf(Smudge(0f, 2f, 4f, 0x80000000.toInt())),
        minorGapFrac = 0.3f, minorBaseline = 0.859f,
        megaLineHeight = 1.03f,
        fit = RowFit(0.397f),
        fitOffsetX = -0.7f, fitOffsetY = -0.25f)

    /** ELLIS: italic serif headline, Montserrat ExtraBold minor line in a chip. */
    val ELLIS = HeadlineSpec(
        mega = Face(Fonts.INSTRUMENT_SERIF_ITALIC, 400, 64f, italic = true),
        megaCasing = Casing.AS_SAID,
        megaColor = 0xFF2B53D4.toInt(),
        megaShadows = listOf(Smudge(0f, 3f, 8f, 0x80000000.toInt())),
        megaBaseline = 0.92f, megaRefPx = 64f, slotSplitRatio = 0.235f,
        minor = Face(Fonts.MONTSERRAT, 800, 18f),
        tailCasing = Casing.AS_SAID,
        minorColor = 0xFFEAF0FF.toInt(), minorAlpha = 0.8509804f,
        accentColor = 0xFF2B53D4.toInt(),
        minorShadows = listOf(Smudge(0f, 2f, 4f, 0x80000000.toInt())),
        minorGapFrac = 0.3f, minorBaseline = 0.9f,
        tailChip = true)

    /** QUAY: Instrument Serif headline and minor line. */
    val QUAY = HeadlineSpec(
        mega = Face(LookFaces.INSTRUMENT_SERIF, 400, 120f),
        megaCasing = Casing.AS_SAID,
        megaColor = 0xFFE50914.toInt(),
        megaShadows = listOf(Smudge(0f, 0f, 10f, 0xAAE50914.toInt())),
        megaBaseline = 0.93f, megaRefPx = 120f, slotSplitRatio = 0.245f,
        minor = Face(LookFaces.INSTRUMENT_SERIF, 400, 34.82f, fontScale = 0.923f),
        tailCasing = Casing.AS_SAID,
        minorColor = 0xFFEDEDED.toInt(), minorAlpha = 0.8509804f,
        accentColor = 0xFFE50914.toInt(), accentStrokeColor = 0xFFE50914.toInt(),
        minorShadows = listOf(Smudge(0f, 0f, 4f, 0x80E50914.toInt())),
        minorGapFrac = 0.3f, minorBaseline = 0.848f,
        plateA = true, plateAScale = 1f,
        plateB = true, plateBScale = 133f,
        minorLineHeight = 1.034f,
        fit = RowFit(0.3721999f),
        fitColor = 0xFFE50914.toInt(),
        fitScale = 0.7438254f)

    /** BEACON: Kaushan headline, Montserrat ExtraBold minor line in a chip. */
    val BEACON = HeadlineSpec(
        mega = Face(LookFaces.KAUSHAN, 400, 95f),
        megaCasing = Casing.AS_SAID,
        megaColor = 0xFF2742C4.toInt(),
        megaShadows = listOf(Smudge(0f, 3f, 8f, 0x80000000.toInt())),
        megaBaseline = 0.92f, megaRefPx = 95f, slotSplitRatio = 0.255f,
        minor = Face(Fonts.MONTSERRAT, 800, 22.9f),
        tailCasing = Casing.AS_SAID,
        minorColor = 0xFFFFFFFF.toInt(), minorAlpha = 0.8509804f,
        accentColor = 0xFF2742C4.toInt(),
        minorShadows = listOf(Smudge(0f, 2f, 4f, 0x80000000.toInt())),
        minorGapFrac = 0.3f, minorBaseline = 0.852f,
        megaLineHeight = 1.23f,
        tailChip = true,
        fit = RowFit(0.398f),
        fitOffsetX = -3.25f, fitOffsetY = -0.4f)

    /** NETTING: italic Poppins headline, Inter minor line, flower fill. */
    val NETTING = HeadlineSpec(
        mega = Face(LookFaces.POPPINS_800I, 800, 52f, italic = true),
        megaCasing = Casing.AS_SAID,
        megaColor = 0xFF141414.toInt(),
        megaShadows = listOf(Smudge(0f, 2f, 6f, 0x66000000)),
        megaBaseline = 0.46f, megaRefPx = 52f, slotSplitRatio = 0.237f,
        minor = Face(LookFaces.INTER_TEXT, 400, 22f, -0.03f),
        tailCasing = Casing.AS_SAID,
        minorColor = 0xFFFFFFFF.toInt(),
        accentColor = 0xFFFFFFFF.toInt(), accentStrokeColor = 0xFFFFFFFF.toInt(),
        minorShadows = listOf(Smudge(0f, 1.5f, 3f, 0x66000000)),
        minorGapFrac = 0.3f, minorBaseline = 0.9f,
        megaLineHeight = 0.88f,
        panelEdgeColor = 0xFF8BE01E.toInt(),
        panelPadX = 0.08f, panelPadY = 0.12f, panelRadiusPx = 3f,
        plateA = true, plateAScale = 1f,
        plateB = true, plateBScale = 1f, plateBWidthPx = 1f,
        flowerFill = true, cardFillColor = 0xFFFFFFFF.toInt(),
        popsPerLine = 11, popIntervalMs = 150f, popTotalMs = 400f,
        flowerDensity = 0.175f, flowerSize = 0.29947916f,
        flow = RowFlow(0f, 206.8f, 9f, 1.2f))

    /** UNDERWAY: small Anton headline, upper-case Anton minor line. */
    val UNDERWAY = HeadlineSpec(
        mega = Face(Fonts.ANTON, 400, 20.6f),
        megaColor = 0xFFB4D449.toInt(),
        megaShadows = listOf(Smudge(0f, 2f, 4f, 0x66000000)),
        megaBaseline = 0.9f, megaRefPx = 20.6f, slotSplitRatio = 0.239f,
        minor = Face(Fonts.ANTON, 400, 12.8f),
        minorCasing = Casing.UPPER,
        minorColor = 0xFFFCF7F9.toInt(),
        accentColor = 0xFFFCF7F9.toInt(), accentStrokeColor = 0xFFC4DC70.toInt(),
        minorShadows = listOf(Smudge(0f, 1.5f, 3f, 0x80000000.toInt())),
        minorGapFrac = 0.3f, minorBaseline = 0.9f)
}
