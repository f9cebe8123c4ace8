package com.rentaro.render.captions.style

import android.graphics.Color
import com.rentaro.core.model.GradientStop
import com.rentaro.core.model.LongShadowCfg
import com.rentaro.core.model.TextOverrides
import com.rentaro.core.model.parseHex
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Shared font-size constants and the colour, casing, shadow, geometry and motion math of the
 * caption-style pipeline.
 */
internal object StyleMath {

    /** The base font size the size curves are authored against. */
    const val BASE_FONT_PX = 32f

    /** The template builders' out-of-the-box text colour (white) / accent (cyan). */
    const val DEFAULT_TEXT = "#ffffff"
    const val DEFAULT_ACCENT = "#06b6d4"

    val HERO_TEMPLATES: Set<String> = setOf("rentaro", "rentaro_glow", "rentaro_shadow")

    val EMPH_SIZE_NATIVE: Set<String> = setOf(
        "rentaro", "rentaro_glow", "rentaro_shadow", "look_windlass", "illusion", "editor_masala", "aura",
        "aura_helvetica", "scribble", "archives", "interlock", "manifesto", "nimbu",
    )

    val ACCENT_ON_EMPHASIS: Set<String> = setOf(
        "ali_abdaal", "big_red", "big_reveal", "rentaro_clean", "rentaro_word", "clean_glow", "clean_motion",
        "deep_glow", "delhi", "hormozi", "iman_gadzhi", "liquid_glass", "mr_beast_2", "mrbeast", "pixelated",
        "prism", "seedha_saadha", "tabahi", "thora_cinematic", "look_hawser", "look_dovecote", "look_mullion",
    )

    val STYLE_LOCKED: Set<String> = setOf(
        "editor_masala", "illusion", "aura", "aura_helvetica", "scribble", "archives", "blockbuster",
        "interlock", "journal", "kesar",
    )

    val RENTARO_ONE_ROW: Set<String> = setOf("rentaro", "rentaro_glow", "rentaro_shadow")

    val TITLE_SIZE: Set<String> = setOf("big_reveal", "big_red")

    fun isHero(id: String) = id in HERO_TEMPLATES

    /** Bake an effect `opacity` (0..100) into a `#rrggbb` colour as its alpha. */
    fun withOpacity(hex: String?, opacityPct: Float, fallback: Int = 0xFF000000.toInt()): Int {
        // A null or unparseable hex uses the fallback, and only its RGB is kept.
        val rgb = parseHex(hex) ?: fallback
        // For example, 50% → 127.5 → 128; out-of-range percentages are clamped first.
        val a = (opacityPct.coerceIn(0f, 100f) * 2.55f).roundToInt().coerceIn(0, 255)
        return (a shl 24) or (rgb and 0x00FFFFFF)
    }

    /** Apply a 0..1 factor to a colour's existing alpha (entrance fade etc.). */
    fun alphaTint(c: Int, a: Float) =
        (((Color.alpha(c) * a.coerceIn(0f, 1f)).roundToInt().coerceIn(0, 255)) shl 24) or (c and 0x00FFFFFF)

    /** Interpolate a hex colour stop list at `t` → one opaque packed ARGB int (clamped to the ends). */
    fun gradientColorAt(stops: List<GradientStop>, t: Float): Int {
        // An empty list yields opaque white.
        if (stops.isEmpty()) return 0xFFFFFFFF.toInt()
        // Sorts a copy, so stops may arrive in any order.
        val s = stops.sortedBy { it.pos }
        if (t <= s.first().pos) return parseHex(s.first().hex) ?: 0xFFFFFFFF.toInt()
        if (t >= s.last().pos) return parseHex(s.last().hex) ?: 0xFFFFFFFF.toInt()
        for (i in 0 until s.size - 1) {
            val a = s[i]; val b = s[i + 1]
            // With duplicate positions the first matching pair wins, and f is forced to 0 instead
            // of dividing by zero.
            if (t in a.pos..b.pos) {
                val f = if (b.pos == a.pos) 0f else (t - a.pos) / (b.pos - a.pos)
                val ca = parseHex(a.hex) ?: 0xFFFFFFFF.toInt()
                val cb = parseHex(b.hex) ?: 0xFFFFFFFF.toInt()
                // Channels blend linearly in encoded sRGB; any alpha in the stops is dropped
                // because Color.rgb is always opaque.
                fun ch(x: Int, y: Int) = (x + (y - x) * f).roundToInt()
                return Color.rgb(
                    ch(Color.red(ca), Color.red(cb)),
                    ch(Color.green(ca), Color.green(cb)),
                    ch(Color.blue(ca), Color.blue(cb)),
                )
            }
        }
        // Reached only when t is NaN, because every comparison above is false for it.
        return parseHex(s.last().hex) ?: 0xFFFFFFFF.toInt()
    }

    /** Black-or-white legible ink for text drawn on a fill `c`. */
    @Suppress("unused")
    fun inkOn(c: Int): Int {
        val l = (0.2126f * Color.red(c) + 0.7152f * Color.green(c) + 0.0722f * Color.blue(c)) / 255f
        return if (l > 0.6f) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
    }

    /**
     * The user's text colour to carry, or null when it's the builders' default white.
     * (A colour's alpha byte is ignored for the comparison.)
     */
    fun userText(textColor: Int?): Int? =
        if (textColor == null || (textColor or 0xFF000000.toInt()) == 0xFFFFFFFF.toInt()) null else textColor

    /** The user's accent colour, or null when it's the builders' default cyan (same rule as [userText]). */
    fun userAccent(accent: Int?): Int? = if (accent == null || (accent and 0x00FFFFFF) == 0x06B6D4) null else accent

    /**
     * CSS `text-transform` re-case. 'upper'/'lower' are locale-stable; 'capitalize' uppercases the first
     * character after whitespace (and at the start of the text).
     */
    fun applyCasing(text: String, casing: String?): String = when (casing) {
        "upper" -> text.uppercase()
        "lower" -> text.lowercase()
        "capitalize" -> buildString {
            var wordStart = true
            for (ch in text) {
                // Whitespace alone starts a word, so "self-made" becomes "Self-made";
                // Character.toUpperCase maps one char to one char.
                append(if (wordStart && !ch.isWhitespace()) Character.toUpperCase(ch) else ch)
                wordStart = ch.isWhitespace()
            }
        }
        else -> text
    }

    /** One resolved text shadow: offset, blur and packed ARGB colour. */
    data class TextShadow(val x: Float, val y: Float, val blur: Float, val color: Int)

    const val LONG_SHADOW_STEP = 0.5f
    const val LONG_SHADOW_MAX_STEPS = 48

    /**
     * A long shadow as stacked unblurred copies: per step i=1..steps, offset by i·len/steps along the
     * angle, with steps = min(LONG_SHADOW_MAX_STEPS, ceil(len/LONG_SHADOW_STEP)); with `fade` the
     * opacity falls off per step.
     */
    fun longShadowLayers(l: LongShadowCfg, sz: (Float) -> Float): List<TextShadow> {
        val length = l.length.coerceIn(0f, 80f)
        if (length <= 0f || l.opacity <= 0f) return emptyList()
        // For example, length 10 gives ceil(20) = 20 steps, and length 30 would give 60 steps,
        // which is capped at 48.
        val steps = maxOf(1, minOf(LONG_SHADOW_MAX_STEPS, ceil(length / LONG_SHADOW_STEP).toInt()))
        val rad = l.angle * PI.toFloat() / 180f
        return (1..steps).map { i ->
            val d = length * i / steps
            // The first band keeps full opacity and the last keeps opacity/steps; e.g. with 4
            // steps and opacity 100 the bands are 100, 75, 50, 25.
            val opacity = if (l.fade == true) l.opacity * (1f - (i - 1f) / steps) else l.opacity
            TextShadow(sz(cos(rad) * d), sz(sin(rad) * d), 0f, withOpacity(l.hex, opacity))
        }
    }

    /**
     * Collects the long-shadow bands, the single `shadow` and the extra `shadowLayers`, in that order,
     * with geometry sized by `sz` and colour+opacity via [withOpacity]. Empty when `shadowOff` is set;
     * null when nothing is declared.
     */
    fun textShadows(ov: TextOverrides, sz: (Float) -> Float): List<TextShadow>? {
        // Returns empty rather than null, so an explicit "off" stays distinguishable from "nothing
        // declared".
        if (ov.shadowOff == true) return emptyList()
        val layers = buildList<TextShadow> {
            ov.longShadow?.let { addAll(longShadowLayers(it, sz)) }
            // A negative blur is clamped to 0 before sizing.
            ov.shadow?.let { add(TextShadow(sz(it.x), sz(it.y), sz(max(0f, it.blur)), withOpacity(it.hex, it.opacity))) }
            (ov.shadowLayers ?: emptyList()).forEach { add(TextShadow(sz(it.x), sz(it.y), sz(max(0f, it.blur)), withOpacity(it.hex, it.opacity))) }
        }
        if (layers.isNotEmpty()) return layers
        return null
    }

    /** Polar form of a shadow offset: distance rounded to 0.1, angle in whole degrees; `fallback` is the angle for a zero offset. */
    fun shadowPolar(x: Float, y: Float, fallback: Float = 90f): Pair<Float, Float> {
        // The distance is rounded before the zero test, so offsets shorter than 0.05, e.g. (0.03,
        // 0.02), take the fallback angle.
        val d = (hypot(x.toDouble(), y.toDouble()).toFloat() * 10f).roundToInt() / 10f
        if (d == 0f) return 0f to fallback
        // Adding 360 before the modulo maps atan2's (−180, 180] onto [0, 360); e.g. (0, −5) gives
        // −90 → 270.
        val a = (atan2(y.toDouble(), x.toDouble()).toFloat() * 180f / PI.toFloat() + 360f) % 360f
        return d to a.roundToInt().toFloat()
    }

    /** Rounds to one decimal place. */
    private fun shadowXYRound(v: Float): Float = (v * 10f).roundToInt() / 10f

    /**
     * The inverse of shadowPolar: distance 5 at angle 90 gives (0.0, 5.0) once the cosine's tiny
     * float error rounds away.
     */
    fun shadowXY(distance: Float, angle: Float): Pair<Float, Float> {
        val rad = angle * PI.toFloat() / 180f
        return shadowXYRound(cos(rad) * distance) to shadowXYRound(sin(rad) * distance)
    }

    /** One animation pose: opacity, x/y offset, scale and blur. */
    data class MotionFrame(val op: Float = 1f, val x: Float = 0f, val y: Float = 0f, val s: Float = 1f, val blur: Float = 0f)

    val IDLE = MotionFrame()

    /**
     * Cubic ease-out; e.g. p=0.5 gives 0.875.
     */
    private fun easeOut(p: Float) = 1f - (1f - p).pow(3)
    /**
     * Back-ease with overshoot 1.70158: it runs from 0 at p=0 to 1 at p=1 but rises above 1 in
     * between, so "pop" scale briefly exceeds 1.
     */
    private fun easeBack(p: Float) = 1f + 2.70158f * (p - 1f).pow(3) + 1.70158f * (p - 1f).pow(2)
    // Round to 3 decimals, folding -0 to 0.
    private fun roundThousandths(v: Float) = ((v * 1000f).roundToInt() / 1000f).let { if (it == 0f) 0f else it }

    /** `growOf(grow?)` — the hero highlight multiplies by this; default 1.16, clamp [1.05,1.60]. */
    fun growOf(grow: Float?): Float = grow?.takeIf { it.isFinite() }?.coerceIn(1.05f, 1.6f) ?: 1.16f

    /** `dimOf(d?)` — the upcoming-words alpha; default 0.35, % clamp [0.05,0.90]. */
    fun dimOf(d: Float?): Float = ((d?.takeIf { it.isFinite() } ?: 35f) / 100f).coerceIn(0.05f, 0.9f)

    /** Animation speed multiplier; [0.5,2.0] clamp, default ×1. */
    fun animSpeedOf(v: Float?): Float = v?.takeIf { it.isFinite() }?.coerceIn(0.5f, 2f) ?: 1f

    /** Per-word animation duration (ms) per kind. */
    val WORD_ANIM_MS: Map<String, Float> = mapOf(
        "pop" to 260f, "bounce" to 380f, "fade" to 220f, "rise" to 280f, "drop" to 280f,
        "slide" to 260f, "zoom" to 260f, "blur" to 280f,
    )

    /** Caption-level entrance duration (ms) per kind. */
    val CAPTION_ANIM_MS: Map<String, Float> = mapOf(
        "fade" to 240f, "rise" to 320f, "drop" to 320f, "zoom" to 300f, "pop" to 300f, "slide" to 320f,
    )

    /** Caption-level exit duration (ms) per kind. */
    val CAPTION_OUT_MS: Map<String, Float> = mapOf(
        "fade" to 220f, "rise" to 280f, "drop" to 280f, "zoom" to 260f, "slide" to 280f,
    )

    /** Word exit offset, in em. */
    const val WORD_EXIT_EM = 0.14f

    fun wordMotion(kind: String, p: Float): MotionFrame {
        // Before its start a bouncing word stays visible and at rest, while every other kind is
        // hidden.
        if (p < 0f) return if (kind == "bounce") IDLE else MotionFrame(op = 0f) // hidden until the word starts
        val e = easeOut(p.clamp01())
        return when (kind) {
            "fade" -> MotionFrame(op = roundThousandths(e))
            "rise" -> MotionFrame(op = roundThousandths(e), y = roundThousandths((1f - e) * 0.55f))
            "drop" -> MotionFrame(op = roundThousandths(e), y = roundThousandths((1f - e) * -0.55f))
            "zoom" -> MotionFrame(op = roundThousandths(e), s = roundThousandths(1.6f - 0.6f * e))
            "slide" -> MotionFrame(op = roundThousandths(e), x = roundThousandths(0.7f * (1f - e)))
            "pop" -> MotionFrame(op = roundThousandths((p / 0.18f).clamp01()), s = roundThousandths(0.55f + 0.45f * easeBack(p.clamp01())))
            "bounce" -> run {
                val c = p.clamp01()
                // Zero at both ends and negative (upward) in between; e.g. c=0.5 gives
                // −1.28·0.25·0.825 ≈ −0.264.
                MotionFrame(y = roundThousandths(-1.28f * c * (1f - c) * (1f - 0.35f * c)))
            }
            "blur" -> MotionFrame(op = roundThousandths(e), blur = roundThousandths(0.22f * (1f - e)))
            else -> IDLE
        }
    }

    /** Caption-level entrance pose at progress `q` (0..1). */
    fun captionMotionFrame(kind: String, q: Float): MotionFrame {
        val e = easeOut(q.clamp01()) // entering: 0 → 1
        return when (kind) {
            "fade" -> MotionFrame(op = roundThousandths(e))
            "rise" -> MotionFrame(op = roundThousandths(e), y = roundThousandths((1f - e) * 4f))
            "drop" -> MotionFrame(op = roundThousandths(e), y = roundThousandths((1f - e) * -4f))
            "zoom" -> MotionFrame(op = roundThousandths(e), s = roundThousandths(0.82f + 0.18f * e))
            "slide" -> MotionFrame(op = roundThousandths(e), x = roundThousandths((1f - e) * 6f))
            "pop" -> MotionFrame(op = roundThousandths((q / 0.2f).clamp01()), s = roundThousandths(0.7f + 0.3f * easeBack(q.clamp01())))
            else -> IDLE
        }
    }

    /** Caption exit pose at progress `d` (0..1). */
    fun captionExitFrame(kind: String, d: Float): MotionFrame {
        val q = d.clamp01()
        // Exits ease in, unlike entrances; e.g. d=0.5 gives a=0.25, so opacity is still 0.75.
        val a = q * q // ease-in accel for exits
        return when (kind) {
            "fade" -> MotionFrame(op = roundThousandths(1f - a))
            "rise" -> MotionFrame(op = roundThousandths(1f - a), y = roundThousandths(a * -4f))
            "drop" -> MotionFrame(op = roundThousandths(1f - a), y = roundThousandths(a * 4f))
            "zoom" -> MotionFrame(op = roundThousandths(1f - a), s = roundThousandths(1f - 0.18f * a))
            "slide" -> MotionFrame(op = roundThousandths(1f - a), x = roundThousandths(a * -6f))
            else -> IDLE
        }
    }

    /**
     * `arcPose(i, n, curve)` — the arch/curve offset for word `i` of an `n`-word group: the vertical
     * offset follows a circular arc centred on the row, bending up (curve>0) or down (curve<0).
     * Returns (x, y).
     */
    fun arcPose(i: Int, n: Int, curve: Float): Pair<Float, Float> {
        // A zero curve would make sin(a/2) zero and the radius infinite, and n ≤ 0 would divide by
        // zero.
        if (curve == 0f || n <= 0) return 0f to 0f
        // The centre of word i's slot; e.g. n=4, i=0 gives 0.125 − 0.5 = −0.375.
        val u = (i + 0.5f) / n - 0.5f // -0.5 .. 0.5 across the row
        val a = abs(curve) * PI.toFloat() / 180f
        // From chord = 2r·sin(a/2), the arc's chord spans 1.8 units per word; a wider sweep angle
        // gives a smaller radius and a deeper bend.
        val r = n * 0.9f / sin(a / 2f)
        // Centres the arc vertically by subtracting half the end-to-centre sagitta r·(1 −
        // cos(a/2)), so the row's midpoint and its ends sit equally far from the baseline.
        // Positive curve negates the result so the middle rises (negative y).
        val ty = (if (curve > 0) -1f else 1f) * (r * (cos(a * u) - cos(a / 2f)) - r * (1f - cos(a / 2f)) / 2f)
        // x is the slot position times curve; e.g. u=−0.375, curve=20 gives −7.5.
        return roundThousandths(u * curve) to roundThousandths(ty)
    }

    /** True when the overrides carry any animation, glow, reduced opacity or caption transform. */
    fun hasMotion(ov: TextOverrides) =
        ov.wordAnim != null || ov.captionAnim != null || ov.captionOut != null ||
            ov.spoken != null || ov.upcoming != null || (ov.glow?.strength ?: 0f) > 0f ||
            (ov.opacity ?: 100f) < 100f || hasCaptionTransform(ov)

    /** True when the overrides carry a caption transform: rotate, scale-X/Y, mirror, curve, or a
     *  non-normal blend mode. */
    fun hasCaptionTransform(ov: TextOverrides) =
        (ov.rotate ?: 0f) != 0f || (ov.scaleX ?: 1f) != 1f || (ov.scaleY ?: 1f) != 1f ||
            ov.mirror != null || (ov.curve ?: 0f) != 0f || ov.blend.let { it != null && it != "normal" }

    /**
     * NaN passes through unchanged, because both comparisons are false for it.
     */
    private fun Float.clamp01() = when {
        this < 0f -> 0f
        this > 1f -> 1f
        else -> this
    }
}
