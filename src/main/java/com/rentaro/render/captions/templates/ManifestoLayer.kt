/*
 * Lays out and paints one caption line as a hero word with smaller lead, tail and trail words and
 * script accents placed around it. layout reads the per-caption slot settings through slotsOf and
 * asks Manifesto for an arrangement and a role for each word. It measures every piece's ink in em
 * through a cache and positions it in layout px relative to the hero baseline. It then centres the
 * union of all ink boxes on cx/cy and returns a Plan of span groups. drawLine casts that Plan back
 * and animates each span's entrance, script write-on and fade exit at time t, multiplying layout
 * px by s. stateKey repeats the same entrance and write timing, so it returns a moving key while
 * any of those spans is running.
 */
package com.rentaro.render.captions.templates

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import com.rentaro.core.model.CaptionStyle
import com.rentaro.core.model.ResolvedLine
import com.rentaro.core.model.TWord
import com.rentaro.core.model.WordOverride
import com.rentaro.core.model.parseHex
import com.rentaro.render.captions.engine.Advance
import com.rentaro.render.captions.engine.CaptionLayer
import com.rentaro.render.captions.engine.FaceFile
import com.rentaro.render.captions.engine.Family
import com.rentaro.render.captions.engine.Fit
import com.rentaro.render.captions.engine.Font
import com.rentaro.render.captions.engine.FontBook
import com.rentaro.render.captions.engine.IndicFaces
import com.rentaro.render.captions.engine.Ink
import com.rentaro.render.captions.engine.Manifesto
import com.rentaro.render.captions.engine.Motion
import com.rentaro.render.captions.engine.Pose
import com.rentaro.render.captions.engine.PosedWord
import com.rentaro.render.captions.engine.Run
import com.rentaro.render.captions.engine.Script
import com.rentaro.render.captions.engine.Shadow
import com.rentaro.render.captions.engine.WordLook
import com.rentaro.render.captions.style.CaptionKit
import com.rentaro.render.captions.style.SlotFonts
import org.json.JSONArray
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Manifesto caption template: a hero word with small lead, tail and trail words
 * and script accents, arranged per caption.
 */
class ManifestoLayer(
    lines: List<ResolvedLine>,
    style: CaptionStyle,
    w: Int,
    h: Int,
) : CaptionLayer(lines, style, w, h) {

    // ---- fonts ----

    private val heroFamily = Family(
        "\"ArchivoVar\", \"Archivo\", \"Helvetica Neue\", Arial, sans-serif",
        FaceFile(asset = "fonts/ArchivoVar-Latin.ttf", minWeight = 100, maxWeight = 900, variableWeight = true),
    )
    /**
     * Second family for SCRIPT and OPENER words; it has a single 400-weight face, which matches
     * the fixed weight 400 that fontOf requests for those roles.
     */
    private val scriptFamily = Family(
        "\"LuxuriousScript\", \"Luxurious Script\", \"Brush Script MT\", cursive",
        FaceFile(asset = "fonts/LuxuriousScript-Latin.ttf", minWeight = 400),
    )

    /**
     * Letter spacing in em for Latin lead, tail and trail words; non-Latin text gets 0 wherever
     * this is applied.
     */
    private val smallTrack = -0.01f

    // ---- per-caption slots ----

    private class Slots(
        val vary: Boolean,
        val referenceOnly: Boolean,
        val arrangements: List<String>,
        val fixed: String?,
        val shuffle: Int,
        // hero
        val heroFam: Family,
        val heroItalic: Boolean,
        val heroColor: Int?,
        val heroCase: String,
        val heroWeight: Int,
        val heroTracking: Float,
        // small
        val smallColor: Int?,
        val smallSize: Float,
        val smallWeight: Int,
        // script
        val scriptFam: Family,
        val scriptItalic: Boolean,
        val scriptColor: Int?,
        val scriptSize: Float,
        val scriptStrokeEm: Float,
        val under: Boolean,
        // entrance
        val entrance: String,
        val write: Boolean,
        val durMs: Double,
        val fadeExit: Boolean,
        val shadow: Float,
    )

    /**
     * Accepts the slot value only when it exactly equals one of the allowed strings; anything
     * else, including a different letter case such as "Heavy", falls back to back.
     */
    private fun slotsOfOne(kit: CaptionKit, key: String, allowed: List<String>, back: String): String {
        val v = kit.slot(key)
        return if (v != null && allowed.contains(v)) v else back
    }

    /**
     * Turns the kit's string slots into typed settings, mapping each named level to a number and
     * falling back to a default on unknown values.
     */
    private fun slotsOf(k: CaptionKit): Slots {
        val variety = slotsOfOne(k, "variety", listOf("mixed", "reference", "classic"), "mixed")
        val arrRaw = k.slot("arrangements")
        // The arrangements slot is read as a JSON array of names; unparsable JSON yields null, and
        // the full list is then used.
        val arrParsed = arrRaw?.let { s ->
            try {
                val arr = JSONArray(s)
                (0 until arr.length()).map { i -> arr.optString(i) }
            } catch (e: Throwable) { null }
        }
        val arrangements = if (arrParsed != null) {
            // Filtering Manifesto.ARRANGEMENTS keeps its order and drops unknown or duplicate
            // names from the slot.
            Manifesto.ARRANGEMENTS.filter { arrParsed.contains(it) }
        } else {
            Manifesto.ARRANGEMENTS
        }
        val arrFixed = slotsOfOne(k, "arrangement", listOf("auto") + Manifesto.ARRANGEMENTS, "auto")
        // "auto" means no fixed arrangement, so null lets the layout choose.
        val fixed = if (arrFixed != "auto") arrFixed else null

        // "mixed" and "reference" both vary the arrangement; only "reference" also sets
        // referenceOnly.
        val vary = variety != "classic"
        val referenceOnly = variety == "reference"
        // A parsed list with no known name becomes ["classic"], so the options never carry an
        // empty list.
        val safeArrangements = if (arrParsed != null) {
            if (arrangements.isEmpty()) listOf("classic") else arrangements
        } else {
            Manifesto.ARRANGEMENTS
        }
        val shuffleRaw = k.slot("shuffle")
        val shuffleNum = shuffleRaw?.toDoubleOrNull()
        // A numeric shuffle is rounded and clamped; for example "3.6" gives 4, "-5" gives 0, and a
        // non-number gives 0.
        val shuffle = if (shuffleNum != null) Math.round(shuffleNum).toInt().coerceIn(0, 1_000_000) else 0

        val heroFam = k.slotFamily("heroFont", heroFamily)
        val heroItalic = k.slotItalic("heroFont", false)
        val heroColor = k.slotColor("heroColor")
        val heroCase = slotsOfOne(k, "heroCase", listOf("auto", "upper", "lower", "spoken"), "auto")
        val heroWeightS = slotsOfOne(k, "heroWeight", listOf("bold", "heavy", "black"), "black")
        // bold → 700, heavy → 800; anything else, including the "black" default, → 900.
        val heroWeight = if (heroWeightS == "bold") 700 else (if (heroWeightS == "heavy") 800 else 900)
        val heroTrackingS = slotsOfOne(k, "heroTracking", listOf("tight", "normal", "wide"), "tight")
        // Tracking in em: normal → 0, wide → 0.04, and the "tight" default → -0.03.
        val heroTracking = if (heroTrackingS == "normal") 0f else if (heroTrackingS == "wide") 0.04f else -0.03f

        val smallColor = k.slotColor("smallColor")
        val smallSizeS = slotsOfOne(k, "smallSize", listOf("small", "normal", "large"), "normal")
        val smallSize = if (smallSizeS == "small") 0.82f else if (smallSizeS == "large") 1.25f else 1f
        val smallWeightS = slotsOfOne(k, "smallWeight", listOf("medium", "bold", "black"), "bold")
        val smallWeight = if (smallWeightS == "medium") 500 else (if (smallWeightS == "black") 900 else 700)

        val scriptFam = k.slotFamily("scriptFont", scriptFamily)
        val scriptItalic = k.slotItalic("scriptFont", false)
        val scriptColor = k.slotColor("scriptColor")
        val scriptSizeS = slotsOfOne(k, "scriptSize", listOf("small", "normal", "large"), "normal")
        val scriptSize = if (scriptSizeS == "small") 0.82f else if (scriptSizeS == "large") 1.2f else 1f
        val scriptWeightS = slotsOfOne(k, "scriptWeight", listOf("light", "normal", "heavy"), "normal")
        // Stroke width in em added to script glyphs: light → 0, heavy → 0.022, normal → 0.004.
        val scriptStrokeEm = if (scriptWeightS == "light") 0f else if (scriptWeightS == "heavy") 0.022f else 0.004f
        val under = slotsOfOne(k, "scriptLayer", listOf("over", "under"), "over") == "under"

        val entrance = slotsOfOne(k, "entrance", listOf("fade", "rise", "blur", "pop", "none"), "fade")
        val write = slotsOfOne(k, "scriptEntrance", listOf("fade", "write"), "fade") == "write"
        val speedS = slotsOfOne(k, "speed", listOf("fast", "normal", "slow"), "normal")
        val speed = if (speedS == "fast") 0.6 else (if (speedS == "slow") 1.9 else 1.0)
        // Base entrance length is 160 ms times the speed factor, divided by animSpeed floored at
        // 0.01; for example fast at animSpeed 1 gives 96 ms, slow at animSpeed 2 gives 152 ms.
        val durMs = 160.0 * speed / k.animSpeed.coerceAtLeast(0.01f)
        val fadeExit = slotsOfOne(k, "exit", listOf("cut", "fade"), "cut") == "fade"
        val shadowRaw = k.slot("shadowAmount")
        // Only the four known level names reach levelMul; any other value is passed as null.
        val shadow = SlotFonts.levelMul(
            if (shadowRaw != null && setOf("off", "low", "normal", "high").contains(shadowRaw)) shadowRaw else null
        )

        return Slots(
            vary = vary, referenceOnly = referenceOnly, arrangements = safeArrangements, fixed = fixed,
            shuffle = shuffle,
            heroFam = heroFam, heroItalic = heroItalic, heroColor = heroColor, heroCase = heroCase,
            heroWeight = heroWeight, heroTracking = heroTracking,
            smallColor = smallColor, smallSize = smallSize, smallWeight = smallWeight,
            scriptFam = scriptFam, scriptItalic = scriptItalic, scriptColor = scriptColor,
            scriptSize = scriptSize, scriptStrokeEm = scriptStrokeEm, under = under,
            entrance = entrance, write = write, durMs = durMs, fadeExit = fadeExit, shadow = shadow,
        )
    }

    // ---- font + ink helpers ----

    private fun indic(t: String): Boolean = Script.nonLatin(t)

    /**
     * Non-Latin text always goes to IndicFaces, whatever the role; script and opener words use the
     * script family at weight 400, and all other roles use the hero family at the requested
     * weight.
     */
    private fun fontOf(text: String, role: Manifesto.Role, weight: Int, sl: Slots): Font = if (indic(text))
        IndicFaces.font(text, weight)
    else if (role == Manifesto.Role.SCRIPT || role == Manifesto.Role.OPENER)
        FontBook.font(sl.scriptFam, 400, sl.scriptItalic)
    else
        FontBook.font(sl.heroFam, weight, sl.heroItalic)

    /**
     * Text measurements in em of the font size: advance, ink left/right, ink ascent above and
     * descent below the baseline, and the font's own ascent and descent.
     */
    private class InkMetrics(
        val adv: Float, val inkL: Float, val inkR: Float, val inkA: Float, val inkD: Float,
        val fA: Float, val fD: Float,
    )

    /**
     * Measurements are cached per layer, keyed by font css, typeface hash, letter spacing and
     * text, so repeated prefix and word measures during layout are computed once.
     */
    private val inkCache: HashMap<String, InkMetrics> = HashMap()
    /**
     * Scratch paint, path and rect are reused and mutated on every cache miss in ink.
     */
    private val mPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val mPath = Path()
    private val mRect = RectF()

    private fun ink(text: String, font: Font, letterSpacingEm: Float): InkMetrics {
        return inkCache.getOrPut("${font.css}|${font.typeface.hashCode()}|$letterSpacingEm|$text") {
            // Counts code points, so a surrogate pair adds letter spacing once, not twice.
            val chars = text.codePointCount(0, text.length)
            font.apply(mPaint)
            mPaint.textSize = 1000f
            // Spacing is zeroed on the paint and added arithmetically below, so the cached values
            // are linear in letterSpacingEm; for example 5 code points at -0.03 em reduce the
            // advance by 0.15 and the right ink edge by 0.12.
            mPaint.letterSpacing = 0f
            val adv = Advance.of(mPaint, text) / 1000f
            mPaint.getTextPath(text, 0, text.length, 0f, 0f, mPath)
            mPath.computeBounds(mRect, true)
            val fm = mPaint.fontMetrics
            // Measured at 1000 px and kept in em; letter spacing is added per code point
            // to the advance and between glyphs to the right ink edge.
            val trailTrack = kotlin.math.max(0, chars - 1) * letterSpacingEm
            // computeBounds is y-down; negate the top so inkA > 0 lies above the baseline.
            InkMetrics(
                adv = adv + chars * letterSpacingEm,
                inkL = mRect.left / 1000f,
                inkR = mRect.right / 1000f + trailTrack,
                inkA = -mRect.top / 1000f,
                inkD = mRect.bottom / 1000f,
                fA = -fm.ascent / 1000f,
                fD = fm.descent / 1000f,
            )
        }
    }

    /**
     * Drop shadow scaled by size px and level sh; for px 100 and sh 1, dy = 4.5, the blur input is
     * 11, and alpha = round(0.55 × 255) = 140, with alpha capped at 0.85 × 255.
     */
    private fun shadowOf(px: Float, sh: Float): Shadow? {
        // A level of 0 or below turns shadows off for hero and small words.
        if (sh <= 0f) return null
        return Shadow(
            dx = 0f,
            dy = roundTenth(kotlin.math.max(0.6f, px * 0.045f * sh)),
            sigma = Ink.textShadowSigma(roundTenth(kotlin.math.max(1f, px * 0.11f * sh))),
            color = Color.argb(
                (kotlin.math.min(0.85f, sh * 0.55f) * 255f).let { Math.round(it) }.coerceIn(0, 255),
                0, 0, 0,
            ),
        )
    }

    /**
     * Lighter shadow for script accents: size and level are multiplied first, alpha is fixed at
     * 89, and for px 80 at sh 1 dy = 1.6 and the blur input is 4.
     */
    private fun scriptShadow(px0: Float, sh: Float): Shadow? {
        if (sh <= 0f) return null
        val px = px0 * sh
        return Shadow(
            dx = 0f, dy = roundTenth(px * 0.02f),
            sigma = Ink.textShadowSigma(roundTenth(px * 0.05f)),
            color = Color.argb(89, 0, 0, 0),
        )
    }

    /**
     * Rounds to one decimal, for example 4.567 → 4.6.
     */
    private fun roundTenth(v: Float): Float = (Math.round(v * 10f) / 10f)

    private fun mfWords(ws: List<TWord>): List<Manifesto.Word> = ws.map { w ->
        val override: WordOverride? = style.words[w.id]
        // A word counts as marked when its style override sets script or highlight to true; a null
        // override or null flags leave it unmarked.
        val marked = override != null && (override.script == true || override.highlight == true)
        Manifesto.Word(w.text, w.emphasis, marked)
    }

    // arrangement for line i; earlier lines of its group of 7 feed their patterns in
    private fun layoutOf(i: Int, sl: Slots): Manifesto.Layout {
        // firstId is the first word id of the layer's first line, so every line passes the same
        // value here, while j and the line's own first id differ.
        val options = { j: Int, pattern: List<String>?, fixed: String? ->
            val firstId = lines.firstOrNull()?.words?.firstOrNull()?.id ?: ""
            Manifesto.Options(sl.vary, j, firstId, sl.referenceOnly, sl.arrangements, fixed, sl.shuffle, pattern)
        }
        val prior = arrayListOf<String>()
        if (i > 0) {
            for (j in i - i % 7 until i) {
                val lw = lines[j].words
                // Each earlier line is laid out without a prior pattern or a fixed arrangement; an
                // empty line contributes "H".
                prior.add(if (lw.isNotEmpty())
                    Manifesto.layout(mfWords(lw), lw[0].id, options(j, null, null)).pattern else "H")
            }
        }
        val words = lines[i].words
        // words[0] requires the line to have at least one word.
        return Manifesto.layout(mfWords(words), words[0].id, options(i, prior, sl.fixed))
    }

    // ---- state keys ----

    override fun stateKey(i: Int, line: ResolvedLine, t: Double): Long {
        // Uses kitOf(i), so the per-line kit's slots and animSpeed set the timing here.
        val kit = kitOf(i)
        val sl = slotsOf(kit)
        val d = clock.start(i) - 80.0 // entrances start 80 ms before the line
        val speedMul = kit.animSpeed.coerceAtLeast(0.01f)
        // Inside the last 220 ms (scaled by animSpeed) of the line's window the fade exit runs, so
        // every frame is distinct.
        if (sl.fadeExit && t >= clock.windowEnd(i) - 220.0 / speedMul) return moving(t)
        // still animating in (entrance or script write) -> moving key
        for (w in line.words) {
            // Each span is (start, length) in ms; a word is animating while start ≤ t < start +
            // length.
            val e = Manifesto.entranceSpan(w.startMs.toDouble(), sl.durMs, d)
            if (t >= e.first && t < e.first + e.second) return moving(t)
            if (sl.write) {
                val p = Manifesto.writeSpan(w.startMs.toDouble(), w.endMs.toDouble(), sl.durMs, d)
                if (t >= p.first && t < p.first + p.second) return moving(t)
            }
        }
        // settled: key by how many words have finished entering
        val n = line.words.count { w ->
            val e = Manifesto.entranceSpan(w.startMs.toDouble(), sl.durMs, d)
            t >= e.first + e.second
        }
        return n.toLong()
    }

    // ---- layout ----

    /** An ink-measured small word. */
    private class Small(val w: TWord, val text: String, val font: Font, val ink: InkMetrics)
    /**
     * A laid-out row of small words in layout px; its placement fields start at 0 and are set by
     * the code that positions the row.
     */
    private class LineP(
        val items: List<Small>,
        val px: Float,
        val w: Float, // measured advance width
        val inkL: Float,
        val inkR: Float,
        val inkTopRel: Float,
        val inkBotRel: Float, // ink span relative to a baseline at 0
    ) {
        /**
         * x is the origin that puts the ink edge at the requested alignment point, from
         * layoutPlaceX.
         */
        var x: Float = 0f // placed origin
        /**
         * Negative values lie above the hero baseline and positive values below it.
         */
        var base: Float = 0f // baseline from the hero's baseline
        /**
         * inkTop and inkBot are base minus the row's ink ascent and base plus its ink descent;
         * they feed the block bounds.
         */
        var inkTop: Float = 0f
        var inkBot: Float = 0f
    }
    /**
     * px is the shared trail size before the word's own scale; x and base are the origin and
     * baseline in layout px.
     */
    private class Trail(val s: Small, val px: Float, val x: Float, val base: Float)
    /**
     * l, r, t and b form the accent's ink box in layout px; t and b are widened by the rotation
     * pad computed in layScript.
     */
    private class ScriptP(
        val parts: List<Pair<TWord, String>>, // word + shown text
        val font: Font,
        val px: Float,
        val x: Float,
        val base: Float,
        val deg: Float,
        val l: Float,
        val r: Float,
        val t: Float,
        val b: Float,
    )
    // heroPx: hero size before the word's own scale; heroScale: hero size with it
    private class Row(
        val heroPx: Float, val heroScale: Float, val heroX: Float, val heroInkR: Float,
        val trail: List<Trail>, val inkR: Float,
    )

    /** A paintable word, positioned in layout px. */
    private class Span(
        val w: TWord, val run: Run, val left: Float, val top: Float, val color: Int,
        val shadow: Shadow?, val strokeEm: Float, val script: Boolean,
    )
    /**
     * Spans drawn under one rotation; the pivot is in layout px and is multiplied by s when
     * drawing, and script marks the groups that scriptLayer "under" paints first.
     */
    private class Group(
        val spans: List<Span>,
        val deg: Float = 0f, val pivotX: Float = 0f, val pivotY: Float = 0f,
        val script: Boolean = false,
    )
    /**
     * Carries the Slots used for layout, so drawLine animates with the same settings the layout
     * was built from.
     */
    private class Plan(val groups: List<Group>, val sl: Slots)

    /**
     * A "spoken" hero case shows the hero in its lead form; other non-auto cases pass heroCase to
     * Manifesto.shown, and "auto" uses the role's own form.
     */
    private fun shownOf(w: TWord, role: Manifesto.Role, sl: Slots): String = if (role == Manifesto.Role.HERO && sl.heroCase != "auto")
        if (sl.heroCase == "spoken") Manifesto.shown(w.text, Manifesto.Role.LEAD)
        else Manifesto.shown(w.text, Manifesto.Role.HERO, sl.heroCase)
    else
        Manifesto.shown(w.text, role)

    private fun wordsByRole(ws: List<TWord>, arr: Manifesto.Layout, role: Manifesto.Role): List<TWord> {
        val out = arrayListOf<TWord>()
        /**
         * arr.roles is indexed in parallel with the line's words, so out keeps spoken order.
         */
        ws.forEachIndexed { i, w -> if (arr.roles[i] == role) out.add(w) }
        return out
    }

    private fun mk(w: TWord, role: Manifesto.Role, weight: Int, sl: Slots): Small {
        val t = shownOf(w, role, sl)
        val f = fontOf(t, role, weight, sl)
        // Small words are measured with smallTrack, except non-Latin text, which gets 0 spacing.
        return Small(w, t, f, ink(t, f, if (indic(t)) 0f else smallTrack))
    }

    /**
     * Colour priority: the word's own colour, then the emphasis colour for emphasised words when
     * one is given, then the small or hero colour.
     */
    private fun layoutInkOf(emph: Int?, smallCol: Int, heroCol: Int, w: TWord, small: Boolean): Int {
        val own = w.color
        if (own != null) return own
        if (emph != null && w.emphasis) return emph
        return if (small) smallCol else heroCol
    }

    /**
     * Gap between words in a row, as a fraction of the row's px.
     */
    private fun layoutSpace(px: Float): Float = px * 0.26f

    // shrinks px so the widest word fits maxW
    private fun layoutFitPx(maxW: Float, items: List<Small>, px: Float): Float {
        // Compares advances at the word's own scale; for example a widest word of 600 px with maxW
        // 480 gives px × 0.8, and an empty list keeps px.
        val widest = items.maxOfOrNull { it.ink.adv * it.w.scale * px } ?: 0f
        return if (widest > maxW) px * (maxW / widest) else px
    }

    private fun layoutLineOf(items: List<Small>, px: Float): LineP {
        // Row width is the sum of scaled advances plus one gap per joint; for example advances 2.0
        // and 1.5 em at px 40 give 80 + 60 + 10.4 = 150.4.
        val w = items.sumOf { (it.ink.adv * it.w.scale * px).toDouble() }.toFloat() +
            max(0, items.size - 1) * layoutSpace(px)
        val first = items.first()
        val last = items.last()
        val inkL = first.ink.inkL * px * first.w.scale
        // The right ink edge is the row width minus the last word's trailing side bearing, that is
        // advance minus ink right.
        val inkR = w - (last.ink.adv - last.ink.inkR) * px * last.w.scale
        // Ascent and descent are taken as the maximum over the row's words, at each word's own
        // scale.
        val inkTopRel = items.maxOf { it.ink.inkA * px * it.w.scale }
        val inkBotRel = items.maxOf { it.ink.inkD * px * it.w.scale }
        return LineP(items, px, w, inkL, inkR, inkTopRel, inkBotRel)
    }

    // starts holds the index of each line's first word
    private fun layoutBreakLines(items: List<Small>, px: Float, starts: List<Int>): List<LineP> =
        starts.mapIndexed { k, start ->
            layoutLineOf(items.subList(start, starts.getOrElse(k + 1) { items.size }), px)
        }

    /**
     * Returns the origin x so the row's ink edge, or its ink centre for any other value, lands on
     * ax.
     */
    private fun layoutPlaceX(p: LineP, align: String, ax: Float): Float = when (align) {
        "left" -> ax - p.inkL
        "right" -> ax - p.inkR
        else -> ax - (p.inkL + p.inkR) / 2f
    }

    /**
     * Builds the whole caption in layout px with the hero's baseline at y = 0 and its left ink
     * edge at x = 0. Order matters: hero row, then lead (which reads ref and preScale), then tail,
     * scripts and opener, then bounds and span groups.
     */
    override fun layout(i: Int, line: ResolvedLine): Any {
        val ws = line.words
        // Reads the layer-wide kit property here, while stateKey and drawLine call kitOf(i).
        val sl = slotsOf(kit)
        val heroWeight = sl.heroWeight
        val heroTracking = sl.heroTracking
        val smallWeight = sl.smallWeight
        val smallSize = sl.smallSize
        val scriptSize = sl.scriptSize

        // arrangement for this caption
        val arr = layoutOf(i, sl)

        // colours
        val heroCol = sl.heroColor ?: userText ?: 0xFFFFFFFF.toInt()
        val smallCol = sl.smallColor ?: userText ?: 0xFFFFFFFF.toInt()
        // Script colour falls back to the accent colour, then to a fixed red.
        val scriptCol = sl.scriptColor ?: accentColor ?: 0xFFF90004.toInt()
        val emphCol = parseHex(kit.emph.hex)

        // geometry
        val heroPx = sz(Manifesto.heroPx)
        // Widest span allowed for a row, as a fraction of the box width.
        val maxW = Manifesto.rowFrac * boxPx
        // A negative heroIdx means this arrangement has no hero; the hero row is then emptied and
        // everything centres around x = 0.
        val writeChar = arr.heroIdx >= 0
        // An out-of-range heroIdx falls back to the first word.
        val hero = if (arr.heroIdx >= 0 && arr.heroIdx < ws.size) ws[arr.heroIdx] else ws[0]
        val leadSm = wordsByRole(ws, arr, Manifesto.Role.LEAD).map { mk(it, Manifesto.Role.LEAD, smallWeight, sl) }
        val tailSm = wordsByRole(ws, arr, Manifesto.Role.TAIL).map { mk(it, Manifesto.Role.TAIL, smallWeight, sl) }
        val trailSm = wordsByRole(ws, arr, Manifesto.Role.TRAIL).map { mk(it, Manifesto.Role.TRAIL, smallWeight, sl) }
        val scriptWords = wordsByRole(ws, arr, Manifesto.Role.SCRIPT)
        // Only the first OPENER word is used.
        val opener = wordsByRole(ws, arr, Manifesto.Role.OPENER).firstOrNull()

        // hero row, shrunk to fit the box
        val heroTxt = shownOf(hero, Manifesto.Role.HERO, sl)
        val heroFont = fontOf(heroTxt, Manifesto.Role.HERO, heroWeight, sl)
        // Hero tracking applies only to Latin text; non-Latin heroes get 0.
        val heroTrk = if (indic(heroTxt)) 0f else heroTracking
        val heroInk = ink(heroTxt, heroFont, heroTrk)
        // arrangement is a var because an overflowing "beside" layout can fall back to "classic"
        // below.
        var arrangement = arr.arrangement
        // trail words follow the hero on its baseline, or all start at the same x when raised
        fun layHeroAt(shrink: Float, raised: Boolean): Row {
            // Hero size comes from Manifesto.heroPxFor given the hero's ink width in em, times
            // shrink; heroPxv then adds the word's own scale.
            val h = Manifesto.heroPxFor(heroPx, heroInk.inkR - heroInk.inkL) * shrink
            val heroPxv = hero.scale * h
            val trailPx = Manifesto.trail * heroPx * shrink * smallSize
            // Shifts the hero so its left ink edge sits at x = 0.
            val heroX = -heroInk.inkL * heroPxv
            val heroInkR = heroInk.inkR * heroPxv + heroX
            // Trail words start one trail gap past the hero's right ink edge.
            val start = heroPx * Manifesto.trailGap * shrink + heroInkR
            var cx = start
            var inkR = heroInkR
            val trail = arrayListOf<Trail>()
            trailSm.forEachIndexed { k, sm ->
                val px = sm.w.scale * trailPx
                if (raised) {
                    var base = 0f
                    // Raised: the first trail word's baseline is lifted so its ink top meets the
                    // hero's ink top (base − inkA·px = −heroInkA·heroPxv); later words sit on the
                    // hero baseline, all at the same left ink edge.
                    if (k == 0) base = sm.ink.inkA * px + -heroInk.inkA * heroPxv
                    val x = start - sm.ink.inkL * px
                    inkR = max(inkR, sm.ink.inkR * px + x)
                    trail.add(Trail(sm, trailPx, x, base))
                } else {
                    // Not raised: words follow one another on the hero baseline, each
                    // ink-left-aligned to the running cursor plus a word gap.
                    if (k > 0) cx += 0.26f * trailPx
                    val x = cx - sm.ink.inkL * px
                    cx = sm.ink.inkR * px + x
                    inkR = max(inkR, cx)
                    trail.add(Trail(sm, trailPx, x, 0f))
                }
            }
            return Row(h, heroPxv, heroX, heroInkR, trail, inkR)
        }
        var ref = layHeroAt(1f, arrangement == "raised")
        // Without a hero, the row's sizes, positions and trail are zeroed; heroPx is kept.
        if (!writeChar) ref = Row(ref.heroPx, 0f, 0f, 0f, emptyList(), 0f)
        else if (ref.inkR > maxW) ref = layHeroAt(maxW / ref.inkR, arrangement == "raised")

        // Ratio of the final hero size to its unshrunk size (1 or the fit shrink), used to scale
        // the gaps around the hero.
        var preScale = if (writeChar) (ref.heroPx / Manifesto.heroPxFor(heroPx, heroInk.inkR - heroInk.inkL)) else 1f

        // lead words: stacked left of the hero when "beside", else in lines above it
        fun layLead(): List<LineP> {
            // Reads arrangement, ref and preScale when called, so calling it again after they
            // change re-lays the lead against the new hero.
            if (leadSm.isEmpty()) return emptyList()
            if (arrangement == "beside") {
                // Five or more lead words are split over 3 rows beside the hero, fewer over 2.
                val n = if (leadSm.size >= 5) 3 else 2
                val topOfBlock = heroInk.inkA * ref.heroScale
                // Row size is chosen so n rows span the hero's ink height, clamped between
                // besideMin and besideMax × heroPx and then shrunk to fit maxW.
                val px = layoutFitPx(maxW, leadSm, max(Manifesto.besideMin * heroPx, min(Manifesto.besideMax * heroPx, topOfBlock / ((n - 1) * 1.08f + 0.7f))))
                val lines = layoutBreakLines(leadSm, px, Manifesto.breakRows(
                    leadSm.map { it.ink.adv * it.w.scale * px }, layoutSpace(px), n,
                ))
                val hostTop = lines[0].inkTopRel
                // Spreads the rows so the first row's ink top meets the hero's ink top and the
                // last row's baseline lands on the hero baseline (base 0); a single row sits on
                // the baseline.
                val lift = if (lines.size > 1) (topOfBlock - hostTop) / (lines.size - 1) else 0f
                // Rows are right-aligned to a point one beside gap left of the hero's left ink
                // edge.
                val hostRight = -Manifesto.besideGap * heroPx * preScale
                lines.forEachIndexed { ln, p ->
                    val base = if (lines.size > 1) -topOfBlock + hostTop + ln * lift else 0f
                    p.x = layoutPlaceX(p, "right", hostRight)
                    p.base = base
                    p.inkTop = base - p.inkTopRel
                    p.inkBot = base + p.inkBotRel
                }
                return lines
            }
            // Other arrangements stack the lead above the hero, with rows wrapped to at most maxW
            // and at least 0.6 × maxW or 1.05 × the hero row width.
            val leadPx = layoutFitPx(maxW, leadSm, Manifesto.lead * heroPx * smallSize)
            val lines = layoutBreakLines(leadSm, leadPx, Manifesto.leadLines(
                leadSm.map { it.ink.adv * it.w.scale * leadPx }, layoutSpace(leadPx),
                min(maxW, max(ref.inkR * 1.05f, maxW * 0.6f)),
            ))
            // mirror → right-aligned to the hero row's right ink edge, centre → centred on it,
            // anything else → left-aligned at x = 0.
            val align = when (arrangement) { "mirror" -> "right"; "centre" -> "centre"; else -> "left" }
            val ax = when (align) { "right" -> ref.inkR; "centre" -> ref.inkR / 2f; else -> 0f }
            var leadTopEdge = heroInk.inkA
            // For a left-aligned lead over a Latin hero, the gap is measured from the ascent of
            // the hero letters under the lead's last row, not from the whole word.
            if (align == "left" && writeChar && !indic(heroTxt)) {
                // rest the lead on the hero letters that lie under its last line
                val lastW = lines.last().w
                var sliceLen = 1
                val shp = heroTxt.codePoints().toArray()
                fun pre(n: Int): String = String(shp, 0, n)
                // Grows the hero prefix, one code point at a time, until its advance reaches past
                // the last lead row's width or the prefix is the whole word.
                while (sliceLen < shp.size &&
                    ref.heroX + ink(pre(sliceLen), heroFont, heroTrk).adv * ref.heroScale < lastW) sliceLen++
                leadTopEdge = ink(pre(sliceLen), heroFont, heroTrk).inkA
            }
            val leadTop = -leadTopEdge * ref.heroScale - Manifesto.leadGap * heroPx * preScale
            lines.forEachIndexed { ln, p ->
                val base = leadTop - (lines.size - 1 - ln) * Manifesto.leadPitch * leadPx
                p.x = layoutPlaceX(p, align, ax)
                p.base = base
                p.inkTop = base - p.inkTopRel
                p.inkBot = base + p.inkBotRel
            }
            return lines
        }
        var leadLines: List<LineP> = layLead()
        if (arrangement == "beside" && leadLines.isNotEmpty()) {
            // Horizontal span from the leftmost lead ink to the hero row's right ink edge.
            val over = ref.inkR - leadLines.fold(Float.MAX_VALUE) { acc, p -> min(acc, p.x + p.inkL) }
            if (over > maxW) {
                val shrink = maxW / over
                // A moderate overflow shrinks the hero (with 1% slack) and re-lays the lead beside
                // it; a shrink below 0.72 drops to "classic" and stacks the lead above instead.
                if (shrink >= 0.72f) {
                    // Passes false for raised, since this branch only runs for "beside".
                    ref = layHeroAt(preScale * shrink * 0.99f, false)
                    // preScale must be recomputed before layLead runs again, because the lead's
                    // gap and right edge read it.
                    preScale = ref.heroPx / Manifesto.heroPxFor(heroPx, heroInk.inkR - heroInk.inkL)
                    leadLines = layLead()
                } else {
                    arrangement = "classic"
                    leadLines = layLead()
                }
            }
        }

        // tail words in lines under the hero
        var tailLines: List<LineP> = emptyList()
        if (tailSm.isNotEmpty()) {
            val tailPx = layoutFitPx(
                maxW, tailSm, Manifesto.tail * heroPx * smallSize,
            )
            tailLines = layoutBreakLines(tailSm, tailPx, Manifesto.leadLines(
                tailSm.map { it.ink.adv * it.w.scale * tailPx }, layoutSpace(tailPx),
                min(maxW, max(ref.inkR * 1.05f, maxW * 0.6f)),
            ))
            val tailAlign = if (arrangement == "centre") "centre" else "left"
            val tax = if (tailAlign == "centre") ref.inkR / 2f else 0f
            // The first tail row's ink top sits one tail gap below the hero's ink descent.
            val tailTop = heroInk.inkD * ref.heroScale + heroPx * Manifesto.tailGap * preScale + tailLines[0].inkTopRel
            tailLines.forEachIndexed { ln, p ->
                val base = ln * Manifesto.leadPitch * tailPx + tailTop
                p.x = layoutPlaceX(p, tailAlign, tax)
                p.base = base
                p.inkTop = base - p.inkTopRel
                p.inkBot = base + p.inkBotRel
            }
        }

        fun layScript(
            words: List<TWord>,
            role: Manifesto.Role,
            sScale: Float,
            place: (Float, Float, Float) -> Triple<Float, Float, Float>,
        ): ScriptP {
            // Only the first word takes the given role's shown form; the rest are shown as TRAIL.
            val triples = words.mapIndexed { k, w ->
                w to shownOf(w, if (k == 0) role else Manifesto.Role.TRAIL, sl)
            }
            val joined = triples.joinToString(" ") { it.second }
            val font = fontOf(joined, role, 400, sl)
            // The words are measured as one space-joined string at 0 spacing, so the ink box
            // covers the whole accent.
            val m = ink(joined, font, 0f)
            // Non-Latin accents are further scaled by Manifesto.indicScript.
            val desired = Manifesto.script * heroPx * sScale * scriptSize * (if (indic(words[0].text)) Manifesto.indicScript else 1f)
            val scale = words[0].scale
            val width = (m.inkR - m.inkL) * desired * scale
            // An accent wider than scriptFrac of the box is scaled down to exactly that width.
            val fitted = if (width > boxPx * Manifesto.scriptFrac) desired * (boxPx * Manifesto.scriptFrac / width) else desired
            val guess = scale * fitted
            // place receives the accent's ink left and right offsets in px and its size, and
            // returns x, baseline and rotation in degrees.
            val (x, base, deg) = place(m.inkL * guess, m.inkR * guess, guess)
            // rotation widens the vertical extent
            val pad = abs(sin(Math.toRadians(deg.toDouble())).toFloat()) * ((m.inkR - m.inkL) * guess) / 2f
            return ScriptP(
                parts = triples, font = font, px = guess, x = x, base = base,
                deg = deg, l = x + m.inkL * guess, r = x + m.inkR * guess,
                t = base - m.inkA * guess - pad, b = m.inkD * guess + base + pad,
            )
        }

        var mainAct: ScriptP? = null
        if (scriptWords.isNotEmpty()) {
            var act = layScript(scriptWords, Manifesto.Role.SCRIPT, 1f) { sL, sR, _ ->
                if (!writeChar) Triple(-(sL + sR) / 2f, 0f, 0f)
                else when (arrangement) {
                    "mirror" -> {
                        // mirror centres the accent on the hero ink, shifted by mirrorShift;
                        // centre uses the whole hero row including trail words.
                        val ctr = ref.heroInkR / 2f + Manifesto.mirrorShift * heroPx * preScale
                        Triple(ctr - (sL + sR) / 2f, heroPx * Manifesto.scriptDrop * preScale, 0f)
                    }
                    "centre" -> {
                        val ctr = ref.inkR / 2f
                        Triple(ctr - (sL + sR) / 2f, heroPx * Manifesto.scriptDrop * preScale, 0f)
                    }
                    "tilt" -> {
                        val ctr = ref.heroInkR / 2f + Manifesto.scriptShift * heroPx * preScale
                        // tilt is the only arrangement that rotates the main accent.
                        Triple(ctr - (sL + sR) / 2f, heroPx * Manifesto.tiltDrop * preScale, Manifesto.tiltDeg)
                    }
                    "sweep" -> Triple(ref.heroInkR * Manifesto.sweepAt - sL, heroPx * Manifesto.sweepDrop * preScale, 0f)
                    else -> {
                        val ctr = ref.heroInkR / 2f + Manifesto.scriptShift * heroPx * preScale
                        Triple(ctr - (sL + sR) / 2f, heroPx * Manifesto.scriptDrop * preScale, 0f)
                    }
                }
            }
            if (arrangement == "sweep") {
                // gapX is the leftmost lead ink edge when it lies left of 0, otherwise 0.
                val leftEdge = leadLines.minOfOrNull { it.x + it.inkL }
                val gapX = min(0f, leftEdge ?: 0f)
                val over = act.r - gapX - boxPx * Manifesto.scriptFrac
                if (over > 0f) {
                    // Slides the accent left by its overflow past scriptFrac of the box, measured
                    // from gapX, but never so far that its left ink edge passes gapX; only x and
                    // the horizontal bounds change.
                    val slide = min(over, act.l - gapX)
                    act = ScriptP(
                        parts = act.parts, font = act.font, px = act.px,
                        x = act.x - slide, base = act.base, deg = act.deg,
                        l = act.l - slide, r = act.r - slide,
                        t = act.t, b = act.b,
                    )
                }
            }
            mainAct = act
        }

        // opener script sits above the hero, toward its left
        val opener2: ScriptP? = if (opener != null && writeChar) {
            // The opener is drawn only with a hero, sized by preScale and the opener factor,
            // centred at openerAt of the hero's width and raised above it by openerRise of its ink
            // ascent.
            layScript(listOf(opener), Manifesto.Role.OPENER, preScale * Manifesto.opener) { sL, sR, _ ->
                Triple(ref.heroInkR * Manifesto.openerAt - (sL + sR) / 2f, heroInk.inkA * -Manifesto.openerRise * ref.heroScale, 0f)
            }
        } else null

        // ---- bounds, so the whole block can be centred ----
        val smallLines = leadLines + tailLines
        val scripts = listOfNotNull(mainAct, opener2)
        // Ink box of each trail word as [left, right, top, bottom] in layout px.
        val trailBoxes = ref.trail.map { tr ->
            val px = tr.px * tr.s.w.scale
            floatArrayOf(
                tr.x + tr.s.ink.inkL * px,
                tr.x + tr.s.ink.inkR * px,
                tr.base - tr.s.ink.inkA * px,
                tr.base + tr.s.ink.inkD * px,
            )
        }
        // Bounds are the union of the hero's ink box (when present), small rows, trail words and
        // accent boxes.
        val minX = (listOfNotNull(if (writeChar) 0f else null) + smallLines.map { it.x + it.inkL } +
            trailBoxes.map { it[0] } + scripts.map { it.l }).min()
        val maxX = (listOfNotNull(if (writeChar) ref.heroInkR else null) + smallLines.map { it.x + it.inkR } +
            trailBoxes.map { it[1] } + scripts.map { it.r }).max()
        val minY = (listOfNotNull(if (writeChar) -heroInk.inkA * ref.heroScale else null) + smallLines.map { it.inkTop } +
            trailBoxes.map { it[2] } + scripts.map { it.t }).min()
        val maxY = (listOfNotNull(if (writeChar) heroInk.inkD * ref.heroScale else null) + smallLines.map { it.inkBot } +
            trailBoxes.map { it[3] } + scripts.map { it.b }).max()
        // Places the block so its ink box, at least 1 px in each direction, is centred on cx/cy.
        val left = Fit.jsRound(cx - max(1f, maxX - minX) / 2f)
        val top = Fit.jsRound(cy - max(1f, maxY - minY) / 2f)
        // Maps a layout x to a page x so minX lands on left.
        fun layoutLeftOf(x: Float): Float = left + x - minX
        // Maps a layout baseline to a page y, subtracting px·(1 + fA − fD)/2 with the font's
        // ascent and descent in em; callers then add the run's above(1f) to get the span top.
        fun layoutTopOf(base: Float, px: Float, fA: Float, fD: Float): Float =
            top + base - px * (1f + fA - fD) / 2f - minY

        // ---- compose groups ----
        val groups = arrayListOf<Group>()
        fun spansOfLine(p: LineP): List<Span> {
            // The row's top is taken from its tallest word by font box at word scale, so all words
            // in the row share one top.
            val tallest = p.items.maxBy { (it.ink.fA + 1f - it.ink.fD) * it.w.scale }
            val lineTop = layoutTopOf(p.base, p.px * tallest.w.scale, tallest.ink.fA, tallest.ink.fD)
            val runs = p.items.map { Run(it.text, it.font, p.px * it.w.scale, s, if (indic(it.text)) 0f else smallTrack) }
            // Every span in the row gets the largest run ascent, so words of different scale share
            // a baseline.
            val above = runs.maxOf { it.above(1f) }
            var x = layoutLeftOf(p.x)
            return p.items.mapIndexed { ii, sm ->
                val r = runs[ii]
                val span = Span(sm.w, r, x, lineTop + above, layoutInkOf(emphCol, smallCol, heroCol, sm.w, true),
                    shadowOf(p.px, sl.shadow), 0f, false)
                // Advances by the measured run width plus one word gap, matching layoutLineOf's
                // width formula.
                x += r.width + layoutSpace(p.px)
                span
            }
        }
        // Group order is lead, hero, trail, tail, then the accents, which is the paint order
        // unless scriptLayer is "under".
        for (lp in leadLines) groups.add(Group(spansOfLine(lp)))
        // hero
        if (writeChar) {
            // The hero run's size is ref.heroScale, the hero px including the word's own scale.
            val hr = Run(heroTxt, heroFont, ref.heroScale, s, heroTrk)
            val topY = layoutTopOf(0f, ref.heroScale, heroInk.fA, heroInk.fD)
            groups.add(Group(listOf(Span(hero, hr, layoutLeftOf(ref.heroX),
                topY + hr.above(1f),
                layoutInkOf(emphCol, smallCol, heroCol, hero, false), shadowOf(ref.heroPx, sl.shadow), 0f, false))))
        }
        // trail
        for (tr in ref.trail) {
            // Trail size times the word's own scale, as in the bounds above.
            val px = tr.px * tr.s.w.scale
            val run = Run(tr.s.text, tr.s.font, px, s, if (indic(tr.s.text)) 0f else smallTrack)
            val topY = layoutTopOf(tr.base, px, tr.s.ink.fA, tr.s.ink.fD)
            val span = Span(tr.s.w, run, layoutLeftOf(tr.x), topY + run.above(1f),
                layoutInkOf(emphCol, smallCol, heroCol, tr.s.w, true), shadowOf(tr.px, sl.shadow), 0f, false)
            groups.add(Group(listOf(span)))
        }
        for (lp in tailLines) groups.add(Group(spansOfLine(lp)))
        // each script accent is one group, rotated about its middle
        fun scriptSpan(p: ScriptP): Group {
            // The top of every accent part comes from the metrics of "x" in the accent font, so
            // all parts share one line regardless of their glyphs.
            val xInk = ink("x", p.font, 0f)
            val lineTop = layoutTopOf(p.base, p.px, xInk.fA, xInk.fD)
            val spaceRun = Run(" ", p.font, p.px, s)
            var x = layoutLeftOf(p.x)
            val spans = arrayListOf<Span>()
            // Each part is positioned by its own run width plus one space run, which can differ
            // slightly from the joined measurement used for the ink box.
            p.parts.forEachIndexed { pi, (w, text) ->
                if (pi > 0) x += spaceRun.width
                val isIndic = indic(text)
                // Non-Latin parts switch to the IndicFaces font at weight 700 and get no stroke.
                val rF = if (isIndic) IndicFaces.font(text, 700, true) else p.font
                val r = Run(text, rF, p.px, s)
                spans.add(Span(w, r, x, lineTop + Run("x", p.font, p.px, s).above(1f),
                    w.color ?: scriptCol, scriptShadow(p.px, sl.shadow), if (isIndic) 0f else sl.scriptStrokeEm, true))
                x += r.width
            }
            val startX = layoutLeftOf(p.x)
            // The rotation pivot is the horizontal middle of the drawn parts and 0.6 px below the
            // line top.
            return Group(spans, p.deg, startX + (x - startX) * 0.5f, lineTop + p.px * 0.6f, true)
        }
        // The opener's group is added before the main accent, so it paints first.
        for (p in listOfNotNull(opener2, mainAct)) groups.add(scriptSpan(p))

        return Plan(groups, sl)
    }

    /**
     * Paints the Plan from layout at time t; every layout px value is multiplied by s here,
     * through the canvas transform or PosedWord.draw.
     */
    override fun drawLine(canvas: Canvas, i: Int, line: ResolvedLine, layout: Any, t: Double) {
        val plan = layout as Plan
        val sl = plan.sl
        val kit = kitOf(i)
        val d = clock.start(i) - 80.0 // entrances start 80 ms before the line
        // Exit opacity runs from 1 to 0 over the window's last 220 ms, scaled by animSpeed; for
        // example 110 ms before the end at speed 1 gives 0.5.
        val exit = if (sl.fadeExit) Motion.clamp01(
            ((clock.windowEnd(i) - t) / (220.0 / this.kit.animSpeed.coerceAtLeast(0.01f))).toFloat()) else 1f
        // Fully faded lines draw nothing.
        if (exit <= 0f) return
        val groups = if (sl.under)
            // scriptLayer "under" moves every script group ahead of the others, so they are
            // painted beneath.
            plan.groups.filter { it.script } + plan.groups.filter { !it.script }
        else plan.groups
        for (g in groups) {
            val rotated = g.deg != 0f
            if (rotated) {
                canvas.save()
                // The rotation is saved and restored around the whole group so it does not leak
                // into later groups.
                canvas.rotate(g.deg, g.pivotX * s, g.pivotY * s)
            }
            for (span in g.spans) {
                // Box of the glyph row in layout px: from the span top minus its ascent, one px
                // tall, and one run width wide.
                val glyphBox = RectF(span.left, span.top - span.run.above(1f), span.left + span.run.width,
                    span.top - span.run.above(1f) + span.run.px)
                val px = span.run.px
                val pose: Pose
                var wiped = false
                if (span.script && sl.write) {
                    val p = Manifesto.writeSpan(span.w.startMs.toDouble(), span.w.endMs.toDouble(), sl.durMs, d)
                    // Before its write span starts, a script part is not drawn at all, and the
                    // loop continues before any save, so no restore is owed.
                    if (t < p.first) continue
                    val prog = Motion.easeOut(Motion.clamp01(((t - p.first) / p.second).toFloat()))
                    if (prog < 1f) {
                        // write-on: reveal left to right
                        canvas.save()
                        // The clip is padded by 0.6 px on the left, top and bottom; its right edge
                        // moves from 0.6 px left of the glyphs at prog 0 to 0.6 px past them at
                        // prog 1.
                        val f1 = px * 0.6f
                        canvas.clipRect((glyphBox.left - f1) * s, (glyphBox.top - f1) * s,
                            (glyphBox.left + glyphBox.width() * prog + (prog * 1.2f - 0.6f) * px) * s,
                            (glyphBox.bottom + f1) * s)
                        // Marks the save so the clip is restored after this span.
                        wiped = true
                    }
                    // Written script parts only fade with the exit; other entrance styles do not
                    // apply to them.
                    pose = Pose(opacity = exit)
                } else {
                    val p = Manifesto.entranceSpan(span.w.startMs.toDouble(), sl.durMs, d)
                    val pr = Motion.clamp01(((t - p.first) / p.second).toFloat())
                    val eo = Motion.easeOut(pr)
                    pose = when (sl.entrance) {
                        "pop" -> {
                            // pop reaches full opacity at 40% of the entrance and grows from 0.8
                            // to full scale along backOut.
                            val js = Motion.clamp01(2.5f * pr)
                            val es = if (pr < 1f) Motion.backOut(pr) * 0.2f + 0.8f else 1f
                            Pose(js * exit, es)
                        }
                        "blur" -> Pose(opacity = pr * exit,
                            blur = if (pr < 1f) (1 - eo) * 0.14f * px else 0f)
                        "none" -> Pose(opacity = if (t >= Manifesto.entranceSpan(span.w.startMs.toDouble(), 40.0, d).first) exit else 0f)
                        "rise" -> Pose(opacity = pr * exit,
                            dy = if (pr < 1f) (1 - eo) * 0.32f * px else 0f)
                        else -> Pose(opacity = pr * exit)
                    }
                }
                // Spans at zero opacity are skipped, including words whose entrance has not begun.
                if (pose.opacity > 0f) {
                    val wlook = WordLook(
                        heroFamily, 400, px, span.color, strokeColor = span.color,
                        shadows = listOfNotNull(span.shadow), strokeEm = span.strokeEm, pose = pose)
                    PosedWord.draw(canvas, kit, span.w, span.run, span.left, span.top, glyphBox,
                        wlook, s, t)
                }
                // Restores are done in reverse order of the saves: the clip after each span, the
                // rotation after its group.
                if (wiped) canvas.restore()
            }
            if (rotated) canvas.restore()
        }
    }

}
