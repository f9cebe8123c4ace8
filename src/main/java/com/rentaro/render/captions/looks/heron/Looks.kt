/*
 * Declares the ten Heron caption looks as top-level values. Font handles come from poppins,
 * bundled and devaOnly, and each handle's face feeds a HeronStyle's roles while its fonts go
 * through fontsOf into that look's FontNeed list. HERON_LOOKS pairs each style with its list
 * through makeLook, and HERON_STYLES exposes the same styles under the same codes. Top-level
 * properties initialise in declaration order, so every style and list sits above the maps that
 * read it, and H04 sits below H01, which it copies.
 */
package com.rentaro.render.captions.looks.heron

import com.rentaro.render.captions.looks.contract.CleanLook
import com.rentaro.render.captions.looks.contract.FontNeed
import com.rentaro.render.captions.looks.contract.LookColours

// The ten Heron looks: their fonts, their styles and the registry that
// exposes them by look code.

private val h01SmallTop = poppins(700, false, -0.035)
/**
 * The five H01 handles differ only in their three poppins arguments, and H01_FONTS lists all of
 * them.
 */
private val h01Pre = poppins(400, false, -0.03)
private val h01Post = poppins(700, true, -0.02)
/**
 * h01BigI and h01BigU go together into each H01 BigRole. H01 is the only look here that passes a
 * second face along with altFor.
 */
private val h01BigI = poppins(900, true, -0.04)
private val h01BigU = poppins(900, false, -0.04)

/**
 * The style is built inside run so the ink lists stay local and the size check runs before
 * HeronStyle is constructed. A failed require throws IllegalArgumentException while this file's
 * top-level values initialise.
 */
val H01_STYLE: HeronStyle = run {
    val darkInks = listOf(Ink("#5c2b93", "#34154f"), Ink("#3a843d", "#1f4f20"),
        Ink("#3840a0", "#1e2154"), Ink("#237966", "#0e4b3f"))
    // Each bright Ink repeats one colour in both slots, to go with fill "solid". frontBig below
    // gets its own four inks built the same way.
    val brightInks = listOf(Ink("#a946ed", "#a946ed"), Ink("#5dde5a", "#5dde5a"),
        Ink("#505ce6", "#505ce6"), Ink("#42e6c2", "#42e6c2"))
    // The bright ink set must be as long as the dark one.
    require(brightInks.size == darkInks.size)
    // No grid is passed, so H01 keeps HeronStyle's grid default until H04 supplies one. postRatio
    // 0.44 is the highest in the file, and H04 inherits it.
    HeronStyle(
        sides = "switch",
        align = "center",
        topSmall = SmallRole(h01SmallTop.face, 0.049, "#ffffff"),
        topBig = BigRole(h01BigI.face, h01BigU.face, altFor = "hash3", max = 0.128, fitH = 0.45, maxW = 0.86,
            inks = brightInks, fill = "solid", baseColor = "#000000"),
        pre = SmallRole(h01Pre.face, 0.0595, "#ffffff"),
        frontBig = BigRole(h01BigI.face, h01BigU.face, altFor = "hash3", max = 0.143, fitH = 0.45, maxW = 0.86,
            inks = listOf(Ink("#46cfe5", "#46cfe5"), Ink("#d748b8", "#d748b8"),
                Ink("#d8d47f", "#d8d47f"), Ink("#de775f", "#de775f")), fill = "solid", baseColor = "#000000"),
        post = PostRole(h01Post.face, "#ffffff"),
        postRatio = 0.44,
        smallShadow = "0 0.03em 0.08em rgba(0,0,0,0.5)",
        bigIn = "slideLeft",
        smallIn = "letters",
        bigInS = 0.42,
        colours = LookColours("#ffffff", "#53c6d9"),
    )
}

/**
 * H04_FONTS is built from this whole list, so dropping a handle here also drops it from H04.
 */
private val H01_FONTS: List<FontNeed> =
    fontsOf(h01SmallTop.fonts, h01Pre.fonts, h01Post.fonts, h01BigI.fonts, h01BigU.fonts)

/**
 * bundled takes a family name, a list of font files, an optional numeric third argument (omitted
 * here) and named metrics. This one handle serves topSmall, pre and post in H02.
 */
private val h02Small = bundled("heron-serif-book",
    listOf("""/fonts/InstrumentSerif-Latin.woff2""", """/fonts/InstrumentSerif-LatinExt.woff2"""),
    tracking = 0.0, capHeight = 0.72, xHeight = 0.51, ascent = 0.99, descent = 0.31)
private val h02Big = bundled("heron-serif-display",
    listOf("""/fonts/Gloock-Latin.woff2""", """/fonts/Gloock-LatinExt.woff2"""),
    tracking = -0.04, capHeight = 0.75, xHeight = 0.508, ascent = 0.975, descent = 0.225)

/**
 * Each big role has one two-colour Ink with fill "ramp". LookColours repeats topSmall's #f2eee5
 * and topBig's first colour #eed4a5. postSize 0.044 is set here, while H01 leaves it at its
 * default.
 */
val H02_STYLE: HeronStyle = HeronStyle(
    sides = "switch",
    grid = PartialHeronGrid(topSmallBase = 0.053, topBigDrop = 0.78, frontPreBase = 0.562, frontBigDropLessCap = 0.0, postGap = 0.12, noPreDrop = 1.46, noPreOff = -0.091,
        roomyNoPreDy = -0.0187),
    align = "center",
    topSmall = SmallRole(h02Small.face, 0.046, "#f2eee5"),
    topBig = BigRole(h02Big.face, max = 0.139, fitH = 0.465, maxW = 0.86,
        inks = listOf(Ink("#eed4a5", "#c49c64")), fill = "ramp"),
    pre = SmallRole(h02Small.face, 0.047, "#f4ede0"),
    frontBig = BigRole(h02Big.face, max = 0.153, fitH = 0.465, maxW = 0.86,
        inks = listOf(Ink("#dec696", "#f7f0e4")), fill = "ramp"),
    post = PostRole(h02Small.face, "#ebe7df"),
    postRatio = 0.28,
    postSize = 0.044,
    smallShadow = "0 0.03em 0.08em rgba(0,0,0,0.5)",
    bigIn = "rise",
    smallIn = "fade",
    blur = HeronBlur(travel = 0.03),
    bigInS = 0.3,
    colours = LookColours("#f2eee5", "#eed4a5"),
)

private val H02_FONTS: List<FontNeed> = fontsOf(h02Small.fonts, h02Big.fonts)

/**
 * A single caps handle drives both H03 big roles, with no numeric third argument, unlike the two
 * Inter handles below.
 */
private val h03Big = bundled("heron-condensed", listOf("""/fonts/Anton-Regular.woff2"""),
    tracking = 0.0, caps = true, capHeight = 0.859, xHeight = 0.733, ascent = 1.176, descent = 0.329)
/**
 * h03Small and h03Tiny share family and file and differ only in tracking, 0.02 against 0.06. The
 * wider one serves topSmall at size 0.0165, and pre and post use h03Small.
 */
private val h03Small = bundled("heron-sans-bold", listOf("""/fonts/Inter-Bold.ttf"""), 700,
    tracking = 0.02, caps = true, capHeight = 0.728, xHeight = 0.546, ascent = 0.969, descent = 0.241)
private val h03Tiny = bundled("heron-sans-bold", listOf("""/fonts/Inter-Bold.ttf"""), 700,
    tracking = 0.06, caps = true, capHeight = 0.728, xHeight = 0.546, ascent = 0.969, descent = 0.241)

/**
 * Both big roles use the same three Inks in rotated order: front starts with the #ffd84a pair that
 * top has last. bigTravel 0.5 is set only in this look.
 */
val H03_STYLE: HeronStyle = HeronStyle(
    sides = "switch",
    grid = PartialHeronGrid(topSmallBase = 0.025, topBigDrop = 0.98, frontPreBase = 0.523, frontBigDropLessCap = -0.2, postGap = 0.15, noPreDrop = 1.38, noPreOff = -0.044,
        roomyFrontDy = -0.0078, roomyNoPreDy = -0.0156),
    align = "center",
    topSmall = SmallRole(h03Tiny.face, 0.0165, "#ffffff"),
    topBig = BigRole(h03Big.face, max = 0.14, fitH = 0.48, maxW = 0.86,
        inks = listOf(Ink("#f36a40", "#e54f2a"), Ink("#f7f3ec", "#d2ccc3"), Ink("#ffd84a", "#f0b02c")),
        fill = "ramp"),
    pre = SmallRole(h03Small.face, 0.049, "#ffffff"),
    frontBig = BigRole(h03Big.face, max = 0.155, fitH = 0.48, maxW = 0.86,
        inks = listOf(Ink("#ffd84a", "#f0b02c"), Ink("#f36a40", "#e54f2a"), Ink("#f7f3ec", "#d2ccc3")),
        fill = "ramp"),
    post = PostRole(h03Small.face, "#ffffff"),
    postRatio = 0.42,
    smallShadow = "0 0.04em 0.1em rgba(0,0,0,0.55)",
    bigIn = "drop",
    smallIn = "letters",
    blur = HeronBlur(travel = 0.012),
    bigInS = 0.25,
    bigTravel = 0.5,
    colours = LookColours("#ffffff", "#f36a40"),
)

/**
 * h03Tiny adds nothing to this list. It has the same family and file as h03Small, whose fonts are
 * listed.
 */
private val H03_FONTS: List<FontNeed> = fontsOf(h03Big.fonts, h03Small.fonts)

/**
 * The 'wght' 900 in variation equals the third argument. Scale 1.27 is the largest passed to any
 * handle here.
 */
private val h04Big = bundled("heron-wide", listOf("""/fonts/MonaSans.ttf"""), 900,
    tracking = 0.0, capHeight = 0.729, xHeight = 0.544, ascent = 1.09, descent = 0.3,
    variation = "'wdth' 125, 'wght' 900", scale = 1.27)

/**
 * copy keeps every field not named from H01, including sides, align, pre, post, postRatio 0.44 and
 * smallShadow. topSmall is itself copied with only its size changed, from 0.049 to 0.046, so it
 * keeps H01's face and #ffffff. Both big roles switch to h04Big with fill "edge" and edgeEm 0.028,
 * and bigIn, smallIn and postIn all become "type".
 */
val H04_STYLE: HeronStyle = H01_STYLE.copy(
    grid = PartialHeronGrid(topSmallBase = 0.053, topBigDrop = 0.79, frontPreBase = 0.575),
    topSmall = H01_STYLE.topSmall.copy(size = 0.046),
    topBig = BigRole(h04Big.face, max = 0.13, fitH = 0.47, maxW = 0.86,
        inks = listOf(Ink("#b8eaf4", "#9ccfdb"), Ink("#bdf3d3", "#a2d9bd"), Ink("#b3eaf7", "#93cbe0")),
        fill = "edge", edgeEm = 0.028),
    frontBig = BigRole(h04Big.face, max = 0.14, fitH = 0.47, maxW = 0.86,
        inks = listOf(Ink("#d4c4fa", "#b7a3ea"), Ink("#fbd0e0", "#e5b0c8")),
        fill = "edge", edgeEm = 0.028),
    postSize = 0.055,
    bigIn = "type",
    smallIn = "type",
    postIn = "type",
    bigInS = 0.3,
    colours = LookColours("#ffffff", "#d4c4fa"),
)

/**
 * The whole of H01_FONTS is included because topSmall, pre and post still use H01 faces. h04Big
 * adds the face the new big roles need.
 */
private val H04_FONTS: List<FontNeed> = fontsOf(H01_FONTS, h04Big.fonts)

/**
 * devaOnly yields a FontNeed list directly rather than a handle with a face, so it joins H05_FONTS
 * but no role.
 */
private val h05Deva: List<FontNeed> = devaOnly("heron-hand-deva", """/fonts/LyricKalam-Deva.woff2""", 700)
/**
 * Both H05 handles set devaFamily to the same family string h05Deva is created with, which ties
 * h05Deva into H05_FONTS.
 */
private val h05Small = bundled("heron-hand-thin",
    listOf("""/fonts/Mynerve-Latin.woff2""", """/fonts/Mynerve-LatinExt.woff2"""),
    tracking = 0.0, capHeight = 0.763, xHeight = 0.454, ascent = 0.93, descent = 0.38,
    devaFamily = "heron-hand-deva")
/**
 * The 'wght' 700 in variation matches the third argument, as with the other variable fonts here.
 */
private val h05Big = bundled("heron-hand-bold", listOf("""/fonts/Caveat-Variable.ttf"""), 700,
    tracking = 0.0, capHeight = 0.667, xHeight = 0.361, ascent = 0.96, descent = 0.3,
    variation = "'wght' 700", scale = 1.01, devaFamily = "heron-hand-deva")

/**
 * The grid gets no roomy offsets. postSize 0.062 is the largest in the file. Like H04, this look
 * sets "type" for all three entrances, and it adds a bigShadow.
 */
val H05_STYLE: HeronStyle = HeronStyle(
    sides = "switch",
    grid = PartialHeronGrid(topSmallBase = 0.048, topBigDrop = 0.855, frontPreBase = 0.565, frontBigDropLessCap = -0.08, postGap = 0.1, noPreDrop = 1.38, noPreOff = -0.082),
    align = "center",
    topSmall = SmallRole(h05Small.face, 0.042, "#faf7ef"),
    topBig = BigRole(h05Big.face, max = 0.131, fitH = 0.47, maxW = 0.86,
        inks = listOf(Ink("#ffffff", "#eeeeea"), Ink("#d4ecc6", "#c2dcb2")), fill = "ramp"),
    pre = SmallRole(h05Small.face, 0.06, "#fff8ef"),
    frontBig = BigRole(h05Big.face, max = 0.15, fitH = 0.47, maxW = 0.86,
        inks = listOf(Ink("#ffdab3", "#f2c897"), Ink("#ffcde0", "#f0b6cc")), fill = "ramp"),
    post = PostRole(h05Small.face, "#fbf9f3"),
    postRatio = 0.42,
    postSize = 0.062,
    smallShadow = "0 0.03em 0.08em rgba(0,0,0,0.55)",
    bigShadow = "0 0.02em 0.06em rgba(0,0,0,0.35)",
    bigIn = "type",
    smallIn = "type",
    postIn = "type",
    bigInS = 0.3,
    colours = LookColours("#faf7ef", "#ffdab3"),
)

private val H05_FONTS: List<FontNeed> = fontsOf(h05Small.fonts, h05Big.fonts, h05Deva)

/**
 * Both H06 handles load the same Inter.ttf and differ in name, third argument, tracking, variation
 * and scale. Each variation's 'wght' repeats its third argument: 800 and 600.
 */
private val h06Big = bundled("heron-display-sans", listOf("""/fonts/Inter.ttf"""), 800,
    tracking = -0.03, capHeight = 0.728, xHeight = 0.546, ascent = 0.969, descent = 0.241,
    variation = "'opsz' 32, 'wght' 800", scale = 1.017)
private val h06Small = bundled("heron-display-sans-text", listOf("""/fonts/Inter.ttf"""), 600,
    tracking = -0.01, capHeight = 0.728, xHeight = 0.546, ascent = 0.969, descent = 0.241,
    variation = "'opsz' 32, 'wght' 600", scale = 0.96)

/**
 * With sides "front", the grid gives no topSmallBase or topBigDrop, only front positions plus
 * centreY 0.62 and left 0.072, alongside align "left". The top roles are still supplied. Both big
 * roles use maxW 0.83, where seven looks use 0.86.
 */
val H06_STYLE: HeronStyle = HeronStyle(
    sides = "front",
    grid = PartialHeronGrid(frontPreBase = 0.563, frontBigDropLessCap = -0.22, postGap = 0.1, noPreDrop = 1.38, noPreOff = -0.1, centreY = 0.62, left = 0.072,
        roomyFrontDy = -0.0422, roomyNoPreDy = -0.0156),
    align = "left",
    topSmall = SmallRole(h06Small.face, 0.05, "#ffffff"),
    topBig = BigRole(h06Big.face, max = 0.14, fitH = 0.47, maxW = 0.83,
        inks = listOf(Ink("#ffffff", "#f2f2f0")), fill = "ramp"),
    pre = SmallRole(h06Small.face, 0.061, "#ffffff"),
    frontBig = BigRole(h06Big.face, max = 0.14, fitH = 0.47, maxW = 0.83,
        inks = listOf(Ink("#f6f6f4", "#e6e6e3"), Ink("#9cc2fb", "#8fb3ee")), fill = "ramp"),
    post = PostRole(h06Small.face, "#ffffff"),
    postRatio = 0.4,
    postSize = 0.056,
    smallShadow = "0 0.03em 0.08em rgba(0,0,0,0.45)",
    bigShadow = "0 0.02em 0.06em rgba(0,0,0,0.3)",
    bigIn = "fade",
    smallIn = "fade",
    postIn = "fade",
    bigInS = 0.2,
    colours = LookColours("#ffffff", "#9cc2fb"),
)

private val H06_FONTS: List<FontNeed> = fontsOf(h06Big.fonts, h06Small.fonts)

/**
 * The Montserrat handles follow the H03 pattern: h07Tiny repeats h07Small's family and file with
 * tracking 0.06 instead of 0.01.
 */
private val h07Big = bundled("heron-geo-black", listOf("""/fonts/Montserrat-Black.ttf"""), 900,
    tracking = 0.0, caps = true, capHeight = 0.7, xHeight = 0.547, ascent = 0.968, descent = 0.251)
private val h07Small = bundled("heron-geo-bold", listOf("""/fonts/Montserrat-Bold.ttf"""), 700,
    tracking = 0.01, caps = true, capHeight = 0.7, xHeight = 0.538, ascent = 0.968, descent = 0.251)
private val h07Tiny = bundled("heron-geo-bold", listOf("""/fonts/Montserrat-Bold.ttf"""), 700,
    tracking = 0.06, caps = true, capHeight = 0.7, xHeight = 0.538, ascent = 0.968, descent = 0.251)

/**
 * align "right" pairs with grid right 0.925. topBigIn "slideRight" overrides bigIn for the top
 * role only, and no other look sets it. bigSlide 0.6 appears only here. The grid's topBigDrop 1.24
 * is the largest, and its frontBigDropLessCap -0.5 is the most negative. The front role's fitH
 * 0.47 and maxW 0.83 differ from the top role's 0.48 and 0.85.
 */
val H07_STYLE: HeronStyle = HeronStyle(
    sides = "switch",
    grid = PartialHeronGrid(topSmallBase = 0.022, topBigDrop = 1.24, frontPreBase = 0.496, frontBigDropLessCap = -0.5, postGap = 0.3, noPreDrop = 1.38, noPreOff = -0.028,
        right = 0.925, roomyFrontDy = -0.0344, roomyNoPreDy = -0.0359, roomyTopDy = -0.0219),
    align = "right",
    topSmall = SmallRole(h07Tiny.face, 0.013, "#ffffff"),
    topBig = BigRole(h07Big.face, max = 0.135, fitH = 0.48, maxW = 0.85,
        inks = listOf(Ink("#ffffff", "#ececec")), fill = "ramp"),
    pre = SmallRole(h07Small.face, 0.054, "#ffffff"),
    frontBig = BigRole(h07Big.face, max = 0.152, fitH = 0.47, maxW = 0.83,
        inks = listOf(Ink("#f73d30", "#e5352a")), fill = "ramp"),
    post = PostRole(h07Small.face, "#ffffff"),
    postRatio = 0.4,
    smallShadow = "0 0.04em 0.1em rgba(0,0,0,0.55)",
    bigShadow = "0 0.03em 0.08em rgba(0,0,0,0.45)",
    bigIn = "slideLeft",
    topBigIn = "slideRight",
    smallIn = "letters",
    blur = HeronBlur(0.2),
    bigInS = 0.2,
    bigSlide = 0.6,
    colours = LookColours("#ffffff", "#f73d30"),
)

/**
 * h07Tiny is left out as h03Tiny is; its family and file come in through h07Small.
 */
private val H07_FONTS: List<FontNeed> = fontsOf(h07Big.fonts, h07Small.fonts)

/**
 * This is the only handle passed italic = true. It also leaves out the numeric third argument.
 */
private val h08Big = bundled("heron-serif-italic", listOf("""/fonts/InstrumentSerif-Italic.woff2"""),
    italic = true, tracking = 0.0, caps = true, capHeight = 0.72, xHeight = 0.51, ascent = 0.99, descent = 0.31)
private val h08Small = bundled("heron-geo-semibold", listOf("""/fonts/Montserrat-SemiBold.ttf"""), 600,
    tracking = 0.12, caps = true, capHeight = 0.7, xHeight = 0.534, ascent = 0.968, descent = 0.251)

/**
 * With sides "top", the grid names only top positions, with roomyTopSmallDy given explicitly as
 * 0.0. The blur uses a HeronSettle instead of a travel value, and bigIn is "focus" with bigInS
 * 0.45.
 */
val H08_STYLE: HeronStyle = HeronStyle(
    sides = "top",
    grid = PartialHeronGrid(topSmallBase = 0.056, topBigDrop = 0.74, roomyTopSmallDy = 0.0),
    align = "center",
    topSmall = SmallRole(h08Small.face, 0.034, "#ffffff"),
    topBig = BigRole(h08Big.face, max = 0.135, fitH = 0.47, maxW = 0.86,
        inks = listOf(Ink("#fefefc", "#f1f0ec"), Ink("#fbe8d8", "#f0dac6")), fill = "ramp"),
    pre = SmallRole(h08Small.face, 0.032, "#ffffff"),
    frontBig = BigRole(h08Big.face, max = 0.135, fitH = 0.47, maxW = 0.86,
        inks = listOf(Ink("#fefefc", "#f1f0ec")), fill = "ramp"),
    post = PostRole(h08Small.face, "#ffffff"),
    postRatio = 0.3,
    smallShadow = "0 0.04em 0.12em rgba(0,0,0,0.5)",
    bigShadow = "0 0.02em 0.08em rgba(0,0,0,0.35)",
    bigIn = "focus",
    smallIn = "fade",
    blur = HeronBlur(settle = HeronSettle(0.025, 0.27)),
    bigInS = 0.45,
    colours = LookColours("#ffffff", "#fbe8d8"),
)

private val H08_FONTS: List<FontNeed> = fontsOf(h08Big.fonts, h08Small.fonts)

/**
 * The pixel face passes capHeight and ascent of 1.0 with descent 0.0. Its tracking of -0.06 is the
 * most negative here.
 */
private val h09Big = bundled("heron-pixel",
    listOf("""/fonts/PressStart2P-Latin.woff2""", """/fonts/PressStart2P-LatinExt.woff2"""),
    tracking = -0.06, caps = true, capHeight = 1.0, xHeight = 0.75, ascent = 1.0, descent = 0.0)
private val h09Small = bundled("heron-sans-bold", listOf("""/fonts/Inter-Bold.ttf"""), 700,
    tracking = 0.02, caps = true, capHeight = 0.728, xHeight = 0.546, ascent = 0.969, descent = 0.241)
private val h09Tiny = bundled("heron-sans-bold", listOf("""/fonts/Inter-Bold.ttf"""), 700,
    tracking = 0.05, caps = true, capHeight = 0.728, xHeight = 0.546, ascent = 0.969, descent = 0.241)

/**
 * Both big roles use fitH 0.6, above the 0.45 to 0.48 used elsewhere, and add glowEm 0.12. This is
 * the only look that sets bigInSPhrase, here 0.22, alongside bigInS 0.15.
 */
val H09_STYLE: HeronStyle = HeronStyle(
    sides = "switch",
    grid = PartialHeronGrid(topSmallBase = 0.034, topBigDrop = 1.22, frontPreBase = 0.498, frontBigDropLessCap = -0.4, postGap = 0.26, noPreDrop = 1.38, noPreOff = -0.032,
        roomyFrontDy = -0.0281, roomyNoPreDy = -0.0063),
    align = "center",
    topSmall = SmallRole(h09Tiny.face, 0.023, "#ffffff"),
    topBig = BigRole(h09Big.face, max = 0.125, fitH = 0.6, maxW = 0.85,
        inks = listOf(Ink("#52f03c", "#3ad41c"), Ink("#2ee2f4", "#12c4da")), fill = "ramp",
        glowEm = 0.12),
    pre = SmallRole(h09Small.face, 0.048, "#ffffff"),
    frontBig = BigRole(h09Big.face, max = 0.13, fitH = 0.6, maxW = 0.85,
        inks = listOf(Ink("#f23ad2", "#d22bb2"), Ink("#fde41f", "#e0c805")), fill = "ramp",
        glowEm = 0.12),
    post = PostRole(h09Small.face, "#ffffff"),
    postRatio = 0.4,
    postSize = 0.047,
    smallShadow = "0 0.04em 0.1em rgba(0,0,0,0.55)",
    bigIn = "fade",
    smallIn = "fade",
    bigInSPhrase = 0.22,
    bigInS = 0.15,
    colours = LookColours("#ffffff", "#f23ad2"),
)

/**
 * h09Tiny is covered the same way, through h09Small's family and file.
 */
private val H09_FONTS: List<FontNeed> = fontsOf(h09Big.fonts, h09Small.fonts)

private val h10Big = bundled("heron-round", listOf("""/fonts/FredokaOne-Latin.woff2"""),
    tracking = 0.0, caps = true, capHeight = 0.773, xHeight = 0.55, ascent = 0.974, descent = 0.236)
/**
 * capHeight and xHeight are both 0.875 on this caps face.
 */
private val h10Small = bundled("heron-comic", listOf("""/fonts/KomikaAxis.woff2"""),
    tracking = 0.0, caps = true, capHeight = 0.875, xHeight = 0.875, ascent = 0.876, descent = 0.035)

/**
 * Both big roles add a 0.06 outline and a 0.06 drop in #111111. topBig's max of 0.12 is the
 * smallest in the file. smallShadow is passed as null, and smallOutlineEm 0.16 is set instead.
 */
val H10_STYLE: HeronStyle = HeronStyle(
    sides = "switch",
    grid = PartialHeronGrid(topSmallBase = 0.05, topBigDrop = 0.95, frontPreBase = 0.56, frontBigDropLessCap = 0.0, postGap = 0.1, noPreDrop = 1.38, noPreOff = -0.065,
        roomyFrontDy = -0.0281, roomyNoPreDy = -0.0187, roomyTopDy = -0.0094),
    align = "center",
    topSmall = SmallRole(h10Small.face, 0.036, "#ffffff"),
    topBig = BigRole(h10Big.face, max = 0.12, fitH = 0.47, maxW = 0.86,
        inks = listOf(Ink("#ffd83c", "#f8c420"), Ink("#62cbf2", "#45b4e6")), fill = "ramp",
        outlineEm = 0.06, outlineColor = "#111111", dropEm = 0.06, dropColor = "#111111"),
    pre = SmallRole(h10Small.face, 0.051, "#ffffff"),
    frontBig = BigRole(h10Big.face, max = 0.145, fitH = 0.47, maxW = 0.86,
        inks = listOf(Ink("#fd5f76", "#ef4a64"), Ink("#8eee9e", "#6edc84")), fill = "ramp",
        outlineEm = 0.06, outlineColor = "#111111", dropEm = 0.06, dropColor = "#111111"),
    post = PostRole(h10Small.face, "#ffffff"),
    postRatio = 0.4,
    postSize = 0.056,
    smallShadow = null,
    smallOutlineEm = 0.16,
    bigIn = "grow",
    smallIn = "drift",
    bigInS = 0.48,
    colours = LookColours("#ffffff", "#fd5f76"),
)

private val H10_FONTS: List<FontNeed> = fontsOf(h10Big.fonts, h10Small.fonts)

/** The ten looks by code, in insertion order. */
val HERON_LOOKS: Map<String, CleanLook> = linkedMapOf(
    "H01" to makeLook("H01", "Two Tier", H01_STYLE, H01_FONTS),
    "H02" to makeLook("H02", "Gilt Serif", H02_STYLE, H02_FONTS),
    "H03" to makeLook("H03", "Poster Caps", H03_STYLE, H03_FONTS),
    "H04" to makeLook("H04", "Pastel Line", H04_STYLE, H04_FONTS),
    "H05" to makeLook("H05", "Marker Notes", H05_STYLE, H05_FONTS),
    "H06" to makeLook("H06", "Left Lines", H06_STYLE, H06_FONTS),
    "H07" to makeLook("H07", "Red Right", H07_STYLE, H07_FONTS),
    "H08" to makeLook("H08", "Head Band", H08_STYLE, H08_FONTS),
    "H09" to makeLook("H09", "Arcade Glow", H09_STYLE, H09_FONTS),
    "H10" to makeLook("H10", "Comic Pop", H10_STYLE, H10_FONTS),
)

/** The styles keyed by look code. */
val HERON_STYLES: Map<String, HeronStyle> = linkedMapOf(
    "H01" to H01_STYLE, "H02" to H02_STYLE, "H03" to H03_STYLE, "H04" to H04_STYLE, "H05" to H05_STYLE,
    "H06" to H06_STYLE, "H07" to H07_STYLE, "H08" to H08_STYLE, "H09" to H09_STYLE, "H10" to H10_STYLE,
)

/**
 * A function needs no initialisation, so the map initialisers above can call it. It returns each
 * HeronLook typed as CleanLook, so HERON_LOOKS exposes only the contract type. Its code argument
 * should match the map key it is stored under.
 */
private fun makeLook(code: String, name: String, style: HeronStyle, fonts: List<FontNeed>): CleanLook =
    HeronLook(code, name, style, fonts)
