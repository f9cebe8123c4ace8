package com.rentaro.core.room

import com.rentaro.core.model.RoomFollow
import com.rentaro.core.model.RoomSurface
import kotlin.math.abs
import kotlin.math.min

/**
 * The room-follow measurement, in plain code. [follow] either measures how the camera moved across
 * the whole clip or refuses.
 */
object RoomMeasure {
    const val LONG_SIDE = 256
    const val FPS = 8.0
    const val MAX_SECONDS = 60.0
    const val STILL = 0.008
    const val WHY_PERSON = "The person fills most of the picture, so too little of the room shows to follow."

    private const val TW = 12; private const val TH = 20

    fun keyOf(projectId: String, width: Int, height: Int, durationMs: Long): String =
        "$projectId:${width}x$height:$durationMs"

    fun sampleTimes(durationS: Double): List<Double> {
        val d = minOf(durationS, MAX_SECONDS)
        // Written as !(d > 0) so that NaN returns empty as well as zero or negative durations.
        if (!(d > 0)) return emptyList()
        val n = maxOf(1, (d * FPS).toInt())
        // Clamping to durationS - 0.05 keeps every sample inside the clip, and distinct() drops
        // the repeats that clamping makes. For example, 0.3 s gives n = 2 and times 0 and 0.125,
        // while 0.02 s gives only [0.0]. Past 60 s, sampling stops at 59.875.
        return (0 until n).map { i -> min(i / FPS, maxOf(0.0, durationS - 0.05)) }.distinct()
    }

    /** Background = not person; the person pixels are dilated out by a margin. */
    private fun background(person: FloatArray?, w: Int, h: Int): BooleanArray {
        val n = w * h
        val bg = BooleanArray(n) { true }
        if (person != null) {
            val dil = maxOf(2, w / 40)
            val fg = BooleanArray(n) { person[it] > 0.35f }
            for (y in 0 until h) for (x in 0 until w) if (fg[y * w + x]) {
                for (dy in -dil..dil) for (dx in -dil..dil) {
                    val xx = x + dx; val yy = y + dy
                    if (xx in 0 until w && yy in 0 until h) bg[yy * w + xx] = false
                }
            }
        }
        return bg
    }

    /**
     * The camera's rigid path across the whole clip. [frames] yields the scaled grey + person map for
     * each sample time (the first missing frame ends the measurement). [cancelled] is checked before each frame.
     */
    fun follow(
        key: String, frames: RoomFrames,
        progress: (Double) -> Unit = {}, cancelled: () -> Boolean = { false },
    ): RoomFollow? {
        val n = frames.count
        if (n == 0) return null
        var w = 0; var h = 0
        var cum = Sim.IDENTITY
        val rows = ArrayList<List<Double>>()
        val backgroundShares = ArrayList<Double>()
        var prevPyr: Pyramid? = null; var prevBg: BooleanArray? = null; var prevThumb: FloatArray? = null
        var links = 0; var refusedLinks = 0
        for (i in 0 until n) {
            if (cancelled()) return null
            val grey = frames.grey(i) ?: break
            // A size change ends the measurement. The rows gathered so far are kept.
            if (prevPyr != null && (grey.w != w || grey.h != h)) break
            w = grey.w; h = grey.h
            val pyr = Pyramid(grey)
            val bg = background(frames.person(i), w, h)
            backgroundShares += bg.count { it }.toDouble() / bg.size
            val th = thumbOf(grey)
            // A mean thumbnail difference above 0.12 counts as a cut. No link is made across it,
            // so the path holds its previous pose.
            val cut = prevThumb != null && cutBetween(prevThumb, th)
            if (prevPyr != null && !cut) {
                links++
                val pb = prevBg!!
                val feats = Corners.find(prevPyr!!.levels[0], 220, 10, use = { x, y -> pb[y * w + x] })
                val tracks = Flow.track(prevPyr!!, pyr, feats)
                // Tracks whose end point falls on the person in the current frame are dropped, so
                // only room motion is fitted.
                val kept = tracks.filter { t -> val x = t.x1.toInt().coerceIn(0, w - 1); val y = t.y1.toInt().coerceIn(0, h - 1); bg[y * w + x] }
                val fit = Fits.simRansac(kept, 1.0)
                // A step is accepted only with at least 10 inliers, at least 45% of the kept
                // tracks as inliers, and a scale change under 20%. Otherwise cum stays unchanged
                // and the link counts as refused.
                if (fit != null && fit.inliers >= 10 && fit.inliers >= 0.45 * kept.size && kotlin.math.abs(fit.model.scale - 1.0) < 0.20) {
                    cum = fit.model.after(cum)
                } else refusedLinks++
            }
            // Both translations are divided by w, so the path is in width units. simAt,
            // carryByFollow and carry rely on this.
            rows += listOf(cum.scale, cum.degrees, cum.tx / w, cum.ty / w)
            progress((i + 1).toDouble() / n)
            prevPyr = pyr; prevBg = bg; prevThumb = th
        }
        if (rows.isEmpty()) return null
        // The measured span plus one sample interval. For example, 10 rows at 8 fps span 1.125 s.
        val d = (frames.time(rows.size - 1) - frames.time(0)) + 1.0 / FPS
        // Takes the middle value of the sorted shares, the upper one when the count is even.
        val backgroundShare = backgroundShares.sorted()[backgroundShares.size / 2]
        // The frame corners in width units are (0,0), (1,0), (1,aspect) and (0,aspect).
        val aspect = if (w > 0) h.toDouble() / w else 16.0 / 9.0
        var maxDisp = 0.0
        for (r in rows) {
            val s = Sim.of(r[0], r[1], r[2], r[3])
            for ((cx, cy) in listOf(0.0 to 0.0, 1.0 to 0.0, 1.0 to aspect, 0.0 to aspect)) {
                val m = s.map(cx, cy)
                maxDisp = maxOf(maxDisp, maxOf(abs(m[0] - cx), abs(m[1] - cy)))
            }
        }
        // STILL is in width units. At 256 px wide, 0.008 is about 2 px of corner movement.
        val moved = maxDisp >= STILL
        // The person check comes first, so a person-filled clip gets WHY_PERSON even when links
        // also failed.
        if (backgroundShare < 0.15) return RoomFollow(key, "refused", d, WHY_PERSON, moved)
        // With 20 links, 8 refused is more than 7, so the clip is refused.
        if (links > 0 && refusedLinks > links * 0.35) return RoomFollow(key, "refused", d, null, moved)
        if (!moved) return RoomFollow(key, "still", d)
        return RoomFollow(key, "found", d, null, true, FPS, frames.time(0), rows.map { r -> r.map { round6(it) } })
    }

    private fun thumbOf(g: Grey): FloatArray {
        val t = FloatArray(TW * TH); val cnt = IntArray(TW * TH)
        for (y in 0 until g.h) for (x in 0 until g.w) {
            val tx = x * TW / g.w; val ty = y * TH / g.h
            t[ty * TW + tx] += g.px[y * g.w + x]; cnt[ty * TW + tx]++
        }
        for (i in t.indices) if (cnt[i] > 0) t[i] /= cnt[i]
        return t
    }

    private fun cutBetween(a: FloatArray, b: FloatArray): Boolean {
        var d = 0f; for (i in a.indices) d += abs(a[i] - b[i]); return d / a.size > 0.12f
    }

    private fun round6(v: Double) = Math.round(v * 1e6) / 1e6

    // ── Interpolation of the whole-clip path ─────

    /** Similarity at [t], interpolated between neighbouring rows and clamped to the span (identity when there are no rows). */
    fun simAt(f: RoomFollow, t: Double): Sim {
        if (f.rows.isEmpty() || !(f.fps > 0)) return Sim.IDENTITY
        val pos = (t - f.start) * f.fps
        // Before start, pos is negative and truncates to 0, and a clamps to 0. After the end, i0
        // and i1 are both the last row, so the path is held at its ends.
        val i0 = pos.toInt().coerceIn(0, f.rows.size - 1)
        val i1 = minOf(i0 + 1, f.rows.size - 1)
        val a = (pos - i0).coerceIn(0.0, 1.0)
        val r0 = f.rows[i0]; val r1 = f.rows[i1]
        return Sim.of(
            r0[0] + (r1[0] - r0[0]) * a, r0[1] + (r1[1] - r0[1]) * a,
            r0[2] + (r1[2] - r0[2]) * a, r0[3] + (r1[3] - r0[3]) * a
        )
    }

    // ── Explicit corners carried by the saved whole-clip path ────────

    /**
     * Projects [corners] (anchored at [t0]) to every row of [follow]'s whole-clip path. No video is read.
     */
    fun carryByFollow(
        key: String, t0: Double, corners: List<Double>, aspect: Double, follow: RoomFollow?,
    ): RoomSurface? {
        // A follow saved under a different key is not used.
        if (corners.size != 8 || !validQuad(corners) || follow == null || follow.key != key) return null
        return when (follow.state) {
            "still" -> RoomSurface(key, t0, corners, "still", listOf(listOf(t0) + corners))
            "found" -> {
                if (follow.rows.isEmpty()) return null
                // Composing with the inverse at t0 makes the row at t0 leave the corners where
                // they were drawn.
                val inv = simAt(follow, t0).inverse()
                val rows = follow.rows.indices.map { i ->
                    val t = follow.start + i / follow.fps
                    val d = simAt(follow, t).after(inv)
                    val out = ArrayList<Double>(8)
                    for (k in 0 until 4) {
                        // y is scaled by aspect into width units before mapping, then divided back
                        // out.
                        val p = d.map(corners[k * 2], corners[k * 2 + 1] * aspect)
                        out += round6(p[0]); out += round6(p[1] / aspect)
                    }
                    listOf(t) + out
                }
                RoomSurface(key, t0, corners, "follow", rows)
            }
            else -> null // any other state yields no track
        }
    }

    // ── A free-drawn box carried forward and backward from one anchor ─────────────────

    /**
     * Carries a free-drawn box: [corners] are normalised to the frame size and anchored at the sample
     * nearest [t0]. The quad is carried frame by frame, forward then backward, by a RANSAC homography
     * over background corners inside it (the person is masked out). Where a step fails, the camera's
     * path in [follow] moves the quad instead; without it the last quad is held.
     */
    fun carry(
        key: String, frames: RoomFrames, t0: Double, corners: List<Double>, follow: RoomFollow?,
        progress: (Double) -> Unit = {}, cancelled: () -> Boolean = { false },
    ): RoomSurface? {
        val n = frames.count
        if (n == 0 || corners.size != 8) return null
        // The anchor is the sample whose time is nearest t0.
        val ai = (0 until n).minByOrNull { abs(frames.time(it) - t0) } ?: return null
        val anchor = frames.grey(ai) ?: return null
        val w = anchor.w; val h = anchor.h
        val validFollow = follow?.takeIf { it.key == key && it.state == "found" && it.rows.isNotEmpty() }
        // Pixel corners in this analysis resolution, one row per analysed frame.
        val trackRows = HashMap<Int, DoubleArray>() // index → 8 pixel-corner values
        fun corrPx(k: Int) = doubleArrayOf(corners[k * 2] * w, corners[k * 2 + 1] * h)
        trackRows[ai] = DoubleArray(8) { if (it % 2 == 0) corrPx(it / 2)[0] else corrPx(it / 2)[1] }
        // Steps taken over both passes, for progress.
        var steps = 0

        fun carryPass(start: Int, dir: Int): Boolean {
            // Each pass starts from the anchor frame, so forward and backward tracking are
            // independent.
            var prevPyr = Pyramid(anchor); var prevBg = background(frames.person(start), w, h)
            var cur = trackRows[start]!!; var lastIdx = start
            var i = start + dir
            while (i in 0 until n) {
                if (cancelled()) return false
                val grey = frames.grey(i) ?: break
                // A size change ends the pass. Later frames in that direction get no row.
                if (grey.w != w || grey.h != h) break
                val pyr = Pyramid(grey)
                val bg = background(frames.person(i), w, h)
                val quad = (0 until 4).map { k -> doubleArrayOf(cur[k * 2], cur[k * 2 + 1]) }
                // Corners must lie on the previous frame's background, inside the current quad.
                val feats = Corners.find(
                    prevPyr.levels[0], 160, 6, 5, 5e-5f,
                    use = { x, y -> prevBg[y * w + x] && inside(quad, x + 0.5, y + 0.5) },
                )
                val tracks = Flow.track(prevPyr, pyr, feats)
                val fit = Fits.homographyRansac(tracks, 1.2)
                var next: DoubleArray? = null
                // A homography is accepted only with at least 8 inliers that make up at least half
                // of all tracks.
                if (fit != null && fit.inliers >= 8 && fit.inliers >= 0.5 * tracks.size) {
                    val hp = fit.model
                    val mapped = DoubleArray(8)
                    for (k in 0 until 4) {
                        val p = hp.map(cur[k * 2], cur[k * 2 + 1])
                        mapped[k * 2] = p[0]; mapped[k * 2 + 1] = p[1]
                    }
                    val unit = (0 until 8).map { k -> if (k % 2 == 0) mapped[k] / w else mapped[k] / h }
                    // If the mapped quad stops being convex or gets too small, the step is treated
                    // as failed.
                    if (validQuad(unit)) next = mapped
                }
                if (next == null && validFollow != null) {
                    // Rigid fallback from the camera's own recorded path.
                    val dz = simAt(validFollow, frames.time(i)).after(simAt(validFollow, frames.time(lastIdx)).inverse())
                    next = DoubleArray(8)
                    for (k in 0 until 4) {
                        // Both coordinates are divided by w because the path is in width units.
                        val p = dz.map(cur[k * 2] / w, cur[k * 2 + 1] / w) // sim is in width units
                        next[k * 2] = p[0] * w; next[k * 2 + 1] = p[1] * w
                    }
                }
                if (next != null) cur = next // no step → hold the last good quad
                trackRows[i] = cur
                lastIdx = i; prevPyr = pyr; prevBg = bg
                steps++
                progress(minOf(1.0, steps.toDouble() / (n - 1).coerceAtLeast(1)))
                i += dir
            }
            return true
        }
        // The forward pass runs first. Cancellation in either pass returns null.
        if (!carryPass(ai, +1)) return null
        if (!carryPass(ai, -1)) return null
        val rows = trackRows.keys.sorted().map { i ->
            val p = trackRows[i]!!
            listOf(round6(frames.time(i))) + (0 until 8).map { k -> round6(if (k % 2 == 0) p[k] / w else p[k] / h) }
        }
        // The method says whether a usable follow was supplied, not whether any step used it.
        val method = if (validFollow != null) "follow" else "still"
        return RoomSurface(key, frames.time(ai), corners, method, rows)
    }

    /** Are normalised corners usable as a surface: 4 finite points, CONVEX, with more than a minimal area. */
    fun validQuad(c: List<Double>): Boolean {
        if (c.size != 8 || !c.all { it.isFinite() }) return false
        // Convexity: the four edge cross-products must all share a sign (rejects bow-tie/concave).
        var sign = 0
        for (k in 0 until 4) {
            val ax = c[k * 2]; val ay = c[k * 2 + 1]
            val bx = c[((k + 1) % 4) * 2]; val by = c[((k + 1) % 4) * 2 + 1]
            val cx = c[((k + 2) % 4) * 2]; val cy = c[((k + 2) % 4) * 2 + 1]
            val z = (bx - ax) * (cy - by) - (by - ay) * (cx - bx)
            // Near-zero cross products count as collinear and reject the quad.
            val s = if (z > 1e-9) 1 else if (z < -1e-9) -1 else 0
            if (s == 0) return false
            if (sign == 0) sign = s else if (s != sign) return false
        }
        var area2 = 0.0
        for (k in 0 until 4) {
            area2 += c[k * 2] * c[((k + 1) % 4) * 2 + 1] - c[((k + 1) % 4) * 2] * c[k * 2 + 1]
        }
        // The area must exceed 0.2% of the normalised frame.
        return abs(area2) / 2.0 > 0.002
    }

    private fun inside(poly: List<DoubleArray>, x: Double, y: Double): Boolean {
        var inside = false
        var j = poly.size - 1
        for (i in poly.indices) {
            // The crossing test guarantees the two y values differ, so the division never divides
            // by zero.
            if ((poly[i][1] > y) != (poly[j][1] > y) &&
                x < (poly[j][0] - poly[i][0]) * (y - poly[i][1]) / (poly[j][1] - poly[i][1]) + poly[i][0]
            ) inside = !inside
            j = i
        }
        return inside
    }
}
