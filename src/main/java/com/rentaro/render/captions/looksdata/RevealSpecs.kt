/*
 * Holds a fixed set of named RevealSpec presets. Each one is built once, when the RevealSpecs
 * object is first accessed, and callers then share that same instance. Every preset passes only
 * named arguments, so any RevealSpec parameter left out takes its declared default; presets differ
 * mostly in which parameters they choose to set. Colours are hex literals: those above 0x7FFFFFFF
 * are Long literals and need toInt(), while smaller ones such as 0x66000000 are already Int.
 */
package com.rentaro.render.captions.looksdata

import com.rentaro.render.captions.engine.Fonts

/**
 * Property initialisers in this object run top to bottom, so a private helper such as TAFF_GLOW
 * must stay declared above every preset that reads it.
 */
object RevealSpecs {

    /**
     * Worked colour conversion: 0xFFFFFFFF is a Long, and toInt() turns it into -1, while
     * 0x80000000.toInt() gives Int.MIN_VALUE (-2147483648); toInt() keeps the low 32 bits, so the
     * packed colour is unchanged.
     */
    val WINDLASS = RevealSpec(
        row = Face(LookFaces.ARCHIVO, 700, 14f),
        rowColor = 0xFFFFFFFF.toInt(),
        rowSmudges = listOf(Smudge(0f, 1.5f, 3f, 0x80000000.toInt())),
        gapEm = 0.45f, wrapAt = 0.9f, rowLineEm = 1.3f,
        fadeMs = 120f, rise = 4f, riseMs = 220f,
        mark = Face(LookFaces.FREDOKA, 400, 43f, lsEm = -0.02f),
        markColor = 0xFFF6FBC5.toInt(),
        markSmudges = listOf(Smudge(0f, 2f, 4f, 0x80000000.toInt())),
        markFadeMs = 200f, markSlide = 15.5f, markSlideMs = 400f,
        markDropEm = 3.25f, exitMs = 120f,
    )

    /**
     * Zeroes fadeMs, markFadeMs, markSlide and markDropEm and turns hold on. markInlinePx repeats
     * the 33.65 size given to markInlineFace, but these are separate arguments, so editing one
     * does not update the other.
     */
    val VANG = RevealSpec(
        row = Face(Fonts.INTER, 700, 14.8f),
        rowColor = 0xFFFFFFFF.toInt(),
        rowSmudges = listOf(Smudge(0f, 0f, 2.5f, 0xB5FFFFFF.toInt()),
            Smudge(0f, 1f, 5f, 0x1A000000)),
        gapEm = 0.49f,
        fadeMs = 0f,
        mark = Face(LookFaces.FREDOKA, 400, 90f),
        markColor = 0xFFF6FBC5.toInt(),
        markSmudges = listOf(Smudge(0f, 0f, 2.5f, 0xCCFFFFFF.toInt()),
            Smudge(0f, 2f, 5f, 0x40000000)),
        markFadeMs = 0f, markSlide = 0f, markDropEm = 0f,
        hold = true,
        markWidth = 0.84f, blockLeft = false, markDropOfMark = 1.21f,
        markInlinePx = 33.65f,
        // Pinned overlay word drawn in its own face.
        markInlineFace = Face(LookFaces.POPPINS_800, 800, 33.65f),
        inlineCentred = true,
    )

    // Shared glow for the TAFFRAIL body, accent and sub-line.
    private val TAFF_GLOW = listOf(Smudge(0f, 0f, 1.875f, 0xEDFFFFFF.toInt()),
        Smudge(0f, 2f, 4.75f, 0x8C000000.toInt()))

    /**
     * Passes the one TAFF_GLOW list to rowSmudges, markSmudges and popSmudges, so all three are
     * the same instance. popPx repeats the 29 size of the pop Face and is set on its own. lineSet
     * takes seven positional numbers plus nudge and all, while SCUPPER passes six and RUDDER two.
     */
    val TAFFRAIL = RevealSpec(
        row = Face(LookFaces.INTER_TIGHT, 500, 21.5f, lsEm = -0.03f),
        rowColor = 0xFFF4F1ED.toInt(),
        rowSmudges = TAFF_GLOW, gapEm = 0.304f, rowLineEm = 1.163f,
        fadeMs = 73f, rise = 7.75f, riseMs = 134f,
        mark = Face(LookFaces.BLACK_HAN_SANS, 400, 75f, lsEm = -0.05f),
        markColor = 0xFF8971FA.toInt(),
        markSmudges = TAFF_GLOW,
        markFadeMs = 67f, markSlide = 0f, markDropEm = 0f,
        exitMs = 100f,
        markWidth = 0.784f, blockLeft = false, markDropOfMark = 0.905f,
        popPx = 29f,
        wordsPerRow = 3,
        exitDelayMs = 80f, markBlockDy = -5f, markedRowScale = 1.08f,
        markDx = 0f,
        lineBox = true,
        pop = Face(LookFaces.INTER_TIGHT, 900, 29f, lsEm = -0.03f),
        popCase = Casing.UPPER,
        popColor = 0xFFF4F1ED.toInt(),
        popSmudges = TAFF_GLOW,
        lineSet = LineSet(0.3027f, 0.894f, 0.2124f, 0.96f, 0.1988f, 0.98f, 0.2858f,
            nudge = -1.625f, all = false),
        accent = Accent(5000L, 1.1f, -10f, 12f, -78.5f, 77.5f),
        markRise = 25.5f, markRiseMs = 134f,
        markRestDy = 1.9f,
    )

    /**
     * Sets anchorTop and anchorTopMarked but no gapEm or wrapAt, so those two take RevealSpec
     * defaults. Row and mark share the same single-entry smudge values.
     */
    val MIZZEN = RevealSpec(
        row = Face(LookFaces.GEIST, 400, 36.4f, lsEm = -0.06f),
        rowColor = 0xFFF3F0EA.toInt(),
        rowSmudges = listOf(Smudge(0f, 1.5f, 3f, 0x66000000)),
        fadeMs = 100f, rise = 4.5f, riseMs = 100f,
        mark = Face(LookFaces.POPPINS_800I, 800, 41f, italic = true),
        markColor = 0xFF9BCDD0.toInt(),
        markSmudges = listOf(Smudge(0f, 1.5f, 3f, 0x66000000)),
        markFadeMs = 100f, markSlide = 0f, markDropEm = 1.42f,
        exitMs = 100f,
        blockLeft = false,
        anchorTop = 0.58697915f,
        anchorTopMarked = 0.7036458f,
    )

    /**
     * Cases row and mark separately: rowCase is AS_SAID and markCase is UPPER. Pop has no popCase,
     * so it takes the default, unlike TAFFRAIL. popPx 29.75 repeats the size of the PINYON pop
     * Face.
     */
    val SCUPPER = RevealSpec(
        row = Face(Fonts.HELVETICA_BOLD, 900, 25f, lsEm = -0.03f),
        rowCase = Casing.AS_SAID,
        rowColor = 0xFFFFF8E8.toInt(),
        rowSmudges = listOf(Smudge(0f, 1.5f, 3f, 0x80000000.toInt())),
        gapEm = 0.315f, rowLineEm = 1.2f,
        fadeMs = 67f, rise = 0f,
        mark = Face(LookFaces.BEBAS, 400, 57f, lsEm = -0.03f),
        markCase = Casing.UPPER,
        markColor = 0xFFFFF8E8.toInt(),
        markSmudges = listOf(Smudge(0f, 2f, 4f, 0x80000000.toInt())),
        markFadeMs = 50f, markSlide = 0f, markDropEm = 2.21f, exitMs = 100f,
        blockLeft = false,
        popPx = 29.75f,
        wordsPerRow = 4,
        fitW = 212f,
        markBlockDy = -2.5f,
        lineBox = true,
        pop = Face(LookFaces.PINYON, 400, 29.75f),
        popColor = 0xFF8E2530.toInt(),
        popSmudges = listOf(Smudge(0f, 1f, 3f, 0x33000000)),
        lineSet = LineSet(0.288f, 0.8697f, 0.237f, 0.963f, 0.329f, 0.847f,
            nudge = -0.8f, all = false),
    )

    /**
     * Flow is built entirely by position. Its first float array holds nine values, the next two
     * hold three each, and the trailing 1.6f, true, false are also read by position, so any change
     * to Flow's parameter order would silently change this preset. Row and mark both use MYNERVE,
     * at 29.4 and 37.
     */
    val DOVECOTE = RevealSpec(
        row = Face(LookFaces.MYNERVE, 400, 29.4f),
        rowColor = 0xFFF5F3EB.toInt(),
        rowSmudges = listOf(Smudge(0f, 1.5f, 3f, 0x80000000.toInt())),
        fadeMs = 67f, rise = 0.25f, riseMs = 67f,
        mark = Face(LookFaces.MYNERVE, 400, 37f),
        markColor = 0xFFFFD400.toInt(),
        markSmudges = listOf(Smudge(0f, 1.5f, 3f, 0x80000000.toInt())),
        markFadeMs = 67f, markSlide = 0f, markDropEm = 1.45f,
        hold = true, blockLeft = false,
        flow = Flow(1f, 0.33f, 1.07f,
            floatArrayOf(0.782f, 0.706f, 0.918f, 1.105f, 0.978f,
                1.241f, 0.782f, 0.706f, 0.918f),
            0.374f, 0.068f,
            floatArrayOf(0.612f, 0.527f, 0.612f),
            floatArrayOf(0.17f, 0.451f, 0.119f),
            1.6f, true, false),
        strokeEm = 0.014f,
    )

    /**
     * Uses ARCHIVO_BLACK for row, mark and pop, and sets hookCard with inlineAlways off. lineSet
     * mixes two positional values with named gap and nudge, leaving all other LineSet parameters
     * at their defaults.
     */
    val RUDDER = RevealSpec(
        row = Face(LookFaces.ARCHIVO_BLACK, 400, 24.25f, lsEm = -0.07f),
        rowColor = 0xFFFFFFFF.toInt(),
        rowSmudges = listOf(Smudge(0f, 2f, 6f, 0x99000000.toInt())),
        gapEm = 0.28f, wrapAt = 1f, rowLineEm = 0.927f,
        fadeMs = 25f, rise = 0f,
        mark = Face(LookFaces.ARCHIVO_BLACK, 400, 90f),
        markColor = 0xFFFFFFFF.toInt(), markSmudges = listOf(Smudge(0f, 3f, 8f, 0x99000000.toInt())),
        markFadeMs = 1f, markSlide = 0f, markDropEm = 0f,
        hold = true,
        markWidth = 0.78f, blockLeft = false, markDropOfMark = 0.85f,
        inlineAlways = false,
        hookCard = true,
        popPx = 37f,
        pop = Face(LookFaces.ARCHIVO_BLACK, 400, 37f, lsEm = -0.06f),
        lineSet = LineSet(0.1364f, 0.825f, gap = -1.75f, nudge = -0.35000002f),
    )

    /**
     * Passes no mark, markColor or markSmudges, so every mark setting comes from RevealSpec
     * defaults. Beyond row styling, only hold, blockLeft and allBehind are set.
     */
    val HAWSER = RevealSpec(
        row = Face(Fonts.ANTON, 400, 54.9f),
        rowCase = Casing.UPPER,
        rowColor = 0xFFFFFFFF.toInt(),
        rowSmudges = listOf(Smudge(0f, 2f, 4f, 0x66000000)),
        gapEm = 0.53f, wrapAt = 0.857f, rowLineEm = 1.1475f,
        fadeMs = 0f,
        hold = true, blockLeft = false,
        allBehind = true,
    )

    /**
     * Perch takes seven positional floats before its named arguments. Its alt Face, FREDOKA at
     * 70.5, sits beside the main DANCING mark at 70. markShortLetters and markShortScale are set
     * alongside perch.
     */
    val BELFRY = RevealSpec(
        row = Face(Fonts.MONTSERRAT, 700, 16.2f),
        rowColor = 0xFFFFFFFF.toInt(),
        rowSmudges = listOf(Smudge(0f, 1.5f, 3f, 0x66000000)),
        wrapAt = 1f, rowLineEm = 1.159f,
        fadeMs = 120f, rise = 0f,
        mark = Face(LookFaces.DANCING, 700, 70f),
        markColor = 0xFFF3F0BD.toInt(),
        markSmudges = listOf(Smudge(0f, 2f, 4f, 0x66000000)),
        markFadeMs = 120f, markSlide = 0f, markDropEm = 0f, exitMs = 120f,
        markWidth = 0.7925926f, blockLeft = false, markDropOfMark = 0.967f,
        perch = Perch(30.2f, 0.78984374f, 0.69375f, 0.18125f, 0.19166666f, 1.62f, 0.371875f,
            alt = Face(LookFaces.FREDOKA, 400, 70.5f),
            altShare = 0.33f, altDropOfMark = 0.958f, markRowAt = 0.7171875f,
            markRowPerPx = -0.548f, markRowsExtra = 1.2f,
            markDropAdd = 4.45f, altDropAdd = 7.975f),
        markShortLetters = 4, markShortScale = 0.775f,
    )

    /**
     * Gives no mark Face. ringLabel carries its own POPPINS_600 Face, followed by one float, a
     * colour int equal to rowColor, and then fourteen more numbers. All of these are read by
     * position, so their order must follow RingLabel's parameter list.
     */
    val EFFIGY = RevealSpec(
        row = Face(LookFaces.MYNERVE, 400, 27f),
        rowColor = 0xFFFFFDF7.toInt(),
        rowSmudges = listOf(Smudge(0f, 1.5f, 3f, 0x66000000)),
        gapEm = 0.37f, rowLineEm = 1.15f,
        fadeMs = 63f,
        exitMs = 120f,
        blockLeft = false, inlineAlways = false,
        halves = true,
        markAloneScale = 1.2f, fitW = 206.8f,
        ringLabel = RingLabel(Face(LookFaces.POPPINS_600, 600, 31.15f), 0.496875f,
            0xFFFFFDF7.toInt(), 125f, 60f, 200f, 2300f, 267f, 0.617f, 0.5f, 0.477f,
            -1.8f, 0.93f, 1f, 0.8f, 0.55f, 0.73f),
        holdTailMs = 199f,
    )

    /**
     * Pairs the dark markColor 0xFF161616 with the light markBox 0xFFF2EEE4 and gives no
     * markSmudges. markBoxTopEm repeats the 0.89 used for markDropOfMark. Scatter takes six
     * positional floats.
     */
    val CLOISTER = RevealSpec(
        row = Face(LookFaces.INSTRUMENT_SERIF, 400, 20.5f), rowColor = 0xFFFFFFFF.toInt(),
        rowSmudges = listOf(Smudge(0f, 1.5f, 3f, 0x66000000)),
        fadeMs = 120f,
        mark = Face(LookFaces.BBH_BARTLE, 400, 37.15f), markCase = Casing.UPPER,
        markColor = 0xFF161616.toInt(),
        markFadeMs = 120f, markSlide = 0f, markDropEm = 0.30487806f, exitMs = 120f,
        markWidth = 0.78333336f, blockLeft = false, markDropOfMark = 0.89f,
        markBox = 0xFFF2EEE4.toInt(),
        markBoxW = 211.5f,
        markBoxTopEm = 0.89f, markBoxBottomEm = 0.26f,
        scatter = Scatter(-41.75f, 47.45f, 350f, 490f, 8f, 8.75f),
    )

    /**
     * Takes its row face from ChorusLook instead of LookFaces or Fonts. markInlinePx repeats the
     * 18 size of the ABRIL mark Face, and markBehind is set together with hold, with both fades at
     * zero.
     */
    val ABBEY = RevealSpec(
        row = Face(ChorusLook.POPPINS_BOLD, 700, 11.5f), rowColor = 0xFFFFFFFF.toInt(),
        rowSmudges = listOf(Smudge(0f, 1.5f, 3f, 0x80000000.toInt())),
        fadeMs = 0f,
        mark = Face(LookFaces.ABRIL, 400, 18f),
        markColor = 0xFFFFE450.toInt(), markSmudges = listOf(Smudge(0f, 1.5f, 3f, 0x80000000.toInt())),
        markFadeMs = 0f, markSlide = 0f,
        hold = true, blockLeft = false,
        markInlinePx = 18f,
        markBehind = true,
    )
}
