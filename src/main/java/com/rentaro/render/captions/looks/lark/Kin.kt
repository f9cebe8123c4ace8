/*
 * Defines nine caption presets as top-level values. Each one is made with Kotlin's data class copy
 * on an earlier preset, so every field not named in the call keeps the base preset's value. The
 * private values SHADOW, ALL_FLAT and the Face constants are shared between presets, so editing
 * one changes every preset that uses it. Top-level properties in one file are initialised in the
 * order they are written. L03 must therefore stay above L06, which copies it; otherwise L06 would
 * read L03 before it is set.
 */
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
 * Differs from DIDONE_UP only in leaving upper at the Face default. L02 uses it for the mid and
 * wide slots, and DIDONE_UP for tall and crown.
 */
private val DIDONE = Face("abril", "lark-didone", 400, tracking = -0.01)

/**
 * lean = null is passed explicitly, so whatever lean L01 holds is cleared rather than inherited.
 * bow has an entry only for zigzag, the one kind in this cycle that gets one. room is not named,
 * so L02 takes L01's room.
 */
val L02 = L01.copy(
    code = "L02", name = "Lark Gilt",
    colours = LarkColours(
        text = "#ffffff", accent = "#f3c46d",
        mid = "#ffffff", side = "#775230",
        shadow = SHADOW, crown = "#ddb974",
    ),
    faces = LarkFaces(
        small = Face("instrSerif", "lark-narrow-serif", 400, tracking = 0.0),
        mid = DIDONE,
        wide = DIDONE,
        tall = DIDONE_UP,
        crown = DIDONE_UP,
    ),
    haloFinish = "flat",
    cycle = listOf("ledger", "crown", "pillar", "flush", "zigzag", "rise"),
    arrive = LarkArrive("pop", "slide", "pop"),
    finish = ALL_FLAT,
    smallScale = 1.2, bigScale = 1.0,
    lean = null, bow = mapOf("zigzag" to 1.0),
)

// ----------------------------------------------------------------- L03 ----

private val CUSHION_UP = Face("bagel", "lark-roundcap", 400, tracking = 0.0, upper = true)
/**
 * L03 itself never uses this non-upper face. It is declared here so that L09 can pair it with
 * CUSHION_UP, using CUSHION for mid and wide and CUSHION_UP for tall and crown.
 */
private val CUSHION = Face("bagel", "lark-roundcap", 400, tracking = 0.0)

/**
 * L03 is also the base for L06. Any field set here and not overridden there carries into L06:
 * haloFinish, finish, lean = null, the zigzag bow of 0.9 and flushSmallFar = true. Changing one of
 * these changes both presets. The cycle lists ledger and flush more than once and ends with the
 * suffixed entry ledger:right.
 */
val L03 = L01.copy(
    code = "L03", name = "Lark Bubblegum",
    colours = LarkColours(
        text = "#ffffff", accent = "#fc4f99",
        mid = "#ffffff", side = "#8c1f50",
        shadow = SHADOW, crown = "#7864f5",
    ),
    faces = LarkFaces(
        small = Face("poppinsBold", "lark-round-bold", 700, tracking = 0.0),
        mid = CUSHION_UP,
        wide = CUSHION_UP,
        tall = CUSHION_UP,
        crown = CUSHION_UP,
    ),
    room = listOf("halo"), haloFinish = "flat",
    cycle = listOf("ledger", "flush", "ledger", "flush", "zigzag", "ledger:right"),
    arrive = LarkArrive("pop", "pop", "pop"),
    finish = ALL_FLAT,
    smallScale = 0.9, bigScale = 0.9,
    lean = null, bow = mapOf("zigzag" to 0.9),
    flushSmallFar = true,
)

// ----------------------------------------------------------------- L04 ----

private val LEAN_TALL = Face("anton", "lark-tall", 400, tracking = -0.01, upper = true)

/**
 * The cycle draws only zigzag and flush, yet lean gives -12.0 to six kinds. The crown kind has no
 * lean entry. colours omits crown, so LarkColours supplies that value itself. bow = null clears
 * any bow inherited from L01.
 */
val L04 = L01.copy(
    code = "L04", name = "Lark Limelight",
    colours = LarkColours(
        text = "#ffffff", accent = "#c8fb3c",
        mid = "#ffffff", side = "#5b7a10",
        shadow = SHADOW,
    ),
    faces = LarkFaces(
        small = Face("mont500", "lark-geo", 500, tracking = 0.0),
        mid = LEAN_TALL,
        wide = LEAN_TALL,
        tall = LEAN_TALL,
        crown = LEAN_TALL,
    ),
    room = listOf("perch"),
    roomEdge = 0.1, roomLeadDrop = 0.025,
    cycle = listOf("zigzag", "flush", "zigzag", "flush", "zigzag", "zigzag"),
    arrive = LarkArrive("pop", "slam", "pop"),
    finish = ALL_FLAT,
    smallScale = 1.4, bigScale = 1.0,
    lean = mapOf(
        "zigzag" to -12.0, "flush" to -12.0, "ledger" to -12.0,
        "pillar" to -12.0, "rise" to -12.0, "cascade" to -12.0,
    ),
    bow = null,
)

// ----------------------------------------------------------------- L05 ----

private val MARKER = Face("gloria", "lark-marker", 400, tracking = 0.0)

/**
 * tall and crown come from MARKER.copy(upper = true), so they keep MARKER's family and weight and
 * only switch upper on. room is a six-entry list that mixes drizzle and tower. All three arrive
 * motions are fade.
 */
val L05 = L01.copy(
    code = "L05", name = "Lark Marker",
    colours = LarkColours(
        text = "#ffffff", accent = "#f6e46b",
        mid = "#ffffff", side = "#7a6a1a",
        shadow = SHADOW,
    ),
    faces = LarkFaces(
        small = Face("mynerve", "lark-hand", 400, tracking = 0.0),
        mid = MARKER,
        wide = MARKER,
        tall = MARKER.copy(upper = true),
        crown = MARKER.copy(upper = true),
    ),
    room = listOf("drizzle", "drizzle", "tower", "drizzle", "drizzle", "tower"),
    roomTuck = false, roomSoloFace = "wide", roomSoloMid = true,
    cycle = listOf("cascade", "flush", "ledger", "flush", "cascade", "ledger:right"),
    arrive = LarkArrive("fade", "fade", "fade"),
    finish = ALL_FLAT,
    smallScale = 1.1, bigScale = 0.9,
    lean = null, bow = null,
)

// ----------------------------------------------------------------- L06 ----

private val HEAVY_UP = HEAVY.copy(upper = true)

/**
 * Copies L03 rather than L01, so finish, lean, bow, haloFinish and flushSmallFar all come from L03
 * without being restated. The cycle given here is identical to L03's. room and roomTuck are
 * overridden.
 */
val L06 = L03.copy(
    code = "L06", name = "Lark Cornflower",
    colours = LarkColours(
        text = "#ffffff", accent = "#89b3fc",
        mid = "#ffffff", side = "#36507e",
        shadow = SHADOW,
    ),
    faces = LarkFaces(
        small = TEXT,
        mid = HEAVY_UP,
        wide = HEAVY_UP,
        tall = HEAVY_UP,
        crown = HEAVY_UP,
    ),
    room = listOf("tower", "mast", "tower", "chest", "chest", "mast"),
    roomTuck = false,
    cycle = listOf("ledger", "flush", "ledger", "flush", "zigzag", "ledger:right"),
    arrive = LarkArrive("pop", "slide", "pop"),
    smallScale = 1.0, bigScale = 0.9,
)

// ----------------------------------------------------------------- L07 ----

private val SCRIPT = Face("dancing", "lark-script", 700, tracking = 0.0)

/**
 * room is not named, so L07 keeps L01's room list. It changes only roomStackFit (0.45) and haloMax
 * (0.12) around it.
 */
val L07 = L01.copy(
    code = "L07", name = "Lark Blush",
    colours = LarkColours(
        text = "#ffffff", accent = "#efb1ba",
        mid = "#ffffff", side = "#8a5560",
        shadow = SHADOW,
    ),
    faces = LarkFaces(
        small = Face("unna", "lark-book", 400, tracking = 0.0),
        mid = SCRIPT,
        wide = SCRIPT,
        tall = SCRIPT,
        crown = SCRIPT,
    ),
    roomStackFit = 0.45, haloMax = 0.12,
    cycle = listOf("ledger", "flush", "pillar", "flush", "zigzag", "rise"),
    arrive = LarkArrive("pop", "vault", "pop"),
    finish = ALL_FLAT,
    smallScale = 1.2, bigScale = 1.0,
    lean = null, bow = mapOf("zigzag" to 1.0),
)

// ----------------------------------------------------------------- L08 ----

private val SLANT_HEAVY = Face("playfairIt900", "lark-slant-serif", 900, italic = true, tracking = -0.01)

/**
 * Both room and cycle hold a single entry (totem and pillar). mid uses a separate 700-weight
 * italic face, while wide, tall and crown share the 900-weight SLANT_HEAVY.
 */
val L08 = L01.copy(
    code = "L08", name = "Lark Coral",
    colours = LarkColours(
        text = "#ffffff", accent = "#fc6f59",
        mid = "#ffffff", side = "#7e3226",
        shadow = SHADOW,
    ),
    faces = LarkFaces(
        small = TEXT,
        mid = Face("playfairIt700", "lark-slant-serif-bold", 700, italic = true, tracking = 0.0),
        wide = SLANT_HEAVY,
        tall = SLANT_HEAVY,
        crown = SLANT_HEAVY,
    ),
    room = listOf("totem"),
    cycle = listOf("pillar"),
    arrive = LarkArrive("pop", "spin", "pop"),
    finish = ALL_FLAT,
    smallScale = 0.9, bigScale = 1.05,
    lean = null, bow = null,
)

// ----------------------------------------------------------------- L09 ----

val L09 = L01.copy(
    code = "L09", name = "Lark Zest",
    colours = LarkColours(
        text = "#ffffff", accent = "#b5fd3b",
        mid = "#ffffff", side = "#4d7a10",
        shadow = SHADOW, crown = "#e64c95",
    ),
    faces = LarkFaces(
        small = Face("kaushan", "lark-brush", 400, tracking = 0.0),
        mid = CUSHION,
        wide = CUSHION,
        tall = CUSHION_UP,
        crown = CUSHION_UP,
    ),
    roomTuck = false, haloFinish = "flat",
    cycle = listOf("ledger", "flush", "pillar", "flush", "zigzag", "rise"),
    arrive = LarkArrive("pop", "slide", "pop"),
    finish = ALL_FLAT,
    smallScale = 1.1, bigScale = 0.9,
    lean = null, bow = null,
)

// ----------------------------------------------------------------- L10 ----

private val COMIC = Face("luckiest", "lark-comic", 400, tracking = 0.0, upper = true)

/**
 * Among these presets, only L10 sets mid to the same value as accent. It is also the only one to
 * pass its own shadow string instead of SHADOW. It sets edgeInk and roomStackIndent, and it uses
 * grow for both the big and mid arrive motions.
 */
val L10 = L01.copy(
    code = "L10", name = "Lark Comic",
    colours = LarkColours(
        text = "#ffffff", accent = "#fad410",
        mid = "#fad410", side = "#3b2b0a",
        shadow = "rgba(0,0,0,0.55)",
    ),
    faces = LarkFaces(
        small = Face("komika", "lark-comic-slant", 400, tracking = 0.0, upper = true),
        mid = COMIC,
        wide = COMIC,
        tall = COMIC,
        crown = COMIC,
    ),
    roomStackIndent = 0.155,
    cycle = listOf("ledger", "flush", "pillar", "flush", "zigzag", "rise"),
    arrive = LarkArrive("pop", "grow", "grow"),
    finish = ALL_FLAT,
    smallScale = 0.9, bigScale = 0.9,
    lean = null, bow = null,
    edgeInk = EdgeInk(true, 0.05),
)
