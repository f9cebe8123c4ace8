package com.rentaro.render.captions.looksdata

import com.rentaro.render.captions.engine.Fonts

/**
 * Kotlin builds every property of this object in textual order, on first access to RevealSpecs.
 * Colour literals above 0x7FFFFFFF are Long, so .toInt() keeps the bit pattern as a negative Int;
 * for example, 0xFFFFFFFF becomes -1. Literals such as 0x66000000 already fit in an Int and need
 * no conversion.
 */
object RevealSpecs {

    val WINDLASS = RevealSpec(
        bodyFace = Face(LookFaces.ARCHIVO, 700, 14f),
        bodyColor = 0xFFFFFFFF.toInt(),
        bodyHalo = listOf(Smudge(0f, 1.5f, 3f, 0x80000000.toInt())),
        bodyRotDeg = 0.45f, inDuration = 0.9f, staggerStep = 1.3f,
        planePx = 120f, burnnerDiag = 4f, slideOffsetPx = 220f,
        accentFace = Face(LookFaces.FREDOKA, 400, 43f, letterTrackingEm = -0.02f),
        accentColor = 0xFFF6FBC5.toInt(),
        accentHalo = listOf(Smudge(0f, 2f, 4f, 0x80000000.toInt())),
        accentMaxPx = 200f, accentBaseRot = 15.5f, accentSlideY = 400f,
        accentRotSec = 3.25f, accentDiag = 120f,
    )

    /**
     * The pinned face's size (33.65) equals accentFontSizePx, while accentFace itself is 90.
     * Changing one of the two 33.65 values alone makes them differ.
     */
    val VANG = RevealSpec(
        bodyFace = Face(Fonts.INTER, 700, 14.8f),
        bodyColor = 0xFFFFFFFF.toInt(),
        bodyHalo = listOf(Smudge(0f, 0f, 2.5f, 0xB5FFFFFF.toInt()),
            Smudge(0f, 1f, 5f, 0x1A000000)),
        bodyRotDeg = 0.49f,
        planePx = 0f,
        accentFace = Face(LookFaces.FREDOKA, 400, 90f),
        accentColor = 0xFFF6FBC5.toInt(),
        accentHalo = listOf(Smudge(0f, 0f, 2.5f, 0xCCFFFFFF.toInt()),
            Smudge(0f, 2f, 5f, 0x40000000)),
        accentMaxPx = 0f, accentBaseRot = 0f, accentRotSec = 0f,
        overshootReverse = true,
        overshootAmt = 0.84f, overshootAccent = false, overshootTimeConst = 1.21f,
        accentFontSizePx = 33.65f,
        // Pinned overlay word drawn in its own face.
        vangPinnedFace = Face(LookFaces.POPPINS_800, 800, 33.65f),
        vangPinned = true,
    )

    // Shared glow for the TAFFRAIL body, accent and sub-line.
    private val TAFF_GLOW = listOf(Smudge(0f, 0f, 1.875f, 0xEDFFFFFF.toInt()),
        Smudge(0f, 2f, 4.75f, 0x8C000000.toInt()))

    /**
     * TAFF_GLOW must stay declared above this property: moved below it, TAFF_GLOW would still be
     * null when TAFFRAIL is built. All three halo fields hold the same list instance, so editing
     * TAFF_GLOW changes the body, accent and sub-line together.
     */
    val TAFFRAIL = RevealSpec(
        bodyFace = Face(LookFaces.INTER_TIGHT, 500, 21.5f, letterTrackingEm = -0.03f),
        bodyColor = 0xFFF4F1ED.toInt(),
        bodyHalo = TAFF_GLOW, bodyRotDeg = 0.304f, staggerStep = 1.163f,
        planePx = 73f, burnnerDiag = 7.75f, slideOffsetPx = 134f,
        accentFace = Face(LookFaces.BLACK_HAN_SANS, 400, 75f, letterTrackingEm = -0.05f),
        accentColor = 0xFF8971FA.toInt(),
        accentHalo = TAFF_GLOW,
        accentMaxPx = 67f, accentBaseRot = 0f, accentRotSec = 0f,
        accentDiag = 100f,
        overshootAmt = 0.784f, overshootAccent = false, overshootTimeConst = 0.905f,
        subFontSizePx = 29f,
        wordGroupSize = 3,
        wobblePx = 80f, tiltDeg = -5f, activeScale = 1.08f,
        localTurnBoost = 0f,
        subLine = true,
        subFace = Face(LookFaces.INTER_TIGHT, 900, 29f, letterTrackingEm = -0.03f),
        subCasing = Casing.UPPER,
        subColor = 0xFFF4F1ED.toInt(),
        subHalo = TAFF_GLOW,
        subLineSet = LineSet(0.3027f, 0.894f, 0.2124f, 0.96f, 0.1988f, 0.98f, 0.2858f,
            offsetY = -1.625f, mirrored = false),
        accentMotion = Accent(5000L, 1.1f, -10f, 12f, -78.5f, 77.5f),
        accentPinnedAngleDeg = 25.5f, accentPinnedIngressX = 134f,
        drift = 1.9f,
    )

    val MIZZEN = RevealSpec(
        bodyFace = Face(LookFaces.GEIST, 400, 36.4f, letterTrackingEm = -0.06f),
        bodyColor = 0xFFF3F0EA.toInt(),
        bodyHalo = listOf(Smudge(0f, 1.5f, 3f, 0x66000000)),
        planePx = 100f, burnnerDiag = 4.5f, slideOffsetPx = 100f,
        accentFace = Face(LookFaces.POPPINS_800I, 800, 41f, italic = true),
        accentColor = 0xFF9BCDD0.toInt(),
        accentHalo = listOf(Smudge(0f, 1.5f, 3f, 0x66000000)),
        accentMaxPx = 100f, accentBaseRot = 0f, accentRotSec = 1.42f,
        accentDiag = 100f,
        overshootAccent = false,
        tumbleSettleX = 0.58697915f,
        tumbleSettleY = 0.7036458f,
    )

    /**
     * subFontSizePx repeats the subFace size (29.75), so both change together to stay equal.
     */
    val SCUPPER = RevealSpec(
        bodyFace = Face(Fonts.HELVETICA_BOLD, 900, 25f, letterTrackingEm = -0.03f),
        bodyCasing = Casing.AS_SAID,
        bodyColor = 0xFFFFF8E8.toInt(),
        bodyHalo = listOf(Smudge(0f, 1.5f, 3f, 0x80000000.toInt())),
        bodyRotDeg = 0.315f, staggerStep = 1.2f,
        planePx = 67f, burnnerDiag = 0f,
        accentFace = Face(LookFaces.BEBAS, 400, 57f, letterTrackingEm = -0.03f),
        accentCasing = Casing.UPPER,
        accentColor = 0xFFFFF8E8.toInt(),
        accentHalo = listOf(Smudge(0f, 2f, 4f, 0x80000000.toInt())),
        accentMaxPx = 50f, accentBaseRot = 0f, accentRotSec = 2.21f, accentDiag = 100f,
        overshootAccent = false,
        subFontSizePx = 29.75f,
        wordGroupSize = 4,
        drainPxPerSec = 212f,
        tiltDeg = -2.5f,
        subLine = true,
        subFace = Face(LookFaces.PINYON, 400, 29.75f),
        subColor = 0xFF8E2530.toInt(),
        subHalo = listOf(Smudge(0f, 1f, 3f, 0x33000000)),
        subLineSet = LineSet(0.288f, 0.8697f, 0.237f, 0.963f, 0.329f, 0.847f,
            offsetY = -0.8f, mirrored = false),
    )

    /**
     * The first nine-entry flow array ends by repeating its first three values (0.782, 0.706,
     * 0.918). The positional Flow arguments follow Flow's parameter order, so a reorder there
     * silently shifts every value.
     */
    val DOVECOTE = RevealSpec(
        bodyFace = Face(LookFaces.MYNERVE, 400, 29.4f),
        bodyColor = 0xFFF5F3EB.toInt(),
        bodyHalo = listOf(Smudge(0f, 1.5f, 3f, 0x80000000.toInt())),
        planePx = 67f, burnnerDiag = 0.25f, slideOffsetPx = 67f,
        accentFace = Face(LookFaces.MYNERVE, 400, 37f),
        accentColor = 0xFFFFD400.toInt(),
        accentHalo = listOf(Smudge(0f, 1.5f, 3f, 0x80000000.toInt())),
        accentMaxPx = 67f, accentBaseRot = 0f, accentRotSec = 1.45f,
        overshootReverse = true, overshootAccent = false,
        flow = Flow(1f, 0.33f, 1.07f,
            floatArrayOf(0.782f, 0.706f, 0.918f, 1.105f, 0.978f,
                1.241f, 0.782f, 0.706f, 0.918f),
            0.374f, 0.068f,
            floatArrayOf(0.612f, 0.527f, 0.612f),
            floatArrayOf(0.17f, 0.451f, 0.119f),
            1.6f, true, false),
        flowJitter = 0.014f,
    )

    /**
     * subFontSizePx repeats the subFace size (37). Body, accent and sub-line all use ARCHIVO_BLACK
     * at different sizes and tracking.
     */
    val RUDDER = RevealSpec(
        bodyFace = Face(LookFaces.ARCHIVO_BLACK, 400, 24.25f, letterTrackingEm = -0.07f),
        bodyColor = 0xFFFFFFFF.toInt(),
        bodyHalo = listOf(Smudge(0f, 2f, 6f, 0x99000000.toInt())),
        bodyRotDeg = 0.28f, inDuration = 1f, staggerStep = 0.927f,
        planePx = 25f, burnnerDiag = 0f,
        accentFace = Face(LookFaces.ARCHIVO_BLACK, 400, 90f),
        accentColor = 0xFFFFFFFF.toInt(), accentHalo = listOf(Smudge(0f, 3f, 8f, 0x99000000.toInt())),
        accentMaxPx = 1f, accentBaseRot = 0f, accentRotSec = 0f,
        overshootReverse = true,
        overshootAmt = 0.78f, overshootAccent = false, overshootTimeConst = 0.85f,
        accentScaleIn = false,
        gold = true,
        subFontSizePx = 37f,
        subFace = Face(LookFaces.ARCHIVO_BLACK, 400, 37f, letterTrackingEm = -0.06f),
        subLineSet = LineSet(0.1364f, 0.825f, offsetX = -1.75f, offsetY = -0.35000002f),
    )

    /**
     * This look sets no accent face, colour or halo, so those fields keep whatever RevealSpec
     * gives them.
     */
    val HAWSER = RevealSpec(
        bodyFace = Face(Fonts.ANTON, 400, 54.9f),
        bodyCasing = Casing.UPPER,
        bodyColor = 0xFFFFFFFF.toInt(),
        bodyHalo = listOf(Smudge(0f, 2f, 4f, 0x66000000)),
        bodyRotDeg = 0.53f, inDuration = 0.857f, staggerStep = 1.1475f,
        planePx = 0f,
        overshootReverse = true, overshootAccent = false,
        trace = true,
    )

    /**
     * Perch takes its first seven values by position before the named label fields, so their order
     * must match Perch's parameters.
     */
    val BELFRY = RevealSpec(
        bodyFace = Face(Fonts.MONTSERRAT, 700, 16.2f),
        bodyColor = 0xFFFFFFFF.toInt(),
        bodyHalo = listOf(Smudge(0f, 1.5f, 3f, 0x66000000)),
        inDuration = 1f, staggerStep = 1.159f,
        planePx = 120f, burnnerDiag = 0f,
        accentFace = Face(LookFaces.DANCING, 700, 70f),
        accentColor = 0xFFF3F0BD.toInt(),
        accentHalo = listOf(Smudge(0f, 2f, 4f, 0x66000000)),
        accentMaxPx = 120f, accentBaseRot = 0f, accentRotSec = 0f, accentDiag = 120f,
        overshootAmt = 0.7925926f, overshootAccent = false, overshootTimeConst = 0.967f,
        perch = Perch(30.2f, 0.78984374f, 0.69375f, 0.18125f, 0.19166666f, 1.62f, 0.371875f,
            labelFace = Face(LookFaces.FREDOKA, 400, 70.5f),
            labelX = 0.33f, labelY = 0.958f, labelWidth = 0.7171875f,
            labelTiltDeg = -0.548f, labelScale = 1.2f,
            labelInSec = 4.45f, labelOutSec = 7.975f),
        localGroupSize = 4, localWindupFrac = 0.775f,
    )

    /**
     * RingLabel is given seventeen positional values after the face. Each one lands by position
     * only, so inserting or dropping one moves all the values after it.
     */
    val EFFIGY = RevealSpec(
        bodyFace = Face(LookFaces.MYNERVE, 400, 27f),
        bodyColor = 0xFFFFFDF7.toInt(),
        bodyHalo = listOf(Smudge(0f, 1.5f, 3f, 0x66000000)),
        bodyRotDeg = 0.37f, staggerStep = 1.15f,
        planePx = 63f,
        accentDiag = 120f,
        overshootAccent = false, accentScaleIn = false,
        ring = true,
        settleBoost = 1.2f, drainPxPerSec = 206.8f,
        ringLabel = RingLabel(Face(LookFaces.POPPINS_600, 600, 31.15f), 0.496875f,
            0xFFFFFDF7.toInt(), 125f, 60f, 200f, 2300f, 267f, 0.617f, 0.5f, 0.477f,
            -1.8f, 0.93f, 1f, 0.8f, 0.55f, 0.73f),
        ringLabelOffsetPx = 199f,
    )

    /**
     * No accentHalo is given here, so the accent keeps RevealSpec's own value for it.
     */
    val CLOISTER = RevealSpec(
        bodyFace = Face(LookFaces.INSTRUMENT_SERIF, 400, 20.5f), bodyColor = 0xFFFFFFFF.toInt(),
        bodyHalo = listOf(Smudge(0f, 1.5f, 3f, 0x66000000)),
        planePx = 120f,
        accentFace = Face(LookFaces.BBH_BARTLE, 400, 37.15f), accentCasing = Casing.UPPER,
        accentColor = 0xFF161616.toInt(),
        accentMaxPx = 120f, accentBaseRot = 0f, accentRotSec = 0.30487806f, accentDiag = 120f,
        overshootAmt = 0.78333336f, overshootAccent = false, overshootTimeConst = 0.89f,
        accentInkColor = 0xFFF2EEE4.toInt(),
        celticRingPx = 211.5f,
        celticPeak = 0.89f, celticLeadWidth = 0.26f,
        celticScatter = Scatter(-41.75f, 47.45f, 350f, 490f, 8f, 8.75f),
    )

    /**
     * The body face comes from ChorusLook rather than LookFaces. accentFontSizePx repeats the
     * accentFace size (18).
     */
    val ABBEY = RevealSpec(
        bodyFace = Face(ChorusLook.POPPINS_BOLD, 700, 11.5f), bodyColor = 0xFFFFFFFF.toInt(),
        bodyHalo = listOf(Smudge(0f, 1.5f, 3f, 0x80000000.toInt())),
        planePx = 0f,
        accentFace = Face(LookFaces.ABRIL, 400, 18f),
        accentColor = 0xFFFFE450.toInt(), accentHalo = listOf(Smudge(0f, 1.5f, 3f, 0x80000000.toInt())),
        accentMaxPx = 0f, accentBaseRot = 0f,
        overshootReverse = true, overshootAccent = false,
        accentFontSizePx = 18f,
        pan = true,
    )
}
