/*
 * Holds the built-in relight presets and turns a rig's stored lights into per-frame light values
 * for rendering. rigFromPreset looks a preset up in RIGS and copies it into a RelightRig. lightsAt
 * first checks on, then keeps only lights that are not off and have positive intensity. It
 * converts their 0..100 parameters to 0..1 and applies orbit movement, hue rotation and blinking
 * as functions of the time in seconds. Presets are authored through mk, whose defaults are a still
 * point light aimed at both people and background.
 */
package com.rentaro.core.ai

import com.rentaro.core.model.Light
import com.rentaro.core.model.RelightRig

/** Relight presets and the animated light math shared by the renderers and the editor. */
object Relight {

    const val MAX_LIGHTS = 8

    /** `LIGHT_KF_KEYS` — the light params that can be keyframed. */
    val LIGHT_KF_KEYS = listOf("intensity", "radius", "distance", "highlights", "x", "y")

    /** Builds an editable rig from a preset id, or null when no preset has that id. */
    fun rigFromPreset(id: String): RelightRig? {
        // Linear search over RIGS where the first matching id wins; the ids in RIGS are all
        // distinct, and "custom" is not among them, so it yields null.
        val p = RIGS.firstOrNull { it.id == id } ?: return null
        // Only id, category, brightness and lights are carried into the rig; the preset's display
        // name is not.
        return RelightRig(preset = p.id, category = p.category, brightness = p.brightness, lights = p.lights)
    }

    /** True only when at least one light is not off and has an intensity above zero. */
    fun on(r: RelightRig?): Boolean = r?.lights?.any { !it.off && it.intensity > 0 } == true

    // ── Animated relight ─────────────────────────────────────────────────────────────────────────

    /** A light resolved at one point in time. */
    class LiveLight(
        val directional: Boolean,
        val obj: Int, // 0 people, 1 background, 2 both
        val color: DoubleArray, // rgb 0..1
        val intensity: Double, // 0..1
        val radius: Double,    // 0..1
        val distance: Double,  // 0..1
        val highlights: Double,// 0..1
        val x: Double, val y: Double, // position
    )

    /** Hex `#rrggbb` → rgb 0..1. */
    fun hex(c: String): DoubleArray {
        /**
         * Expects a leading character followed by six hex digits, e.g. "#ffb36b" gives r = 255/255
         * = 1.0, g = 179/255 ≈ 0.702, b = 107/255 ≈ 0.420; a shorter string throws an index
         * exception and non-hex digits throw NumberFormatException.
         */
        val r = c.substring(1, 3).toInt(16) / 255.0
        val g = c.substring(3, 5).toInt(16) / 255.0
        val b = c.substring(5, 7).toInt(16) / 255.0
        return doubleArrayOf(r, g, b)
    }

    /** Rotates the hue of an rgb color by `deg` degrees around the gray axis, clamped to 0..1. */
    private fun hueTurn(c: DoubleArray, deg: Double): DoubleArray {
        // Rodrigues rotation about the unit gray axis (1,1,1)/√3: out = c·cos + (axis × c)·sin +
        // axis·(axis·c)·(1 − cos); grays such as (0.5,0.5,0.5) come out unchanged.
        val rad = Math.PI * deg / 180.0
        val cos = kotlin.math.cos(rad)
        val sin = kotlin.math.sin(rad)
        val k = 1.0 / kotlin.math.sqrt(3.0)
        val r = c[0]
        val g = c[1]
        val b = c[2]
        val axisDot = (r + g + b) * k
        // Cross product of the axis with the color; e.g. turning pure red (1,0,0) by 120° gives
        // cross = (0, k, −k), and the sum becomes (−0.5 + 0.5, 0.5 + 0.5, −0.5 + 0.5) = (0,1,0),
        // pure green.
        val cross = doubleArrayOf((b - g) * k, (r - b) * k, (g - r) * k)
        val out = DoubleArray(3)
        for (i in 0 until 3) {
            // The rotated vector can leave the unit cube for saturated colors at other angles, so
            // each channel is clamped back to 0..1.
            out[i] = Math.max(0.0, Math.min(1.0, c[i] * cos + cross[i] * sin + k * axisDot * (1.0 - cos)))
        }
        return out
    }

    /** The rig's active lights at time `tSec`, with movement, hue rotation and blinking applied. */
    fun lightsAt(r: RelightRig?, tSec: Double): List<LiveLight> {
        // on returns false for a null rig, so past this check the `!!` on the next line cannot
        // throw.
        if (!on(r)) return emptyList()
        // Each light's index is paired before filtering, so phase and hue offset depend on its
        // position in the full list, not among the active lights only.
        val active = r!!.lights.mapIndexed { i, l -> i to l }.filter { !it.second.off && it.second.intensity > 0 }
        return active.map { (i, l) ->
            val mv = l.move
            // A per-light offset of 1.7 radians, so that lights with equal settings do not orbit
            // or blink in step.
            val phase = i * 1.7
            // Angular speed is move/100 × 1.2π rad/s; at move 100 one orbit takes 2/1.2 ≈ 1.67 s.
            val angle = mv / 100f * tSec * Math.PI * 1.2 + phase
            // The path is an ellipse around the stored position with half-axes 0.22 and 0.12
            // scaled by (move/100 + 0.3); e.g. move 40 gives 0.154 horizontally and 0.084
            // vertically. The result is not clamped, so it can fall outside 0..1.
            val cx = if (mv == 0f) l.x.toDouble()
            else l.x + kotlin.math.cos(angle) * 0.22 * (mv / 100f + 0.3)
            val cy = if (mv == 0f) l.y.toDouble()
            else l.y + kotlin.math.sin(angle) * 0.12 * (mv / 100f + 0.3)
            val base = hex(l.color)
            val color = if (l.colorSpeed == 0f) base
            else hueTurn(base, (l.colorSpeed / 100f * tSec * 240.0 + i * 60))
            val blink = if (l.blink == 0f) 1.0
            else Math.max(0.0, kotlin.math.sin(l.blink / 100f * tSec * Math.PI * 6.0 + phase)) * 0.45 + 0.55
            // Any obj value other than "people" or "background" maps to 2 (both), and only the
            // exact type "directional" counts as directional. The blink factor scales intensity
            // alone; the other params are just divided by 100.
            LiveLight(
                directional = l.type == "directional",
                obj = when (l.obj) { "people" -> 0; "background" -> 1; else -> 2 },
                color = color,
                intensity = l.intensity / 100.0 * blink,
                radius = l.radius / 100.0,
                distance = l.distance / 100.0,
                highlights = l.highlights / 100.0,
                x = cx, y = cy,
            )
        }
    }

    /** True when the relight needs a person mask. */
    fun wantsPerson(r: RelightRig?): Boolean = on(r)

    /** The 18 built-in presets. */
    val RIGS: List<Preset> = listOf(
        // ── Facial Appearance ─────────────────────────────────────────────────────
        Preset("warm_atmosphere", "Warm Atmosphere Light", "facial", -12f, listOf(
            mk("#ffb36b", 0.22f, 0.22f, intensity = 70f, radius = 70f, distance = 45f, highlights = 25f),
            mk("#9cb8ff", 0.85f, 0.40f, intensity = 18f, radius = 60f, distance = 40f, highlights = 0f)
        )),
        Preset("soft_face", "Soft Light on the Face", "facial", 0f, listOf(
            mk("#fff1e0", 0.50f, 0.25f, obj = "people", intensity = 55f, radius = 85f, distance = 60f, highlights = 18f)
        )),
        Preset("water_light", "Permeable Light in the Water", "facial", -18f, listOf(
            mk("#7fdfff", 0.45f, 0.05f, intensity = 62f, radius = 70f, distance = 35f, highlights = 30f, move = 18f, blink = 22f)
        )),
        Preset("morning_sun", "Morning Sunlight", "facial", -6f, listOf(
            mk("#ffd28a", 0.90f, 0.08f, type = "directional", intensity = 62f, radius = 60f, distance = 30f, highlights = 30f)
        )),
        // ── Ambient Color ─────────────────────────────────────────────────────────
        Preset("neon_bicolor", "Neon Bicolor", "ambient", -38f, listOf(
            mk("#ff2fd0", 0.02f, 0.42f, intensity = 78f, radius = 65f, distance = 25f, highlights = 35f),
            mk("#2fb8ff", 0.98f, 0.42f, intensity = 78f, radius = 65f, distance = 25f, highlights = 35f)
        )),
        Preset("yellow_purple", "Yellow-Purple Bicolor", "ambient", -32f, listOf(
            mk("#ffcf3f", 0.02f, 0.38f, intensity = 72f, radius = 65f, distance = 28f, highlights = 25f),
            mk("#9b5cff", 0.98f, 0.42f, intensity = 72f, radius = 65f, distance = 28f, highlights = 25f)
        )),
        Preset("teal_backlight", "Teal Backlight", "ambient", -34f, listOf(
            mk("#2fd6c8", 0.50f, 0.02f, obj = "people", intensity = 75f, radius = 60f, distance = 8f, highlights = 70f),
            mk("#2fd6c8", 0.50f, 0.20f, obj = "background", intensity = 28f, radius = 90f, distance = 30f, highlights = 0f)
        )),
        Preset("blue_backlight", "Blue Backlight", "ambient", -34f, listOf(
            mk("#3f7bff", 0.50f, 0.02f, obj = "people", intensity = 75f, radius = 60f, distance = 8f, highlights = 70f),
            mk("#3f7bff", 0.50f, 0.20f, obj = "background", intensity = 28f, radius = 90f, distance = 30f, highlights = 0f)
        )),
        Preset("green_side", "Green Side Backlight", "ambient", -32f, listOf(
            mk("#3fff8a", 0.98f, 0.25f, intensity = 75f, radius = 55f, distance = 12f, highlights = 55f)
        )),
        Preset("red_purple_stroke", "Red-Purple Stroke", "ambient", -36f, listOf(
            mk("#ff3b5c", 0.00f, 0.30f, obj = "people", intensity = 74f, radius = 50f, distance = 10f, highlights = 60f),
            mk("#8a4dff", 1.00f, 0.30f, obj = "people", intensity = 74f, radius = 50f, distance = 10f, highlights = 60f)
        )),
        Preset("mysterious_purple", "Mysterious Purple", "ambient", -46f, listOf(
            mk("#8a4dff", 0.20f, 0.18f, intensity = 76f, radius = 70f, distance = 35f, highlights = 30f)
        )),
        Preset("dark_night_green", "Dark Night Green", "ambient", -52f, listOf(
            mk("#38ff9c", 0.50f, 0.98f, intensity = 74f, radius = 70f, distance = 30f, highlights = 20f)
        )),
        // ── Creative Artistry ─────────────────────────────────────────────────────
        Preset("rainbow_spot", "Rainbow Light Spot", "creative", -30f, listOf(
            mk("#ff4040", 0.50f, 0.30f, intensity = 72f, radius = 45f, distance = 30f, highlights = 30f, move = 40f, colorSpeed = 60f)
        )),
        Preset("color_swipe", "Colored Light Swipe", "creative", -28f, listOf(
            mk("#3fd0ff", 0.50f, 0.35f, intensity = 75f, radius = 40f, distance = 25f, highlights = 30f, move = 70f)
        )),
        Preset("multicolor_switch", "Multicolor Switch", "creative", -30f, listOf(
            mk("#ff3fa0", 0.25f, 0.30f, intensity = 70f, radius = 60f, distance = 30f, colorSpeed = 85f),
            mk("#3fa0ff", 0.75f, 0.30f, intensity = 70f, radius = 60f, distance = 30f, colorSpeed = 85f)
        )),
        Preset("metallic_laser", "Metallic Laser", "creative", -36f, listOf(
            mk("#cfe3ff", 0.50f, 0.30f, intensity = 85f, radius = 22f, distance = 18f, highlights = 90f, move = 85f)
        )),
        Preset("color_rotation", "Colored Light Rotation", "creative", -32f, listOf(
            mk("#ff5f3f", 0.30f, 0.30f, intensity = 72f, radius = 50f, distance = 28f, move = 50f, colorSpeed = 40f),
            mk("#3f8bff", 0.70f, 0.30f, intensity = 72f, radius = 50f, distance = 28f, move = 50f, colorSpeed = 40f)
        )),
        Preset("multicolor_flicker", "Multicolor Flicker", "creative", -34f, listOf(
            mk("#ff3fd0", 0.40f, 0.25f, intensity = 76f, radius = 60f, distance = 30f, colorSpeed = 70f, blink = 75f),
            mk("#3fffd0", 0.60f, 0.35f, intensity = 76f, radius = 60f, distance = 30f, colorSpeed = 70f, blink = 75f)
        ))
    )

    /**
     * Pairs of category id and label in display order; the "custom" id is labelled "Presets".
     */
    val CATEGORIES = listOf("facial" to "Facial", "ambient" to "Ambient", "creative" to "Creative", "custom" to "Presets")

    /**
     * A rig with a single white point light and zero brightness; since it is not in RIGS,
     * rigFromPreset cannot return it.
     */
    val CUSTOM_RIG = RelightRig(preset = "custom", category = "custom", brightness = 0f,
        lights = listOf(mk("#ffffff", 0.30f, 0.25f, intensity = 55f, radius = 70f, distance = 45f)))

    // ── Authoring model ───────────────────────────────────────────────────────────────────────────

    class Preset(val id: String, val name: String, val category: String, val brightness: Float, val lights: List<Light>)
    /**
     * Arguments go to Light positionally, so this order (type, obj, color, the four levels, x, y,
     * then move, colorSpeed, blink) must match Light's constructor. Defaults leave all three
     * animation params at 0, which lightsAt treats as still, fixed-hue and steady.
     */
    private fun mk(
        color: String, x: Float, y: Float,
        intensity: Float = 60f, radius: Float = 60f, distance: Float = 40f, highlights: Float = 20f,
        type: String = "point", obj: String = "both", move: Float = 0f, colorSpeed: Float = 0f, blink: Float = 0f,
    ) = Light(type, obj, color, intensity, radius, distance, highlights, x, y, move, colorSpeed, blink)
}
