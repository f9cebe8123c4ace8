/*
 * Turns one moment of a talk into a frame of the heron caption look, built as nodes with inline
 * CSS. drawHeron reads captions through heronCaptions, which uses planOf and readTalk, and skips
 * sets outside their open–close span. Each remaining set gets its layout from placedFor and is
 * rendered by setPicture, which wraps bigWord and up to three smallLine rows in a full-frame div
 * that carries the exit pose. Entrance timing in both word renderers runs through rate, so a set
 * that leaves early speeds its entrances up. Layouts are cached per set in PLACED and checked
 * plans in input.memo, so both persist between frames.
 */
package com.rentaro.render.captions.looks.heron

import com.rentaro.render.captions.looks.contract.CleanWord
import com.rentaro.render.captions.looks.contract.DrawInput
import com.rentaro.render.captions.looks.contract.GradientStop
import com.rentaro.render.captions.looks.contract.LookFrame
import com.rentaro.render.captions.looks.contract.ShownGroup
import com.rentaro.render.captions.looks.dom.Node
import com.rentaro.render.captions.looks.dom.css
import com.rentaro.render.captions.looks.dom.fixed
import com.rentaro.render.captions.looks.dom.fragment
import com.rentaro.render.captions.looks.dom.h
import com.rentaro.render.captions.looks.dom.jsNumber
import com.rentaro.render.captions.looks.dom.plus
import com.rentaro.render.captions.looks.dom.toFixed
import com.rentaro.render.captions.looks.dom.NO_CSS
import com.rentaro.render.captions.looks.kit.BlurAwayOpts
import com.rentaro.render.captions.looks.kit.MeasureFace
import com.rentaro.render.captions.looks.kit.PersonFrame
import com.rentaro.render.captions.looks.kit.Placed
import com.rentaro.render.captions.looks.kit.TextKnobs
import com.rentaro.render.captions.looks.kit.TravelBlurOpts
import com.rentaro.render.captions.looks.kit.TravelPose
import com.rentaro.render.captions.looks.kit.WH
import com.rentaro.render.captions.looks.kit.XY
import com.rentaro.render.captions.looks.kit.WordRow
import com.rentaro.render.captions.looks.kit.WordSpan
import com.rentaro.render.captions.looks.kit.arrival
import com.rentaro.render.captions.looks.kit.between
import com.rentaro.render.captions.looks.kit.blurAwayAt
import com.rentaro.render.captions.looks.kit.clamp
import com.rentaro.render.captions.looks.kit.departure
import com.rentaro.render.captions.looks.kit.ease
import com.rentaro.render.captions.looks.kit.fontStack
import com.rentaro.render.captions.looks.kit.gradientFill
import com.rentaro.render.captions.looks.kit.idle
import com.rentaro.render.captions.looks.kit.personForSpan
import com.rentaro.render.captions.looks.kit.plainCaptions
import com.rentaro.render.captions.looks.kit.readControls
import com.rentaro.render.captions.looks.kit.readPerson
import com.rentaro.render.captions.looks.kit.spaceGap
import com.rentaro.render.captions.looks.kit.travelBlurAt
import com.rentaro.render.captions.looks.kit.tuckCheck
import com.rentaro.render.captions.looks.kit.twoLayers
import com.rentaro.render.captions.looks.kit.unit
import com.rentaro.render.captions.looks.kit.wordOwn
import com.rentaro.render.captions.looks.kit.plan.CheckedPlan
import com.rentaro.render.captions.looks.kit.plan.checkPlan
import java.util.Collections
import java.util.WeakHashMap
import kotlin.math.abs

/**
 * Em distances are multiplied by the word's pixel size when drawn. Second durations are divided by
 * the entrance rate from rate, so they shrink when a set must leave early.
 */
const val RISE_EM = 0.15          // rise/drop: travel, in em
const val DRIFT_EM = 0.3     // drift-in: travel, in em
const val LETTER_FADE_S = 0.15  // letters-in: seconds a letter takes to fade
const val LETTER_SPREAD_S = 0.15   // letters-in: seconds the reveal spread spans
const val POST_RISE_EM = 0.3  // rise-in: rise distance, in em
const val POST_RISE_S = 0.2   // rise-in: seconds the rise takes
/**
 * In bigPose's focus case this divides normalised progress rather than seconds, so the focus fade
 * reaches full opacity at 0.45 of the entrance span.
 */
const val DRIFT_S = 0.45      // drift: seconds of travel; focus-in: fade span
const val SLIDE_EM = 1.35     // slide entrances: travel, in em
/**
 * A typed span lasts (letters − 1) × this + 0.001 s at rate 1, with a floor of one step; a
 * five-letter word takes 4 × 0.067 + 0.001 = 0.269 s.
 */
const val TYPE_LETTER_S = 0.067 // type-in: seconds per letter

/**
 * The class covers code points U+0900 to U+0DFF only; text in any script outside that range passes
 * isLatinish and gets the letter-by-letter reveal.
 */
private val INDIC_BLOCK = Regex("[\u0900-\u0dff]")
/**
 * Matches only when the stack begins with a double-quoted name, such as "A" in `"A", serif`; an
 * unquoted first family gives no match, and fam returns the stack unchanged.
 */
private val FIRST_FAMILY = Regex("^(\"[^\"]+\")")
/**
 * The capture keeps the sign, so emToPx turns "-0.1em" at 40 px into -4 px. A run such as
 * "1.2.3em" is captured whole, and parseFloatJs reads only its leading 1.2.
 */
private val EM_NUMBER = Regex("(-?[\\d.]+)em")
/**
 * Accepts exactly six hex digits with an optional leading #; shorthand like "#fff", named colours
 * and rgb() fail the match.
 */
private val HEX6 = Regex("^#?([0-9a-fA-F]{6})$")

private fun isLatinish(text: String): Boolean {
    // Letter-by-letter entrances are only for spans with no complex-script
    // characters (Devanagari 0900 … Sinhala 0DFF); splitting those would break
    // shaping, so they keep the whole-span reveal.
    return !INDIC_BLOCK.containsMatchIn(text)
}

// The font stack for a face; an own Devanagari family slots in right after
// the first family unless the user picked the font.
private fun fam(face: Face, user: String? = null): String {
    val stack = fontStack(user ?: face.family)
    if (face.devaFamily != null && user == null) {
        val m = FIRST_FAMILY.find(stack)
        if (m != null) {
            // With stack `"A", serif` and devaFamily "B", the match ends at the closing quote, so
            // the result is `"A", "B", serif`.
            return stack.substring(0, m.range.last + 1) + ", \"" + face.devaFamily + "\"" +
                stack.substring(m.range.last + 1)
        }
    }
    return stack
}

// Rewrites every `em` length in a CSS value as px at the given font size.
private fun emToPx(cssText: String, px: Double): String =
    EM_NUMBER.replace(cssText) { m -> toFixed(parseFloatJs(m.groupValues[1]) * px, 2) + "px" }

// JS parseFloat: the leading number, or NaN.
private fun parseFloatJs(s: String): Double {
    // Behaves like parseFloat on the captured text: "1." and ".5" are accepted and "-0.25" keeps
    // its sign. Text with no leading digit, such as a lone ".", gives NaN.
    val m = Regex("^-?(\\d+\\.?\\d*|\\.\\d+)").find(s) ?: return Double.NaN
    return m.value.toDouble()
}

/**
 * Two lowercase hex digits, so 10 becomes "0a" and 255 becomes "ff".
 */
private fun hex2(c: Int): String = c.toString(16).padStart(2, '0')

// Darkens (k < 0) or lightens (k > 0) a #rrggbb colour; other input is returned as is.
fun shade(hex: String, k: Double): String {
    // The colour is trimmed before matching; the result is lowercase with a leading #, even when
    // the input lacked one.
    val m = HEX6.find(hex.trim()) ?: return hex
    val n = m.groupValues[1].toInt(16)
    val rgb = intArrayOf(n shr 16 and 0xff, n shr 8 and 0xff, n and 0xff)
    // Darkening scales each channel by 1 + k, and lightening moves it toward 255 by k, so k = -1
    // gives black and k = 1 gives white. Example: #ff8000 with k = -0.38 gives channels 158.1,
    // 79.36 and 0, which round to #9e4f00.
    return "#" + rgb.map { v -> jsRound(if (k < 0.0) v * (1.0 + k) else (255 - v) * k + v).toInt() }
        .joinToString("") { hex2(it) }
}

/**
 * With the back ease at 0 the grow scale is 0.3, and at 1 it is 0.3 + 0.7 = 1.0; any ease value
 * above 1 shows as a scale above 1.
 */
private const val GROW_FROM = 0.3 // grow: starting scale (back-eased overshoot)

private const val GROW_BACK = 2.5 // grow: the ease-out-back overshoot amount

/**
 * The focus scale falls quadratically as 1 + 0.3 × (1 − k)²: it is 1.3 at k = 0, 1.075 at k = 0.5
 * and 1.0 at k = 1.
 */
private const val FOCUS_FROM = 1.3 // focus-in: starting multiple of the set size

// The big entrance poses. Position math is in `em`; scale and opacity are
// unit-normalised. progress is raw linear progress.
private fun bigPose(
    name: String,
    progress: Double,
    travel: Double? = null,
    slide: Double? = null,
): BigPoseResult {
    // Progress is clamped before posing. Results come in the order x, y, scale, opacity; x and y
    // are in em, and bigWord multiplies them by the word's pixel size.
    val k = clamp(progress)
    val dy = travel ?: RISE_EM
    val s = slide ?: SLIDE_EM
    // Opacity reaches full at different points of progress: pop at 0.25, drop and rise at 2/3,
    // both slides at 1/6, grow at 0.2 and focus at 0.45, while type jumps to 1 at any positive
    // progress. Pop shrinks from 1.25 to 1.0. Drop starts above its rest place (negative y), and
    // rise starts below it. An unknown name throws, and drawHeron turns that into plain captions.
    val pose = when (name) {
        "pop" -> BigPoseResult(
            0.0, 0.0,
            1.25 - ease.outBack(1.4)(k) * 0.25,
            clamp(k * 4.0),
        )
        "drop" -> BigPoseResult(
            0.0, -dy * (1.0 - ease.outCubic(k)),
            1.0, clamp(k * 1.5),
        )
        "rise" -> BigPoseResult(
            0.0, dy * (1.0 - ease.outCubic(k)),
            1.0, clamp(k * 1.5),
        )
        "type" -> BigPoseResult(0.0, 0.0, 1.0, if (k > 0.0) 1.0 else 0.0)
        "focus" -> BigPoseResult(
            0.0, 0.0,
            1.0 + (FOCUS_FROM - 1.0) * (1 - k) * (1 - k),
            clamp(k / DRIFT_S),
        )
        "slideLeft" -> BigPoseResult(
            -s * (1.0 - ease.outCubic(k)), 0.0, 1.0,
            clamp(k * 6.0),
        )
        "slideRight" -> BigPoseResult(
            s * (1.0 - ease.outCubic(k)), 0.0, 1.0,
            clamp(k * 6.0),
        )
        "fade" -> BigPoseResult(0.0, 0.0, 1.0, ease.outCubic(k))
        "grow" -> BigPoseResult(
            0.0, 0.0, ease.outBack(GROW_BACK)(k) * 0.7 + GROW_FROM,
            clamp(k * 5.0),
        )
        else -> throw IllegalArgumentException("heron: unknown entrance $name")
    }
    return pose
}

// The entrance speed-up for a word: the knob's speed (1x when unset), or
// faster still when the set leaves before the entrance could finish.
private fun rate(w: CleanWord, e: Double, c: TextKnobs, baseS: Double): Double {
    // Example: baseS is 0.3 s, there is no speed knob, and the set leaves 0.2 s after the word
    // starts. need 0.2 is under 0.3, so the rate is 1.5 and the entrance ends just as the set
    // leaves. When the word starts at or after the leave time, need is not positive and the knob
    // speed is kept.
    val k = if (c.speed > 0.0) c.speed else 1.0
    val need = e - w.start
    return if (need > 0 && need < baseS / k) baseS / need else k
}

// letters-in reveals one letter at a time with a little per-letter jitter;
// this is the alpha of letter li of word w at time t.
private fun letterAlpha(w: CleanWord, li: Int, t: Double, rate: Double): Double {
    // The letter's delay is unit of a key built from the word id and letter index, spread over
    // LETTER_SPREAD_S and divided by the rate. If unit gives 0.5 at rate 1, the letter starts
    // 0.075 s after the word and is opaque 0.15 s later.
    val jitter = unit("${w.id}:$li") * LETTER_SPREAD_S / rate
    val fade = LETTER_FADE_S / rate
    return clamp((t - w.start - jitter) / fade)
}

// A word's letters, split by code point.
private fun codePoints(s: String): List<String> {
    // Surrogate pairs stay together as one entry, but combining marks become entries of their own;
    // an empty word gives an empty list.
    val out = ArrayList<String>(s.length)
    var i = 0
    while (i < s.length) {
        val cp = s.codePointAt(i)
        val n = Character.charCount(cp)
        out.add(s.substring(i, i + n))
        i += n
    }
    return out
}

// Where the baseline sits in a line-height-1 box, in em.
private fun baseOff(f: Face): Double = (1 + f.asc - f.desc) / 2.0

// A row's horizontal box from the layout's anchor point and room.
private fun rowPlace(lay: SetLayout): Map<String, Any?> {
    // Any anchor other than middle or end is treated as start. Example: x 540 and room 400 with
    // anchor middle give left 340 and width 400, with the content centred.
    val left = when (lay.anchor) {
        "middle" -> lay.x - lay.room / 2.0
        "end" -> lay.x - lay.room
        else -> lay.x
    }
    return css(
        "position" to "absolute",
        "left" to fixed(left, 2),
        "width" to fixed(lay.room, 2),
        "justifyContent" to when (lay.anchor) {
            "middle" -> "center"
            "end" -> "flex-end"
            else -> "flex-start"
        },
    )
}

// Mixes two #rrggbb colours; unreadable input counts as white.
private fun mixHex(a: String, b: String, k: Double): String {
    fun rgb(s: String): IntArray {
        // Unmatched input falls back to 0xffffff. Example: mixing #000000 toward #ffffff at k 0.25
        // gives 63.75 per channel, which rounds to 64, so the result is #404040.
        val n = HEX6.find(s.trim())?.groupValues?.get(1)?.toInt(16) ?: 0xffffff
        return intArrayOf(n shr 16 and 0xff, n shr 8 and 0xff, n and 0xff)
    }
    val from = rgb(a)
    val to = rgb(b)
    return "#" + from.indices.joinToString("") { i ->
        hex2(jsRound(from[i] + (to[i] - from[i]) * clamp(k)).toInt())
    }
}

// JS truthiness for an optional number: null, 0 and NaN are false.
private fun truthy(d: Double?): Boolean = d != null && d != 0.0 && !d.isNaN()

// The word's effective alpha, as a data attribute.
private fun markA(a: Double): Map<String, Any?> =
    mapOf("data-a" to fixed(clamp(a), 3))

// One small line of a set: its words, each with its own entrance pose.
private fun smallLine(
    set: HSet,
    ln: LineSpec,
    lay: SetLayout,
    ctx: Ctx,
    mode: String,
    setAlpha: Double,
): Node {
    // Renders the row for one pre, small or post line, whose ln.idx indexes set.words. mode is the
    // style's entrance name, and setAlpha is used only in each word's data-a mark.
    val t = ctx.t
    val c = ctx.c
    val base = ctx.look.style
    // The look's small shadow is written in em; it is converted to px at this line's size and then
    // becomes a drop-shadow filter on the whole row.
    val sh = base.smallShadow?.let { emToPx(it, ln.px) }
    val glow = c.glow
    // The glow radius is 0.35 of the line size times the strength, so a 40 px line at strength 1
    // gets 14.0 px; a strength of zero or less adds no glow.
    val glowCss = if (glow != null && glow.strength > 0.0) {
        "drop-shadow(0 0 ${toFixed(ln.px * 0.35 * glow.strength, 1)}px ${glow.color})"
    } else {
        ""
    }
    val outline = base.smallOutlineEm ?: 0.0
    val gradFill = c.textGradient?.let { g -> gradientFill(g.stops, g.angle) }
    // rowRef is the largest baseline offset in px among the row's words at their current size, and
    // never less than the line's own; the row's top is set that far above ln.base. Example: 0.85
    // em on a 40 px line gives 34, and a word grown 1.2× gives 40.8, which wins. An empty idx
    // falls back to the line's own value.
    val ownMax = ln.idx.maxOfOrNull { i -> baseOff(ln.face) * smallLineSizeOf(set, t, ln, c, i) }
    val rowRef = maxOf(ownMax ?: Double.NEGATIVE_INFINITY, baseOff(ln.face) * ln.px)
    val row = ln.idx.map { i ->
        val w = set.words[i]
        val wo = wordOwn(w)
        val started = t >= w.start
        // A word is live from its start until its end, and for at least 0.05 s even when its end
        // is at or before its start.
        val live = started && t < maxOf(w.end, w.start + 0.05)
        val spoken = if (live) c.spoken else null
        val em = spoken == "color" || spoken == "glow"
        // Ink order: the word's own colour comes first. While the word is live and spoken styling
        // is color or glow, the spoken colour or else the accent is used. Otherwise the user's
        // text colour applies when it differs from the look's default, and the line colour applies
        // when it doesn't.
        var ink = wo.color ?: if (em) c.spokenColor ?: c.accent
            else if (ctx.userText) c.text else ln.color
        val size = smallLineSizeOf(set, t, ln, c, i)
        val shown = shown(w.text, ln.face, c.casing)
        val wo0 = if (wo.hidden) 0.0 else wo.opacity
        // pi is the alpha floor for words that haven't entered, and it is non-zero only when
        // upcoming words are dimmed. smallLineAlpha takes the larger of pi and the entrance alpha,
        // then multiplies by the word's own opacity: own 1, dim 0.3 and entrance 0.1 give 0.3.
        val pi = if (c.upcoming == "dim") c.upcomingDim else 0.0
        val typeS = maxOf(1, cpLen(w.text) - 1) * TYPE_LETTER_S + 0.001
        // The base duration is 0.2 s for rise, the typing length for type and 0.3 s for every
        // other mode; rate may shorten it.
        val baseS = if (mode == "rise") POST_RISE_S
            else if (mode == "type") typeS
            else 0.3
        val sp = rate(w, set.leave, c, baseS)
        // A caption-wide word entrance overrides the mode. Its arrival pose is read at elapsed
        // time times rate over a fixed 0.25 s, and the word stays hidden until its start.
        val ip = c.wordIn?.let { arrival(it, (t - w.start) * sp / 0.25) }
        var dy = 0.0
        var xShift = 0.0
        var scaleV = 1.0
        var lo = 1.0
        // Any mode other than rise, fade, drift, letters or type leaves lo at 1, so those words
        // show fully even before their start.
        if (ip != null) {
            if (started) {
                lo = ip.opacity
                dy = ip.y
                xShift = ip.x
                scaleV = ip.scale
            } else {
                lo = 0.0
            }
        } else if (mode == "rise") {
            val k = clamp((t - w.start) * sp / POST_RISE_S)
            if (started) {
                dy = (1 - ease.outCubic(k)) * POST_RISE_EM
                lo = ease.outCubic(k)
            } else {
                lo = 0.0
            }
        } else if (mode == "fade") {
            lo = if (started) ease.outCubic(clamp((t - w.start) * sp / 0.3)) else 0.0
        } else if (mode == "drift") {
            if (started) {
                lo = ease.outCubic(clamp((t - w.start) * sp / 0.3))
                // Drift fades in over 0.3 s but travels over 0.45 s. At 0.15 s and rate 1 the word
                // is still (1 − 0.15/0.45) × 0.3 = 0.2 em below its place.
                dy = (1 - clamp((t - w.start) * sp / DRIFT_S)) * DRIFT_EM
            } else {
                lo = 0.0
            }
        }
        // letters-in/type split only over Latin-ish runs; anything touching a
        // complex-script block degrades to the whole-span reveal below.
        val split = ip == null && (mode == "letters" || mode == "type") && isLatinish(shown)
        // Without a per-letter split, type shows the whole word at its start, and letters fades
        // the whole word in over 0.3 s.
        if (ip == null && mode == "type" && !split) lo = if (started) 1.0 else 0.0
        if (ip == null && mode == "letters" && !split) lo =
            if (started) ease.outCubic(clamp((t - w.start) * sp / 0.3)) else 0.0
        // Once the full reveal time has passed, the word goes back to one plain span, so letter
        // spans exist only in the middle of a reveal.
        val revealed = split && started && (t - w.start) * sp >= (if (mode == "type") typeS else 0.3)
        val wholeA = if (revealed) 1.0 else lo
        val burst = split && !revealed
        val glyphs = if (burst) codePoints(shown) else emptyList()
        // Typed letter k appears k × 0.067 / rate s after the start, so at rate 1 the third letter
        // shows at 0.134 s; letters-in uses letterAlpha instead. Each letter's alpha also goes
        // through smallLineAlpha, so dimmed upcoming letters keep the floor.
        val glyphA = glyphs.mapIndexed { k, _ ->
            smallLineAlpha(wo0, pi, if (started) {
                if (mode == "type") (if (t >= w.start + k * TYPE_LETTER_S / sp) 1.0 else 0.0)
                else letterAlpha(w, k, t, sp)
            } else 0.0)
        }
        // During a burst the word's mark is its brightest letter, never below 0; otherwise it is
        // the whole-word alpha.
        val mark = if (burst) maxOf(0.0, glyphA.maxOrNull() ?: Double.NEGATIVE_INFINITY)
            else smallLineAlpha(wo0, pi, wholeA)
        // The text gradient applies only to words with no colour or gradient of their own and no
        // emphasis from spoken color or glow; the ink becomes transparent whenever it applies.
        val gg = if (gradFill != null && wo.color == null && !wo.ownGradient && !em) gradFill else null
        if (gg != null) ink = "transparent"
        // truthy treats null, 0 and NaN as unset. A transform is written only when some offset,
        // scale or rotation is set; its translate is in em times the word's size.
        val moves = truthy(dy) || truthy(xShift) || scaleV != 1.0 || truthy(wo.dx) || truthy(wo.dy) || wo.scale != 1.0 || truthy(wo.rotate)
        // During a burst the span's opacity is 1, because each letter span carries its own. An
        // empty word font family is ignored.
        var sty = css(
            "position" to "relative",
            "color" to if (wo.ownGradient) null else ink,
            "fontSize" to if (size == ln.px) null else fixed(size, 2),
            "fontFamily" to wo.fontFamily?.takeIf { it.isNotEmpty() }?.let { fam(ln.face, it) },
            "fontWeight" to wo.fontWeight,
            "fontStyle" to wo.italic?.let { if (it) "italic" else "normal" },
            "transform" to if (moves) {
                "translate(${toFixed((xShift + wo.dx) * size, 2)}px, " +
                    "${toFixed((dy + wo.dy) * size, 2)}px)" +
                    " rotate(${toFixed(wo.rotate, 3)}deg)" +
                    " scale(${toFixed(wo.scale * scaleV, 4)})"
            } else null,
            "transformOrigin" to "center bottom",
            "opacity" to if (burst) 1 else fixed(mark, 3),
            "textDecoration" to if (spoken == "underline") "underline" else null,
            "textShadow" to if (spoken == "glow")
                "0 0 " + toFixed(size * 0.3, 1) + "px " + (c.spokenColor ?: c.accent)
            else null,
        )
        // The outline is a black text stroke of outlineEm times the word size, painted before the
        // fill so it sits under it.
        if (truthy(outline)) {
            sty = sty.plus(
                css(
                    "WebkitTextStroke" to "${toFixed(outline * size, 2)}px #000",
                    "paintOrder" to "stroke fill",
                ),
            )
        }
        // During a burst the gradient goes onto each letter span instead of the word span.
        if (gg != null && !burst) sty = sty.plus(gg)
        // The box highlight pads by 0.18 of the size through a spread box-shadow in the same
        // colour, so a 40 px word gets 7.2 px of padding and an 8.64 px radius.
        if (spoken == "box") {
            val pad = size * 0.18
            val mk = c.spokenColor ?: c.accent
            sty = sty.plus(
                css(
                    "backgroundColor" to mk,
                    "borderRadius" to fixed(pad * 1.2, 2),
                    "boxShadow" to "0 0 0 " + toFixed(pad, 2) + "px " + mk,
                ),
            )
        }
        // data-a carries the word alpha times the set opacity, clamped and written to three places
        // by markA.
        val attrs = markA(mark * setAlpha)
        val body: Any = if (burst) glyphs.mapIndexed { k, ch ->
            h("span", css("opacity" to fixed(glyphA[k], 3)).plus(gg ?: NO_CSS), ch)
        } else shown
        WordSpan(w, children = body, style = sty, attrs = attrs)
    }
    // One CSS filter for the row: the small drop shadow and the glow.
    val shadow = listOf(sh?.let { "drop-shadow($it)" }.orEmpty(), glowCss)
        .filter { it.isNotEmpty() }.joinToString(" ").ifEmpty { null }
    // The user's font knobs win over the face's defaults here, and word spans override them again
    // with their own family, weight and style. The filter is null when there is neither a shadow
    // nor a glow.
    val rowStyle = rowPlace(lay).plus(
        css(
            "top" to fixed(ln.base - rowRef, 2),
            "lineHeight" to 1,
            "fontFamily" to fam(ln.face, c.fontFamily),
            "fontWeight" to (c.fontWeight ?: ln.face.weight),
            "fontStyle" to (if (c.italic ?: ln.face.italic) "italic" else "normal"),
            "fontSize" to fixed(ln.px, 2),
            "fontVariationSettings" to ln.face.variation,
            "letterSpacing" to (c.letterSpacingPx?.let { "${jsNumber(it)}px" }
                ?: "${toFixed(ln.face.tracking * ln.px, 2)}px"),
            "filter" to shadow,
        ),
    )
    // The word gap given to WordRow is the measured space width, scaled by the face's
    // measureScale, plus the same letter spacing the row uses.
    val space = spaceGap(MeasureFace(measureSrc(ln.face, " "), 0.0), ln.px) * (ln.face.measureScale ?: 1.0)
    return WordRow(
        row,
        fixed(space + (c.letterSpacingPx ?: ln.face.tracking * ln.px), 2),
        style = rowStyle,
    )
}

// A word's render size on a small line: the line size, the word's own size,
// and the spoken grow while the word is live.
private fun smallLineSizeOf(set: HSet, t: Double, ln: LineSpec, c: TextKnobs, i: Int): Double {
    // Example: a 40 px line with own size 1 and spoken grow 1.2 gives 48 px while the word is
    // live, and 40 px otherwise.
    val w = set.words[i]
    val live = t >= w.start && t < maxOf(w.end, w.start + 0.05)
    return ln.px * wordOwn(w).size * if (live && c.spoken == "grow") c.spokenGrow else 1.0
}

// A word's alpha: its own opacity times the entrance alpha, never below the upcoming dim.
private fun smallLineAlpha(markAlpha: Double, upcoming: Double, fxA: Double): Double = markAlpha * maxOf(upcoming, fxA)

// The set's big word: entrance pose, ink fill, paint copies underneath and the blur.
private fun bigWord(
    set: HSet,
    lay: SetLayout,
    ctx: Ctx,
    inks: List<Ink>,
    fill: String,
    role: BigRole,
    inkIndex: Int,
    setAlpha: Double,
): Node? {
    // Returns null when the word's alpha is at most 0.001, so an unseen big word adds no node.
    // setAlpha is used only for the data-a mark.
    val t = ctx.t
    val c = ctx.c
    val w = set.words[lay.big.idx]
    val own = wordOwn(w)
    // k is the big word's pixel size times its own size factor, and every em value below is
    // multiplied by it.
    val k = lay.big.px * own.size
    val entered = t >= w.start
    val style = ctx.look.style
    // The per-letter type reveal needs the type entrance, no caption-wide entrance override and
    // Latin-ish text.
    val split = style.bigIn == "type" && c.captionIn == null && isLatinish(lay.big.text)
    val letters = codePoints(lay.big.text)
    // Duration order: the typing length when split; then the phrase duration, for phrase sets
    // where it is set and non-zero; otherwise the style's default.
    val baseS = if (split) maxOf(1, letters.size - 1) * TYPE_LETTER_S + 0.001
        else if (set.phrase && truthy(style.bigInSPhrase)) style.bigInSPhrase!!
        else style.bigInS
    val sp = rate(w, set.leave, c, baseS)
    // Progress is normalised: with baseS 0.4 s at rate 1, a time 0.2 s after the start gives 0.5.
    val progress = (t - w.start) * sp / baseS
    val entrance = (if (set.side == "top") style.topBigIn else null) ?: style.bigIn
    var bigPt = bigPose(entrance, progress, style.bigTravel, style.bigSlide)
    val capIn = c.captionIn
    // A caption-wide entrance replaces the style's pose but is read at the same progress.
    if (capIn != null) {
        val pose = arrival(capIn, progress)
        bigPt = BigPoseResult(pose.x, pose.y, pose.scale, pose.opacity)
    }
    val idlePose = idle(t, w.id, 0.5)  // the continuous layer on top of the entrance
    val pi = if (c.upcoming == "dim") c.upcomingDim else 0.0
    // Before entry, the word shows at the upcoming dim level times its own opacity; that level is
    // zero unless dimming is on.
    val o = (if (entered) bigPt.o else pi) * (if (own.hidden) 0.0 else own.opacity)
    if (o <= .001) return null
    // Ink pairs cycle with inkIndex, so index 5 over three inks picks the third pair.
    val ink = inks[inkIndex % inks.size]
    // Without the word's own colour, the accent is used only when the user changed it from the
    // look's default; otherwise the look's ink pair supplies both colours.
    val baseInk = own.color ?: if (ctx.userAccent) c.accent else null
    val mainColor: String
    val ghostColor: String
    if (baseInk == null) {
        mainColor = ink.a
        ghostColor = ink.b
    } else {
        // A chosen colour makes the ghost a darker shade of that colour; #ff8000 gives #9e4f00.
        ghostColor = shade(baseInk, -0.38)
        mainColor = baseInk
    }
    val edge = fill == "edge"
    val face = lay.big.face
    // Entrance offsets apply only after entry, while idle and own offsets apply the whole time;
    // all are in em and become px through k.
    val dx = ((if (entered) bigPt.x else 0.0) + idlePose.x + own.dx) * k
    val dy = ((if (entered) bigPt.y else 0.0) + idlePose.y + own.dy) * k
    val sc = (if (entered) bigPt.s else 1.0) * own.scale
    val rot = idlePose.rotate + own.rotate
    val revealed = split && entered && (t - w.start) * sp >= baseS
    val burst = split && !revealed
    // Fill order: an own gradient adds nothing. Edge draws a transparent fill with a stroke of
    // edgeEm (0.03 by default) times k, 3 px at k 100, in the chosen colour or else the midpoint
    // of the ink pair. Any other fill but solid, outside a burst, gets a 90° gradient: ghost to
    // main for ramp, and main–ghost–main for any other name. Solid gets a flat colour.
    val fillCss = if (own.ownGradient) NO_CSS
        else if (edge) css(
            "color" to "transparent",
            "WebkitTextFillColor" to "transparent",
            "WebkitTextStroke" to toFixed((role.edgeEm ?: 0.03) * k, 2) + "px " +
                (if (baseInk != null) mainColor else mixHex(mainColor, ghostColor, 0.5)),
        )
        else if (fill != "solid" && !burst) gradientFill(
            when (fill) {
                "ramp" -> listOf(
                    GradientStop(0.0, ghostColor),
                    GradientStop(1.0, mainColor),
                )
                else -> listOf(
                    GradientStop(0.0, mainColor),
                    GradientStop(0.5, ghostColor),
                    GradientStop(1.0, mainColor),
                )
            },
            90.0,
        )
        else css("color" to mainColor)
    val glow = c.glow
    // Three filters are joined: the style's shadow, with em turned into px at k; the role's glow
    // in the main colour; and the user's glow at 0.35 × k × strength, which is 35.0 px at k 100
    // and strength 1.
    val shadow = style.bigShadow?.let { "drop-shadow(${emToPx(it, k)})" } ?: ""
    val glowF = if (truthy(role.glowEm)) "drop-shadow(0 0 ${toFixed(role.glowEm!! * k, 1)}px $mainColor)" else ""
    val glowC = if (glow != null && glow.strength > 0.0) {
        "drop-shadow(0 0 ${toFixed(0.35 * k * glow.strength, 1)}px ${glow.color})"
    } else {
        ""
    }
    val filt = listOf(shadow, glowF, glowC)
        .filter { it.isNotEmpty() }.joinToString(" ").ifEmpty { null }
    val align = if (lay.anchor == "middle") "center" else if (lay.anchor == "end") "right" else "left"

    // Letter colour along the word for the per-letter reveal.
    fun inkAt(f: Double): String = when (fill) {
        "ramp" -> mixHex(ghostColor, mainColor, f)
        "mid" -> mixHex(mainColor, ghostColor, 1.0 - abs(2.0 * f - 1.0))
        else -> mainColor
    }

    // During a burst, each letter is at opacity 0 or 1 on the same typing schedule as small lines.
    // With clear set and no edge fill, letter i of n is coloured by inkAt(i / (n − 1)), and a
    // single letter uses 1.0. In inkAt, ramp runs from ghost to main, mid peaks at ghost in the
    // middle, and other fills use main. Copies pass clear as false, so they stay flat.
    fun bigWordBody(clear: Boolean): Any = if (burst) letters.mapIndexed { i, ch ->
        h(
            "span",
            css("opacity" to if (entered && t >= w.start + i * TYPE_LETTER_S / sp) 1 else 0).plus(
                if (clear && !edge) css(
                    "color" to inkAt(if (letters.size > 1) i.toDouble() / (letters.size - 1) else 1.0),
                ) else NO_CSS,
            ),
            ch,
        )
    } else lay.big.text

    // A full copy of the word as flat paint, laid over the word's box.
    fun bigWordCopy(color: String, strokeEm: Double, dropPx: Double): Node = h(
        "span",
        css(
            "position" to "absolute",
            "left" to 0,
            "right" to 0,
            "top" to 0,
            "textAlign" to align,
            "whiteSpace" to "pre",
            "color" to color,
            "WebkitTextFillColor" to color,
            "WebkitTextStroke" to if (truthy(strokeEm)) toFixed(strokeEm * k, 2) + "px " + color else null,
            "transform" to if (truthy(dropPx)) "translateY(" + toFixed(dropPx, 2) + "px)" else null,
        ),
        bigWordBody(false),
        attrs = mapOf("aria-hidden" to "true"),
    )

    // Paint copies stacked under the word: a base-colour underlay, a drop
    // shadow and an outline.
    val baseColor = role.baseColor
    // The underlay copy appears only after entry. While it exists, the row opacity keeps only the
    // word's own opacity and the entrance opacity moves to the main span, so the underlay shows at
    // full while the word fades in over it. Each copy is absolute, aria-hidden and in flat colour.
    val ghost = if (baseColor != null && entered) bigWordCopy(baseColor, 0.0, 0.0) else null
    // The drop copy is shifted down by dropEm × k px, which is 5 px for 0.05 at k 100. When an
    // outline is set, it gets the same doubled stroke width as the outline copy.
    val dropCopy = if (truthy(role.dropEm)) bigWordCopy(
        role.dropColor ?: "#000",
        if (truthy(role.outlineEm)) role.outlineEm!! * 2.0 else 0.0,
        role.dropEm!! * k,
    ) else null
    // Without outlineEm there is no outline copy; when there is one, its stroke is twice outlineEm
    // times k.
    val strokeCopy = if (truthy(role.outlineEm)) bigWordCopy(
        role.outlineColor ?: "#000",
        role.outlineEm!! * 2.0,
        0.0,
    ) else null
    // The transform origin is set horizontally by the anchor and vertically at the baseline. The
    // baseline offset is (1 + asc − desc) / 2, so asc 0.9 and desc 0.2 give 0.85, and at k 100 a
    // middle anchor gives "50% 85.00px".
    val origin = (if (lay.anchor == "middle") "50%"
        else if (lay.anchor == "end") "100%" else "0%") +
        " " + toFixed(baseOff(face) * k, 2) + "px"
    // The row's top is lay.big.base minus the baseline offset, so the baseline lands on
    // lay.big.base in the line-height-1 box.
    val rowStyle = rowPlace(lay).plus(
        css(
            "top" to fixed(lay.big.base - baseOff(face) * k, 2),
            "lineHeight" to 1,
            "fontFamily" to fam(face, own.fontFamily ?: c.fontFamily),
            "fontWeight" to (own.fontWeight ?: c.fontWeight ?: face.weight),
            "fontStyle" to (own.italic ?: (face.italic || c.italic == true)).let { if (it) "italic" else "normal" },
            "fontSize" to fixed(k, 2),
            "fontVariationSettings" to face.variation,
            "letterSpacing" to (c.letterSpacingPx?.let { "${jsNumber(it)}px" }
                ?: "${toFixed(face.tracking * k, 2)}px"),
            "transform" to "translate(${toFixed(dx, 2)}px, ${toFixed(dy, 2)}px) rotate(${toFixed(rot, 3)}deg) scale(${toFixed(sc, 4)})",
            "transformOrigin" to origin,
            "opacity" to fixed(if (ghost != null) (if (own.hidden) 0.0 else own.opacity) else o, 3),
        ),
    )
    // Motion blur on the entrance travel, the settle and the exit; the
    // strongest one wins.
    val blur = style.blur
    // The blur knob is limited to the range 0–2, and a non-finite value counts as 1.
    val amount = maxOf(0.0, minOf(2.0, if (c.blur.isFinite()) c.blur else 1.0))
    var blurCss: Map<String, Any?> = NO_CSS
    var defs: Node? = null
    val frame = ctx.input.frame
    // Blur is skipped in lite mode, before entry, at zero amount and for styles without blur.
    // Among the blurs below, a later one replaces an earlier one only when its sigma is larger.
    if (blur != null && amount > 0.0 && !ctx.input.lite && entered) {
        // The blur box is the measured big box in px, or k wide for empty text, and 1.3 × k tall;
        // its origin follows the anchor and sits at the baseline.
        val boxW = if (lay.big.text.isNotEmpty()) lay.bigBox.w * frame.width else k
        val boxH = k * 1.3
        val originX = if (lay.anchor == "middle") boxW / 2.0 else if (lay.anchor == "end") boxW else 0.0
        var sigma = 0.0
        // Travel blur re-runs bigPose at other times with the same rate and base duration as the
        // drawn pose. It is skipped under a caption-wide entrance, and its result is dropped
        // unless it has an id and a positive sigma.
        if (truthy(blur.travel) && c.captionIn == null) {
            val travelled = travelBlurAt(
                { at: Double ->
                    val p = bigPose(entrance, (at - w.start) * sp / baseS, style.bigTravel, style.bigSlide)
                    TravelPose(p.x * k, p.y * k, p.s)
                },
                t,
                TravelBlurOpts(
                    frame.fps, WH(boxW, boxH), XY(originX, baseOff(face) * k), blur.travel,
                    lite = ctx.input.lite, amount = amount,
                ),
            )
            sigma = maxOf(travelled.sigma.x, travelled.sigma.y)
            if (travelled.id != null && sigma > 0.0) {
                blurCss = travelled.style
                defs = travelled.defs
            } else {
                sigma = 0.0
            }
        }
        val settle = blur.settle
        if (settle != null) {
            // Passing start + end − t mirrors time. Example: with start 2 and a 0.3 s settle, end
            // is 2.3, and at t 2.1 the blur-away is read at 2.2.
            val end = w.start + settle.seconds
            if (t <= end) {
                // Runs the blur-away backwards, so the word settles into focus.
                val away = blurAwayAt(
                    w.start + end - t,
                    BlurAwayOpts(
                        w.start, end, settle.ofWidth * frame.width,
                        size = WH(boxW, boxH), lite = ctx.input.lite, amount = amount,
                    ),
                )
                if (away.id != null && away.sigma > sigma) {
                    blurCss = away.style
                    defs = away.defs
                    sigma = away.sigma
                }
            }
        }
        // The exit blur runs from set.leave to set.close, and its reach is given as a fraction of
        // the frame width.
        if (truthy(blur.exit)) {
            val away = blurAwayAt(
                t,
                BlurAwayOpts(
                    set.leave, set.close, blur.exit!! * frame.width,
                    size = WH(boxW, boxH), lite = ctx.input.lite, amount = amount,
                ),
            )
            if (away.id != null && away.sigma > sigma) {
                blurCss = away.style
                defs = away.defs
            }
        }
    }
    val wordStyle = css("position" to "relative")
        .plus(fillCss)
        .plus(css("filter" to filt))
        .plus(if (ghost != null) css("opacity" to fixed(bigPt.o, 3)) else NO_CSS)
    // In the row, the paint copies come before the word, in the order underlay, drop, outline.
    val word = WordRow(
        listOfNotNull(ghost, dropCopy, strokeCopy) + listOf(
            WordSpan(
                w,
                children = bigWordBody(true),
                style = wordStyle,
                ownDrawn = !own.ownGradient,
                attrs = markA(o * setAlpha),
            ),
        ),
        style = rowStyle.plus(blurCss),
    )
    val blurDefs = defs
    return if (blurDefs != null) fragment(blurDefs, word) else word
}

/**
 * Places the set in a full-frame div whose opacity and transform carry the exit. Its children are
 * the big word and the small, pre and post lines, and the post line enters by rise unless the
 * style names another mode.
 */
private fun setPicture(set: HSet, lay: SetLayout, ctx: Ctx): Node {
    val t = ctx.t
    val c = ctx.c
    val input = ctx.input
    val base = ctx.look.style
    val vw = input.frame.width
    val vh = input.frame.height
    // With p at 0 the set is fully opaque, and at 1 it is invisible. Once p is above 0, a
    // caption-wide exit replaces that linear fade, and its x and y are multiplied by the big
    // word's size.
    val p = between(t, set.leave, set.close)
    var bo = 1.0 - p
    var bx = 0.0
    var by = 0.0
    var bs = 1.0
    val captionOut = c.captionOut
    if (captionOut != null && p > 0.0) {
        val pt = departure(captionOut, p)
        bo = pt.opacity
        bx = pt.x * lay.big.px    // the departure offset is in big-word units
        by = pt.y * lay.big.px
        bs = pt.scale
    }
    val side = if (set.side == "top") base.topBig else base.frontBig
    // The set opacity includes the user's opacity knob and is passed down as setAlpha for every
    // word's data-a mark.
    val opacity = bo * c.opacity
    // The transform origin is the centre of the layout box in px: box x 0.1 and w 0.8 on a 1080 px
    // frame put it at 108 + 432 = 540.
    val baseCx = lay.box.x * vw + lay.box.w * vw / 2.0
    val baseCy = lay.box.y * vh + lay.box.h * vh / 2.0
    val parts = arrayListOf<String>()
    if (truthy(bx) || truthy(by)) {
        parts.add("translate(${toFixed(bx, 2)}px, ${toFixed(by, 2)}px)")
    }
    // The user's rotation and scale knobs join the exit pose, and the exit scale multiplies both
    // axes; with no parts, no transform is written.
    if (truthy(c.rotate)) {
        parts.add("rotate(${jsNumber(c.rotate)}deg)")
    }
    if (bs != 1.0 || c.scaleX != 1.0 || c.scaleY != 1.0) {
        parts.add("scale(${toFixed(c.scaleX * bs, 4)}, ${toFixed(c.scaleY * bs, 4)})")
    }
    val small = lay.small
    val pre = lay.pre
    val post = lay.post
    return h(
        "div",
        css(
            "position" to "absolute",
            "left" to 0,
            "top" to 0,
            "width" to vw,
            "height" to vh,
            "pointerEvents" to "none",
            "opacity" to fixed(opacity, 3),
            "transform" to if (parts.isNotEmpty()) parts.joinToString(" ") else null,
            "transformOrigin" to "${toFixed(baseCx, 1)}px ${toFixed(baseCy, 1)}px",
        ),
        bigWord(set, lay, ctx, side.inks, side.fill, side, set.sideIndex, opacity),
        small?.let { smallLine(set, it, lay, ctx, base.smallIn, opacity) },
        pre?.let { smallLine(set, it, lay, ctx, base.smallIn, opacity) },
        post?.let { smallLine(set, it, lay, ctx, base.postIn ?: "rise", opacity) },
    )
}

// Per-set cache of placeSet's layout, rebuilt when the placement context
// changes. Weak keys, so dropped sets don't linger.
private val PLACED: MutableMap<HSet, Pair<PlaceCtx, SetLayout>> =
    Collections.synchronizedMap(WeakHashMap())

/**
 * A cached layout is reused only when the stored PlaceCtx equals the new one; otherwise placeSet
 * runs and the entry is replaced.
 */
private fun placedFor(set: HSet, pc: PlaceCtx): SetLayout {
    val hit = PLACED[set]
    if (hit != null && hit.first == pc) return hit.second
    val lay = placeSet(set, pc)
    PLACED[set] = pc to lay
    return lay
}

// Draws one frame: each live set as a placed layer, plus its photo card.
// Bad frame input or any failure falls back to plain captions.
fun drawHeron(look: HeronLookDef, input: DrawInput, t: Double): LookFrame {
    try {
        // The negated comparisons also send a NaN width or height to plain captions.
        if (!(input.frame.width > 0.0) || !(input.frame.height > 0.0) || !t.isFinite()) {
            return plainCaptions(input, t, look.style.colours)
        }
        val placed = ArrayList<Placed>()
        for (caption in captionsAt(heronCaptions(look.style, input), t)) {
            val knobs = readControls(input, look.style.colours, caption.caption)
            // A user colour counts as chosen when it differs from the look's default, ignoring
            // case; the two flags change ink choices in bigWord and smallLine.
            val userAccent = knobs.accent.lowercase() != look.style.colours.accent.lowercase()
            val userText = knobs.text.lowercase() != look.style.colours.text.lowercase()
            val ctx = Ctx(look, input, t, knobs, userAccent, userText)
            // The person frame is read once per caption, on first need.
            var person: PersonFrame? = null
            // When personForSpan returns null, nothing is stored, so the next call reads it again.
            fun personFor(): PersonFrame? = person ?: personForSpan(input, caption.open).also { person = it }
            for (set in caption.sets) {
                if (t < set.open || t >= set.close) continue
                // Person data is read only when the input carries some; otherwise layout and photo
                // cards get readPerson(null, frame).
                val frame = if (input.person == null && input.personAt == null) null else personFor()
                val smallPx = (if (look.style.sides == "top") look.style.topSmall else look.style.pre).size *
                    input.frame.height
                val fontPx = knobs.fontPx
                // A pixel font knob becomes a scale over the look's small size. Example: 0.04 of a
                // 1080 px frame is 43.2 px, so fontPx 54 gives 1.25. Without that knob, the size
                // knob is used.
                val scale = if (truthy(fontPx) && smallPx > 0.0) fontPx!! / smallPx else knobs.size
                // The user's box applies to front sets, or to every set when the look puts all
                // sets on top.
                val box = if (set.side == "front" || look.style.sides == "top") knobs.box else null
                val lay = placedFor(
                    set,
                    PlaceCtx(input.frame, look.style, scale, knobs.casing, box, frame ?: readPerson(null, input.frame)),
                )
                var layer = if (set.side == "top") "behind" else "front"
                val grid = frame?.grid
                // A set behind the person comes to the front when it wouldn't stay readable.
                if (layer == "behind" && grid != null && !tuckCheck(lay.bigBox, grid).readable) {
                    layer = "front"
                }
                // A sway shift wraps the picture in a translated full-frame div marked
                // data-heron-sway.
                val shift = setSway(input, set, lay, caption.open, frame, box != null, knobs.casing, t)
                var node = setPicture(set, lay, ctx)
                if (shift != null) {
                    node = h(
                        "div",
                        css(
                            "position" to "absolute",
                            "left" to 0,
                            "top" to 0,
                            "width" to input.frame.width,
                            "height" to input.frame.height,
                            "transform" to "translate(" + toFixed(shift.dx, 2) + "px, " + toFixed(shift.dy, 2) + "px)",
                        ),
                        node,
                        attrs = mapOf("data-heron-sway" to ""),
                    )
                }
                // Set layers are keyed by set key and carry the set index as their last value,
                // while photo cards carry -1.0.
                placed.add(Placed("set-" + set.key, layer, node, set.index.toDouble()))
                val photo = set.photo
                val photos = input.photos
                if (photo != null && !photos.isNullOrEmpty()) {
                    // Photos cycle by index modulo the photo count, and a place starting with
                    // "behind" puts the card behind.
                    val card = photoCard(
                        photos[photo.index % photos.size],
                        photo.place,
                        set,
                        t,
                        input.frame,
                        frame ?: readPerson(null, input.frame),
                        knobs.opacity,
                    )
                    if (card != null) {
                        placed.add(
                            Placed(
                                "photo-" + set.key,
                                if (photo.place.startsWith("behind")) "behind" else "front",
                                card,
                                -1.0,
                            ),
                        )
                    }
                }
            }
        }
        return twoLayers(placed, input.frame)
    } catch (e: Exception) {
        return plainCaptions(input, t, look.style.colours)
    }
}

// The checked caption plan, memoised per plan object, words and photo count.
fun planOf(input: DrawInput): CheckedPlan? {
    // A missing plan, a number or a boolean gives null.
    val plan = input.plan ?: return null
    if (plan is Number || plan is Boolean) return null
    val photoCount = input.photos?.size ?: 0
    // String plans are checked on every call without memoising, and an empty one gives null.
    if (plan is String) {
        if (plan.isEmpty()) return null
        return checkPlan(plan, input.words, photoCount)
    }
    // Other plans are memoised in input.memo under a key that includes the photo count. A hit
    // needs the same plan and words objects by identity and the same count, so an equal but new
    // list is checked again.
    val key = "heron:plan:$photoCount"
    val hit = input.memo[key] as? PlanHit
    if (hit != null && hit.raw === plan && hit.words === input.words && hit.photos == photoCount) {
        return hit.plan
    }
    val checked = checkPlan(plan, input.words, photoCount)
    input.memo[key] = PlanHit(plan, input.words, photoCount, checked)
    return checked
}

// Reads the talk into heron captions; a fixed word count or two lines
// measure the set sizes first.
fun heronCaptions(style: HeronStyle, input: DrawInput): List<HCaption> {
    // A fixed words-per-caption or two lines makes setSizes measure set sizes before readTalk;
    // otherwise readTalk gets null for them.
    val split = input.dress.wordsPerCaption != null || (input.dress.lines == 2)
    val sides = style.sides
    val plan = planOf(input)
    val photoCount = input.photos?.size ?: 0
    val measured = if (split) setSizes(input.dress) else null
    return readTalk(input, ReadOpts(sides, measured, plan, photoCount))
}

// The word groups shown together, with their time spans; empty on failure.
fun heronGroups(look: HeronLookDef, input: DrawInput): List<ShownGroup> {
    // Each caption becomes its word ids and its open and close times, and any exception gives an
    // empty list.
    return try {
        heronCaptions(look.style, input).map { caption ->
            ShownGroup(caption.words.map { it.id }, caption.open, caption.close)
        }
    } catch (e: Exception) {
        emptyList()
    }
}
