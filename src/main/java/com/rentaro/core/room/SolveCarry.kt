package com.rentaro.core.room

import com.rentaro.core.model.RoomSurface
import kotlin.math.sqrt

/**
 * On-device carry of a detected quad onto a solved shot: the quad's pixel corners
 * are cast as rays from the solved pose nearest the detection time, intersected with
 * a plane fitted to the shot's sparse points, and reprojected into every solved pose.
 *
 * Pure functions with a fixed evaluation order; degenerate cases return null
 * instead of throwing.
 */
object SolveCarry {

    /** Camera intrinsics fx, fy, cx, cy in pixels. */
    class Lens(val fx: Double, val fy: Double, val cx: Double, val cy: Double)

    /** One solved pose: camera centre C (world) + row-major 3x3 world->camera rotation R (9-flat). */
    class Pose(val t: Double, val centre: DoubleArray, val r: DoubleArray)

    /** A solved shot: lens intrinsics, solved poses and sparse world points. */
    class Shot(val lens: Lens, val poses: List<Pose>, val points: List<DoubleArray>)

    /** q = (qx,qy,qz,qw), normalised defensively; exactly I3 at identity. */
    fun rotation(q: List<Double>): DoubleArray {          // 9-flat row-major
        /**
         * A zero-length quaternion falls back to n = 1, so all-zero input yields the identity
         * instead of NaN.
         */
        val n = sqrt(q.sumOf { it * it })
            .let { if (it > 0) it else null } ?: 1.0
        val x = q[0] / n
        val y = q[1] / n
        val z = q[2] / n
        val w = q[3] / n
        return doubleArrayOf(
            1 - 2 * (y * y + z * z), 2 * (x * y - z * w), 2 * (x * z + y * w),
            2 * (x * y + z * w), 1 - 2 * (x * x + z * z), 2 * (y * z - x * w),
            2 * (x * z - y * w), 2 * (y * z + x * w), 1 - 2 * (x * x + y * y))
    }

    /** R (p - C): world point -> camera frame (+z forward; rows = camera axes). */
    fun toCamera(pose: Pose, p: DoubleArray): DoubleArray {
        val v0 = p[0] - pose.centre[0]; val v1 = p[1] - pose.centre[1]; val v2 = p[2] - pose.centre[2]
        val r = pose.r
        return doubleArrayOf(
            r[0] * v0 + r[1] * v1 + r[2] * v2, r[3] * v0 + r[4] * v1 + r[5] * v2, r[6] * v0 + r[7] * v1 + r[8] * v2)
    }

    fun project(lens: Lens, pose: Pose, p: DoubleArray): DoubleArray? {   // world pt -> [u,v] or null
        val c = toCamera(pose, p)
        // The 1e-9 floor also keeps the division by depth finite.
        if (c[2] <= 1e-9) return null               // behind / on the camera plane
        return doubleArrayOf(lens.fx * c[0] / c[2] + lens.cx, lens.fy * c[1] / c[2] + lens.cy)
    }

    /** World-frame ray direction from the pose centre through pixel (u,v). */
    private fun ray(lens: Lens, pose: Pose, u: Double, v: Double): DoubleArray {
        val xn = (u - lens.cx) / lens.fx; val yn = (v - lens.cy) / lens.fy
        // The direction is not normalised: its camera-frame z is 1, so the ray parameter used in
        // carry equals the hit point's camera depth.
        val r = pose.r    // camera->world: d = R^T @ [xn, yn, 1]
        return doubleArrayOf(r[0] * xn + r[3] * yn + r[6], r[1] * xn + r[4] * yn + r[7], r[2] * xn + r[5] * yn + r[8])
    }

    /** The solved pose nearest timestamp [t], or null when there are no poses or [t]
     *  lies more than 0.25 outside the first..last pose times. */
    private fun poseAt(shot: Shot, t: Double): Pose? {
        if (shot.poses.isEmpty()) return null
        // The first and last poses are taken as the time bounds, so poses are expected in
        // ascending t.
        if (t < shot.poses.first().t - 0.25 || t > shot.poses.last().t + 0.25) return null
        // On a tie, minByOrNull keeps the earlier pose in list order.
        return shot.poses.minByOrNull { Math.abs(it.t - t) }
    }

    /** Point-in-quadrilateral by ray casting (even-odd rule), fixed-order float math. */
    private fun inside(px: Double, py: Double, c: List<Double>): Boolean {
        var inside = false
        var j = 3
        for (i in 0 until 4) {
            val xi = c[i * 2]; val yi = c[i * 2 + 1]
            val xj = c[j * 2]; val yj = c[j * 2 + 1]
            // The half-open test skips horizontal edges, so yj - yi is never zero in the crossing
            // formula below.
            if ((yi > py) != (yj > py)) {
                val xcross = (xj - xi) * (py - yi) / (yj - yi) + xi
                if (px < xcross) inside = !inside
            }
            j = i
        }
        return inside
    }

    /** Robust plane fit: least-squares fit, then with 6 or more points ONE inlier pass
     *  (residual at or below the 80th percentile) and a refit of the inliers. */
    fun plane(pts: List<DoubleArray>): Pair<DoubleArray, Double>? {
        if (pts.size < 3) return null
        val (n, d) = fitPlane(pts) ?: return null
        if (pts.size >= 6) {
            val resid = pts.map { Math.abs(n[0] * it[0] + n[1] * it[1] + n[2] * it[2] - d) }
            // Index size*4/5 is always below size once there are 6 or more points. For example, 10
            // points cut at sorted index 8, which keeps at least 9 points, and more on ties.
            val cut = resid.sorted()[(resid.size * 4) / 5]
            val inliers = pts.filterIndexed { i, _ -> resid[i] <= cut }
            // If the refit is degenerate, the first fit is kept.
            if (inliers.size >= 3) fitPlane(inliers)?.let { return it }
        }
        return n to d
    }

    /** Least-squares plane [n (unit 3), d] with n·p = d, via the 3x3 covariance's
     *  smallest eigenvector. */
    private fun fitPlane(pts: List<DoubleArray>): Pair<DoubleArray, Double>? {
        val c = DoubleArray(3)
        for (j in 0..2) c[j] = pts.sumOf { it[j] } / pts.size
        val cov = DoubleArray(9)
        for (p in pts) {
            val v = DoubleArray(3) { p[it] - c[it] }
            // The scatter matrix is not divided by the count, because scaling does not change the
            // eigenvectors.
            for (i in 0..2) for (j in 0..2) cov[i * 3 + j] += v[i] * v[j]
        }
        val n = smallestEigenvector(cov) ?: return null
        return n to (n[0] * c[0] + n[1] * c[1] + n[2] * c[2])
    }

    /** Jacobi rotations (largest off-diagonal pivot, 50 iterations) on a symmetric 3x3:
     *  return the unit eigenvector of the smallest eigenvalue, or null if degenerate. */
    private fun smallestEigenvector(a0: DoubleArray): DoubleArray? {
        val a = a0.copyOf(); val v = doubleArrayOf(1.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 1.0)
        repeat(50) {
            // Only the upper-triangle entries (0,1), (0,2) and (1,2) are scanned, since the matrix
            // stays symmetric.
            var p = 0; var q = 1; var big = Math.abs(a[1])
            if (Math.abs(a[2]) > big) { big = Math.abs(a[2]); q = 2 }
            if (Math.abs(a[5]) > big) { big = Math.abs(a[5]); p = 1; q = 2 }
            // This only skips the current iteration. Once converged, the remaining iterations each
            // exit here.
            if (big < 1e-15) return@repeat
            // The pivot is at least 1e-15 here, so the division is defined.
            val theta = (a[q * 3 + q] - a[p * 3 + p]) / (2 * a[p * 3 + q])
            val sign = if (theta >= 0) 1.0 else -1.0
            // This is the smaller-magnitude root of t² + 2θt - 1 = 0, so |t| <= 1, which keeps the
            // rotation numerically stable.
            val t = sign / (Math.abs(theta) + sqrt(theta * theta + 1))
            val cc = 1 / sqrt(t * t + 1); val s = t * cc
            for (k in 0..2) {                       // cols p,q of A
                val apk = a[k * 3 + p]; val aqk = a[k * 3 + q]
                a[k * 3 + p] = cc * apk - s * aqk; a[k * 3 + q] = s * apk + cc * aqk
            }
            for (k in 0..2) {                       // rows p,q of A
                val akp = a[p * 3 + k]; val akq = a[q * 3 + k]
                a[p * 3 + k] = cc * akp - s * akq; a[q * 3 + k] = s * akp + cc * akq
            }
            for (k in 0..2) {                       // accumulate into V
                val vkp = v[k * 3 + p]; val vkq = v[k * 3 + q]
                v[k * 3 + p] = cc * vkp - s * vkq; v[k * 3 + q] = s * vkp + cc * vkq
            }
        }
        // smallest eigenvalue -> its eigenvector (column)
        var idx = 0
        var best = a[0]
        // After the sweeps the diagonal holds the eigenvalues, and column k of V is the
        // eigenvector for a[k][k].
        for (k in 1..2) if (a[k * 3 + k] < best) { best = a[k * 3 + k]; idx = k }
        val raw = doubleArrayOf(v[idx], v[idx + 3], v[idx + 6])
        val norm = sqrt(raw[0] * raw[0] + raw[1] * raw[1] + raw[2] * raw[2])
        if (norm < 1e-12) return null
        return DoubleArray(3) { raw[it] / norm }
    }

    /**
     * Rounds to 6 decimals, half up, e.g. 640.1234567 becomes 640.123457.
     */
    private fun round6(v: Double): Double = Math.round(v * 1e6) / 1e6

    /**
     * Carries one quad detected at time [t] (4 pixel corners, [u0,v0,u1,v1,u2,v2,u3,v3])
     * into a [RoomSurface] with source "solve", holding per solved pose the list
     * [t,u0,v0,u1,v1,u2,v2,u3,v3] of the reprojected corners.
     *
     * Returns null on any degenerate case: wrong corner count, no pose near [t], too
     * few points for the plane, a corner ray parallel to the plane or meeting it
     * behind the camera, or no pose in which all corners project.
     */
    fun carry(key: String, t: Double, corners: List<Double>, shot: Shot): RoomSurface? {
        if (corners.size != 8) return null
        val pose = poseAt(shot, t) ?: return null
        // 1. points projecting inside the quad
        val inPoly = shot.points.mapNotNull { p ->
            val (u, v) = project(shot.lens, pose, p) ?: return@mapNotNull null
            if (inside(u, v, corners)) p to doubleArrayOf(u, v) else null
        }
        var usedPts: List<DoubleArray> = inPoly.map { it.first }
        // The expanded set replaces the first set even if it is no larger. With fewer than 3
        // points, plane() returns null.
        if (usedPts.size < 3) {   // 2. expanded polygon, 1.5x about the corner centroid
            val cx = (corners[0] + corners[2] + corners[4] + corners[6]) / 4.0
            val cy = (corners[1] + corners[3] + corners[5] + corners[7]) / 4.0
            // For example, with corner x values 100 and 200 the centroid is 150, and they expand
            // to 75 and 225.
            val exp = corners.mapIndexed { i, v ->
                if (i % 2 == 0) cx + 1.5 * (v - cx) else cy + 1.5 * (v - cy) }
            val inExp = shot.points.mapNotNull { p ->
                val (u, v) = project(shot.lens, pose, p) ?: return@mapNotNull null
                if (inside(u, v, exp)) p else null }
            usedPts = inExp
        }
        // 3. fit the plane
        val plane = plane(usedPts) ?: return null
        val (n, d) = plane
        // 4. per corner: pixel ray from the carry pose intersected with the plane
        val worldCorners = mutableListOf<DoubleArray>()
        for (i in 0 until 4) {
            // The rays use the detected corners, not the expanded ones.
            val (u, v) = corners[i * 2] to corners[i * 2 + 1]
            val dir = ray(shot.lens, pose, u, v)
            val denom = n[0] * dir[0] + n[1] * dir[1] + n[2] * dir[2]
            if (Math.abs(denom) < 1e-9) return null
            // Solves n·(C + depth·dir) = d for depth. Because dir has camera z of 1, depth <= 0
            // means the hit lies on or behind the camera plane.
            val depth = (d - (n[0] * pose.centre[0] + n[1] * pose.centre[1] + n[2] * pose.centre[2])) / denom
            if (depth <= 0) return null   // behind the camera -> no valid depth
            worldCorners.add(DoubleArray(3) { pose.centre[it] + depth * dir[it] })
        }
        // 5. reproject the corners through every solved pose; skip poses where any corner fails
        val poses = shot.poses.mapNotNull { p2 ->
            val uv = worldCorners.map { project(shot.lens, p2, it) ?: return@mapNotNull null }
            listOf(round6(p2.t)) + uv.flatMap { listOf(round6(it[0]), round6(it[1])) }  // [t,u0,v0,u1,v1,u2,v2,u3,v3]
        }
        if (poses.isEmpty()) return null
        return RoomSurface(key, t, corners, "solve", poses)
    }
}
