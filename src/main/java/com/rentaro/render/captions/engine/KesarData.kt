/*
 * Parses a bundled JSON asset into word sets, icon lookup maps, line-icon node lists and
 * per-code-point font advance tables, then builds text normalisation, negator and icon lookup,
 * width estimation and a seeded hash on top of them. init must run before data is first read,
 * since the lazy loader reads the stored AssetManager and raises an error without it. Text passes
 * through norm before every set or map lookup. Built Path lists for line icons are cached per slug
 * under a lock.
 */
package com.rentaro.render.captions.engine

import android.content.res.AssetManager
import android.graphics.Path
import java.text.Normalizer
import org.json.JSONArray
import org.json.JSONObject

/**
 * Loads assets/kesar/kesar.json once and exposes the lookup and layout helpers built on it.
 */
object KesarData {

    /**
     * Built once by load; advance tables map a code point to a width per unit of font size, which
     * poppinsWidth multiplies by size.
     */
    class Data(
        val stop: Set<String>,
        val numbers: Set<String>,
        val negAfter: Set<String>,
        val negBefore: Set<String>,
        val iconSkip: Set<String>,
        val iconWords: Map<String, String>,
        val iconSet: Map<String, String>,
        val lineIcons: Map<String, List<Pair<String, Map<String, String>>>>, // slug -> ordered [type, attrs]
        val adv700: Map<Int, Float>,
        val adv800: Map<Int, Float>,
        val avg700: Float,
        val avg800: Float,
    )

    @Volatile private var assets: AssetManager? = null

    /** Sets the asset source; only the first call takes effect. */
    fun init(a: AssetManager) { if (assets == null) assets = a }

    /**
     * Default lazy is synchronized, so load runs once under concurrent first access; if load
     * throws, the next access tries again.
     */
    val data: Data by lazy { load() }

    private fun load(): Data {
        val a = assets ?: error("KesarData.init not called")
        val j = JSONObject(a.open("kesar/kesar.json").reader().buffered().use { it.readText() })

        val lineIconsJ = j.getJSONObject("lineIcons")
        // Each slug maps to its entries in array order; the JSON object's key order is kept by
        // associateWith.
        val lineIcons = lineIconsJ.keys().asSequence().associateWith { slug ->
            val arr = lineIconsJ.getJSONArray(slug)
            (0 until arr.length()).map { i ->
                val entry = arr.getJSONArray(i)           // ["type", {attrs}]
                entry.getString(0) to entry.getJSONObject(1).toMap()
            }
        }

        val poppins = j.getJSONObject("poppins")
        val adv700 = readTable(poppins.getString("c700"), poppins.getJSONArray("a700"))
        val adv800 = readTable(poppins.getString("c800"), poppins.getJSONArray("a800"))

        return Data(
            stop = j.getJSONArray("stop").toSet(),
            numbers = j.getJSONArray("numbers").toSet(),
            negAfter = j.getJSONArray("negAfter").toSet(),
            negBefore = j.getJSONArray("negBefore").toSet(),
            iconSkip = j.getJSONArray("iconSkip").toSet(),
            iconWords = j.getJSONObject("iconWords").toMap(),
            iconSet = j.getJSONObject("iconSet").toMap(),
            lineIcons = lineIcons,
            adv700 = adv700,
            adv800 = adv800,
            // Fallback advance: mean over 'a'..'z', missing letters counted as 0.6
            avg700 = ('a'..'z').map { adv700[it.code] ?: 0.6f }.average().toFloat(),
            avg800 = ('a'..'z').map { adv800[it.code] ?: 0.6f }.average().toFloat(),
        )
    }

    /**
     * Returns a HashSet, so order is lost and duplicate entries collapse to one.
     */
    private fun JSONArray.toSet(): Set<String> =
        (0 until length()).map { getString(it) }.toHashSet()

    /**
     * LinkedHashMap keeps the order in which the JSON object yields its keys.
     */
    private fun JSONObject.toMap(): Map<String, String> {
        val m = LinkedHashMap<String, String>()
        val ks = keys()
        while (ks.hasNext()) { val k = ks.next(); m[k] = getString(k) }
        return m
    }

    /** Maps each code point of chars to the advance at the same index. */
    private fun readTable(chars: String, advances: JSONArray): Map<Int, Float> {
        // idx counts code points while i counts UTF-16 units, so for chars "a😀b" the advances at
        // indexes 0, 1 and 2 go to a, the emoji and b; a repeated character keeps its last
        // advance.
        val m = HashMap<Int, Float>()
        var idx = 0
        var i = 0
        while (i < chars.length) {
            val cp = chars.codePointAt(i)
            m[cp] = advances.getDouble(idx).toFloat()
            i += Character.charCount(cp)
            idx++
        }
        return m
    }

    /**
     * Trims runs of whitespace, quotes, brackets, dashes and ASCII or Devanagari punctuation from
     * the two ends only; inner punctuation stays.
     */
    private val EDGE = Regex("^[\\s\"'“”‘’«»()\\[\\]{}<>…—–\\-.,;:!?।॥]+|[\\s\"'“”‘’«»()\\[\\]{}<>…—–\\-.,;:!?।॥]+\$")

    /**
     * Example: “Don’t!” is lowercased, loses the curly quotes and ! at its ends, then has the
     * inner smart apostrophe straightened to give don't.
     */
    fun norm(text: String): String =
        text.normalizeNFC()
            .lowercase()
            .replace(EDGE, "")
            .replace("\u093c", "")        // drop combining nukta
            .replace('ँ', 'ं')        // candrabindu → anusvara
            .replace('\u2019', '\'')      // smart apostrophe → straight

    private fun String.normalizeNFC(): String =
        Normalizer.normalize(this, Normalizer.Form.NFC)

    /** FNV-1a hash of the joined parts, mixed with one mulberry32 step, mapped to [0, 1). */
    fun rand01(vararg parts: String): Double {
        // Equal parts always give the same value; because parts are joined with |, rand01("a|b")
        // equals rand01("a", "b").
        val key = parts.joinToString("|")
        var h = 0x811c9dc5.toInt()
        // Int multiplication wraps on overflow, keeping 32-bit arithmetic; c.code is a UTF-16
        // unit, not a code point.
        for (c in key) h = (h xor c.code) * 0x01000193

        var t = h + 0x6d2b79f5
        t = (t xor (t ushr 15)) * (t or 1)
        t = t xor (t + ((t xor (t ushr 7)) * (t or 61)))
        // Masking treats the signed result as unsigned, and dividing by 2^32 keeps the value below
        // 1.
        return ((t xor (t ushr 14)).toLong() and 0xFFFFFFFFL).toDouble() / 4294967296.0
    }

    fun isNegator(text: String): Boolean {
        val k = norm(text)
        // Text that is empty after norm, such as lone punctuation, is never a negator.
        if (k.isEmpty()) return false
        return k in data.negAfter || k in data.negBefore || k in NO_WORDS
    }

    private val NO_WORDS = setOf("no", "nope", "never", "nahi", "nahin", "nai", "mat", "नहीं", "मत", "ना", "न")

    /**
     * Returns candidate base forms, possibly several, tried in order: "cities" gives city, citi,
     * citie, and "baked" gives bak, bake.
     */
    private fun stems(k: String): List<String> {
        val out = ArrayList<String>()
        if (k.length > 4 && k.endsWith("ies")) out += k.dropLast(3) + "y"
        if (k.length > 3 && k.endsWith("es")) out += k.dropLast(2)
        if (k.length > 3 && k.endsWith("s") && !k.endsWith("ss")) out += k.dropLast(1)
        if (k.length > 5 && k.endsWith("ing")) { out += k.dropLast(3); out += k.dropLast(3) + "e" }
        if (k.length > 4 && k.endsWith("ed")) { out += k.dropLast(2); out += k.dropLast(1) }
        return out
    }

    /** Icon slug for a word, or null. */
    fun iconForWord(text: String): String? {
        val k = norm(text)
        if (k.isEmpty() || k in data.iconSkip) return null
        // A stop word still gets an icon when iconWords lists it exactly.
        if (k in data.stop && k !in data.iconWords) return null
        data.iconWords[k]?.let { return it }
        for (s in stems(k)) data.iconWords[s]?.let { return it }
        // iconSet is tried only after every iconWords candidate fails, and only for keys longer
        // than two characters.
        if (k.length > 2) data.iconSet[k]?.let { return it }
        for (s in stems(k)) { if (s.length > 2) data.iconSet[s]?.let { return it } }
        return null
    }

    // Sets covered: Latin/Latin-Ext/IPA/combining marks/general punct/currency/TM/Devanagari/ZWNJ/ZWJ.
    private val POPPINS_SETS = Regex(
        "^[\\u0000-\\u024F\\u0300-\\u036F\\u2000-\\u206F\\u20A0-\\u20C0\\u2122\\u0900-\\u097F\\u200C\\u200D]*\$",
    )

    /**
     * Empty text matches because the class is starred; any character outside the ranges gives
     * false.
     */
    fun poppinsCovers(text: String): Boolean = POPPINS_SETS.matches(text)

    /**
     * Any weight other than 800 uses the 700 table. Example: with a=0.5, b=0.6 and size 20, "ab"
     * measures (0.5+0.6)*20 = 22; an unlisted code point adds the a..z mean instead.
     */
    fun poppinsWidth(text: String, size: Float, weight: Int): Float {
        val table = if (weight == 800) data.adv800 else data.adv700
        val avgFb = if (weight == 800) data.avg800 else data.avg700
        var width = 0f
        var i = 0
        while (i < text.length) {
            val cp = text.codePointAt(i)
            i += Character.charCount(cp)
            if (cp in 0x0300..0x036F) continue                  // combining marks contribute 0 advance
            width += table[cp] ?: avgFb
        }
        return width * size
    }

    /**
     * Read and written only inside lineIcon's lock; entries are only added.
     */
    private val iconPaths = HashMap<String, List<Pair<String, Path>>>()

    /** Parsed and cached Path nodes for a slug, or null if the slug is unknown. */
    fun lineIcon(slug: String): List<Pair<String, Path>>? {
        // One lock covers lookup and build, so concurrent callers build a slug once; unknown slugs
        // are not cached and are looked up in data on every call.
        synchronized(iconPaths) {
            iconPaths[slug]?.let { return it }
            val nodes = data.lineIcons[slug] ?: return null
            val built = nodes.map { (type, attrs) -> type to SvgPath.node(type, attrs) }
            iconPaths[slug] = built
            return built
        }
    }
}
