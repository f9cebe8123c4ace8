package com.rentaro.render.graphics.text

import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.util.Log
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Font store for the graphics render path.
 *
 * Variable files hold the whole weight axis in one file (Inter also has an
 * opsz axis, pinned to the text size). Static files are one weight each.
 * Fidelity per source weight:
 *   - variable font  → wght axis → real intermediate weight
 *   - single static  → synthesise: weight≥600 → fake bold;
 *     italic requested on an upright face → shear
 *   - multiple statics → nearest face picked by [pickWeight]
 *
 * Downloaded files land in filesDir/graphics/fonts; bundled faces are
 * extracted there from assets on first use. [cache] is cleared whenever a
 * download arrives.
 */
class GraphicsFonts private constructor(private val context: Context) {

    class Face(
        val file: String,
        val minW: Int,
        val maxW: Int,
        val italic: Boolean = false,
        val variable: Boolean = false,
        val opsz: IntRange? = null,
        /** Ships in the app's assets; never downloaded */
        val bundled: Boolean = false,
        /** Fixed ascent/descent passed through to [Resolved]; null = natural metrics */
        val ascent: Float? = null,
        val descent: Float? = null,
        /** Weight the file itself draws at; ≥600 suppresses fake bold */
        val fileWeight: Int = minW,
        /** Explicit asset path when it differs from graphics/fonts/[file] */
        val asset: String? = null,
    )
    class Family(val name: String, val groups: List<List<Face>>)
    class Resolved(
        val typeface: Typeface,
        val fakeBold: Boolean,
        val skewX: Float,
        /** Pinned vertical metrics of the face; null = natural metrics */
        val ascent: Float?,
        val descent: Float?,
    )

    private val dir = File(context.filesDir, "graphics/fonts").apply { mkdirs() }
    private val cache = ConcurrentHashMap<String, Resolved>()
    private val loading = ConcurrentHashMap<String, Boolean>()
    private val bundledLock = Any()

    /** Bumps when new file bytes land. */
    val version = AtomicInteger(0)

    /** Runtime registry of additional families, keyed by lowercase name.
     *  Same [Family] shape as FAMILIES and consulted after it. */
    val extra = ConcurrentHashMap<String, Family>()

    /** Local file of a face: bundled faces are extracted from assets on
     *  first use, downloaded ones must already be on disk. */
    fun fileFor(face: Face): File? {
        if (face.bundled) {
            val f = File(dir, "bundled/${face.file}")
            // One lock across the check+write, with a recheck inside, so a
            // second caller waits instead of reading a half-written file.
            if (!f.exists() || f.length() <= 0) synchronized(bundledLock) { if (!f.exists() || f.length() <= 0) {
                runCatching {
                    f.parentFile?.mkdirs()
                    // Bytes go to a .part file first, so the final name never holds a partial
                    // copy.
                    val tmp = File("${f.path}.part")
                    context.assets.open(face.asset ?: "graphics/fonts/${face.file}")
                        .use { input -> tmp.outputStream().use { input.copyTo(it) } }
                    if (!tmp.renameTo(f)) {
                        // rename failed; copy the bytes through instead
                        tmp.copyTo(f, overwrite = true); tmp.delete()
                    }
                }.onFailure { Log.w(TAG, "bundled face ${face.file}: ${it.message}") }
            } }
            // After a failed extraction this returns null, and the face is skipped or falls back
            // like a missing download.
            return f.takeIf { it.exists() && it.length() > 0 }
        }
        val f = File(dir, face.file)
        return f.takeIf { it.exists() && it.length() > 0 }
    }

    /** Downloads every non-bundled file not already present. Returns
     *  false if any download failed. Safe to call repeatedly. */
    fun fetchAll(timeoutMs: Int = 30_000): Boolean {
        var ok = true
        // Only FAMILIES is fetched. Families in extra are never downloaded here.
        for (fam in FAMILIES.values) for (group in fam.groups) for (face in group) {
            // Bundled faces ship in the APK (see [fileFor]); only download
            // the rest.
            if (face.bundled) continue
            // Inter.ttf is shared by three families. Once present, it is skipped.
            if (fileFor(face) != null) continue
            // Skips a file another caller is already downloading. The finally below releases it so
            // a later call can retry.
            if (loading.putIfAbsent(face.file, true) != null) continue
            try {
                val tmp = File(dir, "${face.file}.part")
                with(URL("$SITE/fonts/${face.file}").openConnection() as HttpURLConnection) {
                    try {
                        connectTimeout = timeoutMs; readTimeout = timeoutMs
                        if (responseCode == 200) {
                            inputStream.use { input -> tmp.outputStream().use { input.copyTo(it) } }
                            tmp.renameTo(File(dir, face.file))
                            // Resolves built before this file existed fell back to system sans.
                            // Clearing the cache makes them rebuild, and version lets callers see
                            // that.
                            cache.clear()
                            version.incrementAndGet()
                            // Drops results stored between the first clear and the version bump.
                            cache.clear()
                        } else ok = false
                    } finally {
                        disconnect()
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "font ${face.file}: ${e.message}")
                ok = false
            } finally {
                loading.remove(face.file)
            }
        }
        return ok
    }

    /**
     * Checks FAMILIES only. As a side effect it extracts every bundled face.
     */
    fun ready(): Boolean = FAMILIES.values.all { fam ->
        fam.groups.all { group -> group.all { fileFor(it) != null } }
    }

    /**
     * Resolves a font stack to a Typeface for the requested weight/style.
     * The first stack entry naming a known family wins; results are cached
     * per family, weight, style, optical size and stack.
     */
    fun resolve(stack: List<String>, weight: Int, italic: Boolean, sizePx: Float): Resolved {
        // Lookup order is FAMILIES, then extra, then GENERIC aliases, which map only into FAMILIES
        // (impact → anton).
        val fam = stack.firstNotNullOfOrNull { f ->
            FAMILIES[f.lowercase()]
                ?: extra[f.lowercase()]
                ?: GENERIC[f.lowercase()]?.let(FAMILIES::get)
        }
        // Optical size for families with an opsz axis (Inter), clamped to
        // 14..32; 0 for every other family.
        val opsz = if (fam != null && fam.groups.any { g -> g.any { it.opsz != null } })
            // toInt truncates, then clamps: a 10.7 px size gives 14, 48 px gives 32.
            sizePx.toInt().coerceIn(14, 32) else 0
        // The stack is part of the key because later entries change the fallback chain. An unknown
        // family keys as "null".
        val key = "${fam?.name}|$weight|$italic|$opsz|${stack.joinToString(",")}"
        // The check and put are not atomic, so two callers may both build. The later put replaces
        // the earlier one.
        cache[key]?.let { return it }
        val v0 = version.get()
        val r = build(fam, stack, weight, italic, opsz)
        cache[key] = r
        // A result built while new font bytes landed is not kept.
        if (version.get() != v0) cache.remove(key, r)
        return r
    }

    private fun build(fam: Family?, stack: List<String>, weight: Int, italic: Boolean, opsz: Int): Resolved {
        if (fam == null) {
            // With no known family, the last stack entry picks the system face. An empty stack
            // gives sans.
            val base = when (stack.lastOrNull()?.lowercase()) {
                "monospace", "courier new", "ui-monospace" -> Typeface.MONOSPACE
                "georgia", "serif" -> Typeface.SERIF
                else -> Typeface.SANS_SERIF
            }
            // Typeface.create rejects weights outside 1..1000.
            return Resolved(Typeface.create(base, weight.coerceIn(1, 1000), italic), false, 0f, null, null)
        }
        // Weight and slant are chosen from the first group only. With no face of the asked slant,
        // any slant is accepted: Playfair Display has only an italic face, so an upright request
        // gets it with zero skew.
        val facesPool = fam.groups.first().filter { it.italic == italic }
            .ifEmpty { fam.groups.first() }
        val face = pickWeight(facesPool, weight)
        // Fake bold only when the request is 600 or heavier and the face can neither reach 600 on
        // its axis nor already draws at 600 or more. For example, Poppins (fileWeight 500) at 700
        // gets fake bold, while InstrumentSans (fileWeight 600) does not.
        val fakeBold = weight >= 600 && face.maxW < 600 && face.fileWeight < 600
        // A negative skewX leans glyphs right, so an upright face stands in for italic. A true
        // italic face never gets the shear.
        val skew = if (italic && !face.italic) -0.25f else 0f
        val wght = weight.coerceIn(face.minW, face.maxW)
        // If no typeface comes out (no file on disk, or a builder throws), the result is system
        // sans at the requested weight, with no fake bold, skew or pinned metrics, and the return
        // inside let exits build. That result is cached until a download clears the cache.
        val typeface = try {
            if (Build.VERSION.SDK_INT >= 29) {
                // Chain every style group of the active family (e.g.
                // Latin / LatinExt / Deva) as custom fallbacks.
                var custom: android.graphics.Typeface.CustomFallbackBuilder? = null
                for (group in fam.groups) {
                    // Each group contributes the face matching the chosen range and slant, else
                    // its first face. A group whose file is absent is skipped.
                    val s = group.firstOrNull {
                        it.minW == face.minW && it.maxW == face.maxW &&
                            it.italic == face.italic
                    } ?: group.first()
                    val file = fileFor(s) ?: continue
                    val fb = android.graphics.fonts.Font.Builder(file)
                        .setWeight(wght.coerceIn(1, 1000))
                        .setSlant(if (s.italic) android.graphics.fonts.FontStyle.FONT_SLANT_ITALIC
                            else android.graphics.fonts.FontStyle.FONT_SLANT_UPRIGHT)
                    val variations = mutableListOf<String>()
                    if (s.variable) variations += "'wght' $wght"
                    // Clamped again to this face's own opsz range. Joined, this gives for example
                    // "'wght' 700, 'opsz' 20".
                    if (s.opsz != null && opsz > 0) variations += "'opsz' ${opsz.coerceIn(s.opsz.first, s.opsz.last)}"
                    if (variations.isNotEmpty()) fb.setFontVariationSettings(variations.joinToString(", "))
                    val ffam = android.graphics.fonts.FontFamily.Builder(fb.build()).build()
                    custom = (custom?.addCustomFallback(ffam)
                        ?: android.graphics.Typeface.CustomFallbackBuilder(ffam))
                }
                // Append the families that follow the active one in the
                // stack as further fallbacks, capped at 60 entries.
                val myIdx = stack.indexOfFirst { f ->
                    (FAMILIES[f.lowercase()] ?: extra[f.lowercase()]) === fam
                }
                // Starts at the active family's group count, so the 60 cap covers the whole chain,
                // not only the appended families.
                var stackCount = fam.groups.size
                // No stack fallbacks when no group file is on disk (custom is null), or when the
                // family came in through GENERIC, since myIdx only checks FAMILIES and extra and
                // stays -1.
                if (custom != null && myIdx >= 0) {
                    for (f in stack.drop(myIdx + 1)) {
                        val nextFam = FAMILIES[f.lowercase()] ?: extra[f.lowercase()] ?: continue
                        // Identity check, so distinct Family objects for one file (LuckiestGuy and
                        // "Luckiest Guy") are both appended.
                        if (nextFam === fam) continue // dedupe
                        // Each later family picks its own face and weight with the same rules,
                        // clamped to its own range.
                        val nProbe = nextFam.groups.first()
                        val nFacesPool = nProbe.filter { it.italic == italic }.ifEmpty { nProbe }
                        val nFace = pickWeight(nFacesPool, weight)
                        val nWght = weight.coerceIn(nFace.minW, nFace.maxW)
                        for (group in nextFam.groups) {
                            // Leaves only this family's loop; each later family then breaks at
                            // once.
                            if (stackCount >= 60) break
                            val s = group.firstOrNull {
                                it.minW == nFace.minW && it.maxW == nFace.maxW &&
                                    it.italic == nFace.italic
                            } ?: group.first()
                            val file = fileFor(s) ?: continue
                            val fb = android.graphics.fonts.Font.Builder(file)
                                .setWeight(nWght.coerceIn(1, 1000))
                                .setSlant(if (s.italic) android.graphics.fonts.FontStyle.FONT_SLANT_ITALIC
                                    else android.graphics.fonts.FontStyle.FONT_SLANT_UPRIGHT)
                            // Later families get only the wght axis, never opsz.
                            if (s.variable) fb.setFontVariationSettings("'wght' $nWght")
                            custom.addCustomFallback(
                                android.graphics.fonts.FontFamily.Builder(fb.build()).build()
                            )
                            stackCount++
                        }
                    }
                }
                // Anything no custom face covers falls to the system sans.
                custom?.setStyle(
                    android.graphics.fonts.FontStyle(wght.coerceIn(1, 1000),
                        if (face.italic) android.graphics.fonts.FontStyle.FONT_SLANT_ITALIC
                        else android.graphics.fonts.FontStyle.FONT_SLANT_UPRIGHT)
                )?.setSystemFallback("sans-serif")?.build()
            } else {
                // < API 29: primary file only.
                fileFor(face)?.let {
                    val b = Typeface.Builder(it)
                    if (face.variable) b.setFontVariationSettings("'wght' $wght")
                    b.build()
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "face ${face.file}: ${e.message}")
            null
        } ?: Typeface.create(
            Typeface.SANS_SERIF,
            weight.coerceIn(1, 1000),
            italic
        ).let { return Resolved(it, false, 0f, null, null) }
        return Resolved(typeface, fakeBold, skew, face.ascent, face.descent)
    }

    /** Picks the face for weight [w]: a face covering it, else the nearest
     *  one up or down depending on the weight band. */
    private fun pickWeight(faces: List<Face>, w: Int): Face {
        // Distance from w to the nearer end of the face's range.
        fun dist(w: Int, f: Face): Int = if (w < f.minW) f.minW - w else w - f.maxW
        // Precondition: faces is non-empty, since minBy and first throw on an empty list.
        faces.firstOrNull { w in it.minW..it.maxW }?.let { return it }
        // Between 400 and 500, prefer the lightest face starting in w..500, then the heaviest
        // below. MonaSans at 450 gets its 400 face.
        return if (w in 400..500) {
            faces.filter { it.minW in w..500 }.minByOrNull { it.minW }
                ?: faces.filter { it.maxW < w }.maxByOrNull { it.maxW }
                ?: faces.minBy { dist(w, it) }
        } else if (w < 400) {
            // Below 400, the heaviest face lighter than w, else the lightest face.
            faces.filter { it.maxW < w }.maxByOrNull { it.maxW } ?: faces.minBy { it.minW }
        } else {
            // Above 500, the lightest face heavier than w, else the heaviest lighter one. MonaSans
            // at 600 gets its 700 face.
            faces.filter { it.minW > w }.minByOrNull { it.minW }
                ?: faces.filter { it.maxW < w }.maxByOrNull { it.maxW }
                ?: faces.first()
        }
    }

    companion object {
        private const val TAG = "StudioFonts"
        /** Base URL for font downloads */
        const val SITE = "https://fonts.studio.example"

        @Volatile private var instance: GraphicsFonts? = null
        fun get(context: Context): GraphicsFonts =
            instance ?: synchronized(this) {
                // The application context is kept, so no Activity is held by the singleton.
                instance ?: GraphicsFonts(context.applicationContext).also { instance = it }
            }

        private fun one(name: String, vararg faces: Face) = Family(name, listOf(faces.toList()))

        /** PoppinsStory faces for one script: every weight upright and italic. */
        private fun poppinsStoryGroup(weights: List<Int>, script: String): List<Face> =
            weights.flatMap { w ->
                listOf(
                    Face("PoppinsStory-$w-$script.ttf", w, w, bundled = true),
                    Face("PoppinsStory-${w}i-$script.ttf", w, w, italic = true, bundled = true),
                )
            }

        /**
         * 7 weights in two slants give 14 faces per script group, 42 in total.
         */
        private val POPPINS_STORY: List<List<Face>> = listOf(300, 400, 500, 600, 700, 800, 900).let { weights ->
            listOf(
                poppinsStoryGroup(weights, "Latin"),
                poppinsStoryGroup(weights, "LatinExt"),
                poppinsStoryGroup(weights, "Deva"),
            )
        }

        /**
         * Keys are lowercase, and resolve lowercases names before lookup. A duplicate lowercase
         * name keeps the last family.
         */
        val FAMILIES: Map<String, Family> = listOf(
            one("Inter", Face("Inter.ttf", 100, 900, variable = true, opsz = 14..32, fileWeight = 400)),
            one("InterStory", Face("Inter.ttf", 100, 900, variable = true, opsz = 14..32)),
            one("Caveat", Face("Caveat-Variable.ttf", 400, 700, variable = true)),
            one("MonaSans",
                Face("MonaSans.ttf", 400, 400, variable = true, fileWeight = 200),
                Face("Mona-Sans-Bold.ttf", 700, 700)),
            one("Montserrat",
                Face("Montserrat-VariableFont_wght.ttf", 100, 900, variable = true)),
            one("Open Sans",
                Face("OpenSans-Variable.ttf", 300, 800, variable = true)),
            one("InstrumentSans",
                Face("InstrumentSans-SemiBold.ttf", 400, 400, fileWeight = 600)),
            one("Poppins",
                Face("Poppins-Medium.ttf", 400, 400, fileWeight = 500)),
            one("Anton",
                Face("Anton-Regular.ttf", 400, 400)),
            one("TheBoldFont",
                Face("Montserrat-Black.ttf", 400, 400, fileWeight = 900)),
            one("ClashDisplay",
                Face("ClashDisplay-Bold.ttf", 400, 400, fileWeight = 700)),
            one("DrukWide",
                Face("ArchivoBlack-Latin.ttf", 400, 400, bundled = true)),
            one("RubikBlack",
                Face("RubikBlack.ttf", 400, 400, fileWeight = 900)),
            // Luckiest Guy pins its vertical metrics.
            one("LuckiestGuy",
                Face("LuckiestGuy-Regular.ttf", 400, 400,
                    ascent = 0.9795f, descent = 0.2461f)),
            one("Luckiest Guy",
                Face("LuckiestGuy-Regular.ttf", 400, 400,
                    ascent = 0.9795f, descent = 0.2461f)),
            one("KomikaAxis", Face("KomikaAxis.ttf", 400, 400, bundled = true,
                asset = "fonts/KomikaAxis.ttf")),
            one("Playfair Display",
                Face("PlayfairDisplay-Italic.ttf", 400, 900, italic = true, variable = true)),
            one("VPPixel", Face("PressStart2P-Latin.ttf", 400, 400, bundled = true)),
            Family("LyricTeko", listOf(
                listOf(Face("LyricTeko-Latin.ttf", 600, 600, bundled = true)),
                listOf(Face("LyricTeko-LatinExt.ttf", 600, 600, bundled = true)),
                listOf(Face("LyricTeko-Deva.ttf", 600, 600, bundled = true)),
            )),
            Family("LyricTiro", listOf(
                listOf(Face("LyricTiro-Latin.ttf", 400, 400, bundled = true)),
                listOf(Face("LyricTiro-LatinExt.ttf", 400, 400, bundled = true)),
                listOf(Face("LyricTiro-Deva.ttf", 400, 400, bundled = true)),
            )),
            Family("LyricKalam", listOf(
                listOf(Face("LyricKalam-Latin.ttf", 700, 700, bundled = true)),
                listOf(Face("LyricKalam-LatinExt.ttf", 700, 700, bundled = true)),
                listOf(Face("LyricKalam-Deva.ttf", 700, 700, bundled = true)),
            )),
            // Three script groups: Latin / LatinExt / Deva.
            Family("PoppinsStory", POPPINS_STORY),
            // Geist renders with the Inter file.
            one("Geist", Face("Inter.ttf", 100, 900, variable = true, opsz = 14..32, fileWeight = 400)),
        ).associateBy { it.name.lowercase() }

        private val GENERIC = mapOf("impact" to "anton")
    }
}
