package com.rentaro.render.captions.engine

import android.graphics.RectF

/**
 * Flex-wrap row layout: splits the runs into rows (a forced break at [RowBox.breakAt], and
 * wrapping at the caption box width when [RowBox.wraps]), centers every row on (cx, cy) and
 * returns per-run pen x, baselines and item rects plus the outer box.
 */
internal object Flex {
    fun layout(
        runs: List<Run>, looks: List<WordLook>, box: RowBox,
        cx: Float, cy: Float, captionBoxPx: Float,
    ): RowFrame {
        val n = runs.size
        // Advances include padX on both sides of each run.
        val adv = FloatArray(n) { runs[it].width + 2f * looks[it].padX }
        // Item top to baseline.
        val above = FloatArray(n) { looks[it].padY + runs[it].above(looks[it].lineHeight) }
        val itemH = FloatArray(n) { looks[it].lineHeight * runs[it].px + looks[it].padY * 2f }

        // Without maxFrac the full caption box width is used.
        val bz = box.maxFrac?.let { it * captionBoxPx } ?: captionBoxPx
        val avail = bz - (box.padX + box.border) * 2f

        val rows = ArrayList<IntRange>()
        var start = 0
        var lineW = 0f
        for (i in 0 until n) {
            val w = adv[i] + if (i > start) box.gap else 0f
            // A break needs i > start, so no row is empty and an over-wide run sits alone; 0.01 px
            // absorbs float error.
            if ((i == box.breakAt && i > start) || (box.wraps && i > start && lineW + w > avail + 0.01f)) {
                rows.add(start until i)
                // The first run of a row carries no leading gap.
                lineW = adv[i]
                start = i
            } else {
                lineW += w
            }
        }
        // No runs gives no rows and a box of padding and border only.
        if (n > 0) rows.add(start until n)
        val multi = rows.size > 1

        val lead = rows.map { r -> r.sumOf { adv[it].toDouble() }.toFloat() + box.gap * (r.count() - 1) }
        val rowH = rows.map { r ->
            if (box.baseline) r.maxOf { above[it] } + r.maxOf { itemH[it] - above[it] }
            else r.maxOf { itemH[it] }
        }
        val rowAbove = rows.map { r -> r.maxOf { above[it] } }

        val contentH = rowH.sum() + box.rowGap * (rows.size - 1).coerceAtLeast(0)
        var contentW = lead.maxOrNull() ?: 0f
        val total = adv.sum() + box.gap * (n - 1)
        // Wrapped content stretches to the available width (or the unwrapped total when breaking).
        if (multi) {
            contentW = if (box.breakAt < 0) maxOf(avail, contentW) else maxOf(contentW, minOf(avail, total))
        }
        val boxW = contentW + (box.padX + box.border) * 2f
        val boxH = contentH + (box.padY + box.border) * 2f
        val top = cy - boxH / 2f

        val penX = FloatArray(n)
        val baseY = FloatArray(n)
        val rects = List(n) { RectF() }
        var y = box.padY + top + box.border
        rows.forEachIndexed { r, range ->
            var x = cx - lead[r] / 2f
            for (i in range) {
                // In baseline mode each item shifts so its baseline meets the row's tallest
                // ascent; otherwise items top-align at the row height.
                val itemTop = if (box.baseline) y + rowAbove[r] - above[i] else y
                val h = if (box.baseline) itemH[i] else rowH[r]
                rects[i].set(x, itemTop, x + adv[i], itemTop + h)
                penX[i] = looks[i].padX + x
                baseY[i] = itemTop + above[i]
                x += adv[i] + box.gap
            }
            y += rowH[r] + box.rowGap
        }
        val half = boxW / 2f
        return RowFrame(runs, penX, baseY, rects, RectF(cx - half, top, cx + half, top + boxH))
    }
}
