package com.rentaro.render.captions.style

import android.graphics.Paint
import com.rentaro.render.captions.engine.Advance
import com.rentaro.render.captions.engine.FaceFile
import com.rentaro.render.captions.engine.Family
import com.rentaro.render.captions.engine.Fit
import com.rentaro.render.captions.engine.Font
import com.rentaro.render.captions.engine.FontBook
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * User-fonts registry: downloaded font files registered by name, plus the
 * bundled captions builtins. Each name resolves to an engine family built
 * from its face file; an unregistered name builds no family and the caller
 * falls back.
 */
object UserFonts {

    /** Bumped on every registration so observers can refresh. */
    @Volatile
    var version: Int = 0
        /**
         * Only [register] changes it.
         */
        private set

    /** A bundled family: registry [name], the [label] shown for it, and its face. */
    class Builtin(
        val name: String,
        val label: String,
        internal val face: FaceFile,
    )

    /** The bundled captions fonts. */
    val BUILTINS = listOf(
        Builtin("Inter", "Inter",
            FaceFile("fonts/Inter.ttf", 100, 900, false, true, 14f..32f)),
        Builtin("Anton", "Anton", FaceFile("fonts/Anton-Regular.ttf", 400)),
        Builtin("Poppins", "Poppins", FaceFile("fonts/Poppins-Medium.ttf", 500)),
        Builtin("Montserrat", "Montserrat", FaceFile("fonts/Montserrat-Bold.ttf", 700)),
        Builtin("LuckiestGuy", "Luckiest Guy", FaceFile("fonts/LuckiestGuy-Regular.ttf", 400)),
        Builtin("TimesNewRomanBold", "Times New Roman", FaceFile("fonts/Tinos-Bold.ttf", 700)),
    )

    /** name → weight-pinned face file (user-downloaded families). */
    private val files = ConcurrentHashMap<String, FaceFile>()
    /**
     * name → Family, built lazily by [family] and dropped when the name is registered again.
     */
    private val families = ConcurrentHashMap<String, Family>()
    /** name → measured glyph-width factor (cached per registration). */
    private val factors = ConcurrentHashMap<String, Float>()

    /** Record a downloaded face file; a newer registration for the same name
     *  replaces the old one and drops its cached family and width factor. */
    fun register(name: String, file: File, weight: Int) {
        /**
         * The face is pinned to the given weight.
         */
        files[name] = FaceFile(file.absolutePath, weight)
        /**
         * Caches are dropped before [version] moves, so an observer reacting to the bump rebuilds
         * from the new file.
         */
        families.remove(name)
        factors.remove(name)
        version++
    }

    /** The builtin [name] refers to: by builtin name first, then by label,
     *  but only when no downloaded file is registered under that name. */
    private fun builtin(name: String): Builtin? =
        BUILTINS.firstOrNull { it.name == name }
            ?: BUILTINS.firstOrNull { it.label == name && !files.containsKey(name) }

    /** True iff [name] has an engine face (downloaded or builtin). */
    fun isRegistered(name: String): Boolean =
        files.containsKey(name) || builtin(name) != null

    /** Display label for [name]: the builtin's label, else the name itself. */
    fun label(name: String): String = builtin(name)?.label ?: name

    /** The engine family for a registry name, or null when the name has no
     *  engine face. Cached per name. */
    internal fun family(name: String?): Family? {
        if (name.isNullOrBlank()) return null
        families[name]?.let { return it }
        // A builtin matched by name wins over a downloaded file of the same name. A label match
        // yields only when no download exists, e.g. a downloaded "Luckiest Guy" is used.
        val face = builtin(name)?.face ?: files[name] ?: return null
        val family = Family("'$name', sans-serif", face)
        // Concurrent callers may each build a family; whichever is stored last is kept.
        families[name] = family
        return family
    }

    /** A cached engine Font for a registry name at [weight]/[italic]/[px].
     *  Null when the name has no engine face. */
    internal fun font(name: String?, weight: Int, italic: Boolean, px: Float): Font? =
        family(name)?.let { FontBook.font(it, weight, italic, px) }

    /**
     * Width factor of [name]'s glyphs: the largest ratio over [SAMPLES] of
     * measured advance ÷ Fit.estTextWidth, padded by 6 % and clamped to
     * 0.5..3. 0 for unknown names. Cached per name.
     */
    internal fun widthFactor(name: String?): Float {
        // 0 means no factor is known for this name.
        if (name.isNullOrBlank()) return 0f
        factors[name]?.let { return it }
        // Always measured upright at weight 700 and 100 px, whatever weight is later drawn.
        val font = font(name, 700, false, 100f) ?: return 0f
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        font.apply(paint)
        // Dividing the 100 px advance by 100 gives width per px of size, comparable with the
        // estimate at size 1.
        paint.textSize = 100f
        var worst = 0f
        for (sample in SAMPLES) {
            val engineAdvance = Advance.of(paint, sample) / 100f
            val estimatorAdvance = Fit.estTextWidth(sample, 1f)
            // Example: measured 4.6 against an estimate of 4.0 gives 1.15, and 1.15 × 1.06 ≈ 1.22.
            // A ratio of 3.2 clamps to 3.
            worst = maxOf(worst, engineAdvance / estimatorAdvance)
        }
        val factor = (worst * 1.06f).coerceIn(0.5f, 3f)
        // Kept until [register] replaces this name.
        factors[name] = factor
        return factor
    }

    /** Sample words measured for the width factor; the worst ratio wins. */
    private val SAMPLES = listOf(
        "wonderful", "Mumbai", "MOMENTUM", "engineering", "WORKFLOW", "followers",
    )
}
