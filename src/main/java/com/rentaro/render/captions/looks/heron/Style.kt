package com.rentaro.render.captions.looks.heron

import com.rentaro.render.captions.looks.contract.FontNeed

/**
 * Heron's font helpers: the Poppins cuts, faces built from bundled files, and the
 * font needs (file plus unicode-range) each of them loads.
 */

// unicode-range of each script file
private const val RANGE_DEVA = "U+0900-097F, U+1CD0-1CF9, U+200C-200D, U+20A8, U+20B9, U+25CC, U+A830-A839, U+A8E0-A8FF"
private const val RANGE_LATIN = "U+0000-00FF, U+0131, U+0152-0153, U+02BB-02BC, U+02C6, U+02DA, U+02DC, U+2013-2014, U+2018-201E, U+2022, U+2026, U+2039-203A, U+2044, U+20AC, U+2122, U+2212, U+2215"
private const val RANGE_LATIN_EXT = "U+0100-024F, U+0259, U+1E00-1EFF, U+2020, U+20A0-20AB, U+20AD-20C0, U+2113"

// script suffixes of a bundled file name
private val LATIN_EXT_FILE = Regex("-LatinExt\\.")
/**
 * The dot right after each suffix keeps "-Latin." from matching a "-LatinExt." file name, so these
 * checks don't depend on their order.
 */
private val LATIN_FILE = Regex("-Latin\\.")
private val DEVA_FILE = Regex("-Deva\\.")

private fun poppinsFiles(family: String, w: Int, italic: Boolean): List<FontNeed> {
  val style = if (italic) "italic" else "normal"
  val d = if (italic) "${w}i" else "$w"
  return listOf(
    FontNeed(family, "/fonts/PoppinsStory-$d-Latin.woff2", w, style, RANGE_LATIN),
    FontNeed(family, "/fonts/PoppinsStory-$d-LatinExt.woff2", w, style, RANGE_LATIN_EXT),
    FontNeed(family, "/fonts/PoppinsStory-$d-Deva.woff2", w, style, RANGE_DEVA),
  )
}

/** The Poppins rig: the role's cut and its files. */
fun poppins(weight: Int, italic: Boolean, tracking: Double, caps: Boolean = false): PoppinsResult {
  // Weight 600 italic gives family "heron-p600i" and files named "PoppinsStory-600i-…". These must
  // match the names poppinsFiles builds so the face's paths are among its needs.
  val family = "heron-p${weight}${if (italic) "i" else ""}"
  val d = "$weight${if (italic) "i" else ""}"
  return PoppinsResult(
    face = Face(
      family = family,
      weight = weight,
      italic = italic,
      measure = "/fonts/PoppinsStory-$d-Latin.woff2",
      measureDeva = "/fonts/PoppinsStory-$d-Deva.woff2",
      tracking = tracking,
      caps = caps,
      asc = 1.05,
      desc = 0.35,
      cap = 0.71,
      xh = 0.56,
    ),
    fonts = poppinsFiles(family, weight, italic),
  )
}

/** Merges font needs, keeping the first of each family and file pair. */
fun fontsOf(vararg lists: List<FontNeed>): List<FontNeed> {
  val seen = HashSet<String>()
  val out = mutableListOf<FontNeed>()
  // The key is family and file joined by "|". A repeat keeps the earlier need, and the order of
  // first appearance is kept.
  for (a in lists) for (n in a) if (seen.add("${n.family}|${n.src}")) out += n
  return out
}

/** The unicode-range a bundled file covers, read from its script suffix. */
private fun bundledRange(src: String): String? = when {
  LATIN_EXT_FILE.containsMatchIn(src) -> RANGE_LATIN_EXT
  LATIN_FILE.containsMatchIn(src) -> RANGE_LATIN
  DEVA_FILE.containsMatchIn(src) -> RANGE_DEVA
  else -> null
}

/** A face built from bundled files: the first file is the latin one, the first `-Deva.` file the Devanagari one. */
fun bundled(
  family: String,
  files: List<String>,
  weight: Int? = null,
  italic: Boolean? = null,
  tracking: Double,
  caps: Boolean? = null,
  capHeight: Double,
  xHeight: Double,
  ascent: Double? = null,
  descent: Double? = null,
  variation: String? = null,
  scale: Double? = null,
  devaFamily: String? = null,
): PoppinsResult {
  // Without a weight, the face and all its needs use 400.
  val weightValue = weight ?: 400
  val style = if (italic == true) "italic" else "normal"
  // A file with no known script suffix gets a null unicode-range.
  val needs = files.map { u -> FontNeed(family, u, weightValue, style, bundledRange(u)) }
  // This is null when no file has the Devanagari suffix, which leaves the face without a hi file.
  val devaOnly: String? = files.find { DEVA_FILE.containsMatchIn(it) }
  // files must hold at least one entry. An empty list throws here, after the needs are already
  // built.
  val latin = files[0]
  val face = Face(
    family = family,
    weight = weightValue,
    italic = italic == true,
    measure = latin,
    measureDeva = devaOnly,
    tracking = tracking,
    caps = caps == true,
    devaFamily = if (devaFamily != null && devaFamily.isNotEmpty()) devaFamily else null,
    variation = if (variation != null && variation.isNotEmpty()) variation else null,
    // a zero scale means "not set"
    measureScale = if (scale != null && scale != 0.0) scale else null,
    asc = ascent ?: 1.0,
    desc = descent ?: 0.3,
    cap = capHeight,
    xh = xHeight,
  )
  return PoppinsResult(face, needs)
}

/** A single Devanagari file as a font need, ranged to the Devanagari blocks only. */
fun devaOnly(family: String, src: String, weight: Int = 400, italic: Boolean = false): List<FontNeed> =
  listOf(
    FontNeed(
      family,
      src,
      weight,
      if (italic) "italic" else "normal",
      RANGE_DEVA,
    ),
  )
