package com.rentaro.render.captions.looks.kit

import com.rentaro.render.captions.looks.contract.DrawInput
import com.rentaro.render.captions.looks.contract.FrameInfo
import com.rentaro.render.captions.looks.contract.NBox
import com.rentaro.render.captions.looks.dom.css
import com.rentaro.render.captions.looks.dom.jsNumber
import com.rentaro.render.captions.looks.dom.plus
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sign

// The captions 3D stage: camera-pose interpolation, quad/frame geometry and the CSS a held look is drawn with.

private const val CRISP_MAX = 4.0
private const val CRISP_RATIO = 2.0
private const val CRISP_STEP = 0.5
private const val DEFAULT_DEPTH_PER_TRAVEL = 4.0
private const val FLAT_W = 1e-4
private const val LIFE_RATE = 15.0
private const val MIN_POINTS = 3
private const val NEAR_FRACTION = 0.01
private const val PLACE_MEMO = 256

@JvmField
internal val GROW_STEPS = doubleArrayOf(1.0, 1.5, 2.5)

// cos(35°): uprightness floor.
@JvmField
internal val LEVEL_COS = cos(PI / 180 * 35.0)

// Quaternion steps closer than 10° are blended with the cubic; wider ones fall back to slerp.
private val CUBIC_MAX_STEP_COS = cos(PI / 180 * 10.0)

// Per-camera cache of built stages, keyed by frame size and video box.
private val STAGES = WeakIdentityMemo<HashMap<String, Any>>(16)

// Marks a cached "no stage" result for a camera/frame key.
private val NO_STAGE = Any()

/** Camera at [t]: Hermite-interpolated centre between the bracketing poses, with a cubic or slerp rotation blend. */
internal fun poseAt(poses: List<ReadPose>, t: Double): StageCamera {
    if (t <= poses[0].t) return StageCamera(t, poses[0].centre, poses[0].r)
    val last = poses[poses.size - 1]
    if (t >= last.t) return StageCamera(t, last.centre, last.r)
    var hi = poses.size - 1
    var lo = 0
    // Binary search keeps poses[lo].t <= t < poses[hi].t, so poses must be sorted by t. An empty
    // list throws on poses[0] above.
    while (hi - lo > 1) {
        val mid = (lo + hi) shr 1
        if (poses[mid].t <= t) lo = mid else hi = mid
    }
    val p0 = poses[lo]
    val p1 = poses[hi]
    val u = (t - p0.t) / (p1.t - p0.t)
    // Exact end poses are returned when rounding or unsorted times push u outside (0, 1).
    if (u <= 0.0) return StageCamera(t, p0.centre, p0.r)
    if (u >= 1.0) return StageCamera(t, p1.centre, p1.r)
    val before = poses.getOrNull(lo - 1)
    val after = poses.getOrNull(hi + 1)
    val span = p1.t - p0.t
    // Hermite basis functions. At u = 0.5 they are h00 = 0.5, h10 = 0.125, h01 = 0.5 and h11 =
    // -0.125.
    val h00 = u.pow(3.0) * 2.0 - u.pow(2.0) * 3.0 + 1.0
    val h10 = u.pow(3.0) - u.pow(2.0) * 2.0 + u
    val h01 = -2.0 * u.pow(3.0) + u.pow(2.0) * 3.0
    val h11 = u.pow(3.0) - u.pow(2.0)

    // Central difference where both neighbours exist, one-sided otherwise.
    fun slope(prev: DoubleArray?, prevT: Double, cur: DoubleArray, curT: Double, next: DoubleArray?, nextT: Double, i: Int): Double {
        if (prev != null && next != null) return (next[i] - prev[i]) / (nextT - prevT)
        if (next != null) return (next[i] - cur[i]) / (nextT - curT)
        if (prev != null) return (cur[i] - prev[i]) / (curT - prevT)
        return 0.0
    }

    fun herm(a: DoubleArray, b: DoubleArray, pa: DoubleArray?, pb: DoubleArray?, i: Int): Double {
        val m0 = slope(pa, before?.t ?: 0.0, a, p0.t, b, p1.t, i)
        val m1 = slope(a, p0.t, b, p1.t, pb, after?.t ?: 0.0, i)
        // Slopes are per unit of t, so they are scaled by span to match the 0..1 parameter u.
        return a[i] * h00 + h10 * span * m0 + b[i] * h01 + h11 * span * m1
    }

    val centre = DoubleArray(3) { i -> herm(p0.centre, p1.centre, before?.centre, after?.centre, i) }
    val q0 = p0.q
    val q1 = alignedTo(q0, p1.q)
    var cubic: DoubleArray? = null
    // q and -q are the same rotation, so the absolute dot product is used. Only steps under 10°
    // take the component-wise Hermite, renormalised to a unit quaternion.
    if (abs(q0[0] * q1[0] + q0[1] * q1[1] + q0[2] * q1[2] + q0[3] * q1[3]) >= CUBIC_MAX_STEP_COS) {
        val qb = before?.q?.let { alignedTo(q0, it) }
        val qa = after?.q?.let { alignedTo(q1, it) }
        cubic = quatUnit(DoubleArray(4) { i -> herm(q0, q1, qb, qa, i) })
    }
    val q = cubic ?: slerp(q0, q1, u)
    return StageCamera(t, centre, quatToMat(q))
}

// [q] with its sign chosen to lie in the same hemisphere as [ref].
private fun alignedTo(ref: DoubleArray, q: DoubleArray): DoubleArray =
    if (ref[0] * q[0] + ref[1] * q[1] + ref[2] * q[2] + ref[3] * q[3] < 0.0) DoubleArray(4) { -q[it] } else q

internal fun pictureBox(solve: ReadSolve, frame: StageFrame): PxBox {
    // The picture falls back to the video box, then to the whole frame. For example, x = 0.1 on a
    // 1920-wide frame gives 192 px.
    val picture = solve.picture ?: frame.video ?: NBox(0.0, 0.0, 1.0, 1.0)
    return PxBox(picture.x * frame.width, picture.y * frame.height, picture.w * frame.width, picture.h * frame.height)
}

/**
 * Corners run in cyclic order, because overlapsFrame walks edges as i → i+1.
 */
internal fun cornersOf(b: PxBox): List<DoubleArray> = listOf(
    doubleArrayOf(b.x, b.y),
    doubleArrayOf(b.x + b.w, b.y),
    doubleArrayOf(b.x + b.w, b.y + b.h),
    doubleArrayOf(b.x, b.y + b.h),
)

internal fun boundsOf(q: List<DoubleArray>): PxBox {
    var maxX = Double.NEGATIVE_INFINITY
    var minX = Double.POSITIVE_INFINITY
    var minY = Double.POSITIVE_INFINITY
    var maxY = Double.NEGATIVE_INFINITY
    for (p in q) {
        val x = p[0]
        val y = p[1]
        if (x < minX) minX = x
        if (x > maxX) maxX = x
        if (y < minY) minY = y
        if (y > maxY) maxY = y
    }
    return PxBox(minX, minY, maxX - minX, maxY - minY)
}

/** Whether quad [q] covers any part of a [w]×[h] frame: a corner inside either shape, or crossing edges. */
internal fun overlapsFrame(q: List<DoubleArray>, w: Double, h: Double): Boolean {
    // A quad with any non-finite corner never counts as overlapping.
    if (!q.all { it[0].isFinite() && it[1].isFinite() }) return false
    val box = boundsOf(q)
    if (box.x > w || box.y > h || box.x + box.w < 0.0 || box.y + box.h < 0.0) return false
    if (q.any { it[0] >= 0.0 && it[0] <= w && it[1] >= 0.0 && it[1] <= h }) return true
    val frameQuad = listOf(
        doubleArrayOf(0.0, 0.0),
        doubleArrayOf(w, 0.0),
        doubleArrayOf(w, h),
        doubleArrayOf(0.0, h),
    )
    // Catches a quad that fully encloses the frame, where no quad corner lies inside it.
    if (frameQuad.any { insidePoly(it, q) }) return true
    for (i in 0 until 4) {
        val a = q[i]
        val b = q[(i + 1) % 4]
        for (j in 0 until 4) {
            if (segmentsCross(a, b, frameQuad[j], frameQuad[(j + 1) % 4])) return true
        }
    }
    return false
}

private fun segmentsCross(a: DoubleArray, b: DoubleArray, c: DoubleArray, d: DoubleArray): Boolean {
    // Orientation of r relative to the line p→q.
    fun o(p: DoubleArray, q: DoubleArray, r: DoubleArray): Double =
        sign((q[0] - p[0]) * (r[1] - p[1]) - (q[1] - p[1]) * (r[0] - p[0]))
    return o(a, b, c) != o(a, b, d) && o(c, d, a) != o(c, d, b)
}

internal fun median(xs: DoubleArray): Double {
    val sorted = xs.copyOf()
    sorted.sort()
    // An empty array throws here, because sorted[-1] is read.
    val mid = sorted.size shr 1
    if (sorted.size % 2 != 0) return sorted[mid]
    return (sorted[mid - 1] + sorted[mid]) / 2.0
}

// Max/min that propagate NaN like JavaScript's Math.max/Math.min.
private fun jsMax(xs: DoubleArray): Double {
    // An empty array gives -∞, and jsMin gives +∞.
    var m = Double.NEGATIVE_INFINITY
    for (x in xs) m = max(m, x)
    return m
}

private fun jsMin(xs: DoubleArray): Double {
    var m = Double.POSITIVE_INFINITY
    for (x in xs) m = min(m, x)
    return m
}

/** Largest local scale the homography [h] applies across [box] (corners and centre); 0 when it is affine or nearly flat. */
internal fun warpedPeak(h: DoubleArray, box: PxBox): Double {
    // Without a perspective row the warp scales evenly, so no extra resolution is needed.
    if (h[6] == 0.0 && h[7] == 0.0) return 0.0
    val pts = listOf(
        doubleArrayOf(box.x, box.y),
        doubleArrayOf(box.x + box.w, box.y),
        doubleArrayOf(box.x + box.w, box.y + box.h),
        doubleArrayOf(box.x, box.y + box.h),
        doubleArrayOf(box.x + box.w / 2.0, box.y + box.h / 2.0),
    )
    val ws = DoubleArray(pts.size) { i -> h[6] * pts[i][0] + h[7] * pts[i][1] + h[8] }
    // A point at or behind w = 0 makes the warp unusable here. NaN also fails the > 0 test.
    if (!ws.all { it > 0.0 }) return 0.0
    // Nearly equal w values mean the perspective is negligible. For example, ws 1.0 and 1.00005
    // give a ratio of 1.00005, which is below 1e-4 over 1.
    if (jsMax(ws) / jsMin(ws) - 1.0 < FLAT_W) return 0.0
    val scales = DoubleArray(pts.size) { i -> scaleAt(h, pts[i]) }
    val peak = jsMax(scales)
    return if (peak.isFinite()) peak else 0.0
}

internal fun zoomFor(peak: Double): Double =
    if (peak > 0.0) min(CRISP_MAX, max(1.0, ceil(peak * CRISP_RATIO / CRISP_STEP) * CRISP_STEP)) else 1.0

internal fun crispZoom(h: DoubleArray, box: PxBox): Double = zoomFor(warpedPeak(h, box))

/** Styles for a held layer: the outer box plus its transform, and an inner zoomed box when the warp needs extra resolution. */
fun heldStyles(view: StageView?, `as`: String, frame: StageFrame, lite: Boolean? = null, box: PxBox? = null): HeldStylesResult {
    val rect = view?.box ?: box ?: PxBox(0.0, 0.0, frame.width, frame.height)
    val isFrame = `as` == "frame"
    val base = if (isFrame) {
        css("position" to "absolute", "left" to 0.0, "top" to 0.0, "width" to frame.width, "height" to frame.height)
    } else {
        css("position" to "absolute", "left" to rect.x, "top" to rect.y, "width" to rect.w, "height" to rect.h)
    }
    val transform = if (isFrame) view?.transform else view?.blockTransform
    if (view == null) return HeldStylesResult(base, null)
    val zoom = if (lite == true) 1.0 else view.zoom
    // The negated test also treats a NaN zoom as no zoom.
    if (!(zoom > 1.0)) {
        if (!transform.isNullOrEmpty()) {
            return HeldStylesResult(base + css("transform" to transform, "transformOrigin" to "0 0"), null)
        }
        return HeldStylesResult(base, null)
    }
    val ox = if (isFrame) 0.0 else rect.x
    val oy = if (isFrame) 0.0 else rect.y
    // The transform origin is the box's top-left, so the page-space matrix is re-expressed in
    // box-local coordinates as T(-o)·M·T(o).
    val local = mul3(translate3(-ox, -oy), mul3(view.matrix, translate3(ox, oy)))
    // The inner box is drawn `zoom` times larger, so the outer transform undoes that scale.
    val inv = 1.0 / zoom
    val m = mul3(local, doubleArrayOf(inv, 0.0, 0.0, 0.0, inv, 0.0, 0.0, 0.0, 1.0))
    val w = if (isFrame) frame.width else rect.w
    val h = if (isFrame) frame.height else rect.h
    return HeldStylesResult(
        base + css("transform" to homographyCss(m), "transformOrigin" to "0 0"),
        css("position" to "absolute", "left" to 0.0, "top" to 0.0, "width" to w, "height" to h, "zoom" to zoom),
    )
}

fun heldStyles(view: StageView?, `as`: String, frame: FrameInfo, lite: Boolean? = null, box: PxBox? = null): HeldStylesResult =
    heldStyles(view, `as`, StageFrame(frame.width, frame.height), lite, box)

/** [view] moved by ([dx], [dy]) pixels; non-finite or zero shifts return it unchanged. */
fun shiftView(view: StageView, dx: Double, dy: Double): StageView {
    if (!dx.isFinite() || !dy.isFinite()) return view
    if (dx == 0.0 && dy == 0.0) return view
    // The translation is applied after the existing warp, so the shift is in screen pixels.
    val m = mul3(translate3(dx, dy), view.matrix)
    val corners = view.corners.map { doubleArrayOf(it[0] + dx, it[1] + dy) }
    val affine = m[6] == 0.0 && m[7] == 0.0
    fun cssOf(x: Double, y: Double): String = if (affine) affineCss(m, x, y) else homographyCss(m, x, y)
    val bounds = boundsOf(corners)
    return view.copy(
        transform = cssOf(0.0, 0.0),
        blockTransform = cssOf(view.box.x, view.box.y),
        corners = corners,
        box = bounds,
        matrix = m,
        zoom = if (affine) 1.0 else crispZoom(m, view.box),
    )
}

/** Shift that brings [bounds] inside [rect], centring it on any axis where it is larger. */
fun insideShift(bounds: PxBox, rect: PxBox): InsideShiftResult {
    fun axis(pos: Double, size: Double, lo: Double, span: Double): Double {
        // Example: size 120, span 100, lo 0 and pos 30 give -40, which puts the box at -10 so it
        // overhangs 10 on each side.
        if (size > span) return lo + (span - size) / 2.0 - pos
        if (pos < lo) return lo - pos
        val end = pos + size
        val limit = lo + span
        if (end > limit) return limit - end
        return 0.0
    }
    return InsideShiftResult(axis(bounds.x, bounds.w, rect.x, rect.w), axis(bounds.y, bounds.h, rect.y, rect.h))
}

/** The stage for [camera] at [frame], built once per camera and frame layout; null when the camera can't be read. */
fun stage3dFor(camera: Any?, frame: StageFrame?): Stage3d? {
    try {
        // The negated comparisons also reject NaN sizes.
        if (camera == null || !CamJs.obj(camera) || frame == null || !(frame.width > 0.0) || !(frame.height > 0.0)) return null
        val video = frame.video
        val key = jsNumber(frame.width) + "x" + jsNumber(frame.height) + "|" +
            (if (video != null) listOf(video.x, video.y, video.w, video.h).joinToString(",") { jsNumber(it) } else "")
        val byFrame = STAGES.getOrPut(camera) { HashMap() }
        // Checking and inserting under the per-camera lock means concurrent callers build a key
        // only once.
        synchronized(byFrame) {
            if (!byFrame.containsKey(key)) {
                val feed = readCamera(camera)
                val stage: Stage3d? = if (feed != null) StageImpl(feed, frame) else null
                // Past 8 layouts the whole map is dropped rather than one entry evicted.
                if (byFrame.size > 8) byFrame.clear()
                // The sentinel caches an unreadable camera so it is not re-read. The `as? Stage3d`
                // below turns it back into null.
                byFrame[key] = stage ?: NO_STAGE
                return stage
            }
            return byFrame[key] as? Stage3d
        }
    } catch (e: Exception) {
        return null
    }
}

fun stage3dFor(camera: Any?, frame: FrameInfo?): Stage3d? =
    stage3dFor(camera, frame?.let { StageFrame(it.width, it.height, it.video) })

fun stage3dOf(input: DrawInput?): Stage3d? =
    if (input != null) stage3dFor(input.camera, input.frame) else null
