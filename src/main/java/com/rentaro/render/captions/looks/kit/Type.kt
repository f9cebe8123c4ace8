package com.rentaro.render.captions.looks.kit

import com.rentaro.render.captions.looks.dom.css
import com.rentaro.render.captions.looks.dom.toFixed

import java.text.BreakIterator

import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

import org.json.JSONObject

// Width slack applied by [fitFontPx] on top of the measured advance.
const val MEASURE_SLACK = 0.04

// ── Face metrics: lazy, process-cached ─────────────────────────────────────────

// ── Partner Noto face per Indic script ─────────────────────────────────────────
private val PARTNER_FILE: Map<String, String> = linkedMapOf(
    "deva" to "/fonts/NotoSansDevanagari.woff2",
    "beng" to "/fonts/NotoSansBengali.woff2",
    "taml" to "/fonts/NotoSansTamil.woff2",
    "telu" to "/fonts/NotoSansTelugu.woff2",
    "knda" to "/fonts/NotoSansKannada.woff2",
    "mlym" to "/fonts/NotoSansMalayalam.woff2",
    "gujr" to "/fonts/NotoSansGujarati.woff2",
    "guru" to "/fonts/NotoSansGurmukhi.woff2",
    "orya" to "/fonts/NotoSansOriya.woff2",
)

/**
 * Volatile so a thread on the unlocked fast path sees the map only after it is fully built, which
 * double-checked locking needs.
 */
@Volatile private var metricsTable: Map<String, FaceMetrics>? = null
private val metricsLock = Any()

/**
 * Lazily parsed from the bundled faceMetrics.json on first use and cached for the process.
 * While the assets aren't ready an empty table is returned and nothing is cached.
 */
private fun metrics(): Map<String, FaceMetrics> {
    metricsTable?.let { return it }
    // Nothing is cached here, so a call made after the assets become ready still parses the table.
    if (!LookAssets.ready) return emptyMap()
    return synchronized(metricsLock) {
        // Checked again under the lock because another thread may have parsed while this one
        // waited.
        metricsTable ?: run {
            val parsed = try {
                parseMetrics(LookAssets.text("faceMetrics.json"))
            } catch (e: Throwable) {
                // OutOfMemoryError is rethrown. Any other failure stores an empty table, and that
                // empty table is cached for the process, so a bad asset is never retried.
                if (e is OutOfMemoryError) throw e
                emptyMap()                               // unreadable asset → degrade, never throw
            }
            metricsTable = parsed
            parsed
        }
    }
}

private fun parseMetrics(text: String): Map<String, FaceMetrics> {
    val root = JSONObject(text)
    // Capacity is twice the key count, so the default 0.75 load factor never forces a rehash while
    // filling.
    val out = HashMap<String, FaceMetrics>(root.length() shl 1)
    val keys = root.keys()
    while (keys.hasNext()) {
        val src = keys.next()
        // Keys whose value is not a JSON object are skipped.
        val m = root.optJSONObject(src) ?: continue
        out[src] = FaceMetrics(
            m.optDouble("upm", Double.NaN),
            m.optDouble("asc", Double.NaN),
            m.optDouble("desc", Double.NaN),
            m.optDouble("cap", 0.0),
            m.optDouble("xh", 0.0),
            numberMap(m.optJSONObject("w")),
            numberMap(m.optJSONObject("scripts")),
            m.optBoolean("rupee", false),
        )
    }
    return out
}

private fun numberMap(o: JSONObject?): Map<String, Double> {
    if (o == null) return emptyMap()
    val out = HashMap<String, Double>(o.length() shl 1)
    val ks = o.keys()
    while (ks.hasNext()) {
        val k = ks.next()
        val v = o.optDouble(k, Double.NaN)
        if (!v.isNaN()) out[k] = v                       // non-numeric entries skipped
    }
    return out
}

/** The parsed FaceMetrics for a face src, or null when none is loaded for it. */
fun faceMetrics(src: String): FaceMetrics? = metrics()[src]

/** Advance for a Latin/other code point the face has no entry for: its "n" width, else 0.55. */
private fun fallbackAdvance(m: FaceMetrics?): Double =
    (m?.w?.get("n") ?: 0.55)

// ── Measurement ────────────────────────────────────────────────────────────────

/**
 * Advance width (px at fontPx) of text: the OWNER face covers a cp, else the partner face's native
 * cp, else the owner's script average, else the partner face's script average, else 0.6.
 */
fun measureText(text: String, face: MeasureFace, fontPx: Double): Double {
    val table = metrics()
    val ownM = table[face.src]
    var total = 0.0
    var count = 0
    var i = 0
    while (i < text.length) {
        val cp = Character.codePointAt(text, i)
        i += Character.charCount(cp)
        count++
        val direct = ownM?.byCp?.get(cp)
        if (direct != null) { total += direct; continue }
        val script = scriptOfChar(cp)
        // Latin, other and unclassified code points use the owner face's "n" width and never
        // consult partner faces.
        if (script == null || script == "latn" || script == "other") {
            total += fallbackAdvance(ownM)
            continue
        }
        val partner = PARTNER_FILE[script] ?: ""
        val otherM = table[partner]
        total += otherM?.byCp?.get(cp)
            ?: ownM?.scripts?.get(script)
            ?: otherM?.scripts?.get(script)
            ?: 0.6
    }
    // Tracking goes between code points, not after the last one.
    val tracking: Double = face.tracking ?: 0.0
    // Tracking is in ems like the advances. For example, 3 code points with advances summing to
    // 1.5 and tracking 0.02 at 20px give (1.5 + 0.02 × 2) × 20 = 30.8.
    return (total + tracking * max(0, count - 1)) * fontPx
}

/**
 * The font size that makes a run span ≤ widthPx with the ~4% slack. Clamped to [minPx, maxPx].
 */
fun fitFontPx(text: String, face: MeasureFace, widthPx: Double, maxPx: Double, minPx: Double = 1.0): Double {
    // Measured at 1px because width scales linearly with size. With advances of 2.0, atOne is
    // 2.08, so a 416px width fits at 200px before clamping.
    val atOne = measureText(text, face, 1.0) * (1 + MEASURE_SLACK)
    // Empty text or all-zero advances would divide by zero, so the largest size is returned
    // instead.
    if (atOne <= 0) return maxPx
    return max(minPx, min(maxPx, widthPx / atOne))
}

/**
 * Ascent/descent of the face plus cap/x-height (0.73/0.55 when the face ships none); with no
 * metrics at all the defaults 0.97/0.24/0.73/0.55.
 */
fun verticals(src: String): VerticalsResult {
    val m = metrics()[src]
    return if (m != null) {
        VerticalsResult(
            m.asc,
            -m.desc,
            if (m.cap != 0.0 && !m.cap.isNaN()) m.cap else 0.73,
            if (m.xh != 0.0 && !m.xh.isNaN()) m.xh else 0.55,
        )
    } else {
        VerticalsResult(0.97, 0.24, 0.73, 0.55)
    }
}

// ── Glyph-coverage gates ──────────────────────────────────────────────────────

/** The scripts a run's code points belong to, in first-seen order. */
fun scriptsIn(text: String): Set<String> {
    val out = LinkedHashSet<String>()
    var i = 0
    while (i < text.length) {
        val cp = Character.codePointAt(text, i)
        scriptOfChar(cp)?.let { out.add(it) }
        i += Character.charCount(cp)
    }
    return out
}

/**
 * The distinct code points that none of the given faces, Inter Bold or the Indic partner faces
 * have a glyph for.
 */
fun missingGlyphs(text: String, faces: List<String>): List<String> {
    val table = metrics()
    // Inter Bold and every partner face are always checked in addition to the caller's faces.
    val rawList = (faces + "/fonts/Inter-Bold.ttf") + PARTNER_FILE.values.toList()
    val list = rawList.mapNotNull { table[it] }          // faces without metrics are skipped
    val out = ArrayList<String>()
    // Insertion-ordered set: each distinct cp reported once.
    val cps = LinkedHashSet(codePointStrings(text))
    for (cpStr in cps) {
        val ch = cpStr.codePointAt(0)
        if (isJsSpace(ch)) continue                   // whitespace is never a missing glyph
        val script = scriptOfChar(ch)
        if (script == null || script == "latn" || script == "other") {
            // Covered when any face lists the cp in its advance table.
            if (list.any { it.w.containsKey(cpStr) }) continue
            // Only reported below U+0250 and when some face carries a real Latin table (> 50 entries).
            val isKnownLatin = list.any { it.w.size > 50 }
            if (isKnownLatin && ch < 0x250) out.add(cpStr)
        } else {
            // Indic-script gate: marks are never reported; other cps need some face with a
            // nonzero script average for the script.
            if (isMark(ch)) continue
            val any = list.any { ((it.scripts[script] ?: 0.0) != 0.0) }
            if (!any) out.add(cpStr)
        }
    }
    return out
}

// ── Family / chrome helpers (passthroughs) ────────────────────────────────────

/** The CSS font stack for a family. */
fun familyFor(family: String): String = fontStack(family)

/** Partner family for [s] from the shared Indic partner table. */
fun partnerFamily(s: String): String? = INDIC_PARTNERS[s]

// ── textShadow / text-stroke builders ─────────────────────────────────────────

/**
 * Folds an upscale into the font size so text is laid out at device size; scales ≤ 1 pass
 * through unchanged.
 */
fun sharpSize(fontPx: Double, scale: Double): SharpSizeResult {
    // For example, 20px at scale 2 becomes 40px at scale 1.
    if (scale <= 1) return SharpSizeResult(fontPx, scale)
    return SharpSizeResult(fontPx * scale, 1.0)
}

/**
 * A stacked text-shadow extruding the glyphs by depthEm (in ems of fontPx) along angleDeg, one
 * layer per pixel of depth, at most 48 layers.
 */
fun blockSide(fontPx: Double, depthEm: Double, angleDeg: Double, color: String): String {
    // A negative depth clamps to 0, which still emits one layer at 0px 0px.
    val maxDepth = max(0.0, depthEm * fontPx)
    // Clamp steps to [1, 48].
    val steps = min(48, max(1, ceil(maxDepth).toInt()))
    // Degrees to radians. With CSS's y axis pointing down, 0° extrudes to the right and 90°
    // extrudes downward.
    val rad = angleDeg * PI / 180
    val cosA = kotlin.math.cos(rad)
    val sinA = kotlin.math.sin(rad)
    val shadows = ArrayList<String>(steps)
    for (i in 1..steps) {
        val d = i * maxDepth / steps
        shadows += "${toFixed(cosA * d, 2)}px ${toFixed(sinA * d, 2)}px 0 $color"
    }
    return shadows.joinToString(", ")
}

/**
 * Balloon lettering: a light → base → dark vertical gradient clipped to the text, a light rim
 * above, a dark edge below and a soft drop shadow.
 */
fun balloonStyle(fontPx: Double, base: String, light: String, dark: String): Map<String, Any?> {
    // At least 1px. For example, at 50px the depth is 2, giving a rim at -1px, an edge at 2px and
    // a shadow at 4px.
    val depth = max(1.0, fontPx * 0.04)
    return css(
        "color" to base,
        "backgroundImage" to "linear-gradient(180deg, $light 0%, $base 45%, $dark 100%)",
        "WebkitBackgroundClip" to "text",
        "backgroundClip" to "text",
        "WebkitTextFillColor" to "transparent",
        "textShadow" to "0 ${toFixed(-depth * 0.5, 2)}px 0 $light, " +
            "0 ${toFixed(depth, 2)}px 0 $dark, " +
            "0 ${toFixed(depth * 2, 2)}px 0 rgba(0,0,0,0.35)",
    )
}

// ── Graphemes / outline ───────────────────────────────────────────────────────

/**
 * The grapheme clusters of a word, via [java.text.BreakIterator]'s character instance. If that
 * fails, code points are grouped by hand: marks and anything after a Devanagari virama (U+094D)
 * join the previous letter.
 */
fun letters(word: String): List<String> = try {
    val it = BreakIterator.getCharacterInstance()
    it.setText(word)
    val out = ArrayList<String>()
    var start = it.first()
    // Boundaries are consumed in pairs. For an empty word, next() is DONE at once and the result
    // is an empty list.
    var end = it.next()
    while (end != BreakIterator.DONE) {
        out += word.substring(start, end)
        start = end
        end = it.next()
    }
    out
} catch (e: Exception) {
    val out = ArrayList<String>()
    for (ch in codePointStrings(word)) {
        // A mark, or anything following a virama, joins the previous letter; otherwise start a new one.
        if (out.isNotEmpty() && (isMark(ch.codePointAt(0)) || out.last().endsWith("\u094d"))) {
            out[out.size - 1] = out.last() + ch
        } else out += ch
    }
    out
}

/**
 * Outline-only text: transparent fill with a stroke of widthEm × fontPx.
 */
fun edgeOnly(fontPx: Double, color: String, widthEm: Double = 0.025): Map<String, Any?> {
    val strokePx = max(1.0, fontPx * widthEm)             // at least 1px, so the outline never vanishes
    return css(
        "color" to "transparent",
        "WebkitTextStroke" to "${toFixed(strokePx, 2)}px $color",
        "paintOrder" to "stroke fill",
    )
}

/** Linear ramp from→to across n items. */
fun letterRamp(i: Int, n: Int, from: Double, to: Double): Double =
    if (n <= 1) to else from + (to - from) * (i.toDouble() / (n - 1))
