/*
 * Draws one caption frame for a kestrel look. drawKestrel calls drawInner and, if drawing throws,
 * logs the error and falls back to plainCaptions. drawInner reads the controls, finds the scene
 * live at t, lays it out with layScene and sceneAt's sway, then builds a list of Placed layers;
 * twoLayers assembles them under a root style carrying the caption's fade, entrance, exit and
 * transform. BigWord and Line turn a box plus a pose into DOM nodes: bigPose and smallPose give
 * entrance poses by age, wordSmear picks the big word's motion blur, and recolour, cssPaint, mix
 * and hex handle colour. visibleIds repeats the same scene lookup to list the word ids on screen.
 */
package com.rentaro.render.captions.looks.kestrel

import android.util.Log
import com.rentaro.render.captions.looks.contract.CleanWord
import com.rentaro.render.captions.looks.contract.DrawInput
import com.rentaro.render.captions.looks.contract.LookFrame
import com.rentaro.render.captions.looks.dom.Node
import com.rentaro.render.captions.looks.dom.css
import com.rentaro.render.captions.looks.dom.fixed
import com.rentaro.render.captions.looks.dom.h
import com.rentaro.render.captions.looks.dom.jsNumber
import com.rentaro.render.captions.looks.dom.plus
import com.rentaro.render.captions.looks.dom.toFixed
import com.rentaro.render.captions.looks.kit.BlurAwayOpts
import com.rentaro.render.captions.looks.kit.FollowShift
import com.rentaro.render.captions.looks.kit.Placed
import com.rentaro.render.captions.looks.kit.Pose
import com.rentaro.render.captions.looks.kit.REST
import com.rentaro.render.captions.looks.kit.TravelBlurOpts
import com.rentaro.render.captions.looks.kit.TravelPose
import com.rentaro.render.captions.looks.kit.WH
import com.rentaro.render.captions.looks.kit.WordOwn
import com.rentaro.render.captions.looks.kit.WordRow
import com.rentaro.render.captions.looks.kit.WordSpan
import com.rentaro.render.captions.looks.kit.XY
import com.rentaro.render.captions.looks.kit.arrival
import com.rentaro.render.captions.looks.kit.blurAwayAt
import com.rentaro.render.captions.looks.kit.cased
import com.rentaro.render.captions.looks.kit.clamp
import com.rentaro.render.captions.looks.kit.departure
import com.rentaro.render.captions.looks.kit.ease
import com.rentaro.render.captions.looks.kit.faceMetrics
import com.rentaro.render.captions.looks.kit.fontStack
import com.rentaro.render.captions.looks.kit.glowShadow
import com.rentaro.render.captions.looks.kit.gradientFill
import com.rentaro.render.captions.looks.kit.hashString
import com.rentaro.render.captions.looks.kit.idle
import com.rentaro.render.captions.looks.kit.plainCaptions
import com.rentaro.render.captions.looks.kit.readControls
import com.rentaro.render.captions.looks.kit.travelBlurAt
import com.rentaro.render.captions.looks.kit.twoLayers
import com.rentaro.render.captions.looks.kit.wordOwn
import java.util.Locale
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

// ─────────────────────────────────────────────────────────────────────────────
//  kestrel — one draw function for every plumage. The scene comes from
//  tellScenes/sceneAt, its geometry from layScene; this file turns both into
//  placed layers: the big word, the lead, the running tail line, the band,
//  the pre line, the flash, the photo and the sign.
// ─────────────────────────────────────────────────────────────────────────────

private const val WHITE_INK = ""

/**
 * Background of a word spoken under the "box" style when the controls give no spokenColor.
 */
private const val SPOKEN_BOX = ""

private const val BAND_IN_S = 0.16        // band wash: fade in (s)

private const val BAND_SOFT_EDGE = 0.16   // band wash: soft edge, share of its thickness

private const val BAND_OVERHANG = 0.10    // band wash: reach past each side (share of width)

private const val BAND_TYPE_S = 0.13      // band word: type-on (s)

private const val SMALL_IN_S = 0.35        // small in (s)

private const val SETTLE_EM = 0.75         // small settle: fall size (em)

private const val SETTLE_S = 0.45          // small settle: seat (s)

private const val SETTLE_FADE_S = 0.21     // small settle: fade in (s)

private const val BIG_IN_S = 0.30          // big in (s)

private const val IDLE_AMOUNT = 1.0        // idle amount

private const val PAINT_PAD_EM = 0.35      // paint block: pad (em)

private const val BIG_DROP_CAP = 0.45      // big drop: the fall size (cap)

private const val BIG_DROP_SCALE = 1.08    // big drop: settles from (settles at 1)

private const val SMALL_DROP_EM = 0.55     // small drop: the fall size (em)

private const val SMALL_FROM_SCALE = 0.78  // small drop: grows from (settles at 1)

private const val SMALL_FROM_DEG = -7.0    // small drop: turns from (deg)

private const val SMALL_FADE_SHARE = 0.30  // small in: its fade's share of its seat

private const val RISE_S = 0.33            // big rise: seat (s)

private const val RISE_FADE_S = 0.23       // big rise: fade in (s)

private const val SLIDE_EM = 0.40          // slide: either side (em)

private const val BIG_FADE_SHARE = 0.40    // big in: its fade's share of its seat

private const val GROW_FROM = 0.55         // big grow: small first (scale)

private const val GROW_BACK = 2.5          // big grow: overshoot of the back ease

private const val GROW_S = 0.42            // big grow: seat (s)

private const val SLAM_S = 0.17            // big slam: drop (s)

private const val SLAM_GIVE_S = 0.15       // big slam: the give (s)

private const val SLAM_GIVE = 0.03         // big slam: the give (scale)

private const val EXIT_BLUR_S = 0.08       // exit blur: starts this long before close at the latest (s)

private const val FLASH_S = 0.205          // flash: length (s)

private const val FLASH_PEAK = 0.72        // flash: opening opacity

private const val ZOOM_FROM = 1.6         // big zoom / slam: start scale

private const val ZOOM_S = 0.40           // big zoom (s)

private const val ZOOM_FADE_S = 0.13      // big zoom: fade in (s)

// photo: width as a share of the safe span, between these bounds
private const val PHOTO_W = 0.22

/**
 * Upper bound of the photo width as a share of the safe span; PHOTO_W is the lower bound, and
 * photoNode clamps its room-based width between the two.
 */
private const val PHOTO_W_MAX = 0.33

/**
 * Share of the free room beside the head that the photo tries to fill before that clamp.
 */
private const val PHOTO_ROOM_SHARE = 0.85

/**
 * Corner radius as a share of the photo's width.
 */
private const val PHOTO_RADIUS = 0.07

private const val PHOTO_TUCK = 0.25        // how far the photo tucks in toward the head (share of its width)

private const val PHOTO_DEG = 5.0          // the seat tilt (degrees)

private const val PHOTO_IN_S = 0.40        // landing (s)

/**
 * Steps must stay sorted by age, because flickerAt keeps the last step whose age has passed.
 * Before 0.03 s the word is hidden, and from 0.255 s on it stays fully opaque.
 */
private val FLICKER = listOf(0.03 to 1.0, 0.07 to 0.0, 0.13 to 1.0, 0.16 to 0.4, 0.2 to 1.0, 0.225 to 0.4, 0.255 to 1.0)  // big flicker: (age s, opacity) steps

/**
 * hex() reads only group 1 of this match, as one six-digit hex number.
 */
private val HEX6 = Regex("", RegexOption.IGNORE_CASE)

/**
 * countTo reads three groups from this match: the text before the number, the number itself, and
 * the text after it.
 */
private val COUNT_RE = Regex("")

/**
 * countTo replaces its matches in the leading digits with a comma, and joins the last three digits
 * on separately.
 */
private val GROUP2_RE = Regex("")

// jsRound — JavaScript Math.round: floor(x + 0.5) (half-up).
private fun jsRound(x: Double): Double = Math.floor(x + 0.5)

/**
 * Truthiness for an optional number: null, zero and NaN are all false, so a zero travel or exit
 * spec switches that blur off.
 */
private fun truthy(d: Double?): Boolean = d != null && d != 0.0 && !d.isNaN()

// [...s] — split by code point, astral pairs kept whole.
private fun codePoints(s: String): List<String> {
    // The UTF-16 length is an upper bound on the number of code points, so the list never needs to
    // grow.
    val out = ArrayList<String>(s.length)
    var i = 0
    // charCount is 2 for a supplementary code point, so a surrogate pair stays one entry. A
    // supplementary character followed by "a" (three chars) yields two entries.
    while (i < s.length) { val cp = s.codePointAt(i); val n = Character.charCount(cp); out.add(s.substring(i, i + n)); i += n }
    return out
}

// rgba(hex, a) — one 6-digit color at any alpha.
private fun rgba(c: String, a: Double): String { val (r, g, b) = hex(c); return "rgba($r,$g,$b,${jsNumber(a)})" }

// hardEdge(color, px) — a flat outline: 8 offset text-shadows around the glyphs.
private fun hardEdge(color: String, px: Double): String {
    // The radius never drops below 1 px, so a zero or negative edge still draws a one-pixel
    // outline.
    val r = max(1.0, px)
    val dirs = mutableListOf<String>()
    // Eight directions 45° apart: i = 2 gives angle π/2 and the offset (0, r).
    for (i in 0 until 8) { val a = i * PI / 4.0; dirs.add("${(cos(a) * r).toFixed(2)}${(sin(a) * r).toFixed(2)}$color") }
    return dirs.joinToString(", ")
}

// poseCss(pose) — the transform, origin and opacity for a Pose.
private fun poseCss(p: Pose, origin: String = "center bottom"): Map<String, Any?> = css(
    "transform" to "translate(${p.x.toFixed(2)}${p.y.toFixed(2)}px) rotate(${p.rotate.toFixed(3)}deg) scale(${p.scale.toFixed(4)})",
    "transformOrigin" to origin, "opacity" to clamp(p.opacity).fixed(4),
)

// ─── the blur layer ─────────────────────────────────────────────────────────

// wordSmear — the big word's motion blur: `travel` while it moves (optionally
// only for `travelFor`), `settle` right after it lands, `exit` before the scene
// closes; the strongest sigma wins. Empty without a blur spec, at amount 0 or
// on lite. `amount` is the blur knob, kept in [0, 2]; non-finite falls back to 1.
private fun wordSmear(
    p: Plumage, amount: Double, input: DrawInput, t: Double, scene: Scene,
    start: Double, speed: Double, b: BigBox, poseAtAge: (Double) -> Pose,
): WordSmearResult {
    // Result with no style and no defs, returned whenever the blur is off.
    val empty = WordSmearResult(emptyMap(), null)
    val blur = p.blur
    // The knob is clamped: 3.5 becomes 2, and −1 becomes 0, which returns empty below. NaN and
    // infinity become 1.
    val k = if (amount.isFinite()) max(0.0, min(2.0, amount)) else 1.0
    if (blur == null || k <= 0.0 || input.lite) return empty
    val vw = input.frame.width
    // The box the blur helpers are told about is the word's width plus 1.2 em, by 1.6 em tall,
    // with the baseline 1.15 em from its top. These are the same boxW, boxH and filterPad that
    // BigWord builds.
    val wWord = b.w + b.px * 1.2; val hWord = b.px * 1.6
    val cxWord = wWord / 2.0; val baseOffset = b.px * 1.15
    var style: Map<String, Any?> = emptyMap(); var defs: Node? = null
    // Holds the strongest sigma chosen so far. Each later source replaces the style and defs only
    // when its sigma is strictly larger.
    var trailSigma: Double
    val travel = blur.travel
    val travelFor = blur.travelFor
    // travelFor limits the trail to that many seconds of entrance age. Age is scaled by speed, so
    // at speed 2 a limit of 0.2 ends the trail 0.1 s after start.
    if (truthy(travel) && (travelFor == null || (t - start) * speed <= travelFor)) {
        // Hands travelBlurAt a sampler from absolute time to pose, going through the same age
        // mapping as the word's own entrance.
        val trail = travelBlurAt({ at: Double ->
            val pp = poseAtAge((at - start) * speed)
            TravelPose(pp.x, pp.y, pp.scale, pp.rotate)
        }, t, TravelBlurOpts(input.frame.fps, WH(wWord, hWord), XY(cxWord, baseOffset), travel, lite = input.lite, amount = k))
        trailSigma = max(trail.sigma.x, trail.sigma.y)
        // A trail without an id counts as no blur: its sigma is reset to 0, so it cannot outrank
        // the settle or exit blurs.
        if (trail.id != null && trailSigma > 0.0) { style = trail.style; defs = trail.defs } else trailSigma = 0.0
    } else {
        trailSigma = 0.0
    }
    val settle = blur.settle
    if (settle != null) {
        // The settle window ends settle.seconds after start, shortened by speed. Speed is floored
        // at 0.05, so a zero speed gives a finite window 20 times as long.
        val e = start + settle.seconds / max(0.05, speed)
        if (t >= start && t <= e) {
            val emBox = settle.ofWidth * vw
            // The time passed in is mirrored, start + e − t. At t = start the call sees e, and at
            // t = e it sees start, so the blur runs backward across the window.
            val arr = blurAwayAt(start + e - t, BlurAwayOpts(start, e, emBox, size = WH(wWord, hWord), lite = input.lite, amount = k))
            if (arr.id != null && arr.sigma > trailSigma) { style = arr.style; defs = arr.defs; trailSigma = arr.sigma }
        }
    }
    val exit = blur.exit
    if (truthy(exit)) {
        // The exit window opens EXIT_BLUR_S before close but never before leave. Leave 3.0 and
        // close 3.5 give 3.42; leave 3.45 keeps 3.45.
        val e0 = max(scene.leave, scene.close - EXIT_BLUR_S)
        // truthy has already ruled out null here, and the width is a share of the frame width,
        // like settle's.
        val grown = blurAwayAt(t, BlurAwayOpts(e0, scene.close, exit!! * vw, size = WH(wWord, hWord), lite = input.lite, amount = k))
        if (grown.id != null && grown.sigma > trailSigma) { style = grown.style; defs = grown.defs; trailSigma = grown.sigma }
    }
    return WordSmearResult(style, defs)
}

// ─── transforms that must compose ───────────────────────────────────────────
private fun stretched(style: Map<String, Any?>, sx: Double): Map<String, Any?> {
    // Appends a horizontal-only scale after the pose's own transform so both apply in order. A
    // style with no transform, or an sx of exactly 1, comes back unchanged.
    val t = style["transform"]
    if (sx == 1.0) return style
    if (t == null || t == "") return style
    return style + css("transform" to "$t scale(${sx.toFixed(4)}, 1)")
}

// ─── the big word: pose at an age ───────────────────────────────────────────

// `from` overrides the starting scale of grow, slam and zoom.
private fun bigPose(kind: String, a: Double, b: BigBox, from: Double? = null): Pose {
    // Before the entrance starts (negative age), every kind is fully transparent at rest.
    if (a < 0.0) return REST.copy(opacity = 0.0)
    // Shared progress: u reaches 1 at BIG_IN_S (0.30 s), and fade reaches 1 at 40% of that, 0.12
    // s.
    val u = clamp(a / BIG_IN_S)
    val e = ease.outCubic(u)
    val fade = clamp(u / BIG_FADE_SHARE)
    when (kind) {
        "grow" -> {
            // The scale runs from the start scale to 1 along a back ease with overshoot 2.5 over
            // GROW_S. With the default start of 0.55, the scale is 0.55 + 0.45·ease, which passes
            // 1 while the ease overshoots. The opacity is fully in after 0.13 s.
            val g = (from ?: GROW_FROM) + (1.0 - (from ?: GROW_FROM)) * ease.outBack(GROW_BACK)(clamp(a / GROW_S))
            return Pose(0.0, 0.0, g, 0.0, clamp(a / 0.13))
        }
        "slam" -> {
            val peak = from ?: ZOOM_FROM
            val land = clamp(a / SLAM_S)
            // After the landing, a half sine dips the scale by up to SLAM_GIVE: at age 0.17 +
            // 0.075 s it is 0.03 below 1, and it is back to 1 at 0.32 s.
            val give = if (a > SLAM_S) sin(clamp((a - SLAM_S) / SLAM_GIVE_S) * PI) * SLAM_GIVE else 0.0
            // The landing is quadratic from peak to 1. At age 0.085 s land is 0.5, so with peak
            // 1.6 the scale is 1.6 − 0.6·0.25 = 1.45.
            return Pose(0.0, 0.0, peak - (peak - 1.0) * land * land - give, 0.0, clamp(a / 0.13))
        }
        "slideL" -> return Pose(-SLIDE_EM * b.px * (1.0 - ease.outExpo(u)), 0.0, 1.0, 0.0, fade)
        "slideR" -> return Pose(SLIDE_EM * b.px * (1.0 - ease.outExpo(u)), 0.0, 1.0, 0.0, fade)
        "rise" -> {
            val ru = clamp(a / RISE_S)
            // The word starts BIG_DROP_CAP caps below its seat (positive y is down in CSS) and
            // rises to it over RISE_S with a sine ease.
            return Pose(0.0, BIG_DROP_CAP * b.cap * (1.0 - ease.inOutSine(ru)), 1.0, 0.0, clamp(a / RISE_FADE_S))
        }
        "drop" -> {
            // The word falls from BIG_DROP_CAP caps above its seat while shrinking from 1.08 to 1
            // on the shared cubic ease.
            return Pose(0.0, -BIG_DROP_CAP * b.cap * (1.0 - e), BIG_DROP_SCALE - (BIG_DROP_SCALE - 1.0) * e, 0.0, fade)
        }
        "flicker" -> return REST.copy(opacity = flickerAt(a))
        "zoom" -> {
            val peak = from ?: ZOOM_FROM
            val inv = 1.0 - clamp(a / ZOOM_S)
            // The squared remainder eases the approach. Halfway through ZOOM_S, inv is 0.5 and the
            // scale is peak − (peak − 1)·0.75, which is 1.15 with peak 1.6.
            return Pose(0.0, 0.0, peak - (peak - 1.0) * (1.0 - inv * inv), 0.0, clamp(a / ZOOM_FADE_S))
        }
        "spread", "type", "count" -> return REST.copy(opacity = fade)
        else -> throw IllegalArgumentException("unknown big entrance $kind")
    }
}

/**
 * Returns the opacity of the last step whose age has passed, or 0 before the first. At age 0.14 it
 * is 1.0, from the 0.13 step.
 */
private fun flickerAt(a: Double): Double { var o = 0.0; for ((at, v) in FLICKER) if (a >= at) o = v; return o }

// ─── the small words: a pose at age ─────────────────────────────────────────
// Kinds not handled here fall through to the kit's arrival, scaled to px.
private fun smallPose(kind: String, a: Double, px: Double): Pose {
    // Hidden before its start, like bigPose.
    if (a < 0.0) return REST.copy(opacity = 0.0)
    // u reaches 1 at SMALL_IN_S (0.35 s), and fade reaches 1 at 30% of that, 0.105 s.
    val u = clamp(a / SMALL_IN_S); val e = ease.outCubic(u); val fade = clamp(u / SMALL_FADE_SHARE)
    when (kind) {
        "settle" -> return Pose(0.0, -SETTLE_EM * px * (1.0 - ease.inOutSine(a / SETTLE_S)), 1.0, 0.0, clamp(a / SETTLE_FADE_S))
        "drop" -> {
            // The word drops from 0.55 em above its seat, growing from 0.78 to 1 and turning from
            // −7° to level as the cubic ease completes.
            return Pose(0.0, -SMALL_DROP_EM * px * (1.0 - e), SMALL_FROM_SCALE + (1.0 - SMALL_FROM_SCALE) * e, SMALL_FROM_DEG * (1.0 - e), fade)
        }
        "fade" -> return REST.copy(opacity = e)
        "rise" -> return Pose(0.0, SMALL_DROP_EM * px * (1.0 - e), 1.0, 0.0, fade)
        "slide" -> return Pose(-SLIDE_EM * px * (1.0 - e), 0.0, 1.0, 0.0, fade)
    }
    // Any other kind goes to the kit's arrival with the same progress; its x and y offsets are
    // multiplied by px, while scale, rotation and opacity pass through.
    val p = arrival(kind, u)
    return Pose(p.x * px, p.y * px, p.scale, p.rotate, p.opacity)
}

// ─── colour helpers ─────────────────────────────────────────────────────────

// mix(a, b, k) — a blended toward b by k, per channel.
private fun mix(a: String, b: String, k: Double): String {
    // Each channel moves k of the way from a to b, is rounded half up and clamped to 0–255, then
    // written as two hex digits. Channel 0 moving toward 255 at k = 0.3 gives 76.5, rounded to 77,
    // written 4d.
    val pa = hex(a); val pb = hex(b)
    return "#" + pa.mapIndexed { i, v -> jsRound(v + (pb[i] - v) * k) }
        .joinToString("") { clamp(it, 0.0, 255.0).toInt().toString(16).padStart(2, '0') }
}

private fun hex(c: String): List<Int> {
    // A colour without a match falls back to white.
    val m = HEX6.find(c.trim()) ?: return listOf(255, 255, 255)
    // The six digits are read as one integer and split into r, g and b by shifts: 0x12ab34 gives
    // 18, 171 and 52.
    val v = m.groupValues[1].toInt(16)
    return listOf((v shr 16) and 0xff, (v shr 8) and 0xff, v and 0xff)
}

// recolour(paint, accent, own) — the darkest stop takes the accent, the others
// a lighter mix of it; unchanged without an accent or when it is the plumage's own.
private fun recolour(paint: Paint?, accent: String?, own: String): Paint? {
    // Matching against the plumage's own accent ignores case, so an accent that differs from it
    // only by case leaves the paint unchanged.
    if (paint == null || accent == null || accent == "" || accent.lowercase() == own.lowercase()) return paint
    // Brightness is the plain sum of r, g and b, so colours that fail to parse count as white, the
    // brightest.
    val bright = { c: String -> hex(c).sum() }
    var darkest = 0
    // On a tie the first stop keeps the role, since only a strictly darker stop replaces it.
    for (i in paint.stops.indices) if (bright(paint.stops[i].second) < bright(paint.stops[darkest].second)) darkest = i
    // Every other stop gets the same 30% mix of the accent toward WHITE_INK. Stop offsets are
    // kept.
    val stops = paint.stops.mapIndexed { i, s -> s.first to (if (i == darkest) accent else mix(accent, WHITE_INK, 0.3)) }
    return paint.copy(stops = stops)
}

// The paint as a CSS linear-gradient; a vertical paint is remapped onto the face's glyph band.
private fun cssPaint(p: Paint, face: KFace): String {
    // collapsed means start and end share x, so the paint runs vertically. flat means they share
    // y, so it runs horizontally.
    val collapsed = p.from.first == p.to.first; val flat = p.from.second == p.to.second
    val vert = vertOf(face)
    val size = vert.asc + vert.desc; val base = (1.0 - size) / 2.0
    // For a vertical paint, each stop offset is mapped into the face's ascent-plus-descent band,
    // flipped when the paint runs upward, then divided by 1.7. Other paints keep their offsets.
    val remap = { u: Double -> if (collapsed) (base + 0.35 + (if (p.to.second >= p.from.second) u else 1.0 - u) * size) / 1.7 else u }
    // Vertical paints draw at 180°, and horizontal ones at 90° or 270° by direction. Otherwise
    // atan2 of dx and −dy gives the CSS angle: from (0,1) to (1,0) gives 45°.
    val angle = if (collapsed) 180.0 else if (flat) (if (p.to.first >= p.from.first) 90.0 else 270.0)
        else atan2(p.to.first - p.from.first, p.from.second - p.to.second) * 180.0 / PI
    return "linear-gradient(${angle.toFixed(1)}${p.stops.joinToString(", ") { "${it.second} ${(remap(it.first) * 100.0).toFixed(2)}%" }})"
}

// A horizontal reveal from the centre: an inset clip over the word's block.
private fun revealClip(reveal: Double): String { val x = (50.0 * (1.0 - reveal)).toFixed(2); return "inset(-50% ${x}% -50% ${x}%)" }

// ─── the big word ───────────────────────────────────────────────────────────
// SVG text carries the stroke, side and halo layers; an HTML word span over it
// carries the fill. The block is placed and posed with CSS.
private fun BigWord(
    id: String, text: String, b: BigBox, fill: Paint?, stroke: Paint?,
    pose: Pose, idlePx: Pose, lite: Boolean = false, glow: BigHalo? = null, reveal: Double? = null,
    typed: Int? = null, word: CleanWord, own: WordOwn,
    family: String? = null, blur: Map<String, Any?>? = null,
): Node {
    // Typing counts code points, so a surrogate pair is never split.
    val glyphs = codePoints(text)
    var n = glyphs.size
    if (typed != null) n = min(n, typed)
    // When only part is typed, the SVG text keeps every glyph but gives the untyped tail zero fill
    // and stroke opacity. The stroke and side layers therefore keep the width of the full word.
    val content: List<Any> = if (n >= glyphs.size) listOf(text) else listOf(
        h("tspan", null, glyphs.subList(0, n).joinToString("")),
        h("tspan", null, glyphs.subList(n, glyphs.size).joinToString(""), attrs = mapOf("fillOpacity" to 0, "strokeOpacity" to 0)),
    )
    // No clip once the reveal has reached 1, or when no reveal is given.
    val clip = if (reveal != null && reveal < 1.0) revealClip(reveal) else null
    val treat = b.treat
    val fam = family ?: treat.face.family
    val edge = b.px * 0.6
    // The SVG box is the word plus 0.6 em on each side, 1.6 em tall, with the baseline filterPad
    // (1.15 em) below its top so halos and blurs have room above.
    val boxW = b.w + edge * 2.0; val boxH = b.px * 1.6; val filterPad = b.px * 1.15
    val midX = boxW / 2.0
    // The block's top sits filterPad above the box baseline, so the SVG baseline lands on b.base.
    val boxLeft = b.cx - midX; val svgTop = b.base - filterPad
    // A one-stop paint becomes its plain colour, several stops refer by id to a gradient in this
    // block's defs, and null gives no paint.
    val refOf = { paint: Paint?, key: String ->
        when {
            paint == null -> null
            paint.stops.size == 1 -> paint.stops[0].second
            else -> "url(#$id-$key)"
        }
    }
    // only a multi-stop stroke needs a gradient in defs
    val topPaint = if (stroke != null && stroke.stops.size > 1) stroke else null
    val textAttrs = mapOf(
        "" to midX, "" to filterPad, "textAnchor" to "middle",
        "fontFamily" to fontStack(fam), "fontSize" to b.px,
    )
    val textStyle = css("letterSpacing" to jsNumber(treat.trackingEm) + "")
    // The treatment's own halo wins over the one built from the glow control.
    val halo = treat.halo ?: glow
    // the extruded side: one offset copy per pixel of depth, farthest first
    val sideLayers = ArrayList<Node>()
    val side = treat.side
    if (side != null && !lite) {
        // Depth is in whole pixels, at least 1: depthEm 0.05 at 80 px gives 4 copies, each offset
        // one pixel further along the side angle.
        val depth = max(1.0, jsRound(side.depthEm * b.px)).toInt()
        val cosA = cos(side.angleDeg * PI / 180.0)
        val sinA = sin(side.angleDeg * PI / 180.0)
        // Drawn from deepest to shallowest, so the copies nearest the face are painted last, on
        // top.
        for (i in depth downTo 1) {
            sideLayers.add(h("text", textStyle, content, attrs = textAttrs + mapOf(
                "" to midX + cosA * i, "" to filterPad + sinA * i,
                "fill" to side.color, "stroke" to side.color, "strokeWidth" to b.px * treat.strokeEm,
            )))
        }
    }
    // With no colour or gradient of the word's own, the plumage fill decides: none gives
    // transparent, one stop gives a colour, and several give a gradient clipped to the text. A
    // colour of the word's own wins, and a gradient of its own adds nothing here.
    val fillStyle: Map<String, Any?> = if (own.color == null && !own.ownGradient) {
        if (fill == null) css("color" to "transparent")
        else if (fill.stops.size == 1) css("color" to fill.stops[0].second)
        else css("color" to "transparent", "backgroundImage" to cssPaint(fill, treat.face),
            "WebkitBackgroundClip" to "text", "backgroundClip" to "text")
    } else if (own.color != null) css("color" to own.color) else emptyMap()
    // The padding gives a background-clipped gradient PAINT_PAD_EM of room around the glyphs, and
    // the equal negative margin cancels the layout shift it would cause.
    val wordAttrs: Map<String, Any?> = css(
        "display" to "inline-block", "whiteSpace" to "nowrap", "lineHeight" to 1,
        "fontFamily" to fontStack(own.fontFamily ?: fam),
        "fontWeight" to own.fontWeight, "fontStyle" to (if (own.italic == true) "italic" else null),
        "fontSize" to b.px, "letterSpacing" to jsNumber(treat.trackingEm) + "",
        "padding" to jsNumber(PAINT_PAD_EM) + "", "margin" to jsNumber(-PAINT_PAD_EM) + "",
    ) + fillStyle
    // The horizontal stretch, which stretched appends after the seat's transform.
    val scaleX = b.sx ?: 1.0
    // The seat combines the entrance pose, the idle drift (already in px), the word's own offsets
    // in em, its scale and size, the treatment tilt and its own rotation. A hidden word gets
    // opacity 0.
    val seat = Pose(pose.x + idlePx.x + own.dx * b.px, pose.y + idlePx.y + own.dy * b.px,
        pose.scale * own.scale * own.size, pose.rotate + idlePx.rotate + (treat.tiltDeg ?: 0.0) + own.rotate,
        pose.opacity * own.opacity * (if (own.hidden) 0.0 else 1.0))
    val defs = ArrayList<Node>()
    if (topPaint != null) {
        defs.add(h("linearGradient", null, topPaint.stops.map { (offset, color) ->
            h("stop", null, attrs = mapOf("offset" to offset, "stopColor" to color))
        }, attrs = mapOf("" to id + "", "" to topPaint.from.first, "" to topPaint.from.second,
            "" to topPaint.to.first, "" to topPaint.to.second)))
    }
    // Both the halo filter and its text layer are left out on lite, as the side copies are.
    if (halo != null && !lite) {
        defs.add(h("filter", null, h("feGaussianBlur", null, attrs = mapOf("stdDeviation" to halo.em * b.px)),
            attrs = mapOf("" to id + "", "" to "-30%", "" to "-60%", "width" to "160%", "height" to "220%")))
    }
    // SVG paint order is defs, halo, side copies, then stroke; the HTML span carrying the fill
    // sits over all of them.
    val layers = ArrayList<Node>()
    layers.add(h("defs", null, defs))
    if (halo != null && !lite) {
        layers.add(h("text", textStyle, content, attrs = textAttrs + mapOf(
            "fill" to halo.color, "stroke" to halo.color, "strokeWidth" to b.px * 0.04,
            "opacity" to clamp(halo.strength), "filter" to "url(#" + id + "")))
    }
    layers.addAll(sideLayers)
    if (stroke != null) {
        layers.add(h("text", textStyle, content, attrs = textAttrs + mapOf(
            "fill" to "none", "stroke" to refOf(stroke, ""),
            "strokeWidth" to b.px * treat.strokeEm, "strokeLinejoin" to "round")))
    }
    // the typed part, then the rest hidden so the span keeps its full width
    val revealSpans: List<Any> = if (n >= glyphs.size) listOf(text) else {
        val slice = glyphs.subList(0, n).joinToString("")
        val rest = h("span", css("visibility" to "hidden"), glyphs.subList(n, glyphs.size).joinToString(""))
        listOf(slice, rest)
    }
    // The transform origin sits on the baseline: 50% across and filterPad/boxH down, which is
    // 71.9% since 1.15/1.6 = 0.71875. Any blur style from wordSmear is merged last.
    return h("div", css(
        "position" to "absolute", "left" to boxLeft, "top" to svgTop,
        "width" to boxW, "height" to boxH, "clipPath" to clip,
    ) + stretched(poseCss(seat, "50% " + (filterPad / boxH * 100.0).toFixed(1) + "%"), scaleX) + (blur ?: emptyMap()),
        h("svg", css("overflow" to "visible", "display" to "block", "position" to "absolute", "left" to 0, "top" to 0), layers,
            attrs = mapOf("width" to boxW, "height" to boxH, "viewBox" to "0 0 " + jsNumber(boxW) + " " + jsNumber(boxH))),
        h("div", css("position" to "absolute", "left" to 0, "top" to filterPad - baselineIn(treat.face) * b.px, "width" to boxW,
            "textAlign" to "center", "lineHeight" to 1, "whiteSpace" to "nowrap"),
            WordSpan(word, children = revealSpans, style = wordAttrs)))
}

// ─── a line: the word layer ─────────────────────────────────────────────────
private fun spaceEm(face: KFace): Double {
    // Space width in em comes from the face's own value first, then from the first font file whose
    // metrics hold a space advance, and otherwise 0.25.
    face.space?.let { return it }
    for (f in face.files) faceMetrics(f)?.w?.get(" ")?.let { return it }
    return 0.25
}

// One CSS pose per word; a word not yet started waits at rest, dimmed or hidden.
private fun Line(words: List<CleanWord>, box: LineBox, c: LineCtx, keyPrefix: String): Node {
    val px = box.px
    // Row top is the baseline minus the face's baseline offset scaled to px.
    val top = box.base - baselineIn(c.face) * px
    // The anchor is the box's left edge, right edge or centre by alignment. The translateX below
    // (0%, −100% or −50%) pulls the row back so it lines up there.
    val boxL = if (box.align == "left") box.x else if (box.align == "right") box.x + box.w else box.x + box.w / 2.0
    val boxTf = when (box.align) { "left" -> "0%"; "right" -> "-100%"; else -> "-50%" }
    val shadow = glowShadow(c.ctl.glow, px)
    // A tracking in px from the controls overrides the line's em tracking.
    val tracking = c.ctl.letterSpacingPx ?: (c.trackingEm * px)
    // The gap WordRow puts between words is one space plus one tracking step.
    val spaceW = spaceEm(c.face) * px + tracking
    val rowStyle = css("position" to "absolute", "left" to boxL + c.dx, "top" to top + c.dy,
        "transform" to "translateX($boxTf) rotate(${c.rotate.toFixed(3)}", "transformOrigin" to "center", "whiteSpace" to "nowrap",
        "fontFamily" to fontStack(c.family), "fontWeight" to c.weight, "fontStyle" to (if (c.italic == true) "italic" else null),
        "fontSize" to px, "lineHeight" to 1, "letterSpacing" to tracking, "color" to c.color, "textShadow" to (c.shadow ?: shadow))
    val out = ArrayList<Node>(words.size)
    for ((i, word) in words.withIndex()) {
        val own = wordOwn(word)
        val started = c.t >= word.start
        // A word is on from its start until its end. A word with no length still gets 1 ms, so it
        // can light up for a frame.
        val on = started && c.t < max(word.end, word.start + 0.001)
        // Entrance age is scaled by speed, as for the big word.
        val a = (c.t - word.start) * c.ctl.speed
        // the band's big word brings its own entrance
        val bigHere = c.bigIn?.takeIf { it.id == word.id }
        // A band's big word uses the pose function it brings; every other word uses the small
        // entrance for this line.
        var pose = bigHere?.pose?.invoke(a) ?: smallPose(c.entrance, a, px)
        // Words not yet started sit at rest, at upcomingDim or at 0 opacity depending on the
        // upcoming setting.
        if (!started) pose = REST.copy(opacity = if (c.ctl.upcoming == "") c.ctl.upcomingDim else 0.0)
        val styleFn = c.ctl.spoken
        // A hot word is being spoken under the color or glow style, which also turns off the line
        // paint below.
        val hot = on && (styleFn == "color" || styleFn == "glow")
        val style = LinkedHashMap<String, Any?>()
        style["display"] = "inline-block"
        // The pose gets the word's own offsets in em, scale, rotation and hidden flag. The grow
        // style scales only words being spoken.
        style.putAll(poseCss(Pose(pose.x + own.dx * px, pose.y + own.dy * px, (if (on && styleFn == "grow") c.ctl.spokenGrow else 1.0) * (pose.scale * own.scale), pose.rotate + own.rotate, (if (own.hidden) 0.0 else 1.0) * (pose.opacity * own.opacity))))
        if (own.size != 1.0) style["fontSize"] = jsNumber(own.size) + ""
        // The word's own colour wins. A hot word takes spokenColor, falling back to the accent.
        val color = own.color ?: if (hot) (c.ctl.spokenColor ?: c.ctl.accent) else null
        if (color != null) style["color"] = color
        val paint = c.paint
        // The line paint applies only to words with no colour or gradient of their own that are
        // not hot. Its null entries are skipped so they do not clear earlier keys.
        if (paint != null && own.color == null && !own.ownGradient && !hot) for ((k, v) in paint) if (v != null) style[k] = v
        if (own.fontFamily != null && own.fontFamily != "") style["fontFamily"] = fontStack(own.fontFamily)
        if (own.fontWeight != null) style["fontWeight"] = own.fontWeight
        if (own.italic == true) style["fontStyle"] = "italic"
        // The box style's padding is matched by an equal negative margin, so the box does not push
        // its neighbours.
        if (on && styleFn == "box") { style["background"] = c.ctl.spokenColor ?: SPOKEN_BOX; style["borderRadius"] = 0.12 * px; style["padding"] = "0 " + jsNumber(0.08 * px) + ""; style["margin"] = "0 " + jsNumber(-0.08 * px) + "" }
        if (on && styleFn == "underline") style["textDecoration"] = "underline"
        if (on && styleFn == "glow") style["textShadow"] = "0 0 " + jsNumber(0.3 * px) + "" + (c.ctl.spokenColor ?: c.ctl.accent)
        // the bar: a wash under consecutive marked words, joined across the gaps
        val runs = c.bar
        val mine = runs != null && runs.contains(word.id)
        // A word joins a neighbour only when that neighbour is also in the bar set, so consecutive
        // marked words read as one strip.
        val joinPrev = runs != null && mine && i > 0 && runs.contains(words[i - 1].id)
        val joinNext = runs != null && mine && i + 1 < words.size && runs.contains(words[i + 1].id)
        if (mine) {
            style["background"] = c.barColor
            val padY = 0.06 * px
            // Joined ends keep no horizontal padding; outer ends get 0.14 em.
            style["padding"] = jsNumber(padY) + "" + jsNumber(if (joinNext) 0.0 else 0.14 * px) + "" + jsNumber(padY) + "" + jsNumber(if (joinPrev) 0.0 else 0.14 * px) + ""
            // A word joined on the left pulls back by a full space width so the wash covers the
            // gap. Outer ends cancel their padding with a −0.14 em margin.
            style["marginLeft"] = if (joinPrev) -spaceW else -0.14 * px; style["marginRight"] = if (joinNext) 0.0 else px * -0.14
        }
        // A band big word's travel-blur style is laid over everything else.
        bigHere?.smear?.let { smear -> for ((k, v) in smear) if (v != null) style[k] = v }
        // reveal and typed come only from a band's big word. A reveal below 1 clips the span from
        // its centre.
        val reveal = bigHere?.reveal?.invoke(a)
        if (reveal != null && reveal < 1.0) style["clipPath"] = revealClip(reveal)
        val shown = c.cased(word.text)
        val revealTyped = bigHere?.typed?.invoke(a)
        val cs = codePoints(shown)
        val content = ArrayList<Any>()
        content.add(if (joinPrev) "" else "")
        // The typed part is shown and the rest is kept hidden so the span keeps its full width.
        // max(0, …) keeps a negative count from reaching subList.
        if (revealTyped != null && revealTyped < cs.size) {
            content.add(cs.subList(0, max(0, revealTyped)).joinToString(""))
            content.add(h("span", css("visibility" to "hidden"), cs.subList(max(0, revealTyped), cs.size).joinToString("")))
        } else {
            content.add(shown)
        }
        out.add(WordSpan(word, children = content, style = style))
    }
    // WordRow lays the spans out with spaceW between them, under the row style.
    return WordRow(out, spaceW, style = rowStyle)
}

// ─── photo / sign ───────────────────────────────────────────────────────────

// The scene's photo beside the person: on the side away from them unless the
// place names one; a named place pins it by the face in front, else it tucks
// behind the head.
private fun photoNode(input: DrawInput, scene: Scene, lay: SceneLayout, t: Double, fade: Double): Placed? {
    // Nothing is drawn unless the scene names a photo index, the input has photos, that index
    // exists and its source is non-empty.
    val index = scene.extras.photo ?: return null
    val photos = input.photos ?: return null
    val p = photos.getOrNull(index) ?: return null
    if (p.src.isEmpty()) return null
    val W = lay.sx1 - lay.sx0; val F = lay.person.face
    val hint = scene.extras.place ?: ""
    // A place containing "right" gives the right side, and otherwise one containing "left" gives
    // the left. Without either, a person on the left puts the photo right and a person on the
    // right puts it left. Otherwise an even index goes right and an odd one left.
    val rightSide = !(!hint.contains("right") && (hint.contains("left") || lay.person.side != "left" && (lay.person.side == "right" || index % 2 != 0)))
    val pf = lay.person.head
    // The free span on the chosen side runs from the head's edge to the safe edge.
    val bHi = if (rightSide) lay.sx1 else pf.x * lay.w
    val bLo = if (rightSide) (pf.x + pf.w) * lay.w else lay.sx0
    // The width fills 85% of that span, clamped to 22–33% of the safe width. A 1000 px safe span
    // with 300 px free gives 255, within 220–330.
    val w = clamp((bHi - bLo) * PHOTO_ROOM_SHARE, W * PHOTO_W, W * PHOTO_W_MAX)
    val pw = p.width; val ph2 = p.height
    // The height-to-width ratio is clamped to 0.5–1.5, or is 0.75 when either size is missing or
    // zero.
    val ph = if (pw != null && pw != 0 && ph2 != null && ph2 != 0) clamp(ph2.toDouble() / pw, 0.5, 1.5) else 0.75
    val w2 = ph * w; val pinned = hint == "left" || hint == "right"
    val faceEdge = (if (rightSide) F.x + F.w else F.x) * lay.w
    val headEdge = (if (rightSide) pf.x + pf.w else pf.x) * lay.w
    val edgeX = if (pinned) faceEdge else headEdge
    // An unpinned photo overlaps the head edge by a quarter of its width. A pinned one sits a
    // tenth of its width clear of the face edge.
    val tuck = if (!pinned) PHOTO_TUCK else -0.1
    val anchor = if (rightSide) edgeX + w * (0.5 - tuck) else edgeX - w * (0.5 - tuck)
    // The photo is kept inside the safe span with a margin of 2% of its width.
    val pcx = clamp(anchor, lay.sx0 + w / 2.0 + W * 0.02, lay.sx1 - w / 2.0 - W * 0.02)
    // It is centred vertically 35% of the way down the face.
    val pcy = (F.y + F.h * 0.35) * lay.h
    // Landing progress runs over PHOTO_IN_S. The opacity uses three times this progress, so the
    // photo is fully in after a third of the landing.
    val pk = clamp((t - scene.open) / PHOTO_IN_S); val pe = ease.outCubic(pk)
    // The photo slides in from outside by up to 0.6 of its width and turns from 40% to its full 5°
    // tilt.
    val pin = (if (rightSide) 1 else -1) * (1.0 - pe) * w * 0.6
    val pdeg = (if (rightSide) PHOTO_DEG else -PHOTO_DEG) * (pe * 0.6 + 0.4)
    val el = h("div", css("position" to "absolute", "left" to pcx - w / 2.0, "top" to pcy - w2 / 2.0, "width" to w, "height" to w2,
        "transform" to "translateX(${pin.toFixed(2)}px) rotate(${pdeg.toFixed(3)}",
        "opacity" to (clamp(pk * 3.0) * fade).fixed(4), "borderRadius" to PHOTO_RADIUS * w, "overflow" to "hidden", "boxShadow" to "${(0.015 * w).toFixed(1)}${(0.025 * w).toFixed(1)}px 0 rgba(0,0,0,0.28)"),
        h("img", css("width" to "100%", "height" to "100%", "objectFit" to "cover", "display" to "block"), attrs = mapOf("src" to p.src, "" to "", "decoding" to "sync")))
    // A pinned photo is placed in front, any other behind.
    return Placed("" + scene.key, if (pinned) "front" else "behind", el, 0.0)
}

// The scene's sign: a stroked icon dropping in at its spot.
private fun signNode(scene: Scene, lay: SceneLayout, t: Double, fade: Double, color: String): Placed? {
    // Only a sign name with a known path is drawn.
    val name = scene.extras.sign ?: return null
    val path = signPath(name) ?: return null
    val spot = signSpot(lay)
    val s = spot.s
    // Drop-in progress runs over 0.35 s. The icon starts 0.4 of its size above its spot and is
    // fully opaque a third of the way in.
    val k = clamp((t - scene.open) / 0.35)
    val el = h("svg", css("position" to "absolute", "left" to spot.cx - s / 2.0, "top" to max(0.0, spot.top) - (1.0 - ease.outCubic(k)) * s * 0.4,
        "opacity" to (clamp(k * 3.0) * fade).fixed(4), "overflow" to "visible"),
        h("path", null, attrs = mapOf("" to path, "fill" to "none", "stroke" to color, "strokeWidth" to 1.8, "strokeLinecap" to "round", "strokeLinejoin" to "round")),
        attrs = mapOf("width" to s, "height" to s, "viewBox" to ""))
    return Placed("" + scene.key, "front", el, 5.0)
}

// ─── build one frame ────────────────────────────────────────────────────────

// The ids of the words on screen at t.
fun visibleIds(input: DrawInput, t: Double): List<String> {
    // The third argument to tellScenes is 10 for a two-line dress and 6 otherwise.
    val lines = input.dress.lines ?: 1
    val scene = sceneAt(tellScenes(input, directionsFor(input), if (lines == 2) 10 else 6), t) ?: return emptyList()
    val ids = ArrayList<String>()
    // Pre, lead and band words each count from their own start.
    for (w in scene.pre) if (t >= w.start) ids.add(w.id)
    for (w in scene.lead) if (t >= w.start) ids.add(w.id)
    for (w in (scene.band?.words ?: emptyList())) if (t >= w.start) ids.add(w.id)
    val line = scene.anchor
    // Every anchor word counts once the anchor starts; its scale word counts from its own start.
    if (line != null && t >= line.start) {
        for (w in line.words) ids.add(w.id)
        val scale = line.scale
        if (scale != null && t >= scale.word.start) ids.add(scale.word.id)
    }
    // Only the first run open at t counts, the same one drawInner draws.
    for (r in scene.runs) if (t >= r.open && t < r.close) { for (w in r.words) if (t >= w.start) ids.add(w.id); break }
    return ids
}

/**
 * Any exception while drawing, including an unknown entrance kind, is logged and replaced by plain
 * captions in the look's colours.
 */
fun drawKestrel(look: Kestrel, input: DrawInput, t: Double): LookFrame {
    return try {
        drawInner(look, input, t)
    } catch (e: Exception) {
        Log.w("CleanLooks", "kestrel ${look.code} draw failed at $t", e)
        plainCaptions(input, t, look.colours)
    }
}

private fun drawInner(look: Kestrel, input: DrawInput, t: Double): LookFrame {
    // A frame without a positive width and height, NaN included, draws plain captions.
    if (!(input.frame.width > 0.0 && input.frame.height > 0.0)) return plainCaptions(input, t, look.colours)
    val plumage = look.plumage; val colours = look.colours
    val base = readControls(input, colours)
    val lines = if (base.lines == 2) 10 else 6
    // With no scene live at t, the frame is empty.
    val scene = sceneAt(tellScenes(input, directionsFor(input), lines), t) ?: return LookFrame(front = null)
    // a caption's own controls override the base ones for its scene
    val caption = scene.span.caption
    val c = if (caption != null) readControls(input, colours, caption) else base
    val caseText = { s: String -> cased(s, c.casing) }

    val big = plumage.head.face; val small = plumage.tail.face
    val lay = layScene(input, plumage, scene, c, big, small, caseText)
    // Sway holds the per-block shifts (head, runs, pre) that swayVar applies as a full-frame
    // translate.
    val sway = sceneSway(input, plumage, scene, lay, c, t)
    // wraps a block in a full-frame layer shifted by its sway
    val swayVar = { l: Node?, s: FollowShift?, id: String ->
        if (s != null) h("div", css("position" to "absolute", "left" to 0, "top" to 0, "width" to lay.w,
            "height" to lay.h, "transform" to "translate(${s.dx.toFixed(2)}${s.dy.toFixed(2)}"), l, attrs = mapOf("data-kestrel-sway" to id))
        else l
    }
    // season falls from 1 at leave to 0 at close, and the 0.001 floor keeps a zero-length exit
    // from dividing by zero. Leave 4, close 4.5 and t 4.25 give 0.5.
    val season = 1.0 - clamp((t - scene.leave) / max(0.001, scene.close - scene.leave))
    // A text colour that differs from the look's own overrides each block's plumage colour;
    // otherwise null lets each block use its own.
    val ink = if (c.text != colours.text) c.text else null
    val tGrad = c.textGradient?.let { gradientFill(it.stops, it.angle) }
    val layers = ArrayList<Placed>()
    // The idle drift is in em and is multiplied by each block's px where it is used.
    val idlePose = idle(t, scene.key, IDLE_AMOUNT)
    val capFamily = c.fontFamily
    val knobGlow = c.glow
    // The glow control becomes a halo at 0.12 em, unless the treatment has its own halo.
    val halo = if (knobGlow != null) BigHalo(knobGlow.color, 0.12, knobGlow.strength) else null

    // the big word, with its optional scale line
    val anchor = scene.anchor
    val bigBox = lay.big
    if (anchor != null && bigBox != null) {
        // The accent recolours the paints only when it differs from the look's default.
        val accent = if (c.accent != colours.accent) c.accent else null
        val fill = recolour(bigBox.treat.fill, accent, plumage.accent)
        val stroke = recolour(bigBox.treat.stroke, accent, plumage.accent)
        val text = bigText(plumage, scene, caseText)
        val a = (t - anchor.start) * c.speed
        // The typed count is at least one glyph and grows by ceil over 0.36 s. A 5-glyph word at a
        // = 0.1 shows ceil(5·0.278) = 2.
        val typed = if (plumage.bigIn == "type" && a >= 0.0) max(1.0, ceil(codePoints(text).size * clamp(a / 0.36))).toInt() else null
        // Counting applies only to figure anchors and runs over 0.6 s.
        val shown = if (plumage.bigIn == "count" && a >= 0.0 && anchor.kind == "figure") countTo(text, clamp(a / 0.6)) else text
        // A scene read in its own voice uses bigInOwn when the plumage sets one.
        val entrance = if (scene.ownRead && plumage.bigInOwn != null) plumage.bigInOwn else plumage.bigIn
        val pose = bigPose(entrance, a, bigBox, plumage.bigFrom)
        // The spread reveal opens on a cubic ease over 0.21 s.
        val reveal = if (plumage.bigIn == "spread") (if (a < 0.0) 0.0 else ease.outCubic(clamp(a / 0.21))) else null
        val fillKey = fill?.stops?.joinToString("") { it.second } ?: ""
        val strokeKey = stroke?.stops?.joinToString("") { it.second } ?: ""
        // The id hashes the scene key together with the paint colours, so a change of scene or
        // colours changes the ids its gradients and filters use.
        val id = "" + look.code + "-" + hashString(scene.key + fillKey + strokeKey).toLong().toString(36)
        // The smear samples the same pose function that poses the word, so the blur follows the
        // actual motion.
        val smear = wordSmear(plumage, c.blur, input, t, scene, anchor.start, c.speed, bigBox) { age -> bigPose(entrance, age, bigBox, plumage.bigFrom) }
        val smearDefs = smear.defs
        // The smear's defs are placed as a separate layer on the word's side.
        if (smearDefs != null) layers.add(Placed("" + scene.key, bigBox.side, smearDefs, 0.0))
        layers.add(Placed("" + scene.key, bigBox.side, swayVar(BigWord(id, shown, bigBox, fill, stroke, pose,
            REST.copy(x = idlePose.x * bigBox.px, y = idlePose.y * bigBox.px, rotate = idlePose.rotate), input.lite, halo, reveal, typed,
            anchor.words[0], wordOwn(anchor.words[0]), capFamily, smear.style), sway.head, "head"), 1.0))
        val scale = anchor.scale
        val scaleBox = lay.scale
        if (scale != null && scaleBox != null) {
            // spokenGrow is forced to 1, so the scale word never grows while spoken, and it drifts
            // with the big word's idle.
            layers.add(Placed("" + scene.key, "front", swayVar(Line(listOf(scale.word.copy(text = scale.text)), scaleBox,
                LineCtx(t, plumage.scale.face, ink ?: plumage.scale.color, 0.0, c.wordIn ?: plumage.smallIn, c.copy(spokenGrow = 1.0), caseText,
                    paint = tGrad, barColor = c.accent, dy = idlePose.y * bigBox.px, dx = idlePose.x * bigBox.px, rotate = 0.0,
                    family = capFamily ?: plumage.scale.face.family, weight = c.fontWeight, italic = c.italic), ""), sway.head, "head"), 3.0))
        }
    }

    // the lead line, unless a band carries it
    val leadBox = lay.lead
    // The lead is skipped here when a band is laid out, since the band draws it inside its own
    // tilt.
    if (scene.lead.isNotEmpty() && leadBox != null && lay.band == null) {
        // Without a big box, the idle drift is scaled by four times the lead size.
        val bigPx = lay.big?.px ?: leadBox.px * 4.0
        layers.add(Placed("" + scene.key, "front", swayVar(Line(scene.lead, leadBox,
            LineCtx(t, big, ink ?: plumage.head.color, plumage.head.trackingEm, c.wordIn ?: plumage.smallIn, c, caseText,
                scene.extras.bar?.toSet(), tGrad, c.accent, idlePose.y * bigPx, idlePose.x * bigPx, 0.0,
                capFamily ?: big.family, c.fontWeight, c.italic), ""), sway.head, "head"), 4.0))
    }

    // the run live at t
    val runIndex = scene.runs.indexOfFirst { t >= it.open && t < it.close }
    if (runIndex >= 0) {
        val run = scene.runs[runIndex]
        // A hang box replaces the run's own box and makes the run follow the head's sway.
        val hangBox = lay.hang ?: lay.runs[runIndex]
        // runSink gives the run's vertical offset at t, used as its dy.
        val sink = runSink(plumage, lay, run, t)
        layers.add(Placed("" + scene.key + "-" + runIndex, "front", swayVar(Line(run.words, hangBox,
            LineCtx(t, small, ink ?: plumage.tail.color, plumage.tail.trackingEm, c.wordIn ?: plumage.smallIn, c, caseText,
                scene.extras.bar?.toSet(), tGrad, c.accent, sink, 0.0, 0.0, capFamily ?: small.family, c.fontWeight, c.italic), ""),
            if (lay.hang != null) sway.head else sway.runs[runIndex], if (lay.hang != null) "head" else "run"), 4.0))
    }

    // the band: a tilted wash with its word and the lead
    val band = scene.band
    val bandBox = lay.band
    if (band != null && bandBox != null) {
        val style = plumage.band ?: defaultBand(plumage)
        // Band age is measured from the first band word.
        val a = (t - band.words[0].start) * c.speed
        val vert = vertOf(style.face ?: plumage.word.face)
        // A BigBox for the band word lets it reuse bigPose; its cap comes from the face's vertical
        // metrics.
        val box = BigBox(px = bandBox.line.px, base = bandBox.line.base, cx = bandBox.cx, w = bandBox.line.w,
            cap = vert.cap * bandBox.line.px, treat = plumage.word, side = "front")
        val first = band.words[0]
        val firstText = if (bandBox.upper) first.text.uppercase(Locale.ROOT) else caseText(first.text)
        val size = codePoints(firstText).size
        // Non-finite blur becomes 1 before the clamp to 0–2, as in wordSmear.
        val amount = max(0.0, min(2.0, if (c.blur.isFinite()) c.blur else 1.0))
        val wordW = widthOf(firstText, style.face ?: plumage.word.face, bandBox.line.px, plumage.word.trackingEm)
        val travel = plumage.blur?.band
        val travelFor = plumage.blur?.bandFor
        // The band trail is drawn only when the band word keeps the big entrance (no wordIn
        // override), not on lite, and within bandFor of its start.
        val trail = if (truthy(travel) && amount > 0.0 && !input.lite && c.wordIn == null
            && (travelFor == null || (t - first.start) * c.speed <= travelFor)) {
            travelBlurAt({ at: Double ->
                val pp = bigPose(plumage.bigIn, (at - first.start) * c.speed, box, style.from ?: plumage.bigFrom)
                TravelPose(pp.x, pp.y, pp.scale, pp.rotate)
            }, t, TravelBlurOpts(input.frame.fps, WH(wordW, bandBox.line.px), XY(wordW / 2.0, bandBox.line.px), travel,
                lite = input.lite, amount = amount))
        } else null
        trail?.defs?.let { layers.add(Placed("" + scene.key, "front", it, 0.0)) }
        // With a wordIn override, the band word falls back to that small entrance like the rest of
        // its line.
        val bigIn = if (c.wordIn != null) null else BigIn(first.id,
            { age: Double -> bigPose(plumage.bigIn, age, box, style.from ?: plumage.bigFrom) },
            if (plumage.bigIn == "type") { age: Double -> if (age < 0.0) 0 else max(1.0, ceil(size * clamp(age / BAND_TYPE_S))).toInt() } else null,
            if (plumage.bigIn == "spread") { age: Double -> if (!(age < 0.0)) ease.outCubic(clamp(age / 0.21)) else 0.0 } else null,
            if (trail?.id != null) trail.style else null)
        val w = lay.w
        val tilt = css("position" to "absolute", "left" to 0, "top" to 0, "width" to w, "height" to lay.h,
            "transform" to "rotate(" + jsNumber(bandBox.tiltDeg) + "",
            "transformOrigin" to bandBox.cx.toFixed(1) + "" + bandBox.cy.toFixed(1) + "")
        // The wash appears only once the first band word starts. It fades in over BAND_IN_S, or
        // follows the flicker steps for a flicker entrance.
        if (a >= 0.0) {
            val thick = bandBox.thick
            // A changed accent tints the wash; otherwise the band's own colour is used, both at
            // the band's alpha.
            val wash = rgba(if (c.accent != colours.accent) c.accent else style.color, style.alpha)
            layers.add(Placed("" + scene.key, "front", h("div", tilt, h("div", css(
                "position" to "absolute", "left" to -BAND_OVERHANG * w, "width" to w * 1.2,
                "top" to bandBox.cy - thick / 2.0, "height" to thick,
                "opacity" to (if (plumage.bigIn == "flicker") bigPose("flicker", a, box).opacity else clamp(a / BAND_IN_S)).fixed(4),
                "background" to "linear-gradient(to bottom, transparent 0%, " + wash + " " + (BAND_SOFT_EDGE * 100.0).toFixed(1) + "%, "
                    + wash + " " + ((1.0 - BAND_SOFT_EDGE) * 100.0).toFixed(1) + "%, transparent 100%)"))), 2.0))
        }
        val face = style.face ?: plumage.word.face
        val edge = style.edge
        // The hard edge is left out on lite.
        val shadow = if (edge != null && !input.lite) hardEdge(edge.color, edge.em * bandBox.line.px) else null
        val leadBox2 = lay.lead
        // An upper band uppercases its words with the root locale, so the result does not depend
        // on the device language.
        val words = if (bandBox.upper) band.words.map { it.copy(text = it.text.uppercase(Locale.ROOT)) } else band.words
        val bandInk = ink ?: style.ink ?: ""
        // the hard edge replaces the glow
        val ctl = if (shadow != null) c.copy(glow = null) else c
        val line = Line(words, bandBox.line, LineCtx(t, face, bandInk, plumage.word.trackingEm, c.wordIn ?: plumage.smallIn, ctl, caseText,
            paint = tGrad, barColor = c.accent, dy = 0.0, dx = 0.0, rotate = 0.0, family = capFamily ?: face.family,
            weight = c.fontWeight, italic = c.italic, shadow = shadow, bigIn = bigIn), "")
        val lead = if (scene.lead.isNotEmpty() && leadBox2 != null) Line(scene.lead, leadBox2,
            LineCtx(t, small, ink ?: plumage.tail.color, plumage.tail.trackingEm, c.wordIn ?: plumage.smallIn, c, caseText,
                paint = tGrad, barColor = c.accent, dy = 0.0, dx = 0.0, rotate = 0.0, family = capFamily ?: small.family,
                weight = c.fontWeight, italic = c.italic), "") else null
        // The band line and the lead share one tilt layer, so both turn about the band's centre.
        layers.add(Placed("" + scene.key, "front", h("div", tilt, line, lead), 4.0))
    }

    // the pre line
    val preBox = lay.pre
    if (scene.pre.isNotEmpty() && preBox != null) {
        layers.add(Placed("" + scene.key, "front", swayVar(Line(scene.pre, preBox,
            LineCtx(t, small, ink ?: plumage.tail.color, plumage.tail.trackingEm, c.wordIn ?: plumage.smallIn, c, caseText,
                paint = tGrad, barColor = c.accent, dy = 0.0, dx = 0.0, rotate = 0.0, family = capFamily ?: small.family,
                weight = c.fontWeight, italic = c.italic), ""), sway.pre, ""), 4.0))
    }

    // the flash over the scene's opening
    if (scene.flash) {
        // The flash fades linearly from 0.72 to 0 over 0.205 s: at a = 0.1 it is about 0.37.
        val a = (t - scene.open) * c.speed
        if (a >= 0.0 && a < FLASH_S) {
            layers.add(Placed("" + scene.key, "front", h("div", css("position" to "absolute", "left" to 0, "top" to 0,
                "width" to lay.w, "height" to lay.h, "background" to (plumage.flash ?: plumage.accent),
                "opacity" to ((1.0 - a / FLASH_S) * FLASH_PEAK).fixed(4))), 0.0))
        }
    }

    photoNode(input, scene, lay, t, 1.0)?.let { layers.add(it) }
    val sign = signNode(scene, lay, t, 1.0, ink ?: plumage.head.color)
    if (sign != null) {
        // The sign rides the head's sway only when the sway asks for it and a head shift exists.
        layers.add(if (sway.signWithHead && sway.head != null) sign.copy(node = swayVar(sign.node, sway.head, "head")) else sign)
    }

    // the caption's own transform, entrance and exit
    val transforms = ArrayList<String>()
    // A rotation is added only when it is non-zero and not NaN.
    if (truthy(c.rotate)) transforms.add("rotate(" + jsNumber(c.rotate) + "")
    if (c.scaleX != 1.0 || c.scaleY != 1.0) transforms.add("scale(" + jsNumber(c.scaleX) + ", " + jsNumber(c.scaleY) + ")")
    // Caption entrance progress runs over 0.3 s from open, scaled by speed. Exit progress runs
    // from leave to close and is not scaled.
    val arrive = c.captionIn?.let { arrival(it, clamp((t - scene.open) * c.speed / 0.3)) }
    val depart = c.captionOut?.let { departure(it, clamp((t - scene.leave) / max(0.001, scene.close - scene.leave))) }
    val step = lay.h * 0.03
    // depart is inserted at the front first and arrive then before it, giving the order arrive,
    // depart, rotate, scale.
    for (p in listOf(depart, arrive)) {
        // Offsets are in steps of 3% of the frame height: 32.4 px at 1080.
        if (p != null) transforms.add(0, "translate(" + (p.x * step).toFixed(2) + "" + (p.y * step).toFixed(2) + "px) scale(" + p.scale.toFixed(4) + ")")
    }
    // An exit pose's opacity replaces season, so it takes over the fade. Either is multiplied by
    // the caption opacity and the entrance opacity.
    val rootStyle = css("opacity" to ((depart?.opacity ?: season) * c.opacity * (arrive?.opacity ?: 1.0)).fixed(4),
        "transform" to (if (transforms.isNotEmpty()) transforms.joinToString(" ") else null),
        "transformOrigin" to lay.faceCx.toFixed(1) + "" + lay.faceCy.toFixed(1) + "",
        "overflow" to "hidden")
    return twoLayers(layers, input.frame, rootStyle)
}

// countTo — the number in a figure counted up by k, keeping its decimals and grouping.
private fun countTo(text: String, k: Double): String {
    // Without a match, the text is returned unchanged.
    val m = COUNT_RE.find(text) ?: return text
    val raw = m.groupValues[2]
    // Commas are stripped before parsing, and text that doesn't parse to a finite number is
    // returned as it is.
    val v = raw.replace(",", "").toDoubleOrNull() ?: Double.NaN
    if (!v.isFinite()) return text
    val place = (raw.split(*charArrayOf()).getOrNull(1) ?: "").length
    // The value counts up on a cubic ease: k = 0.5 shows 87.5% of it.
    val shown = v * ease.outCubic(k)
    // A non-zero place keeps that many decimals; otherwise the value is rounded half up to a whole
    // number.
    var num = if (place != 0) shown.toFixed(place) else jsNumber(jsRound(shown))
    if (',' in raw) {
        val dd = num.split(*charArrayOf()); num = dd[0]
        val frac = dd.getOrNull(1)
        // Grouping is rebuilt only when the source had commas. The last three digits are split off
        // and the leading digits go through GROUP2_RE.
        if (num.length > 3) num = GROUP2_RE.replace(num.substring(0, num.length - 3), ",") + "," + num.substring(num.length - 3)
        if (!frac.isNullOrEmpty()) num = num + "." + frac
    }
    // The counted number is put back between the prefix and suffix from the match.
    return m.groupValues[1] + num + m.groupValues[3]
}

// Every face the plumage draws with.
fun facesOf(p: Plumage): List<KFace> {
    // Always these five faces, plus the hollow treatment's face when the plumage has one;
    // duplicates are kept.
    val faces = arrayListOf(p.head.face, p.tail.face, p.scale.face, p.figure.face, p.word.face)
    val hollow = p.hollow
    if (hollow != null) faces.add(hollow.face)
    return faces
}
