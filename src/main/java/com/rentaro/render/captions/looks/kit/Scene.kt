/*
 * Turns a loosely typed camera track into a time-sorted list of frame transforms and uses it to
 * keep content fixed to moving footage. readSceneTrack reads one of three input shapes into
 * SceneMove samples, drops non-finite times and non-positive scales, and sorts by time. moveAt
 * then interpolates linearly between the two samples around a time and holds the end values
 * outside the track. holdPoint undoes the move at the anchor time and applies the move at the
 * current time, and holdTransform gives the same relative motion as a CSS transform string. Each
 * move pivots on the frame centre, with offsets as fractions of width and height and rotation in
 * degrees.
 */
package com.rentaro.render.captions.looks.kit

import com.rentaro.render.captions.looks.contract.FrameInfo
import com.rentaro.render.captions.looks.dom.toFixed
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * Scene: reading a camera motion track and coupling text to it.
 */

private const val STILL_DX = 0.0
private const val STILL_DY = 0.0
private const val STILL_SCALE = 1.0
private const val STILL_ROTATE = 0.0

// ─── Track reading ─────────────────────────────────────────────────────────

private fun moveBetweenQuads(a: List<DoubleArray>, b: List<DoubleArray>, t: Double, aspect: Double): SceneMove {
    // Estimates the move that carries quad a onto quad b. x is multiplied by aspect so that
    // distances and angles use equal units on both axes. Both lists must have the same length, and
    // readSceneTrack always passes four corners.
    val sa = a.map { doubleArrayOf(it[0] * aspect, it[1]) } // uniform metric
    val sb = b.map { doubleArrayOf(it[0] * aspect, it[1]) }
    val ca = centroid(sa)
    val cb = centroid(sb)
    var sum = 0.0
    var srr = 0.0
    var rot = 0.0
    for (i in sa.indices) {
        val pax = sa[i][0] - ca[0]
        val pay = sa[i][1] - ca[1]
        val pbx = sb[i][0] - cb[0]
        val pby = sb[i][1] - cb[1]
        // Scale is the ratio of the summed corner distances from each centroid; for example,
        // corners at distance 1 in a and 2 in b give s = 2.
        sum += CamJs.hypot(pax, pay)
        srr += CamJs.hypot(pbx, pby)
        // The angle change of each corner is wrapped into [-PI, PI], so a turn from 179° to -179°
        // counts as 2° rather than -358°.
        var ro = atan2(pby, pbx) - atan2(pay, pax)
        while (ro > PI) ro -= 2 * PI
        while (ro < -PI) ro += 2 * PI
        rot += ro
    }
    // A collapsed quad a, with every corner at its centroid, falls back to scale 1.
    val s = if (sum > 0) srr / sum else 1.0
    val rotate = rot / sa.size // radians
    // Rotates and scales a's centroid about the frame centre (aspect/2, 0.5). The offset is the
    // shift still needed to land on b's centroid, and dividing by aspect turns it back into a
    // fraction of width.
    val cx = aspect * 0.5
    val rx = (ca[0] - cx) * cos(rotate) - (ca[1] - 0.5) * sin(rotate)
    val ry = (ca[0] - cx) * sin(rotate) + (ca[1] - 0.5) * cos(rotate)
    return SceneMove(
        t = t,
        dx = (cb[0] - (cx + rx * s)) / aspect,
        dy = cb[1] - (0.5 + ry * s),
        scale = s,
        rotate = rotate * 180.0 / PI,
    )
}

private fun centroid(p: List<DoubleArray>): DoubleArray {
    var x = 0.0; var y = 0.0
    for (q in p) { x += q[0]; y += q[1] }
    return doubleArrayOf(x / p.size, y / p.size)
}

/**
 * A value that is not array-like throws here, and readSceneTrack's catch turns that into a null
 * track.
 */
private fun cornerOf(c: Any?): DoubleArray {
    val a = CamJs.arrayLike(c) ?: throw IllegalArgumentException("corner")
    return doubleArrayOf(
        CamJs.num(a.getOrNull(0)),
        CamJs.num(a.getOrNull(1)),
    )
}

/** Normalize a track into samples of per-frame transforms sorted by time
 *  (normalized offsets). Accepts `moves` ({ t, dx, dy, scale, rotate }),
 *  `rows` ([dx, dy, scale, rotate] at `fps`, from `start`), or `area`
 *  (corner quads over time). Never throws — an unreadable track is a
 *  missing track. The frame is used only for the aspect ratio of `area` quads. */
fun readSceneTrack(raw: Any?, frame: StageFrame? = null): SceneTrack? {
    return try {
        // Only one source is used, in this order: moves, then rows with a positive fps, then area.
        if (raw == null || !CamJs.obj(raw)) return null
        val moves = CamJs.list(CamJs.get(raw, "moves"))
        val rows = CamJs.list(CamJs.get(raw, "rows"))
        val fps = CamJs.get(raw, "fps")
        val area = CamJs.list(CamJs.get(raw, "area"))
        val samples: List<SceneMove>
        if (moves != null) {
            // Entries without a numeric t are dropped, and missing fields default to the identity
            // move (0, 0, 1, 0).
            samples = moves
                .filter { it != null && CamJs.isNum(CamJs.get(it, "t")) }
                .map {
                    SceneMove(
                        t = CamJs.num(CamJs.get(it, "t")),
                        dx = CamJs.numOr(CamJs.get(it, "dx"), 0.0),
                        dy = CamJs.numOr(CamJs.get(it, "dy"), 0.0),
                        scale = CamJs.numOr(CamJs.get(it, "scale"), 1.0),
                        rotate = CamJs.numOr(CamJs.get(it, "rotate"), 0.0),
                    )
                }
        } else if (rows != null && CamJs.isNum(fps) && CamJs.num(fps) > 0) {
            val f = CamJs.num(fps)
            val t0 = CamJs.numOr(CamJs.get(raw, "start"), 0.0)
            // Row i gets the time start + i/fps; for example, with fps 30 and start 2, row 3 lands
            // at t = 2.1.
            samples = rows.mapIndexed { i, row ->
                val r = CamJs.list(row) ?: emptyList()
                SceneMove(
                    t = t0 + i / f,
                    dx = CamJs.numOr(r.getOrNull(0), 0.0),
                    dy = CamJs.numOr(r.getOrNull(1), 0.0),
                    scale = CamJs.numOr(r.getOrNull(2), 1.0),
                    rotate = CamJs.numOr(r.getOrNull(3), 0.0),
                )
            }
        } else if (area != null) {
            // Aspect is width over height, and 0.5625 is used when there is no frame or its height
            // is zero.
            val aspect = if (frame != null && frame.height > 0) frame.width / frame.height
            else 0.5625 // vertical default
            val kf = area.filter { f ->
                f != null && CamJs.isNum(CamJs.get(f, "t")) &&
                    CamJs.list(CamJs.get(f, "corners"))?.size == 4
            }
            if (kf.isEmpty()) return null
            // Every keyframe is measured against the first keyframe's quad, so the first sample is
            // the identity move.
            val base = CamJs.list(CamJs.get(kf[0], "corners"))!!.map { cornerOf(it) }
            samples = kf.map {
                val cs = CamJs.list(CamJs.get(it, "corners"))!!.map { c -> cornerOf(c) }
                moveBetweenQuads(base, cs, CamJs.num(CamJs.get(it, "t")), aspect)
            }
        } else {
            return null
        }
        // Sorting is needed because moveAt's binary search depends on it. Positive scales also
        // keep invertMove from dividing by zero.
        val clean = samples
            .filter { it.t.isFinite() && it.scale > 0 }
            .sortedBy { it.t }
        if (clean.isNotEmpty()) SceneTrack(clean) else null
    } catch (e: Exception) {
        null
    }
}

fun readSceneTrack(raw: Any?, frame: FrameInfo?): SceneTrack? =
    readSceneTrack(raw, frame?.let { StageFrame(it.width, it.height) })

/** The transform at local time t. Outside the track's span the transform
 *  is held at the nearest end. */
fun moveAt(track: SceneTrack?, t: Double): SceneMove {
    // With no track, or an empty one, the identity move is returned.
    if (track == null || track.moves.isEmpty()) return SceneMove(t, 0.0, 0.0, 1.0, 0.0)
    val ms = track.moves
    if (t <= ms[0].t) return ms[0].copy(t = t)
    if (t >= ms[ms.size - 1].t) return ms[ms.size - 1].copy(t = t)
    // Binary search for the pair bracketing t
    var lo = 0
    var hi = ms.size - 1
    // The loop keeps ms[lo].t <= t < ms[hi].t until lo and hi are adjacent.
    while (hi - lo > 1) {
        val mid = (lo + hi) shr 1
        if (ms[mid].t <= t) lo = mid else hi = mid
    }
    val a = ms[lo]
    val b = ms[hi]
    val span = b.t - a.t
    // u is the fraction of the way from a to b; for example, a.t = 1, b.t = 3 and t = 1.5 give u =
    // 0.25. Rotation is interpolated in degrees without wrapping.
    val u = (t - a.t) / (if (span == 0.0 || span.isNaN()) 1.0 else span)
    return SceneMove(
        t = t,
        dx = a.dx + (b.dx - a.dx) * u,
        dy = a.dy + (b.dy - a.dy) * u,
        scale = a.scale + (b.scale - a.scale) * u,
        rotate = a.rotate + (b.rotate - a.rotate) * u,
    )
}

// ─── Coupling: holding a point rigid against frame motion ──────────────────

private fun applyMove(m: SceneMove, p: DoubleArray, w: Double, h: Double): DoubleArray {
    // Scales and rotates p about the frame centre, then shifts it by dx and dy as fractions of
    // width and height.
    val cx = w / 2.0
    val cy = h / 2.0
    val ang = m.rotate * PI / 180.0
    val px = p[0] - cx
    val py = p[1] - cy
    return doubleArrayOf(
        cx + m.scale * (cos(ang) * px - sin(ang) * py) + m.dx * w,
        cy + m.scale * (sin(ang) * px + cos(ang) * py) + m.dy * h,
    )
}

/**
 * Undoes applyMove: it removes the shift, divides out the scale, then rotates by the negative
 * angle.
 */
private fun invertMove(m: SceneMove, p: DoubleArray, w: Double, h: Double): DoubleArray {
    val cx = w / 2.0
    val cy = h / 2.0
    val ang = -m.rotate * PI / 180.0
    val qx = (p[0] - m.dx * w - cx) / m.scale
    val qy = (p[1] - m.dy * h - cy) / m.scale
    return doubleArrayOf(
        cx + cos(ang) * qx - sin(ang) * qy,
        cy + sin(ang) * qx + cos(ang) * qy,
    )
}

/** Where a point p — anchored in the frame at time t0 — must be
 *  drawn at time t so it stays locked to the moving footage. */
fun holdPoint(track: SceneTrack?, p: DoubleArray, t0: Double, t: Double, frame: StageFrame): DoubleArray {
    // Without a track, the same array p is returned.
    if (track == null) return p
    // p is mapped back into unmoved scene coordinates with the anchor-time move, then forward with
    // the move at t.
    val scene = invertMove(moveAt(track, t0), p, frame.width, frame.height)
    return applyMove(moveAt(track, t), scene, frame.width, frame.height)
}

/**
 * Copies the FrameInfo size into a StageFrame and delegates.
 */
fun holdPoint(track: SceneTrack?, p: DoubleArray, t0: Double, t: Double, frame: FrameInfo): DoubleArray =
    holdPoint(track, p, t0, t, StageFrame(frame.width, frame.height))

/** The relative CSS transform that holds content in frame from t0 to t;
 *  empty when there is no noticeable motion. */
fun holdTransform(track: SceneTrack?, t0: Double, t: Double, frame: StageFrame): String {
    if (track == null) return ""
    val ma = moveAt(track, t0)
    val mt = moveAt(track, t)
    // k and r are the scale and rotation relative to the anchor time.
    val k = mt.scale / ma.scale
    val r = mt.rotate - ma.rotate
    // The combined move keeps shapes similar, so its translation is where (0, 0) goes, and its
    // other part is rotation r with scale k.
    val origin = holdPoint(track, doubleArrayOf(0.0, 0.0), t0, t, frame)
    val tx = origin[0]
    val ty = origin[1]
    // Motion is treated as none when scale is within 1e-6 of 1, rotation is under 1e-6 degrees and
    // both shifts are under 0.001 px.
    if (abs(k - 1) < 1e-6 && abs(r) < 1e-6 && abs(tx) < 0.001 && abs(ty) < 0.001) return ""
    return "translate(${toFixed(tx, 2)}px, ${toFixed(ty, 2)}px) rotate(${toFixed(r, 4)}deg) scale(${toFixed(k, 5)})"
}

fun holdTransform(track: SceneTrack?, t0: Double, t: Double, frame: FrameInfo): String =
    holdTransform(track, t0, t, StageFrame(frame.width, frame.height))
