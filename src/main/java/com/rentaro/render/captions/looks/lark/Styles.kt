/*
 * Holds the lark style data: font needs keyed by duty, faces that point at those font families
 * with a weight, tracking and caps flag, and the L01 style that sets colours, faces, layout cycle,
 * arrivals and per-layout finishes. fontsOf links them by working out which entries of LARK_FONTS
 * a style's faces need. Everything is plain values; nothing here loads fonts or draws.
 */
package com.rentaro.render.captions.looks.lark

import com.rentaro.render.captions.looks.contract.FontNeed

/**
 * Lark style data: the font needs, the faces and the L01 style. Pure data: the engine plans
 * and draws from this.
 */

private const val L01_RED = "#b80101"

// ── The lark fonts, keyed by duty.
internal val LARK_FONTS: Map<String, FontNeed> = linkedMapOf(
  "text" to FontNeed("lark-text", "/fonts/Inter.ttf", 500),
  "heavy" to FontNeed("lark-heavy", "/fonts/Inter-Black.ttf", 900),
  "tall" to FontNeed("lark-tall", "/fonts/Anton-Regular.woff2", 400),
  "roundcap" to FontNeed("lark-roundcap", "/fonts/BagelFatOne-Latin.woff2", 400),
  "devaText" to FontNeed("lark-deva-text", "/fonts/NotoSansDevanagari.woff2", 500),
  "devaHeavy" to FontNeed("lark-deva-heavy", "/fonts/NotoSansDevanagari.woff2", 800),
  "didone" to FontNeed("lark-didone", "/fonts/AbrilFatface-Latin.woff2", 400),
  "narrowSerif" to FontNeed("lark-narrow-serif", "/fonts/InstrumentSerif-Latin.woff2", 400),
  "roundBold" to FontNeed("lark-round-bold", "/fonts/PoppinsBold-Latin.woff2", 700),
  "geo" to FontNeed("lark-geo", "/fonts/Montserrat-VariableFont_wght.woff2", 500),
  "marker" to FontNeed("lark-marker", "/fonts/GloriaHallelujah-Latin.woff2", 400),
  "hand" to FontNeed("lark-hand", "/fonts/Mynerve-Latin.woff2", 400),
  "script" to FontNeed("lark-script", "/fonts/DancingScript-Bold-Latin.woff2", 700),
  "book" to FontNeed("lark-book", "/fonts/Unna-Latin.woff2", 400),
  "slantSerif" to FontNeed("lark-slant-serif", "/fonts/PlayfairDisplay-Italic.ttf", 900, style = "italic"),
  "slantSerifBold" to FontNeed("lark-slant-serif-bold", "/fonts/PlayfairDisplay-Italic.ttf", 700, style = "italic"),
  "brush" to FontNeed("lark-brush", "/fonts/KaushanScript-Regular.ttf", 400),
  "comic" to FontNeed("lark-comic", "/fonts/LuckiestGuy-Regular.woff2", 400),
  "comicSlant" to FontNeed("lark-comic-slant", "/fonts/KomikaAxis.woff2", 400),
)

// ── Faces.
val TEXT = Face("inter500", "lark-text", 500, tracking = 0.0)
/**
 * HEAVY serves as both the mid and the wide face of L01, so a change to its tracking shows in both
 * places.
 */
val HEAVY = Face("interBlack", "lark-heavy", 900, tracking = -0.02)
// Anton is all caps.
val TALL = Face("anton", "lark-tall", 400, tracking = -0.02, upper = true)
/**
 * ROUNDCAP is the crown face in L01, and upper = true puts its text in capitals the way TALL does.
 */
val ROUNDCAP = Face("bagel", "lark-roundcap", 400, tracking = -0.01, upper = true)

// ── L01 — Lark Scarlet: scarlet ribbon, white copy.
val L01: LarkStyle = LarkStyle(
  code = "L01", name = "Lark Scarlet",
  colours = LarkColours(text = "#ffffff", accent = L01_RED, mid = "#ffffff", side = "#690e0b", shadow = "rgba(0,0,0,0.35)", crown = "#d8302c"),
  faces = LarkFaces(small = TEXT, mid = HEAVY, wide = HEAVY, tall = TALL, crown = ROUNDCAP),
  cycle = listOf("ledger", "crown", "pillar", "flush", "zigzag", "rise"),
  side = "left",
  room = listOf("tower", "halo", "totem", "chest", "perch", "halo"),
  arrive = LarkArrive(small = "pop", big = "slide", mid = "pop"),
  finish = linkedMapOf("ledger" to "flat", "crown" to "block", "pillar" to "flat", "flush" to "flat", "zigzag" to "flat", "rise" to "flat", "cascade" to "flat"),
  smallScale = 1.0,
  bigScale = 1.0,
  outlineEm = 0.0,
  lean = mapOf("zigzag" to -14.0),
  drift = "float",
)

/** The font needs of a style: the families of its faces plus the Devanagari pair, in
 *  LARK_FONTS order. */
internal fun fontsOf(style: LarkStyle): List<FontNeed> {
  // Faces are matched only by family, and toSet folds repeats. If all() yields L01's five faces,
  // the set holds four families (HEAVY counts once) plus the two Devanagari names, six in total.
  val names = (style.faces.all().map { it.family } + listOf("lark-deva-text", "lark-deva-heavy")).toSet()
  // Filtering the linkedMapOf values keeps LARK_FONTS order. For L01 that gives text, heavy, tall,
  // roundcap, devaText, devaHeavy. A face whose family is not a LARK_FONTS entry gets no font
  // need.
  return LARK_FONTS.values.filter { it.family in names }
}
