package com.rentaro.render.captions.looks.kit

import com.rentaro.render.captions.looks.dom.jsNumber
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

// The Stage places captions in the scene: a `StageFrame`, a
// `place(box, t0) → block` that pins a caption, an `at(block, t) → view`
// that draws it where the scene now shows it, and `project` for solve tracks.
//
// Modes:
//   mode:'moves' — the caption follows the shot's 2D move track.
//   mode:'area' — the caption corners warp through the homography between the
//     tracked area polygon at the place time and at t; corners behind the
//     warp hide the words.
//   mode:'solve' — place intersects the caption box's centre ray with a
//     matched surface plane, or uses a facing plane at a chosen depth, and
//     caches the plane axes; `at` projects the cached plane into the camera
//     at t as a per-caption homography.
//
// Placements are memoised on the place key. Bad boxes or times and any
// failure degrade to a still view or a plain facing block, never a throw.
internal class StageImpl(
    override val feed: CameraFeed,
    stageFrame: StageFrame,
) : Stage3d {
    private val width = stageFrame.width
    private val height = stageFrame.height
    /**
     * The larger frame side sets the tolerance for nearIdentity.
     */
    private val size = max(width, height)
    private val memo = ConcurrentHashMap<String, StageBlock>()
    private val baseFrame = StageFrame(width, height)

    override val mode: String = feed.use
    override val frame = StageFrame(width, height)

    // Solve-mode state: the picture box the reconstruction's lens maps into,
    // and WORLD-space up.
    private val solve: ReadSolve? = feed.solve
    private val pic: PxBox? = solve?.let { pictureBox(it, stageFrame) }
    /**
     * The first pose's image-up (−y, as frames are y-down) turned into world space; it is used
     * only to tell floors from ceilings.
     */
    private val up: DoubleArray = solve?.let { mulTV3(it.poses[0].r, doubleArrayOf(0.0, -1.0, 0.0)) } ?: doubleArrayOf(0.0, -1.0, 0.0)

    // ── Degrade / moves path ────────────────────────────────────────────

    private fun still(box: PxBox): StageView {
        val corners = cornersOf(box)
        // A still view: identity matrix, scale 1, and NaN for depth.
        return StageView("", "", overlapsFrame(corners, width, height), true, corners,
            boundsOf(corners), 1.0, Double.NaN, IDENTITY3, box, baseFrame, 1.0)
    }

    // The caption follows the move track from its place time to t: corners
    // through holdPoint, CSS from holdTransform, and the frame's affine map.
    private fun atMoves(b: StageBlock, t: Double): StageView {
        val track = feed.track ?: return still(b.box)
        val frame = StageFrame(width, height)
        val css = holdTransform(track, b.t0, t, frame)
        val p00 = holdPoint(track, doubleArrayOf(0.0, 0.0), b.t0, t, frame)
        val pW0 = holdPoint(track, doubleArrayOf(width, 0.0), b.t0, t, frame)
        val p0H = holdPoint(track, doubleArrayOf(0.0, height), b.t0, t, frame)
        // Affine map from how the frame's origin and its right and bottom edges move; a pure shift
        // of (10, 5) gives [1, 0, 10; 0, 1, 5].
        val m = doubleArrayOf(
            (pW0[0] - p00[0]) / width, (p0H[0] - p00[0]) / height, p00[0],
            (pW0[1] - p00[1]) / width, (p0H[1] - p00[1]) / height, p00[1],
            0.0, 0.0, 1.0,
        )
        val corners = cornersOf(b.box).map { holdPoint(track, it, b.t0, t, frame) }
        // The zoom ratio falls back to 1 when the start scale is not positive.
        val s0 = moveAt(track, b.t0).scale
        val s1 = moveAt(track, t).scale
        return StageView(
            css,
            if (css.isNotEmpty()) affineCss(m, b.box.x, b.box.y) else "",
            overlapsFrame(corners, width, height),
            true,
            corners,
            boundsOf(corners),
            if (s0 > 0) s1 / s0 else 1.0,
            Double.NaN,
            if (css.isNotEmpty()) m else IDENTITY3,
            b.box,
            baseFrame,
            1.0,
        )
    }

    // ── Area warp helpers ───────────────────────────────────────────────

    // The polygon at a time, interpolated between the recorded samples; null
    // when the track has no sample. Coordinates come out in frame pixels (the
    // track records normalised fractions).
    private fun areaAt(t: Double): List<DoubleArray>? {
        val samples = feed.area?.samples?.ifEmpty { null } ?: return null
        fun px(corners: List<DoubleArray>) = corners.map { doubleArrayOf(it[0] * width, it[1] * height) }
        // Times outside the samples hold the first or last polygon.
        if (t <= samples[0].t) return px(samples[0].corners)
        if (t >= samples[samples.size - 1].t) return px(samples[samples.size - 1].corners)
        var lo = 0
        var hi = samples.size - 1
        // Keeps samples[lo].t ≤ t < samples[hi].t, so b.t − a.t below is positive even with
        // repeated times; samples must be time-ordered.
        while (hi - lo > 1) {
            val mid = (lo + hi) shr 1
            if (samples[mid].t <= t) lo = mid else hi = mid
        }
        val a = samples[lo]
        val b = samples[hi]
        val f = (t - a.t) / (b.t - a.t)
        // Corners are paired by index, so every sample needs the same corner count.
        return px(a.corners.mapIndexed { i, c ->
            doubleArrayOf(
                c[0] + (b.corners[i][0] - c[0]) * f,
                c[1] + (b.corners[i][1] - c[1]) * f,
            )
        })
    }

    private fun atArea(b: StageBlock, t: Double): StageView {
        val src = areaAt(b.t0); val dst = areaAt(t)
        // With no area track, or a degenerate quad pair, the caption stays still.
        val h = if (src != null && dst != null) quadToQuad(src, dst) else null
        if (h == null) return still(b.box)
        val c = doubleArrayOf(b.box.x + b.box.w / 2.0, b.box.y + b.box.h / 2.0)
        val n = normaliseAt(h, c)
        val pCor = cornersOf(b.box).map { applyH(n, it) }
        val post = pCor.map { it.p }
        val front = pCor.all { it.w > 0 }
        // Only a front-facing caption that overlaps the frame is shown.
        val keep = front && overlapsFrame(post, width, height)
        // A near-identity warp draws as the plain box at its natural size.
        val ident = nearIdentity(n, size)
        val live = ident
        return StageView(
            if (live) "" else homographyCss(n, 0.0, 0.0),
            if (live) "" else homographyCss(n, b.box.x, b.box.y),
            keep,
            front,
            post,
            boundsOf(post),
            scaleAt(n, c),
            Double.NaN,
            if (ident) IDENTITY3 else n,
            b.box,
            baseFrame,
            b.zoom ?: if (live) 1.0 else crispZoom(n, b.box),
        )
    }

    // ── Solve-mode helpers ──────────────────────────────────────────────

    // Camera-frame point → display-px frame (y-down) through the solve lens,
    // with the picture box folded in.
    private fun toFrame(pc: DoubleArray): DoubleArray {
        val k = solve!!.lens
        val pb = pic!!
        // Lens coordinates are picture-box fractions; the box's offset and size turn them into
        // frame px.
        return doubleArrayOf(pb.x + pb.w * (k.fx * (pc[0] / pc[2]) + k.cx),
            pb.y + pb.h * (k.fy * (pc[1] / pc[2]) + k.cy))
    }

    // Frame px → ray in the solve's camera frame (z = 1).
    private fun rayCam(p: DoubleArray): DoubleArray {
        val k = solve!!.lens
        val pb = pic!!
        return doubleArrayOf(((p[0] - pb.x) / pb.w - k.cx) / k.fx,
            ((p[1] - pb.y) / pb.h - k.cy) / k.fy, 1.0)
    }

    // The solve's camera at a caption time (pose + world centre); null
    // without a solve.
    override fun cameraAt(t: Double): StageCamera? = solve?.let { poseAt(it.poses, t) }

    // A surface's declared kind, else a guess: a level face below the camera
    // is a floor, above it a ceiling, anything else a wall.
    private fun surfaceKind(s: ReadSurface, cam: StageCamera): String {
        if (!s.kind.isNullOrEmpty()) return s.kind
        if (abs(v3.dot(s.normal, up)) >= LEVEL_COS) {
            // The mean of the four corners stands for the face's position.
            val cz = v3.mul(s.corners.fold(doubleArrayOf(0.0, 0.0, 0.0)) { a, c -> v3.add(a, c) }, 0.25)
            // A level face whose centre lies against up from the camera is below it, so it is a
            // floor.
            return if (v3.dot(v3.sub(cz, cam.centre), up) < 0) "floor" else "ceiling"
        }
        return "wall"
    }

    // Depth at which the camera ray through a frame point meets the surface
    // plane. Null for near-parallel rays or hits behind the lens.
    private fun hitDepth(s: ReadSurface, cam: StageCamera, p: DoubleArray): Double? {
        val dir = mulTV3(cam.r, rayCam(p))
        val denom = v3.dot(s.normal, dir)
        if (abs(denom) < 1e-12) return null
        // Because the ray has camera z = 1, this ray parameter is also the hit's camera-frame
        // depth.
        val t = v3.dot(s.normal, v3.sub(s.corners[0], cam.centre)) / denom
        // abs(t).isFinite() also rejects NaN.
        return if (t > 0 && abs(t).isFinite()) t else null
    }

    // A surface's corners projected to frame px; null when any corner lies
    // on or behind the lens plane (skip it rather than warp through z ≤ 0).
    private fun projectedSurface(s: ReadSurface, cam: StageCamera): MutableList<DoubleArray>? {
        val out = ArrayList<DoubleArray>(4)
        for (c in s.corners) {
            val pc = mulV3(cam.r, v3.sub(c, cam.centre))
            // Written as !(z > 0) so that a NaN depth is rejected too.
            if (!(pc[2] > 0)) return null
            out.add(toFrame(pc))
        }
        return out
    }

    private class SurfaceHit(val surface: ReadSurface, val depth: Double)

    // Pick the matched surface at frame point `c`: the NEAREST face whose
    // projected outline contains the point and whose plane the ray meets in
    // front of the lens, else the ray-hit surface whose projected outline
    // passes nearest the point. A surface the ray misses is never picked.
    private fun pickSurface(list: List<ReadSurface>, cam: StageCamera, c: DoubleArray): SurfaceHit? {
        var best: SurfaceHit? = null
        for (s in list) {
            val proj = projectedSurface(s, cam)
            if (proj != null && insidePoly(c, proj)) {
                val d = hitDepth(s, cam, c)
                if (d != null && (best == null || d < best.depth)) best = SurfaceHit(s, d)
            }
        }
        if (best != null) return best
        var off: SurfaceHit? = null
        var dist = 0.0
        for (s in list) {
            // Only surfaces the ray actually meets qualify; one whose outline cannot be projected
            // sorts last at infinite distance but can still win alone.
            val d = hitDepth(s, cam, c) ?: continue
            val proj = projectedSurface(s, cam)
            val dd = if (proj != null) distToPoly(c, proj) else Double.POSITIVE_INFINITY
            if (off == null || dd < dist) { off = SurfaceHit(s, d); dist = dd }
        }
        return off
    }

    // The median positive camera-frame z of the solve's points under the
    // caption box, grown by expanding fractions until ≥ 3 points fall inside.
    // Null when the box has no points even at the wide end.
    private fun pointsDepth(cam: StageCamera, box: PxBox): Double? {
        val points = solve!!.points
        // Points are a flat x, y, z list; a median needs at least 3 of them.
        val n = points.size / 3
        if (n < 3) return null
        val px = DoubleArray(n); val py = DoubleArray(n); val pz = DoubleArray(n)
        val r = cam.r; val ct = cam.centre
        for (i in 0 until n) {
            val wx = points[i * 3] - ct[0]; val wy = points[i * 3 + 1] - ct[1]; val wz = points[i * 3 + 2] - ct[2]
            val z = r[6] * wx + r[7] * wy + r[8] * wz
            pz[i] = z
            if (z > 0) {
                val pc = doubleArrayOf(r[0] * wx + r[1] * wy + r[2] * wz,
                    r[3] * wx + r[4] * wy + r[5] * wz, z)
                val f = toFrame(pc)
                px[i] = f[0]; py[i] = f[1]
            }
        }
        val bx = box.x + box.w / 2.0; val by = box.y + box.h / 2.0
        for (g in GROW_STEPS) {
            // Half the grown window, e.g. a 200×50 box at g = 2 searches 400×100 about its centre.
            val hw = box.w * g / 2.0; val hh = box.h * g / 2.0
            val zs = ArrayList<Double>()
            for (i in 0 until n) {
                if (pz[i] > 0 && abs(px[i] - bx) <= hw && abs(py[i] - by) <= hh) zs.add(pz[i])
            }
            if (zs.size >= 3) return median(zs.toDoubleArray())
        }
        return null
    }

    // The caption-plane depth when nothing else qualifies: the median
    // positive depth of the solve's points along the view axis; failing that,
    // the surface corners' median depth, then the station spread × 4, else 1.
    private fun defaultDepth(cam: StageCamera): Double {
        val solve = solve!!
        val pts = solve.points
        val pos = ArrayList<Double>()
        val axis = doubleArrayOf(cam.r[6], cam.r[7], cam.r[8])
        var i = 0
        // A trailing partial triplet is skipped.
        while (i + 2 < pts.size) {
            val d = v3.dot(axis, doubleArrayOf(pts[i] - cam.centre[0], pts[i + 1] - cam.centre[1], pts[i + 2] - cam.centre[2]))
            if (d > 0) pos.add(d)
            i += 3
        }
        if (pos.isNotEmpty()) return median(pos.toDoubleArray())
        for (s in solve.surfaces) {
            for (c in s.corners) {
                val z = mulV3(cam.r, v3.sub(c, cam.centre))[2]
                if (z > 0) pos.add(z)
            }
        }
        if (pos.isNotEmpty()) return median(pos.toDoubleArray())
        val c0 = solve.poses[0].centre
        var spread = 0.0
        for (p in solve.poses) spread = max(spread, v3.len(v3.sub(p.centre, c0)))
        // With poses at most 0.5 apart, the fallback depth is 2.
        return if (spread > 0) spread * 4.0 else 1.0
    }

    // Pins a caption in solve mode: onto a surface named by opts.on (its
    // index, "surface" for any, its id, or its kind) where the box centre's
    // ray meets it, else onto a facing plane at the given, points, surface or
    // default depth.
    private fun placeSolve(box: PxBox, t0: Double, opts: StagePlaceOpts?): StageBlock {
        val solve = solve!!
        val cam = poseAt(solve.poses, t0)
        val k = solve.lens
        val pb = pic!!
        val bc = doubleArrayOf(box.x + box.w / 2.0, box.y + box.h / 2.0)
        val on = opts?.on
        // A named surface first.
        if (on != null && on != "facing" && solve.surfaces.isNotEmpty()) {
            val list = when {
                // Compared as doubles so that an integer and a fractional index of equal value
                // match.
                on is Number -> solve.surfaces.filter { it.index.toDouble() == on.toDouble() }
                on == "surface" -> solve.surfaces
                else -> solve.surfaces.filter { it.id != null && it.id == on }
                    .ifEmpty { solve.surfaces.filter { surfaceKind(it, cam) == on } }
            }
            val hit = if (list.isNotEmpty()) pickSurface(list, cam, bc) else null
            if (hit != null) {
                val s = hit.surface
                val pw = v3.add(cam.centre, v3.mul(mulTV3(cam.r, rayCam(bc)), hit.depth))
                val uu = v3.unit(v3.sub(s.corners[1], s.corners[0]))
                val vRaw = v3.sub(s.corners[3], s.corners[0])
                // v is made orthogonal to u, so the caption is not sheared on a skewed surface.
                val vv = v3.unit(v3.sub(vRaw, v3.mul(uu, v3.dot(vRaw, uu))))
                // u/v carry one frame pixel's size on the wall at the hit
                // depth; o is the wall point that maps to frame px (0, 0).
                val su = hit.depth / (k.fx * pb.w)
                val u = v3.mul(uu, su); val v = v3.mul(vv, su)
                // Shifting back from the hit point by the box centre's pixel offset makes o + u·x
                // + v·y land on the hit point at the box centre, so box pixels map straight onto
                // the surface.
                val o = v3.sub(v3.sub(pw, v3.mul(u, bc[0])), v3.mul(v, bc[1]))
                return StageBlock(box, t0, "solve", "surface", s.index, "surface", hit.depth, o, u, v)
            }
        }
        // The facing plane: explicit depth → cloud depth → matched-plane off-ray
        // depth → the default; one world anchor, u/v derived from the lens there.
        val explicit = opts?.depth?.takeIf { it.isFinite() && it > 0 }
        val source: String
        var d: Double
        if (explicit != null) { d = explicit; source = "given" }
        else {
            val pts = pointsDepth(cam, box)
            if (pts != null) { d = pts; source = "points" }
            else {
                val off = if (solve.surfaces.isNotEmpty()) pickSurface(solve.surfaces, cam, bc) else null
                if (off != null) { d = off.depth; source = "surface" }
                else { d = defaultDepth(cam); source = "default" }
            }
        }
        // The camera-frame point seen at frame px (0, 0) at depth d, as rayCam would give it,
        // scaled by d; with the per-pixel steps nu and nh, the facing plane reproduces the box
        // exactly at the place time.
        val nv = doubleArrayOf((-pb.x / pb.w - k.cx) / k.fx * d, (-pb.y / pb.h - k.cy) / k.fy * d, d)
        val nu = doubleArrayOf(d / (pb.w * k.fx), 0.0, 0.0)
        val nh = doubleArrayOf(0.0, d / (pb.h * k.fy), 0.0)
        val o = v3.add(cam.centre, mulTV3(cam.r, nv))
        val u = mulTV3(cam.r, nu)
        val v = mulTV3(cam.r, nh)
        return StageBlock(box, t0, "solve", "facing", null, source, d, o, u, v)
    }

    // Projects the block's cached plane (o, u, v) through the camera at t into
    // a homography on the caption box.
    private fun atSolve(b: StageBlock, t: Double): StageView {
        val o = b.o; val u = b.u; val v = b.v
        if (o == null || u == null || v == null) return still(b.box)
        val solve = solve!!
        val cam = poseAt(solve.poses, t)
        val k = solve.lens
        val pb = pic!!
        val R = cam.r
        val ur = mulV3(R, u); val vr = mulV3(R, v); val orr = mulV3(R, v3.sub(o, cam.centre))
        // The plane's axes and origin in the camera frame (columns u, v, o).
        val mf: DoubleArray = doubleArrayOf(
            ur[0], vr[0], orr[0],
            ur[1], vr[1], orr[1],
            ur[2], vr[2], orr[2],
        )
        // Lens-to-pixels times the plane's columns maps box px (x, y, 1) to homogeneous frame px;
        // for a facing plane at its own place time, this is d times the identity.
        val M = mul3(doubleArrayOf(
            pb.w * k.fx, 0.0, pb.w * k.cx + pb.x,
            0.0, pb.h * k.fy, pb.h * k.cy + pb.y,
            0.0, 0.0, 1.0,
        ), mf)
        val bc = doubleArrayOf(b.box.x + b.box.w / 2.0, b.box.y + b.box.h / 2.0)
        // The bottom row's value at the caption centre is that point's depth
        // (> 0 while the centre stands in front of the lens); it gates the
        // scale below.
        val bdet = M[6] * bc[0] + M[7] * bc[1] + M[8]
        val n = normaliseAt(M, bc)
        // Corners nearer than 1% of the placement depth count as behind the lens, which keeps the
        // warp away from the z = 0 blow-up; without a depth the floor is 0.01.
        val dMin = (b.depth ?: 1.0) * 0.01
        val mapped = cornersOf(b.box).map { c ->
            val camZ = mf[6] * c[0] + mf[7] * c[1] + mf[8]
            val pw = applyH(n, c)
            Mapped(pw.p, pw.w, camZ)
        }
        val front = mapped.all { it.camZ > dMin }
        val post = mapped.map { it.point }
        // A near-identity warp draws as the plain box.
        val ident = nearIdentity(n, size)
        val live = ident
        val keep = front && overlapsFrame(post, width, height)
        return StageView(
            if (live) "" else homographyCss(n, 0.0, 0.0),
            if (live) "" else homographyCss(n, b.box.x, b.box.y),
            keep,
            front,
            post,
            boundsOf(post),
            if (bdet > 0) scaleAt(n, bc) else 0.0,
            bdet,
            if (ident) IDENTITY3 else n,
            b.box,
            baseFrame,
            // Near identity keeps the natural size; otherwise the warp's crisp zoom.
            b.zoom ?: if (live) 1.0 else crispZoom(n, b.box),
        )
    }

    private class Mapped(val point: DoubleArray, val weight: Double, val camZ: Double)

    // The crop zoom a caption needs over its life: the largest warped peak
    // among front-facing views sampled 15 times per second up to `until`
    // (at most 2000 steps).
    private fun lifeZoom(b: StageBlock, until: Double): Double {
        val life = until - b.t0
        /**
         * Fifteen samples per second, capped at 2000; a 4 s life gives n = 60 and 61 views, both
         * ends included.
         */
        val n = min(2000.0, ceil(life * 15.0)).toInt()
        var peak = 0.0
        for (i in 0..n) {
            val v = b.t0 + life * i / maxOf(1, n)
            val view = if (b.mode == "area") atArea(b, v) else atSolve(b, v)
            if (view.front) peak = max(peak, warpedPeak(view.matrix, b.box))
        }
        return zoomFor(peak)
    }

    private fun goodBox(box: PxBox): Boolean =
        abs(box.x).isFinite() && abs(box.y).isFinite() && abs(box.w).isFinite() &&
            abs(box.h).isFinite() && box.w >= 0 && box.h >= 0

    private fun keyText(v: Any?): String = when (v) {
        null -> ""
        is Number -> jsNumber(v.toDouble())
        else -> v.toString()
    }

    override fun place(box: PxBox, t0: Double, opts: StagePlaceOpts?): StageBlock {
        // Non-finite boxes or times fall back to a zero box or t0 = 0, and a
        // failing placement to a plain facing block: never a throw.
        val b = if (goodBox(box)) PxBox(box.x, box.y, box.w, box.h) else PxBox(0.0, 0.0, 0.0, 0.0)
        val time = if (abs(t0).isFinite()) t0 else 0.0
        // Moves blocks need no plane or zoom and are never memoised.
        if (feed.use == "moves") return StageBlock(b, time, feed.use, "facing")
        val until = opts?.until?.takeIf { it.isFinite() && it > time }
        // The key holds every input that changes the result; numbers go through jsNumber, so 2 and
        // 2.0 give the same key.
        val key = "${b.x},${b.y},${b.w},${b.h}|$time|${keyText(opts?.on)}|" +
            "${keyText(opts?.depth)}|${keyText(until)}"
        memo[key]?.let { return it }
        val block = try {
            val base = if (feed.use == "solve") placeSolve(b, time, opts) else StageBlock(b, time, "area", "facing")
            // A stored life zoom wins over the per-frame crisp zoom in at(), so the crop stays
            // fixed over the caption's life.
            if (until != null) base.copy(zoom = lifeZoom(base, until)) else base
        } catch (_: Exception) {
            // This block carries no plane, so in solve mode atSolve draws it as the still box.
            StageBlock(b, time, feed.use, "facing")
        }
        // The memo is bounded by dropping every entry at 256, not by evicting one; a cleared key
        // is recomputed on its next place.
        if (memo.size >= 256) memo.clear()
        memo[key] = block
        return block
    }

    // The caption's view at time t by the block's mode; bad input or any
    // failure draws the still box.
    override fun at(block: StageBlock, t: Double): StageView = try {
        if (goodBox(block.box) && abs(t).isFinite()) when {
            block.mode == "moves" -> atMoves(block, t)
            block.mode == "area" -> atArea(block, t)
            // A solve block on a stage without a solve draws still.
            block.mode == "solve" && solve != null -> atSolve(block, t)
            else -> still(block.box)
        } else still(block.box)
    } catch (_: Exception) {
        still(block.box)
    }

    // World point → display-px frame + camera depth through the solve; null
    // without a solve or when the point is on or behind the lens plane.
    override fun project(p: DoubleArray, t: Double): ProjectResult? {
        val solve = solve ?: return null
        val cam = poseAt(solve.poses, t)
        val pc = mulV3(cam.r, v3.sub(p, cam.centre))
        if (!(pc[2] > 0)) return null
        val f = toFrame(pc)
        return ProjectResult(f[0], f[1], pc[2])
    }
}
