package com.rentaro.render.captions.looks.lark

// Lark presets L02 to L10, each built as a copy of L01 (L06 of L03) with its
// own colours, faces, sequence and sizing.

private const val SHADOW = "rgba(0,0,0,0.35)"

// Layout kind -> case treatment shared by most presets.
private val ALL_FLAT: Map<String, String> = linkedMapOf(
    "ledger" to "flat", "crown" to "block", "pillar" to "flat",
    "flush" to "flat", "zigzag" to "flat", "rise" to "flat", "cascade" to "flat",
)

// ----------------------------------------------------------------- L02 ----

private val DIDONE_UP = Face("abril", "lark-didone", 400, tracking = -0.01, upper = true)
/**
 * The small and big slots use this plain-case cut, and the bold and huge slots use DIDONE_UP, so
 * case changes with the slot.
 */
private val DIDONE = Face("abril", "lark-didone", 400, tracking = -0.01)

/**
 * lift is set to null and liftTrail to zigzag only, so neither keeps L01's value.
 */
val L02 = L01.copy(
    id = "L02", name = "Lark Gilt",
    colours = LarkColours(
        word = "#ffffff", accent = "#f3c46d",
        focus = "#ffffff", focusAccent = "#775230",
        shadow = SHADOW, highlight = "#ddb974",
    ),
    faces = LarkFaces(
        ink = Face("instrSerif", "lark-narrow-serif", 400, tracking = 0.0),
        small = DIDONE,
        big = DIDONE,
        bold = DIDONE_UP,
        huge = DIDONE_UP,
    ),
    caseStyle = "flat",
    sequence = listOf("ledger", "crown", "pillar", "flush", "zigzag", "rise"),
    arrive = LarkArrive("pop", "slide", "pop"),
    palette = ALL_FLAT,
    sizeSmall = 1.2, sizeBig = 1.0,
    lift = null, liftTrail = mapOf("zigzag" to 1.0),
)

// ----------------------------------------------------------------- L03 ----

private val CUSHION_UP = Face("bagel", "lark-roundcap", 400, tracking = 0.0, upper = true)
/**
 * The plain-case twin is used only by L09, for its small and big faces, while L09 also takes
 * CUSHION_UP for bold and huge. Removing either value breaks L09.
 */
private val CUSHION = Face("bagel", "lark-roundcap", 400, tracking = 0.0)

/**
 * L06 is copied from this preset, so every field here that L06 does not override also becomes
 * L06's value.
 */
val L03 = L01.copy(
    id = "L03", name = "Lark Bubblegum",
    colours = LarkColours(
        word = "#ffffff", accent = "#fc4f99",
        focus = "#ffffff", focusAccent = "#8c1f50",
        shadow = SHADOW, highlight = "#7864f5",
    ),
    faces = LarkFaces(
        ink = Face("poppinsBold", "lark-round-bold", 700, tracking = 0.0),
        small = CUSHION_UP,
        big = CUSHION_UP,
        bold = CUSHION_UP,
        huge = CUSHION_UP,
    ),
    accents = listOf("halo"), caseStyle = "flat",
    sequence = listOf("ledger", "flush", "ledger", "flush", "zigzag", "ledger:right"),
    arrive = LarkArrive("pop", "pop", "pop"),
    palette = ALL_FLAT,
    sizeSmall = 0.9, sizeBig = 0.9,
    lift = null, liftTrail = mapOf("zigzag" to 0.9),
    bold = true,
)

// ----------------------------------------------------------------- L04 ----

private val LEAN_TALL = Face("anton", "lark-tall", 400, tracking = -0.01, upper = true)

/**
 * Lift is -12.0 for every kind in ALL_FLAT except "crown", which gets none. The sequence only uses
 * zigzag and flush, so the other entries take effect only if the sequence changes.
 */
val L04 = L01.copy(
    id = "L04", name = "Lark Limelight",
    colours = LarkColours(
        word = "#ffffff", accent = "#c8fb3c",
        focus = "#ffffff", focusAccent = "#5b7a10",
        shadow = SHADOW,
    ),
    faces = LarkFaces(
        ink = Face("mont500", "lark-geo", 500, tracking = 0.0),
        small = LEAN_TALL,
        big = LEAN_TALL,
        bold = LEAN_TALL,
        huge = LEAN_TALL,
    ),
    accents = listOf("perch"),
    glowRadius = 0.1, glowSpread = 0.025,
    sequence = listOf("zigzag", "flush", "zigzag", "flush", "zigzag", "zigzag"),
    arrive = LarkArrive("pop", "slam", "pop"),
    palette = ALL_FLAT,
    sizeSmall = 1.4, sizeBig = 1.0,
    lift = mapOf(
        "zigzag" to -12.0, "flush" to -12.0, "ledger" to -12.0,
        "pillar" to -12.0, "rise" to -12.0, "cascade" to -12.0,
    ),
    liftTrail = null,
)

// ----------------------------------------------------------------- L05 ----

private val MARKER = Face("gloria", "lark-marker", 400, tracking = 0.0)

/**
 * bold and huge differ from small and big only by upper = true. The accents list has six entries,
 * the same length as sequence.
 */
val L05 = L01.copy(
    id = "L05", name = "Lark Marker",
    colours = LarkColours(
        word = "#ffffff", accent = "#f6e46b",
        focus = "#ffffff", focusAccent = "#7a6a1a",
        shadow = SHADOW,
    ),
    faces = LarkFaces(
        ink = Face("mynerve", "lark-hand", 400, tracking = 0.0),
        small = MARKER,
        big = MARKER,
        bold = MARKER.copy(upper = true),
        huge = MARKER.copy(upper = true),
    ),
    accents = listOf("drizzle", "drizzle", "tower", "drizzle", "drizzle", "tower"),
    uppercase = false, width = "wide", glow = true,
    sequence = listOf("cascade", "flush", "ledger", "flush", "cascade", "ledger:right"),
    arrive = LarkArrive("fade", "fade", "fade"),
    palette = ALL_FLAT,
    sizeSmall = 1.1, sizeBig = 0.9,
    lift = null, liftTrail = null,
)

// ----------------------------------------------------------------- L06 ----

private val HEAVY_UP = HEAVY.copy(upper = true)

/**
 * Fields not set here are inherited from L03, not L01: bold = true, caseStyle "flat", palette
 * ALL_FLAT, lift null and liftTrail zigzag 0.9. Editing any of these on L03 changes L06 as well.
 */
val L06 = L03.copy(
    id = "L06", name = "Lark Cornflower",
    colours = LarkColours(
        word = "#ffffff", accent = "#89b3fc",
        focus = "#ffffff", focusAccent = "#36507e",
        shadow = SHADOW,
    ),
    faces = LarkFaces(
        ink = TEXT,
        small = HEAVY_UP,
        big = HEAVY_UP,
        bold = HEAVY_UP,
        huge = HEAVY_UP,
    ),
    accents = listOf("tower", "mast", "tower", "chest", "chest", "mast"),
    uppercase = false,
    sequence = listOf("ledger", "flush", "ledger", "flush", "zigzag", "ledger:right"),
    arrive = LarkArrive("pop", "slide", "pop"),
    sizeSmall = 1.0, sizeBig = 0.9,
)

// ----------------------------------------------------------------- L07 ----

private val SCRIPT = Face("dancing", "lark-script", 700, tracking = 0.0)

/**
 * All four slots share one script face with no uppercase variant, so case does not vary by slot.
 */
val L07 = L01.copy(
    id = "L07", name = "Lark Blush",
    colours = LarkColours(
        word = "#ffffff", accent = "#efb1ba",
        focus = "#ffffff", focusAccent = "#8a5560",
        shadow = SHADOW,
    ),
    faces = LarkFaces(
        ink = Face("unna", "lark-book", 400, tracking = 0.0),
        small = SCRIPT,
        big = SCRIPT,
        bold = SCRIPT,
        huge = SCRIPT,
    ),
    letterSpacing = 0.45, shadowBlur = 0.12,
    sequence = listOf("ledger", "flush", "pillar", "flush", "zigzag", "rise"),
    arrive = LarkArrive("pop", "vault", "pop"),
    palette = ALL_FLAT,
    sizeSmall = 1.2, sizeBig = 1.0,
    lift = null, liftTrail = mapOf("zigzag" to 1.0),
)

// ----------------------------------------------------------------- L08 ----

private val SLANT_HEAVY = Face("playfairIt900", "lark-slant-serif", 900, italic = true, tracking = -0.01)

/**
 * A single-item sequence, so every beat is laid out as "pillar". Small uses the 700 cut and the
 * bigger slots the 900 cut, and sizeBig (1.05) exceeds sizeSmall (0.9).
 */
val L08 = L01.copy(
    id = "L08", name = "Lark Coral",
    colours = LarkColours(
        word = "#ffffff", accent = "#fc6f59",
        focus = "#ffffff", focusAccent = "#7e3226",
        shadow = SHADOW,
    ),
    faces = LarkFaces(
        ink = TEXT,
        small = Face("playfairIt700", "lark-slant-serif-bold", 700, italic = true, tracking = 0.0),
        big = SLANT_HEAVY,
        bold = SLANT_HEAVY,
        huge = SLANT_HEAVY,
    ),
    accents = listOf("totem"),
    sequence = listOf("pillar"),
    arrive = LarkArrive("pop", "spin", "pop"),
    palette = ALL_FLAT,
    sizeSmall = 0.9, sizeBig = 1.05,
    lift = null, liftTrail = null,
)

// ----------------------------------------------------------------- L09 ----

val L09 = L01.copy(
    id = "L09", name = "Lark Zest",
    colours = LarkColours(
        word = "#ffffff", accent = "#b5fd3b",
        focus = "#ffffff", focusAccent = "#4d7a10",
        shadow = SHADOW, highlight = "#e64c95",
    ),
    faces = LarkFaces(
        ink = Face("kaushan", "lark-brush", 400, tracking = 0.0),
        small = CUSHION,
        big = CUSHION,
        bold = CUSHION_UP,
        huge = CUSHION_UP,
    ),
    uppercase = false, caseStyle = "flat",
    sequence = listOf("ledger", "flush", "pillar", "flush", "zigzag", "rise"),
    arrive = LarkArrive("pop", "slide", "pop"),
    palette = ALL_FLAT,
    sizeSmall = 1.1, sizeBig = 0.9,
    lift = null, liftTrail = null,
)

// ----------------------------------------------------------------- L10 ----

private val COMIC = Face("luckiest", "lark-comic", 400, tracking = 0.0, upper = true)

/**
 * The focus colour equals the accent (#fad410) instead of the white used by the other presets, and
 * the shadow is darker (0.55 against 0.35 alpha).
 */
val L10 = L01.copy(
    id = "L10", name = "Lark Comic",
    colours = LarkColours(
        word = "#ffffff", accent = "#fad410",
        focus = "#fad410", focusAccent = "#3b2b0a",
        shadow = "rgba(0,0,0,0.55)",
    ),
    faces = LarkFaces(
        ink = Face("komika", "lark-comic-slant", 400, tracking = 0.0, upper = true),
        small = COMIC,
        big = COMIC,
        bold = COMIC,
        huge = COMIC,
    ),
    lineHeight = 0.155,
    sequence = listOf("ledger", "flush", "pillar", "flush", "zigzag", "rise"),
    arrive = LarkArrive("pop", "grow", "grow"),
    palette = ALL_FLAT,
    sizeSmall = 0.9, sizeBig = 0.9,
    lift = null, liftTrail = null,
    edgeInk = EdgeInk(true, 0.05),
)
