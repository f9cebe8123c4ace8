/*
 * Turns a finch talk plan and a clock time into two full-frame DOM layers, one behind and one in
 * front. `renderFrame` takes each beat that `visibleBeats` keeps and lays its rows out word by
 * word. For each word it reads the opacity, the ink, a glyph box, the transform from `turnedAt`
 * and an optional motion blur. The beat node then gets the beat pose and, when a stage or followed
 * person is present, a hold view or follow shift. Two weak-keyed synchronized maps cache beat
 * bounds per plan and life shifts per stage, so repeated frames over the same plan reuse them.
 */
package com.rentaro.render.captions.looks.finch

import com.rentaro.render.captions.looks.contract.CleanWord
import com.rentaro.render.captions.looks.contract.GradientStop
import com.rentaro.render.captions.looks.contract.LookFrame
import com.rentaro.render.captions.looks.dom.*
import com.rentaro.render.captions.looks.kit.*
import java.util.Collections
import java.util.WeakHashMap
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Renders every visible beat of a finch plan as DOM nodes for one frame,
 * derived from the clock time `t` alone.
 */

private const val SIDE_DEG_BENT = 90.0
/**
 * Direction of the block side in degrees, fed to cos/sin in `blockShadow`; with y growing
 * downward, 90 points straight down and 104 points down and slightly left. The bent angle is used
 * only for lettered words on a finite arc.
 */
private const val SIDE_DEG_STRAIGHT = 104.0
/**
 * Negative, so `shade` darkens the face halfway toward black; "#cc0000" becomes "#660000".
 */
private const val SIDE_FROM_FACE = -0.5
/**
 * Beat entry length in seconds before dividing by speed; at speed 2 the entry takes 0.125 s.
 */
private const val BEAT_IN_S = 0.250
/**
 * The brow entry's y is this times (1 − eased progress), negated, so the word drops from up to
 * this many em above its place toward zero as the ease runs from 0 to 1.
 */
private const val BROW_DROP_EM = 0.6
/**
 * Blur strength passed to `travelBlur` only during a brow word's default drop, that is within
 * 0.12/speed s after its in time.
 */
private const val BROW_DROP_SMEAR = 3.5
/**
 * Pivot height above the baseline in em, shared by the transform origin, `turnedAt` and the blur
 * origin so they all turn about the same point.
 */
private const val PIVOT_EM = 0.35
/**
 * Sample step for `lifeShift`, 15 samples per second; a 2 s life is cut into about 30 steps,
 * sampled at both ends.
 */
private const val LIFE_STEP_S = 1.0 / 15
// Origin offset for gradient-filled whole words, in em.
private const val GRAD_ROOM_EM = 0.32
// Control names → motion names for word entry, beat entry and beat exit.
private val WORD_IN = mapOf("pop" to "punch", "bounce" to "swell", "fade" to "fadeIn",
    "rise" to "lift", "drop" to "sink", "slide" to "fromLeft", "zoom" to "swell",
    "blur" to "fadeIn")
/**
 * Beat entry has no "bounce" or "blur" key, unlike word entry; `motionOf` throws for any name
 * missing from its table.
 */
private val BEAT_IN = mapOf("fade" to "fadeIn", "rise" to "lift", "drop" to "sink",
    "zoom" to "swell", "pop" to "punch", "slide" to "fromLeft")
/**
 * Beat exit has no "pop" key, so that control value throws once a word departs.
 */
private val BEAT_OUT = mapOf("fade" to "fadeOut", "rise" to "liftOut", "drop" to "sinkOut",
    "zoom" to "shrink", "slide" to "toLeft")
/**
 * Allows 3 to 8 hex digits; `rgb` parses only the first six after expanding a 3-digit form, so a
 * 4-digit color such as "#fc3a" fails there and `shade`/`tintAt` return it unchanged.
 */
private val OWN_HEX = Regex("^#[0-9a-f]{3,8}$", RegexOption.IGNORE_CASE)

// A word's own style with every number clamped to a safe range; a throwing
// read falls back to no style instead of dropping the word.
private fun ownOf(w: CleanWord): WordOwn = try {
    // `wordOwn` may throw, which the catch below turns into a neutral style built from literal
    // defaults.
    val own = wordOwn(w)
    own.copy(
        dx = clampOr(own.dx, 0.0, -8.0, 8.0),
        dy = clampOr(own.dy, 0.0, -8.0, 8.0),
        scale = clampOr(own.scale, 1.0, 0.2, 5.0),
        rotate = clampOr(own.rotate, 0.0, -180.0, 180.0),
        opacity = clampOr(own.opacity, 1.0, 0.0, 1.0),
    )
} catch (e: Exception) {
    WordOwn(null, false, 1.0, false, 0.0, 0.0, 1.0, 0.0, 1.0)
}
/**
 * `abs(v) <= MAX_VALUE` is false for NaN and both infinities, so those take the fallback; finite
 * values are clamped, e.g. dx 12 becomes 8.
 */
private fun clampOr(v: Double, fallback: Double, lo: Double, hi: Double): Double =
    if (abs(v) <= Double.MAX_VALUE) min(hi, max(lo, v)) else fallback

// ── Colors: accent → derived side/glow ──────────────────────────────────────

// 3-digit colors ("#fc3") expand to six digits before parsing.
private fun rgb(hex: String): IntArray? {
    // Every '#' is removed, then a 3-digit form doubles each digit ("fc3" → "ffcc33"), and
    // anything past six digits is cut off before validation.
    var h = hex.replace("#", "")
    if (h.length == 3) h = h.map { "$it$it" }.joinToString("")
    h = h.take(6)
    if (!HEX6.matches(h)) return null
    return intArrayOf(h.substring(0, 2).toInt(16), h.substring(2, 4).toInt(16), h.substring(4, 6).toInt(16))
}
private val HEX6 = Regex("^[0-9a-f]{6}$", RegexOption.IGNORE_CASE)

/** k < 0 shades toward black, otherwise toward white, by |k|. */
fun shade(hex: String, k: Double): String {
    // An unparseable color comes back as given; k = 0 returns the same channels, and each channel
    // moves |k| of the way to 0 or 255.
    val c = rgb(hex) ?: return hex
    val target = if (k < 0) 0.0 else 255.0
    val f = abs(k)
    return "#" + c.joinToString("") { v ->
        jsRound(v + (target - v) * f).toInt().toString(16).padStart(2, '0')
    }
}

/**
 * An unknown control name is an error rather than a silent default, and it propagates out of the
 * frame render.
 */
private fun motionOf(table: Map<String, String>, name: String): String =
    table[name] ?: throw IllegalArgumentException("finch: no motion for '$name'")

// ── Timing helpers ──────────────────────────────────────────────────────────

private fun ownIn(bp: BeatPlan, j: Int, c: FinchControls): OwnIn {
    // A word's own entry starts at its in time and lasts 0.12 s divided by speed; at speed 1 that
    // is 120 ms.
    val t: WordTimes = bp.times[j]
    return OwnIn(at = t.`in`, dur = 0.120 / c.speed)
}

/**
 * The pose stacks three parts: the entry arrival at progress p, a settle wobble timed from the end
 * of the entry, and a departure once `t` passes the word's out time.
 */
private fun wordPose(bp: BeatPlan, j: Int, t: Double, c: FinchControls): Pose {
    val times = bp.times[j]
    val own = ownIn(bp, j, c)
    val p = (t - own.at) / own.dur
    // The default entry depends on the slot: brow words drop and grow from 0.85 to full scale, and
    // all others use "swell".
    val arrive = c.wordIn?.let { arrival(motionOf(WORD_IN, it), p) }
        ?: if (bp.place.slot == "brow") {
            val a = clamp(p)
            REST.copy(
                y = (1 - ease.outExpo(a)) * -BROW_DROP_EM,
                scale = 0.85 + ease.outCubic(a) * 0.15,
                opacity = clamp(a * 3),
            )
        } else arrival("swell", p)
    // Before the entry ends the argument to `settle` is negative.
    val wig = settle(t - (own.at + own.dur))
    // Departure progress is normalized over 0.1 s: with out = 5.0 and t = 5.05, dq = 0.5. Until dq
    // is positive the departure part is REST.
    val dq = (t - times.out) / 0.1
    val outName = c.beatOut?.let { motionOf(BEAT_OUT, it) }
        ?: if (bp.place.slot == "brow") "liftOut" else "fadeOut"
    val dep: Pose = if (dq > 0) departure(outName, dq) else REST
    return stack(arrive, wig, dep)
}

/**
 * The idle wobble is keyed by the beat's word ids joined with "|", so each beat's wobble is tied
 * to its own words. Without a beat entry control the idle alone is returned.
 */
private fun beatPose(bp: BeatPlan, t: Double, c: FinchControls): Pose {
    val wig = idle(t, bp.beat.words.joinToString("|") { it.w.id }, 1.0)
    val open = c.beatIn ?: return wig
    // Entry progress runs from the beat's open time over BEAT_IN_S/speed.
    return stack(arrival(motionOf(BEAT_IN, open), (t - bp.open) / (BEAT_IN_S / c.speed)), wig)
}

// ── Styles ──────────────────────────────────────────────────────────────────

private fun fixed2(v: Double): Double = fixed(v, 2)
private fun format2(v: Double): String = jsNumber(fixed2(v))
private fun formatFixed(v: Double, k: Int): String = jsNumber(fixed(v, k))

/** A pose as a CSS transform, offsets scaled by px. */
private fun cssPose(p: Pose, px: Double): String {
    // Pose offsets are in em and become pixels by multiplying by px; rotation keeps 3 decimals and
    // scale keeps 4.
    val tx = p.x * px
    val ty = p.y * px
    return "translate(${format2(tx)}px, ${format2(ty)}px) rotate(${formatFixed(p.rotate, 3)}deg) scale(${formatFixed(p.scale, 4)})"
}

// A word's face, side and glow colors: the word's own color wins, then the
// beat's and the controls' colors, then the theme.
private fun inkFor(theme: FinchTheme, c: FinchControls, w: PlacedWord, spoken: Boolean, cap: BeatOwn): Ink {
    // Big words follow the accent chain and other words follow the text chain; a word's own color
    // is used only if it matches OWN_HEX.
    val big = w.bw.big
    val direct = ownOf(w.bw.w).color?.takeIf { OWN_HEX.matches(it) }
    val accent = if (big) cap.accent ?: c.accentColor else cap.text ?: c.textColor
    var face = direct ?: accent ?: if (big) theme.accent else theme.text
    // The theme's ready-made side color is used only when neither the word nor the beat or
    // controls supplied a color; otherwise the side is the face darkened by SIDE_FROM_FACE.
    var side = when {
        direct == null && accent == null ->
            if (big) theme.accentSide else theme.textSide
        else -> shade(face, SIDE_FROM_FACE)
    }
    // The spoken word takes the spoken color, else the accent.
    val spokenColor = c.spoken?.color
    if (spoken && spokenColor != null) {
        // The spoken face falls back to the controls' accent and then to the theme's, and the side
        // is re-derived from the new face.
        face = spokenColor.ifEmpty { null } ?: c.accentColor ?: theme.accent
        side = shade(face, SIDE_FROM_FACE)
    }
    // Only big words inherit the theme glow, with its radius in em turned into px; if the controls
    // set an accent, the glow takes the face color.
    var glow: InkGlow? = theme.glow?.takeIf { big }?.let {
        InkGlow(
            color = if (c.accentColor != null) face else it.color,
            radius = it.spreadEm * w.px,
            strength = it.strength,
        )
    }
    // A controls glow replaces the theme's.
    c.glow?.let { glow = InkGlow(color = it.color, radius = w.px * 0.12, strength = max(0.2, it.strength)) }
    // Spoken words glow in their face color when asked.
    if (spoken && c.spoken?.glow == true) {
        glow = InkGlow(color = face, radius = w.px * 0.15, strength = 0.9)
    }
    return Ink(face, side, glow)
}

// Stepped copies of the text toward angleDeg, out to depth px.
private fun blockShadow(depth: Double, angleDeg: Double, color: String, lite: Boolean): List<String> {
    // Depths of 0.3 px or less draw nothing. Otherwise there is one copy per pixel of depth,
    // limited to between 2 and 16 copies, or to 4 in lite mode. With depth 10 px in lite mode
    // there are 4 steps, at offsets 2.5, 5, 7.5 and 10 px along the angle.
    if (depth <= 0.3) return emptyList()
    val steps = max(2, min(if (lite) 4 else 16, ceil(depth).toInt()))
    val rad = PI * angleDeg / 180
    val dx = cos(rad)
    val dy = sin(rad)
    val shadows = ArrayList<String>()
    for (i in 1..steps) {
        // Each step lies at fraction i/steps of the full depth, so the last copy always sits
        // exactly at depth.
        shadows += "${format2(dx * depth * i / steps)}px ${format2(dy * depth * i / steps)}px 0 $color"
    }
    return shadows
}

// The finish's text-shadow list: the 3D side or lift first, glow layers last.
private fun finishShadow(f: Finish, px: Double, bent: Boolean): String? {
    val shadows = mutableListOf<String>()
    val deg = if (bent) SIDE_DEG_BENT else SIDE_DEG_STRAIGHT
    if (f.kind == "roundfill") {
        // Roundfill first adds a thin highlight 0.03 px-per-size above the glyph in a lightened
        // face at 0.55 alpha, then adds a side 1.4 times deeper than the carved one.
        shadows += "0 ${format2(-0.03 * px)}px 0 ${tintAt(shade(f.ink.face, 0.45), 0.55)}"
        shadows += blockShadow(f.depthEm * 1.4 * px, deg, f.ink.side, f.lite)
    } else if (f.kind == "carved" || f.kind == "swell") {
        shadows += blockShadow(f.depthEm * px, deg, f.ink.side, f.lite)
    } else {
        // Other finishes get a single hard lift shadow instead of a side, unless the controls turn
        // shadows off.
        val l = f.lift
        if (l != null && !f.shadowOff) {
            shadows += "${format2(l.dxEm * px)}px ${format2(l.dyEm * px)}px 0 ${l.color}"
        }
    }
    f.ink.glow?.let { g ->
        if (f.lite) return@let
        // Lite mode drops the glow. Strength above 1 is split across two equal layers, so 1.6
        // becomes two layers at alpha 0.8, and each alpha is clamped to 0..1.
        val layers = if (g.strength > 1) 2 else 1
        val each = tintAt(g.color, clamp(g.strength / layers, 0.0, 1.0))
        repeat(layers) { shadows += "0 0 ${format2(g.radius)}px $each" }
    }
    // Null instead of an empty string, so the caller can leave textShadow out entirely.
    return shadows.takeIf { it.isNotEmpty() }?.joinToString(", ")
}

// Rebuild a hex color as rgba() at a target alpha.
private fun tintAt(hex: String, a: Double): String {
    // An unparseable color is returned without any alpha applied.
    val c = rgb(hex) ?: return hex
    return "rgba(${c[0]},${c[1]},${c[2]},${formatFixed(a, 3)})"
}

private fun finishStyle(f: Finish, px: Double, bent: Boolean): Map<String, Any?> {
    val shadow = finishShadow(f, px, bent)
    // --tpl-ts-pre carries the same shadow list, comma-terminated.
    var s = if (shadow != null) css("textShadow" to shadow, "--tpl-ts-pre" to "$shadow,") else css()
    if (f.kind == "roundfill") {
        // Roundfill strokes the glyph in its face color under the fill.
        s = s + css("WebkitTextStroke" to "${format2(px * 0.1)}px ${f.ink.face}", "paintOrder" to "stroke fill")
    }
    return s
}

/**
 * Width is at least 1 px. The anchor sits at the horizontal middle and d×px down, which is the
 * baseline for the `d` passed in. Map `+` lets the later size keys override the same keys in the
 * pose style.
 */
private fun wholeWord(bw: PlacedWord, text: String, px: Double, d: Double): WordBox {
    val w = max(1.0, bw.width)
    return WordBox(
        width = w, height = px, ax = w / 2, ay = d * px,
        node = { style, fillStyle, colored ->
            WordSpan(bw.bw.w, text, null,
                style + fillStyle + css(
                    "width" to fixed2(w), "height" to fixed2(px),
                    "lineHeight" to "${format2(px)}px", "textAlign" to "center"
                ), colored)
        },
    )
}

private fun curvedWord(bw: PlacedWord, text: String, px: Double, r: Double, measure: String, d: Double): WordBox {
    // The box height adds the arc's sag to the font size, so letters bending below the line stay
    // inside the box.
    val a = arcLetters(text, MeasureFace(measure), px, r)
    return WordBox(
        width = a.width, height = px + a.sag, ax = a.width / 2, ay = d * px,
        node = { style, fillStyle, colored -> CurvedWord(bw.bw.w, text, MeasureFace(measure), px, r, style, fillStyle, colored) },
    )
}

/**
 * One letter of a growing word: its position relative to the word's center on the arc, its
 * rotation in degrees, its advance width, its own font size and its baseline distance from the
 * top.
 */
private class Part(val ch: String, val x: Double, val y: Double, val rot: Double, val w: Double, val p: Double, val bft: Double)

// Letters that grow along the word, each placed on the arc when there is one.
private fun growingWord(
    bw: PlacedWord, text: String, px: Double, r: Double, measure: String,
    tracking: Double, asc: Double, desc: Double,
): WordBox {
    val chars = letters(text)
    /**
     * Each letter's size is px times a `letterRamp` factor between the bounds 0.8 and 1.25, taken
     * by its index.
     */
    val ramps = chars.indices.map { i -> letterRamp(i, chars.size, 0.8, 1.25) * px }
    val widths = chars.mapIndexed { i, ch ->
        measureText(ch, MeasureFace(measure, 0.0), ramps[i]) + ramps[i] * tracking
    }
    /**
     * An empty or NaN total becomes 1 so the centering and width below stay finite.
     */
    val total = widths.sum().let { if (it == 0.0 || it.isNaN()) 1.0 else it }
    val letterHeights = ramps.map { baselineFromTop(asc, desc) * it }
    val lineTop = letterHeights.max()
    /**
     * Only a finite positive radius bends the letters; a zero, negative or infinite radius lays
     * them flat.
     */
    val arcing = abs(r) <= Double.MAX_VALUE && r > 0
    /**
     * `acc` starts at the left edge of a word centered on 0, and `pos` is each letter's center
     * along the line.
     */
    var acc = -total / 2
    var sag = 0.0
    val parts = ArrayList<Part>()
    for (i in chars.indices) {
        val adv = widths[i] / 2
        val pos = acc + adv
        acc += widths[i]
        val th: Double
        val lx: Double
        val ly: Double
        if (arcing) {
            // The arc-length position becomes an angle. With r = 100 and pos = 50, θ = 0.5 rad, x
            // ≈ 47.9, y ≈ 12.2 below the line, and the letter turns ≈ 28.6°.
            th = pos / r
            lx = sin(th) * r
            ly = (1 - cos(th)) * r
        } else {
            th = 0.0
            lx = pos
            ly = 0.0
        }
        sag = max(sag, ly)
        parts.add(Part(ch = chars[i], x = lx, y = ly, rot = th * 180 / PI, w = widths[i], p = ramps[i], bft = letterHeights[i]))
    }
    /**
     * The height covers the deepest sag, the tallest baseline and 0.3 em below it for descenders.
     */
    val h = sag + lineTop + 0.3 * px
    return WordBox(
        width = total, height = h, ax = total / 2, ay = lineTop,
        node = { style, fillStyle, colored ->
            WordSpan(
                bw.bw.w, null,
                parts.map { part ->
                    val rotVal = if (part.rot == 0.0 || part.rot.isNaN()) null else "rotate(${formatFixed(part.rot, 3)}deg)"
                    // `top` puts each letter's baseline at lineTop + y, so letters of different
                    // sizes share a baseline. A zero or NaN rotation gives a null transform.
                    h("span", css(
                        "position" to "absolute", "display" to "inline-block", "whiteSpace" to "pre",
                        "left" to fixed2(total / 2 + part.x - part.w / 2),
                        "top" to fixed2(lineTop + part.y - part.bft),
                        "width" to fixed2(part.w), "height" to fixed2(part.p), "fontSize" to fixed2(part.p),
                        "lineHeight" to "${format2(part.p)}px", "textAlign" to "center",
                        "transformOrigin" to "${format2(part.w / 2)}px ${format2(part.bft)}px",
                        "transform" to rotVal, // spin about the letter's own center on the baseline
                    ) + fillStyle, part.ch, attrs = mapOf("data-cl-glyph" to ""))
                },
                style + css("width" to fixed2(total), "height" to fixed2(h), "position" to "relative"),
                colored,
            )
        },
    )
}

// Gradient fill; lettered words drop vertical padding and margins.
private fun letterFill(g: OwnGradient, lettered: Boolean): Map<String, Any?> {
    val f = gradientFill(g.stops, g.angle)
    if (!lettered) return f
    return f + css("paddingTop" to 0, "paddingBottom" to 0, "marginTop" to 0, "marginBottom" to 0)
}

private fun ownGradientOf(w: CleanWord): OwnGradient? {
    val c = w.style?.text?.color
    val stops = c?.stops
    // Needs gradient mode and at least two stops. Stops with a bad hex or a non-finite position
    // are dropped, and positions are clamped to 0..1.
    if (c?.mode != "gradient" || stops == null || stops.size < 2) return null
    var gg = stops.filter { OWN_HEX.matches(it.hex) && abs(it.pos) <= Double.MAX_VALUE }
        .map { GradientStop(min(1.0, max(0.0, it.pos)), it.hex) }
    // If filtering leaves fewer than two stops, the word falls back to a plain color. A missing or
    // non-finite angle becomes 90.
    if (gg.size < 2) return null
    val ang = c.angle
    return OwnGradient(gg, if (ang != null && abs(ang) <= Double.MAX_VALUE) ang else 90.0)
}

// ── Visible-beat selection ──────────────────────────────────────────────────

// The beats open at `t`; with `dimAhead` the opening edge widens by 1e-9.
fun visibleBeats(plan: TalkPlan, t: Double, dimAhead: Boolean): List<BeatPlan> =
    plan.beats.filter { bp ->
        val open = if (dimAhead) bp.open - 1e-9 else bp.open
        // The window is half-open, so a beat closing exactly when the next one opens never shows
        // at the same time as it.
        t >= open && t < bp.close
    }

// ── Follow ──────────────────────────────────────────────────────────────────

// The frame a following beat is kept inside: 4% padding at the sides and
// bottom, the top from the safe area (at most 4%).
fun followRect(w: Double, h: Double, aspect: String = "9:16"): PxBox {
    // For 1080×1920 with a safe top above 4%, pad = 43.2 and top = 76.8, giving a box of
    // 993.6×1800 at (43.2, 76.8).
    val pad = w * 0.04
    val top = min(safeArea(aspect).top, 0.04) * h
    return PxBox(x = pad, y = top, w = max(1.0, w - 2 * pad), h = max(1.0, h - pad - top))
}

// Beat boxes, cached per plan object.
private val BOUNDS_CACHE: MutableMap<BeatPlan, PxBox> = Collections.synchronizedMap(WeakHashMap<BeatPlan, PxBox>())

private fun boxOf(bp: BeatPlan): PxBox = BOUNDS_CACHE.getOrPut(bp) { beatBox(bp) }

// The beat's pixel bounds, sampled at each word's edges and center.
fun beatBox(bp: BeatPlan): PxBox {
    var maxX = Double.NEGATIVE_INFINITY
    var minX = Double.POSITIVE_INFINITY
    var minY = Double.POSITIVE_INFINITY
    var maxY = Double.NEGATIVE_INFINITY
    for (row in bp.place.rows) {
        for (word in row.words) {
            // Three samples per word, at its left edge, its center and its right edge, are mapped
            // through the row path, so curved rows are bounded by where the word actually lands.
            val xs = doubleArrayOf(word.at - word.width / 2, word.at, word.at + word.width / 2)
            for (i in xs.indices) {
                val x = xs[i]
                val p = pointAt(row.path, x)
                // Padding per word is 0.2 px-per-size on both sides, 0.75 above and 0.25 below the
                // dy-shifted point. A 40 px word on y = 500 spans 470..510.
                minX = min(minX, p.x - word.px * 0.2)
                maxX = max(maxX, p.x + word.px * 0.2)
                minY = min(minY, p.y + word.dy - word.px * 0.75)
                maxY = max(maxY, p.y + word.dy + word.px * 0.25)
            }
        }
    }
    // With no words minX stays infinite, and a 1×1 box at the origin is returned.
    if (abs(minX) <= Double.MAX_VALUE) return PxBox(x = minX, y = minY, w = max(1.0, maxX - minX), h = max(1.0, maxY - minY))
    return PxBox(0.0, 0.0, 1.0, 1.0)
}

// ── One word at `t` ─────────────────────────────────────────────────────────

// A word's opacity at `t`: hidden or gone words are 0, upcoming words take the
// dim level, else the pose's opacity times the word's own.
fun wordOpacity(bp: BeatPlan, j: Int, t: Double, c: FinchControls): Double {
    val w = bp.beat.words[j]
    if (w.w.style?.hide == true) return 0.0
    val times = bp.times[j]
    if (t >= times.gone) return 0.0
    val own = ownIn(bp, j, c)
    // Before its entry a word is invisible, unless the beat is already open and upcoming words are
    // dimmed, in which case it shows at the dim level.
    if (t < own.at) return c.upcomingDim?.takeIf { t >= bp.open } ?: 0.0
    // The product is clamped, so an own opacity can only lower the pose's opacity.
    return clamp(wordPose(bp, j, t, c).opacity * ownOf(w.w).opacity)
}

// ── The frame ───────────────────────────────────────────────────────────────

// Rotates (x, y) by `deg` degrees.
private fun rot(x: Double, y: Double, deg: Double): Pair<Double, Double> {
    val r = deg * PI / 180
    // Standard 2D rotation; with y downward, positive degrees turn clockwise on screen. rot(0, 10,
    // 90) gives (−10, ≈0).
    return Pair(cos(r) * x - sin(r) * y, x * sin(r) + y * cos(r))
}

/** True for scripts other than Latin and unknown ones. */
private fun joinedScript(text: String): Boolean {
    val script = scriptOf(text)
    // Such text is laid out as one whole word, with no per-letter placement.
    return script != "latn" && script != "other"
}

// Stage life shifts, cached per stage and block.
private val LIFE_SHIFTS: MutableMap<Stage3d, MutableMap<String, Shift>> =
    Collections.synchronizedMap(WeakHashMap<Stage3d, MutableMap<String, Shift>>())

fun renderFrame(ctx: RenderCtx): LookFrame {
    val plan = ctx.plan
    val t = ctx.t
    val theme = ctx.theme
    val controls = plan.controls
    // Quotes are removed from a custom family before it is quoted and put in front of the theme's
    // font stack.
    val fontStackCss = controls.fontFamily?.let { "\"${it.replace("\"", "")}\", ${fontStack(theme.face.family)}" }
        ?: fontStack(theme.face.family)
    val m = theme.face.measure
    val v = verticals(m)
    val baseline = baselineFromTop(v.asc, v.desc)
    val tracking = theme.face.tracking + controls.tracking
    val behind = mutableListOf<Node>()
    val front = mutableListOf<Node>()
    val defs = mutableListOf<Node>()

    // When upcoming words are dimmed, the opening edge is widened so a beat opening at `t` within
    // rounding still counts.
    for (bp in visibleBeats(plan, t, controls.upcomingDim != null)) {
        // A beat goes to the behind layer only when its placement asks for it and the plan has a
        // cutout.
        val sinkBehind = bp.place.behind && plan.cutout
        val rows = mutableListOf<Node>()
        var anyVisible = false
        for (row in bp.place.rows) {
            val pxMax = row.words.maxOf { it.px }
            // The word gap is 0.3 of the row's largest size; 40 px words get 12 px gaps.
            val markEm = 0.3 * pxMax
            val gap = fixed2(markEm)
            // Each row starts at the left edge of its first word.
            val origin = pointAt(row.path, row.words[0].at - row.words[0].width / 2)
            val rx = origin.x
            // The row's top edge is found by lifting the left-edge path point by the tallest
            // word's baseline share.
            val ry = origin.y - pxMax * baseline
            val wordNodes = mutableListOf<Node>()
            var cursor = 0.0
            for (pw in row.words) {
                // Found by identity, so the index matches `bp.times` and `bp.beat.words` for this
                // placed word.
                val j = bp.beat.words.indexOfFirst { it === pw.bw }
                val opacity = wordOpacity(bp, j, t, controls)
                if (opacity > 0.001) anyVisible = true
                val speaking = t >= bp.times[j].`in`
                // A word counts as spoken from its in time until its end, and only when a spoken
                // control exists.
                val spoken = speaking && t < bp.beat.words[j].w.end && controls.spoken != null
                // A spoken word grows by the spoken control's factor.
                val sweep = if (spoken) controls.spoken?.grow?.takeIf { it != 0.0 } ?: 1.0 else 1.0
                val ink = inkFor(theme, controls, pw, spoken = spoken, cap = bp.own)
                val finish = Finish(ctx.letters, theme.depthEm, theme.lift, ink, ctx.lite, controls.shadowOff)
                val word = bp.beat.words[j].w
                val grad = ownGradientOf(word)
                val ownColored = grad != null || ownOf(word).color != null
                // Paths that aren't arcs get an infinite radius, which every later check treats as
                // flat.
                val r = (row.path as? ArcPath)?.r ?: Double.POSITIVE_INFINITY
                val scriptJoined = joinedScript(pw.text)
                // Caps marks per-letter layouts (curved or swell) and turns CSS letter-spacing
                // off, because `growingWord` already adds tracking into each letter's width.
                val caps = if (scriptJoined) false else abs(r) <= Double.MAX_VALUE || ctx.letters == "swell"
                // The order is: joined scripts always whole, then swell letters (even on flat
                // rows), then finite arcs curved, otherwise whole.
                val glyph = if (scriptJoined) wholeWord(pw, pw.text, pw.px, baseline)
                    else if (ctx.letters == "swell") growingWord(pw, pw.text, pw.px, r, m, tracking, v.asc, v.desc)
                    else if (abs(r) <= Double.MAX_VALUE) curvedWord(pw, pw.text, pw.px, r, m, baseline)
                    else wholeWord(pw, pw.text, pw.px, baseline)
                // The cursor follows the row's left-to-right flow with the same gap, so `turnedAt`
                // can subtract this flow position and move the anchor onto the path point.
                val glyphX = rx + cursor + glyph.ax
                val glyphY = ry + glyph.ay
                cursor += glyph.width + gap
                // Sit the word on the path and shift it off the path's tangent.
                val tp = pointAt(row.path, pw.at)
                // The word's perpendicular offset dy is turned with the path tangent; at 0° it is
                // simply (0, dy).
                val (ox, oy) = rot(0.0, pw.dy, tp.deg)
                val own = ownOf(word)
                val turned = turnedAt(bp, j, controls, pw, tp, ox, own, glyphX, oy, glyphY, sweep, t)
                val blurStrength = bp.own.blur ?: controls.blur
                val settled = t >= bp.times[j].out
                // Blur starts once the word is speaking and never runs in lite mode. Settled brow
                // words blur away between their out and gone times. All other words get a motion
                // blur sampled by re-running `turnedAt` at nearby times.
                val blur = if (speaking && !ctx.lite) {
                    if (bp.place.slot == "brow" && settled) {
                        blurAway(
                            t, bp.times[j].out, bp.times[j].gone,
                            BLUR_AWAY_HANDOVER.ofWidth * ctx.w, ctx.fps, glyph.width,
                            1.2 * pw.px, ctx.lite, blurStrength,
                        )
                    } else travelBlur(
                        { tt ->
                            val t2 = turnedAt(bp, j, controls, pw, tp, ox, own, glyphX, oy, glyphY, sweep, tt)
                            TravelPose(t2.x, t2.y, t2.scale, t2.turn)
                        }, t, ctx.fps, glyph.width, pw.px * 1.2, glyph.ax, glyph.ay - pw.px * PIVOT_EM,
                        if (bp.place.slot == "brow" && controls.wordIn == null && t < bp.times[j].`in` + 0.12 / controls.speed) BROW_DROP_SMEAR else null,
                        blurStrength,
                    )
                } else null
                // Filter definitions are collected across all beats and emitted once at the end of
                // the frame.
                blur?.defs?.let {
                    defs.add(h("span", css("display" to "contents"), it))
                }
                // Weight falls back from the word's own value to the controls' and then the
                // theme's. A gradient word without caps moves its origin down by GRAD_ROOM_EM.
                var poseStyle = css(
                    "fontFamily" to (own.fontFamily?.let { "\"${it.replace("\"", "")}\", $fontStackCss" } ?: fontStackCss),
                    "fontWeight" to (own.fontWeight ?: controls.weight ?: theme.face.weight),
                    "fontStyle" to (if (controls.italic) "italic" else null),
                    "fontSize" to fixed2(pw.px),
                    "letterSpacing" to (if (tracking != 0.0 && !tracking.isNaN() && !caps) "${format2(pw.px * tracking)}px" else null),
                    "color" to ink.face,
                    "flex" to "none", "isolation" to "isolate", "zIndex" to 0,
                    // Spin about the word's middle above the baseline.
                    "transformOrigin" to "${format2(glyph.ax)}px ${format2(glyph.ay - pw.px * PIVOT_EM + if (grad != null && !caps) GRAD_ROOM_EM * pw.px else 0.0)}px",
                    "transform" to "translate(${format2(turned.x)}px, ${format2(turned.y)}px) rotate(${formatFixed(turned.turn, 3)}deg) scale(${formatFixed(turned.scale, 4)})",
                    "opacity" to fixed(opacity, 4)
                )
                // Gradient words skip the shadow finish so it can't paint under the fill.
                if (grad == null) {
                    // The bent side angle needs both caps and a finite arc; swell letters on a
                    // flat row use the straight angle.
                    poseStyle = poseStyle + finishStyle(finish, pw.px, caps && abs(r) <= Double.MAX_VALUE)
                }
                if (blur != null && blur.id != null) {
                    // The blur filter goes in front of any filter already present in the style,
                    // and `listOfNotNull` drops whichever is missing.
                    poseStyle = poseStyle + css("filter" to listOfNotNull(blur.filter, poseStyle["filter"] as? String).joinToString(" "))
                }
                wordNodes.add(
                    glyph.node(
                        poseStyle,
                        if (grad != null) letterFill(grad, caps) else css(),
                        ownColored,
                    )
                )
            }
            // Each row box sits at the row's left edge and top, and words align to its top so the
            // glyph anchors match glyphY.
            rows.add(WordRow(wordNodes, gap = gap, style = css("position" to "absolute", "left" to fixed2(rx), "top" to fixed2(ry), "alignItems" to "flex-start")))
        }
        // A beat with no word above 0.001 opacity emits no node, though its blur defs may already
        // have been added.
        if (anyVisible) {
            val pose = beatPose(bp, t, controls)
            val person = ctx.person
            val following = person != null && bp.follows
            val fr = if (following) followRect(ctx.w, ctx.h, ctx.aspect ?: "9:16") else null
            var follows: FollowShift? = null
            var hold: StageView? = null
            val stage = ctx.stage
            if (stage != null) {
                val box = boxOf(bp)
                // The block is placed from the cached bounds and kept until the beat closes. Its
                // whole-life shift is then applied to the view at `t`.
                val block = stage.place(box, bp.laidAt, StagePlaceOpts(until = bp.close))
                val life = lifeShift(stage, block, bp.open, bp.close, ctx.w, ctx.h)
                var view = stage.at(block, t)
                if (life.dx != 0.0 || life.dy != 0.0) view = shiftView(view, life.dx, life.dy)
                // The speaker dodge only applies while the block is in front.
                if (following && view.front) {
                    val shift = speakerShift(
                        person!!, bp.followFrom, t, FollowOptions(stage, block, FollowKeep(view.bounds, fr!!)),
                    )
                    if (shift.dx != 0.0 || shift.dy != 0.0)
                        // The shift moves the view but keeps the zoom of the view before shifting.
                        view = shiftView(view, shift.dx, shift.dy).copy(zoom = view.zoom)
                }
                hold = view
            } else if (following) {
                val img = boxOf(bp)
                val shift = speakerShift(person!!, bp.followFrom, t, FollowOptions(keep = FollowKeep(img, fr!!)))
                // Without a stage, a nonzero follow shift becomes a translate in front of the beat
                // transform; a zero shift adds nothing.
                follows = if (shift.dx != 0.0 || shift.dy != 0.0) shift else null
            }

            // The beat box covers the frame and pivots on the placement's anchor. Its transform
            // runs follow translate, then pose, then the controls' stretch.
            val style = css("position" to "absolute", "left" to 0, "top" to 0, "width" to ctx.w, "height" to ctx.h) +
                css(
                    "transformOrigin" to "${format2(bp.place.ax)}px ${format2(bp.place.ay)}px",
                    "transform" to (follows?.let { "translate(${format2(it.dx)}px, ${format2(it.dy)}px) " } ?: "") +
                        cssPose(pose, bp.place.px) + stretch(controls),
                    "opacity" to fixed(clamp(pose.opacity), 4)
                )
            val node = h("div", style, rows)
            val attrs = mutableMapOf<String, Any>("data-finch-beat" to bp.beat.i)
            // Marks beats whose held view carries a transform.
            if (!hold?.transform.isNullOrEmpty()) attrs["data-hold"] = ""
            when {
                sinkBehind -> behind.add(held(hold, ctx.w, ctx.h, ctx.lite, attrs, node))
                else -> front.add(held(hold, ctx.w, ctx.h, ctx.lite, attrs, node))
            }
        }
    }
    // Blur filter defs go into one zero-size node in the front layer.
    if (defs.isNotEmpty()) {
        front.add(
            h("div", css("position" to "absolute", "width" to 0, "height" to 0, "overflow" to "hidden"),
                defs)
        )
    }
    // Either layer is null when it has no nodes.
    val b = renderLayer(ctx, controls, behind, "behind")
    val fr = renderLayer(ctx, controls, front, "front")
    return LookFrame(b, fr)
}

// Position, turn and scale of one word at time `at`: its path point and
// tangent, its pose, its own offset, turn and scale, and the spoken grow.
private fun turnedAt(
    bp: BeatPlan, j: Int, controls: FinchControls, pw: PlacedWord, tp: PointAtResult,
    ox: Double, o: WordOwn, glyphX: Double, oy: Double, glyphY: Double, sweep: Double,
    at: Double,
): Turned {
    // Before its in time a word uses REST, so a word that hasn't started yet holds still at its
    // path point.
    val times = bp.times[j]
    val resting = at >= times.`in`
    val pose = if (resting) wordPose(bp, j, at, controls) else REST
    // The pose offset, lifted to the pivot, is turned with the tangent so entry motion follows the
    // path's direction.
    val (dx, dy) = rot(pose.x * pw.px, pose.y * pw.px - pw.px * PIVOT_EM, tp.deg)
    return Turned(
        x = tp.x + ox + dx + o.dx * pw.px - glyphX,
        y = tp.y + oy + dy + o.dy * pw.px - (glyphY - pw.px * PIVOT_EM),
        turn = jsMod(jsMod(tp.deg + pose.rotate + pw.tilt + o.rotate + 180, 360.0) + 360, 360.0) - 180,
        scale = pose.scale * o.scale * sweep,
    )
}

// One full-frame layer of beat nodes, or null when there are none.
private fun renderLayer(ctx: RenderCtx, controls: FinchControls, nodes: List<Node>, layer: String): Node? {
    if (nodes.isEmpty()) return null
    return h("div", css(
        "position" to "absolute", "left" to 0, "top" to 0, "width" to ctx.w, "height" to ctx.h,
        "overflow" to "visible", "pointerEvents" to "none",
        "opacity" to (if (controls.opacity < 1) controls.opacity else null),
    ), nodes, attrs = mapOf("data-finch" to layer))
}

// The controls' non-uniform scale, or nothing at identity.
private fun stretch(c: FinchControls): String =
    if (c.scaleX == 1.0 && c.scaleY == 1.0) "" else
        " scale(${formatFixed(c.scaleX, 4)}, ${formatFixed(c.scaleY, 4)})"

// The shift that keeps a staged block's front-facing footprint inside the
// frame over its life, sampled every LIFE_STEP_S and cached per stage.
private fun lifeShift(stage: Stage3d, block: StageBlock, from: Double, to: Double, w: Double, h: Double): Shift {
    val byStage: MutableMap<String, Shift> = LIFE_SHIFTS.getOrPut(stage) { Collections.synchronizedMap(HashMap<String, Shift>()) }
    val b = block.box
    // The key rounds the box to 2 decimals and includes the block start, the life span and the
    // frame size, so a change to any of them computes a new shift.
    val key = "${toFixed(b.x, 2)},${toFixed(
        b.y, 2
    )},${toFixed(
        b.w, 2
    )},${
        toFixed(
            b.h, 2
        )
    },${jsNumber(
        block.t0
    )},${jsNumber(from)},${jsNumber(to)},${jsNumber(w)},${jsNumber(h)}"
    when (val hit = byStage[key]) {
        null -> {}
        else -> return hit
    }
    val frame = PxBox(0.0, 0.0, w, h)
    val span = to - from
    // A zero-length life still takes one step, which samples the start twice.
    val steps = max(1, ceil(span / LIFE_STEP_S).toInt())
    var out: Shift = Shift(0.0, 0.0)
    var prev: PxBox? = null
    for (i in 0..steps) {
        val v = stage.at(block, from + span * i / steps)
        // Samples where the block faces away are skipped; if no sample faces front the shift stays
        // (0, 0).
        if (!v.front) continue
        var bounds = v.bounds
        val p = prev
        // Bounds grow into the union of every front-facing footprint so far, so the final shift
        // keeps the whole swept area inside the frame.
        if (p != null) {
            val unx = min(p.x, bounds.x)
            val uny = min(p.y, bounds.y)
            bounds = PxBox(
                x = unx,
                y = uny,
                w = max(p.x + p.w, bounds.x + bounds.w) - unx,
                h = max(p.y + p.h, bounds.y + bounds.h) - uny,
            )
            // A footprint that outgrows the frame can't be kept inside; stop here.
            if (bounds.w > w || bounds.h > h) break
        }
        prev = bounds
        val d = insideShift(bounds, frame)
        out = Shift(d.dx, d.dy)
    }
    // The per-stage map is emptied once it passes 400 keys, which bounds its memory at the cost of
    // recomputing.
    if (byStage.size > 400) byStage.clear()
    byStage[key] = out
    return out
}

private fun travelBlur(
    poseAt: (Double) -> TravelPose, t: Double, fps: Double,
    w: Double, h: Double, ox: Double, oy: Double, strength: Double?, amount: Double,
): KitBlur {
    val blur = travelBlurAt(poseAt, t, TravelBlurOpts(fps, WH(w, h), XY(ox, oy), strength, amount = amount))
    // The kit result is narrowed to its id, its defs and a string filter taken from its style, or
    // null.
    return KitBlur(blur.id, blur.defs, blur.style["filter"] as? String)
}

private fun blurAway(
    t: Double, from: Double, until: Double, maxPx: Double, fps: Double,
    w: Double, h: Double, lite: Boolean, amount: Double,
): KitBlur {
    // Same narrowing as `travelBlur`, for a word blurring away between `from` and `until`.
    val away = blurAwayAt(t, BlurAwayOpts(from, until, maxPx, fps, WH(w, h), lite, amount))
    return KitBlur(away.id, away.defs, away.style["filter"] as? String)
}

// A beat node held in its stage view inside a full-frame box.
private fun held(view: StageView?, w: Double, h: Double, lite: Boolean, attrs: Map<String, Any>, child: Node): Node =
    Held(view, "frame", StageFrame(w, h), lite = lite, attrs = attrs, children = child)

/**
 * For ascent 0.9 and descent 0.2 this gives (1 + 0.9 − 0.2)/2 = 0.85 of the size from the top.
 */
private fun baselineFromTop(asc: Double, desc: Double): Double = (1 + asc - desc) / 2

// Remainder whose sign follows the dividend, as in JavaScript.
private fun jsMod(a: Double, b: Double): Double = a % b
