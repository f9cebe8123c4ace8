package com.rentaro.render.captions.templates

import com.rentaro.core.model.TWord
import com.rentaro.render.captions.engine.CaptionLayer
import com.rentaro.render.captions.engine.NimbuPlanner
import com.rentaro.render.captions.style.CaptionKit

class NimbuLayer : CaptionLayer() {
    private val W: Float
    private val H: Float
    private val byId: Map<String, TWord>

    private enum class LineRole { LEAD, TRAIL, RIGHT }
    private class Line(val cells: List<Cell>, val x: Float, val baseline: Float, val role: LineRole)
    private class Over(val l: Float, val r: Float)
    private class ComboBox(val x: Float, val y: Float, val size: Float, val mark: Float, val gap: Float, val w: Float)

    /**
     * Ids missing from byId are dropped, so the result can be shorter than ids.
     */
    private fun layoutLockupGet(layer: NimbuLayer, ids: List<String>): List<TWord> =
        ids.mapNotNull { layer.byId[it] }

    // Lays out the lockup: the hero row, the lead rows above it, the trailing rows below it,
    // the fly mark and the combo box, then picks the horizontal and vertical position.
    private fun layoutLockup(cap: NimbuPlanner.Caption, lk: Look, boxW: Float, cx: Float, cy: Float): LockupLayout? {
        val lockup = cap.lockup ?: return null
        val kit = lk.kit
        var hero = lockup.hero
        var flow = lockup.lead
        var rail = lockup.after
        if (layoutLockupGet(this, hero).isEmpty()) return null

        val heroMax = 150f * lk.fontScale * lk.heroScale
        val floorPx = lk.fontScale * 62.999996f
        val smallMax = 150f * smallShareFor(lockup.lead.size + lockup.after.size) * lk.fontScale
        var baseHero = layoutLockupFitHero(lockup, boxW, heroMax, smallMax, this, kit, hero)

        // When two hero words can't both fit at a readable size, keep only the core word
        // as hero and move the other one into the small text on its side.
        if (hero.size > 1 && baseHero < 1.5f * floorPx && lockup.core in hero) {
            val coreIdx = hero.indexOf(lockup.core)
            // This branch assumes the hero holds exactly two ids, so 1 - coreIdx picks the other
            // one.
            val other = hero[1 - coreIdx]
            hero = listOf(lockup.core)
            // The dropped word keeps reading order: it goes at the end of the lead text if it came
            // first, or at the front of the trailing text if it came second.
            if (coreIdx == 1) flow += other else rail = listOf(other) + rail
            baseHero = layoutLockupFitHero(lockup, boxW, heroMax, smallMax, this, kit, hero)
        }
        val heroWords = layoutLockupGet(this, hero)

        // Floor for the small text; it only drops below floorPx when the hero had to shrink.
        val smallFloor = if (baseHero < floorPx * 1.4f)
            // With fontScale 1 (floor about 63) and a hero of 70, 70 < 88.2, so the floor becomes
            // min(63, max(44.1, 50)) = 50.
            minOf(floorPx, maxOf(44.1f, baseHero / 1.4f)) else floorPx
        val roleShare = smallShareFor(flow.size + rail.size)
        val smallMax2 = maxOf(smallFloor, minOf(
            roleShare * baseHero, roleShare * 150f * lk.fontScale))
        val markPx = smallMax2 * 1.08f
        val letterGap = 0.22f

        // Hero line.
        val heroCells = heroWords.mapIndexed { i, w ->
            cellOf(w, baseHero, 800, kit, true, i == 0)
        }
        val heroWidth = rowWidth(heroCells, letterGap)
        val heroAsc = heroCells.maxOf { it.m.asc * it.px }
        // bottom starts at the hero's descender and is moved down by the trailing rows and the
        // combo box.
        var bottom = heroCells.maxOf { it.m.desc * it.px }

        val flowCells = layoutLockupSmall(this, smallMax2, kit, layoutLockupGet(this, flow))
        var railCells = layoutLockupSmall(this, smallMax2, kit, layoutLockupGet(this, rail))
        var sideCells = emptyList<Cell>()
        val flowWidth = rowWidth(flowCells, 0.26f)
        // With a short lead row and a long trailing row, the first one or two trailing
        // words move up beside the lead row when they fit within the hero's width.
        if (railCells.size >= 3 && flowCells.size in 1..2) {
            for (take in intArrayOf(2, 1)) {
                val cand = railCells.take(take)
                // Half a small size separates the lead row from the moved words; two words are
                // tried before one.
                if (flowWidth + smallMax2 * 0.5f + rowWidth(cand, 0.26f) <= heroWidth) {
                    railCells = railCells.drop(take)
                    sideCells = cand
                    break
                }
            }
        }

        val blockW = heroWidth
        val blockLeft = -blockW / 2f
        val blockRight = blockW / 2f

        val lines = mutableListOf<Line>()
        val wrapW = boxW * 0.97f
        val leadRows = wrap(flowCells, wrapW, 0.26f)
        val heroTop = -heroAsc
        val rowGap = smallMax2 * 0.12f
        var leadTop = heroTop

        if (leadRows.isNotEmpty()) {
            // Lead rows are centred when there are several of them, when they are nearly as wide
            // as the hero or when the hero is narrow; otherwise they start at the hero's left edge.
            val centered = leadRows.size > 1 || flowWidth > 0.9f * heroWidth || heroWidth < 0.45f * boxW
            // The gap above the hero is at least 5% of the small size, or the deeper descender of
            // the last lead row and the side row plus 3%.
            val marginTop = heroTop -
                maxOf(0.05f * smallMax2,
                    maxOf(layoutLockupSmallDesc(leadRows.last()), layoutLockupSmallDesc(sideCells))
                    + smallMax2 * 0.03f)
            var baseY = marginTop
            // Rows are placed bottom-up from marginTop, so the last lead row sits nearest the hero
            // and leadTop ends at the first row's top.
            for (r in leadRows.indices.reversed()) {
                val row = leadRows[r]
                val rw = rowWidth(row, 0.26f)
                // With side words present, lead rows start at the left so the right side stays
                // free for them.
                val rx = if (centered && sideCells.isEmpty()) -rw / 2f else blockLeft + baseHero * 0.03f
                lines += Line(row, rx, baseY, LineRole.LEAD)
                leadTop = baseY - layoutLockupSmallAsc(smallMax2, row)
                if (r > 0) baseY -= layoutLockupSmallAsc(smallMax2, row) +
                    layoutLockupSmallDesc(leadRows[r - 1]) + rowGap
            }
            if (sideCells.isNotEmpty()) {
                val sw = rowWidth(sideCells, 0.26f)
                lines += Line(sideCells, blockRight - baseHero * 0.02f - sw, marginTop, LineRole.RIGHT)
            }
        }

        val railRows = wrap(railCells, wrapW, 0.26f)
        // The first trailing row clears the descenders of the hero cells it sits under.
        if (railRows.isNotEmpty()) {
            val row = railRows[0]
            val rw = rowWidth(row, 0.26f)
            // A single trailing row no wider than 102% of the hero is right-aligned under it;
            // otherwise rows are centred.
            val onTop = railRows.size == 1 && rw <= heroWidth * 1.02f
            val rx = if (onTop) blockRight - baseHero * 0.02f - rw else -rw / 2f
            var top = 0f
            var gx = blockLeft
            for (c in heroCells) {
                // Horizontal overlap between this hero cell and the row, using the same advance as
                // the hero layout.
                val intersects = gx < rx + rw && gx + c.width > rx
                if (intersects) top = maxOf(top, c.m.desc * c.px)
                gx += c.width + c.px * letterGap
            }
            // The first trailing baseline sits at least 10% of the hero size below the hero
            // baseline.
            var ry = maxOf(top + smallMax2 * 0.06f, 0.1f * baseHero) + layoutLockupSmallAsc(smallMax2, row)
            for (r in railRows.indices) {
                val row2 = railRows[r]
                val rw2 = rowWidth(row2, 0.26f)
                val onTop2 = railRows.size == 1 && rw2 <= heroWidth * 1.02f
                val rx2 = if (onTop2) blockRight - baseHero * 0.02f - rw2 else -rw2 / 2f
                lines += Line(row2, rx2, ry, LineRole.TRAIL)
                bottom = ry + layoutLockupSmallDesc(row2)
                val next = railRows.getOrNull(r + 1)
                if (next != null) ry += layoutLockupSmallDesc(row2) +
                    layoutLockupSmallAsc(smallMax2, next) + rowGap
            }
        }

        val ov = overhang(heroCells)
        val blockLeftInk = blockLeft - ov.l
        val inkLeft = minOf(blockLeftInk,
            lines.minOfOrNull { it.x - overhang(it.cells).l } ?: Float.POSITIVE_INFINITY)
        val blockRightInk = blockRight + ov.r
        val inkRight = maxOf(blockRightInk,
            lines.maxOfOrNull { it.x + rowWidth(it.cells, 0.26f) + overhang(it.cells).r } ?: Float.NEGATIVE_INFINITY)

        // Bounds of the planning box around cx.
        val halfBox = boxW / 2f
        val safeLeft = cx - halfBox
        val safeRight = halfBox + cx
        val recDots = if (lockup.recDot) listOf(blockRight to blockRight + baseHero * 0.3f) else emptyList()

        // Fly mark: the first candidate spot that overlaps no ink and still leaves a valid span wins.
        val fly = lockup.fly
        var flyPos: Pair<Float, Float>? = null
        if (fly != null) {
            val flyLine = lines.firstOrNull { l ->
                l.role == LineRole.TRAIL && l.cells.any { it.w.id == fly.wordId }
            }
            val spots = ArrayList<Pair<Float, Float>>()
            if (flyLine != null) spots += (flyLine.x - smallMax2 * 0.3f - markPx) to
                (flyLine.baseline - layoutLockupSmallAsc(smallMax2, flyLine.cells) / 2f - markPx / 2f)
            spots += (blockRight + 0.14f * baseHero) to (heroTop / 2f - markPx / 2f)
            val ink = ArrayList<FloatArray>()
            for (l in lines) ink += floatArrayOf(
                l.x, l.x + rowWidth(l.cells, 0.26f),
                l.baseline - layoutLockupSmallAsc(smallMax2, l.cells),
                l.baseline + layoutLockupSmallDesc(l.cells))
            var gxw = blockLeft
            for (c in heroCells) {
                ink += floatArrayOf(gxw, gxw + c.width, -c.m.asc * c.px, c.m.desc * c.px)
                gxw += c.width + c.px * letterGap
            }
            if (flyLine != null) {
                val below = flyLine.baseline + layoutLockupSmallDesc(flyLine.cells)
                // The spot below the fly line shares the first spot's x and is tried second,
                // before the spot right of the hero.
                spots.add(1, Pair(spots[0].first, below - markPx))
            }
            for ((x, y) in spots) {
                val clear = ink.none { v ->
                    x < v[1] && x + markPx > v[0] && y < v[3] && y + markPx > v[2]
                }
                val inter = layoutLockupSpanFor(safeLeft, inkLeft, safeRight, inkRight, this,
                    recDots + listOf(x to x + markPx))
                // A span may come out up to 0.5 px inverted and still count as valid.
                if (clear && inter.first <= inter.second + 0.5f) { flyPos = x to y; break }
            }
        }

        val combo = if (lockup.combo != null) {
            val size = markPx * 1.45f
            val mark = size * 0.8f
            val gap = size * 0.24f
            // Two squares, the mark and two gaps; with markPx 40: size 58, mark 46.4, gap 13.92,
            // width 190.24.
            val width = 2f * size + mark + 2f * gap
            ComboBox(
                x = (inkLeft + inkRight) / 2f - width / 2f,
                y = bottom + 0.42f * smallMax2,
                size = size,
                mark = mark,
                gap = gap,
                w = width,
            ).also { bottom = it.y + size }
        } else null

        val spans = recDots +
            (flyPos?.let { listOf(it.first to it.first + markPx) } ?: emptyList()) +
            (combo?.let { listOf(it.x to it.x + it.w) } ?: emptyList())
        val allLeft = minOf(inkLeft, spans.minOfOrNull { it.first } ?: Float.POSITIVE_INFINITY)
        val allRight = maxOf(inkRight, spans.maxOfOrNull { it.second } ?: Float.NEGATIVE_INFINITY)

        // Vertical clear of the frame.
        val stackTop = minOf(leadTop, heroTop)
        // Centres the stack on cy, keeping its top at least 6% of H down and its bottom at most
        // 92% of H down; if both can't hold, the bottom limit wins.
        val clampedCy = minOf(maxOf(cy - (stackTop + bottom) / 2f, H * 0.06f - stackTop), H * 0.92f - bottom)

        // Keep cx within the span allowed by the box; if there is none, only keep the block on screen.
        val hBounds = layoutLockupSpanFor(safeLeft, inkLeft, safeRight, inkRight, this, spans)
        val finalCx: Float
        if (hBounds.first <= hBounds.second + 0.5f) {
            // The outer maxOf keeps the upper bound from falling below the lower one when they
            // differ by less than the 0.5 tolerance.
            finalCx = minOf(maxOf(cx, hBounds.first), maxOf(hBounds.first, hBounds.second))
        } else {
            var shifted = cx
            // With no valid span, keep 3.5% margins on both sides; when both can't hold, the right
            // margin wins because it is applied last.
            if (shifted + allLeft < 0.035f * W)
                shifted = 0.035f * W - allLeft
            finalCx = if (shifted + allRight > 0.965f * W) W * 0.965f - allRight else shifted
        }
        // Example: W 1080 and a hero 1000 wide give 1047.6 / 1000 - 1 ≈ 0.048, which lies inside
        // the 0.03 to 0.12 range.
        val spaceGapEm = maxOf(0.03f, minOf(0.12f, W * 0.97f / maxOf(1f, heroWidth) - 1f))
        return LockupLayout(heroCells, lines, baseHero, smallMax2, markPx, heroWidth, blockLeft, blockRight, heroAsc,
            finalCx, clampedCy, stackTop, allRight, flyPos, combo, spaceGapEm)
    }
}
