package com.rentaro.render.captions.engine

import android.content.res.AssetManager
import android.graphics.Typeface
import android.graphics.fonts.FontFamily
import android.graphics.fonts.FontStyle
import android.os.Build
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * Resolves a [Family] + weight + italic to a cached [Font] backed by one face file, setting the
 * wght axis and the opsz optical size. Call [init] with assets before rendering; later calls are ignored.
 */
object FontBook {
    private val cache = ConcurrentHashMap<String, Typeface>()
    private val resolved = ConcurrentHashMap<String, Font>()
    @Volatile private var assets: AssetManager? = null

    fun init(assetManager: AssetManager) {
        if (assets == null) assets = assetManager
    }

    fun font(
        family: Family,
        weight: Int,
        italic: Boolean = false,
        px: Float = 16f,
    ): Font {
        val f = pick(family, weight, italic)
        val wght = if (f.variableWeight) weight.coerceIn(f.minWeight, f.maxWeight) else null
        // Size floors to quarter pixels before clamping, keeping cache keys few: 17.3px gives
        // 17.25, and for a 14..32 range 40px gives 32.
        val opsz = f.opsz?.let { (kotlin.math.floor(px * 4f) / 4f).coerceIn(it.start, it.endInclusive) }
        // Keyed by the requested weight, not the clamped wght, because the styled typeface below
        // is built from that weight too.
        val key = "${family.css}|$weight|$italic|$opsz"
        resolved[key]?.let { return it }
        return Font(family.css, typeface(f, wght, opsz, weight, italic)).also { resolved[key] = it }
    }

    /**
     * A [Font] over one or more asset [files] at a single [weight]. On API 29+ each later file is a
     * fallback for the first, then the system sans-serif; older APIs use only the first file.
     */
    fun subsets(css: String, weight: Int, vararg files: String): Font {
        val key = "subsets|$css|$weight|${files.joinToString()}"
        return resolved.getOrPut(key) {
            val am = assets ?: error("FontBook.init not called")
            val typeface = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                var b: Typeface.CustomFallbackBuilder? = null
                for (file in files) {
                    // Fully qualified because this package's own Font shadows the platform class.
                    val font = android.graphics.fonts.Font.Builder(am, file).setWeight(weight).build()
                    val family = FontFamily.Builder(font).build()
                    b = b?.addCustomFallback(family) ?: Typeface.CustomFallbackBuilder(family)
                }
                // At least one file is required; with none this throws, as does first() on older
                // APIs.
                b!!
                    .setStyle(FontStyle(weight, FontStyle.FONT_SLANT_UPRIGHT))
                    .setSystemFallback("sans-serif")
                    .build()
            } else {
                Typeface.Builder(am, files.first()).setWeight(weight).build() ?: Typeface.DEFAULT
            }
            Font(
                css,
                typeface,
            )
        }
    }

    /** Asset path of the face [pick] chooses, without loading it. */
    internal fun faceFor(
        family: Family,
        weight: Int,
        italic: Boolean,
    ): String = pick(family, weight, italic).asset

    /**
     * CSS-style matching: faces of the requested style first, then one covering [weight], else the
     * nearest face in the direction CSS prefers for that weight.
     */
    private fun pick(
        family: Family,
        weight: Int,
        italic: Boolean,
    ): FaceFile {
        // With no face of the requested style, all faces are used, so an italic-only family also
        // serves upright requests.
        val byStyle = family.faces.filter { it.italic == italic }.ifEmpty { family.faces.toList() }
        byStyle.firstOrNull { weight in it.minWeight..it.maxWeight }?.let { return it }
        val above = byStyle.filter { it.minWeight > weight }.sortedBy { it.minWeight }
        val below = byStyle.filter { it.maxWeight < weight }.sortedByDescending { it.maxWeight }
        return when {
            // Example with faces at 300 and 700 only: 450 finds no heavier face at or below 500,
            // so it takes 300; 600 takes 700.
            weight > 500 -> above.firstOrNull() ?: below.first()
            weight < 400 -> below.firstOrNull() ?: above.first()
            else -> above.firstOrNull { it.minWeight <= 500 } ?: below.firstOrNull() ?: above.first()
        }
    }

    private fun typeface(
        face: FaceFile,
        wght: Int?,
        opsz: Float?,
        cssWeight: Int,
        italic: Boolean,
    ): Typeface {
        val variations =
            listOfNotNull(
                wght?.let { "'wght' $it" },
                opsz?.let { "'opsz' $it" },
                face.extraAxes,
            ).joinToString(", ")
        val key = "${face.asset}|$variations"
        val base =
            cache.getOrPut(key) {
                // Evaluated before the path check, so init is required even for absolute file
                // paths.
                val am = assets ?: error("FontBook.init not called")
                val b =
                    if (face.asset.startsWith("/")) {
                        Typeface.Builder(File(face.asset))
                    } else {
                        Typeface.Builder(am, face.asset)
                    }
                if (variations.isNotEmpty()) b.setFontVariationSettings(variations)
                // without a wght value, declare the file's own (max) weight
                b.setWeight(wght ?: face.maxWeight).setItalic(face.italic)
                // A failed load caches the default typeface, so the same file and variations are
                // not retried.
                b.build() ?: Typeface.DEFAULT
            }
        // API 28+ takes an exact weight; older versions only a bold/italic style
        val styleKey = "$key|$cssWeight|$italic"
        return cache.getOrPut(styleKey) {
            if (Build.VERSION.SDK_INT >= 28) {
                // The platform accepts weights only in 1..1000.
                Typeface.create(base, cssWeight.coerceIn(1, 1000), italic)
            } else {
                // Example: weight 600 and above becomes bold; 500 stays regular.
                Typeface.create(base, (if (cssWeight >= 600) Typeface.BOLD else 0) or (if (italic) Typeface.ITALIC else 0))
            }
        }
    }
}
