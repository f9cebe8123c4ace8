/*
 * Handles one sampled video frame per invoke call and keeps its state in Ref holders and lists
 * owned by the caller, so that state carries from one frame to the next. Each call advances the
 * frame counter and timestamp. It can compare a grey thumbnail and the face layout with the
 * previous frame, then record a hard cut and reset all smoothing. It also runs the pose and face
 * landmarkers. Detected faces are matched greedily to live tracks by IoU, and tracks unseen for
 * more than 12 frames are dropped. Calls must come in frame order.
 */
package com.rentaro.app.ai

import com.rentaro.core.ai.Faces
import com.rentaro.core.ai.OneEuro
import com.rentaro.core.ai.Shots
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarker
import kotlin.Pair
import kotlin.math.max

/** Per-frame step of the face scan: shot-cut detection, pose landmarks and IoU-tracked, smoothed face landmarks. */
class FaceScanFrameStep(private val frameNo: kotlin.jvm.internal.Ref.IntRef, private val ts: kotlin.jvm.internal.Ref.LongRef, private val stepMs: Double, private val cuts: Boolean, private val prevGrey: kotlin.jvm.internal.Ref.ObjectRef<FloatArray?>, private val prevFt: kotlin.jvm.internal.Ref.DoubleRef, private val recent: kotlin.collections.ArrayDeque<Double>, private val pl: com.google.mediapipe.tasks.vision.poselandmarker.PoseLandmarker?, private val lm: FaceLandmarker?, private val prevRaw: kotlin.jvm.internal.Ref.ObjectRef<List<Faces.Face>>, private val srcW: Int, private val srcH: Int, private val cutList: java.util.ArrayList<Faces.Cut>, private val tracks: LinkedHashMap<Int, FaceScanScanAtTrack>, private val poseEuro: OneEuro, private val poseSeen: kotlin.jvm.internal.Ref.IntRef, private val poses: java.util.ArrayList<Pair<Double, FloatArray?>>, private val frames: java.util.ArrayList<Faces.Frame>, private val nextId: kotlin.jvm.internal.Ref.IntRef) {
    suspend operator fun invoke(f: FrameSampler.Frame) {
        val n = ++frameNo.element
        // Adds at least 1 ms per frame, so a stepMs of 0.3 still advances by 1, because video-mode
        // detection needs timestamps that keep increasing.
        ts.element += max(1L, Math.round(stepMs))
        val mp = Vision.image(f.bitmap())
        var tr = false
        if (cuts) { // grey thumbnail of this frame vs the last one
            val g = Shots.tiny(f.px, f.w, f.h)
            val pg = prevGrey.element
            // When prevFt is NaN the comparison is false, so the first frame only stores its
            // thumbnail.
            if (pg != null && f.ft > prevFt.element) {
                val d = Shots.diff(pg, g)
                tr = Shots.changed(d, recent)
                // The diff is added after the test, so the current frame is never part of its own
                // baseline, and only the last three diffs are kept.
                recent += d; if (recent.size > 3) recent.removeFirst()
            }
            prevGrey.element = g
        }
        val pf = pl?.let {
            // A failed detection becomes null. Only the first person counts, and only with all 33
            // landmarks, packed as x, y, visibility (default 1) into 99 floats.
            runCatching { it.detectForVideo(mp, ts.element) }.getOrNull()
                ?.landmarks()?.firstOrNull()?.takeIf { it.size >= 33 }?.let { L ->
                FloatArray(99 ).also { p -> for (k in 0 until 33) { val b = k * 3; p[b] = L[k].x(); p[b + 1] = L[k].y(); p[b + 2] = L[k].visibility().orElse(1f) } }
            }
        }
        // A failed face detection gives an empty list instead of ending the scan.
        val laid: List<List<NormalizedLandmark>> = if (lm == null) emptyList() else runCatching { lm?.detectForVideo(mp,
            ts.element) }.getOrNull()?.faceLandmarks() ?: emptyList()
        // Stores 478 landmarks as interleaved x,y in 956 floats, and a shorter list leaves the
        // tail at zero. Every face gets id 0 here, and tracking assigns the real ids below.
        val raw = laid.map { l -> FloatArray(956 ).also { for (k in 0 until minOf(478, l.size)) { val b = k shl 1; it[b] = l[k].x(); it[b + 1] = l[k].y() } } }.map { Faces.Face(0, it) }
        // A cut needs a real previous frame time that has moved forward, plus either a thumbnail
        // change or a change in face layout.
        if (cuts && !prevFt.element.isNaN() && f.ft > prevFt.element &&
            (tr || Shots.facesChanged(prevRaw.element, raw, srcW, srcH))) { // hard cut: restart all smoothing
            cutList += Faces.Cut(prevFt.element, f.ft, Math.round(f.t))
            // Resetting every filter stops the smoothing from blending landmarks across shots.
            tracks.values.forEach { t -> t.euro.reset() }; poseEuro.reset() }
        // This state is stored after the cut test, so the next frame is compared with this one.
        if (cuts) { prevFt.element = f.ft; prevRaw.element = raw }
        // A gap of more than 6 frames since the last pose restarts the filter. Each frame adds one
        // entry, null when no pose is found.
        if (pl != null) { if (pf != null) { if (n - poseSeen.element > 6) poseEuro.reset(); poseSeen.element = n; poses += f.t to poseEuro.filter(pf, f.t) } else poses += f.t to null }
        if (lm != null) {
            // Keeps at most the five faces with the largest product of box entries 2 and 3.
            val byBox = raw.map { it to Faces.box(it) }.sortedByDescending { (it.second[2] * it.second[3]) }.take(5)
            val pairs = ArrayList<FaceScanTrackMatch>()
            // Only tracks seen within the last 12 frames can match.
            for ((i, ext) in byBox.withIndex()) for ((id, tk) in tracks) if (n - tk.seen <= 12)
                pairs += FaceScanTrackMatch(i, id, FaceScan.iou(ext.second, tk.box))
            if (pairs.size > 1) pairs.sortByDescending { it.s }
            val usedTr = HashSet<Int>(); val usedFace = HashMap<Int, Int>()
            // Matches go greedily from the best IoU down, each face and each track used once, and
            // scores below 0.25 are ignored. For example, face0–track3 at 0.8, face1–track3 at 0.6
            // and face1–track5 at 0.3 give face0→3 and face1→5.
            for (p in pairs) if (!(p.s < 0.25) && p.id !in usedTr && p.i !in usedFace) { usedTr += p.id; usedFace[p.i] = p.id }
            val out = byBox.mapIndexed { i, (face, ext) ->
                val id = usedFace[i] ?: (nextId.element++).also { tracks[it] = FaceScanScanAtTrack(ext, n, OneEuro()) }
                // Storing the latest box and frame lets the next frame match against where the
                // face is now.
                val tk = tracks[id]!!; tk.box = ext; tk.seen = n
                Faces.Face(id, tk.euro.filter(face.p, f.t)) }
            // Tracks opened or matched in this frame always survive this purge.
            tracks.entries.removeAll { n - it.value.seen > 12 }
            frames += Faces.Frame(Math.round(f.t), out)
        }
    }
}
