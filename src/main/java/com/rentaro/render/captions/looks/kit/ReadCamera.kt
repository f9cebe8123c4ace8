/*
 * Turns a loosely typed camera-feed record into a CameraFeed by reading up to three alternative
 * motion sources: a solve (lens, poses, and optional points, surfaces and picture box), an area
 * track of timed screen quads, and a moves or rows track passed to readSceneTrack. Each reader
 * skips malformed entries instead of failing, and numeric fields are checked with CamJs.fin before
 * CamJs.num reads them. readCamera runs all three readers and then picks the bound source: the
 * requested "use" if that source was read, otherwise solve, then area, then moves.
 */
package com.rentaro.render.captions.looks.kit

import com.rentaro.render.captions.looks.contract.CameraLens
import com.rentaro.render.captions.looks.contract.NBox
import kotlin.math.floor

// Validate and adapt a camera-motion feed record into the in-memory CameraFeed
// descriptor a Kit reads: numeric adaptation, fallback and the track-prop mirror.

const val MAX_SCENE_POINTS = 60000

/**
 * Returns null unless the value is array-like and its first three entries are finite. Any extra
 * entries are ignored.
 */
private fun vec3(v: Any?): DoubleArray? {
    val a = CamJs.arrayLike(v) ?: return null
    if (a.size < 3 || !CamJs.fin(a[0]) || !CamJs.fin(a[1]) || !CamJs.fin(a[2])) return null
    return doubleArrayOf(CamJs.num(a[0]), CamJs.num(a[1]), CamJs.num(a[2]))
}

private fun readLens(v: Any?): CameraLens? {
    if (!CamJs.obj(v)) return null
    val fx = CamJs.get(v, "fx"); val fy = CamJs.get(v, "fy")
    val cx = CamJs.get(v, "cx"); val cy = CamJs.get(v, "cy")
    if (!CamJs.fin(fx) || !CamJs.fin(fy) || !CamJs.fin(cx) || !CamJs.fin(cy)) return null
    // Focal lengths must be strictly positive, but the principal point may be any finite value.
    if (CamJs.num(fx) <= 0 || CamJs.num(fy) <= 0) return null
    return CameraLens(CamJs.num(fx), CamJs.num(fy), CamJs.num(cx), CamJs.num(cy))
}

private fun readNBox(v: Any?): NBox? {
    if (!CamJs.obj(v)) return null
    val x = CamJs.get(v, "x"); val y = CamJs.get(v, "y"); val w = CamJs.get(v, "w"); val h = CamJs.get(v, "h")
    if (!CamJs.fin(x) || !CamJs.fin(y) || !CamJs.fin(w) || !CamJs.fin(h)) return null
    // A zero or negative width or height rejects the whole box.
    if (CamJs.num(w) <= 0 || CamJs.num(h) <= 0) return null
    return NBox(CamJs.num(x), CamJs.num(y), CamJs.num(w), CamJs.num(h))
}

/**
 * Entries are skipped if they lack a finite t, a valid centre or four finite rotation components,
 * or if quatUnit returns null. The survivors are then sorted by t.
 */
private fun readPoses(v: Any?): List<ReadPose> {
    val raw = CamJs.list(v) ?: return emptyList()
    val poses = mutableListOf<ReadPose>()
    for (r in raw) {
        if (!CamJs.obj(r) || !CamJs.fin(CamJs.get(r, "t"))) continue
        val centre = vec3(CamJs.get(r, "centre"))
        val rotA = CamJs.arrayLike(CamJs.get(r, "rot"))
        if (centre == null || rotA == null || rotA.size < 4) continue
        var finite = true
        for (k in 0 until 4) if (!CamJs.fin(rotA[k])) { finite = false; break }
        if (!finite) continue
        val q = quatUnit(doubleArrayOf(CamJs.num(rotA[0]), CamJs.num(rotA[1]), CamJs.num(rotA[2]), CamJs.num(rotA[3])))
            ?: continue
        poses += ReadPose(CamJs.num(CamJs.get(r, "t")), centre, q, quatToMat(q))
    }
    poses.sortBy { it.t }
    val s = mutableListOf<ReadPose>()
    for (p in poses) {
        var pp = p
        val prev = s.lastOrNull()
        if (prev != null) {
            // sortBy is stable, so when timestamps repeat, the entry that came first in the input
            // is kept.
            if (pp.t == prev.t) continue
            // Keep consecutive quaternions in the same hemisphere.
            val dot = prev.q[0] * pp.q[0] + prev.q[1] * pp.q[1] + prev.q[2] * pp.q[2] + prev.q[3] * pp.q[3]
            // q and -q give the same rotation, so the matrix built earlier from the unflipped q
            // stays valid. For example, prev (1,0,0,0) and next (-0.9,0.1,0,0) have a dot product
            // of -0.9, so next is negated.
            if (dot < 0) pp = pp.copy(q = doubleArrayOf(-pp.q[0], -pp.q[1], -pp.q[2], -pp.q[3]))
        }
        s += pp
    }
    return s
}

private fun readPoints(v: Any?): DoubleArray {
    if (v == null || !CamJs.obj(v)) return doubleArrayOf()
    val raw = CamJs.arrayLike(v) ?: return doubleArrayOf()
    val flat = mutableListOf<Double>()
    val first = raw.getOrNull(0)
    // The layout is decided from the first entry alone. If that entry is an array, every entry is
    // read as a triple; otherwise the list is read as flat x,y,z runs.
    val triples = raw.isNotEmpty() && (CamJs.isArray(first) || first is DoubleArray || first is FloatArray)
    if (triples) {
        for (item in raw) {
            val p = vec3(item) ?: continue
            flat += p[0]; flat += p[1]; flat += p[2]
        }
    } else {
        var i = 0
        // One or two leftover trailing numbers are dropped. A triple with any non-finite member is
        // skipped as a whole, so later triples stay aligned.
        while (i + 2 < raw.size) {
            val x = raw[i]; val y = raw[i + 1]; val z = raw[i + 2]
            if (CamJs.fin(x) && CamJs.fin(y) && CamJs.fin(z)) { flat += CamJs.num(x); flat += CamJs.num(y); flat += CamJs.num(z) }
            i += 3
        }
    }
    val n = flat.size / 3
    if (n <= MAX_SCENE_POINTS) return flat.toDoubleArray()
    // Evenly subsample down to MAX_SCENE_POINTS points.
    val out = DoubleArray(MAX_SCENE_POINTS * 3)
    for (i in 0 until MAX_SCENE_POINTS) {
        // With n=120000, point i comes from source point 2i. Because i<MAX_SCENE_POINTS,
        // floor(i*n/MAX_SCENE_POINTS) stays below n, so src+2 is always in range.
        val src = floor((i.toDouble() * n) / MAX_SCENE_POINTS).toInt() * 3
        val o = i * 3
        out[o] = flat[src]; out[o + 1] = flat[src + 1]; out[o + 2] = flat[src + 2]
    }
    return out
}

private fun readSurfaces(v: Any?): List<ReadSurface> {
    val raw = CamJs.list(v) ?: return emptyList()
    val surfaces = mutableListOf<ReadSurface>()
    // index is the position in the raw list, so entries that were skipped still count toward it.
    raw.forEachIndexed { i, r ->
        if (!CamJs.obj(r)) return@forEachIndexed
        val rawCs = CamJs.list(CamJs.get(r, "corners"))
        if (rawCs == null || rawCs.size != 4) return@forEachIndexed
        val corners = rawCs.map { vec3(it) }
        if (corners.any { it == null }) return@forEachIndexed
        @Suppress("UNCHECKED_CAST")
        val cs = corners as List<DoubleArray>
        // The normal is the cross product of edges 0→1 and 0→3. Degenerate corners give zero
        // length and are dropped, and the !(>0) form also drops NaN.
        val n = v3.cross(v3.sub(cs[1], cs[0]), v3.sub(cs[3], cs[0]))
        if (!(v3.len(n) > 0.0)) return@forEachIndexed
        val kindRaw = CamJs.get(r, "kind"); val idRaw = CamJs.get(r, "id")
        surfaces += ReadSurface(
            corners = cs,
            normal = v3.unit(n),
            kind = (kindRaw as? String)?.lowercase(),
            id = idRaw as? String,
            index = i,
        )
    }
    return surfaces
}

private fun readSolve(v: Any?): ReadSolve? {
    if (!CamJs.obj(v)) return null
    val lens = readLens(CamJs.get(v, "lens"))
    val poses = readPoses(CamJs.get(v, "poses"))
    // A solve needs both a valid lens and at least one pose. Points, surfaces and the picture box
    // are optional.
    if (lens == null || poses.isEmpty()) return null
    return ReadSolve(lens, poses, readPoints(CamJs.get(v, "points")),
        readSurfaces(CamJs.get(v, "surfaces")), readNBox(CamJs.get(v, "picture")))
}

private fun readArea(v: Any?): ReadArea? {
    val raw = CamJs.list(v) ?: return null
    val samples = mutableListOf<ReadAreaSample>()
    for (r in raw) {
        if (!CamJs.obj(r) || !CamJs.fin(CamJs.get(r, "t"))) continue
        val rawCs = CamJs.list(CamJs.get(r, "corners"))
        if (rawCs == null || rawCs.size != 4) continue
        val corners = rawCs.map { c ->
            val p = CamJs.list(c) ?: return@map null
            if (!CamJs.fin(p.getOrNull(0)) || !CamJs.fin(p.getOrNull(1))) return@map null
            doubleArrayOf(CamJs.num(p[0]), CamJs.num(p[1]))
        }
        if (corners.any { it == null }) continue
        @Suppress("UNCHECKED_CAST")
        val cs = corners as List<DoubleArray>
        // Quads whose absolute area is 1e-6 or less, or NaN, are dropped. The sign is ignored, so
        // either winding order is accepted.
        if (!(kotlin.math.abs(polyArea(cs)) > 1e-6)) continue
        samples += ReadAreaSample(CamJs.num(CamJs.get(r, "t")), cs)
    }
    samples.sortBy { it.t }
    // After sorting, only the first sample at each timestamp is kept.
    val dedup = samples.filterIndexed { i, s -> i == 0 || s.t != samples[i - 1].t }
    return if (dedup.isEmpty()) null else ReadArea(dedup)
}

private fun readMoves(r: Any?): SceneTrack? {
    val movesA = CamJs.get(r, "moves")
    // A "moves" array takes precedence over "rows". Rows are passed along with the record's fps
    // and start values.
    if (CamJs.isArray(movesA)) return readSceneTrack(mapOf("moves" to movesA))
    val rowsA = CamJs.get(r, "rows")
    if (CamJs.isArray(rowsA)) {
        return readSceneTrack(mapOf("fps" to CamJs.get(r, "fps"), "start" to CamJs.get(r, "start"), "rows" to rowsA))
    }
    return null
}

// Adapt one on-disk camera-feed record into the in-memory feed. Null when the feed
// carries nothing readable in any form.
fun readCamera(raw: Any?): CameraFeed? {
    return try {
        if (raw == null || !CamJs.obj(raw)) return null
        // If the record has a lens object and a poses array at top level, it is itself the solve;
        // otherwise its nested "solve" field is read.
        val rawSolve = if (CamJs.obj(CamJs.get(raw, "lens")) && CamJs.isArray(CamJs.get(raw, "poses")))
            raw else CamJs.get(raw, "solve")
        val solve = readSolve(rawSolve)
        val area = readArea(CamJs.get(raw, "area"))
        val moves = readMoves(raw)
        val avail = mapOf("solve" to (solve != null), "area" to (area != null), "moves" to (moves != null))
        val useAny = CamJs.get(raw, "use")
        val use = if (useAny == "solve" || useAny == "area" || useAny == "moves") useAny as String else null
        val bound: String? = when {
            // The requested use is honoured only if that source was read. For example, with use
            // "area", no readable area and a valid solve, the bound source is "solve".
            use != null && (avail[use] ?: false) -> use
            solve != null -> "solve"
            area != null -> "area"
            moves != null -> "moves"
            else -> null
        }
        if (bound == null) null
        else CameraFeed(use = bound, solve = solve, area = area, track = moves)
    } catch (_: Exception) {
        null
    }
}
