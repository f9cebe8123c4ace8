/*
 * Turns a string-keyed override map into one typed set of caption styling values. Each value is
 * checked against an allowed list, a clamped number range, an exact "true"/"false", or a hex
 * colour pattern, and falls back to a default otherwise. resolve settles the main colour first and
 * can derive the shine from it with mix. The instance helpers then derive rim and icon inks from
 * the resolved colours, and a lean angle from random values in KesarData. The icon helpers call
 * KesarData.init before they read its icon table.
 */
package com.rentaro.render.captions.engine

import android.content.res.AssetManager
import android.graphics.Color
import android.graphics.Path
import com.rentaro.core.model.parseHex
import org.json.JSONArray

/**
 * The Kesar look's dials, resolved from a string override map. Invalid or
 * missing values fall back to the defaults.
 */
class KesarDials(
    val main: Int,
    val shine: Int,
    val fill: String,
    val lean: String,
    val warn: Boolean,
    val warnMain: Int,
    val warnShine: Int,
    val noSign: Boolean,
    val rim: Float,
    val rimColor: Int?,
    val smallScale: Float,
    val bounce: Boolean,
    val tilt: Boolean,
    val keyCase: String,
    val arrangements: List<String>,
    val arrangement: String?,
    val icons: String,
    val iconStyle: String,
    val iconColor: Int?,
    val iconScale: Float,
    val motion: String,
    val pace: Float,
    val idle: Boolean,
    val shadow: Float,
    val depth: Float,
    val smallColor: Int?,
    val icon: String?,
    val gemini: Boolean,
) {
    /**
     * Colours stay as hex strings here and are not parsed to ints.
     */
    class Preset(val id: String, val label: String, val main: String, val shine: String)

    companion object {
        /**
         * resolve compares against this in RGB only, with alpha masked off, so a matching accent
         * at any alpha counts as no accent.
         */
        const val SAFFRON = -557044 // #F7800C

        /**
         * Used only when neither a "main" override nor a usable accent is given.
         */
        private const val DEFAULT_MAIN = -438528 // #F94F00
        private const val DEFAULT_SHINE = -24570 // #FFA006
        /**
         * Used when "warnMain" or "warnShine" are absent or fail the hex pattern.
         */
        private const val DEFAULT_WARN_MAIN = -7143414
        private const val DEFAULT_WARN_SHINE = -2946544

        /**
         * The order here sets the order of resolved arrangements, and the size (4) decides when a
         * selection counts as full.
         */
        val VARIANTS = listOf("tiers", "duo", "step", "icon")

        /** Preset colour pairs (main, shine). */
        val COLOUR_SETS = listOf(
            Preset("saffron", "Saffron (the reference)", "#F94F00", "#FFA006"),
            Preset("gold", "Gold", "#D98A00", "#FFE066"),
            Preset("fire", "Fire", "#E0200A", "#FF9A1F"),
            Preset("rose", "Rose", "#E0135C", "#FF8FB8"),
            Preset("violet", "Violet", "#6B2CF5", "#C9A6FF"),
            Preset("ocean", "Ocean", "#0A6CF0", "#5FE1FF"),
            Preset("mint", "Mint", "#0FA968", "#9DFFC9"),
            Preset("lime", "Lime", "#5DB100", "#E4FF5C"),
            Preset("silver", "Silver", "#8C96A3", "#FFFFFF"),
        )

        /** Named stops of each level dial. */
        val LEVELS: Map<String, List<Pair<String, Float>>> = mapOf(
            "rim" to listOf("off" to 0f, "thin" to 0.008f, "normal" to 0.012f, "thick" to 0.024f),
            "smallScale" to listOf("small" to 0.82f, "normal" to 1f, "large" to 1.22f),
            "iconScale" to listOf("small" to 0.75f, "normal" to 1f, "large" to 1.3f),
            "pace" to listOf("fast" to 0.6f, "normal" to 1f, "slow" to 1.6f),
            "shadow" to listOf("off" to 0f, "low" to 0.5f, "normal" to 1f, "high" to 1.6f),
            "depth" to listOf("off" to 0f, "subtle" to 0.5f, "normal" to 1f, "strong" to 1.6f),
        )

        /**
         * Display text for the stop names used in LEVELS.
         */
        val LEVEL_LABEL: Map<String, String> = mapOf(
            "off" to "Off", "thin" to "Thin", "normal" to "Normal", "thick" to "Thick",
            "small" to "Small", "large" to "Large", "fast" to "Fast", "slow" to "Slow",
            "low" to "Low", "high" to "High", "subtle" to "Subtle", "strong" to "Strong",
        )

        /** Name of the stop nearest to [v]; "normal" when the key has no stops. */
        fun levelOf(key: String, v: Float): String {
            // Stays "normal" only when the key has no stops. For rim 0.02 the distances are 0.02,
            // 0.012, 0.008 and 0.004, so "thick" wins. Because the test is strict, a tie keeps the
            // earlier stop.
            var best = "normal"
            var bestD = Float.MAX_VALUE
            for ((k, x) in LEVELS[key].orEmpty()) {
                val d = kotlin.math.abs(x - v)
                if (d < bestD) {
                    bestD = d
                    best = k
                }
            }
            return best
        }

        /**
         * Accepts only #RGB or #RRGGBB, so an eight-digit form with alpha is rejected.
         */
        private val HEX = Regex("^#(?:[0-9a-fA-F]{3}|[0-9a-fA-F]{6})$")

        /**
         * Null input, or text that still fails the pattern after trimming, gives null, which lets
         * callers chain ?: defaults.
         */
        private fun hex(v: String?): Int? = v?.trim()?.takeIf { HEX.matches(it) }?.let { c -> parseHex(c) }

        /**
         * Builds the dials from an override map. Invalid or missing values fall
         * back to the defaults.
         */
        fun resolve(overrides: Map<String, String>?, accent: Int? = null): KesarDials {
            // A null map behaves like an empty one, so every dial takes its default.
            val o = overrides.orEmpty()
            // A saffron accent counts as no accent.
            val accentSig = accent?.takeIf { (it and 0x00FFFFFF) != (SAFFRON and 0x00FFFFFF) }

            // Priority is the valid "main" override, then a non-saffron accent, then DEFAULT_MAIN.
            val main = hex(o["main"]) ?: accentSig ?: DEFAULT_MAIN
            // With no shine override, the shine is lightened from the resolved main, so an
            // overridden main wins over the accent here too. mix(c, WHITE, 0.38f) moves each
            // channel 38% toward 255: 0 becomes 97, and 200 becomes 221.
            val shine = hex(o["shine"]) ?: when {
                accentSig != null -> mix(main, Color.WHITE, 0.38f)
                hex(o["main"]) != null -> mix(main, Color.WHITE, 0.38f)
                else -> DEFAULT_SHINE
            }

            // Bad JSON gives an empty list. Unknown ids are dropped, duplicates collapse, and
            // order follows VARIANTS: ["icon","duo","x","duo"] becomes ["duo","icon"].
            val arrs = o["arrangements"]?.let { s ->
                runCatching { JSONArray(s) }.getOrNull()
                    ?.let { a -> List(a.length()) { i -> a.optString(i) } }
                    ?.let { l -> VARIANTS.filter { it in l } }
            }.orEmpty()

            // Numeric dials are clamped, not rejected: rim "0.2" becomes 0.05, while rim "abc"
            // becomes 0.
            return KesarDials(
                main = main,
                shine = shine,
                fill = resolveOne(o, "fill", listOf("band", "fade", "solid"), "band"),
                lean = resolveOne(o, "lean", listOf("alternate", "down", "up", "level"), "alternate"),
                warn = resolveBool(o, "warn", true),
                warnMain = hex(o["warnMain"]) ?: DEFAULT_WARN_MAIN,
                warnShine = hex(o["warnShine"]) ?: hex(o["warnMain"])?.let { mix(it, Color.WHITE, 0.3f) }
                    ?: DEFAULT_WARN_SHINE,
                noSign = resolveBool(o, "noSign", true),
                rim = resolveNum(o, "rim", 0f, 0.05f, 0f),
                rimColor = hex(o["rimColor"]),
                smallScale = resolveNum(o, "smallScale", 0.6f, 1.5f, 1f),
                bounce = resolveBool(o, "bounce", true),
                tilt = resolveBool(o, "tilt", true),
                keyCase = resolveOne(o, "keyCase", listOf("auto", "upper", "title", "spoken"), "auto"),
                // A full selection reads as no selection.
                arrangements = arrs.takeIf { it.size != VARIANTS.size }.orEmpty(),
                // "auto" (and any unknown id) reads as the renderer's own pick, not a pack value.
                arrangement = resolveOne(o, "arrangement", listOf("auto") + VARIANTS, "auto")
                    .takeIf { it != "auto" },
                icons = resolveOne(o, "icons", listOf("auto", "facts", "off"), "auto"),
                iconStyle = resolveOne(o, "iconStyle", listOf("glow", "line"), "glow"),
                iconColor = hex(o["iconColor"]),
                iconScale = resolveNum(o, "iconScale", 0.5f, 1.8f, 1f),
                motion = resolveOne(o, "motion", listOf("pop", "fade", "cut"), "pop"),
                pace = resolveNum(o, "pace", 0.3f, 3f, 1f),
                idle = resolveBool(o, "idle", true),
                shadow = resolveNum(o, "shadow", 0f, 2f, 1f),
                depth = resolveNum(o, "depth", 0f, 2f, 1f),
                smallColor = hex(o["smallColor"]),
                // An unknown slug resolves to no icon; "none" is kept as is.
                icon = o["icon"]
                    ?.takeIf { it == "none" || runCatching { KesarData.data.lineIcons.containsKey(it) }.getOrDefault(true) },
                // Only "false" turns it off.
                gemini = o["gemini"] != "false",
            )
        }

        /**
         * The match is exact and case-sensitive, so "Band" falls back to the default.
         */
        private fun resolveOne(o: Map<String, String>, k: String, opts: List<String>, def: String): String =
            o[k]?.takeIf { it in opts } ?: def

        /**
         * NaN and infinite values fall back to the default, and finite ones are clamped. For
         * example, pace "5" becomes 3 and pace "0.1" becomes 0.3.
         */
        private fun resolveNum(o: Map<String, String>, k: String, lo: Float, hi: Float, def: Float): Float =
            o[k]?.toFloatOrNull()?.takeIf { it.isFinite() }?.coerceIn(lo, hi) ?: def

        /**
         * Only lowercase "true" and "false" count; "True" or "1" gives the default.
         */
        private fun resolveBool(o: Map<String, String>, k: String, def: Boolean): Boolean =
            when (o[k]) {
                "true" -> true
                "false" -> false
                else -> def
            }

        /**
         * Linear interpolation per channel, rounded. The clamp keeps a t outside 0..1 within
         * 0..255.
         */
        private fun mixCh(t: Float, a: Int, b: Int) = Math.round((a + (b - a) * t).coerceIn(0f, 255f))
        /**
         * Only RGB is blended and Color.rgb makes the result opaque, so the alpha of a and b is
         * ignored.
         */
        fun mix(a: Int, b: Int, t: Float): Int = Color.rgb(
            mixCh(t, Color.red(a), Color.red(b)),
            mixCh(t, Color.green(a), Color.green(b)),
            mixCh(t, Color.blue(a), Color.blue(b)),
        )

        /** Every bundled icon slug, sorted. */
        fun iconSlugs(assets: AssetManager): List<String> {
            // init must run before data is read here.
            KesarData.init(assets)
            return KesarData.data.lineIcons.keys.sorted()
        }

        /** Shapes of one icon slug. */
        fun iconShapes(assets: AssetManager, slug: String): List<Pair<String, Path>> {
            KesarData.init(assets)
            // A slug that lineIcon does not know gives an empty list rather than null.
            return KesarData.lineIcon(slug) ?: emptyList()
        }
    }

    /**
     * An explicit rimColor wins. Otherwise the shine, or the warn shine when red, is moved toward
     * white, by 62% for normal and 50% for warn.
     */
    fun rimOf(red: Boolean): Int = rimColor ?: mix(if (red) warnShine else shine, Color.WHITE, if (red) 0.5f else 0.62f)
    /**
     * With iconColor set, the triple is that colour lightened 25%, then the colour itself twice,
     * whatever red is.
     */
    fun iconInk(red: Boolean): Triple<Int, Int, Int> = iconColor?.let {
        Triple(mix(it, Color.WHITE, 0.25f), it, it)
    } ?: if (red) {
        // The red branch blends only warn colours and a fixed red, and does not use main or shine.
        Triple(mix(warnShine, 0xFFFF3040.toInt(), 0.5f), mix(warnMain, warnShine, 0.35f), mix(warnMain, warnShine, 0.6f))
    } else {
        Triple(shine, mix(main, Color.BLACK, 0.12f), mix(main, shine, 0.5f))
    }

    /** Chip tilt angle for the configured lean; "alternate" coin-flips per line id. */
    fun leanAngle(id: String): Float {
        // A rand01 value r becomes (2r - 1) * 6, so r from 0 to 1 spans -6 to 6 degrees. For
        // example, r = 0.75 gives 3.
        val jitter = ((KesarData.rand01("kesar-lean-jitter", id) * 2 - 1) * 6).toFloat()
        // "level" adds no jitter. For "alternate", a second rand01 value below 0.5 picks 25
        // degrees, and anything else picks 152.
        return when (lean) {
            "up" -> 152f + jitter
            "down" -> 25f + jitter
            "level" -> 180f
            else -> (if (KesarData.rand01("kesar-lean", id) < 0.5) 25f else 152f) + jitter
        }
    }
}
