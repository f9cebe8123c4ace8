/*
 * Assigns each emoji slug one of twelve motion kinds and computes that emoji's pose as a pure
 * function of elapsed milliseconds. KINDS groups slugs by kind, OF inverts it once at
 * initialization, and of() looks a slug up. pose() turns elapsed time into clamped progress
 * ratios, shapes them with the easing helpers, and scales offsets by spanX and spanY. Nothing
 * changes after initialization, so pose() can be called for any frame in any order.
 */
package com.rentaro.render.captions.engine

import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin

/** Nimbu emoji motion. */
object NimbuMotion {

    /** A per-emoji visual pose. */
    class Pose(
        val dx: Double, val dy: Double, val rot: Double, val sc: Double,
        val op: Double, val glow: Double, val clip: Double, val rise: Double?,
    )

    enum class Kind { FLY, RISE, SINK, DROP, IGNITE, SHAKE, SPIN, BEAT, DRAW, DRIVE, GROW, POP }

    private val KINDS = mapOf(
        Kind.FLY to listOf("rocket","airplane","envelope","money-with-wings","link","airplane-departure","mobile-phone-with-arrow","outbox-tray","dove","shooting-star","satellite","helicopter","kite","bird","pilot"),
        Kind.RISE to listOf("chart-increasing","bar-chart","trophy","flexed-biceps","thumbs-up","sunrise","hundred-points","crown","graduation-cap","busts-in-silhouette","person-lifting-weights","sports-medal","up-arrow","person-climbing","thermometer","astronaut"),
        Kind.SINK to listOf("chart-decreasing","thumbs-down","droplet","crying-face","broken-heart","cloud","cloud-with-rain","snowflake","sun-behind-rain-cloud","sunset","fog","ghost"),
        Kind.DROP to listOf("coin","money-bag","dollar-banknote","dollar","indian-rupee","gem-stone","package","wrapped-gift","shopping-bags","shopping-cart","pill","pizza","ticket","credit-card","receipt","key","egg","candy","red-apple","glass-of-milk","cooked-rice","flatbread","pot-of-food","hamburger","green-salad","broccoli","fork-and-knife-with-plate","drop-of-blood","lotion-bottle","label","round-pushpin","hook","chess-pawn","puzzle-piece","wastebasket","inbox-tray","ballot-box-with-ballot","passport-control","t-shirt","birthday-cake","smiling-face-with-sunglasses","atm-sign","nail-polish","handbag","running-shoe","baby-bottle","teddy-bear","backpack","coconut","lemon","mango","ice-cream","chocolate-bar","cup-with-straw","bowl-with-spoon","curry-rice","steaming-bowl","stuffed-flatbread","dumpling","french-fries","sandwich","cookie","butter","honey-pot","peanuts","cheese-wedge","carrot","banana","soap","chair","bookmark","identification-card","euro-banknote","adhesive-bandage","sari"),
        Kind.IGNITE to listOf("light-bulb","zap","sun","star","fire","brain","exploding-head","party-popper","diya-lamp","fireworks","sparkles","magic-wand","electric-plug","battery","crystal-ball","satellite-antenna","ring","wireless","candle","firecracker","collision","om","milky-way","hot-pepper","nazar-amulet","peacock"),
        Kind.SHAKE to listOf("alarm-clock","bell","stopwatch","hourglass-not-done","mobile-phone","warning","red-exclamation-mark","prohibited","cross-mark","angry-face","megaphone","loudspeaker","telephone-receiver","bellhop-bell","face-with-thermometer","police-officer","balance-scale","hammer-and-wrench","scissors","broom","test-tube","crossed-swords","beer-mug","salt","toothbrush","guitar","microbe","cloud-with-lightning","boxing-glove","computer-mouse","mechanic","judge","ambulance"),
        Kind.SPIN to listOf("gear","globe-showing-asia-australia","world-map","magnifying-glass-tilted-left","globe-with-meridians","compass","repeat-button","four-leaf-clover","newspaper","soccer-ball","cricket-game","game-die","tornado","prayer-beads","ringed-planet","dna","ferris-wheel","currency-exchange","joystick"),
        Kind.BEAT to listOf("red-heart","smiling-face-with-heart-eyes","people-hugging","handshake","clapping-hands","two-hearts","anatomical-heart","folded-hands","child","dog-face","cat-face","lungs","person-in-lotus-position","magnet","woman-dancing","singer","pregnant-woman","smiling-face-with-smiling-eyes","money-mouth-face"),
        Kind.DRAW to listOf("check-mark-button","memo","clipboard","pushpin","spiral-calendar","calendar","writing-hand","pencil","page-facing-up","page-with-curl","scroll","open-book","spiral-notepad","fountain-pen","triangular-ruler","tear-off-calendar","artist-palette","framed-picture","film-frames","footprints","rainbow","notebook","artist","copyright","person-getting-haircut"),
        Kind.DRIVE to listOf("automobile","taxi","auto-rickshaw","motorcycle","motor-scooter","bicycle","delivery-truck","train","metro","ship","person-running","person-walking","person-swimming","luggage","water-wave","racing-car","bus","tractor","farmer","elephant","cow","fish","snake"),
        Kind.GROW to listOf("seedling","potted-plant","deciduous-tree","building-construction","cityscape","house","house-with-garden","hut","national-park","snow-capped-mountain","office-building","classical-building","school","hotel","department-store","convenience-store","factory","hindu-temple","mosque","church","place-of-worship","bank","hospital","lotus","castle","desert","desert-island","camping","stadium","sheaf-of-rice","ear-of-corn"),
    )

    /**
     * Built once from KINDS; a slug listed under two kinds keeps the kind put last, because the
     * map built by mapOf iterates in declaration order.
     */
    private val OF: Map<String, Kind> = HashMap<String, Kind>().apply {
        for ((k, arr) in KINDS) for (s in arr) put(s, k)
    }

    /**
     * A slug absent from every list, including an empty one, animates as POP.
     */
    fun of(slug: String): Kind = OF[slug] ?: Kind.POP

    // Remainder with truncated division, like JavaScript's %.
    private fun jsMod(a: Double, b: Double): Double { val d = a / b; return a - b * (if (d < 0) ceil(d) else floor(d)) }

    /**
     * Every progress ratio passes through this, so negative elapsed time gives 0 and times past a
     * duration hold at 1.
     */
    fun clamp01(x: Double) = if (x < 0) 0.0 else if (x > 1) 1.0 else x
    /**
     * Quadratic ease: easeOut(0.5) = 0.75.
     */
    fun easeOut(x: Double) = 1 - (1 - x) * (1 - x)
    /**
     * Cubic ease: easeOut3(0.5) = 0.875.
     */
    fun easeOut3(x: Double) = 1 - (1 - x).pow(3)
    /**
     * Gives 0 at x=0 and 1 at x=1 but overshoots in between; with k=1.7 at x=0.8 it gives about
     * 1.046. That is why callers cap scale or tilt with min(1.0, …).
     */
    fun easeOutBack(x: Double, k: Double = 1.7): Double { val y = x - 1; return 1 + (k + 1) * y.pow(3) + k * y.pow(2) }
    /**
     * Four parabolas meeting at x = 1/d, 2/d and 2.5/d, each touching 1 at its ends; they dip to
     * 0.75, 0.9375 and 0.984375, so each rebound is smaller. At x=1 it ends exactly at 1.
     */
    fun easeOutBounce(x0: Double): Double {
        val n = 7.5625; val d = 2.75; var x = x0
        return when {
            x < 1 / d -> n * x * x
            x < 2 / d -> { x -= 1.5 / d; n * x * x + 0.75 }
            x < 2.5 / d -> { x -= 2.25 / d; n * x * x + 0.9375 }
            else -> { x -= 2.625 / d; n * x * x + 0.984375 }
        }
    }

    /** Pure transform for one emoji at elapsed ms into its segment. */
    fun pose(kind: Kind, elapsed: Double, spanX: Double, spanY: Double): Pose {
        // Shared 480 ms progress, used by FLY, RISE, SINK and IGNITE's scale; the other kinds use
        // their own durations.
        val p = clamp01(elapsed / 480.0)
        // Fade-in over 90 ms: at 45 ms opacity is 0.5.
        val fast = clamp01(elapsed / 90.0)
        return when (kind) {
            // Flies along a quadratic Bezier curve from (0.24·spanX, 0.24·spanY) through the
            // control point (cx, cy) to the resting origin.
            Kind.FLY -> {
                val s = easeOut(p)
                val mx0 = spanX * 0.24; val my0 = spanY * 0.24
                val cx = spanX * 0.30; val cy = -spanY * 0.04
                val x = (1 - s) * (1 - s) * mx0 + 2 * (1 - s) * s * cx
                val y = (1 - s) * (1 - s) * my0 + 2 * (1 - s) * s * cy
                // Derivative of the Bezier curve at s, used to point the emoji along its path.
                val tx = 2 * (1 - s) * (cx - mx0) + 2 * s * (0 - cx) // tangent of the flight path
                val ty = 2 * (1 - s) * (cy - my0) + 2 * s * (0 - cy)
                val tang = atan2(ty, tx) * 180 / PI + 180
                // Adding 540 keeps the remainder's input positive, so the result wraps into [-180,
                // 180). The bank fades as (1 - s) reaches 0 on landing.
                val bank = ((jsMod(tang + 540, 360.0) - 180) * (1 - s)) * 0.6
                // Scale grows from 0.6 to 1.
                Pose(x, y, bank, 0.6 + 0.4 * s, fast, 1.0, 1.0, null)
            }
            Kind.RISE -> {
                // Starts 0.1·spanY from rest and overshoots before settling; min keeps scale from
                // exceeding 1. Glow fades from 1.6 to 1 over 480 ms.
                val liftBack = easeOutBack(p, 1.4)
                Pose(0.0, (1 - liftBack) * 0.1 * spanY, 0.0, 0.85 + 0.15 * min(1.0, liftBack),
                     fast, 1.0 + 0.6 * (1 - p), 1.0, null)
            }
            // Starts at -0.06·spanY and tilted 10°; both decay cubically to rest.
            Kind.SINK -> { val ease = easeOut3(p); val inv = 1 - ease
                Pose(0.0, -0.06 * inv * spanY, 10.0 * inv, 1.0, fast, 1.0, 1.0, null) }
            Kind.DROP -> {
                // Bounce runs over 560 ms; offset and -12° tilt reach zero at each bounce peak.
                val t = clamp01(elapsed / 560.0)
                val b = easeOutBounce(t)
                Pose(0.0, -0.14 * (1 - b) * spanY, -12.0 * (1 - b), 1.0, fast, 1.0, 1.0, null)
            }
            Kind.IGNITE -> {
                // Opacity climbs only to 0.4 in the first 140 ms, then t takes it from 0.4 to 1
                // over the next 120 ms.
                val t = clamp01((elapsed - 140) / 120.0)
                // The easeOut factor stays 1 until 260 ms, so glow ramps up with t and then fades
                // out by 620 ms. At 200 ms, t = 0.5 and glow = 1.8.
                val glowK = if (elapsed < 140) 0.0 else (1 - easeOut(clamp01((elapsed - 260) / 360.0))) * 1.6 * t
                // Scale settles from 0.86 to 1 with a strong overshoot (k = 2).
                val sc = 0.86 + 0.14 * easeOutBack(p, 2.0)
                Pose(0.0, 0.0, 0.0, sc, if (elapsed < 140) fast * 0.4 else t * 0.6 + 0.4,
                     1.0 + glowK, 1.0, null)
            }
            Kind.SHAKE -> {
                // Scale rises from 0.5 to 1 in 220 ms.
                val attack = easeOutBack(clamp01(elapsed / 220.0), 2.0)
                // After the attack, a sine wobble of up to 14° decays with a 260 ms time constant;
                // at 480 ms the envelope is about 5.2°.
                val rumble = if (elapsed > 220) 14.0 * sin((elapsed - 220) * 0.055) * exp(-(elapsed - 220) / 260.0) else 0.0
                Pose(0.0, 0.0, rumble, 0.5 + 0.5 * attack, fast, 1.0, 1.0, null)
            }
            Kind.SPIN -> {
                // Unwinds from -220° to 0 over 560 ms while scale grows from 0.5 to 1.
                val g = easeOut3(clamp01(elapsed / 560.0))
                Pose(0.0, 0.0, -220.0 * (1 - g), 0.5 + 0.5 * g, fast, 1.0, 1.0, null)
            }
            Kind.BEAT -> {
                // Scale attacks from 0.4 to 1 within 260 ms.
                val attack = easeOutBack(clamp01(elapsed / 260.0), 2.0)
                // Two Gaussian pulses centered at 420 ms and 600 ms. At 420 ms, scale is about
                // 1.16 and glow about 1.32.
                val beats = 0.16 * exp(-((elapsed - 420) / 60.0).pow(2)) + 0.10 * exp(-((elapsed - 600) / 60.0).pow(2))
                Pose(0.0, 0.0, 0.0, 0.4 + 0.6 * attack + beats, fast, 1.0 + 2.0 * beats, 1.0, null)
            }
            // Opaque within 40 ms; the clip reveals from 0 to 1 over 380 ms.
            Kind.DRAW -> Pose(0.0, 0.0, 0.0, 1.0, clamp01(elapsed / 40.0), 1.0, easeOut(clamp01(elapsed / 380.0)), null)
            Kind.DRIVE -> {
                // Slides in from 0.22·spanX; k = 1.1 lets dx pass slightly beyond rest before
                // settling.
                val back = easeOutBack(clamp01(elapsed / 520.0), 1.1)
                // A bounce made from |sin| at 0.006·spanY, fading to nothing by 520 ms.
                val wobble = kotlin.math.abs(sin(elapsed * 0.035)) * 0.006 * spanY * (1 - clamp01(elapsed / 520.0))
                // min keeps the -8° tilt from flipping sign during the overshoot.
                Pose((1 - back) * 0.22 * spanX, -wobble, -8.0 * (1 - min(1.0, back)), 1.0, fast, 1.0, 1.0, null)
            }
            // GROW is the only kind that sets rise, easing it from 0 to 1 over 460 ms.
            Kind.GROW -> { val g = easeOut3(clamp01(elapsed / 460.0))
                // A 6% scale bump centered at 420 ms; glow starts at 1.5 and decays to 1.
                val glowK = exp(-((elapsed - 420) / 90.0).pow(2)) * 0.06
                Pose(0.0, 0.0, 0.0, 1.0 + glowK, clamp01(elapsed / 60.0), 1.0 + (1 - g) * 0.5, 1.0, g) }
            Kind.POP -> {
                // Fallback kind: scale rises from 0.4 to 1 and a -18° tilt straightens over 320
                // ms.
                val back = easeOutBack(clamp01(elapsed / 320.0), 1.8)
                Pose(0.0, 0.0, -18.0 * (1 - min(1.0, back)), 0.4 + 0.6 * back, fast, 1.0, 1.0, null)
            }
        }
    }
}
