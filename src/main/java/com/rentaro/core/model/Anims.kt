/*
 * Holds a fixed catalogue of animations, grouped as entrances, exits, whole-item combos and
 * repeating loops, and combines them into one transform for an item at a given time. Each
 * catalogue entry maps a progress value to an AnimPose, built from Kf easing curves and the small
 * helpers declared first. The init block fills the four lists in order, and lazily built id maps
 * index them for lookup. The poseAt method picks the active entries for an item and merges their
 * poses in the order combo, loop, in, out. The out entry's window sits at the end of the duration,
 * shrunk together with the in window when both do not fit.
 */
package com.rentaro.core.model

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Built-in animations. Each one is a pure function of normalized progress
 * returning a pose.
 */
object Anims {

    /**
     * An entry in one of the catalogue lists: the id used for lookup, a display name, and the
     * function that turns progress into a pose.
     */
    class Def(val id: String, val name: String, val at: (Double) -> AnimPose)

    // MARK: - easing

    private fun ease(name: String, x: Double): Double = Kf.ease(name, x)

    /**
     * Shared by fadeIn and fadeOut below. For example, fadeIn(b, 4.0) reaches full opacity at b =
     * 0.25, and fadeOut(b, 0.75) stays at 1 until b = 0.75 and gives 0.5 at b = 0.875.
     */
    private fun clamp(v: Double, lo: Double, hi: Double): Double = v.coerceIn(lo, hi)

    /** Early 0..1 opacity ramp for motions that should reveal before translating fully. */
    private fun fadeIn(p: Double, k: Double = 2.0): Double = clamp(p * k, 0.0, 1.0)

    /** Late 1..0 opacity ramp for exits that should vanish before sliding fully out. */
    private fun fadeOut(p: Double, from: Double = 0.5): Double = 1.0 - clamp((p - from) / (1.0 - from), 0.0, 1.0)

    /** Deterministic 0..1 pseudo-random (stateless, for shake-like motion). */
    fun hash01(n: Double): Double {
        /**
         * Multiplying the sine by a large factor spreads nearby inputs far apart. The same n
         * always gives the same s, so the result repeats exactly across frames.
         */
        val s = sin(n * 12.9898 + 78.233) * 43758.5453
        /**
         * Subtracting the floor keeps only the fractional part, so the result is in [0, 1) even
         * when s is negative.
         */
        return s - floor(s)
    }

    /** Smooth deterministic value noise in [-1, 1], controlled by time. */
    fun noise1(t: Double, seed: Int = 0): Double {
        // The lattice cell is the integer part of t. The value is interpolated between
        // pseudo-random values at i and i + 1.
        val i = floor(t)
        val f = t - i
        // Each lattice value is mapped from [0, 1) to [-1, 1). The seed shifts the lattice by 101
        // per unit, so different seeds give different curves for the same t.
        val a = hash01(i + seed * 101) * 2 - 1
        val b = hash01(i + 1 + seed * 101) * 2 - 1
        // Smoothstep weight. It is 0 at f = 0 and 1 at f = 1, so the curve passes exactly through
        // each lattice value and stays continuous at integer t. For example, with t = 2.25, f =
        // 0.25 and s = 0.15625.
        val s = f * f * (3 - 2 * f)
        return a + (b - a) * s
    }

    /**
     * The 16:9 width-to-height ratio used by coverScale.
     */
    private const val ASPECT = 16.0 / 9.0

    /**
     * The scale needed for a rotated, translated 16:9 frame to still cover the
     * whole frame. dx and dy are in percent; pivot shifts the rotation centre
     * towards an edge.
     */
    fun coverScale(rotDeg: Double, dx: Double = 0.0, dy: Double = 0.0, pivot: Double = 0.0): Double {
        // Rotation is folded to 0..90 degrees and converted to radians, so negative angles need
        // the same cover as positive ones.
        val a = min(90.0, abs(rotDeg)) * PI / 180
        // Below atan(ASPECT), about 60.6 degrees, the needed scale is cos a + ASPECT·sin a. At
        // that angle this equals sqrt(1 + ASPECT²), about 2.04, which is its peak, so larger
        // angles keep that value. For example, 4 degrees gives about 1.122.
        val edge = if (a >= atan(ASPECT)) sqrt(1 + ASPECT * ASPECT) else cos(a) + sin(a) * ASPECT
        // The pivot term adds cover for a rotation centre moved off the middle. Each percent of
        // translation adds 0.02, so coverScale(0.0, 5.0, 5.0) = 1 + 2·10/100 = 1.2.
        return edge + pivot * 2 * ASPECT * sin(a) + 2 * (abs(dx) + abs(dy)) / 100
    }

    /** Sine wave with k cycles over one unit of progress. */
    private fun sw(u: Double, k: Double = 1.0): Double = sin(u * PI * 2 * k)

    // Clip inset for the side a wipe starts from.
    private fun inset(side: Char, k: Double): Reveal = when (side) {
        'b' -> Reveal(k)
        'l' -> Reveal(0.0, k)
        'r' -> Reveal(0.0, 0.0, 0.0, k)
        else -> Reveal(0.0, 0.0, k)
    }

    /**
     * Public, mutable lists filled in registration order by init. Their order is the order in
     * which entries appear in each group.
     */
    val IN = ArrayList<Def>()
    val OUT = ArrayList<Def>()
    val COMBO = ArrayList<Def>()
    val LOOP = ArrayList<Def>()

    /**
     * Each helper appends to its own list. An id is only unique within a group; combo and loop
     * both register ids such as "sway", "spin", "bounce" and "drift".
     */
    private fun inn(id: String, name: String, f: (Double) -> AnimPose) { IN.add(Def(id, name, f)) }
    private fun out(id: String, name: String, f: (Double) -> AnimPose) { OUT.add(Def(id, name, f)) }
    private fun combo(id: String, name: String, f: (Double) -> AnimPose) { COMBO.add(Def(id, name, f)) }
    private fun loop(id: String, name: String, f: (Double) -> AnimPose) { LOOP.add(Def(id, name, f)) }

    /**
     * These maps are lazy because they are declared before init. Built eagerly, they would index
     * still-empty lists. With associateBy, a duplicate id within one list would keep the last
     * entry.
     */
    private val inBy: Map<String, Def> by lazy { IN.associateBy { it.id } }
    private val outBy: Map<String, Def> by lazy { OUT.associateBy { it.id } }
    private val comboBy: Map<String, Def> by lazy { COMBO.associateBy { it.id } }
    /**
     * Keeping one map per group keeps the shared combo and loop ids apart. name() chooses a map by
     * kind, and any kind other than "in", "out" or "combo" goes to loopBy.
     */
    private val loopBy: Map<String, Def> by lazy { LOOP.associateBy { it.id } }

    /**
     * Registers every entry. The in entries are written so that their offsets, blur and brightness
     * boosts shrink to zero as the eased value e reaches 1.
     */
    init {
        inn("fade_in", "Fade in") { b -> AnimPose(opacity = ease("cubicOut", b)) }
        inn("fade_up_in", "Fade up") { b -> AnimPose(dy = 8 * (1 - ease("cubicOut", b)), opacity = ease("cubicOut", b)) }
        inn("zoom_in", "Zoom in") { b -> AnimPose(scale = 0.6 + 0.4 * ease("cubicOut", b), opacity = fadeIn(b)) }
        inn("zoom_out_in", "Zoom out") { b -> AnimPose(scale = 1.5 - 0.5 * ease("cubicOut", b), opacity = fadeIn(b)) }
        // Each pair gives the starting direction in whole-frame percent. slide_left_in begins at
        // dx = 100·(1 − e) = 100 and reaches 0 when e = 1.
        listOf(
            Triple("slide_left_in", "Slide left", 1 to 0),
            Triple("slide_right_in", "Slide right", -1 to 0),
            Triple("slide_up_in", "Slide up", 0 to 1),
            Triple("slide_down_in", "Slide down", 0 to -1),
        ).forEach { (id, n, dir) ->
            inn(id, n) { b -> val e = ease("cubicOut", b); AnimPose(dx = dir.first * 100 * (1 - e), dy = dir.second * 100 * (1 - e)) }
        }

        // Swooshes travel 70 percent while a blur along x shrinks with them. fadeIn(b, 4.0) makes
        // them fully opaque after a quarter of the progress.
        listOf(
            Triple("swoosh_left_in", "Swoosh left", 1),
            Triple("swoosh_right_in", "Swoosh right", -1),
        ).forEach { (id, n, dir) ->
            inn(id, n) { b -> val e = 1 - ease("expoOut", b); AnimPose(dx = dir * 70 * e, bx = 60 * e, opacity = fadeIn(b, 4.0)) }
        }

        inn("slide_bounce_in", "Slide bounce") { b -> AnimPose(dx = 100 * (1 - ease("backOut", b))) }
        inn("rotate_in", "Rotate") { b -> val e = ease("cubicOut", b); AnimPose(scale = 0.5 + 0.5 * e, rot = -180 * (1 - e), opacity = fadeIn(b)) }
        inn("spin_in", "Spin") { b -> val e = ease("cubicOut", b); AnimPose(scale = e, rot = 360 * (1 - e), opacity = fadeIn(b, 3.0)) }
        inn("whirl_in", "Whirl") { b -> val e = ease("expoOut", b); AnimPose(scale = 1.3 - 0.3 * e, rot = -90 * (1 - e), blur = 30 * (1 - e), opacity = fadeIn(b, 3.0)) }
        inn("zoom_spin_in", "Zoom spin") { b -> val e = ease("expoOut", b); AnimPose(scale = 3 - 2 * e, rot = 180 * (1 - e), blur = 20 * (1 - e), opacity = fadeIn(b, 4.0)) }
        inn("blur_in", "Blur in") { b -> AnimPose(blur = 40 * (1 - ease("cubicOut", b)), opacity = fadeIn(b, 1.5)) }
        inn("focus_in", "Focus") { b -> val e = ease("cubicOut", b); AnimPose(scale = 1.1 - 0.1 * e, blur = 40 * (1 - e), bright = 1 + 0.4 * (1 - e)) }
        // The backOut value is capped at 1.2, so any overshoot can enlarge the item by at most 20
        // percent.
        inn("pop_in", "Pop") { b -> AnimPose(scale = clamp(ease("backOut", b), 0.0, 1.2), opacity = fadeIn(b, 3.0)) }
        inn("bounce_in", "Bounce") { b -> AnimPose(scale = ease("bounceOut", b), opacity = fadeIn(b, 4.0)) }
        inn("spring_in", "Spring") { b -> AnimPose(scale = ease("elasticOut", b), opacity = fadeIn(b, 4.0)) }
        inn("thump_in", "Thump") { b -> AnimPose(scale = 1 + sin(PI * b * 3) * 0.25 * (1 - b), opacity = fadeIn(b, 5.0)) }
        inn("swing_in", "Swing") { b -> AnimPose(rot = 25 * cos(PI * b * 2.5) * (1 - b), opacity = fadeIn(b, 3.0)) }
        inn("drop_in", "Drop") { b ->
            val bounce = if (b > .7) 4 * sin((b - .7) / .3 * PI) else 0.0
            // The extra dy term applies only after b = 0.7 and peaks at 4 when b = 0.85, because
            // (0.85 − 0.7)/0.3·π = π/2.
            AnimPose(dy = -60 * (1 - ease("cubicOut", b)) + bounce, opacity = fadeIn(b, 3.0))
        }

        inn("tumble_in", "Tumble") { b -> val e = ease("cubicOut", b); AnimPose(dy = -80 * (1 - e), rot = -120 * (1 - e), opacity = fadeIn(b, 3.0)) }
        inn("rise_in", "Rise") { b -> AnimPose(dy = 15 * (1 - ease("cubicOut", b)), opacity = fadeIn(b, 1.6)) }
        inn("sink_in", "Sink") { b -> AnimPose(dy = -15 * (1 - ease("cubicOut", b)), opacity = fadeIn(b, 1.6)) }
        inn("push_in", "Push in") { b -> val e = ease("cubicOut", b); AnimPose(scale = 1.25 - .25 * e, blur = 18 * (1 - e), opacity = fadeIn(b, 2.0)) }
        inn("pull_in", "Pull in") { b -> val e = ease("cubicOut", b); AnimPose(scale = .85 + .15 * e, opacity = fadeIn(b, 1.4)) }
        inn("flip_in", "Flip") { b -> AnimPose(ry = 90 * (1 - ease("cubicOut", b)), opacity = fadeIn(b, 6.0)) }
        inn("flip_up_in", "Flip up") { b -> AnimPose(rx = -90 * (1 - ease("cubicOut", b)), opacity = fadeIn(b, 6.0)) }
        inn("card_in", "Card") { b -> val e = ease("cubicOut", b); AnimPose(dy = 30 * (1 - e), scale = .8 + .2 * e, rx = 60 * (1 - e), opacity = fadeIn(b, 2.0)) }
        inn("hinge_in", "Hinge") { b -> AnimPose(rx = -90 * (1 - ease("backOut", b)), py = -50.0, opacity = fadeIn(b, 5.0)) }
        inn("unfold_in", "Unfold") { b -> val e = ease("cubicOut", b); AnimPose(rx = 40 * (1 - e), sy = max(.01, e)) }
        inn("corner_in", "From the corner") { b -> AnimPose(rot = 90 * (1 - ease("cubicOut", b)), px = 50.0, py = 50.0, opacity = fadeIn(b, 4.0)) }
        inn("roll_in", "Roll") { b -> val e = ease("cubicOut", b); AnimPose(dx = -100 * (1 - e), rot = -360 * (1 - e)) }
        inn("shake_in", "Shake") { b -> AnimPose(dx = sin(b * 40) * (1 - b) * 8, opacity = fadeIn(b, 6.0)) }
        inn("crisscross_in", "Crisscross") { b ->
            val d = (1 - b) * 7; val s = if ((floor(b * 14)).toInt() % 2 != 0) 1 else -1
            // The sign flips on every fourteenth of progress, by the parity of floor(b·14), while
            // the distance d shrinks. For example, b = 0.1 gives bucket 1, s = 1, d = 6.3, dx =
            // 6.3 and dy = −4.41.
            AnimPose(dx = s * d, dy = -s * d * .7, opacity = fadeIn(b, 6.0))
        }
        inn("wiggle_in", "Wiggle") { b -> AnimPose(rot = sin(b * 25) * (1 - b) * 12, opacity = fadeIn(b, 5.0)) }
        inn("dizzy_in", "Dizzy") { b -> AnimPose(scale = .9 + .1 * b, rot = sin(b * 12) * (1 - b) * 20, blur = 10 * (1 - b), opacity = fadeIn(b, 3.0)) }
        inn("stretch_in", "Stretch") { b -> val e = ease("backOut", b); AnimPose(sx = 1 + 2 * (1 - e), sy = .3 + .7 * e, opacity = fadeIn(b, 4.0)) }
        inn("squash_in", "Squash") { b -> AnimPose(sy = max(.01, ease("backOut", b)), opacity = fadeIn(b, 4.0)) }
        // Two overlapping phases: a covers b in 0..0.45 and drives the width, and c covers 0.35..1
        // and drives the height and the fading brightness boost.
        inn("tv_on", "TV on") { b ->
            val a = clamp(b / .45, 0.0, 1.0); val c = clamp((b - .35) / .65, 0.0, 1.0)
            // The 0.01 and 0.006 floors stop either scale from reaching zero. At b = 0.4, a ≈
            // 0.889 and c ≈ 0.077, so the item is almost full width but still a thin line.
            AnimPose(sx = max(.01, ease("cubicOut", a)), sy = max(.006, ease("cubicOut", c)), bright = 1 + 3 * (1 - c))
        }
        inn("flash_in", "Flash") { b -> AnimPose(opacity = fadeIn(b, 4.0), bright = 1 + (1 - b).pow(2) * 4) }

        // Progress is split into 12 buckets. Even buckets drop opacity to 0.15 and odd ones are
        // fully visible. For example, b = 0.1 is in bucket 1, so it is fully visible. Past b = 0.8
        // the flicker and jitter stop.
        inn("stutter_in", "Stutter") { b ->
            val s = if (b > .8) 1.0 else if ((floor(b * 12)).toInt() % 2 == 0) .15 else 1.0
            val j = if (b > .8) 0.0 else (hash01(floor(b * 12)) - .5) * 6
            AnimPose(dx = j, opacity = s)
        }
        // Jitter and hue shift come from the same 16-step bucket. Offsetting the hue hash input by
        // 2 gives it a different value from the dx hash. All distortion scales with k, which falls
        // as the ease rises.
        inn("glitch_in", "Glitch") { b -> val k = 1 - ease("cubicOut", b); AnimPose(dx = (hash01(floor(b * 16)) - .5) * 12 * k, hue = 90 * k * (hash01(floor(b * 16) + 2) - .5), split = 40 * k, opacity = fadeIn(b, 5.0)) }
        inn("pixel_in", "Pixelate") { b -> AnimPose(pix = 70 * (1 - b).pow(2), opacity = fadeIn(b, 4.0)) }
        inn("ripple_in", "Ripple") { b -> AnimPose(warp = 80 * (1 - ease("cubicOut", b)), opacity = fadeIn(b, 2.0)) }
        // Each wipe clips in from the side letter given to inset. The clip amount goes from 100 to
        // 0 percent along the cubicInOut curve.
        listOf(
            Triple("wipe_in_left", "Wipe from left", 'l'),
            Triple("wipe_in_right", "Wipe from right", 'r'),
            Triple("wipe_in_up", "Wipe from below", 'b'),
            Triple("wipe_in_down", "Wipe from above", 't'),
        ).forEach { (id, n, s) -> inn(id, n) { b -> AnimPose(clip = inset(s, 100 * (1 - ease("cubicInOut", b)))) } }
        // Only the fifth Reveal value is set. It grows to 75 as the ease reaches 1.
        inn("iris_in", "Circle") { b -> AnimPose(clip = Reveal(0.0, 0.0, 0.0, 0.0, 75 * ease("cubicOut", b))) }
        // The same amount goes into the second and fourth Reveal values, starting at 50 each and
        // shrinking to 0.
        inn("open_in", "Open") { b -> val e = 50 * (1 - ease("cubicOut", b)); AnimPose(clip = Reveal(0.0, e, 0.0, e)) }

        // Exit entries use the reverse of the entrance pattern: offsets and effects grow with e,
        // and fadeOut hides the item late.
        out("fade_out", "Fade out") { b -> AnimPose(opacity = 1 - ease("cubicIn", b)) }
        out("fade_down_out", "Fade down") { b -> AnimPose(dy = 8 * ease("cubicIn", b), opacity = 1 - ease("cubicIn", b)) }
        out("zoom_out", "Zoom out") { b -> AnimPose(scale = 1 - 0.4 * ease("cubicIn", b), opacity = fadeOut(b)) }
        out("zoom_in_out", "Zoom in") { b -> AnimPose(scale = 1 + 0.5 * ease("cubicIn", b), opacity = fadeOut(b)) }
        listOf(
            Triple("slide_left_out", "Slide left", -1 to 0),
            Triple("slide_right_out", "Slide right", 1 to 0),
            Triple("slide_up_out", "Slide up", 0 to -1),
            Triple("slide_down_out", "Slide down", 0 to 1),
        ).forEach { (id, n, dir) ->
            out(id, n) { b -> val e = ease("cubicIn", b); AnimPose(dx = dir.first * 100 * e, dy = dir.second * 100 * e) }
        }

        listOf(
            Triple("swoosh_left_out", "Swoosh left", -1),
            Triple("swoosh_right_out", "Swoosh right", 1),
        ).forEach { (id, n, dir) ->
            out(id, n) { b -> val e = ease("expoIn", b); AnimPose(dx = dir * 70 * e, bx = 60 * e, opacity = fadeOut(b, 0.75)) }
        }

        out("rotate_out", "Rotate") { b -> val e = ease("cubicIn", b); AnimPose(scale = 1 - 0.5 * e, rot = 180 * e, opacity = fadeOut(b)) }
        out("spin_out", "Spin") { b -> val e = ease("cubicIn", b); AnimPose(scale = 1 - e, rot = -360 * e, opacity = fadeOut(b, 0.66)) }
        out("whirl_out", "Whirl") { b -> val e = ease("expoIn", b); AnimPose(scale = 1 + 0.3 * e, rot = 90 * e, blur = 30 * e, opacity = fadeOut(b, 0.66)) }
        out("zoom_spin_out", "Zoom spin") { b -> val e = ease("expoIn", b); AnimPose(scale = 1 + 2 * e, rot = -180 * e, blur = 20 * e, opacity = fadeOut(b, 0.75)) }
        out("black_hole", "Black hole") { b -> val e = ease("cubicIn", b); AnimPose(scale = max(.001, 1 - e), rot = 540 * e, blur = 12 * e, bright = 1 - e * .6) }
        // Opacity starts falling at b = 0.3 and hits 0 at about b = 0.967, because (b − 0.3)·1.5
        // reaches 1 there.
        out("blur_out", "Blur out") { b -> AnimPose(blur = 40 * ease("cubicIn", b), opacity = 1 - clamp((b - .3) * 1.5, 0.0, 1.0)) }
        out("focus_out", "Lose focus") { b -> val e = ease("cubicIn", b); AnimPose(scale = 1 + 0.1 * e, blur = 40 * e, bright = 1 + 0.4 * e, opacity = fadeOut(b, 0.6)) }
        out("shrink_out", "Shrink") { b -> AnimPose(scale = 1 - ease("cubicIn", b)) }
        // The first 30 percent swells the scale to 1.15 at b = 0.3. The rest rescales b to 0..1
        // and shrinks from that same 1.15, times 1 − cubicIn.
        out("bounce_out", "Bounce") { b -> val s = if (b < .3) 1 + .15 * sin(b / .3 * PI / 2) else (1 - ease("cubicIn", (b - .3) / .7)) * 1.15; AnimPose(scale = s) }
        // The max keeps the scale at or above zero whatever value backIn returns.
        out("anticipate_out", "Pull back") { b -> AnimPose(scale = max(0.0, 1 - ease("backIn", b))) }
        out("swing_out", "Swing") { b -> AnimPose(rot = 25 * sin(PI * b * 2.5) * b, opacity = 1 - clamp((b - .6) * 2.5, 0.0, 1.0)) }
        out("fall_out", "Fall") { b -> val e = ease("cubicIn", b); AnimPose(dy = 110 * e, rot = 60 * e) }
        out("fly_away", "Fly away") { b -> val e = ease("cubicIn", b); AnimPose(dy = -120 * e, rot = -25 * e, scale = 1 - .4 * e) }
        out("rise_out", "Rise") { b -> AnimPose(dy = -15 * ease("cubicIn", b), opacity = fadeOut(b, 0.3)) }
        out("sink_out", "Sink") { b -> AnimPose(dy = 15 * ease("cubicIn", b), opacity = fadeOut(b, 0.3)) }
        out("push_out", "Push out") { b -> val e = ease("cubicIn", b); AnimPose(scale = 1 + .25 * e, blur = 18 * e, opacity = fadeOut(b)) }
        out("pull_out", "Pull out") { b -> AnimPose(scale = 1 - .15 * ease("cubicIn", b), opacity = fadeOut(b, 0.3)) }
        // No fade: the item stays fully opaque until b exceeds 0.98 and then vanishes at once.
        out("flip_out", "Flip") { b -> AnimPose(ry = -90 * ease("cubicIn", b), opacity = if (b > .98) 0.0 else 1.0) }
        out("flip_down_out", "Flip down") { b -> AnimPose(rx = 90 * ease("cubicIn", b), opacity = if (b > .98) 0.0 else 1.0) }
        out("card_out", "Card") { b -> val e = ease("cubicIn", b); AnimPose(dy = -30 * e, scale = 1 - .2 * e, rx = -60 * e, opacity = fadeOut(b)) }
        out("hinge_out", "Hinge") { b ->
            val a = clamp(b / .6, 0.0, 1.0); val c = clamp((b - .6) / .4, 0.0, 1.0)
            // For the first 60 percent, a swings the item about a corner pivot by up to 72 degrees
            // (80·0.9 at full ease). For the last 40 percent, c drops it by 120 and fades it out.
            AnimPose(rot = 80 * ease("elasticOut", a) * .9, dy = 120 * ease("cubicIn", c), opacity = 1 - c, px = -50.0, py = -50.0)
        }

        out("fold_out", "Fold") { b -> val e = ease("cubicIn", b); AnimPose(rx = 40 * e, sy = max(.01, 1 - e)) }
        out("corner_out", "Into the corner") { b -> AnimPose(rot = -90 * ease("cubicIn", b), px = -50.0, py = 50.0, opacity = fadeOut(b, 0.7)) }
        out("roll_out", "Roll") { b -> val e = ease("cubicIn", b); AnimPose(dx = 100 * e, rot = 360 * e) }
        out("shake_out", "Shake") { b -> AnimPose(dx = sin(b * 40) * b * 8, opacity = fadeOut(b, 0.7)) }
        out("crisscross_out", "Crisscross") { b ->
            val d = b * 7; val s = if ((floor(b * 14)).toInt() % 2 != 0) 1 else -1
            AnimPose(dx = s * d, dy = -s * d * .7, opacity = fadeOut(b, 0.7))
        }
        out("wiggle_out", "Wiggle") { b -> AnimPose(rot = sin(b * 25) * b * 12, opacity = fadeOut(b, 0.7)) }
        out("dizzy_out", "Dizzy") { b -> AnimPose(scale = 1 - .1 * b, rot = sin(b * 12) * b * 20, blur = 10 * b, opacity = fadeOut(b, 0.6)) }
        // Negative eased values are clamped to zero, so sx never goes below 1 and sy never rises
        // above 1. The 0.01 floor keeps sy positive.
        out("stretch_out", "Stretch") { b -> val e = ease("backIn", b); AnimPose(sx = 1 + 2 * max(0.0, e), sy = max(.01, 1 - max(0.0, e) * .7), opacity = fadeOut(b, 0.7)) }
        out("squash_out", "Squash") { b -> AnimPose(sy = max(.01, 1 - ease("backIn", b))) }
        out("tv_off", "TV off") { b ->
            val a = clamp(b / .6, 0.0, 1.0); val c = clamp((b - .5) / .5, 0.0, 1.0)
            // Height collapses over the first 60 percent while brightness rises to 4. Width
            // collapses from b = 0.5, so the item first becomes a bright line and then a dot.
            AnimPose(sy = max(.006, 1 - ease("cubicIn", a)), sx = max(.01, 1 - ease("cubicIn", c)), bright = 1 + 3 * a)
        }
        out("flash_out", "Flash") { b -> AnimPose(opacity = fadeOut(b, 0.7), bright = 1 + 4 * b.pow(2)) }
        // The item holds still and fully opaque until b = 0.2. It stutters in 12-step buckets,
        // like stutter_in, and is hidden entirely past b = 0.92.
        out("stutter_out", "Stutter") { b -> AnimPose(dx = if (b < .2) 0.0 else (hash01(floor(b * 12)) - .5) * 6, opacity = if (b < .2) 1.0 else if (b > .92) 0.0 else if ((floor(b * 12)).toInt() % 2 == 0) .15 else 1.0) }
        out("glitch_out", "Glitch") { b -> val k = ease("cubicIn", b); AnimPose(dx = (hash01(floor(b * 16)) - .5) * 12 * k, hue = 90 * k * (hash01(floor(b * 16) + 2) - .5), split = 40 * k, opacity = fadeOut(b, 0.8)) }
        out("pixel_out", "Pixelate") { b -> AnimPose(pix = 70 * b * b, opacity = fadeOut(b, 0.75)) }
        out("ripple_out", "Ripple") { b -> AnimPose(warp = 80 * ease("cubicIn", b), opacity = fadeOut(b)) }
        out("smoke_out", "Smoke") { b -> val e = ease("cubicIn", b); AnimPose(dy = -6 * e, blur = 20 * e, warp = 60 * e, opacity = fadeOut(b, 0.2)) }
        listOf(
            Triple("wipe_out_left", "Wipe to left", 'l'),
            Triple("wipe_out_right", "Wipe to right", 'r'),
            Triple("wipe_out_up", "Wipe up", 't'),
            Triple("wipe_out_down", "Wipe down", 'b'),
        ).forEach { (id, n, s) -> out(id, n) { b -> AnimPose(clip = inset(s, 100 * ease("cubicInOut", b))) } }
        out("iris_out", "Circle") { b -> AnimPose(clip = Reveal(0.0, 0.0, 0.0, 0.0, 75 * (1 - ease("cubicIn", b)))) }
        out("close_out", "Close") { b -> val e = 50 * ease("cubicIn", b); AnimPose(clip = Reveal(0.0, e, 0.0, e)) }

        // Combo entries get wrapped progress over their own period from poseAt. Several set cover
        // from coverScale using the same rotation and offset limits they apply, to size the cover
        // to the motion.
        combo("zoom_pulse", "Zoom in and out") { b -> AnimPose(scale = 1 + .25 * sin(PI * b)) }
        combo("ken_in", "Slow push") { b -> AnimPose(scale = 1 + .2 * ease("sineInOut", b)) }
        combo("ken_out", "Slow pull") { b -> AnimPose(scale = 1.2 - .2 * ease("sineInOut", b)) }
        // k runs from −7 to 7 as the ease goes from 0 to 1, and the sign flip applies it against
        // the pair's direction. The fixed 1.2 scale is applied throughout.
        listOf(
            Triple("pan_left", "Pan left", -1 to 0),
            Triple("pan_right", "Pan right", 1 to 0),
            Triple("pan_up", "Pan up", 0 to -1),
            Triple("pan_down", "Pan down", 0 to 1),
        ).forEach { (id, n, dir) ->
            combo(id, n) { b -> val k = 7 - 14 * (1 - ease("sineInOut", b)); AnimPose(dx = dir.first * k * -1, dy = dir.second * k * -1, scale = 1.2) }
        }

        // Two seeds give independent x and y noise, each within ±5. coverScale(0.0, 5.0, 5.0) =
        // 1.2 covers that range.
        combo("drift", "Drift") { b -> AnimPose(dx = noise1(b * 3, 1) * 5, dy = noise1(b * 3, 2) * 5, cover = coverScale(0.0, 5.0, 5.0)) }
        combo("shake_dynamic", "Dynamic shake") { b ->
            val bucket = floor(b * 60)
            val energy = .4 + .6 * abs(sin(PI * b * 3))
            // Each of 60 buckets picks new offsets. Inputs shifted by 9 and 4 decorrelate the
            // axes. With energy in 0.4..1, the largest values are ±3 for dx and dy and ±1.5
            // degrees for rotation, which are the limits passed to coverScale.
            AnimPose(dx = (hash01(bucket) - .5) * 6 * energy, dy = (hash01(bucket + 9) - .5) * 6 * energy, rot = (hash01(bucket + 4) - .5) * 3 * energy, cover = coverScale(1.5, 3.0, 3.0))
        }

        // Jumps change 30 times per progress unit and stay within ±1.5 on each axis, matching
        // coverScale(0.0, 1.5, 1.5) = 1.06.
        combo("jitter", "Jitter") { b -> val f = floor(b * 30); AnimPose(dx = (hash01(f) - .5) * 3, dy = (hash01(f + 5) - .5) * 3, cover = coverScale(0.0, 1.5, 1.5)) }
        combo("wobble", "Wobble") { b -> val range = 4.0; val sx = 1 + sw(b, 8.0) * .03; AnimPose(rot = range * sw(b, 4.0), scale = sx, cover = coverScale(range)) }

        combo("sway", "Sway") { b -> val range = 4.0; AnimPose(rot = range * sw(b, 1.5), cover = coverScale(range)) }
        // A pivot value of 0.5 adds cover for rotating about the point py = −50 rather than the
        // middle.
        combo("pendulum", "Pendulum") { b -> val range = 6.0; AnimPose(rot = range * sw(b, 2.0), py = -50.0, cover = coverScale(range, pivot = .5)) }
        combo("pirate_ship", "Pirate ship") { b -> val range = 7.0; AnimPose(rot = range * sw(b, 1.5), py = 50.0, cover = coverScale(range, pivot = .5)) }
        combo("bounce", "Bounce") { b -> val range = 6.0; AnimPose(dy = -range * abs(sin(PI * b * 4)), cover = coverScale(0.0, dy = range)) }
        combo("breathe", "Breathe") { b -> AnimPose(scale = 1 + .06 * (.5 - cos(PI * b * 4) * .5)) }
        // The modulo makes three beats per progress unit. Each beat has a full pulse for p < 0.12
        // and a weaker 0.6 pulse for p in 0.22..0.32. For example, b = 0.02 gives p = 0.06, s = 1
        // and scale 1.1.
        combo("heartbeat", "Heartbeat") { b ->
            val p = (b * 3) % 1
            val s = if (p < .12) sin(p / .12 * PI) else if (p > .22 && p < .32) sin((p - .22) / .1 * PI) * .6 else 0.0
            AnimPose(scale = 1 + .10 * s)
        }

        // A fixed cover of 1.2 is used here instead of a coverScale result.
        combo("rock_3d", "3D rock") { b -> AnimPose(ry = sw(b, 1.5) * 20, cover = 1.2) }

        combo("card_3d", "3D card") { b -> val rx = 10 * cos(PI * b * 2); val ry = 14 * sw(b, 1.0); AnimPose(rx = rx, ry = ry, cover = 1.18) }
        combo("swing_3d", "Door swing") { b -> AnimPose(ry = -35 * (.5 - cos(PI * b * 2) * .5), px = -50.0) }
        // Cover rises from 1 to coverScale(90.0), about 2.04, at mid-spin and falls back,
        // following sin(πb).
        combo("spin", "Spin") { b -> AnimPose(rot = 360 * ease("cubicInOut", b), cover = 1 + (coverScale(90.0) - 1) * sin(b * PI)) }

        combo("zoom_spin", "Zoom and turn") { b ->
            val s = 1 + .3 * sin(PI * b)
            val r = 20 * sin(PI * b)
            // Cover is 1 + (coverScale(20.0) − 1.3)·sin(πb), about 1 + 0.248·sin(πb), together
            // with a scale that peaks at 1.3 at b = 0.5.
            AnimPose(scale = s, rot = r, cover = 1 + (coverScale(20.0) - 1.3) * sin(PI * b))
        }

        // Rotation grows with b², so the spin speeds up. Cover is held at the 90-degree maximum,
        // about 2.04.
        combo("spinning_top", "Spinning top") { b -> AnimPose(rot = 720 * b * b, cover = coverScale(90.0)) }
        combo("yoyo", "Yoyo") { b -> AnimPose(scale = 1.08 + .12 * sw(b, 2.0)) }
        combo("roller_coaster", "Roller coaster") { b -> val range = 8.0; AnimPose(dy = range * sw(b, 2.0), rot = range * cos(PI * b * 4), cover = coverScale(range, dy = range)) }
        combo("falling", "Falling") { b -> val lift = 8.0; AnimPose(dy = 10 * b, rot = lift * b, cover = coverScale(lift, dy = 10.0)) }
        combo("stretch", "Stretch") { b -> AnimPose(sx = 1.09 + .08 * sw(b, 3.0), sy = 1.09 - .08 * sw(b, 3.0)) }
        combo("funhouse", "Funhouse") { b -> AnimPose(scale = 1.03, warp = 30 + 20 * sw(b, 2.0)) }
        // Cover follows the same eased curve as the rotation, so the extra scale grows only as the
        // tilt does.
        combo("tilt_left", "Tilt left") { b -> val range = 6.0; AnimPose(rot = -range * ease("sineInOut", b), cover = 1 + (coverScale(range) - 1) * ease("sineInOut", b)) }
        combo("tilt_right", "Tilt right") { b -> val range = 6.0; AnimPose(rot = range * ease("sineInOut", b), cover = 1 + (coverScale(range) - 1) * ease("sineInOut", b)) }
        // The offset traces a circle of radius 4 once per period. coverScale(0.0, 4.0, 4.0) =
        // 1.16.
        combo("orbit", "Orbit") { b -> val r = 4.0; AnimPose(dx = r * cos(PI * 2 * b), dy = r * sin(PI * 2 * b), cover = coverScale(0.0, r, r)) }
        // (b·4) % 1 is the position within each of four segments. The punch decays to zero within
        // the first quarter of each one. For example, b = 0.3 gives 0.2, so k = 0.2, scale 1.024
        // and bright 1.16.
        combo("flash_zoom", "Flash punches") { b -> val k = max(0.0, 1 - (b * 4) % 1 * 4); AnimPose(scale = 1 + .12 * k, bright = 1 + k * .8) }
        combo("glitch_bursts", "Glitch bursts") { b ->
            val n = floor(b * 40)
            // The progress is cut into 40 buckets. Only buckets whose hash is above 0.7 glitch,
            // and the rest return a default AnimPose().
            if (hash01(n) > .7) AnimPose(dx = (hash01(n + 1) - .5) * 6, hue = (hash01(n + 2) - .5) * 60, split = 20.0) else AnimPose()
        }

        // An elastic pop uses the first quarter, rescaled to 0..1. After that comes a small ±3
        // percent oscillation.
        combo("pop_rest", "Pop and settle") { b -> val s = if (b < .25) ease("elasticOut", b / .25) else 1 + .03 * sin((b - .25) * PI * 4); AnimPose(scale = s) }

        // Loop entries get a u in [0, 1) from poseAt. Most use sw, whose one cycle per unit keeps
        // each repeat continuous.
        loop("pulse", "Pulse") { b -> AnimPose(scale = 1 + .06 * (sw(b) * .5 + .5)) }
        loop("sway", "Sway") { b -> AnimPose(rot = 6 * sw(b)) }
        loop("float", "Float") { b -> AnimPose(dy = 3 * sw(b)) }
        loop("shake", "Shake") { b -> val t = PI * b; AnimPose(dx = 1.6 * sin(t * 14), dy = 1.2 * cos(t * 11)) }
        loop("spin", "Spin") { b -> AnimPose(rot = 360 * b) }
        // The item dims to 0.35 for the first 0.06 of every quarter, which makes four flickers per
        // cycle.
        loop("flicker", "Flicker") { b -> AnimPose(opacity = if (b % 0.25 < 0.06) 0.35 else 1.0) }
        loop("zoom_breathe", "Breathe") { b -> AnimPose(scale = 1 + .12 * (.5 - cos(PI * b * 2) * .5)) }
        loop("bounce", "Bounce") { b ->
            val sy = if (b < .08 || b > .92) .92 else 1.0
            AnimPose(dy = -12 * abs(sin(PI * b)), sy = sy)
        }
        // Multiplying by 1 or 0 limits the jiggle to the first half of each cycle and holds
        // rotation at 0 for the second half.
        loop("jiggle", "Jiggle") { b -> AnimPose(rot = 4 * sin(b * PI * 8) * if (b < .5) 1 else 0) }
        loop("wiggle", "Wiggle") { b -> val t = PI * b; AnimPose(dx = 1.5 * sin(t * 6), rot = 5 * sin(t * 6)) }
        loop("swing", "Swing") { b -> AnimPose(rot = 10 * sw(b), py = -50.0) }

        // One beat per cycle: a full pulse for b < 0.15 and a weaker 0.6 pulse for b in
        // 0.25..0.37, with scale up to 1.15.
        loop("heartbeat", "Heartbeat") { b ->
            val s = if (b < .15) sin(b / .15 * PI) else if (b > .25 && b < .37) sin((b - .25) / .12 * PI) * .6 else 0.0
            AnimPose(scale = 1 + .15 * s)
        }

        loop("glow", "Glow") { b -> AnimPose(bright = 1 + .35 * (sw(b) * .5 + .5)) }
        loop("wave", "Wave") { b -> AnimPose(dy = 4 * sw(b), rot = 3 * cos(PI * b * 2)) }
        loop("tilt_3d", "3D tilt") { b -> AnimPose(ry = 25 * sw(b)) }
        loop("flip", "Flip") { b -> AnimPose(ry = 360 * ease("cubicInOut", b)) }
        loop("rubber", "Rubber") { b -> val s = .12 * sw(b, 2.0); AnimPose(sx = 1 + s, sy = 1 - s) }
        loop("blink", "Blink") { b -> AnimPose(opacity = if (b < .5) 1.0 else 0.0) }
        loop("rgb", "Colour split") { b -> AnimPose(split = 10 * (sw(b) * .5 + .5)) }
        // The scale bump and fast rotation run only in the first 40 percent. The rest of the cycle
        // returns a default AnimPose().
        loop("tada", "Tada") { b ->
            if (b < .4) AnimPose(scale = 1 + .12 * sin(b / .4 * PI), rot = 5 * sin(PI * b * 10)) else AnimPose()
        }

        loop("drift", "Drift") { b -> val t = PI * b; AnimPose(dx = 3 * sin(t * 2), dy = 2 * sin(t * 4)) }
        loop("pendulum", "Pendulum") { b -> AnimPose(rot = 14 * sw(b), py = -50.0) }
    }

    // MARK: - lookups

    fun name(kind: String, id: String): String? = when (kind) {
        "in" -> inBy[id]; "out" -> outBy[id]; "combo" -> comboBy[id]; else -> loopBy[id]
    }?.name

    /**
     * Net transform for one item at time t (ms). Combo and loop cycle over their
     * own periods; in/out play at the start and end of the item.
     */
    fun poseAt(item: ItemAnimations?, t: Double, durationMs: Double): AnimPose {
        // A missing item animates nothing.
        if (item == null) return AnimPose.REST
        // Active entries are merged onto this pose in the order combo, loop, in, out.
        var pose = AnimPose.REST
        // Combo period: its own length when positive, else the whole item.
        item.combo?.let { c ->
            val per = c.ms?.takeIf { it > 0 }?.toDouble() ?: max(1.0, durationMs)
            // The double modulo wraps any t, including negative t, into [0, per). For example, t =
            // −300 and per = 1000 give −300, then 700, then u = 0.7.
            val u = ((t % per) + per) % per / per
            // An id missing from comboBy is skipped silently, leaving the pose as it was.
            comboBy[c.id]?.let { pose = pose.merge(it.at(clamp(u, 0.0, 1.0))) }
        }
        item.loop?.let { l ->
            val per = max(200.0, (l.ms ?: 1200L).toDouble())
            val u = ((t % per) + per) % per / per
            loopBy[l.id]?.let { pose = pose.merge(it.at(u)) }
        }
        // An in or out entry with no length counts as 500 ms. An absent entry counts as 0, so it
        // takes no share of the duration.
        val inNat = if (item.inA != null) item.inA.ms?.toDouble() ?: 500.0 else 0.0
        val outNat = if (item.outA != null) item.outA.ms?.toDouble() ?: 500.0 else 0.0
        val natural = inNat + outNat
        // Compress proportionally when in+out exceed the displayed duration.
        val compress = if (natural > durationMs && durationMs > 0) durationMs / natural else 1.0
        // Both windows shrink by the same factor. For example, 600 + 600 against 800 ms gives
        // compress = 0.667, so each window is 400 ms and the in window ends exactly where the out
        // window starts.
        val inDur = inNat * compress
        val outDur = outNat * compress
        // The in entry plays only while t is below its window. max(1.0, inDur) avoids dividing by
        // zero when the window has no length.
        if (item.inA != null && t < inDur)
            inBy[item.inA.id]?.let { pose = pose.merge(it.at(clamp(t / max(1.0, inDur), 0.0, 1.0))) }
        item.outA?.let { o ->
            val os = durationMs - outDur
            if (t > os)
                // Past durationMs the progress clamps to 1, so the final exit pose is held.
                outBy[o.id]?.let { pose = pose.merge(it.at(clamp((t - os) / max(1.0, outDur), 0.0, 1.0))) }
        }
        // Outside the in and out windows, the result carries only the combo and loop
        // contributions.
        return pose
    }
}
