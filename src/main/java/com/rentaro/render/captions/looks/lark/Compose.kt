package com.rentaro.render.captions.looks.lark

import com.rentaro.render.captions.looks.contract.CleanTextOverrides
import com.rentaro.render.captions.looks.contract.DrawInput
import com.rentaro.render.captions.looks.contract.LookColours
import com.rentaro.render.captions.looks.contract.PersonSnap
import com.rentaro.render.captions.looks.contract.UserCaption
import com.rentaro.render.captions.looks.kit.FollowKeep
import com.rentaro.render.captions.looks.kit.FollowOptions
import com.rentaro.render.captions.looks.kit.FollowShift
import com.rentaro.render.captions.looks.kit.PxBox
import com.rentaro.render.captions.looks.kit.SceneTrack
import com.rentaro.render.captions.looks.kit.Stage3d
import com.rentaro.render.captions.looks.kit.StageBlock
import com.rentaro.render.captions.looks.kit.StagePlaceOpts
import com.rentaro.render.captions.looks.kit.StageView
import com.rentaro.render.captions.looks.kit.TravelBlurOpts
import com.rentaro.render.captions.looks.kit.TravelPose
import com.rentaro.render.captions.looks.kit.WH
import com.rentaro.render.captions.looks.kit.XY
import com.rentaro.render.captions.looks.kit.holdPoint
import com.rentaro.render.captions.looks.kit.insideShift
import com.rentaro.render.captions.looks.kit.moveAt
import com.rentaro.render.captions.looks.kit.readControls
import com.rentaro.render.captions.looks.kit.readSceneTrack
import com.rentaro.render.captions.looks.kit.shiftView
import com.rentaro.render.captions.looks.kit.speakerShift
import com.rentaro.render.captions.looks.kit.stage3dFor
import com.rentaro.render.captions.looks.kit.travelBlurAt
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

// Compose — putting the look on the screen.

private const val KEEP_IN: Double = 0.02
private const val SMALL_U: Double = 0.055
private const val LIFE_RATE_MIN: Double = 15.0
private const val LIFE_RATE_MAX: Double = 60.0
private const val SPOKEN_BOX: String = "#0bb5d3"
private val HEX = Regex("^#[0-9a-f]{6}$", RegexOption.IGNORE_CASE)

// word animation → the small pieces' arrival preset
private val WORD_ANIM = mapOf(
    "pop" to "pop", "bounce" to "drop", "fade" to "fade", "rise" to "lift",
    "drop" to "drop", "slide" to "slide", "zoom" to "grow", "blur" to "fade",
)
private val BEAT_INS = listOf("fade", "rise", "drop", "zoom", "pop", "slide")
private val BEAT_OUTS = listOf("fade", "rise", "drop", "zoom", "slide")
private val ALL_PLANS = listOf("ledger", "crown", "pillar", "flush", "zigzag", "rise", "cascade")

/**
 * Non-numbers, NaN and infinities give null so the caller's default applies; finite values are
 * clamped into [lo, hi].
 */
private fun num(v: Any?, lo: Double, hi: Double): Double? {
    val n = (v as? Number)?.toDouble() ?: return null
    if (!n.isFinite()) return null
    return min(hi, max(lo, n))
}

/**
 * Only the six-digit #rrggbb form passes; any other colour string falls back.
 */
private fun hex(v: Any?): String? = if (v is String && HEX.matches(v)) v else null

/**
 * The unit is the frame width capped at a 9:16 share of the height, with 1080 and 1920 standing in
 * for a NaN or zero side; a 1080x1920 frame gives min(1080, 1080) = 1080, a 1920x1080 frame gives
 * min(1920, 607.5) = 607.5.
 */
private fun unitOf(input: DrawInput): Double {
    val fw = input.frame.width
    val fh = input.frame.height
    val fr = min(
        if (fw.isNaN() || fw == 0.0) 1080.0 else fw,
        (if (fh.isNaN() || fh == 0.0) 1920.0 else fh) * 9.0 / 16.0,
    )
    return fr
}

/** The dress for a look: its paint plus the clamped control values. A
 *  caption's own text overrides win over the whole-video ones. */
fun readDress(style: LarkStyle, input: DrawInput, caption: UserCaption? = null): Dress {
    // A throwing control read leaves k null, so every field below takes the look's colour or its
    // default.
    val k = try {
        readControls(input, LookColours(style.colours.text, style.colours.accent), caption)
    } catch (e: Exception) {
        null
    }
    val dress = input.dress.text ?: CleanTextOverrides()
    val capStyle = caption?.style?.text ?: CleanTextOverrides()
    val text = hex(k?.text) ?: style.colours.text
    var accent = hex(k?.accent) ?: style.colours.accent
    // The crown follows the accent only when a control moved the accent off the look's own;
    // otherwise it keeps the look's crown, or the accent if the look has none.
    val crown = if (accent == style.colours.accent) (style.colours.crown ?: accent) else accent
    val box = (k?.box)?.takeIf { if (it.cy.isFinite()) true else false }
    val spoken = k?.spoken
    val wordAnim = capStyle.wordAnim ?: dress.wordAnim
    val captionAnim = capStyle.captionAnim ?: dress.captionAnim
    val captionOut = capStyle.captionOut ?: dress.captionOut
    val ls = num(k?.letterSpacingPx, -20.0, 40.0)
    val gl = k?.glow
    val glStrength = num(gl?.strength, 0.0, 1.0) ?: 0.0
    // paint: mid inherits text only if the look has none; the control sets the
    // accent (and crown unless pinned)
    val paint = Paint(text, accent, if (style.colours.mid == style.colours.text) text else style.colours.mid, crown)
    // size: an absolute px control wins, else the slider
    val css = if (k?.fontPx != null && k.fontPx != 0.0 && !k.fontPx.isNaN())
        // An absolute px size becomes a scale against unit * SMALL_U; at unit 1080 that is 59.4
        // px, so 89.1 px gives 1.5 before the 0.3–3.0 clamp.
        k.fontPx / (unitOf(input) * SMALL_U) else k?.size
    var sizeScale = num(css, 0.3, 3.0) ?: 1.0
    val tg = k?.textGradient
    return Dress(
        paint = paint,
        sizeScale = sizeScale,
        boxCy = (if (box == null || abs(box.cy - 0.72) <= 0.04) null else box.cy),
        opacity = num(k?.opacity, 0.1, 1.0) ?: 1.0,
        turn = num(k?.rotate, -180.0, 180.0) ?: 0.0,
        scaleX = num(k?.scaleX, 0.2, 3.0) ?: 1.0,
        scaleY = num(k?.scaleY, 0.2, 3.0) ?: 1.0,
        spoken = if (spoken.isNullOrEmpty()) null else DressSpoken(
            kind = spoken,
            color = hex(k?.spokenColor) ?: (if (spoken == "box") SPOKEN_BOX else accent),
            grow = num(k?.spokenGrow, 1.05, 1.6) ?: 1.16,
        ),
        upcoming = if (k?.upcoming == "dim") (num(k?.upcomingDim, 0.05, 0.9) ?: 0.35) else 0.0,
        smallArrival = wordAnim?.let { WORD_ANIM[it] },
        beatIn = BEAT_INS.firstOrNull { it == captionAnim },
        beatOut = BEAT_OUTS.firstOrNull { it == captionOut },
        speed = num(k?.speed, 0.5, 2.0) ?: 1.0,
        type = TypeChoice(
            family = k?.fontFamily?.takeIf { it.isNotEmpty() },
            weight = num(k?.fontWeight, 100.0, 900.0),
            italic = k?.italic,
            casing = k?.casing?.takeIf { it == "upper" || it == "lower" || it == "capitalize" },
            trackPx = ls?.takeIf { it != 0.0 },
        ),
        glow = if (gl?.color != null && hex(gl.color) != null && glStrength > 0.0)
            DressGlow(gl.color, glStrength) else null,
        textGradient = if (tg != null)
            DressGradient(tg.stops, tg.angle) else null,
        blurAmount = num(k?.blur, 0.0, 2.0) ?: 1.0,
    )
}

// The caption that holds the beat's first word, if any.
private fun captionOf(input: DrawInput, b: Beat): UserCaption? {
    // A beat belongs to the caption that lists its first word's id; later words are not checked.
    val id = b.words.firstOrNull()?.id
    if (id != null && input.captions != null) {
        return input.captions.firstOrNull { it.ids.contains(id) }
    }
    return null
}

/** The reading zone in px. */
fun followRect(st: Stage): PxBox {
    // The margin is 2% of the smaller side, and the top edge uses topSafe instead of it; at
    // 1080x1920 the margin is 21.6 px and the width 1036.8. Each side is at least 1 px.
    val mg = min(st.w, st.h) * KEEP_IN
    return PxBox(mg, st.topSafe, max(1.0, st.w - 2 * mg), max(1.0, st.h - mg - st.topSafe))
}

/** The drawn ink's box in px: the pieces' bounds scaled about the frame
 *  centre by the beat's push-in; null when the bounds aren't finite. */
fun drawnBox(pieces: List<Piece>, push: Double, padX: Double, padY: Double): PxBox? {
    val b = boundsOf(pieces, true)
    if (!(b.x0.isFinite() && b.y0.isFinite() && b.x1.isFinite() && b.y1.isFinite())) return null
    // A push that is not positive or not finite counts as 1, leaving the bounds unscaled.
    val s = if (push > 0 && push.isFinite()) push else 1.0
    val hx = padX / 2
    val hy = padY / 2
    // Scaling is about (padX/2, padY/2); with centre 540 and push 1.1, x0 = 140 becomes 540 + (140
    // - 540) * 1.1 = 100.
    return PxBox(
        hx + ((b.x0 - hx) * s),
        hy + ((b.y0 - hy) * s),
        (b.x1 - b.x0) * s,
        (b.y1 - b.y0) * s,
    )
}

/** How far to steer a placed block's ink to stay on screen across its whole
 *  life — sampled over its lifetime; an axis stops growing once the ink no
 *  longer fits the zone on that axis. */
private fun lifeShift(
    input: DrawInput,
    stage3: Stage3d,
    placed: StageBlock,
    box: PxBox,
    t0a: Double,
    until: Double,
    frameW: Double,
    frameH: Double,
    fps: Double,
): Shift {
    // The memo key holds the box, the life span and fps only, so calls sharing those share one
    // result.
    return input.memoised(
        "lark:lifeShift:${box.x},${box.y},${box.w},${box.h}|$t0a|$until|$fps",
    ) {
        val margin = min(frameW, frameH) * KEEP_IN
        // The zone is widened to take in the block's own unplaced box, so it never starts smaller
        // than the block.
        val zX0 = min(margin, box.x)
        val zY0 = min(margin, box.y)
        val zX1 = max(frameW - margin, box.x + box.w)
        val zY1 = max(frameH - margin, box.y + box.h)
        // Sampling runs at 15–60 per second, 30 when fps is not finite; a 2 s life at 30 fps gives
        // n = 60 and 61 samples.
        val rate = min(LIFE_RATE_MAX, max(LIFE_RATE_MIN, if (fps.isFinite()) fps else 30.0))
        // At most 4000 steps; a zero or negative span still takes the samples at i = 0 and 1.
        val n = min(4000, ceil((until - t0a) * rate).toInt())
        var b0: Rect? = null
        var b1: Rect? = null
        var ax = true
        var ay = true
        var i = 0
        val steps = max(1, n)
        // The loop ends early once both axes are frozen.
        while (i <= steps && (ax || ay)) {
            // Samples are held just short of until, so the last one never lands on the close time.
            val t = min(until - 1e-6, t0a + i / rate)
            val s = stage3.at(placed, t)
            // Samples where the block is not in front add nothing; if none are in front the shift
            // is zero.
            if (s.front) {
                val r = s.bounds
                fun grow(b: Rect?): Rect {
                    val bb = b ?: return Rect(r.x, r.y, r.x + r.w, r.y + r.h)
                    return Rect(
                        min(bb.x0, r.x),
                        min(bb.y0, r.y),
                        max(bb.x1, r.x + r.w),
                        max(bb.y1, r.y + r.h),
                    )
                }
                if (ax) {
                    val g = grow(b0)
                    // The first front sample is always kept; after that, a sample that would make
                    // the span wider than the zone freezes the axis at the bounds it had before.
                    if (b0 != null && (g.x1 - g.x0) > (zX1 - zX0)) {
                        ax = false
                    } else {
                        b0 = g
                    }
                }
                if (ay) {
                    val g = grow(b1)
                    if (b1 != null && (g.y1 - g.y0) > (zY1 - zY0)) {
                        ay = false
                    } else {
                        b1 = g
                    }
                }
            }
            i++
        }
        val zone = PxBox(zX0, zY0, zX1 - zX0, zY1 - zY0)
        val dx = if (b0 != null) insideShift(
            PxBox(b0.x0, b0.y0, b0.x1 - b0.x0, b0.y1 - b0.y0), zone,
        ).dx else 0.0
        val dy = if (b1 != null) insideShift(
            PxBox(b1.x0, b1.y0, b1.x1 - b1.x0, b1.y1 - b1.y0), zone,
        ).dy else 0.0
        // Shifts of 0.01 px or less are dropped to zero.
        Shift(if (abs(dx) > 0.01) dx else 0.0, if (abs(dy) > 0.01) dy else 0.0)
    }!!
}

// Camera mode: the beat's pieces split at the chin into up to two blocks, each
// placed on the 3D stage and kept on screen; a block that isn't in front (or
// fails to place) gets no view.
private fun heldBlocks(
    input: DrawInput,
    stage3: Stage3d,
    pieces: List<Piece>,
    chinY: Double,
    t0a: Double,
    until: Double,
    t: Double,
    frameW: Double,
    frameH: Double,
    fps: Double,
    follow: HeldFollow?,
): List<HeldBlock> {
    // Pieces above the chin form one group and the rest, including the chin line, the other; empty
    // groups are dropped, giving zero to two blocks.
    val groups = listOf(
        pieces.filter { it.y < chinY },
        pieces.filter { it.y >= chinY },
    ).filter { it.isNotEmpty() }
    return groups.map { g ->
        val b = boundsOf(g, true)
        val w = max(1.0, b.x1 - b.x0)
        val h = max(1.0, b.y1 - b.y0)
        val block = PxBox(b.x0, b.y0, w, h)
        var vw: StageView? = null
        try {
            val s = stage3.place(block, t0a, StagePlaceOpts(until = until))
            var view = stage3.at(s, t)
            if (view.front) {
                // keep it on screen across its whole life, then follow the
                // speaker (keeping the zoom)
                val sh = lifeShift(input, stage3, s, block, t0a, until, frameW, frameH, fps)
                if (sh.dx != 0.0 || sh.dy != 0.0) view = shiftView(view, sh.dx, sh.dy)
                if (follow != null) {
                    val f = speakerShift(
                        follow.input, t0a, t,
                        FollowOptions(stage3, s, FollowKeep(view.bounds, follow.rect)),
                    )
                    // The pre-shift zoom is copied back onto the shifted view.
                    if (f.dx != 0.0 || f.dy != 0.0) view = shiftView(view, f.dx, f.dy).copy(zoom = view.zoom)
                }
                vw = view
            }
        } catch (e: Exception) {
            // A block whose placing or shifting throws is still returned with its ids, just with
            // no view.
            vw = null
        }
        HeldBlock(
            ids = g.map { it.id }.toHashSet(),
            box = block,
            view = vw,
        )
    }
}

// The person snapshot at t, else the input's static one.
private fun snapFor(input: DrawInput, t: Double): PersonSnap? {
    try {
        // A missing personAt, a null result or a throw all fall back to the static person.
        return input.personAt?.invoke(t) ?: input.person
    } catch (e: Exception) {
        return input.person
    }
}

/** The beat's group treatment — eased entrance and exit ramps. */
private fun groupPose(dress: Dress, t: Double, open: Double, close: Double, u: Double): GroupPose {
    // The entrance lasts 0.25 / speed seconds and eases out cubically; at speed 1 and q = 0.5, e =
    // 1 - 0.5³ = 0.875.
    val a = 0.25 / dress.speed
    val q = (t - open) / a
    var x = 0.0
    var y = 0.0
    var s = 1.0
    var o = 1.0
    if (dress.beatIn != null && q < 1) {
        // Before open q is negative and is clamped to 0, so the full entrance offset applies.
        val e = 1 - (1 - max(0.0, q)).pow(3)
        when (dress.beatIn) {
            "rise" -> y += (1 - e) * 0.08 * u
            "drop" -> y -= (1 - e) * 0.08 * u
            "zoom" -> s *= (0.6 + 0.4 * e)
            "pop" -> s *= (1.0 + (1.0 - e) * 0.25)
            "slide" -> x -= (1 - e) * 0.15 * u
            "fade" -> o *= (0.3 + e * 0.7)
        }
    }
    if (dress.beatOut != null) {
        // The exit always takes the last 0.2 s, whatever the speed.
        val a2 = 0.2
        val k = (t - (close - a2)) / a2
        if (k > 0) {
            val e2 = min(1.0, k)
            when (dress.beatOut) {
                "rise" -> y -= e2 * 0.06 * u
                "drop" -> y += e2 * 0.06 * u
                "zoom" -> s *= (1 - e2 * 0.3)
                "slide" -> x += e2 * 0.15 * u
                // "fade" has no exit motion
            }
        }
    }
    return GroupPose(x, y, s, o)
}

private fun snapSig(snap: PersonSnap?): String {
    if (snap == null) return "none"
    val f = snap.face
    val face =
        if (f != null) listOf(f.x, f.y, f.w, f.h).joinToString(",") { jsRound(it * 1e4).toLong().toString() } else "noface"
    val gr = snap.grid
    if (gr == null || gr.cols <= 0 || gr.rows <= 0) return face
    val n = gr.cols * gr.rows
    var s = 0.0
    // The grid is summed over 97 evenly spread cells weighted 1..97; in a 10x10 grid i = 0 reads
    // cell 0 and i = 96 reads cell 99. A missing cell counts as 0.
    for (i in 0 until 97) {
        val j = floor((i + 0.5) / 97.0 * n).toInt()
        s += (gr.alpha.getOrNull(j)?.toDouble() ?: 0.0) * (i + 1)
    }
    return "$face|${gr.cols}x${gr.rows}:$s"
}

// Registered look instances by code; a layout for any other instance of a
// look also keys on its motion settings.
private val STYLE_CACHE_GUARD: ConcurrentHashMap<String, LarkStyle> = ConcurrentHashMap()

fun registerStyle(style: LarkStyle) {
    // A later registration under the same code replaces the earlier one.
    STYLE_CACHE_GUARD[style.code] = style
}

// The beat's laid pieces, memoised on the inputs that determine the layout.
// A look instance other than the registered one also keys on its finish,
// arrive and drift.
@Suppress("LongParameterList")
private fun cachedLayout(
    input: DrawInput,
    b: Beat,
    look: LarkStyle,
    dress: Dress,
    plan: SavedPlan?,
    stage: Stage,
    snap: PersonSnap?,
): LaidBeat {
    val ctx = LayoutCtx(stage, look, dress.paint, dress.sizeScale, dress.boxCy, dress.type)
    val lk = look.code
    val cached = STYLE_CACHE_GUARD[look.code]
    // This is an identity check, so an equal copy, such as one rebuilt from saved moves, still
    // keys on finish, arrive and drift.
    val lv = if (look === cached) "" else listOf(look.finish, look.arrive, look.drift).toString()
    val ids = b.words.joinToString(" ") { it.id + ":" + it.text + ":" + it.start + ":" + it.userMark + it.keyMark }
    val fr = input.frame.video?.toString() ?: "null"
    val ds = dress.paint.toString()
    val tp = dress.type.toString()
    val tg =
        dress.textGradient?.toString() ?: "null"
    val ss = b.words.joinToString("|") { it.style?.toString() ?: "" }
    val k = "lark:layout:" + listOf<Any?>(
        lk, lv, b.index, ids, stage.w, stage.h, fr, ds, tp, tg, ss,
        dress.sizeScale, dress.boxCy ?: "", plan?.let { (it.kind + (it.side ?: "")) } ?: "", snapSig(snap),
    ).joinToString("#")
    return input.memoised(k) { layBeat(ctx, b, plan) }!!
}

/** The camera's move between the beat's open and t, for holding the beat in
 *  place; null when there is no track, the move isn't finite or it is
 *  negligible. */
private fun holdFor(track: SceneTrack?, input: DrawInput, t0h: Double, t: Double, st: Stage): Hold? {
    if (track == null) return null
    val vf = input.frame.copy(width = st.w, height = st.h)
    val a0 = moveAt(track, t0h)
    val a1 = moveAt(track, t)
    val v = holdPoint(track, doubleArrayOf(0.0, 0.0), t0h, t, vf)
    val dx = v[0]
    val dy = v[1]
    // A non-positive opening scale gives a ratio of 1.
    val ds = if (a0.scale > 0) (a1.scale / a0.scale) else 1.0
    val dr = a1.rotate - a0.rotate
    if (!(dx.isFinite() && dy.isFinite() && ds.isFinite() && dr.isFinite())) return null
    // Moves under 1e-6 in scale and rotation and under 0.001 in position count as no hold.
    if (abs(ds - 1) < 1e-6 && abs(dr) < 1e-6 && abs(dx) < 0.001 && abs(dy) < 0.001) return null
    return Hold(dx, dy, dr, ds)
}

/** A piece's travel blur for one frame, or null when it has none. */
@Suppress("LongParameterList")
private fun blurOf(
    look: LarkStyle,
    m: Piece,
    tau: Double,
    speed: Double,
    t: Double,
    st: Stage,
    input: DrawInput,
    amount: Double,
): DrawnBlur? {
    val tr = look.blur ?: return null
    // No blur before the piece's arrival starts, or when amount is zero, negative or NaN.
    if (tau < 0 || !(amount > 0)) return null
    var dev = if (m.tier == "small") tr.small else tr.big
    // non-small pieces use the linger strength inside its [from, to) window
    if (tr.linger != null && m.tier != "small" && tau in tr.linger.from ..< tr.linger.to) dev = tr.linger.strength
    if (!(dev > 0)) return null
    val fps = if (input.frame.fps > 0) input.frame.fps else 30.0
    val m0 = m
    val u = st.u
    val w = st.w
    val at: (Double) -> TravelPose = { x: Double ->
        val p = arrive(m0, (x - m0.at) * speed, u, w)
        val s = p.scale
        TravelPose(p.dx, p.dy, s, p.turn)
    }
    val h = capOf(m.face, m.text) * m.px // the piece's cap height in px
    val sz = if (m.bend != null) WH(m.w, h) else WH(m.w, m.px)
    // a bent piece is anchored at its horizontal centre and cap height
    val wyArg = if (m.bend != null) XY(m.w / 2, h) else null
    val blur = travelBlurAt(
        at, t,
        TravelBlurOpts(fps, sz, wyArg, dev, lite = input.lite, amount = amount),
    )
    return if (blur.id != null) DrawnBlur(blur.style, blur.defs, blur.length) else null
}

/** The look's frame at time t: every open beat, laid out and posed. */
@Suppress("LongParameterList")
fun composeFrame(style: LarkStyle, input: DrawInput, t: Double, forced: SavedPlan? = null): LarkFrame {
    val base = readDress(style, input)
    // Saved options: a forced plan wins over the saved one.
    val moves = readSaved(input.saved)
    val plan = forced ?: moves.plan
    var look = style
    // Saved finish, arrival and drift override the look's own.
    val finish = moves.finish
    val arrival = moves.arrival
    if (finish != null || arrival != null || moves.drift != null) {
        look = look.copy(
            finish = if (finish != null) ALL_PLANS.associateWith { finish } else look.finish,
            arrive = if (arrival != null)
                look.arrive.copy(big = arrival)
            else look.arrive,
            drift = moves.drift ?: look.drift,
        )
    }
    val beats = beatsFor(input)
    val track = readSceneTrack(input.camera, input.frame)
    // a 3D stage only when there is a camera
    var stage3: Stage3d? = null
    // A failing 3D stage is left null, so the beat gets no held blocks and may fall back to the 2D
    // follow.
    try {
        stage3 = input.camera?.let { stage3dFor(it, input.frame) }
    } catch (e: Exception) {
    }
    val outB = arrayListOf<BeatFrame>()
    for (b in beats) {
        // A beat is open on [open, close), so at exactly close it is gone.
        if (t < b.open || t >= b.close) continue
        // a caption with its own styling dresses its beat
        val cap = captionOf(input, b)
        val dress = if (cap != null && cap.style != null) readDress(style, input, cap) else base
        val snap = snapFor(input, b.open) // open-anchored → no mid-beat teleport
        val st = readStage(input, snap)
        // Layout caches on the beat's draw inputs (see cachedLayout).
        val layout = cachedLayout(input, b, look, dress, plan, st, snap)
        val lv = leave(t, b.close, 0.0)
        // arrive runs against the cached pieces
        val out = arrayListOf<Drawn>()
        for (src in layout.pieces) {
            // the dress's small arrival replaces small pieces' arrival and
            // clears their enter
            var m = src
            if (dress.smallArrival != null && m.tier == "small") {
                m = m.copy(arrival = dress.smallArrival, enter = null)
            }
            // a saved arrival clears the enter of every other entering piece
            else if (arrival != null && m.tier != "small" && m.enter != null) {
                m = m.copy(enter = null)
            }
            val tau = (t - src.at) * dress.speed
            val p = arrive(m, tau, st.u, st.w)
            // upcoming: a word not yet spoken waits in place at the dim opacity
            val p0 = if (tau < 0 && dress.upcoming > 0) {
                Pose(0.0, 0.0, 1.0, 0.0, dress.upcoming)
            } else p
            val qq = life(m, t, st.u, look.drift)
            // The life motion adds to dy and turn only; dx comes from the arrival alone.
            val dx = p0.dx
            val dy = p0.dy + qq.dy
            val scale = p0.scale * lv.scale
            val turn = p0.turn + qq.turn
            val opacity = p0.opacity * lv.opacity
            // travel blur only for visible entering pieces of a beat with a room
            val blur = if (p0.opacity > 0.001 && layout.room != null && m.enter != null) {
                blurOf(look, m, tau, dress.speed, t, st, input, dress.blurAmount)
            } else null
            out.add(Drawn(m, dx, dy, scale, turn, opacity, blur))
        }
        // Without a camera track or 3D stage, drift follows the speaker while
        // keeping the beat's drawn ink in the reading zone; a pinned box
        // (boxCy) opts out.
        val push = pushIn(look.drift, t - b.open)
        var follow: FollowShift? = null
        if (dress.boxCy == null) {
            val rect = followRect(st)
            follow =
                if (stage3 != null || track != null) {
                    null
                } else {
                    drawnBox(layout.pieces, push, st.w, st.h)?.let { box ->
                        speakerShift(
                            input, b.open, t,
                            FollowOptions(keep = FollowKeep(box, rect)),
                        )
                    }
                }
            // A follow with no move on either axis is dropped, so the frame carries null.
            if (follow != null && (follow.dx != 0.0 || follow.dy != 0.0)) Unit else follow = null
        }
        // Camera mode: the pieces ride the 3D stage as held blocks split at
        // the chin.
        var held: List<HeldBlock>? = null
        if (stage3 != null) {
            held = heldBlocks(
                input, stage3, layout.pieces, st.chin, b.open, b.close, t, st.w, st.h,
                input.frame.fps,
                // held blocks follow the speaker unless the box is pinned
                if (dress.boxCy == null) HeldFollow(input = input, rect = followRect(st)) else null,
            )
        }
        // the beat's entrance/exit treatment
        val gp = groupPose(dress, t, b.open, b.close, st.u)
        // the camera's move since the beat opened
        val hold = holdFor(track, input, b.open, t, st)
        outB.add(BeatFrame(dress, layout, st, out, gp, hold, held, push, follow))
    }
    return LarkFrame(outB, base)
}
