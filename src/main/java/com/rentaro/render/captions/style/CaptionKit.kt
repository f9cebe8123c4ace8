package com.rentaro.render.captions.style

import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.os.Build
import com.rentaro.core.model.BackgroundCfg
import com.rentaro.core.model.CaptionBox
import com.rentaro.core.model.CaptionStyle
import com.rentaro.core.model.Curves
import com.rentaro.core.model.EmphasisStyle
import com.rentaro.core.model.FontFaceSel
import com.rentaro.core.model.GlowCfg
import com.rentaro.core.model.Keyframe
import com.rentaro.core.model.LineOverride
import com.rentaro.core.model.TWord
import com.rentaro.core.model.TextColor
import com.rentaro.core.model.TextOverrides
import com.rentaro.core.model.WordKeys
import com.rentaro.core.model.WordOverride
import com.rentaro.core.model.parseHex
import com.rentaro.render.captions.WordProbe
import com.rentaro.render.captions.engine.Family
import com.rentaro.render.captions.engine.Fit
import com.rentaro.render.captions.engine.Font
import com.rentaro.render.captions.engine.FontBook
import com.rentaro.render.captions.engine.FontTrace
import com.rentaro.render.captions.engine.Ink
import com.rentaro.render.captions.engine.Pose
import com.rentaro.render.captions.engine.Run
import com.rentaro.render.captions.engine.Shadow
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Per-caption style engine: resolves the base style with this line's
 * overrides, per-word effects and keyframed motion, and draws the runs.
 * Callers wrap drawing in [begin]/[end] each frame.
 */
class CaptionKit(
    val templateId: String,
    style: CaptionStyle,
    /** This caption's line key; per-line overrides are looked up by it. */
    val key: String,
    /** This caption's own time window. */
    val capStart: Double,
    val capEnd: Double,
    val words: List<TWord>,
    private val stageW: Float,
    private val stageH: Float,
    /** Scale from stage units to canvas pixels. */
    private val stageScale: Float,
) {
    /** This line's authored overrides, or null. */
    val line: LineOverride? = style.lines[key]
    val ov: TextOverrides = style.text.merge(line?.text)
    val emph: EmphasisStyle = style.emphasis.merge(line?.emphasis)
    private val wordLooks: Map<String, WordOverride> = style.words
    // Authored per-line treatments win over the global style.
    val accent: Int? = parseHex(line?.accentColor) ?: style.accentColor
    val textColor: Int = parseHex(line?.textColor) ?: style.textColor ?: 0xFFFFFFFF.toInt()
    val userText: Int? = StyleMath.userText(parseHex(line?.textColor) ?: style.textColor)
    /**
     * Only "double" turns on two rows. Any other line value gives one, and an unset value falls
     * back to the style's row count.
     */
    val twoLines: Boolean = line?.captionLines?.let { it == "double" } ?: (style.rows >= 2)
    /** Per-caption size multiplier; 1.0 when unset or invalid. */
    val fontScale: Float = (line?.fontScale ?: style.sizeScale).takeIf { it.isFinite() && it > 0f } ?: 1f
    /** Size multiplier for the emphasis title; 1.0 when unset or invalid. */
    val titleScale: Float = (line?.emphFontScale ?: style.emphFontScale).takeIf { it.isFinite() && it > 0f } ?: 1f

    /** Caption box in stage percent; the line's own box wins over the style's. */
    val boxX: Float = line?.box?.xPercent ?: style.xPercent
    val boxY: Float = line?.box?.yPercent ?: style.yPercent
    /**
     * The resting width is held between 20 and 100 percent.
     */
    private val restW: Float =
        (line?.box?.widthPercent ?: style.widthPercent).coerceIn(20f, 100f)

    /** This caption's column width in percent; layout may rewrite it. */
    @Volatile var boxW: Float = restW
        internal set

    /** True when a keyframe track drives the caption width. */
    val widthKeyed: Boolean by lazy { capKf?.containsKey("cap_w") == true ||
        videoKf?.containsKey("cap_w") == true }

    val layoutMode: String = line?.layoutMode ?: style.layoutMode ?: "splash"
    val titleBox: CaptionBox = line?.emphBox ?: style.emphBox ?: TITLE_BOX

    private val speed = StyleMath.animSpeedOf(ov.animSpeed)
    val animSpeed: Float get() = speed
    private val slots: Map<String, String> =
        style.slots.merge(line?.slots).of(templateId) ?: emptyMap()
    /** The caption's resolved slot map, read-only. */
    val slotMap: Map<String, String> get() = slots
    val inAnimation: String get() = slot("inAnimation") ?: "default"
    private val pickedFont: String? = ov.fontFamily
    private val minWidthFactor = UserFonts.widthFactor(pickedFont)

    /**
     * Duplicate word ids keep the last word's effects.
     */
    private val wordFx: Map<String, WordFx> = words.mapIndexed { i, w -> w.id to WordFx(w, i) }.toMap()
    /** Effects for words that aren't part of [words], built on first use. */
    private val strayFx = HashMap<String, WordFx>()

    private val spokenHex = parseHex(ov.spokenHex) ?: accent ?: 0xFF06B6D4.toInt()
    private val spokenGrow = StyleMath.growOf(ov.spokenGrow)
    private val dim = StyleMath.dimOf(ov.upcomingDim)
    private val hasWordMotion = ov.wordAnim != null || words.any { wordLooks[it.id]?.anim != null }
    private val wordKeys = words.mapNotNull { wordLooks[it.id]?.kf?.takeIf { k -> k.isNotEmpty() } }
    private val posed = words.filter {
        val o = wordLooks[it.id]; o?.t != null || !o?.kf.isNullOrEmpty()
    }.map { it.id }.toSet()

    /** Caption-local keyframe tracks, sampled on time relative to [capStart]. */
    private val capKf = line?.kf?.takeIf { it.isNotEmpty() }
    /** Style-level tracks sampled on absolute time. Keys the line tracks
     *  itself, placement keys when the line has its own box, and scale when
     *  the line has its own font scale are left out. */
    private val videoKf = style.kf?.takeIf { it.isNotEmpty() }?.let { vk ->
        vk.filterKeys { it !in capKf.orEmpty() && !(it in PLACE && line?.box != null)
            && !(it == "cap_scale" && line?.fontScale != null) }.takeIf { it.isNotEmpty() }
    }
    private val baseRot = ov.rotate?.coerceIn(-180f, 180f) ?: 0f
    private val baseSx = ov.scaleX?.coerceIn(0.2f, 3f) ?: 1f
    private val baseSy = ov.scaleY?.coerceIn(0.2f, 3f) ?: 1f
    private val mirrorX = if (ov.mirror == "x" || ov.mirror == "xy") -1f else 1f
    private val mirrorY = if (ov.mirror == "y" || ov.mirror == "xy") -1f else 1f
    /**
     * Caption opacity is in percent and floored at 10 %, e.g. 50 gives 0.5.
     */
    private val alpha = ov.opacity?.let { (it / 100f).coerceIn(0.1f, 1f) } ?: 1f
    /**
     * When false, begin returns -1 and end does nothing.
     */
    private val wholePicture = ov.captionAnim != null || ov.captionOut != null
        || baseRot != 0f || baseSx != 1f || baseSy != 1f || mirrorX < 0f || mirrorY < 0f
        || alpha < 1f || capKf != null || videoKf != null

    private val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG)
    private val rect = RectF()
    private val path = Path()

    val styled = ov != TextOverrides.EMPTY || wordLooks.isNotEmpty() || emph != EmphasisStyle()

    // ── geometry ────────────────────────────────────────────
    val titleCx get() = stageW * titleBox.xPercent / 100f
    val titleCy get() = stageH * titleBox.yPercent / 100f
    val titlePx get() = stageW * titleBox.widthPercent / 100f
    val cx get() = stageW * boxX / 100f
    val cy get() = stageH * boxY / 100f
    val boxPx: Float get() = stageW * boxW / 100f

    /** Caption width in percent at [t], following any `cap_w` track. */
    fun widthAt(t: Double): Float =
        kv("cap_w", t, restW).coerceIn(20f, 100f)

    /** A style px scaled by the caption's [fontScale] and rounded. */
    fun sz(n: Float) = Fit.jsRound(n * fontScale)
    fun slot(k: String) = slots[k]?.takeIf { it.isNotEmpty() }
    fun slotColor(k: String) = parseHex(slot(k))
    fun slotFamily(k: String, default: Family) = SlotFonts.family(slot(k)) ?: default
    fun slotItalic(k: String, fallback: Boolean) = slot(k)?.let { SlotFonts.italic(it) } ?: fallback

    /** Pose of the slot-chosen in-animation at [t] after [appearMs], or
     *  null for the default animation. */
    fun inAnimPose(appearMs: Double, t: Double, mag: Float): Pose? {
        val name = inAnimation
        if (name == "default") return null
        val (op, dx, s) = SlotFonts.inAnimPose(
            name, ((t - (appearMs)) / 1000.0 * speed).toFloat(), mag,
        )
        // The second value of the triple becomes the vertical offset.
        return Pose(dy = dx, scale = s, opacity = op)
    }

    // ── per-word cascade ────────────────────────────────────

    private fun wordText(w: TWord) = wordLooks[w.id]?.text

    /** Per-word font: the nearest authored face and family win
     *  (word → emphasis → caption), else the bundled [family]. */
    fun font(family: Family, weight: Int, italic: Boolean = false, px: Float,
        w: TWord? = null, keep: Boolean = false, emph: Boolean = w?.emphasis == true,
    ): Font {
        // Nearest scope wins: word → emphasis → caption. `keep` drops the
        // caption layer.
        val wx = w?.let { wordText(it) }
        val ovFace: FontFaceSel? =
            wx?.fontFace ?: (if (emph) this.emph.fontFace else null) ?: (if (!keep) ov.fontFace else null)
        var fw = weight; var ital = italic
        // A face weight of 0 or less keeps the caller's weight; italic always comes from the face.
        if (ovFace != null) { if (ovFace.weight > 0) fw = ovFace.weight; ital = ovFace.italic }
        // Picked family — word's own beats emphasis's beats the caption's.
        val fam = wx?.fontFamily
            ?: (if (emph) this.emph.fontFamily else null)
            ?: (if (!keep) pickedFont else null)
        val picked = fam?.let { UserFonts.font(it, fw, ital, px) }
        if (picked != null) {
            FontTrace.note(w?.text, family, fw, ital, fam)
            return picked
        }
        FontTrace.note(w?.text, family, fw, ital)
        return FontBook.font(family, fw, ital, px)
    }

    /** True when a picked family applies to this word. */
    fun picked(w: TWord? = null, keep: Boolean = false): Boolean {
        val wf = w?.let { wordText(it) }?.fontFamily
        return wf != null
            || (!keep && pickedFont != null) || (w != null && w.emphasis && emph.fontFamily != null)
    }

    /** Floors a fit factor at the picked font's width factor, when it has one. */
    fun fwf(scale: Float) = if (minWidthFactor > 0f) maxOf(scale, minWidthFactor) else scale

    /** Text as it looks: the nearest casing override (word → emphasis →
     *  caption) applied to the word, else [shown]. */
    fun text(w: TWord, shown: String, keep: Boolean = false): String {
        val c = wordText(w)?.casing
            ?: (if (w.emphasis) emph.casing else null)
            ?: ov.casing
            ?: return shown
        return StyleMath.applyCasing(w.text, c)
    }

    /** Whether a casing override applies to [w]. */
    fun cased(w: TWord): Boolean =
        wordText(w)?.casing != null
            || (w.emphasis && emph.casing != null)
            || ov.casing != null

    /** Letter spacing in em: the word's own, else the caption's, else [fallback]. */
    fun lsEm(px: Float, fallback: Float = 0f, w: TWord? = null): Float {
        val wx = w?.let { wordText(it) }
        val ls = wx?.letterSpacing ?: ov.letterSpacing ?: return fallback
        // Converts a px spacing to em at this font size, e.g. 4 px at 40 px gives 0.1. px is
        // floored at 1 so it never divides by zero.
        return if (ls == 0f) 0f else sz(ls) / px.coerceAtLeast(1f)
    }

    fun wordGap(fallback: Float) = ov.wordSpacing?.let { sz(it.coerceAtLeast(0f)) } ?: fallback
    /**
     * Line spacing is a multiplier read against a 32 px base, e.g. 1.5 gives 16 px before scaling.
     * This one may be negative.
     */
    fun stackGap(fallback: Float) = ov.lineSpacing?.let { sz((it - 1f) * 32f) } ?: fallback

    /** The x a row starts at, given its box [rowLeft]/[rowW] and ink width
     *  [lineW]. Captions without an authored alignment use [fallback]. */
    fun alignLeft(rowLeft: Float, rowW: Float, lineW: Float,
                  fallback: Float = rowLeft + (rowW - lineW) / 2f): Float = when (ov.align) {
        "right" -> rowLeft + rowW - lineW
        "left" -> rowLeft
        "center" -> rowLeft + (rowW - lineW) / 2f
        else -> fallback
    }

    /** Gap between wrapped rows; never negative. */
    fun wrapGap(fallback: Float) =
        ov.lineSpacing?.let { sz(((it - 1f) * 32f).coerceAtLeast(0f)) } ?: fallback

    /** Scales [fallback] by the authored emphasis size relative to 1.4. */
    fun emphSizeNative(fallback: Float): Float = emph.size
        ?.let { fallback * it.coerceIn(1f, 3f) / 1.4f } ?: fallback

    /** The word's own scale times the authored emphasis size, for templates
     *  that don't size emphasis themselves. */
    fun zoom(w: TWord): Float {
        val s = w.scale.let { if (it.isFinite() && it > 0f) it else 1f }
        var empAuto = 1f
        if (w.emphasis && templateId !in StyleMath.EMPH_SIZE_NATIVE)
            // Templates that size emphasis themselves skip this, e.g. word scale 1 with emphasis
            // size 2 gives 2.
            emph.size?.let { empAuto = it.coerceIn(1f, 3f) }
        return s * empAuto
    }

    // ── FX ──────────────────────────────────────────────────

    private fun glowShadows(g: GlowCfg?): List<Shadow> {
        if (g == null || g.strength <= 0f) return emptyList()
        val rgb = parseHex(g.hex) ?: return emptyList()
        // E.g. strength 50 gives 4 before scaling, floored at 0.5.
        val blur = (1f + g.strength * 0.06f).let { maxOf(0.5f,sz(it)) }
        // Glow is always drawn opaque, whatever alpha the hex carried.
        val c = rgb or 0xFF000000.toInt()
        // Two stacked shadows approximate a wide soft halo.
        return listOf(Shadow(0f, 0f, Ink.dropShadowSigma(blur), c), Shadow(0f, 0f,  Ink.dropShadowSigma(blur * 2.4f), c))
    }

    /**
     * strayFx is a plain HashMap, so access is locked. Stray words get index 0, the first arc
     * position.
     */
    private fun fxOf(w: TWord) = wordFx[w.id] ?: synchronized(strayFx) { 
        strayFx.getOrPut(w.id) { WordFx(w, 0) } 
    }

    private fun litIndex(t: Double): Int {
        var idx = -1; var best = Long.MIN_VALUE
        for ((i, w) in words.withIndex())
            // The word with the latest start wins when windows overlap; each word stays lit 250 ms
            // past its end. Returns -1 when no word covers t.
            if (w.startMs <= t && t <= w.endMs + 250 && w.startMs > best) { best = w.startMs; idx = i }
        return idx
    }

    fun wordPose(w: TWord, t: Double) = wordPose(w.id, t)
    fun wordPose(id: String, t: Double): WordKeys.Pose? {
        if (id !in posed) return null
        // Word poses run on time relative to the caption start. A resting pose returns null.
        val p = WordKeys.pose(wordLooks[id], t - capStart)
        return if (p.rest) null else p
    }

    // ── motion key (redraw gate) ────────────────────────────

    /** Redraw key for this caption at [t]: [MOVING_BIT] while any caption
     *  or word animation or keyframe track is active, otherwise a value
     *  that changes with the spoken and upcoming word state. */
    fun motionKey(t: Double): Long {
        ov.captionAnim?.let { a ->
            val dur = (StyleMath.CAPTION_ANIM_MS[a] ?: 0f) / speed
            // The window is widened 1 ms before the start and 17 ms past the end, so the frame
            // that settles into the resting pose is still redrawn.
            if (t >= capStart - 1 && t < capStart + dur + 17) return MOVING_BIT
        }
        ov.captionOut?.let { o ->
            val dur = (StyleMath.CAPTION_OUT_MS[o] ?: 0f) / speed
            if (t > capEnd - dur - 17 && t <= capEnd + 1) return MOVING_BIT
        }
        if (hasWordMotion) for (w in words) {
            val fx = fxOf(w)
            if (fx.inKind != null) {
                val ws = w.startMs + fx.delay
                if (t >= ws - 1 && t < ws + fx.inDur + 17) return MOVING_BIT
            }
            if (fx.outDur > 0 && t > capEnd - fx.outDur - 17 && t <= capEnd + 1) return MOVING_BIT
        }
        // Keyframe tracks move the caption for as long as t is inside them.
        if (keyed(capKf, t - capStart) || keyed(videoKf, t) ||
            wordKeys.any { WordKeys.moving(it, t - capStart) }) return MOVING_BIT
        // The +2 maps "no lit word" (-1) to 1, which keeps it apart from 0, the value when spoken
        // highlighting is off.
        var k = if (ov.spoken != null) (litIndex(t) + 2).toLong() else 0L
        // Folds in the count of words already started, e.g. lit index 0 (k = 2) with 3 words
        // started gives 2 * 131 + 3 = 265.
        if (ov.upcoming != null) k = k * 131 + words.count { it.startMs <= t }
        return k
    }

    /** True when any track with two or more keys spans [t]. */
    private fun keyed(kf: Map<String, List<Keyframe>>?, t: Double): Boolean {
        if (kf == null) return false
        // A track with a single key holds one constant value, so it never counts as moving.
        for ((_, ks) in kf) if (ks.size >= 2 && t >= ks.first().t - 1 && t <= ks.last().t + 1) return true
        return false
    }

    // ── caption keyframes ───────────────────────────────────

    /** Sample one keyframed track; past either end holds the edge value,
     *  between two it tweens with the LEFT key's easing. Empty → [base]. */
    private fun kfAt(list: List<Keyframe>, t: Double, base: Float): Float {
        if (list.isEmpty()) return base
        // Outside the track the nearest edge value is held.
        if (t <= list.first().t) return list.first().v
        if (t >= list.last().t) return list.last().v
        for (i in 0 until list.size - 1) {
            val a = list[i]; val b = list[i + 1]
            if (t >= a.t && t <= b.t) {
                val span = (b.t - a.t).toDouble()
                // Two keys with the same time jump straight to the right key's value.
                val raw = if (span == 0.0) 1.0 else (t - a.t) / span
                val e = Curves.ease(a.e, raw)
                return a.v + (b.v - a.v) * e.toFloat()
            }
        }
        // Reached only when no pair brackets t, for example when the keys are out of order or t is
        // NaN.
        return base
    }

    /** One value for `prop`: the caption's own track (time relative to
     *  [capStart]) first, then the style track (absolute time), else [base]. */
    private fun kv(prop: String, t: Double, base: Float): Float {
        // The caption's own track wins; the style track only covers keys the caption doesn't track
        // itself.
        capKf?.get(prop)?.let { return kfAt(it, t - capStart, base) }
        videoKf?.get(prop)?.let { return kfAt(it, t, base) }
        return base
    }

    // ── whole-caption picture ───────────────────────────────

    /** Applies whole-caption motion, transform and opacity to [canvas] and
     *  returns the save count, or -1 when nothing applies. */
    fun begin(canvas: Canvas, t: Double, outW: Int, outH: Int): Int {
        if (!wholePicture) return -1
        var op = alpha; var tx = 0f; var ty = 0f; var sc = 1f
        ov.captionAnim?.let { a ->
            val d = t - capStart
            // An unknown name falls back to 1 ms here, which keeps the division below from
            // dividing by zero.
            val dur = StyleMath.CAPTION_ANIM_MS[a] ?: 1f
            val m = StyleMath.captionMotionFrame(a, (d / (dur / speed)).toFloat())
            op *= m.op; tx += m.x; ty += m.y; sc *= m.s
        }
        ov.captionOut?.let { o ->
            val remain = capEnd - t
            val dur = StyleMath.CAPTION_OUT_MS[o] ?: 1f
            // k is 0 until the last dur / speed ms and then climbs to 1 at capEnd, e.g. dur 400,
            // speed 1, 100 ms left gives k = 0.75.
            val k = 1f - (remain / (dur / speed)).toFloat()
            if (k > 0f) {
                val m = StyleMath.captionExitFrame(o, k)
                op *= m.op; tx += m.x; ty += m.y; sc *= m.s
            }
        }
        // Keyframed rotation, scale and opacity over the base transform.
        val rot = kv("cap_rot", t, baseRot).coerceIn(-180f, 180f)
        val sx = kv("cap_sx", t, baseSx).coerceIn(0.2f, 3f) * mirrorX
        val sy = kv("cap_sy", t, baseSy).coerceIn(0.2f, 3f) * mirrorY
        op *= kv("cap_op", t, 1f).coerceIn(0f, 1f)
        // Keyframed placement; scale is relative to the authored fontScale.
        val cxv = kv("cap_x", t, boxX)
        val cyv = kv("cap_y", t, boxY)
        // The track holds an absolute size, so it is divided by fontScale, e.g. a track value of
        // 1.5 with fontScale 1.2 gives 1.25. With no track this is 1.
        val capS = kv("cap_scale", t, fontScale) / fontScale
        // Rotation and scale pivot about the caption box anchor.
        val pivotX = boxX * outW / 100f
        val pivotY = boxY * outH / 100f
        val save = canvas.save()
        // Moves the caption by the keyframed position minus its resting anchor, plus motion
        // offsets, all in percent of the output size, e.g. boxX 50, cap_x 60, outW 1000 gives 100
        // px.
        canvas.translate(outW * (tx + cxv - boxX) / 100f, outH * (ty + cyv - boxY) / 100f)
        if (rot != 0f) canvas.rotate(rot, pivotX, pivotY)
        val fx = sx * sc * capS; val fy = sc * sy * capS
        if (fx != 1f || fy != 1f) canvas.scale(fx, fy, pivotX, pivotY)
        // This layer is pushed after the save returned below, so restoreToCount in end pops both.
        if (op < 0.999f) canvas.saveLayerAlpha(null, (op.coerceIn(0f, 1f) * 255).toInt())
        return save
    }

    fun end(canvas: Canvas, save: Int) { if (save >= 0) canvas.restoreToCount(save) }

    // ── background ──────────────────────────────────────────

    /** The caption backdrop behind one row span. */
    fun rowBackground(canvas: Canvas, left: Float, top: Float, right: Float, bottom: Float) {
        val bg = ov.background ?: return
        drawBox(canvas, bg, left, top, right, bottom)
    }
    /** One backdrop around the union of [rects] (left, top, right, bottom). */
    fun rowBackground(canvas: Canvas, rects: List<FloatArray>) {
        if (ov.background == null || rects.isEmpty()) return
        rowBackground(canvas, rects.minOf { it[0] }, rects.minOf { it[1] },
            rects.maxOf { it[2] }, rects.maxOf { it[3] })
    }

    /** Vertical padding of the caption backdrop. */
    val bgPadV: Float get() = ov.background?.let { sz(it.padH / 2f) } ?: 0f

    /** One rounded backdrop: per-corner radii (uniform [BackgroundCfg.radius]
     *  otherwise), every colored shadow layer, then the outline outset by its
     *  offset. [extra] grows the box on every side. */
    private fun drawBox(
        canvas: Canvas, bg: BackgroundCfg,
        left: Float, top: Float, right: Float, bottom: Float, extra: Float = 0f,
    ) {
        val vPad = sz(bg.padH / 2f) + extra
        val hPad = sz(bg.padW / 2f) + extra
        // Layout is in stage units; scale to canvas pixels.
        rect.set((left - hPad) * stageScale, (top - vPad) * stageScale, (right + hPad) * stageScale, (bottom + vPad) * stageScale)

        val radii = bg.corners?.let { c ->
            // Order: TL, TR, BR, BL, each as an x/y pair.
            floatArrayOf(sz(c.tl), sz(c.tl), sz(c.tr), sz(c.tr),
                sz(c.br), sz(c.br), sz(c.bl), sz(c.bl)
            ).map{it* stageScale}.toFloatArray()
        } ?: FloatArray(8) { sz(bg.radius)* stageScale }
        // Each corner radius is capped at half the shorter side so corners never overlap, e.g. a
        // 40 px tall box allows at most 20.
        val cap = min(rect.width(), rect.height()) / 2f
        for (i in radii.indices) radii[i] = radii[i].coerceAtMost(cap)
        path.reset()
        path.addRoundRect(rect, radii, Path.Direction.CW)

        bg.shadows?.forEach { s ->
            val sh = StyleMath.withOpacity(s.hex, s.opacity)
            if (Color.alpha(sh) == 0) return@forEach
            bgPaint.reset(); bgPaint.isAntiAlias = true; bgPaint.color = sh
            val sigma = sz(s.blur) / 2f* stageScale
            // Blurs of half a pixel or less are drawn sharp instead of getting a mask filter.
            if (sigma > 0.5f) bgPaint.maskFilter = BlurMaskFilter(sigma, BlurMaskFilter.Blur.NORMAL)
            canvas.save()
            canvas.translate(sz(s.x)* stageScale, sz(s.y)* stageScale)
            canvas.drawPath(path, bgPaint)
            // bgPaint is shared, so the mask filter must not leak into the fill below.
            canvas.restore(); bgPaint.maskFilter = null
        }

        bgPaint.reset(); bgPaint.isAntiAlias = true
        bgPaint.color = StyleMath.withOpacity(bg.hex, bg.opacity)
        canvas.drawPath(path, bgPaint)

        bg.outline?.takeIf { it.width > 0f }?.let { o ->
            val off = sz(o.offset)* stageScale; val w = sz(o.width)* stageScale
            // Grows the backdrop rect by the offset plus half the stroke, so the stroke's inner
            // edge sits offset away from the fill.
            rect.set(rect.left - off - w / 2f, rect.top - off - w / 2f, rect.right + off + w / 2f, rect.bottom + off + w / 2f)
            bgPaint.style = Paint.Style.STROKE; bgPaint.strokeWidth = w
            bgPaint.color = StyleMath.withOpacity(o.hex, o.opacity)
            canvas.drawRect(rect, bgPaint)
            // Puts bgPaint back to fill for later users of the shared paint.
            bgPaint.style = Paint.Style.FILL
        }
    }

    // ── drawing ─────────────────────────────────────────────

    /** The user-authored solid fill for a word: the spoken recolor, the
     *  word's own solid color, or the emphasis color. null = caller keeps
     *  its own fill. */
    private fun userFill(fx: WordFx, emph: Boolean, lit: Boolean): Int? {
        if (lit && (ov.spoken == "color" || ov.spoken == "grow")) return spokenHex
        if (lit && ov.spoken == "box") return StyleMath.inkOn(spokenHex)
        // Per-word solid color wins.
        fx.ownFill?.takeIf{ !it.isGradient}?.let { parseHex(it.hex)?.let { hex -> return hex } }
        // A word with its own TWord color leaves the fill to the caller, unless it has an authored
        // solid fill.
        if (fx.w.color != null) return null
        if (emph) {
            parseHex(this.emph.hex)?.let { return it }
            // Templates that color emphasis with the accent use the picked accent.
            if (templateId in StyleMath.ACCENT_ON_EMPHASIS)
                StyleMath.userAccent(accent)?.let { return it }
        }
        return null
    }

    /** Linear gradient shader across one word's box at the authored angle;
     *  `level: "char"` repeats it per character. Cached on [fx] by geometry. */
    private fun gradientOf(c: TextColor, fx: WordFx, x: Float, top: Float, width: Float, height: Float): Shader {
        // Any change in position or size changes this value, and the shader is then rebuilt.
        val key = x * 31f + top * 17f + width * 7f + height
        fx.shader?.let { if (fx.shaderKey == key) return it }
        // Only called for gradient colors, so stops must be present.
        val stops = c.stops!!.sortedBy { it.pos }
        val colors = stops.map { parseHex(it.hex) ?: 0xFFFFFFFF.toInt() }.toIntArray()
        val poss = stops.map { it.pos.coerceIn(0f, 1f) }.toFloatArray()
        val rad = ((c.angle ?: 90f) * 3.1415927f / 180f).toDouble()
        // Direction: gx = sin(θ), gy = −cos(θ).
        val gx = sin(rad).toFloat(); val gy = -cos(rad).toFloat()
        // Half the box's extent along the gradient direction, so the gradient runs edge to edge.
        // At 90° it is width / 2 and runs left to right; at 0° it runs bottom to top.
        val half = (abs(width * gx) + abs(height * gy)) / 2f
        val midX = x + width / 2f; val midY = top + height / 2f
        val isChar = c.level == "char"
        val s = LinearGradient(
            (midX - gx * half) * stageScale, (midY - gy * half) * stageScale,
            (midX + gx * half) * stageScale, (midY + gy * half) * stageScale,
            colors, poss, if (isChar) Shader.TileMode.REPEAT else Shader.TileMode.CLAMP,
        )
        if (isChar) {
            // Squeeze the gradient to about one character width so it repeats per letter.
            val bandPx = width / fx.w.text.length.coerceAtLeast(1)
            val m = Matrix()
            // Squeezes horizontally about the word's left edge, e.g. a 5-letter word gives 1.1 / 5
            // = 0.22, so one period spans 1.1 character widths.
            m.setScale(bandPx * 1.1f / width.coerceAtLeast(1f), 1f, stageScale * x, 0f)
            s.setLocalMatrix(m)
        }
        fx.shader = s
        fx.shaderKey = key
        return s
    }

    /** Draws one run at ([x],[baseline]) with its per-word motion: filter
     *  halos, shadows, stroke and fill. An outside stroke is drawn before
     *  the fill, a centered one after it. */
    fun paint(canvas: Canvas, w: TWord, run: Run, x: Float, baseline: Float, t: Double,
              color: Int, shader: Shader? = null,
              shadows: List<Shadow> = emptyList(),
              filters: List<Shadow> = emptyList(), pose: Pose = Pose.REST,
              text: String = run.text, emph: Boolean = w.emphasis || w.spot,
              pivotX: Float = x + run.width / 2f, pivotY: Float = baseline - (run.ascent - run.descent) / 2f,
    ) {
        val fx = fxOf(w)
        if (fx.hidden) return
        var op = pose.opacity * fx.opacity
        var dx = 0f; var dy = 0f; var sc = 1f; var blur = 0f
        fx.inKind?.let { kind ->
            val progress = if (t < w.startMs + fx.delay) -1f
                else ((t - w.startMs - fx.delay) / max(1f, fx.inDur)).toFloat()
            val m = StyleMath.wordMotion(kind, progress)
            op *= m.op; dx += m.x; dy += m.y; sc *= m.s; blur = m.blur
        }
        // Upcoming dim caps the opacity of words not yet spoken.
        ov.upcoming?.let { if (t < w.startMs) op = min(op, if (it == "hide") 0f else dim) }
        if (fx.outDur > 0f) {
            val progress = 1f - ((capEnd - t) / fx.outDur).toFloat()
            if (progress > 0f) {
                val m = StyleMath.captionExitFrame(fx.anim!!.out!!, progress)
                // Exit offsets are scaled by 0.14 and then, like the other offsets, read as em
                // below.
                op *= m.op; dx += m.x * 0.14f; dy += m.y * 0.14f; sc *= m.s
            }
        }
        // Word keyframes compose on top: position and rotation add, scale
        // and opacity multiply. Sampled on time relative to the caption start.
        var kfDx = 0f; var kfDy = 0f; var kfRot = 0f; var kfScale = 1f
        fx.kf?.let { ks ->
            val s = t - capStart
            kfDx = WordKeys.keyAt(ks, "w_x", s); kfDy = WordKeys.keyAt(ks, "w_y", s)
            kfScale = WordKeys.keyAt(ks, "w_s", s); kfRot = WordKeys.keyAt(ks, "w_r", s)
            op *= WordKeys.keyAt(ks, "w_op", s)
        }
        val listening = WordProbe.listening()
        // Opacity at or below 0.002 counts as invisible.
        val visible = !(op <= 0.002f)
        // While WordProbe listens, invisible words still go on so their bounds get recorded.
        if (!visible && !listening) return

        // A word is lit only when it is the latest-starting word still within its window.
        val lit = ov.spoken != null && litIndex(t).let { it >= 0 && words[it].id == w.id }
        val growS = if (lit && ov.spoken == "grow") spokenGrow else 1f
        // Offsets are in em, scaled by the run's px.
        val ax = (dx + fx.dxEm + kfDx) * run.px + pose.dx
        val ay = (dy + fx.dyEm + kfDy) * run.px + pose.dy
        val s = pose.scale * sc * growS * fx.sx * kfScale; val sy = pose.scale * sc * growS * fx.sy * kfScale
        val r = fx.rot + kfRot
        // Blurs combine as a root of summed squares, e.g. pose blur 3 with motion blur 0.1 em at
        // 40 px gives sqrt(9 + 16) = 5.
        val mblur = if (blur > 0f) sqrt(pose.blur * pose.blur + (blur * run.px) * (blur * run.px)) else pose.blur

        // The user fill wins over the caller's color and shader; otherwise a
        // word or caption gradient replaces them.
        val ownFill = fx.ownFill
        var fillColor = color
        var fillShader: Shader? = shader
        val lineTop = baseline - run.ascent
        val lineH = run.ascent + run.descent
        val user = userFill(fx, emph, lit)
        if (user != null) { fillColor = user; fillShader = null }
        else if (ownFill?.isGradient == true) {
            // The gradient box reaches 0.32 em above and below the line box. The color is opaque
            // black so the fill only uses its alpha.
            fillShader = gradientOf(ownFill, fx, x, lineTop - run.px * 0.32f, run.width, lineH + run.px * 0.64f); fillColor = 0xFF000000.toInt()
        } else if (!emph && w.color == null) {
            ov.color?.takeIf { it.isGradient }?.let {
                fillShader = gradientOf(it, fx, x, lineTop - run.px * 0.32f, run.width, lineH + run.px * 0.64f); fillColor = 0xFF000000.toInt()
            }
        }
        // A box-spoken word drops its text shadows; the box sits behind it.
        val boxSpoken = lit && ov.spoken == "box"
        // Authored word shadows replace the caller's shadows.
        val userShadow = if (boxSpoken) emptyList() else (fx.userShadows ?: shadows)
        val fl = if (lit && ov.spoken == "glow") filters + fx.glow + spokenGlow()
                 else if (fx.glow.isEmpty()) filters else filters + fx.glow
        val hasStroke = fx.stroke != null
        val glyphPx = if (listening) stageScale * run.px * WordProbe.scaleOf(canvas) else 0f

        val save = canvas.save()
        if (ax != 0f || ay != 0f) canvas.translate(ax* stageScale, ay* stageScale)
        if (r != 0f) canvas.rotate(r, pivotX * stageScale, pivotY* stageScale)
        if (s != 1f || sy != 1f) canvas.scale(s, sy, pivotX* stageScale, pivotY *stageScale)
        if (listening) {
            WordProbe.record(canvas, w.id, x * stageScale, lineTop * stageScale, (x + run.width) * stageScale, (lineTop + lineH) * stageScale, glyphPx)
            // Bounds are recorded, then the save is undone without drawing.
            if (!visible) { canvas.restoreToCount(save); return }
        }

        // One alpha group around the whole effect stack when anything
        // stacks (shadow + outline alphas ADD otherwise).
        val grouped = op < 0.999f && (userShadow.isNotEmpty() || fl.isNotEmpty() || hasStroke || fx.bg != null || boxSpoken)
        // Inside a grouped layer each pass draws at full opacity, since the layer already carries
        // op.
        val groupOp = if (grouped) 1f else op
        if (grouped) {
            // The layer bounds must hold every blurred edge, about 3 sigma past each shadow plus
            // its offset, or halos get cut off at the layer edge.
            var pad = 0.6f * run.px + mblur * 3f + fx.strokeW
            for (f in fl) pad = max(pad, f.sigma * 3f + max(abs(f.dx), abs(f.dy)))
            for (f in userShadow) pad = max(pad, f.sigma * 3f + max(abs(f.dx), abs(f.dy)))
            fx.bg?.let { pad += sz(maxOf(it.padW, it.padH)) + 8f }
            rect.set((x - pad) * stageScale, (lineTop - pad) * stageScale, (x + run.width + pad) * stageScale, (lineTop + lineH + pad) * stageScale)
            canvas.saveLayerAlpha(rect, (op * 255f).toInt().coerceIn(0, 255))
        }

        // Per-word background behind the run, painted before the glyphs.
        fx.bg?.let { drawBox(canvas, it, x, lineTop, x + run.width, lineTop + lineH) }
        if (boxSpoken) {
            bgPaint.reset(); bgPaint.isAntiAlias = true; bgPaint.color = Ink.alphaTint(spokenHex, groupOp)
            val pad = run.px * 0.14f
            rect.set((x - pad)* stageScale, (lineTop - pad) * stageScale, (x + run.width + pad) *stageScale, (lineTop + lineH + pad)* stageScale)
            val r0 = run.px * 0.32f; canvas.drawRoundRect(rect, r0 * stageScale, r0 * stageScale, bgPaint)
        }

        val px = (x + run.edgeDx) * stageScale
        val py = baseline * stageScale
        val p = run.paint
        p.isUnderlineText = fx.underline; p.isStrikeThruText = fx.strike
        val strikeW = if (hasStroke) fx.strokeW*stageScale else 0f

        fun shadows(list: List<Shadow>, extraBlur: Float, ox: Float, oy: Float, alphaOp: Float) {
            for (f in list.asReversed()) {
                if (Color.alpha(f.color) == 0) continue
                val b = if (extraBlur > 0f) sqrt(f.sigma * f.sigma + extraBlur * extraBlur) else f.sigma
                Ink.textShadow(canvas, run, text, ox, oy, Ink.alphaTint(f.color, alphaOp), b* stageScale, f.dx* stageScale, f.dy* stageScale)
            }
        }
        fun fill(extraBlur: Float, ox: Float, oy: Float, alphaOp: Float) {
            if (extraBlur > 0f) {
                Ink.textShadow(canvas, run, text, ox, oy, Ink.alphaTint(fillColor, alphaOp), extraBlur* stageScale, 0f, 0f)
            } else {
                val prev = p.shader; p.shader = fillShader
                // With a shader, the paint color only carries the alpha.
                p.color = if (fillShader != null) Ink.alphaTint(0xFF000000.toInt(), alphaOp) else Ink.alphaTint(fillColor, alphaOp)
                canvas.drawText(text, ox, oy, p)
                // run.paint belongs to the caller, so its shader is restored.
                p.shader = prev
            }
        }

        // Filter halos, each also cast through every user shadow.
        for (f in fl.asReversed()) {
            if (Color.alpha(f.color) == 0) continue
            for (c in userShadow.asReversed()) {
                if (Color.alpha(c.color) == 0) continue
                // A halo cast through a shadow combines the blurs as a root of summed squares,
                // adds the offsets and takes on the shadow's alpha.
                val b = sqrt(f.sigma * f.sigma + c.sigma * c.sigma + mblur * mblur)
                Ink.textShadow(
                    canvas, run, text, px, py, Ink.alphaTint(f.color, groupOp * (Color.alpha(c.color)) / 255f),
                    b* stageScale, (f.dx + c.dx) *stageScale, (f.dy + c.dy)* stageScale,
                )
            }
            val b = if (mblur > 0f) sqrt(f.sigma * f.sigma + mblur * mblur) else f.sigma
            Ink.textShadow(canvas, run, text, px, py, Ink.alphaTint(f.color, groupOp), b * stageScale, f.dx* stageScale, f.dy* stageScale, strikeW)
        }
        // With a gradient fill and no motion blur, the fill goes first and shadows and stroke go
        // over it. Otherwise shadows go first and the stroke position decides whether the stroke
        // lies under or over the fill.
        if (fillShader != null && mblur <= 0f) {
            fill(mblur, px, py, groupOp)
            shadows(userShadow, mblur, px, py, groupOp)
            if (hasStroke) strokeText(canvas, run, text, px, py, fx, groupOp)
        } else {
            shadows(userShadow, mblur, px, py, groupOp)
            if (hasStroke && fx.strokeOutside) strokeText(canvas, run, text, px, py, fx, groupOp)
            fill(mblur, px, py, groupOp)
            if (hasStroke && !fx.strokeOutside) strokeText(canvas, run, text, px, py, fx, groupOp)
        }

        // Spoken underline: one bar under the active run.
        if (lit && ov.spoken == "underline") {
            bgPaint.reset(); bgPaint.isAntiAlias = true; bgPaint.color = Ink.alphaTint(spokenHex, groupOp)
            rect.set(x * stageScale, (baseline + run.px * 0.14f)* stageScale, (x + run.width) * stageScale, (baseline + run.px * 0.26f)* stageScale)
            canvas.drawRect(rect, bgPaint)
        }

        // Clears flags set on the caller's shared paint.
        p.isUnderlineText = false; p.isStrikeThruText = false
        canvas.restoreToCount(save)
    }

    /** Two-layer glow in the spoken color. */
    private fun spokenGlow(): List<Shadow> = listOf(
        Shadow(0f, 0f,  Ink.dropShadowSigma(sz(4f)), spokenHex or 0xFF000000.toInt()),
        Shadow(0f, 0f,  Ink.dropShadowSigma(sz(10f)), spokenHex or 0xFF000000.toInt()))

    private fun strokeText(canvas: Canvas, run: Run, text: String, ox: Float, oy: Float, fx: WordFx, opa: Float) {
        // Copies the run's font and size but drops the shader and shadow layer, so the stroke is
        // one solid color.
        strokePaint.set(run.paint); strokePaint.shader = null
        strokePaint.clearShadowLayer()
        strokePaint.style = Paint.Style.STROKE; strokePaint.strokeJoin = Paint.Join.ROUND; strokePaint.strokeMiter = 4f
        strokePaint.strokeWidth = fx.strokeW*stageScale
        strokePaint.color = Ink.alphaTint(fx.strokeColor, opa)
        canvas.drawText(text, ox, oy, strokePaint)
    }

    /** Per-word resolved state. Built once per word. */
    private inner class WordFx(
        val w: TWord,
        /** Position in the caption — drives the arc pose. */
        val index: Int,
    ) {
        /** Cached gradient shader and the geometry key it was built for
         *  ([gradientOf]). */
        var shader: Shader? = null
        var shaderKey = 0f
        val look = wordLooks[w.id]
        val t = look?.text
        val merged = t?.let { ov.merge(it) } ?: ov
        val hidden = w.hidden
        /**
         * Word opacity may reach 0, unlike the caption's 10 % floor.
         */
        val opacity = t?.opacity?.let { (it / 100f).coerceIn(0f, 1f) } ?: 1f
        val userShadows: List<Shadow>? = StyleMath.textShadows(merged) { sz(it) }
            ?.map { Shadow(it.x, it.y,  Ink.textShadowSigma(it.blur), it.color) }
        val stroke = merged.stroke?.takeIf { it.width > 0f }
        val strokeColor = stroke?.let { StyleMath.withOpacity(it.hex, it.opacity) } ?: 0
        val strokeW = stroke?.let { sz(it.width) } ?: 0f
        /**
         * Any position other than "center", including none, strokes outside.
         */
        val strokeOutside = stroke?.position != "center"
        val ownFill = t?.color
        val bg = t?.background
        // Word glow first, then the caption glow.
        val glow = glowShadows(t?.glow) + glowShadows(ov.glow)
        val underline = merged.underline == true || (w.emphasis && emph.underline == true)
        val strike = merged.strike == true
        val tr = look?.t
        val anim = look?.anim
        /**
         * An explicit "none" turns off even the caption's word animation. An unset value falls
         * back to it.
         */
        val inKind = anim?.`in`?.takeIf { it != "none" } ?: if (anim?.`in` == "none") null else ov.wordAnim
        /**
         * An authored duration is used as is. Table durations are divided by speed.
         */
        val inDur = anim?.durMs ?: (StyleMath.WORD_ANIM_MS[inKind] ?: 0f) / speed
        val delay = anim?.delayMs ?: 0f
        val outDur = if (anim?.out != null) (anim.durMs ?: ((StyleMath.CAPTION_OUT_MS[anim.out] ?: 0f) / speed)) else 0f
        val arc: Pair<Float, Float> = StyleMath.arcPose(index, words.size, (ov.curve ?: 0f).coerceIn(-180f, 180f))
        val sx = (tr?.s ?: 1f) * (tr?.sx ?: 1f) * (if (tr?.mirror == "x" || tr?.mirror == "xy") -1f else 1f)
        val sy = (tr?.s ?: 1f) * (tr?.sy ?: 1f) * (if (tr?.mirror == "y" || tr?.mirror == "xy") -1f else 1f)
        val rot = (tr?.r ?: 0f) + arc.first
        val dxEm = tr?.dx ?: 0f
        val dyEm = (tr?.dy ?: 0f) + arc.second
        /** Word keyframe tracks, or null when absent or empty. */
        val kf = look?.kf?.takeIf { it.isNotEmpty() }
    }

    companion object {
        /** Motion key value meaning "this caption is moving this frame". */
        const val MOVING_BIT = 1L shl 62

        /** Default box for the emphasis title. */
        val TITLE_BOX = CaptionBox(xPercent = 50f, yPercent = 24f, widthPercent = 84f)

        private val ANDROID_API = Build.VERSION.SDK_INT

        private val PLACE = setOf("cap_x", "cap_y", "cap_w")

    }
}
