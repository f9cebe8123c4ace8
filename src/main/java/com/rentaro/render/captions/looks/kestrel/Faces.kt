/*
 * Builds KFace values that bind one family name to one or more font files, each with a FontNeed,
 * and measures text against them. widthOf sums per-codepoint advances from the metrics of every
 * file in the face and measures leftover codepoints with the face's last file. vertOf takes
 * vertical metrics from the first file, with the face's measured override taking precedence for
 * cap height. needsOf flattens the needs of many faces into one deduplicated load list.
 */
package com.rentaro.render.captions.looks.kestrel

import com.rentaro.render.captions.looks.contract.FontNeed
import com.rentaro.render.captions.looks.kit.FaceMetrics
import com.rentaro.render.captions.looks.kit.MeasureFace
import com.rentaro.render.captions.looks.kit.faceMetrics
import com.rentaro.render.captions.looks.kit.measureText
import kotlin.math.max

private const val RANGE_LATIN = "U+0000-00FF,U+0131,U+0152-0153,U+02BC,U+02C6,U+02DA,U+02DC,U+2013-2014,U+2018-201A,U+201C-201E,U+2022,U+2026,U+2039-203A,U+2044,U+20AC,U+2122,U+2212,U+2215"

private const val RANGE_LATIN_EXT = "U+0100-024F,U+0259,U+02C7,U+02C9,U+02DD,U+1E80-1EF9,U+2020,U+20A8,U+20B9-20BA,U+20BD,U+2113"

private const val RANGE_DEVA = "U+0900-097F,U+200C-200D,U+25CC"

/**
 * Files and needs share the same index order: Latin, LatinExt, then Deva. Deva is therefore the
 * last file, which widthOf uses for codepoints that no file has a metric for.
 */
internal fun splitFace(family: String, stem: String): KFace {
    val files = listOf("/fonts/$stem-Latin.woff2", "/fonts/$stem-LatinExt.woff2", "/fonts/$stem-Deva.woff2")
    return KFace(
        family,
        files,
        listOf(
            FontNeed(family, files[0], unicodeRange = RANGE_LATIN),
            FontNeed(family, files[1], unicodeRange = RANGE_LATIN_EXT),
            FontNeed(family, files[2], unicodeRange = RANGE_DEVA),
        ),
    )
}

/**
 * A single file with no unicodeRange, so its need applies to every codepoint.
 */
internal fun oneFace(family: String, src: String): KFace = KFace(family, listOf(src), listOf(FontNeed(family, src)))

/**
 * The second file is limited to U+20B9 yet is the last file, so widthOf also measures every
 * codepoint without a metric with it.
 */
internal fun withRupee(family: String, src: String, rupee: String): KFace =
    KFace(family, listOf(src, rupee), listOf(FontNeed(family, src, unicodeRange = RANGE_LATIN), FontNeed(family, rupee, unicodeRange = "U+20B9")))

internal fun latinPair(family: String, latin: String, ext: String): KFace =
    KFace(family, listOf(latin, ext), listOf(FontNeed(family, latin, unicodeRange = RANGE_LATIN), FontNeed(family, ext, unicodeRange = RANGE_LATIN_EXT)))

/** Advance width of [text] in px: per-codepoint advances from the face's metrics; codepoints
 *  without a metric are measured together with the face's last file. Tracking is added between codepoints. */
fun widthOf(text: String, face: KFace, px: Double, trackingEm: Double = 0.0): Double {
    if (text.isEmpty()) return 0.0
    // Files whose metrics lookup returns null are skipped. When a codepoint appears in several
    // files, the earliest file in face.files supplies its advance.
    val metrics = face.files.mapNotNull { faceMetrics(it) }
    var w = 0.0
    var sub = StringBuilder()
    var chars = 0
    var i = 0
    while (i < text.length) {
        val cp = text.codePointAt(i)
        val ch = String(Character.toChars(cp))
        i += Character.charCount(cp)
        chars += 1
        val adv = metrics.firstNotNullOfOrNull { it.w[ch] }
        // Advances are in em and are scaled by px. For example, an advance of 0.6 at px 20 adds
        // 12.0.
        if (adv != null) w += adv * px else sub.append(ch)
    }
    // All codepoints without a metric are joined, in text order, into one string and measured in a
    // single call, not one call per codepoint.
    if (sub.isNotEmpty()) w += measureText(sub.toString(), MeasureFace(face.files[face.files.size - 1]), px)
    // Tracking counts codepoints, not UTF-16 chars. For "abc" at px 20 and trackingEm 0.05 it adds
    // 20 × 0.05 × 2 = 2.0, and a single codepoint adds nothing.
    w += px * trackingEm * max(0, chars - 1)
    return w
}

/** Ascent, descent and cap height of a face in em, with fallbacks when metrics are missing. */
fun vertOf(face: KFace): VertOfResult {
    val m = faceMetrics(face.files[0])
    val measured = face.measured
    if (measured != null) {
        val asc = if (m != null) m.asc else 1.0
        // The sign of the metric's desc is flipped, so the returned descent is desc negated.
        // Without metrics, 1.0 and 0.30 are used while the measured cap height is kept.
        val desc = if (m != null) -m.desc else 0.30
        return VertOfResult(asc, desc, measured.cap)
    }
    // A cap height of 0 or NaN is treated as missing and replaced with 0.70.
    if (m != null) return VertOfResult(m.asc, -m.desc, if (m.cap != 0.0 && !m.cap.isNaN()) m.cap else 0.70)
    return VertOfResult(1.05, 0.35, 0.70)
}

/** Font needs of all faces, deduplicated by family|src, in first-seen order. */
fun needsOf(faces: List<KFace>): List<FontNeed> {
    // Keys combine family and src, so the same file registered under two families yields two
    // needs.
    val seen = HashSet<String>()
    val out = ArrayList<FontNeed>()
    for (face in faces) {
        for (need in face.needs) {
            val k = "${need.family}|${need.src}"
            if (seen.add(k)) out.add(need)
        }
    }
    return out
}
