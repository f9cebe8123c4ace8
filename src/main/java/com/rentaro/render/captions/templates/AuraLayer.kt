/*
 * Lays out and animates caption lines as stacked tiers of words, each word given one of three
 * roles with its own font, size, shadow and entrance. layout runs assignRoles and buildTiers on a
 * line, measures a Run for each word, then centres the tiers vertically and shifts each one
 * sideways by an alternating lean. drawLine paints each placed word with the pose from poseOf. For
 * a line with a diff word, planesAt sets the thread-local part before each of two draw calls, and
 * drawLine then paints only the words of that pass. stateKey returns a moving key while any word's
 * entrance is still running, and otherwise the count of words that have appeared.
 */
package com.rentaro.render.captions.templates

import android.graphics.Canvas
import android.graphics.Color
import com.rentaro.core.model.CaptionStyle
import com.rentaro.core.model.ResolvedLine
import com.rentaro.core.model.TWord
import com.rentaro.render.captions.engine.CaptionLayer
import com.rentaro.render.captions.engine.Fit
import com.rentaro.render.captions.engine.Font
import com.rentaro.render.captions.engine.Fonts
import com.rentaro.render.captions.engine.IndicFaces
import com.rentaro.render.captions.engine.Ink
import com.rentaro.render.captions.engine.Motion
import com.rentaro.render.captions.engine.Pose
import com.rentaro.render.captions.engine.Rows
import com.rentaro.render.captions.engine.Run
import com.rentaro.render.captions.engine.Script
import com.rentaro.render.captions.engine.Shadow
import com.rentaro.render.captions.engine.isEmph
import com.rentaro.render.gpu.Plane
import kotlin.math.max

/** "Aura" caption layer: a line splits into up to 3 tiers of cursive, boldkey
 *  and support words. Weak words pair on one tier; the line's diff word is
 *  drawn on its own plane so it can change within the frame. */
class AuraLayer(
    lines: List<ResolvedLine>,
    style: CaptionStyle,
    w: Int,
    h: Int,
    private val helv: Boolean,
) : CaptionLayer(lines, style, w, h) {

    // Seed for the per-line lean direction.
    private val splashSeed = lines.firstOrNull()?.words?.firstOrNull()?.id ?: ""

    // Support-classifier stoplist.
    private val stop = setOf(
        "a", "an", "the", "and", "or", "but", "to", "of", "in", "on", "for", "with",
        "at", "by", "it", "is", "are", "was", "were", "be", "as", "that", "this",
        "you", "your", "i", "we", "he", "she", "they", "my", "me", "so", "if",
        "do", "did", "not", "no", "up", "out", "its", "too", "am", "our", "us",
        "his", "her", "off", "let", "get", "got",
    )

    // Plane pass being painted by drawLine (0 = all, 1 = non-diff words, 2 = diff words).
    private val part = ThreadLocal<Int>()

    // Per line: whether any word of the line is a diff word.
    private val diffs = arrayOfNulls<Boolean>(lines.size)

    /**
     * Base font size. The rise, blur and slide getters below, the tier tracking, the lean and the
     * stack gap are all fractions of it.
     */
    private val ctxFs: Float get() = sz(15f)

    /**
     * Each colour getter tries the kit slot first, then the user setting, then a fixed fallback.
     * The getters are re-evaluated on every access.
     */
    private val base get() = kit.slotColor("baseColor") ?: userText ?: -1
    private val accent get() = kit.slotColor("accentColor") ?: accentColor ?: -666880

    /**
     * Example with ctxFs 20: rise 10, blur 6, crise 7, cblur 4.8, slideX 26.
     */
    private val rise get() = Fit.jsRound(ctxFs * 0.5f)
    private val blur get() = ctxFs * 0.3f
    private val crise get() = Fit.jsRound(ctxFs * 0.35f)
    private val cblur get() = ctxFs * 0.24f
    private val slideX get() = Fit.jsRound(ctxFs * 1.3f)

    // Support = contraction, short word or stoplist word.
    private fun structural(t: String): Boolean {
        // A straight or curly apostrophe marks a contraction such as "don't", which counts as
        // support whatever its length.
        if (t.contains('\'') || t.contains('\u2019')) return true
        val base = Script.cleanLNM(t).lowercase()
        // The length limit applies to cleaned lowercase text: 2 for non-Latin text, 3 otherwise.
        // For example, "cat" (3) is support, while "cats" (4, not in stop) is not. The stoplist is
        // checked against both the cleaned and the raw lowercase form.
        return base.length <= (if (Script.nonLatin(t)) 2 else 3) || base in stop ||
            t.lowercase() in stop
    }

    // Approximate glyph advance in em units.
    private fun charUnit(cp: Int): Float {
        // Branches match in order, so 'I' takes the capital width 0.66 before the narrow list is
        // reached, while 'i', 'l' and 't' get 0.30 ahead of the general lowercase range. ASCII
        // characters that no branch matches fall through to the checks below.
        if (cp < 128) when (cp.toChar()) {
            'm', 'w', 'M', 'W', '@' -> return 0.92f
            in 'A'..'Z', in '0'..'9' -> return 0.66f
            'i', 'l', 'I', 'j', 't', '.', ',', '\'', '!', '|' -> return 0.30f
            'f', 'r' -> return 0.42f
            in 'a'..'z' -> return 0.54f
        }
        if (Character.isWhitespace(cp)) return 0.32f
        return Fit.charUnit(cp) // non-latin: shared heuristic
    }

    // Estimated width from char units.
    private fun estWidth(s: String, fontPx: Float, cap: Float): Float {
        var units = 0f
        var i = 0
        // Steps by code point, so a surrogate pair counts as one glyph.
        while (i < s.length) {
            val cp = s.codePointAt(i)
            units += charUnit(cp)
            i += Character.charCount(cp)
        }
        // Example: "Hi" at 40 px with cap 1 gives (0.66 + 0.30) * 40 = 38.4.
        return units * fontPx * cap
    }

    private enum class Role { CURSIVE, BOLDKEY, SUPPORT }
    /**
     * diff is mutable because assignRoles sets it only after every role has been chosen.
     */
    private class Spec(val role: Role, val emph: Boolean, var diff: Boolean)
    /**
     * fs starts from the role size and is lowered in place by buildTiers when a tier overflows.
     * idx is the word's position in the line.
     */
    private class Item(val w: TWord, val spec: Spec, val idx: Int, var fs: Int)
    /**
     * hasCursive is recomputed after merging, because merges move items between tiers.
     */
    private class Tier(val items: MutableList<Item>, var hasCursive: Boolean, var width: Float = 0f)

    /**
     * Picks at most one cursive word, marks the first explicit emphasis word as an emphasised
     * boldkey, and sorts the rest into support or boldkey. It then chooses the diff words.
     */
    private fun assignRoles(words: List<TWord>): List<Spec> {
        val n = words.size
        /**
         * Is -1 when no word is emphasised, so the check i == ge never matches.
         */
        val ge = words.indexOfFirst { isEmph(it) } // explicit emphasis word
        // The longest non-support word (3+ letters, later wins ties) becomes the cursive word.
        var cursiveIdx = -1
        /**
         * Starting at 3 with >= means only cleaned lengths of 3 or more qualify, and the later
         * word wins a tie.
         */
        var cursiveLen = 3
        for (i in 0 until n) {
            if (i == ge || structural(words[i].text)) continue
            val len = Script.cleanLNM(words[i].text).length
            if (len >= cursiveLen) { cursiveLen = len; cursiveIdx = i }
        }
        val specs = words.mapIndexed { i, w ->
            when {
                i == ge -> Spec(Role.BOLDKEY, true, false)
                i == cursiveIdx -> Spec(Role.CURSIVE, false, false)
                structural(w.text) -> Spec(Role.SUPPORT, false, false)
                else -> Spec(Role.BOLDKEY, false, false)
            }
        }.toMutableList()
        // Every word is support: the longest word becomes a boldkey anchor.
        if (specs.all { it.role == Role.SUPPORT }) {
            // The fold starts at index 0 and uses a strict >, so the first of equally long words
            // wins.
            val longestIdx = (1 until n).fold(0) { best, i ->
                if (Script.cleanLNM(words[i].text).length >
                    Script.cleanLNM(words[best].text).length
                ) i else best
            }
            // This anchor is a plain boldkey, not emphasised, so it can still be picked as the
            // diff word below.
            specs[longestIdx] = Spec(Role.BOLDKEY, false, false)
        }
        // Highlighted words are the diff words; otherwise the longest plain boldkey (over 5 letters).
        val marked = words.indices.filter { style.words[words[it].id]?.highlight == true }
        /**
         * Every highlighted word becomes a diff word, whatever its role.
         */
        if (marked.isNotEmpty()) for (cand in marked) specs[cand].diff = true
        else {
            var best = -1
            // The strict > with a start of 5 needs 6 or more letters, and the earliest word wins a
            // tie. "AMAZING" (7) beats "WONDER" (6), and a line whose boldkeys all have 5 letters
            // gets no diff word.
            var bestLen = 5
            for (i in 0 until n) {
                if (specs[i].role != Role.BOLDKEY || specs[i].emph) continue
                val len = Script.cleanLNM(words[i].text).length
                if (len > bestLen) { bestLen = len; best = i }
            }
            if (best >= 0) specs[best].diff = true
        }
        return specs
    }

    // Displayed text; boldkeys are uppercased.
    private fun shown(it: Item): String =
        kit.text(it.w, if (it.spec.role == Role.BOLDKEY) Script.upper(it.w.text) else it.w.text)

    // Size multiplier per role.
    private fun sizeMul(spec: Spec): Float = when (spec.role) {
        // Multiplied by ctxFs, scriptMul and the word zoom. At ctxFs 20 with zoom 1, a Latin
        // cursive word is 52 px and a support word is 19 px.
        Role.CURSIVE -> 2.6f
        Role.BOLDKEY -> if (spec.emph) kit.emphSizeNative(2.0f) else 1.9f
        Role.SUPPORT -> 0.95f
    }

    private fun scriptMul(w: TWord): Float = if (Script.nonLatin(w.text)) 1.12f else 1f

    private fun rowWidth(tracking: Float, row: List<Item>): Float {
        var sum = 0f
        // Boldkey estimates are widened by 1.2. The tracking is added once between each pair of
        // neighbouring items.
        for (it in row) sum += estWidth(shown(it), it.fs.toFloat(), if (it.spec.role == Role.BOLDKEY) 1.2f else 1f)
        return sum + max(0, row.size - 1) * tracking
    }

    // Splits a line into tiers (at most 3) and shrinks each tier to fit boxW.
    private fun buildTiers(
        words: List<TWord>, specs: List<Spec>, boxW: Float, ctxFs: Float,
    ): List<Tier> {
        // Tracking used only for width estimates. The real spacing comes from gap in layout.
        val sizeTracking = 0.35f * ctxFs
        val tiers = ArrayList<Tier>()
        for (i in words.indices) {
            val spec = specs[i]
            val w = words[i]
            val item = Item(w, spec, i, Fit.jsRound(sizeMul(spec) * scriptMul(w) * ctxFs * kit.zoom(w)).toInt())
            val last = tiers.lastOrNull()
            // Support words join a previous all-support tier while it still fits.
            if (spec.role == Role.SUPPORT && last != null && last.items.all { it.spec.role == Role.SUPPORT } &&
                rowWidth(sizeTracking, last.items + item) <= boxW
            ) last.items.add(item)
            else tiers.add(Tier(mutableListOf(item), spec.role == Role.CURSIVE))
        }
        // Beyond 3 tiers: merge the first all-support tier into its neighbour.
        var guard = 0
        // Each pass removes one tier. guard stops after 12 merges even if more than 3 tiers
        // remain.
        while (tiers.size > 3 && guard++ < 12) {
            // The neighbour test always holds while there are more than 3 tiers. If no tier is all
            // support, the last tier is merged.
            val small = tiers.indices.firstOrNull { idx ->
                tiers[idx].items.all { it.spec.role == Role.SUPPORT } &&
                    (idx - 1 >= 0 || idx + 1 < tiers.size)
            } ?: tiers.indices.last
            // Merges into the next tier, inserting the items in front, or into the previous tier,
            // appending them. Either way the words keep their line order.
            val into =
                if (small + 1 < tiers.size) small + 1 else small - 1
            if (into < small) tiers[into].items.addAll(tiers[small].items)
            else tiers[into].items.addAll(0, tiers[small].items)
            tiers.removeAt(small)
        }
        // Shrink each tier to the box: first not below ctxFs, then not below 6 px.
        for (t in tiers) {
            val w0 = rowWidth(sizeTracking, t.items)
            if (w0 > boxW) {
                // Example: boxW 300 and w0 400 give k 0.75, so a 52 px word becomes 39 px. A size
                // below round(ctxFs) is raised to that floor, so the first pass can still
                // overflow. The second pass then allows sizes down to 6 px.
                val k = boxW / w0
                for (it in t.items) it.fs = max(Fit.jsRound(ctxFs).toInt(), Fit.jsRound(it.fs * k).toInt())
            }
            val w1 = rowWidth(sizeTracking, t.items)
            if (w1 > boxW) { val k2 = boxW / w1; for (it in t.items) it.fs = max(6, Fit.jsRound(it.fs * k2).toInt()) }
            // Recomputed here because a merge may have moved a cursive word into this tier.
            t.hasCursive = t.items.any { it.spec.role == Role.CURSIVE }
            t.width = rowWidth(sizeTracking, t.items)
        }
        return tiers
    }

    // Word start in Helvetica mode, else a fixed 110 ms stagger from the line start.
    private fun appearOf(line: ResolvedLine, idx: Int): Double =
        if (helv) line.words[idx].startMs.toDouble() else line.startMs + idx * 110.0

    // Number of appeared words, or a moving key while any word is still animating in.
    protected override fun stateKey(i: Int, line: ResolvedLine, t: Double): Long {
        // Length of a word's entrance, scaled by speed: at animSpeed 1.5 it lasts 300 ms.
        val onlyApply = 450.0 / kitOf(i).animSpeed
        var appeared = 0
        for (k in line.words.indices) {
            val a = appearOf(line, k)
            if (t >= a) {
                // Any word inside its entrance window returns the moving key at once. Otherwise
                // the key changes only when another word appears.
                if (t < a + onlyApply) return moving(t)
                appeared++
            }
        }
        return appeared.toLong()
    }

    /**
     * Non-Latin text uses IndicFaces with a weight per role. Latin text uses the kit slot
     * families, with defaults that depend on helv. The cursive slot defaults to italic only
     * without helv and is the only one passed true as the last argument.
     */
    private fun fontFor(it: Item, indic: Boolean, px: Float): Font {
        val w = it.w
        return if (indic) IndicFaces.font(
            w.text, when (it.spec.role) {
                Role.CURSIVE -> if (helv) 900 else 600
                Role.BOLDKEY -> 900
                Role.SUPPORT -> 700
            },
        ) else when (it.spec.role) {
            Role.CURSIVE -> kit.font(kit.slotFamily("cursiveFont", if (helv) Fonts.HELVETICA_BOLD else Fonts.PLAYFAIR), if (helv) 900 else 500, kit.slotItalic("cursiveFont", !helv), px, w, true)
            Role.BOLDKEY -> kit.font(kit.slotFamily("boldFont", if (helv) Fonts.HELVETICA_BOLD else Fonts.THE_BOLD_FONT), 900, kit.slotItalic("boldFont", false), px, w)
            Role.SUPPORT -> kit.font(kit.slotFamily("supportFont", if (helv) Fonts.HELVETICA_BOLD else Fonts.OPEN_SANS), 700, kit.slotItalic("supportFont", false), px, w)
        }
    }

    protected override fun layout(i: Int, line: ResolvedLine): Any {
        val words = line.words
        // Tiers are fitted to 92% of the box width.
        val boxW = boxPx * 0.92f
        val ctxFs = ctxFs
        val tiers = buildTiers(words, assignRoles(words), boxW, ctxFs)
        // The first cursive word sets the rhythm, else ctx.
        val cur = tiers.flatMap { it.items }.firstOrNull { it.spec.role == Role.CURSIVE }
        // Taken after shrinking, so the stack overlap below follows the cursive word's final size.
        val rhythmFs = cur?.fs?.toFloat() ?: ctxFs

        val id = words[0].id
        // The sign alternates with line parity, and Motion.random on splashSeed can flip it for
        // every line at once.
        val lean = (if (i % 2 == 0) 1 else -1) * (if (Motion.random("$splashSeed:splashstart") > 0.5) 1 else -1)
        val maxLead = Fit.jsRound(ctxFs * 1.6f)
        // Spacing used between words, between the two halves of a tier and between sub-rows.
        val gap = kit.wordGap(Fit.jsRound(ctxFs * 0.30f))

        class Box(val item: Item, val run: Run, val lh: Float, val above: Float, val below: Float)
        class Sub(val boxes: List<Box>, val contentW: Float, val above: Float, val below: Float)
        class Row(val subs: List<Sub>, val lean: Float, val marginGap: Float, val rowH: Float)

        val rows = tiers.mapIndexed { ti, tier ->
            val boxes = tier.items.map { item ->
                val indic = Script.nonLatin(item.w.text)
                val px = item.fs.toFloat()
                // Non-Latin text is measured raw, without the uppercasing that shown applies to
                // boldkeys.
                val run = Run(if (indic) item.w.text else shown(item), fontFor(item, indic, px), px, s, kit.lsEm(px, 0f, item.w), if (indic) IndicFaces.metricsFor(item.w.text) else null)
                // Line-height factor; non-Latin scripts get more room.
                val lh = if (item.spec.role == Role.CURSIVE) {
                    if (indic) 1.20f else 0.95f
                } else {
                    if (indic) 1.25f else 1f
                }
                val above = run.above(lh)
                // below is the rest of the line box (lh * px) after the ascent part returned by
                // run.above.
                val below = lh * px - above
                Box(item, run, lh, above, below)
            }
            val brk = if (twoLines) Rows.twoLineBreak(tier.items.map { it.w }) else -1
            // Rows.twoLineBreak gives the split index. A value of 0 or less keeps the tier on one
            // sub-row.
            val halves = if (brk > 0) listOf(boxes.subList(0, brk), boxes.subList(brk, boxes.size)) else listOf(boxes)
            val subs = halves.map { half ->
                val gapSum = gap * (half.size - 1)
                // Content width is the sum of the real run widths plus one gap between each pair
                // of neighbours.
                val cW = half.sumOf { it.run.width.toDouble() }.toFloat() + gapSum
                val a = half.maxOf { it.above }
                val b = half.maxOf { it.below }
                Sub(half, cW, a, b)
            }
            // Alternating lean, clamped so the tier stays inside the box.
            val maxOff = max(0f, (boxW - tier.width) / 2f)
            val rawLean = lean * (ti - (tiers.size - 1) / 2f) * maxLead
            val leanX = Fit.jsRound(rawLean.coerceIn(-maxOff, maxOff))
            // Cursive tiers tuck under the previous tier, less so next to non-Latin text.
            val vOv = ti > 0 && listOf(tier, tiers[ti - 1]).any { t -> t.items.any { Script.nonLatin(it.w.text) } }
            // Only tiers after the first that hold a cursive word get a negative margin. Example:
            // rhythmFs 52 gives -17, or -8 when either tier has non-Latin text. The value passes
            // through kit.stackGap.
            val bandK = if (ti == 0) 0f
                        else kit.stackGap(if (tier.hasCursive)
                             -Fit.jsRound(rhythmFs * (if (vOv) 0.16f else 0.32f)) else 0f)
            val height = subs.sumOf { (it.above + it.below).toDouble() }.toFloat() + gap * (subs.size - 1)
            Row(subs, leanX, bandK, height)
        }

        // The total height includes the negative margins, so overlapping tiers are centred on cy
        // as a tighter block.
        val textTotal = rows.sumOf { (it.rowH + it.marginGap).toDouble() }.toFloat()
        var rowTop0 = cy - textTotal / 2f

        val allPlaced = ArrayList<Placed>()
        val allRects = ArrayList<RowRect>()
        for (row in rows) {
            // The margin is applied above the row. The next row starts at this row's bottom (see
            // rowTop0 below).
            val rowTop = rowTop0 + row.marginGap
            val blockW = row.subs.maxOf { it.contentW }
            var subY = rowTop
            for (sub in row.subs) {
                // Sub-rows align inside a block as wide as the widest sub-row, centred on cx and
                // shifted by the tier's lean.
                var x = kit.alignLeft(cx - blockW / 2f + row.lean, blockW, sub.contentW)
                allRects.add(RowRect(x, subY, x + sub.contentW, subY + sub.above + sub.below))
                val subCy = subY + sub.above
                for (b in sub.boxes) {
                    val item = b.item
                    val indic = Script.nonLatin(item.w.text)
                    // A per-word colour wins. Otherwise emphasised words take the accent colour
                    // and all others the base colour.
                    val color = item.w.color ?: if (item.spec.emph) accent else base
                    val shadowDy = when (item.spec.role) {
                        Role.CURSIVE -> sz(5f)
                        Role.BOLDKEY -> sz(3f)
                        Role.SUPPORT -> sz(2f)
                    }
                    val shadowBlur = when (item.spec.role) {
                        Role.CURSIVE -> sz(12f)
                        Role.BOLDKEY -> sz(8f)
                        Role.SUPPORT -> sz(5f)
                    }
                    val shadowColor = when (item.spec.role) {
                        Role.CURSIVE -> Color.argb(178, 0, 0, 0)
                        Role.BOLDKEY -> Color.argb(140, 0, 0, 0)
                        Role.SUPPORT -> Color.argb(128, 0, 0, 0)
                    }
                    // Diff words get no shadow; the entrance animation (0..2) is picked per word.
                    allPlaced.add(Placed(item.w, b.run.text, b.run, x, subCy - b.above, b.lh * b.run.px, subCy,
                        color, if (item.spec.diff) Color.TRANSPARENT else shadowColor, shadowDy, shadowBlur, item.idx, appearOf(line, item.idx),
                        Math.floor(Motion.random(id + "a" + item.idx) * 3.0).toInt(),
                        item.spec.role == Role.CURSIVE, indic, item.spec.diff))
                    // Advances by the measured run width, not the estimate used for fitting.
                    x += b.run.width + gap
                }
                subY += sub.above + sub.below + gap
            }
            rowTop0 = rowTop + row.rowH
        }
        return Layout(allPlaced, allRects)
    }

    private fun poseOf(p: Placed, t: Double): Pose {
        // A pose from kit.inAnimPose takes precedence over everything below.
        kit.inAnimPose(p.appearMs, t, rise)?.let { return it }
        val dur = 450f
        val spd = kit.animSpeed
        // Time since appearing is scaled by animSpeed. Example: appear 1000, t 1200, speed 2 gives
        // next 1400, which is 400 of the 450 ms.
        val next = (p.appearMs + (t - p.appearMs) * spd).toFloat()
        val app = p.appearMs.toFloat()
        // Diff words only carry the remaining offset of their animation.
        if (p.diff) {
            // rem goes from 1 down to 0. Diff words keep only a position offset, with no fade or
            // blur. Anim 1 has no offset at all.
            val rem = 1f - Motion.easeOut(Motion.clamp01((next - app) / dur))
            return when (p.anim) {
                1 -> Pose.REST
                2 -> Pose(dx = slideX * rem)
                else -> Pose(dy = rise * rem)
            }
        }
        return when (p.anim) {
            // anim comes from floor(random * 3) in layout, so it is 0, 1 or 2. Case 0 falls to
            // else.
            1 -> Pose(opacity = Motion.easeOut(Motion.clamp01((next - app) / 180f))) // quick pop-in
            2 -> Motion.entrancePose(next, app, dur, 270f, null, slideX) // slide-in
            else -> Motion.entrancePose(next, app, dur, 270f, 170f, 0f, if (p.cursive) crise else rise, if (p.cursive) cblur else blur)
        }
    }

    /**
     * Computed on first use by rerunning assignRoles on the line's words, then cached per line
     * index.
     */
    private fun hasDiff(i: Int) = diffs[i] ?: run {
        assignRoles(lines[i].words).any { it.diff }.also { diffs[i] = it }
    }

    // Lines with a diff word render as two planes: the other words, then the diff words on top.
    override fun planesAt(timeUs: Long): List<Plane>? {
        // The clock is queried in milliseconds. Lines without a diff word, and times with no line,
        // return null.
        val idx = clock.indexAt(timeUs / 1000.0)
        if (idx >= 0 && hasDiff(idx)) {
            val k = frameKey(timeUs)
            // A frame key of -1 yields null rather than planes.
            if (k == -1L) return null
            // Both planes mix the same frame key with the pass number, so each pass gets its own
            // key. The diff plane is given 10 against 0.
            return listOf(
                Plane(Plane.mix(k, 1L), 0, drawnPass(timeUs, 1)),
                Plane(Plane.mix(k, 2L), 10, drawnPass(timeUs, 2)),
            )
        }
        return null
    }

    private fun drawnPass(timeUs: Long, p: Int): (Canvas) -> Unit = {
        part.set(p); try { draw(it, timeUs) } finally { part.remove() }
    }

    protected override fun drawLine(canvas: Canvas, i: Int, line: ResolvedLine, layout: Any, t: Double) {
        val lay = layout as Layout
        val pass = part.get() ?: 0
        // Row backgrounds are skipped in pass 2, so the diff plane holds only the diff words.
        if (pass != 2) for (r in lay.rows) kit.rowBackground(canvas, r.left, r.top, r.right, r.bottom)
        for (p in lay.words) {
            if (pass == 1 && p.diff || pass == 2 && !p.diff) continue
            val pose = poseOf(p, t)
            // Words at or below 0.002 opacity are skipped rather than painted.
            if (pose.opacity <= 0.002f) continue
            canvas.save()
            // The pivot is in layout units multiplied by s. The rotation is -3 degrees, and the
            // skew factor is tan(-8°).
            if (p.cursive && !helv) {
                // Tilt the cursive word around its centre; non-Latin runs are also skewed.
                val px = (p.x + pose.dx + p.run.width / 2f) * s
                val py = (p.top + pose.dy + p.boxH / 2f) * s
                canvas.translate(px, py); canvas.rotate(-3f)
                if (p.indic) canvas.skew(kotlin.math.tan(Math.toRadians(-8.0)).toFloat(), 0f)
                canvas.translate(-px, -py)
            }
            // Diff words carry a transparent shadow colour, so they get an empty shadow list.
            val sh = if (Color.alpha(p.shadowColor) > 0) listOf(
                Shadow(0f, p.shadowDy, Ink.textShadowSigma(p.shadowBlur), p.shadowColor),
            ) else emptyList()
            kit.paint(canvas, p.w, p.run, p.x, p.baseline, t, p.color, null, sh, text = p.text, pose = pose)
            canvas.restore()
        }
    }

    /**
     * One word's final placement: positions are in layout units, appearMs is the entrance start
     * and anim picks the entrance.
     */
    private class Placed(val w: TWord, val text: String, val run: Run, val x: Float, val top: Float, val boxH: Float, val baseline: Float,
        val color: Int, val shadowColor: Int, val shadowDy: Float, val shadowBlur: Float,
        val idx: Int, val appearMs: Double, val anim: Int, val cursive: Boolean, val indic: Boolean, val diff: Boolean)
    /**
     * Bounds of one sub-row, used for its background in drawLine.
     */
    private class RowRect(val left: Float, val top: Float, val right: Float, val bottom: Float)
    private class Layout(val words: List<Placed>, val rows: List<RowRect>)
}
