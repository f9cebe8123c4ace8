package com.rentaro.render.captions.looksdata

import com.rentaro.render.captions.engine.Fonts
import com.rentaro.render.captions.engine.Metrics
import com.rentaro.render.captions.engine.MoreFonts

/** The headline shapes used by the caption looks. */
internal object HeadlineSpecs {
    /** DRIFTWOOD: Luckiest Guy headline, Montserrat Black minor line. */
    val DRIFTWOOD = HeadlineSpec(
        title = Face(MoreFonts.LUCKIEST_GUY, 400, 85f, 0.02f, MoreFonts.LUCKIEST_GUY_METRICS),
        titleColor = 0xFFFF6A2B.toInt(),
        titleSmudges = listOf(Smudge(0f, 2f, 8f, 0x8C000000.toInt())),
        titleWidth = 0.92f, titleMaxPx = 85f, titleY = 0.24f,
        row = Face(Fonts.MONTSERRAT, 900, 20.5f, -0.01f),
        idle = 0xFFFFF1DC.toInt(), idleOpacity = 0.8509804f,
        lit = 0xFFFF6A2B.toInt(),
        rowSmudges = listOf(Smudge(0f, 3f, 4f, 0x66000000)),
        gapEm = 0.35f, rowMax = 0.88f,
        markScale = 1.06f, markLsEm = -0.02f)

    /** IBIS: condensed Anton headline with yellow panels. */
    val IBIS = HeadlineSpec(
        title = Face(Fonts.ANTON, 400, 121f),
        titleColor = 0xFFFFFFFF.toInt(),
        titleSmudges = listOf(Smudge(0f, 2f, 8f, 0x8C000000.toInt())),
        titleWidth = 0.877f, titleMaxPx = 121f, titleY = 0.238f,
        row = Face(Fonts.MONTSERRAT, 700, 22f),
        idle = 0xFFFFFFFF.toInt(), idleOpacity = 0.8509804f,
        lit = 0xFFFFE500.toInt(),
        rowSmudges = listOf(Smudge(0f, 3f, 4f, 0x66000000)),
        gapEm = 0.12f, rowMax = 0.9086f,
        markScale = 1.135f,
        rowBox = 0x3DFFE500, rowBoxPadX = 2.5f, rowBoxPadY = 0f, rowBoxRadius = 4f,
        rowBoxInLayout = true, impactBoxed = true,
        titleLit = 0xFFFFE500.toInt(), titleBox = 0x3DFFE500,
        titleBoxPadXEm = 0.4f, titleBoxPadYEm = 0.215f, titleBoxRadius = 6f,
        impactScale = 1.16f,
        fit = RowFit(-0.03772727f), markWeight = 700,
        rowDy = -1.9f, bigDy = -0.85f, rowBoxRoom = 4.5f)

    /** GARNET: Inter Black headline, Inter Bold minor line. */
    val GARNET = HeadlineSpec(
        title = Face(Fonts.INTER, 900, 94f, -0.02f),
        titleColor = 0xFFA8FF1A.toInt(),
        titleSmudges = listOf(Smudge(0f, 2f, 8f, 0x8C000000.toInt())),
        titleWidth = 0.945f, titleMaxPx = 94f, titleY = 0.2375f,
        row = Face(Fonts.INTER, 700, 21.55f),
        idle = 0xFFFFFFFF.toInt(), idleOpacity = 0.8509804f,
        lit = 0xFFA8FF1A.toInt(),
        rowSmudges = listOf(Smudge(0f, 3f, 4f, 0x66000000)),
        gapEm = 0.25f, rowMax = 0.886f,
        markScale = 1.02f,
        impactScale = 1f,
        fit = RowFit(0.416f),
        rowDy = -0.9f, bigDy = -0.9f)

    /** PAINTER: Anton headline, Unna minor line, two plates. */
    val PAINTER = HeadlineSpec(
        tieLast = false, fallbackLongest = true,
        title = Face(Fonts.ANTON, 400, 137f),
        titleColor = 0xFFFFF600.toInt(),
        titleSmudges = listOf(Smudge(0f, 3f, 8f, 0x99000000.toInt())),
        titleWidth = 0.918f, titleMaxPx = 137f, titleY = 0.237f,
        row = Face(LookFaces.UNNA, 400, 17f, 0.05f),
        rowCase = Casing.AS_SAID, impactCase = Casing.UPPER,
        idle = 0xFFFFF600.toInt(),
        lit = 0xFFFFF600.toInt(), impactColor = 0xFFFFF600.toInt(),
        rowSmudges = listOf(Smudge(0f, 2f, 4f, 0x80000000.toInt())),
        gapEm = 0.4f, rowMax = 0.88f,
        markScale = 1.0588236f,
        revealRow = true, rowFadeMs = 110f, rowRise = 3f, rowRiseMs = 200f,
        titleOnWord = true, titleFadeMs = 133f, titleRise = 31f, titleRiseMs = 305f,
        rowOutline = 1f,
        content = Face(Fonts.ANTON, 400, 18f))

    /** OUTHAUL: condensed Anton headline, Gloria minor line. */
    val OUTHAUL = HeadlineSpec(
        tieLast = true, fallbackLongest = true,
        title = Face(Fonts.ANTON, 400, 118f),
        titleColor = 0xFF96FF1A.toInt(),
        titleSmudges = listOf(Smudge(0f, 3f, 8f, 0x99000000.toInt())),
        titleWidth = 0.918f, titleMaxPx = 118f, titleY = 0.2378f,
        row = Face(LookFaces.GLORIA, 400, 28f),
        idle = 0xFFFFFFFF.toInt(),
        lit = 0xFF96FF1A.toInt(), impactColor = 0xFF96FF1A.toInt(),
        rowSmudges = listOf(Smudge(0f, 2f, 4f, 0x80000000.toInt())),
        gapEm = 0.3f, rowMax = 0.88f,
        markScale = 1f,
        revealRow = true, rowFadeMs = 133f, rowRise = 3f, rowRiseMs = 200f,
        titleFadeMs = 230f, titleRise = -30f, titleRiseMs = 373f,
        titleEnterAtStart = true)

    /** KEEL: Gloock headline and minor line; "is" and "are" are dimmed. */
    val KEEL = HeadlineSpec(
        title = Face(LookFaces.GLOOCK, 400, 140f, -0.04f),
        titleColor = 0xFFFFF18F.toInt(),
        titleSmudges = listOf(Smudge(0f, 3f, 8f, 0x99000000.toInt())),
        titleWidth = 0.94f, titleMaxPx = 140f, titleY = 0.238f,
        row = Face(LookFaces.GLOOCK, 400, 41f, -0.04f),
        idle = 0xFFFFF18F.toInt(),
        lit = 0xFFFFF18F.toInt(), impactColor = 0xFFFFF18F.toInt(),
        rowSmudges = listOf(Smudge(0f, 3f, 8f, 0x99000000.toInt())),
        gapEm = 0.3f, rowMax = 0.9f,
        revealRow = true, rowFadeMs = 1f,
        titleOnWord = true, titleFadeMs = 1f,
        flow = RowFlow(206.8f, 198f, 18f, 1.15f, setOf("is", "are"), true, 0.8509804f))

    /** JETTY: Rubik Spray headline with a glow, Instrument Serif minor line. */
    val JETTY = HeadlineSpec(
        title = Face(LookFaces.RUBIK_SPRAY, 400, 140f),
        titleColor = 0xFFFF0503.toInt(),
        titleSmudges = listOf(Smudge(0f, 0f, 10f, 0xCCFF0503.toInt()), Smudge(0f, 3f, 8f, 0x66000000)),
        titleWidth = 0.94f, titleMaxPx = 140f, titleY = 0.237f,
        row = Face(LookFaces.INSTRUMENT_SERIF, 400, 42.5f, -0.02f),
        idle = 0xFFFFFFFF.toInt(),
        lit = 0xFFFFFFFF.toInt(), impactColor = 0xFFFFFFFF.toInt(),
        rowSmudges = listOf(Smudge(0f, 3f, 8f, 0x80000000.toInt())),
        gapEm = 0.3f, rowMax = 0.9f,
        markScale = 1f,
        revealRow = true, rowFadeMs = 1f,
        titleOnWord = true, titleFadeMs = 1f,
        markRowColor = 0xFFFFFFFF.toInt(),
        flow = RowFlow(203f, 198f, 16f, 1.15f, capsTwo = true, idleOpacity = 0.8509804f),
        markRowSmudges = listOf(Smudge(0f, 0f, 6f, 0xCCFF2222.toInt())))

    /** LANYARD: Archivo Black headline and minor line. */
    val LANYARD = HeadlineSpec(
        title = Face(LookFaces.ARCHIVO_BLACK, 400, 93f, -0.06f),
        titleCase = Casing.AS_SAID,
        titleColor = 0xFFFFFFFF.toInt(),
        titleSmudges = listOf(Smudge(0f, 3f, 8f, 0x99000000.toInt())),
        titleWidth = 0.95f, titleMaxPx = 93f, titleY = 0.24f,
        row = Face(LookFaces.ARCHIVO_BLACK, 400, 26f, -0.06f, Metrics(1.035f, 0.312f)),
        impactCase = Casing.AS_SAID,
        idle = 0xFFFFFFFF.toInt(),
        lit = 0xFFFFFFFF.toInt(), impactColor = 0xFFFFFFFF.toInt(),
        rowSmudges = listOf(Smudge(0f, 3f, 8f, 0x80000000.toInt())),
        gapEm = 0.3f, rowMax = 0.9f,
        markLsEm = -0.06f,
        revealRow = true, rowFadeMs = 1f,
        titleOnWord = true, titleFadeMs = 1f,
        flow = RowFlow(0f, 196f, 11f, 1f),
        indicWeight = 400)

    /** MULLION: Montserrat ExtraBold headline, Montserrat Bold minor line. */
    val MULLION = HeadlineSpec(
        title = Face(Fonts.MONTSERRAT, 800, 75f, 0.06f),
        titleColor = 0xFFFFE14F.toInt(),
        titleSmudges = listOf(Smudge(0f, 3f, 8f, 0x99000000.toInt())),
        titleWidth = 0.92f, titleMaxPx = 75f, titleY = 0.234f,
        row = Face(Fonts.MONTSERRAT, 700, 15f),
        idle = 0xFFFFFFFF.toInt(), idleOpacity = 0.8509804f,
        lit = 0xFFFFE14F.toInt(),
        rowSmudges = listOf(Smudge(0f, 2f, 4f, 0x80000000.toInt())),
        gapEm = 0.3f, rowMax = 0.9f)

    /** FERRIER: Fredoka headline, Poppins Bold minor line with a Devanagari script face. */
    val FERRIER = HeadlineSpec(
        title = Face(LookFaces.FREDOKA, 400, 99f),
        titleCase = Casing.AS_SAID,
        titleColor = 0xFF6E7B2E.toInt(),
        titleSmudges = listOf(Smudge(0f, 3f, 8f, 0x99000000.toInt())),
        titleWidth = 0.9f, titleMaxPx = 99f, titleY = 0.245f,
        row = Face(LookFaces.POPPINS_700, 700, 22.1f),
        impactCase = Casing.AS_SAID,
        idle = 0xFFFAF3E4.toInt(), idleOpacity = 0.8509804f,
        lit = 0xFF6E7B2E.toInt(),
        rowSmudges = listOf(Smudge(0f, 2f, 4f, 0x80000000.toInt())),
        gapEm = 0.3f, rowMax = 0.854f,
        markScale = 0.99f,
        fit = RowFit(0.355f), markWeight = 700,
        indicFace = LookFaces.POPPINS_700_DEVA,
        rowDy = -0.4f, bigDy = 1.4f)

    /** COVE: VP Pixel headline, Special Elite minor line. */
    val COVE = HeadlineSpec(
        title = Face(MoreFonts.VP_PIXEL, 400, 60f),
        titleColor = 0xFFF25FA0.toInt(),
        titleSmudges = listOf(Smudge(0f, 0f, 6f, 0x99F25FA0.toInt())),
        titleWidth = 0.92f, titleMaxPx = 60f, titleY = 0.23f,
        row = Face(LookFaces.SPECIAL_ELITE, 400, 22.55f),
        idle = 0xFFF6EFE2.toInt(), idleOpacity = 0.8509804f,
        lit = 0xFFF25FA0.toInt(),
        rowSmudges = listOf(Smudge(0f, 2f, 4f, 0x80000000.toInt())),
        gapEm = 0.3f, rowMax = 0.859f,
        markScale = 1.03f,
        fit = RowFit(0.397f),
        rowDy = -0.7f, bigDy = -0.25f)

    /** ELLIS: italic serif headline, Montserrat ExtraBold minor line in a chip. */
    val ELLIS = HeadlineSpec(
        title = Face(Fonts.INSTRUMENT_SERIF_ITALIC, 400, 64f, italic = true),
        titleCase = Casing.AS_SAID,
        titleColor = 0xFF2B53D4.toInt(),
        titleSmudges = listOf(Smudge(0f, 3f, 8f, 0x80000000.toInt())),
        titleWidth = 0.92f, titleMaxPx = 64f, titleY = 0.235f,
        row = Face(Fonts.MONTSERRAT, 800, 18f),
        impactCase = Casing.AS_SAID,
        idle = 0xFFEAF0FF.toInt(), idleOpacity = 0.8509804f,
        lit = 0xFF2B53D4.toInt(),
        rowSmudges = listOf(Smudge(0f, 2f, 4f, 0x80000000.toInt())),
        gapEm = 0.3f, rowMax = 0.9f,
        impactInTitleFace = true)

    /** QUAY: Instrument Serif headline and minor line. */
    val QUAY = HeadlineSpec(
        title = Face(LookFaces.INSTRUMENT_SERIF, 400, 120f),
        titleCase = Casing.AS_SAID,
        titleColor = 0xFFE50914.toInt(),
        titleSmudges = listOf(Smudge(0f, 0f, 10f, 0xAAE50914.toInt())),
        titleWidth = 0.93f, titleMaxPx = 120f, titleY = 0.245f,
        row = Face(LookFaces.INSTRUMENT_SERIF, 400, 34.82f, scaleX = 0.923f),
        impactCase = Casing.AS_SAID,
        idle = 0xFFEDEDED.toInt(), idleOpacity = 0.8509804f,
        lit = 0xFFE50914.toInt(), impactColor = 0xFFE50914.toInt(),
        rowSmudges = listOf(Smudge(0f, 0f, 4f, 0x80E50914.toInt())),
        gapEm = 0.3f, rowMax = 0.848f,
        revealRow = true, rowFadeMs = 1f,
        titleOnWord = true, titleFadeMs = 133f,
        impactScale = 1.034f,
        fit = RowFit(0.3721999f),
        contentColor = 0xFFE50914.toInt(),
        indicScale = 0.7438254f)

    /** BEACON: Kaushan headline, Montserrat ExtraBold minor line in a chip. */
    val BEACON = HeadlineSpec(
        title = Face(LookFaces.KAUSHAN, 400, 95f),
        titleCase = Casing.AS_SAID,
        titleColor = 0xFF2742C4.toInt(),
        titleSmudges = listOf(Smudge(0f, 3f, 8f, 0x80000000.toInt())),
        titleWidth = 0.92f, titleMaxPx = 95f, titleY = 0.255f,
        row = Face(Fonts.MONTSERRAT, 800, 22.9f),
        impactCase = Casing.AS_SAID,
        idle = 0xFFFFFFFF.toInt(), idleOpacity = 0.8509804f,
        lit = 0xFF2742C4.toInt(),
        rowSmudges = listOf(Smudge(0f, 2f, 4f, 0x80000000.toInt())),
        gapEm = 0.3f, rowMax = 0.852f,
        markScale = 1.23f,
        impactInTitleFace = true,
        fit = RowFit(0.398f),
        rowDy = -3.25f, bigDy = -0.4f)

    /** NETTING: italic Poppins headline, Inter minor line, flower fill. */
    val NETTING = HeadlineSpec(
        title = Face(LookFaces.POPPINS_800I, 800, 52f, italic = true),
        titleCase = Casing.AS_SAID,
        titleColor = 0xFF141414.toInt(),
        titleSmudges = listOf(Smudge(0f, 2f, 6f, 0x66000000)),
        titleWidth = 0.46f, titleMaxPx = 52f, titleY = 0.237f,
        row = Face(LookFaces.INTER_TEXT, 400, 22f, -0.03f),
        impactCase = Casing.AS_SAID,
        idle = 0xFFFFFFFF.toInt(),
        lit = 0xFFFFFFFF.toInt(), impactColor = 0xFFFFFFFF.toInt(),
        rowSmudges = listOf(Smudge(0f, 1.5f, 3f, 0x66000000)),
        gapEm = 0.3f, rowMax = 0.9f,
        markScale = 0.88f,
        titleBox = 0xFF8BE01E.toInt(),
        titleBoxPadXEm = 0.08f, titleBoxPadYEm = 0.12f, titleBoxRadius = 3f,
        revealRow = true, rowFadeMs = 1f,
        titleOnWord = true, titleFadeMs = 1f, titleRiseMs = 1f,
        titleBoxAlways = true, markRowColor = 0xFFFFFFFF.toInt(),
        titlePairChars = 11, titleBoxSlideDelayMs = 150f, titleBoxSlideMs = 400f,
        titleBoxTop = 0.175f, titleBoxBottom = 0.29947916f,
        flow = RowFlow(0f, 206.8f, 9f, 1.2f))

    /** UNDERWAY: small Anton headline, upper-case Anton minor line. */
    val UNDERWAY = HeadlineSpec(
        title = Face(Fonts.ANTON, 400, 20.6f),
        titleColor = 0xFFB4D449.toInt(),
        titleSmudges = listOf(Smudge(0f, 2f, 4f, 0x66000000)),
        titleWidth = 0.9f, titleMaxPx = 20.6f, titleY = 0.239f,
        row = Face(Fonts.ANTON, 400, 12.8f),
        rowCase = Casing.UPPER,
        idle = 0xFFFCF7F9.toInt(),
        lit = 0xFFFCF7F9.toInt(), impactColor = 0xFFC4DC70.toInt(),
        rowSmudges = listOf(Smudge(0f, 1.5f, 3f, 0x80000000.toInt())),
        gapEm = 0.3f, rowMax = 0.9f)
}
