/*
 * Lays out each caption line once as a centred stack around one key word, then draws it frame by
 * frame. layout resolves the dials, has KesarStack place the visible words, and pairs each placed
 * word with its timed word and a font run. drawLine reads that result back, paints each word once
 * its start time is reached, then draws each line icon along with the word it is attached to, all
 * posed by the dials' motion. stateKey tells moving frames from still ones.
 */
package com.rentaro.render.captions.templates

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.rentaro.core.model.CaptionStyle
import com.rentaro.core.model.ResolvedLine
import com.rentaro.core.model.TWord
import com.rentaro.render.captions.engine.CaptionLayer
import com.rentaro.render.captions.engine.FontBook
import com.rentaro.render.captions.engine.Ink
import com.rentaro.render.captions.engine.KesarData
import com.rentaro.render.captions.engine.KesarDials
import com.rentaro.render.captions.engine.KesarStack
import com.rentaro.render.captions.engine.Motion
import com.rentaro.render.captions.engine.Pose
import com.rentaro.render.captions.engine.Run
import com.rentaro.render.captions.engine.Shadow
import com.rentaro.render.captions.looksdata.LookFaces

/**
 * Kesar: each caption set as a centred stack around one KEY word ([KesarStack]): small lead and
 * trail rows in white, the KEY in saffron (red on a warned negation) with its line icon, every word
 * appearing as it is spoken. Colours and switches come from the caption's [KesarDials] slots.
 */
class KesarLayer(lines: List<ResolvedLine>, style: CaptionStyle, w: Int, h: Int) :
    CaptionLayer(lines, style, w, h) {

    /**
     * A timed word, the place the stack gave it, and the run it is painted with.
     */
    private class Placed(val w: TWord, val set: KesarStack.SetWord, val run: Run)
    /**
     * Produced by layout and cast back in drawLine; it carries the dials so drawing does not
     * resolve them again.
     */
    private class Prep(val words: List<Placed>, val icons: List<KesarStack.SetIcon>, val dials: KesarDials)

    /**
     * One stroke paint is shared by all icons; drawLine sets its colour and width before each
     * icon.
     */
    private val iconPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }

    /**
     * While any word is inside its entrance window, the result is moving(t); otherwise it is the
     * spoken-word count, so frames between word starts share a key. With "fade" the window is
     * POP_MS / pace but never under POP_MS: pace 0.5 gives 260 ms, pace 2 gives 130 ms.
     */
    override fun stateKey(i: Int, line: ResolvedLine, t: Double): Long {
        val d = KesarDials.resolve(kitOf(i).slotMap, accentColor)
        val win = if (d.motion == "fade") maxOf(POP_MS, POP_MS / d.pace) else POP_MS
        if (line.words.any { t >= it.startMs && t < it.startMs + win }) return moving(t)
        return spokenCount(line, t).toLong()
    }

    /**
     * Measurement and font choice both use this, so measured widths match the drawn text.
     */
    private fun weightOf(role: KesarStack.Role) = if (role == KesarStack.Role.KEY) 800 else 700

    override fun layout(i: Int, line: ResolvedLine): Any {
        val dials = KesarDials.resolve(kit.slotMap, accentColor)
        val picks = KesarStack.picksFromPlan(kit.slot("plan"))
        // Hidden words never reach the stack; plan picks are looked up by word id.
        val words = line.words.filter { !it.hidden }.map {
            KesarStack.Word(it.id, it.text, it.startMs.toDouble(), it.endMs.toDouble(), 0, picks[it.id])
        }
        // The stack may use 90% of the box width and at most half the stage height.
        val opts = KesarStack.Options(
            size = sz(KEY_PX), width = boxPx * 0.9f,
            measure = { text, px, role -> KesarData.poppinsWidth(text, px, weightOf(role)) },
            prevHadIcon = false, maxHeight = stage.h * 0.5f, smallScale = dials.smallScale,
            keyCase = dials.keyCase, variants = dials.arrangements, variant = dials.arrangement,
            icons = dials.icons, noSign = dials.noSign, warn = dials.warn, bounce = dials.bounce,
            tilt = dials.tilt, iconScale = dials.iconScale, icon = dials.icon,
        )
        // With no stack, an empty Prep makes drawLine draw nothing.
        val stack = KesarStack.setStack(words, opts) ?: return Prep(emptyList(), emptyList(), dials)
        val byId = line.words.associateBy { it.id }
        // A stack word whose id has no timed word in the line is dropped.
        val placed = stack.words.mapNotNull { sw ->
            val tw = byId[sw.id] ?: return@mapNotNull null
            val family = if (sw.role == KesarStack.Role.KEY) LookFaces.POPPINS_800 else LookFaces.POPPINS_700
            Placed(tw, sw, Run(sw.text, FontBook.font(family, weightOf(sw.role), false, sw.size), sw.size, s))
        }
        return Prep(placed, stack.icons, dials)
    }

    /**
     * White ink falls back from the dials' small colour, to the user's text colour, to white.
     */
    private fun inkOf(d: KesarDials, ink: KesarStack.InkKind): Int = when (ink) {
        KesarStack.InkKind.WHITE -> d.smallColor ?: userText ?: Color.WHITE
        KesarStack.InkKind.SAFFRON -> d.main
        KesarStack.InkKind.RED -> d.warnMain
    }

    /**
     * "cut" shows words at rest, "fade" fades in over POP_MS / pace without scaling, and any other
     * motion pops in.
     */
    private fun poseOf(d: KesarDials, t: Double, startMs: Double): Pose = when (d.motion) {
        "cut" -> Pose.REST
        "fade" -> Motion.entrancePose(t.toFloat(), startMs.toFloat(), (POP_MS / d.pace).toFloat(), scaleFrom = 1f)
        else -> Motion.popIn(t.toFloat(), startMs.toFloat())
    }

    override fun drawLine(canvas: Canvas, i: Int, line: ResolvedLine, layout: Any, t: Double) {
        val p = layout as Prep
        val d = p.dials
        // Shadow strength scales offset and blur: strength 1 gives a 2 px drop and an 8 px blur at
        // alpha 140; 0 turns it off.
        val shadow = if (d.shadow > 0f) listOf(Shadow(0f, 2f * d.shadow, Ink.textShadowSigma(8f * d.shadow), Color.argb(140, 0, 0, 0))) else emptyList()
        for (pl in p.words) {
            val sw = pl.set
            // Words before their start are skipped; started words stay drawn.
            if (t < sw.start) continue
            val x = cx + sw.x
            val baseline = cy + sw.y + sw.nudge * sw.size
            canvas.save()
            // Rotation is about the word's horizontal centre, 0.36 of its size above the baseline,
            // in pixels (times s).
            if (sw.tilt != 0f) canvas.rotate(sw.tilt, (x + sw.w / 2f) * s, (baseline - sw.size * 0.36f) * s)
            // A word's own colour wins over the ink the stack chose.
            kit.paint(canvas, pl.w, pl.run, x, baseline, t, pl.w.color ?: inkOf(d, sw.ink), shadows = shadow,
                pose = poseOf(d, t, sw.start), text = sw.text)
            canvas.restore()
        }
        for (icon in p.icons) {
            // An icon waits for its anchor word; an icon whose anchor was not placed is skipped.
            val at = p.words.firstOrNull { it.set.id == icon.at } ?: continue
            if (t < at.set.start) continue
            val shapes = KesarData.lineIcon(icon.slug) ?: continue
            val (_, stroke, _) = d.iconInk(icon.red)
            // Scales the 24-unit view box to the icon's size: size 48 gives k = 2.
            val k = icon.size / ICON_BOX
            val pose = poseOf(d, t, at.set.start)
            canvas.save()
            // The transforms are applied in this order so that the view box's centre, not its
            // corner, lands on (cx, cy).
            canvas.translate((cx + icon.cx) * s, (cy + icon.cy) * s)
            canvas.scale(k * s * pose.scale, k * s * pose.scale)
            canvas.translate(-ICON_BOX / 2f, -ICON_BOX / 2f)
            // The icon's opacity follows the same pose as its word.
            iconPaint.color = Ink.alphaTint(stroke, pose.opacity)
            // The width is in view-box units, so it grows with k.
            iconPaint.strokeWidth = 2f
            for ((_, path) in shapes) canvas.drawPath(path, iconPaint)
            canvas.restore()
        }
    }

    private companion object {
        /** KEY word size in design px. */
        const val KEY_PX = 44f
        /** A word settles this long after its start. */
        const val POP_MS = 130.0
        /** The line icons' view box; an icon's (cx, cy) is its centre. */
        const val ICON_BOX = 24f
    }
}
