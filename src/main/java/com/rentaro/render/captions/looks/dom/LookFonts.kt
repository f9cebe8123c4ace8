package com.rentaro.render.captions.looks.dom

import android.content.res.AssetManager
import android.graphics.Paint
import android.graphics.Typeface
import android.util.Log
import com.rentaro.render.captions.engine.Advance
import com.rentaro.render.captions.looks.contract.FontNeed
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.floor
import kotlin.ranges.ClosedFloatingPointRange

/**
 * LookFonts — font selection for the Looks engine.
 *
 * The face for a grapheme is chosen by the grapheme's own code points, checked against
 * each bundled file's parsed cmap (format 4 and format 12). Bundled faces are built per
 * distinct variation string and cached; system faces stand in when no declaration fits.
 */
object LookFonts {

    @Volatile
    private var assets: AssetManager? = null

    /** Call once with the app's assets; later calls are ignored. */
    fun init(manager: AssetManager) {
        if (assets == null) assets = manager
    }

    @JvmField
    var DEBUG = false
    private const val TAG = "LookFonts"

    /** Font source paths mapped to the bundled asset files. */
    internal val FILES: Map<String, String> = mapOf(

        "/fonts/AbrilFatface-Latin.woff2" to "fonts/looks/AbrilFatface-Latin.ttf",
        "/fonts/AbrilFatface-LatinExt.woff2" to "fonts/looks/AbrilFatface-LatinExt.ttf",
        "/fonts/Anton-Regular.woff2" to "fonts/Anton-Regular.ttf",
        "/fonts/ArchivoBlack-Latin.woff2" to "fonts/looks/ArchivoBlack-Latin.ttf",
        "/fonts/ArchivoBlack-LatinExt.woff2" to "fonts/looks/ArchivoBlack-LatinExt.ttf",
        "/fonts/BagelFatOne-Latin.woff2" to "fonts/looks/BagelFatOne-Latin.ttf",
        "/fonts/Baloo2-ExtraBold-LatinExt.woff2" to "fonts/looks/Baloo2-ExtraBold-LatinExt.ttf",
        "/fonts/BebasNeue-Latin.woff2" to "fonts/looks/BebasNeue-Latin.ttf",
        "/fonts/BebasNeue-LatinExt.woff2" to "fonts/looks/BebasNeue-LatinExt.ttf",
        "/fonts/Caveat-Variable.ttf" to "fonts/Caveat-Variable.ttf",
        "/fonts/DancingScript-Bold-Latin.woff2" to "fonts/looks/DancingScript-Bold-Latin.ttf",
        "/fonts/FredokaOne-Latin.woff2" to "fonts/looks/FredokaOne-Latin.ttf",
        "/fonts/Gloock-Latin.woff2" to "fonts/looks/Gloock-Latin.ttf",
        "/fonts/Gloock-LatinExt.woff2" to "fonts/looks/Gloock-LatinExt.ttf",
        "/fonts/GloriaHallelujah-Latin.woff2" to "fonts/looks/GloriaHallelujah-Latin.ttf",
        "/fonts/GloriaHallelujah-LatinExt.woff2" to "fonts/looks/GloriaHallelujah-LatinExt.ttf",
        "/fonts/InstrumentSerif-Italic.woff2" to "fonts/InstrumentSerif-Italic.ttf",
        "/fonts/InstrumentSerif-Latin.woff2" to "fonts/looks/InstrumentSerif-Latin.ttf",
        "/fonts/InstrumentSerif-LatinExt.woff2" to "fonts/looks/InstrumentSerif-LatinExt.ttf",
        "/fonts/Inter-Black.ttf" to "fonts/Inter-Black.ttf",
        "/fonts/Inter-Bold.ttf" to "fonts/looks/Inter-Bold.ttf",
        "/fonts/Inter.ttf" to "fonts/Inter.ttf",
        "/fonts/KaushanScript-Regular.ttf" to "fonts/KaushanScript-Regular.ttf",
        "/fonts/LuckiestGuy-Regular.woff2" to "fonts/LuckiestGuy-Regular.ttf",
        "/fonts/LyricKalam-Deva.woff2" to "fonts/looks/LyricKalam-Deva.ttf",
        "/fonts/LyricKalam-Latin.woff2" to "fonts/looks/LyricKalam-Latin.ttf",
        "/fonts/LyricKalam-LatinExt.woff2" to "fonts/looks/LyricKalam-LatinExt.ttf",
        "/fonts/LyricTiro-Deva.woff2" to "fonts/looks/LyricTiro-Deva.ttf",
        "/fonts/MonaSans.ttf" to "fonts/MonaSans.ttf",
        "/fonts/Montserrat-Black.ttf" to "fonts/Montserrat-Black.ttf",
        "/fonts/Montserrat-Bold.ttf" to "fonts/Montserrat-Bold.ttf",
        "/fonts/Montserrat-SemiBold.ttf" to "fonts/looks/Montserrat-SemiBold.ttf",
        "/fonts/Montserrat-VariableFont_wght.ttf" to "fonts/Montserrat-VariableFont_wght.ttf",
        "/fonts/Montserrat-VariableFont_wght.woff2" to "fonts/Montserrat-VariableFont_wght.ttf",
        "/fonts/Mynerve-Latin.woff2" to "fonts/looks/Mynerve-Latin.ttf",
        "/fonts/Mynerve-LatinExt.woff2" to "fonts/looks/Mynerve-LatinExt.ttf",
        "/fonts/NotoSansDevanagari.woff2" to "fonts/NotoSansDevanagari-VF.ttf",
        "/fonts/PlayfairDisplay-Italic.ttf" to "fonts/PlayfairDisplay-Italic.ttf",
        "/fonts/PoppinsBold-Latin.woff2" to "fonts/looks/PoppinsBold-Latin.ttf",
        "/fonts/PoppinsStory-400-Deva.woff2" to "fonts/looks/PoppinsStory-400-Deva.ttf",
        "/fonts/PoppinsStory-400-Latin.woff2" to "fonts/looks/PoppinsStory-400-Latin.ttf",
        "/fonts/PoppinsStory-400-LatinExt.woff2" to "fonts/looks/PoppinsStory-400-LatinExt.ttf",
        "/fonts/PoppinsStory-600-Deva.woff2" to "fonts/looks/PoppinsStory-600-Deva.ttf",
        "/fonts/PoppinsStory-600-Latin.woff2" to "fonts/looks/PoppinsStory-600-Latin.ttf",
        "/fonts/PoppinsStory-600-LatinExt.woff2" to "fonts/looks/PoppinsStory-600-LatinExt.ttf",
        "/fonts/PoppinsStory-700-Deva.woff2" to "fonts/PoppinsStory-700-Deva.ttf",
        "/fonts/PoppinsStory-700-Latin.woff2" to "fonts/PoppinsStory-700-Latin.ttf",
        "/fonts/PoppinsStory-700-LatinExt.woff2" to "fonts/looks/PoppinsStory-700-LatinExt.ttf",
        "/fonts/PoppinsStory-700i-Deva.woff2" to "fonts/looks/PoppinsStory-700i-Deva.ttf",
        "/fonts/PoppinsStory-700i-Latin.woff2" to "fonts/looks/PoppinsStory-700i-Latin.ttf",
        "/fonts/PoppinsStory-700i-LatinExt.woff2" to "fonts/looks/PoppinsStory-700i-LatinExt.ttf",
        "/fonts/PoppinsStory-800-Deva.woff2" to "fonts/PoppinsStory-800-Deva.ttf",
        "/fonts/PoppinsStory-800-Latin.woff2" to "fonts/PoppinsStory-800-Latin.ttf",
        "/fonts/PoppinsStory-800-LatinExt.woff2" to "fonts/looks/PoppinsStory-800-LatinExt.ttf",
        "/fonts/PoppinsStory-900-Deva.woff2" to "fonts/looks/PoppinsStory-900-Deva.ttf",
        "/fonts/PoppinsStory-900-Latin.woff2" to "fonts/looks/PoppinsStory-900-Latin.ttf",
        "/fonts/PoppinsStory-900-LatinExt.woff2" to "fonts/looks/PoppinsStory-900-LatinExt.ttf",
        "/fonts/PoppinsStory-900i-Deva.woff2" to "fonts/looks/PoppinsStory-900i-Deva.ttf",
        "/fonts/PoppinsStory-900i-Latin.woff2" to "fonts/looks/PoppinsStory-900i-Latin.ttf",
        "/fonts/PoppinsStory-900i-LatinExt.woff2" to "fonts/looks/PoppinsStory-900i-LatinExt.ttf",
        "/fonts/PressStart2P-Latin.woff2" to "fonts/PressStart2P-Latin.ttf",
        "/fonts/PressStart2P-LatinExt.woff2" to "fonts/looks/PressStart2P-LatinExt.ttf",
        "/fonts/RubikBlack.ttf" to "fonts/RubikBlack.ttf",
        "/fonts/SpecialElite-Latin.woff2" to "fonts/looks/SpecialElite-Latin.ttf",
        "/fonts/SpecialElite-LatinExt.woff2" to "fonts/looks/SpecialElite-LatinExt.ttf",
        "/fonts/Tinos-Bold.ttf" to "fonts/Tinos-Bold.ttf",
        "/fonts/Unna-Latin.woff2" to "fonts/looks/Unna-Latin.ttf",
        "/fonts/KomikaAxis.woff2" to "fonts/KomikaAxis.ttf",
    )

    /** Facts parsed from a bundled font file's own tables. [wghtMin]/[wghtMax] are
     *  non-null only when the file's fvar table yields a weight range. */
    private class FileFacts(
        val weight: Int,
        val italic: Boolean,
        val wghtMin: Int?,
        val wghtMax: Int?,
        val opsz: ClosedFloatingPointRange<Double>? = null,   // opsz axis range, if present
        val axes: Set<String> = emptySet(),                   // fvar axis tags present
        val cmap: java.util.BitSet? = null,                   // bundled-face glyph coverage
    )
    private val facts = ConcurrentHashMap<String, FileFacts>()
    private val WANTED = setOf("", "head", "fvar", "cmap")

    private fun factsOf(asset: String): FileFacts = facts.getOrPut(asset) {
        // getOrPut on a ConcurrentMap keeps the first stored instance when two threads parse
        // the same asset at once.
        try {
            val t = HashMap<String, ByteArray>()
            val mgr = assets ?: error("LookFonts.init not called")
            mgr.open(asset).use { ins ->
                // Directory records first, then only the wanted tables in file order.
                // ISO-8859-1 decode so tag matching never depends on the default charset.
                val hdr = ByteArray(12); readFully(ins, hdr)
                val n = u16(hdr, 4)
                val d = ByteArray(n shl 4); readFully(ins, d)
                var pos = 12 + (n shl 4).toLong()
                val targets = (0 until n).mapNotNull { i ->
                    val tag = String(d, i shl 4, 4, Charsets.ISO_8859_1)
                    if (tag !in WANTED) null else Triple(tag, be32(d, (i shl 4) + 8), be32(d, (i shl 4) + 12))
                }.sortedBy { it.second }
                for ((tag, off, len) in targets) {
                    if (off < pos) continue            // overlapping offsets (malformed file) stay harmless
                    skipFully(ins, off - pos)
                    val b = ByteArray(len.toInt()); readFully(ins, b)
                    t[tag] = b
                    pos = off + len
                }
            }
            var weight = 400; var italic = false
            var wMin: Int? = null; var wMax: Int? = null
            val axes = HashSet<String>(); var opsz: ClosedFloatingPointRange<Double>? = null
            t[""]?.let { weight = u16(it, 4); italic = u16(it, 62) and 1 != 0 }
            t["head"]?.let { italic = italic || u16(it, 44) and 2 != 0 }
            t["fvar"]?.let { fvar ->
                val dOff = u16(fvar, 4); val cnt = u16(fvar, 8); val sz = u16(fvar, 10)
                for (i in 0 until cnt) {
                    val o = dOff + i * sz
                    val tag = String(fvar, o, 4, Charsets.ISO_8859_1)
                    axes.add(tag)
                    if (tag == "") { wMin = fixed(fvar, o + 4).toInt(); wMax = fixed(fvar, o + 12).toInt() }
                    if (tag == "") opsz = fixed(fvar, o + 4)..fixed(fvar, o + 12)
                }
            }
            FileFacts(weight, italic, wMin, wMax, opsz, axes, t["cmap"]?.let(::cmapOf))
        } catch (e: Exception) { FileFacts(400, false, null, null) }
    }

    private fun u16(b: ByteArray, o: Int) = ((b[o].toInt() and 0xFF) shl 8) or (b[o + 1].toInt() and 0xFF)
    private fun fixed(b: ByteArray, o: Int) = be32(b, o).toInt() / 65536.0
    private fun be32(b: ByteArray, o: Int): Long =
        ((b[o].toLong() and 0xFFL) shl 24) or ((b[o + 1].toLong() and 0xFFL) shl 16) or
            ((b[o + 2].toLong() and 0xFFL) shl 8) or (b[o + 3].toLong() and 0xFFL)
    private fun readFully(ins: java.io.InputStream, b: ByteArray) {
        var o = 0
        while (o < b.size) { val n = ins.read(b, o, b.size - o); if (n < 0) throw java.io.EOFException(); o += n }
    }
    /** InputStream.skip may skip nothing without being at EOF — drain by reading instead. */
    private fun skipFully(ins: java.io.InputStream, count: Long) {
        var left = count
        while (left > 0) { val n = ins.skip(left); if (n <= 0) { if (ins.read() < 0) throw java.io.EOFException(); left-- } else left -= n }
    }

    /** Glyph-coverage bitmap from the best unicode cmap subtable (fmt 12 segmented groups,
     *  else fmt 4). Parsed once per file. */
    private fun cmapOf(t: ByteArray): java.util.BitSet {
        val bs = java.util.BitSet()
        var sub12 = -1; var sub4 = -1
        val n = u16(t, 2)
        for (i in 0 until n) {
            val p = i shl 3
            val plat = u16(t, 4 + p); val enc = u16(t, 6 + p)
            val off = be32(t, 8 + p).toInt()
            if (off + 2 > t.size) continue
            val fmt = u16(t, off)
            if (plat != 0 && !(plat == 3 && (enc == 1 || enc == 10))) continue
            if (fmt == 12) sub12 = off
            if (fmt == 4 && sub4 < 0) sub4 = off
        }
        if (sub12 >= 0) {
            val groups = be32(t, sub12 + 12).toInt()
            for (g in 0 until groups) {
                val o = sub12 + 16 + g * 12
                val s = be32(t, o).toInt(); val e = be32(t, o + 4).toInt()
                if (e < s || e >= 0x110000) continue
                bs.set(s, e + 1)
            }
        } else if (sub4 >= 0) {
            val segX2 = u16(t, sub4 + 6); val seg = sub4 + 14
            val endO = seg; val startO = seg + segX2 + 2
            val deltaO = startO + segX2; val rangeO = deltaO + segX2
            for (i in 0 until segX2 / 2) {
                val o = i shl 1
                val end = u16(t, endO + o); val start = u16(t, startO + o)
                if (start == 0xFFFF || start > end) continue
                val delta = u16(t, deltaO + o); val ro = u16(t, rangeO + o)
                for (c in start..end) {
                    // u16 wraparound via mask (Kotlin ints never wrap at 16 bits)
                    val gid = if (ro == 0) (c + delta) and 0xFFFF
                        else { val idx = rangeO + o + ro + ((c - start) shl 1)
                            if (idx + 1 < t.size) u16(t, idx).let { if (it == 0) 0 else (it + delta) and 0xFFFF } else 0 }
                    if (gid != 0) bs.set(c)
                }
            }
        }
        return bs
    }

    /** A CSS @font-face declaration (with its full unicode-range cells). */
    class Decl(val family: String, val asset: String?, val wMin: Int, val wMax: Int,
               val italic: Boolean, val ranges: List<IntRange>?, val src: String,
               val variableWght: Boolean = false,
               val opsz: ClosedFloatingPointRange<Double>? = null,
               /** fvar axis tags present in the file. */
               val axes: Set<String> = emptySet()) {
    }

    private val families = ConcurrentHashMap<String, MutableList<Decl>>()          // lowercased family -> decls
    private val seen: MutableSet<String> = ConcurrentHashMap.newKeySet<String>()   // dedupe parsed decls

    /** Registers font declarations; repeated declarations are ignored. */
    fun register(needs: List<FontNeed>) {
        for (n in needs) {
            val key = "${n.family}|${n.src}|${n.weight}|${n.style}|${n.unicodeRange}"
            if (!seen.add(key)) continue
            val asset = FILES[n.src]
            val f = asset?.let(::factsOf)
            val dVar = f?.wghtMin != null
            val decl = Decl(
                family = n.family,
                asset = asset,
                wMin = n.weight ?: f?.wghtMin ?: f?.weight ?: 400,
                wMax = n.weight ?: f?.wghtMax ?: f?.weight ?: 400,
                italic = if (n.style != null) n.style == "italic" else f?.italic ?: false,
                ranges = n.unicodeRange?.let(::parseRanges),
                src = n.src,
                variableWght = dVar,
                opsz = f?.opsz,
                axes = f?.axes ?: emptySet(),
            )
            families.getOrPut(n.family.lowercase()) { java.util.Collections.synchronizedList(ArrayList<Decl>()) }.add(decl)
        }
    }

    /** Parses a unicode-range value into inclusive code point ranges. */
    fun parseRanges(s: String): List<IntRange> = s.split(',').mapNotNull {
        val x = it.trim().removePrefix("").removePrefix("")
        when {
            x.contains('-') -> { val p = x.split(*charArrayOf()); IntRange(p[0].toInt(16), p[1].toInt(16)) }
            x.contains('?') -> IntRange(x.replace('?', '0').toInt(16), x.replace('?', 'F').toInt(16))
            x.isNotEmpty() -> x.toInt(16).let { IntRange(it, it) }
            else -> null
        }
    }

    private val stackCache = java.util.concurrent.ConcurrentHashMap<String, List<String>>()
    fun stack(css: String?): List<String> = if (css.isNullOrBlank()) emptyList() else stackCache.getOrPut(css) {
        css.split(',').map { it.trim().trim(*charArrayOf()).lowercase() }.filter { it.isNotEmpty() }
    }

    /** Typefaces keyed by asset and variation string; system faces share this map. */
    private val tfCache = java.util.concurrent.ConcurrentHashMap<String, Typeface>()
    private fun typeface(asset: String, variation: String?): Typeface {
        val key = "$asset|$variation"
        return tfCache.getOrPut(key) {
            val mgr = assets ?: error("LookFonts.init not called")
            val builder = Typeface.Builder(mgr, asset)
            if (!variation.isNullOrBlank() && variation != "normal") {
                builder.setFontVariationSettings(variation)
            }
            builder.build()
                ?: Typeface.Builder(mgr, asset).build()   // fall back to default instance
                ?: Typeface.DEFAULT
        }
    }

    /** Within a family: declarations of the requested style are preferred when any exist,
     *  and the one whose [wMin..wMax] contains the request wins. Otherwise requests above 500
     *  take the nearest heavier declaration, requests below 400 the nearest lighter one, and
     *  400–500 prefer a heavier declaration starting at or below 500, then a lighter one. */
    private fun pickInFamily(decls: List<Decl>, weight: Int, italic: Boolean): Decl? {
        if (decls.isEmpty()) return null
        val it = decls.filter { it.italic == italic }.ifEmpty { decls }
        it.firstOrNull { weight in it.wMin..it.wMax }?.let { return it }
        val above = it.filter { it.wMin > weight }.sortedBy { it.wMin }
        val below = it.filter { it.wMax < weight }.sortedByDescending { it.wMax }
        return when {
            weight > 500 -> above.firstOrNull() ?: below.firstOrNull()
            weight < 400 -> below.firstOrNull() ?: above.firstOrNull()
            else -> above.firstOrNull { it.wMin <= 500 } ?: below.firstOrNull() ?: above.firstOrNull()
        }
    }

    private fun systemFace(weight: Int, italic: Boolean): Typeface =
        tfCache.getOrPut("$weight|$italic") {
            if (android.os.Build.VERSION.SDK_INT >= 28)
                Typeface.create(Typeface.SANS_SERIF, weight.coerceIn(1, 1000), italic)
            else Typeface.create(Typeface.SANS_SERIF, (if (weight >= 600) Typeface.BOLD else 0) or (if (italic) Typeface.ITALIC else 0))
        }

    private val probe = ThreadLocal.withInitial { Paint() }   // one probe Paint per thread
    private val hasCache = java.util.concurrent.ConcurrentHashMap<String, Boolean>()

    private fun has(asset: String, cluster: String): Boolean {
        val key = "$asset|$cluster"
        hasCache[key]?.let { return it }
        val v = run {
            val cov = factsOf(asset).cmap
            // Iterate full code points; joiners (U+200C, U+200D) and variation selectors
            // (U+FE00..U+FE0F) are skipped, only glyph carriers are checked. Without a
            // parsed cmap the font is probed through Paint.hasGlyph.
            var i = 0
            var ok = true
            while (i < cluster.length) {
                val cp = cluster.codePointAt(i)
                i += Character.charCount(cp)
                if (cp == 0x200D || cp == 0x200C || cp in 0xFE00..0xFE0F) continue
                val missing = if (cov != null) !cov.get(cp) else (!probe.get().apply { typeface = typeface(asset, null) }.hasGlyph(String(Character.toChars(cp))))
                if (missing) { ok = false; break }
            }
            ok
        }
        return hasCache.putIfAbsent(key, v) ?: v
    }

    private fun covering(family: String, cp: Int): List<Decl> =
        families[family]?.let { synchronized(it) { it.filter { d -> d.ranges?.any { cp in it } ?: true } } } ?: emptyList()

    private val AXIS = Regex("")

    /** Builds the font variation settings string for [d], or null when there is nothing to set. */
    private fun variationFor(d: Decl, weight: Int, sizePx: Float, extra: String?): String? {
        val out = LinkedHashMap<String, String>()
        if (d.variableWght) out[""] = weight.coerceIn(d.wMin, d.wMax).toString()
        if (!sizePx.isNaN()) {
            val r = d.opsz
            if (r != null) {
                // quarter-point steps keep the typeface cache small
                out[""] = (floor(sizePx * 4.0) / 4.0).coerceIn(r.start, r.endInclusive).toString()
            }
        }
        if (!extra.isNullOrBlank() && extra != "normal") {
            for (piece in extra.split(',')) {
                val m = AXIS.find(piece.trim()) ?: continue
                if (m.groupValues[1] in d.axes) out[m.groupValues[1]] = m.groupValues[2]   // only axes the file has
            }
        }
        return if (out.isEmpty()) null
        else out.entries.joinToString(", ") { "'${it.key}' ${it.value}" }
    }

    private fun faceOf(
        d: Decl,
        weight: Int,
        italic: Boolean,
        extra: String?,
        synthesis: String? = null,
        sizePx: Float = 16f,
    ): Face {
        val tf = when {
            d.asset != null -> typeface(d.asset, variationFor(d, weight, sizePx, extra))
            else -> systemFace(weight, italic)
        }
        // Synthetic bold and slant apply only to bundled faces, and only where the
        // declared synthesis allows them (no synthesis value allows both).
        val allowBold = synthesis == null || synthesis.contains("weight")
        val allowItalic = synthesis == null || synthesis.contains("style")
        val fb = allowBold && d.asset != null && weight >= 600 && d.wMax < 600
        val fi = allowItalic && d.asset != null && italic && !d.italic
        return Face(tf, fakeBold = fb, fakeItalic = fi, decl = d)
    }

    /**
     * Resolves the face for one grapheme. Walks [families] in order; in each family the
     * declarations whose unicode ranges cover the grapheme's first code point are narrowed by
     * weight and style, and a bundled face that lacks any of the cluster's glyphs is skipped
     * (whitespace is never checked). Falls back to a system face.
     */
    fun faceFor(
        families: List<String>,
        cluster: String,
        weight: Int,
        italic: Boolean,
        variation: String?,
        synthesis: String? = null,
        size: Float = 16f,
    ): Face {
        val cp = cluster.codePointAt(0)
        val isSpace = Character.isWhitespace(cp) || cp == 0xA0
        for (fam in families) {
            val ds = covering(fam, cp)
            if (ds.isEmpty()) continue
            val d = pickInFamily(ds, weight, italic) ?: continue
            if (d.asset == null) return faceOf(d, weight, italic, variation, synthesis, size)
            if (!isSpace && !has(d.asset, cluster)) {
                if (DEBUG) Log.d(TAG, "skip $fam (${d.asset}) for '$cluster" + "" + weight)   // family range-matched but lacks the cluster
                continue
            }
            return faceOf(d, weight, italic, variation, synthesis, size)
        }
        return Face(systemFace(weight, italic), fakeBold = false, fakeItalic = false, decl = null)
    }

    /** The primary face for [families]: the first family with a declaration covering the
     *  space character, chosen without looking at any particular cluster. */
    fun primary(
        families: List<String>,
        weight: Int,
        italic: Boolean,
        variation: String?,
        synthesis: String? = null,
        size: Float = 16f,
    ): Face {
        for (fam in families) {
            val ds = covering(fam, 0x20)
            if (ds.isEmpty()) continue
            val d = pickInFamily(ds, weight, italic) ?: continue
            return faceOf(d, weight, italic, variation, synthesis, size)
        }
        return Face(systemFace(weight, italic), fakeBold = false, fakeItalic = false, decl = null)
    }

    class Face(
        val typeface: Typeface,
        /** Synthetic bold: bold (weight ≥ 600) requested from a bundled face whose declared
         *  weight range stays below 600. */
        val fakeBold: Boolean,
        /** Synthetic slant: italic requested but the resolved bundled face is upright. */
        val fakeItalic: Boolean,
        /** The @font-face declaration this face was resolved from (null = system default). */
        val decl: Decl?,
    ) {
        /** Identifies the source, the typeface instance and the synthesis flags. */
        val key: String = "${decl?.src}|${System.identityHashCode(typeface)}|$fakeBold|$fakeItalic"

        /** Sets this face, its synthetic bold and slant on [p]. */
        fun apply(p: Paint) {
            p.typeface = typeface
            p.isFakeBoldText = fakeBold
            p.textSkewX = if (fakeItalic) -0.25f else 0f
            Advance.exact(p)
        }
    }
}
