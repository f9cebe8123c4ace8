/*
 * Loads caption fonts from the app's assets and caches the built typefaces, then lazily caches
 * line-icon paths, decoded icon pictures and blurred alpha masks for cut-out shadows. init must be
 * called with an AssetManager before face, which fails without one, while picture just returns
 * null in that case. Typefaces and icon paths live in unbounded concurrent maps; pictures and
 * shadow masks live in access-ordered maps, each guarded by its own monitor and trimmed by a byte
 * count. scriptOf picks the Noto Sans script font a caption needs, and shadowOf turns a bitmap,
 * such as one from picture, into a padded, blurred mask.
 */
package com.rentaro.render.captions.templates

import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.graphics.fonts.Font
import android.graphics.fonts.FontFamily
import android.graphics.fonts.FontStyle
import android.os.Build
import androidx.annotation.RequiresApi
import com.rentaro.render.captions.engine.Advance
import com.rentaro.render.captions.engine.NimbuPlanner
import com.rentaro.render.captions.engine.SvgPath
import java.nio.ByteBuffer
import java.util.Collections
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Nimbu font loading, measurement caches and lazy icon/picture caches.
 */
object NimbuFonts {
    /**
     * Asset paths relative to the AssetManager root; INTER and PLAYFAIR are matched by exact
     * string in axes, build and fam.
     */
    const val ARCHIVO = "fonts/ArchivoVar-Latin.ttf"
    const val INTER = "fonts/Inter.ttf"
    const val PLAYFAIR = "fonts/PlayfairDisplay-Italic.ttf"

    /** A built typeface and its cache key. `latin` is false for the Noto Sans script fonts. */
    class Face(val key: String, val tf: Typeface, val latin: Boolean)

    class Metrics(val w: Float, val asc: Float, val desc: Float, val fa: Float, val fd: Float, val il: Float, val ir: Float)

    /** Noto Sans fonts for the Indian scripts, with the code point block each one covers. */
    enum class Script(val file: String, val lo: Int, val hi: Int) {
        /**
         * The nine blocks are contiguous from 0x0900 to 0x0D7F, so scriptOf can test that one
         * range before searching the entries.
         */
        DEVANAGARI("fonts/NotoSansDevanagari-VF.ttf", 0x0900, 0x097F),
        BENGALI("fonts/NotoSansBengali-VF.ttf", 0x0980, 0x09FF),
        GURMUKHI("fonts/NotoSansGurmukhi-VF.ttf", 0x0A00, 0x0A7F),
        GUJARATI("fonts/NotoSansGujarati-VF.ttf", 0x0A80, 0x0AFF),
        ORIYA("fonts/NotoSansOriya-VF.ttf", 0x0B00, 0x0B7F),
        TAMIL("fonts/NotoSansTamil-VF.ttf", 0x0B80, 0x0BFF),
        TELUGU("fonts/NotoSansTelugu-VF.ttf", 0x0C00, 0x0C7F),
        KANNADA("fonts/NotoSansKannada-VF.ttf", 0x0C80, 0x0CFF),
        MALAYALAM("fonts/NotoSansMalayalam-VF.ttf", 0x0D00, 0x0D7F)
    }

    // Indian script with the lowest ordinal found in the text, else null.
    fun scriptOf(text: String): Script? {
        var best: Script? = null
        var i = 0
        while (i < text.length) {
            val cp = text.codePointAt(i)
            if (cp in 0x0900..0x0D7F) {
                // first cannot throw here, because the range check above lies inside the union of
                // the contiguous entry blocks.
                val s = Script.entries.first { cp in it.lo..it.hi }
                // Example: Tamil text holding one Devanagari letter gives DEVANAGARI (ordinal 0)
                // over TAMIL (5), whatever order they appear in.
                if (best == null || s.ordinal < best.ordinal) best = s
            }
            // charCount steps over both halves of a surrogate pair, so code points outside the BMP
            // are read whole.
            i += Character.charCount(cp)
        }
        return best
    }

    /**
     * Volatile so an AssetManager set on one thread is seen by font building and picture decoding
     * on others.
     */
    @Volatile private var assets: AssetManager? = null

    fun init(a: AssetManager) {
        // Only the first AssetManager is kept; later calls leave it unchanged.
        if (assets == null) assets = a
    }

    /**
     * Entries are never removed.
     */
    private val faces = ConcurrentHashMap<String, Face>()

    // One measuring paint per thread, prepared by Advance.exact.
    internal val measurePaint: ThreadLocal<Paint> = ThreadLocal.withInitial { Advance.exact(Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG)) }

    // Memoized metrics so hot paths don't re-measure text.
    internal val metrics = ConcurrentHashMap<String, Metrics>()

    /**
     * Cached typeface for a font file, weight, slant, optical size and optional fallback font.
     */
    fun face(file: String, weight: Int, italic: Boolean = false, opsz: Float? = null, fallback: String? = null): Face {
        // Every argument is in the key, so a null opsz ("null") keys apart from an explicit 32f
        // even though axes builds the same Inter settings, and opsz still splits keys for files
        // that ignore it.
        val key = "$file|$weight|$italic|$opsz|$fallback"
        // If build throws, for example before init, nothing is stored and the next call tries
        // again. latin looks only at the main file, not the fallback.
        return faces.getOrPut(key) { Face(key, build(file, weight, italic, opsz, fallback), !file.contains("NotoSans")) }
    }

    /**
     * Example: axes(INTER, 600, null) gives "'wght' 600, 'opsz' 32.0"; any other file gets only
     * the weight axis.
     */
    private fun axes(file: String, weight: Int, opsz: Float?) =
        "'wght' $weight" + if (file == INTER) ", 'opsz' ${opsz ?: 32f}" else ""

    private fun build(file: String, weight: Int, italic: Boolean, opsz: Float?, fallback: String?): Typeface {
        val am = assets ?: error("NimbuFonts.init not called")
        if (Build.VERSION.SDK_INT >= 29) {
            // On API 29 and later the main font leads, the optional fallback comes next, and the
            // system sans-serif family covers glyphs neither has.
            val b = Typeface.CustomFallbackBuilder(fam(am, file, weight, opsz))
            if (fallback != null) b.addCustomFallback(fam(am, fallback, weight, opsz))
            return b.setStyle(FontStyle(weight, if (italic) FontStyle.FONT_SLANT_ITALIC else FontStyle.FONT_SLANT_UPRIGHT))
                .setSystemFallback("sans-serif").build()
        }
        // Below API 29 the fallback argument is not used, and a null builder result becomes
        // Typeface.DEFAULT.
        val base = Typeface.Builder(am, file)
            .setFontVariationSettings(axes(file, weight, opsz))
            .setWeight(weight).setItalic(file == PLAYFAIR).build() ?: Typeface.DEFAULT
        // The Playfair file is already italic, so only other files get a synthesized italic on
        // request.
        return if (italic && file != PLAYFAIR) Typeface.create(base, Typeface.ITALIC) else base
    }

    @RequiresApi(29)
    private fun fam(am: AssetManager, file: String, weight: Int, opsz: Float?): FontFamily {
        // The slant here describes the file itself, italic only for Playfair; the requested slant
        // is applied afterwards by setStyle in build.
        val font = Font.Builder(am, file)
            .setFontVariationSettings(axes(file, weight, opsz.takeIf { file == INTER }))
            .setWeight(weight).setSlant(if (file == PLAYFAIR) FontStyle.FONT_SLANT_ITALIC else FontStyle.FONT_SLANT_UPRIGHT).build()
        return FontFamily.Builder(font).build()
    }

    // ---------- lazy line-icon path cache, keyed by slug ----------
    private val lines = ConcurrentHashMap<String, List<Pair<String, Path>>>()

    fun lineIcon(slug: String): List<Pair<String, Path>>? {
        // A planner result is converted and stored; a null result is not stored, so later calls
        // ask the planner again.
        return lines[slug] ?: NimbuPlanner.lineIconOf(slug)
            ?.map { (d, n) -> d to SvgPath.node(d, n) }
            ?.also { lines[slug] = it }
    }

    // Access-ordered; once over the byte budget the least recently used picture is evicted.
    private val pictures = object : LinkedHashMap<String, Bitmap>(64, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Bitmap>): Boolean {
            // Runs after each put, so it removes at most one entry per insert; size > 1 keeps the
            // bitmap just inserted even if it alone exceeds the budget.
            if (pictureHeld > pictureBytes && size > 1) {
                // Subtracts the same four-bytes-per-pixel estimate that picture added, e.g.
                // 256×256 gives 262,144 bytes.
                pictureHeld -= (eldest.value.width.toLong() * eldest.value.height) shl 2
                return true
            }
            return false
        }
    }
    /**
     * 40 MiB, 41,943,040 bytes.
     */
    private val pictureBytes = 40L shl 20
    /**
     * Read and written only while holding the pictures monitor.
     */
    private var pictureHeld = 0L
    /**
     * Slugs that failed to open or decode; the set is never cleared.
     */
    private val missing = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())

    /**
     * Bundled `nimbu/icons/<slug>.webp` pictures, decoded on demand. Null when the asset is
     * missing or cannot be decoded; missing names are remembered so the asset system is not
     * asked again for them.
     */
    fun picture(slug: String): Bitmap? {
        // Byte-budgeted, not count-budgeted; get() promotes access order.
        synchronized(pictures) { pictures[slug] }?.let { return it }
        if (slug in missing) return null
        // Without init the null is returned but the slug is not marked missing, so a call after
        // init can still load it.
        val am = assets ?: return null
        val bmp = try {
            am.open("nimbu/icons/$slug.webp").use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) {
            null
        }
        if (bmp == null) {
            missing.add(slug)
            return null
        }
        synchronized(pictures) {
            // The total rises before the put so removeEldestEntry, which runs inside put, already
            // counts the new bitmap.
            pictureHeld += (bmp.width.toLong() * bmp.height) shl 2
            pictures[slug] = bmp
        }
        return bmp
    }

    /** α-mask of a cut-out so its shadow follows the cut edge, not a hidden rectangle. */
    private val shadows = object : LinkedHashMap<String, Pair<Bitmap, Float>>(32, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Pair<Bitmap, Float>>): Boolean {
            if (shadowHeld > shadowBytes && size > 1) {
                // Masks are ALPHA_8, one byte per pixel, so this is width×height without the ×4
                // used for pictures.
                shadowHeld -= eldest.value.first.width.toLong() * eldest.value.first.height
                return true
            }
            return false
        }
    }
    private var shadowHeld = 0L
    private val shadowBytes = 16L shl 20

    fun shadowOf(slug: String, bmp: Bitmap, sigma: Float): Pair<Bitmap, Float> {
        // Sigma is keyed in half steps: 3.2 → 6.4 → 6 shares an entry with 3.0, and both receive
        // whichever was computed first.
        val key = "$slug|${(sigma * 2f).roundToInt()}"
        synchronized(shadows) { shadows[key] }?.let { return it }
        // A pad of ceil(3σ) leaves room for the blur to spread; σ = 3 on a 100×50 bitmap gives pad
        // 9 and a 118×68 mask.
        val pad = ceil(sigma * 3).toInt(); val w = bmp.width + pad * 2; val h = bmp.height + pad * 2
        val px = IntArray(bmp.width * bmp.height); bmp.getPixels(px, 0, bmp.width, 0, 0, bmp.width, bmp.height)
        val a = FloatArray(w * h)
        // Only the alpha byte of each ARGB pixel is copied into the centre; the padding stays
        // zero.
        for (y in 0 until bmp.height) for (x in 0 until bmp.width) a[(y + pad) * w + x + pad] = (px[y * bmp.width + x] ushr 24).toFloat()
        val tmp = FloatArray(w * h)
        // Three box blurs approximate a Gaussian; the box widths follow the usual
        // sigma-to-box-size derivation for three passes.
        val ideal = floor(sqrt(12f * sigma * sigma / 3f + 1f)).toInt()
        // boxR is always odd and lower is the next odd width up. For σ = 3: sqrt(37) ≈ 6.08, floor
        // 6, made odd gives 5, lower 7, and switches = (108−75−60−9)/(−24) = 1.5, rounded to 2.
        val boxR = ideal - if (ideal % 2 == 0) 1 else 0
        val lower = boxR + 2
        val switches = ((12f * sigma * sigma - 3f * boxR * boxR - 12f * boxR - 9f) / (-4f * boxR - 4f)).roundToInt()
        // Passes below switches use boxR, the rest lower, with radius (width−1)/2, so σ = 3 runs
        // radii 2, 2, 3. Rows go a→tmp, then columns tmp→a, leaving the result in a. A radius of
        // 0, as for σ = 0.5 where every width is 1, skips the pass.
        for (pass in 0..2) { val rr = ((if (pass < switches) boxR else lower) - 1) / 2; if (rr > 0) { boxH(a, tmp, w, h, rr); boxV(tmp, a, w, h, rr) } }
        val out = Bitmap.createBitmap(w, h, Bitmap.Config.ALPHA_8)
        // Rounding and clamping keeps each value within the 0..255 range of one alpha byte.
        val bytes = ByteArray(w * h) { a[it].roundToInt().coerceIn(0, 255).toByte() }
        // The second value is pad, how far the mask reaches past the bitmap on each side.
        out.copyPixelsFromBuffer(ByteBuffer.wrap(bytes)); val r = out to pad.toFloat()
        synchronized(shadows) {
            // As in picture, the total rises before the put so the eviction check counts this
            // mask.
            shadowHeld += w.toLong() * h; shadows[key] = r
        }
        return r
    }

    /**
     * Sliding-window mean per row: v starts as the sum over 0..r (the window centred at 0, outside
     * cells as zero), then each step adds the cell entering at x+r+1 and drops the one leaving at
     * x−r. The divisor stays 2r+1 at the edges, so they fade. Example r = 1: [0,3,0] → [1,1,1].
     */
    private fun boxH(s: FloatArray, t: FloatArray, w: Int, h: Int, r: Int) { val k = 1f / (2 * r + 1)
        for (y in 0 until h) { var v = 0f; for (x in 0..min(r, w - 1)) v += s[y * w + x]
            for (x in 0 until w) { t[y * w + x] = v * k; if (x + r + 1 < w) v += s[y * w + x + r + 1]; if (x - r >= 0) v -= s[y * w + x - r] } } }
    /**
     * The same running sum down each column, stepping by w through the array.
     */
    private fun boxV(s: FloatArray, t: FloatArray, w: Int, h: Int, r: Int) { val k = 1f / (2 * r + 1)
        for (x in 0 until w) { var v = 0f; for (y in 0..min(r, h - 1)) v += s[y * w + x]
            for (y in 0 until h) { t[y * w + x] = v * k; if (y + r + 1 < h) v += s[(y + r + 1) * w + x]; if (y - r >= 0) v -= s[(y - r) * w + x] } } }
}
