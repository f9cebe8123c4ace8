package com.rentaro.render.captions.looksdata

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect

import com.rentaro.core.model.CaptionStyle
import com.rentaro.core.model.ResolvedLine
import com.rentaro.core.model.TWord
import com.rentaro.render.FrameRenderer
import com.rentaro.render.captions.engine.Font
import com.rentaro.render.captions.engine.FontBook
import com.rentaro.render.captions.engine.IndicFaces
import com.rentaro.render.captions.engine.Ink
import com.rentaro.render.captions.engine.Run
import com.rentaro.render.captions.engine.Script
import com.rentaro.render.captions.engine.Stage
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Pop Song: each cue builds a stack of colourful, slightly tilted words whose letters pop in one by one.
 * When a slam word is picked for the cue, it lands big and centred, and the words after it follow as a
 * row below it.
 */
class PopSongLook(
    private val lines: List<ResolvedLine>,
    private val style: CaptionStyle,
    width: Int,
    height: Int,
) : FrameRenderer {

    private val stage = Stage(width, height)

    private val s = stage.s

    /** [CaptionStyle.sizeScale] when finite and positive, else 1. */
    private val fs = style.sizeScale.takeIf { it.isFinite() && it > 0f } ?: 1f

    /** Reference line y, from [CaptionStyle.yPercent]. */
    private val cy = stage.h * style.yPercent / 100f

    /** Visible words of each cue; a cue whose words are all hidden keeps them all. */
    private val caps: List<List<TWord>> = lines.map { l -> l.words.filter { !it.hidden }.ifEmpty { l.words } }
    /**
     * Every cue must have at least one word. Cues must be in ascending start order, because capAt
     * binary-searches this array.
     */
    private val from = DoubleArray(caps.size) { caps[it].first().startMs.toDouble() }
    /**
     * A cue ends GAP_MS before the next one starts: a next start of 5000 ms ends this cue at 4767
     * ms. The last cue stays up 4000 ms past its last word's end.
     */
    private val until = DoubleArray(caps.size) { i ->
        if (i + 1 < caps.size) from[i + 1] - GAP_MS else caps[i].last().endMs + 4000.0
    }

    /** The slam word colour: the style's accent if set, else red. */
    private val slamColor = style.accentColor ?: RED

    // ---- type ------------------------------------------------------------------------------------

    private fun indicFont(t: String): Font =
        if (t.any { it.code in 0x0900..0x097F }) POPPINS_DEVA()
        else IndicFaces.font(t, INDIC_WEIGHT)

    private fun wordFont(t: String, px: Float): Font =
        if (Script.nonLatin(t)) indicFont(t) else FontBook.font(LookFaces.FREDOKA, 400, px = px)

    // ---- hashing ----------------------------------------------------------------------------------

    /** Stable 31-bit hash of a word id — seeds the word colour and the per-word tilt. */
    private fun hash(id: String, salt: Int): Int {
        var h = 0x811c9dc5.toInt() xor (salt * 0x9e3779b1.toInt())
        for (ch in id) h = (h xor ch.code) * 0x01000193
        h = h xor (h ushr 15); h *= 0x2c1b3c6d
        h = h xor (h ushr 12); h *= 0x297a2d39
        // Masked to 31 bits so the % PALETTE.size and % 1000 picks in layOut are never negative.
        // The tilt (h % 1000 / 1000 − 0.45) × 8° then spans about −3.6° to +4.4°.
        h = h xor (h ushr 15); return h and 0x7fffffff
    }

    private class Piece(
        val run: Run, val index: Int, val color: Int, val tilt: Float,
        val letters: List<Run>, val offsets: FloatArray,
        /** Glyph ink-centre x/y (design px, origin = the letter's pen position) — scale/spin pivot per letter. */
        val midX: FloatArray, val midY: FloatArray,
    )

    private class Stack(
        val lines: List<List<Piece>>,
        /** Stack line of each word index, −1 for words outside the stack. */
        val lineOf: IntArray,
        val slam: Run?,
        val slamX: Float,
        val slamBase: Float,
        /** Run repeated as the outline pattern around the slam word. */
        val outline: Run?,
        val pattern: Boolean,
        /** Index of the slam word in the cue; −1 if there is none. */
        val big: Int = -1,
        /** Words after the slam word, laid as a row below it. */
        val tail: List<Piece> = emptyList(),
        val tailBase: Float = 0f,
    )

    // ---- layout — built once per cue ---------------------------------------------------------------

    private val laid = arrayOfNulls<Stack>(caps.size)
    private fun layOut(ci: Int): Stack {
        /**
         * Each cue's layout is built on first use by frameKey or draw, then reused for every later
         * frame.
         */
        laid[ci]?.let { return it }
        val ws = caps[ci]
        val body = stage.h * WORD_PX * fs

        // One piece per word: colour + tilt.
        fun piece(i: Int, px: Float, col: Int, tilt: Float): Piece {
            val token = ws[i].text.trim()
            val run = Run(token, wordFont(token, px), px, s, if (Script.nonLatin(token)) 0f else TRACK)
            // Latin words are split into one run per character so each letter can pop on its own.
            // Non-Latin words stay whole, because splitting them would break the script's shaping.
            val letters = if (!Script.nonLatin(token)) {
                token.indices.map { li ->
                    val one = token[li].toString()
                    // The face is picked from the whole token, so every letter of a word shares
                    // one font.
                    Run(one, wordFont(token, px), px, s)
                }
            } else listOf(run)
            val off = FloatArray(letters.size); var x = 0f
            for (li in letters.indices) {
                // Pen x of each letter. TRACK × px is added between letters only when the word was
                // split.
                off[li] = x
                x += letters[li].width + (if (letters.size > 1) px * TRACK else 0f)
            }
            // Per-letter ink centres, used as the pivots for each letter's scale and spin.
            val mx = FloatArray(letters.size); val my = FloatArray(letters.size)
            val rb = android.graphics.Rect()
            for (li in letters.indices) {
                letters[li].paint.getTextBounds(letters[li].text, 0, letters[li].text.length, rb)
                // Glyphs with no ink, such as a space, pivot at half their advance and 0.35 em
                // above the baseline.
                if (rb.isEmpty) { mx[li] = letters[li].width / 2f; my[li] = -px * 0.35f }
                else { mx[li] = rb.exactCenterX() / s; my[li] = rb.exactCenterY() / s }
            }
            return Piece(run, i, col, tilt, letters, off, mx, my)
        }

        // ---- The stack: every word before the slam word (all words when there is none).
        val slamIdx = SlamPick.index(ws)
        val limit = if (slamIdx >= 0) slamIdx else ws.size
        // A word's own colour, else one picked from PALETTE by its id.
        val all = (0 until limit).map { i -> piece(i, body, ws[i].color ?: PALETTE[hash(ws[i].id, 1) % PALETTE.size],
            (hash(ws[i].id, 2) % 1000 / 1000f - 0.45f) * 2f * TILT_DEG) }
        // ---- The tail: the words after the slam word, level, white unless coloured.
        val tail: List<Piece> = if (slamIdx < 0) emptyList() else (slamIdx + 1 until ws.size).map { i ->
            piece(i, stage.h * TAIL_PX * fs, ws[i].color ?: 0xFFFFFFFF.toInt(), 0f)
        }
        /**
         * Slam and tail words stay at −1, so paintStack never counts them as revealed lines.
         */
        val lineOf = IntArray(ws.size) { -1 }
        val lines = ArrayList<List<Piece>>()
        // Two short words (≤ 3 chars each) share a line.
        var i = 0
        while (i < all.size) {
            val a = all[i]
            val b = all.getOrNull(i + 1)
            // Lengths are those of the trimmed tokens. An odd short word left over gets a line of
            // its own.
            if (b != null && a.run.text.length <= 3 && b.run.text.length <= 3) {
                lines.add(listOf(a, b))
                lineOf[a.index] = lines.size - 1; lineOf[b.index] = lines.size - 1
                i += 2
            } else {
                lines.add(listOf(a))
                lineOf[a.index] = lines.size - 1
                i += 1
            }
        }

        // ---- The slam word: upper-cased, Archivo Black, fitted, centred. ----------------------------
        var slam: Run? = null
        var slamX = 0f
        var slamBase = 0f
        if (slamIdx >= 0) {
            val token = Script.upper(ws[slamIdx].text.trim())
            fun bigFont(px: Float) =
                if (Script.nonLatin(token)) indicFont(token)
                else FontBook.font(LookFaces.ARCHIVO_BLACK, 400, px = px)
            if (Script.nonLatin(token)) {
                // Fit and centre the advance width, measured at 100 px.
                val adv100 = Run(token, bigFont(100f), 100f, s).width
                // Advance width grows linearly with px, so this makes the word about 0.8796 of the
                // frame width. With w = 1080 and adv100 = 400, that gives 237.5 px, capped at h ×
                // 0.225 × fs. A zero advance gives Infinity, so the height cap wins.
                val slamPx = minOf(stage.h * SLAM_MAX * fs, stage.w * (SLAM_FIT_INDIC * 100f) / adv100)
                slam = Run(token, bigFont(slamPx), slamPx, s)
                slamX = stage.w / 2f - slam.width / 2f
                slamBase = cy + slam.px * SLAM_BASE_INDIC
            } else {
                // Fit the ink width, measured at 100 px.
                val probe = Run(token, bigFont(100f), 100f, s, SLAM_LS)
                val r0 = android.graphics.Rect(); probe.paint.getTextBounds(token, 0, token.length, r0)
                // Bounds are in canvas px; dividing by s gives design px, and the floor of 1 keeps
                // an inkless token from dividing by zero.
                val slamPx = minOf(stage.h * SLAM_MAX * fs,
                    stage.w * (SLAM_INK * 100f) / (r0.width() / s).coerceAtLeast(1f))
                slam = Run(token, bigFont(slamPx), slamPx, s, SLAM_LS)
                slamX = stage.w / 2f - slam.width / 2f + slam.lsShift + slam.edgeDx
                // Centre the cap height ("H") on cy.
                val r = android.graphics.Rect(); slam.paint.getTextBounds("H", 0, 1, r)
                // (top + bottom) / 2 is the cap's middle relative to the baseline, and it is
                // negative because it sits above. Subtracting it puts the middle of "H" on cy.
                slamBase = cy - (r.top + r.bottom) / 2f / s
            }
        }
        // A slam word held long enough gets the scrolling outline pattern.
        val pattern = slamIdx >= 0 && ws[slamIdx].endMs - ws[slamIdx].startMs >= PATTERN_HOLD_MS
        val tailBase = if (slam == null) 0f else cy + stage.h * TAIL_DROP * fs + slam.px * TAIL_DROP_OF_SLAM
        /**
         * The slam run doubles as the outline run, so outline is non-null whenever pattern is
         * true.
         */
        return Stack(lines, lineOf, slam, slamX, slamBase, slam, pattern, slamIdx, tail, tailBase)
            .also { laid[ci] = it }
    }

    // ---- the live family ---------------------------------------------------------------------

    /** The cue shown at [t], or -1. */
    private fun capAt(t: Double): Int {
        // Binary search for the LAST from[k] <= t.
        var lo = 0; var hi = caps.size - 1; var idx = -1
        while (lo <= hi) { val mid = (lo + hi) ushr 1
            if (from[mid] <= t) { idx = mid; lo = mid + 1 } else hi = mid - 1 }
        // Before the first cue, or in the gap between until[idx] and the next start, no cue is
        // shown.
        return if (idx >= 0 && t < until[idx]) idx else -1
    }

    /**
     * Key layout: cue index from bit 40 up, MOVING at bit 39, and time in quarter milliseconds
     * masked to the 39 bits below it, so the fields never overlap. Still frames in a cue share a
     * key that changes only when another word is revealed.
     */
    override fun frameKey(timeUs: Long): Long {
        val t = timeUs / 1000.0
        val ci = capAt(t)
        if (ci < 0) return -1L
        val ws = caps[ci]
        val st = layOut(ci)
        // Once the slam word has started, the stack fade, pop, pattern scroll and exit all move,
        // so every frame is keyed by time.
        if (st.slam != null && t >= ws[st.big].startMs) return (ci.toLong() shl 40) or MOVING or
            (Math.round(t * 4) and 0x7FFFFFFFFF)
        // Moving while any word's letters are still popping in, else key on how many words are shown.
        val move = ws.any { val d = t - it.startMs; d >= 0.0 && d < maxOf(WORD_MOVE_MS, (it.text.trim().length - 1) * LETTER_MS + LETTER_SETTLE_MS) }
        if (!move) {
            var revealed = 0L
            for (w in ws) if (w.startMs <= t) revealed++
            return (ci.toLong() shl 40) or revealed
        }
        return (ci.toLong() shl 40) or MOVING or (Math.round(t * 4) and 0x7FFFFFFFFF)
    }

    override fun draw(canvas: Canvas, timeUs: Long) {
        val t = timeUs / 1000.0
        val ci = capAt(t)
        if (ci < 0) return
        val st = layOut(ci)
        val ws = caps[ci]
        // Stays 1 until EXIT_MS before the cue ends, then falls linearly to 0. Only the outline
        // pattern uses it.
        val exitRemaining = ((until[ci] - t) / EXIT_MS).toFloat().coerceIn(0f, 1f)

        if (st.slam != null && t >= ws[st.big].startMs) {
            val slamAge = t - ws[st.big].startMs
            // The stack fades out and lifts away as the slam word lands.
            if (slamAge < STACK_OUT_MS) {
                // The stack fades over 60 ms and lifts 1.42 line steps within the first 33 ms.
                paintStack(canvas, st, ws, t,
                    out = (1f - (slamAge / STACK_OUT_MS).toFloat()).coerceIn(0f, 1f),
                    shift = STACK_LIFT * (slamAge / STACK_LIFT_MS).toFloat().coerceIn(0f, 1f))
            }
            paintSlam(canvas, st, slamAge, exitRemaining, until[ci] - t)
            // The words after the slam word ride as a row below it.
            paintTail(canvas, st, ws, t, until[ci] - t)
            return
        }
        paintStack(canvas, st, ws, t)
    }

    /** The tail row — centred, each word's letters cascading in, sliding and blurring out on exit. */
    private fun paintTail(canvas: Canvas, st: Stack, ws: List<TWord>, t: Double, leftMs: Double) {
        if (st.tail.isEmpty()) return
        val words = st.tail.filter { ws[it.index].startMs <= t }
        if (words.isEmpty()) return
        val gap = stage.h * (TAIL_PX * TAIL_GAP_EM) * fs
        // Centring counts only the words already shown, so the row re-centres as each new word
        // appears.
        var left = stage.w / 2f - (words.sumOf { wordWidth(it).toDouble() }.toFloat() + gap * (words.size - 1)) / 2f - exitSlide(leftMs)  // exit slides the whole row out
        val blur = exitBlur(leftMs)
        for (pc in words) {
            paintLetters(canvas, pc, ws, left, st.tailBase, t, fade = 1f, blur = blur)
            left += wordWidth(pc) + gap
        }
    }

    /** The exit slide in design px: one frame width per 60 ms once fewer than 67 ms are left. */
    private fun exitSlide(leftMs: Double): Float =
        if (leftMs < SLAM_SLIDE_FROM_MS) ((SLAM_SLIDE_FROM_MS - leftMs) / SLAM_SLIDE_MS_PER_WIDTH).toFloat() * stage.w else 0f

    private fun wordWidth(pc: Piece) = (pc.offsets.lastOrNull() ?: 0f) + (pc.letters.lastOrNull()?.width ?: 0f)

    /** The word stack: the newest line sits lowest, older lines rise above it and fade. */
    private fun paintStack(canvas: Canvas, st: Stack, ws: List<TWord>, t: Double, out: Float = 1f, shift: Float = 0f) {
        var level = -1
        for (wi in ws.indices) {
            if (ws[wi].startMs <= t && st.lineOf[wi] >= 0) level = maxOf(level, st.lineOf[wi])
        }
        if (level < 0) return
        // u runs from −1 to 0 over SLIDE_MS, counted from the first word of the newest line.
        val u = ((t - ws[st.lines[level].first().index].startMs) / SLIDE_MS).toFloat().coerceIn(0f, 1f) - 1f
        // Ease-out-back rise of the older lines as a new line arrives.
        val slide = SLIDE_BACK_C3 * u * u * u + 1f + SLIDE_BACK_C1 * u * u
        val step = stage.h * WORD_PX * fs
        val foot = cy + stage.h * FOOT
        for (li in 0..level) {
            val depth = level - li
            // Depth 0 sits on the foot. Depth d sits (d − 1 + slide) steps above it, so as slide
            // goes 0→1 the previous newest line rises from the foot to one step up. shift lifts
            // every line by shift steps.
            val baseline = (if (depth == 0) foot else foot - (depth - 1 + slide) * step) - step * shift
            // Lines at depth KEEP or deeper fade out while the new line slides in. Depth 4 goes
            // from 1 to 0, and depth 5 is already 0, so at most five lines are ever visible. Every
            // older line is further dimmed to 80 %.
            val op = (if (depth >= KEEP) (1f - (depth - KEEP + slide)).coerceIn(0f, 1f) else 1f) *
                out * (if (depth >= 1) OLDER_ALPHA else 1f)
            if (op > 0f) {
                val line = st.lines[li]
                val gap = stage.h * (WORD_PX * ROW_GAP) * fs
                val width = line.sumOf { pc ->
                    pc.offsets.lastOrNull()?.let { it + pc.letters.last().width }?.toDouble() ?: 0.0
                }.toFloat() + gap * (line.size - 1)
                var left = stage.w / 2f - width / 2f
                for (pc in line) {
                    paintLetters(canvas, pc, ws, left, baseline, t, fade = op)
                    left += wordWidth(pc) + gap
                }
            }
        }
    }

    /**
     * One Paint per thread, reset with set() before every draw, so no colour or shadow carries
     * over between letters or threads.
     */
    private val work = ThreadLocal.withInitial { Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG) }

    /**
     * Per-letter pop: each letter springs in with scale, spin and a drop, staggered by [LETTER_MS]. With a
     * [blur], the letters are drawn as a blurred glow of their own shape instead of solid ink.
     */
    private fun paintLetters(
        canvas: Canvas, pc: Piece, ws: List<TWord>, left: Float, baseline: Float,
        t: Double, fade: Float, blur: Float = 0f,
    ) {
        val p = work.get()!!
        val word = ws[pc.index]
        val width = wordWidth(pc)
        canvas.save()
        if (pc.tilt != 0f)   // the whole word leans about its centre
            // The pivot is the word's horizontal centre, 0.35 em above the baseline.
            canvas.rotate(pc.tilt, (left + width / 2f) * s, (baseline - pc.run.px * 0.35f) * s)
        for (li in pc.letters.indices) {
            // Letter li starts li × LETTER_MS after its word.
            val age = ((t - word.startMs - li * LETTER_MS).toFloat())
            if (age < 0f) continue
            // At 450 ms the spring is within a few thousandths of 0, so it is cut to exactly 0 and
            // the letter rests.
            val spring = if (age >= LETTER_SETTLE_MS) 0f else popSpring(age)
            // Scale starts at 0.6 and spin at 26°. Where the spring rings negative, the letter
            // briefly overshoots past full size.
            val scale = 1f - (1f - LETTER_FROM_SCALE) * spring
            val spin = spring * LETTER_FROM_DEG
            // The letter drops into place with a cubic ease-out.
            val drop = if (age >= LETTER_DROP_MS) 0f else {
                val u = 1f - age / LETTER_DROP_MS
                // Positive y is down, so the letter starts 0.45 em below its place and eases to 0
                // over 210 ms.
                pc.run.px * LETTER_DROP_EM * (u * u * u)
            }
            val opacity = (age / LETTER_FADE_MS).coerceIn(0f, 1f) * fade
            val r = pc.letters[li]
            val x = (left + pc.offsets[li]) * s
            // Pivot = the letter's ink centre.
            val px = pc.midX[li] * s + x
            val py = (baseline + pc.midY[li]) * s
            canvas.save()
            // Translating first shifts the whole result, while the rotation and scale still pivot
            // on the letter's own ink centre.
            if (drop != 0f) canvas.translate(0f, drop * s)
            if (spin != 0f) canvas.rotate(spin, px, py)
            if (scale != 1f) canvas.scale(scale, scale, px, py)
            p.set(r.paint)
            if (blur > 0.05f) {
                // Blur the glyph's own shape: a transparent fill with the ink as a centred shadow.
                p.color = 0
                p.setShadowLayer(Ink.radiusForSigma(s * blur), 0f, 0f,
                    Ink.alphaTint(pc.color, opacity))
                canvas.drawText(r.text, x, s * baseline, p)
                p.clearShadowLayer()
            } else {
                // Hard offset dark shadow, then the ink.
                p.color = Ink.alphaTint(SHADOW, opacity)
                canvas.drawText(r.text, x + s * SHADOW_DX, (baseline + SHADOW_DY) * s, p)
                p.color = Ink.alphaTint(pc.color, opacity)
                canvas.drawText(r.text, x, s * baseline, p)
            }
            canvas.restore()
        }
        canvas.restore()
    }

    /** The exit blur sigma in design px: ramps up from 84 ms left to full at 67 ms left. */
    private fun exitBlur(leftMs: Double): Float =
        if (leftMs >= SLAM_BLUR_FROM_MS) 0f
        else if (leftMs >= SLAM_SLIDE_FROM_MS) ((SLAM_BLUR_FROM_MS - leftMs) / (SLAM_BLUR_FROM_MS - SLAM_SLIDE_FROM_MS)).toFloat() * SLAM_EXIT_BLUR
        else SLAM_EXIT_BLUR

    /**
     * The slam word: popping down from [SLAM_FROM] to full size, with an optional outline pattern of the
     * same word scrolling in rows above and below it, then sliding and blurring out on exit.
     */
    private fun paintSlam(canvas: Canvas, st: Stack, age: Double, exitRemaining: Float, leftMs: Double) {
        val slam = st.slam ?: return
        val p = work.get()!!
        val blur = exitBlur(leftMs)
        val slide = exitSlide(leftMs)
        // The pattern appears only for slam words held at least PATTERN_HOLD_MS, starting 267 ms
        // after the slam lands.
        if (st.pattern && age >= PATTERN_AT_MS) {
            // Outlined copies of the slam word in rows, alternate rows scrolling in opposite directions.
            val under = st.outline!!
            val a = age - PATTERN_AT_MS
            val fade = (a / PATTERN_FADE_MS).toFloat().coerceIn(0f, 1f) * exitRemaining
            p.set(under.paint)
            p.style = Paint.Style.STROKE
            p.strokeWidth = s * OUTLINE_W
            p.color = Ink.alphaTint(slamColor, fade)
            val line = under.px * ROW_PITCH_OF_SLAM            // row pitch
            val dash = under.px * 0.25f                        // space between repeats
            val period = under.width + dash
            // The pattern drifts PATTERN_SPEED frame widths per second: about 600 design px/s at w
            // = 1080.
            val drift = (stage.w * PATTERN_SPEED * (a / 1000.0)).toFloat()
            for (row in -6..6) {                               // row 0 = the slam word itself — excluded
                if (row == 0) continue
                val by = st.slamBase + row * line
                // Rows whose baseline lies more than one em outside the frame are skipped.
                if (by <= -under.px || by - under.px >= stage.h + under.px) continue  // off frame
                val slide = if (row % 2 == 0) 1f else -1f
                // Kotlin's * and % share precedence and group left to right, so this is (slide *
                // drift) % period, which keeps the sign of the dividend and lands in (−period,
                // period). Starting two periods further left keeps the row's left edge covered in
                // either scroll direction.
                var x = st.slamX + slide * drift % period - period * 2f
                while (x < stage.w + period) {
                    canvas.drawText(under.text, x * s, by * s, p)
                    x += period
                }
            }
            p.style = Paint.Style.FILL
        }
        // The slam word shrinks from SLAM_FROM to full size over SLAM_POP_MS.
        val u = 1f - (age / SLAM_POP_MS).toFloat().coerceIn(0f, 1f)
        // A cubic ease from 1.25 to 1: at 125 ms, u = 0.5 gives 0.125 × 0.25 + 1 ≈ 1.031.
        val scale = u * (SLAM_FROM - 1f) * u * u + 1f
        val x = st.slamX + slam.width / 2f
        val fx = x * s; val fy = cy * s
        canvas.save()
        // The slide is applied outside the scale, so the word slides by whole design px whatever
        // its size.
        if (slide != 0f) canvas.translate(-slide * s, 0f)   // exit slides the word left
        if (scale != 1f) canvas.scale(scale, scale, fx, fy)
        p.set(slam.paint); p.style = Paint.Style.FILL
        if (blur > 0.05f) {
            // Blur the word's own shape: a transparent fill with slamColor as a centred shadow.
            p.color = 0
            p.setShadowLayer(Ink.radiusForSigma(blur * s), 0f, 0f, slamColor)
            canvas.drawText(slam.text, st.slamX * s, st.slamBase * s, p)
            p.clearShadowLayer()
        } else {
            p.color = Ink.alphaTint(SHADOW, 0.60f)
            canvas.drawText(slam.text, (st.slamX + SHADOW_DX) * s, (st.slamBase + SHADOW_DY) * s, p)
            p.color = slamColor
            canvas.drawText(slam.text, st.slamX * s, st.slamBase * s, p)
        }
        canvas.restore()
    }

    companion object {
        private const val EXIT_MS = 120.0
        private const val FOOT = 0.039f
        private const val GAP_MS = 233.0
        private const val INDIC_WEIGHT = 400
        /** Stack lines from this depth up fade out. */
        private const val KEEP = 4
        private const val LETTER_DROP_EM = 0.45f
        private const val LETTER_DROP_MS = 210f
        private const val LETTER_FADE_MS = 76.5f
        private const val LETTER_FROM_DEG = 26f
        private const val LETTER_FROM_SCALE = 0.6f
        private const val LETTER_MS = 26.0
        private const val LETTER_SETTLE_MS = 450f
        /** Frame-key flag for frames that are in motion. */
        private const val MOVING = 0x8000000000L
        private const val OLDER_ALPHA = 0.80f
        private const val OUTLINE_W = 1f
        private const val PATTERN_AT_MS = 267.0
        private const val PATTERN_FADE_MS = 100.0
        private const val PATTERN_HOLD_MS = 800.0
        private const val PATTERN_SPEED = 0.556
        private const val RED = 0xFFFF3B3B.toInt()
        private const val ROW_GAP = 0.267f
        private const val ROW_PITCH_OF_SLAM = 0.836f
        private const val SHADOW_DX = 1f
        private const val SHADOW_DY = 1.5f
        private const val SLAM_BASE_INDIC = 0.3443f
        private const val SLAM_BLUR_FROM_MS = 84.0
        private const val SLAM_EXIT_BLUR = 7f
        private const val SLAM_FIT_INDIC = 0.8796f
        private const val SLAM_FROM = 1.25f
        private const val SLAM_INK = 0.839f
        private const val SLAM_LS = -0.025f
        private const val SLAM_MAX = 0.225f
        private const val SLAM_POP_MS = 250f
        private const val SLAM_SLIDE_FROM_MS = 67.0
        private const val SLAM_SLIDE_MS_PER_WIDTH = 60.0
        private const val SLIDE_BACK_C1 = 1.2f
        private const val SLIDE_BACK_C3 = 2.2f
        private const val SLIDE_MS = 200.0
        private const val SPRING_W0 = 27.0
        private const val SPRING_ZETA = 0.507
        private const val STACK_LIFT = 1.42f
        private const val STACK_LIFT_MS = 33.0
        private const val STACK_OUT_MS = 60.0
        private const val STEP = 1f
        private const val TAIL_DROP = 0.039510418f
        private const val TAIL_DROP_OF_SLAM = 0.6207f
        private const val TAIL_GAP_EM = 0.349f
        private const val TAIL_PX = 0.0479f
        private const val TILT_DEG = 4f
        private const val TRACK = 0.0f
        private const val WORD_MOVE_MS = 600.0
        private const val WORD_PX = 0.0985f

        private val PALETTE = intArrayOf(0xFF4F6BFF.toInt(), 0xFFFF8DB8.toInt(), 0xFFFFFFFF.toInt())

        /** Dark offset shadow behind the words. */
        private val SHADOW = Color.argb(210, 22, 26, 48)

        /** Face for Devanagari words. */
        private val POPPINS_DEVA: () -> Font = { FontBook.subsets("\"PoppinsStory\", sans-serif", 400,
            "fonts/looks/PoppinsStory-400-Deva.ttf", "fonts/looks/PoppinsStory-400-Latin.ttf", "fonts/looks/PoppinsStory-400-LatinExt.ttf") }

        /** Underdamped spring: 1 at 0 ms, ringing down towards 0. */
        private fun popSpring(dMs: Float): Float {
            // x(t) = e^(−ζω0·t)·(cos ωd·t + ζω0/ωd·sin ωd·t), which starts at 1 with zero slope.
            // Here ωd ≈ 23.3 rad/s and the decay is ≈ 13.7 /s.
            val tn = dMs / 1000.0
            val wd = sqrt(1.0 - SPRING_ZETA * SPRING_ZETA) * SPRING_W0
            val decay = SPRING_ZETA * SPRING_W0
            val phase = tn * wd
            return (exp(-decay * tn) * (cos(phase) + decay / wd * sin(phase))).toFloat()
        }
    }
}
