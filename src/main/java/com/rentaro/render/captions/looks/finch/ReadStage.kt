package com.rentaro.render.captions.looks.finch

import com.rentaro.render.captions.looks.contract.FrameInfo
import com.rentaro.render.captions.looks.contract.MaskGrid
import com.rentaro.render.captions.looks.contract.NBox
import com.rentaro.render.captions.looks.contract.PersonSnap
import com.rentaro.render.captions.looks.kit.PxBox
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max

// Head radius relative to half the face-box width.
private const val HEAD_OVER_FACE = 1.25

// Hair sits above the forehead: head top lifts by this × face-box height.
private const val HAIR_SHARE = 0.30

// Mask alpha ≥ this counts as person.
private const val ON = 0.5

/**
 * Rejects NaN or infinite fields and zero or negative sizes, so later math never scales by a bad
 * box; null stays null.
 */
private fun okBox(b: NBox?): NBox? =
    b?.takeIf { listOf(it.x, it.y, it.w, it.h).all { v -> v.isFinite() } && it.w > 0 && it.h > 0 }

/**
 * The alpha array must cover cols × rows and full must be positive, so at() never reads past the
 * end or divides by zero.
 */
private fun okGrid(g: MaskGrid?): MaskGrid? =
    g?.takeIf { it.cols > 0 && it.rows > 0 && it.alpha.size >= it.cols * it.rows && it.full > 0 }

/**
 * Row-major lookup scaled to 0..1; for example, 128 of full 255 gives about 0.50, which counts as
 * person.
 */
private fun MaskGrid.at(c: Int, r: Int): Double = alpha[r * cols + c].toDouble() / full

/**
 * Topmost grid row (at or below `below`) in [x0,x1] with ≥2 on-cells
 * (1 for thin slivers). Returns a fraction in 0..1, or null.
 */
fun gridTop(g: MaskGrid, x0: Double, x1: Double, below: Double = 0.0): Double? {
    val c0 = maxOf(0, floor(x0 * g.cols).toInt())
    // ceil on the right edge keeps partly covered columns; x 0.25..0.75 on 40 columns scans cells
    // 10..30.
    val c1 = minOf(g.cols - 1, ceil(x1 * g.cols).toInt())
    for (r in maxOf(0, floor(below * g.rows).toInt()) until g.rows) {
        var hit = 0
        for (c in c0..c1) if (g.at(c, r) >= ON) hit++
        val need = if (c1 - c0 >= 2) 2 else 1
        // Ranges three or more cells wide need two hits so a single stray cell is not taken as the
        // top.
        if (hit >= need) return r.toDouble() / g.rows
    }
    return null
}

/**
 * Horizontal person extent of grid row `yFrac`: first..last on-cell, as
 * fractions.
 */
fun gridRowSpan(g: MaskGrid, yFrac: Double): Pair<Double, Double>? {
    val row = minOf(g.rows - 1, maxOf(0, floor(yFrac * g.rows).toInt()))
    var a = -1
    var b = -1
    for (c in 0 until g.cols) if (g.at(c, row) >= ON) {
        if (a < 0) a = c
        b = c
    }
    // The end uses b + 1 so it marks the right edge of the last cell; cells 3..5 of 10 give
    // 0.3..0.6.
    return if (a < 0) null else Pair(a.toDouble() / g.cols, (b + 1).toDouble() / g.cols)
}

/**
 * Person-silhouette bounds from the grid, as a fractional [NBox]. Null when
 * the frame holds no person pixels.
 */
fun gridBounds(g: MaskGrid): NBox? {
    // Start values sit past the grid, so b stays -1 only when no cell reached ON.
    var a = g.cols
    var b = -1
    var d = g.rows
    var e = -1
    for (r in 0 until g.rows) for (c in 0 until g.cols) if (g.at(c, r) >= ON) {
        if (c < a) a = c
        if (c > b) b = c
        if (r < d) d = r
        if (r > e) e = r
    }
    return if (b < 0) null
    else NBox(a.toDouble() / g.cols, d.toDouble() / g.rows, (b - a + 1).toDouble() / g.cols, (e - d + 1).toDouble() / g.rows)
}

/**
 * Resolves frame size, video rect and head geometry from the frame and an
 * optional person snapshot.
 */
fun readStage(frame: FrameInfo, snap: PersonSnap?, image: Boolean = false): Stage {
    // A missing or invalid frame size falls back to a 1080 × 1920 portrait frame.
    val tw = if (frame.width.isFinite() && frame.width > 0) frame.width else 1080.0
    val th = if (frame.height.isFinite() && frame.height > 0) frame.height else 1920.0
    // An invalid video rect means the video fills the whole frame.
    val vr = okBox(frame.video) ?: NBox(0.0, 0.0, 1.0, 1.0)
    val video = PxBox(vr.x * tw, vr.y * th, vr.w * tw, vr.h * th)

    val face = okBox(snap?.face)
    val grid = okGrid(snap?.grid)
    val body = okBox(snap?.body) ?: grid?.let { gridBounds(it) }

    val head: Head = if (face != null) {
        val f = face
        // Head column: the face center, or the mask's center in the rows
        // between the head top and the face top, kept within the face box.
        var x = (f.x + f.w / 2) * tw
        // chinY is the face box's top edge in pixels, and eyeY is its bottom edge.
        val chinY = f.y * th
        val eyeY = (f.y + f.h) * th
        // A face 0.2 wide in a 1080 frame gives 108 × 1.25 = 135 px.
        val r = (f.w / 2) * tw * HEAD_OVER_FACE
        // No mask to lean on: hairline guessed above the forehead. With a
        // mask, the topmost on-cell can only LIFT the top, never drop it.
        var top = chinY - (eyeY - chinY) * HAIR_SHARE
        if (grid != null) {
            // Only the middle half of the face width is searched, so shoulders or mask beside the
            // face cannot set the top.
            val up = gridTop(grid, f.x + f.w * 0.25, f.x + f.w * 0.75)
            if (up != null && up * th < top) top = up * th
        }
        if (grid != null) {
            val chinF = chinY / th
            val topF = top / th
            // A band under 1% of the frame height is too thin to sample, so x stays at the face
            // center.
            if (chinF - topF > 0.01) {
                // Walk down the band in quarter steps and average the
                // midpoints of the mask rows found there.
                val span = chinF - topF
                val rows = ArrayList<Pair<Double, Double>>()
                // Sampling starts a quarter down, giving at most four rows; floating-point
                // stepping can skip the row at chinF.
                var j = topF + span * 0.25
                while (j <= chinF) {
                    gridRowSpan(grid, j)?.let(rows::add)
                    j += span / 4.0
                }
                if (rows.isNotEmpty()) {
                    val mx = rows.fold(0.0) { s, w -> s + w.first + w.second } / (rows.size * 2) * tw
                    // The column is clamped to the face box, so a lopsided mask cannot pull it
                    // outside the face.
                    x = minOf(f.x * tw + f.w * tw, maxOf(f.x * tw, mx))
                }
            }
        }
        Head(x, top, chinY, eyeY, r)
    } else if (grid != null && body != null) {
        // No face but a person: synthetic head from the mask row just below
        // the body's top.
        val topY = body.y * th
        val row = gridRowSpan(grid, body.y + body.h * 0.10) ?: Pair(body.x, body.x + body.w)
        val cx = (row.first + row.second) / 2 * tw
        // The radius is at least 8% of the width, which is 86.4 px at 1080.
        val rr = max((row.second - row.first) / 2 * tw, tw * 0.08)
        val d = rr * 2 * 1.10
        Head(cx, topY, topY + d * 0.30, topY + d * 1.30, rr)
    } else {
        // No person signal at all: fixed spot in the upper part of the video.
        Head(video.x + video.w * 0.50, video.y + video.h * 0.11, video.y + video.h * 0.195, video.y + video.h * 0.515, video.w * 0.208)
    }
    // The first flag is true when any person signal exists; the second when there is a mask or the
    // image flag is set.
    return Stage(tw, th, video, head, face != null || grid != null, grid != null || image, grid)
}
