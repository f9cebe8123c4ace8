package com.rentaro.app.ai

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import com.rentaro.core.ai.FaceLooks
import com.rentaro.core.ai.Faces
import com.rentaro.core.ai.LockTrack
import com.rentaro.core.ai.OneEuro
import com.rentaro.core.ai.PoseLooks
import com.rentaro.core.ai.Poses
import com.rentaro.core.ai.Shots
import com.rentaro.core.ai.joinFaces
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarker
import com.google.mediapipe.tasks.vision.poselandmarker.PoseLandmarker
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.coroutineContext
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

/**
 * Reads a clip's decoded frames for faces, pose and changes of shot. [scan] takes the fast
 * path, the clip read once in lanes side by side, when cuts are asked for and
 * [ScanSpeed.fast] is on, and the [FrameSampler] pass otherwise or when the fast path
 * gives up. [ScanSpeed] holds the controls of the fast path.
 */
object FaceScan {

    class Result(val pack: Faces.Pack,
                 val poses: List<Pair<Double, FloatArray?>>,
                 val cuts: List<Faces.Cut> = emptyList())


    /** The controls of the fast path. */
    object ScanSpeed {
        /** Run the face and pose finders on the GPU, falling back to the CPU when that fails. */
        @Volatile var gpuFaces = false
        @Volatile var gpuPose  = false
        /** The fast path; false leaves every scan to the FrameSampler pass. */
        @Volatile var fast     = true
        /** Sparse looks at faces and pose. */
        @Volatile var sparse   = true
        /** Widths in pixels of the frames handed to the face and pose finders. */
        @Volatile var faceWidth = 480
        @Volatile var poseWidth = 320
        /** Parts the clip is read in side by side, 1 to 3. */
        @Volatile var lanes = 3

        fun defaults() {
            fast = true; sparse = true; gpuFaces = false; gpuPose = false
            faceWidth = 480; poseWidth = 320; lanes = 3
        }

        /** CPU finders at 640 px in a single lane. */
        fun round1() { gpuFaces = false; gpuPose = false; faceWidth = 640; poseWidth = 640; lanes = 1 }
    }

    /** Timing report of the last fast scan. */
    @Volatile var lastReport: String = ""

    /**
     * Scans [fromMs] to [toMs] every [stepMs]. The fast path is tried when [cuts] and
     * [ScanSpeed.fast] are on; when it gives nothing the FrameSampler pass runs.
     */
    suspend fun scan(context: Context, file: File,
                     fromMs: Double, toMs: Double, stepMs: Double = 1000.0 / 15,
                     faces: Boolean = true, pose: Boolean = false, width: Int = 640,
                     srcW: Int = 0, srcH: Int = 0, cuts: Boolean = false,
                     progress: (Float) -> Unit = {}): Result {
        val times = FrameSampler.times(fromMs, toMs, stepMs)
        val span = listOf(longArrayOf(fromMs.toLong(), toMs.toLong()))
        if (cuts && ScanSpeed.fast) scanFast(context, file, times, span, faces, pose, width,
                                             srcW, srcH, progress)?.let { return it }
        return scanAt(context, file, times, stepMs, span, faces, pose, width,
                      srcW, srcH, cuts, progress)
    }

    /**
     * The fast path: the clip read in lanes side by side, each lane with its landmarkers
     * working from their own threads down a queue of frames, the lanes joined after.
     * Returns null when a part could not be read, for the caller to fall back.
     */
    private suspend fun scanFast(context: Context, file: File, times: List<Double>,
        spanList: List<LongArray>, faces: Boolean, pose: Boolean, width: Int, srcW: Int, srcH: Int,
        onProgress: (Float) -> Unit): Result? {
        val faceFile = if (faces) Vision.model(context, Vision.FACE) { onProgress(it * 0.1f) } else null
        val poseFile = if (pose)  Vision.model(context, Vision.POSE) { onProgress(it * 0.1f) } else null
        // The job is taken before the move to IO, so the plain lane threads can check whether it
        // is still active.
        val scope = coroutineContext[Job]
        val result = withContext(Dispatchers.IO) {
        val t0 = System.nanoTime()
        val size = times.size
        // Lanes are 1 to 3, with at least 60 frames each: 150 frames give at most 2 lanes, and 59
        // or fewer give 1.
        val n = ScanSpeed.lanes.coerceIn(1, 3).coerceAtMost(max(1, size / 60))
        // Lane bounds by integer division, the last always size: 200 frames in 3 lanes split at 0,
        // 66, 133, 200.
        val split = (0..n).map { it * size / n }
        val ok = IntArray(n)
        val lanes = arrayOfNulls<Lane>(n)
        val bad = arrayOfNulls<Throwable>(n)
        val threads = (0 until n).map { i ->
            Thread({
                runCatching {
                    lanes[i] = runLane(context, file, times.subList(split[i], split[i + 1]),
                        faceFile, poseFile, srcW, srcH, scope) { done ->
                            synchronized(ok) { ok[i] = done; onProgress(0.1f + 0.9f * ok.sum() / max(1, size)) }
                        }
                }.onFailure { bad[i] = it }
            }, "rentaro-scan-part-$i").also { it.start() }
        }
        // Every lane thread is joined before any failure is thrown, so none is still running after
        // this returns.
        threads.forEach { it.join() }
        bad.filterNotNull().firstOrNull()?.let { throw it }
        if (scope != null && !scope.isActive) return@withContext null
        // A part the decoder could not read whole: null, for the caller to take the FrameSampler path.
        if (lanes.any { it == null }) {
            Log.w("RentaroScan", "a part could not be read by the decoder: FrameSampler's way")
            return@withContext null
        }
        val parts = lanes.map { it!! }
        val frames = ArrayList(parts[0].frames)
        val cutList = ArrayList(parts[0].cuts)
        val shotCuts = ArrayList(parts[0].pictureCuts)
        val poses = ArrayList(parts[0].poses)
        for (i in 1 until parts.size) {
            val a = parts[i - 1]; val b = parts[i]
            // The last faces come from the frames joined so far, which end with lane a's.
            val lastFace = frames.lastOrNull()?.faces ?: emptyList()
            val firstFace = b.frames.firstOrNull()?.faces ?: emptyList()
            // A change of picture across the join is judged on the greys at the two ends, with no
            // history of diffs, and only when frame time moves forward.
            val scenecut = a.lastGrey != null && b.firstGrey != null && b.firstFt > a.lastFt &&
                    Shots.changed(Shots.diff(a.lastGrey, b.firstGrey), emptyList())
            val faceCut = b.firstFt > a.lastFt && (scenecut || Shots.facesChanged(lastFace, firstFace, srcW, srcH))
            // A cut at a join is timed at the requested time of the next lane's first frame.
            val cutMs = Math.round(times[split[i]])
            if (faceCut) { val c = Faces.Cut(a.lastFt, b.firstFt, cutMs); cutList.add(c); shotCuts.add(c) }
            val joined = joinFaces(frames, b.frames, faceCut)
            frames.clear(); frames.addAll(joined)
            cutList.addAll(b.cuts)
            shotCuts.addAll(b.pictureCuts)
            poses.addAll(b.poses)
        }
        // With faces on, the cuts include those from faces changing; otherwise only changes of
        // picture count.
        val shots = if (faceFile != null) cutList.sortedWith { a, b -> a.look.compareTo(b.look) }
                    else shotCuts.sortedWith { a, b -> a.look.compareTo(b.look) }
        val total = (System.nanoTime() - t0) / 1e6
        // Frame reading time leaves out the time the reader spent handing frames over, which is
        // reported on its own.
        val fcost = parts.sumOf { it.cost.totalMs - it.cost.handMs }
        val back = parts.sumOf { it.cost.handMs }
        lastReport = ("%.0f ms: %d parts, %d frames read in %.0f ms (%d decoded, read back %.0f ms, " +
                "the readers waited %.0f ms), faces %.0f ms over %d looks%s at %d px, pose %.0f ms over %d looks%s at %d px, %d changes of shot")
            .format(total, parts.size, parts.sumOf { it.read }, fcost, parts.sumOf { it.cost.decoded },
                parts.sumOf { it.cost.readMs }, back, parts.sumOf { it.faceMs },
                parts.sumOf { it.faceLooks }, if (ScanSpeed.gpuFaces) " (GPU)" else "",
                ScanSpeed.faceWidth, parts.sumOf { it.poseMs }, parts.sumOf { it.poseLooks },
                if (ScanSpeed.gpuPose) " (GPU)" else "", ScanSpeed.poseWidth, shots.size)
        Log.i("RentaroScan", "scan ${file.name}: $lastReport")
        onProgress(1f)
        Result(Faces.Pack(srcW, srcH, if (faceFile != null) spanList else emptyList(), frames, shots, true),
               poses, shots)
        }
        // Once called off, this throws rather than returning null, so the caller does not go on to
        // run the FrameSampler pass.
        if (scope != null && !scope.isActive) throw CancellationException("scan called off")
        return result
    }

    /**
     * Scans the wanted face and pose spans of [file], overlapping ones once, and merges each
     * span's result into the packs at [packFile] and [poseFile] (written beside them and renamed
     * over). [progress] gets 0..1 over all the spans and the seconds left, once they can be told.
     */
    suspend fun scanSource(context: Context, file: File, wantFaces: List<LongArray>, wantPoses: List<LongArray>,
                           packFile: File, poseFile: File, progress: (Float, Int?) -> Unit) {
        fun hit(want: List<LongArray>, span: LongArray) = want.any { it[0] < span[1] && it[1] > span[0] }
        fun write(to: File, bytes: ByteArray) { val tmp = File(to.path + ".tmp"); tmp.writeBytes(bytes); tmp.renameTo(to) }
        val joined = Faces.joinSpans(wantFaces + wantPoses)
        val footage = joined.sumOf { (it[1] - it[0]).toDouble() }.coerceAtLeast(1.0)
        var doneMs = 0.0
        val t0 = System.currentTimeMillis()
        for (span in joined) {
            val dur = (span[1] - span[0]).toDouble()
            val needFaces = hit(wantFaces, span); val needPoses = hit(wantPoses, span)
            val r = scan(context, file, span[0].toDouble(), span[1].toDouble(), faces = needFaces, pose = needPoses, cuts = true) { frac ->
                val p = ((doneMs + dur * frac) / footage).toFloat()
                val e = (System.currentTimeMillis() - t0) / 1000.0
                progress(p, if (p > 0.04f && e > 1.0) Math.ceil(e / p * (1f - p)).toInt() else null)
            }
            doneMs += dur
            if (needFaces) {
                val old = packFile.takeIf { it.exists() }?.inputStream()?.use { Faces.decode(it) }
                write(packFile, Faces.encode(Faces.merge(old?.takeIf { it.cutsKnown }, r.pack)))
            }
            if (needPoses) {
                val old = poseFile.takeIf { it.exists() }?.inputStream()?.use { Poses.decode(it) }
                val frames = r.poses.map { (t, kp) -> Poses.Frame(Math.round(t), kp) }
                write(poseFile, Poses.encode(Poses.merge(old?.takeIf { it.cutsKnown }, span[0], span[1], frames, r.cuts, true)))
            }
        }
    }

    /** Scans [holdMs] either side of each of [times], faces only. */
    suspend fun scanTimes(context: Context, file: File, times: List<Double>, holdMs: Double = 500.0,
                  width: Int = 480, srcW: Int = 0, srcH: Int = 0): Faces.Pack {
        val list = times.sorted()
        // Each span runs holdMs either side of its time, with the start held at 0 or above.
        val span = list.map { t -> longArrayOf((t - holdMs).toLong().coerceAtLeast(0), (t + holdMs).toLong()) }
        return scanAt(context, file, list, holdMs, span, true, false, width, srcW, srcH) {}.pack
    }

    private suspend fun scanAt(context: Context, file: File, times: List<Double>, stepMs: Double,
        spanList: List<LongArray>, faces: Boolean, pose: Boolean, width: Int, srcW: Int, srcH: Int,
        cuts: Boolean = false, onProgress: (Float) -> Unit): Result {

        val faceFile = if (faces) Vision.model(context, Vision.FACE) { onProgress(it * 0.1f) } else null
        val poseFile = if (pose)  Vision.model(context, Vision.POSE) { onProgress(it * 0.1f) } else null
        val faceL: FaceLandmarker? = if (faceFile != null) Vision.faces(context, faceFile, maxFaces = 8) else null
        val poseL: PoseLandmarker? = if (poseFile != null) Vision.poses(context, poseFile, maxPeople = 1) else null

        val outFaces = ArrayList<Faces.Frame>()
        val outPose  = ArrayList<Pair<Double, FloatArray>>()
        val outCuts  = ArrayList<Faces.Cut>()
        val euro = OneEuro(1.0, 4.0)
        // Starting far below zero lets a face cut count on the first frames; after that, face cuts
        // are at least 3 frames apart.
        var lastCut = -99
        val filters = LinkedHashMap<Int, Any>()
        var index = 1

        // Cuts from the frame diff and from the faces changing between frames.
        var grayPrev: FloatArray? = null
        var frame = 0
        var lastMs = 0L
        var lastFt = Double.NaN
        val grays = ArrayDeque<Double>()
        var liveFaces = emptyList<Faces.Face>()

        try {
            FrameSampler.sample(file, times, width, onProgress = { onProgress(0.1f + it * 0.9f) }) { f ->
                frame++
                val center = FloatArray(3)
                val gray = Shots.tiny(f.px, f.w, f.h)
                val ftms = f.ft
                if (cuts) {
                    val g = grayPrev
                    // lastFt starts as NaN, so the first frame is never compared. A frame whose
                    // time does not move forward, such as the same decoded frame given for two
                    // times, is not diffed.
                    if (g != null && ftms > lastFt) {
                        val d = Shots.diff(g, gray)
                        val changed = Shots.changed(d, grays)
                        // Each diff is judged against at most the three before it.
                        grays.addLast(d); if (grays.size > 3) grays.removeFirst()
                        if (changed) outCuts.add(Faces.Cut(lastFt, ftms, Math.round(f.t)))
                    }
                }
                grayPrev = gray; lastFt = ftms

                if (faceL != null) {
                    val faceScan = ScanFrames.lookAtFaces(f, faceL, elapsedMillis = { ftms.toLong() }, point = center, frame = frame, lastMs = lastMs, filters = filters)
                    lastMs = faceScan.lastMs
                    val cutHere = cuts && faceScan.frames.isNotEmpty() && (index - lastCut) >= 3 &&
                        Shots.facesChanged(liveFaces, faceScan.faces, srcW, srcH)
                    // A face cut lies within one frame, so it starts and ends at the same frame
                    // time.
                    if (cutHere) { outCuts.add(Faces.Cut(ftms, ftms, Math.round(f.t))); lastCut = index }
                    liveFaces = faceScan.faces
                    outFaces += faceScan.frames
                }

                poseL?.let { ScanFrames.lookAtPose(f, it, elapsedMillis = { ftms.toLong() }, center = center) { t, lm -> outPose.add(t to lm) } }

                index++
            }
        } finally {
            // Each close failure is swallowed, so it can neither keep the other finder open nor
            // hide the scan's own exception.
            runCatching { faceL?.close() }
            runCatching { poseL?.close() }
        }
        return Result(Faces.Pack(srcW, srcH, if (faces) spanList else emptyList(), outFaces, outCuts, cuts), outPose, outCuts)
    }

    /** Intersection over union of two boxes, via [LockTrack.iou]. */
    internal fun iou(a: DoubleArray, b: DoubleArray): Double = LockTrack.iou(
        LockTrack.Box(a[0], a[1], a[2], a[3]), LockTrack.Box(b[0], b[1], b[2], b[3]))

    /** What one lane hands back to be joined with its neighbours: its face frames, cuts and
     *  poses, and the greys and frame times at both ends for the check at the join. */
    private class Lane(val frames: List<Faces.Frame>, val cuts: List<Faces.Cut>,
                       val poses: List<Pair<Double, FloatArray?>>,
                       val pictureCuts: List<Faces.Cut>,
                       val firstGrey: FloatArray?, val lastGrey: FloatArray?,
                       val firstFt: Double, val lastFt: Double,
                       val cost: ScanFrames.Cost, val faceMs: Double, val faceLooks: Int,
                       val poseMs: Double, val poseLooks: Int, val read: Int)

    /** One decoded frame on its way to the face and pose workers. */
    private class Item(val i: Int, val t: Double, val ft: Double, val face: Bitmap?, val pose: Bitmap?, val cut: Boolean)

    /**
     * The end marker is matched by identity, so no Item can be taken for it.
     */
    private val END = Any()

    /** Builds a finder on the GPU when asked, on the CPU when that fails or gives nothing. */
    private fun <T> makeWithGpuFallback(gpu: Boolean, make: (Boolean) -> T): T {
        // A GPU build that throws is logged, and the finder is built again on the CPU.
        val onGpu = if (gpu) runCatching { make(true) }.onFailure {
            Log.w("RentaroScan", "finder on the GPU failed: ${it.message}")
        }.getOrNull() else null
        return onGpu ?: make(false)
    }

    private fun runLane(context: Context, file: File, times: List<Double>,
                        faceFile: File?, poseFile: File?, srcW: Int, srcH: Int,
                        scope: Job?, onDone: (Int) -> Unit): Lane? {
        val faceL: FaceLandmarker? = faceFile?.let { makeWithGpuFallback(ScanSpeed.gpuFaces) { gpu -> Vision.faces(context, it, maxFaces = 8, gpu = gpu) } }
        val poseL: PoseLandmarker? = poseFile?.let { makeWithGpuFallback(ScanSpeed.gpuPose) { gpu -> Vision.poses(context, it, maxPeople = 1, gpu = gpu) } }
        return try {
        val size = times.size
        val every = if (ScanSpeed.sparse) 3 else 1

        // Face and pose workers on their own threads, fed by small queues; the first failure
        // of either is kept and thrown once they are done.
        val faceQ = faceL?.let { ArrayBlockingQueue<Any>(4) }
        val poseQ = poseL?.let { ArrayBlockingQueue<Any>(4) }
        val bad = AtomicReference<Throwable?>(null)
        // A finder that is not run counts as done through all frames, so min(fdone, pdone) follows
        // only the worker that runs.
        val fdone = AtomicInteger(if (faceL != null) 0 else size)
        val pdone = AtomicInteger(if (poseL != null) 0 else size)
        val faceNs = AtomicLong(); val poseNs = AtomicLong()
        // Both clocks only ever rise, since detectForVideo takes increasing timestamps. poseMs
        // starts at Long.MIN_VALUE so that its first look takes round(t) as it stands.
        var faceMs = 0L; var poseMs = Long.MIN_VALUE
        val looks = faceL?.let { landmarker -> FaceLooks<Bitmap>(size, every, cuts = true, srcW, srcH) { b ->
            val t0 = System.nanoTime()
            // The face clock steps a fixed 33 ms per look, apart from the frame time: the first
            // look goes in at 33, the second at 66.
            try { faceMs += 33
                val r = landmarker.detectForVideo(Vision.image(b), faceMs)
                (r?.faceLandmarks() ?: emptyList()).map { lm -> Faces.Face(id = 0, FloatArray(956).also { a ->
                    for (k in 0 until minOf(478, lm.size)) { a[k * 2] = lm[k].x(); a[k * 2 + 1] = lm[k].y() } }) }
            } catch (e: Exception) { null } finally { faceNs.addAndGet(System.nanoTime() - t0) } } }
        val lookPose = poseL?.let { landmarker -> PoseLooks<Bitmap>(size, every, ScanSpeed.sparse) { b, t ->
            val t0 = System.nanoTime()
            // Repeated or backward frame times still move on by 1 ms: t of 100.4 and then 100.2
            // give 100 and then 101.
            try { poseMs = maxOf(poseMs + 1, Math.round(t))
                val r = landmarker.detectForVideo(Vision.image(b), poseMs)
                val lm = r?.landmarks()?.firstOrNull()
                // 33 pose landmarks as x, y, visibility fill 99 floats, with a missing visibility
                // taken as 1. Fewer than 33 landmarks give null.
                if (lm != null && lm.size >= 33) FloatArray(99).also { a ->
                    for (k in 0 until 33) { a[k * 3] = lm[k].x(); a[k * 3 + 1] = lm[k].y(); a[k * 3 + 2] = lm[k].visibility().orElse(1f) } } else null
            } catch (e: Exception) { null } finally { poseNs.addAndGet(System.nanoTime() - t0) } } }

        val workers = listOfNotNull(
            faceQ?.let { q -> Thread({
                // After its own failure the worker keeps taking from its queue until END, so the
                // reader's put and the END put never block on a full queue.
                var failed = false
                while (true) { val x = q.take(); if (x === END) return@Thread
                    if (failed) continue  // after a failure of its own the worker only drains its queue
                    try { looks!!.push((x as Item).i, x.t, x.ft, x.face!!, x.cut); fdone.set(x.i + 1); onDone(minOf(fdone.get(), pdone.get())) }
                    catch (e: Throwable) { bad.compareAndSet(null, e); failed = true } }
            }, "rentaro-scan-faces").also { it.start() } },
            poseQ?.let { q -> Thread({
                var failed = false
                while (true) { val x = q.take(); if (x === END) return@Thread
                    if (failed) continue
                    try { lookPose!!.push((x as Item).i, x.t, x.pose!!, x.cut); pdone.set(x.i + 1); onDone(minOf(fdone.get(), pdone.get())) }
                    catch (e: Throwable) { bad.compareAndSet(null, e); failed = true } }
            }, "rentaro-scan-pose").also { it.start() } })

        val cost = ScanFrames.Cost()
        val cutList = ArrayList<Faces.Cut>()
        var firstGrey: FloatArray? = null; var lastGrey: FloatArray? = null
        var firstFt = Double.NaN; var lastFt = Double.NaN
        // The frame diff, judged against the last three diffs.
        val grays = ArrayDeque<Double>()
        // Bitmaps the workers are done with go back to be reused.
        val held = ArrayDeque<Item>()
        val faceRejects = ArrayList<Bitmap>(); val poseRejects = ArrayList<Bitmap>()
        var i = 0
        // Each width wanted is decoded once; face and pose share a bitmap when the widths match.
        val sides = listOfNotNull(faceL?.let { ScanSpeed.faceWidth }, poseL?.let { ScanSpeed.poseWidth }).distinct()
        val read = try {
            // Reading stops once the job is called off or either worker has failed.
            ScanFrames.read(file.path, times, sides, cost, { (scope == null || scope.isActive) && bad.get() == null }) { arr ->
                val f = arr[0]
                val gray = Shots.tiny(f.px, f.w, f.h)
                var changed = false
                val g = lastGrey
                if (g != null && f.ft > lastFt) {
                    val d = Shots.diff(g, gray)
                    changed = Shots.changed(d, grays)
                    grays.addLast(d); if (grays.size > 3) grays.removeFirst()
                    if (changed) cutList.add(Faces.Cut(lastFt, f.ft, Math.round(f.t)))
                }
                if (firstGrey == null) { firstGrey = gray; firstFt = f.ft }
                lastGrey = gray; lastFt = f.ft
                val through = minOf(fdone.get(), pdone.get())
                // A bitmap goes back to the pool only once both workers are more than three items
                // past it: with through at 10, items 0 to 6 are let go.
                while (held.isNotEmpty() && held.first().i + 3 < through) {
                    val old = held.removeFirst(); old.face?.let { faceRejects.add(it) }
                    // A bitmap shared by face and pose goes into the pool once, not twice.
                    if (old.pose !== old.face) old.pose?.let { poseRejects.add(it) }
                }
                val faceBmp = faceL?.let { bitmapReuse(faceRejects, arr[sides.indexOf(ScanSpeed.faceWidth)]) }
                val poseBmp = poseL?.let {
                    // Equal widths share one bitmap for face and pose.
                    if (faceL != null && ScanSpeed.poseWidth == ScanSpeed.faceWidth) faceBmp
                    else bitmapReuse(poseRejects, arr[sides.indexOf(ScanSpeed.poseWidth)])
                }
                val item = Item(i++, f.t, f.ft, faceBmp, poseBmp, changed)
                // The queues hold 4 items, so put blocks and keeps the reader at most a few frames
                // ahead of the slower worker.
                held.addLast(item); faceQ?.put(item); poseQ?.put(item)
            }
        } finally {
            // Stop the workers and wait for them before their results are looked at.
            faceQ?.put(END); poseQ?.put(END)
            workers.forEach { it.join() }
        }
        bad.get()?.let { throw it }
        // A lane counts only if the read finished, was not called off, and gave every frame it was
        // asked for; anything less is null, and the scan falls back.
        if ((scope == null || scope.isActive) && read && i >= size) {
            Lane(looks?.frames ?: emptyList(), looks?.cutList ?: emptyList(),
                 lookPose?.poses ?: emptyList(), cutList,
                 firstGrey, lastGrey, firstFt, lastFt, cost,
                 faceNs.get() / 1e6, looks?.looked ?: 0, poseNs.get() / 1e6, lookPose?.looked ?: 0, i)
        } else {
            if (i < size) Log.w("RentaroScan", "the decoder read $i of $size frames")
            null
        }
        } finally {
            runCatching { faceL?.close() }
            runCatching { poseL?.close() }
        }
    }

    /** A bitmap of the frame's size, reused from [rejects] when one fits, filled with the frame's pixels. */
    private fun bitmapReuse(rejects: MutableList<Bitmap>, f: FrameSampler.Frame): Bitmap {
        val bmp = rejects.removeLastOrNull()
        // A pooled bitmap of the wrong size is dropped rather than returned to the pool.
        val got = if (bmp != null && bmp.width == f.w && bmp.height == f.h) bmp
                  else Bitmap.createBitmap(f.w, f.h, Bitmap.Config.ARGB_8888)
        got.copyPixelsFromBuffer(ByteBuffer.wrap(f.px))
        return got
    }
}
