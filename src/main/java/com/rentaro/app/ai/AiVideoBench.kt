/*
 * Builds benchmark variants of a Project and runs timed face and pose scans for the AI video
 * pipeline. shot, gpu and project replace the timeline with one MainClip whose ClipAi or
 * LookSettings carry synthetic effect data picked by a mode string, and project hands edit_shot_
 * and edit_gpu_ modes to the other two. maskPack writes the silhouette mask file that cutout modes
 * attach through MatteRef. prepare scans faces and poses only where stored results lack coverage,
 * while scanBench times one scan mode and stores its result in scans, so later modes can be
 * compared against the scan_every result through scanDiff. scanBench changes the shared
 * FaceScan.ScanSpeed and resets it both before and after the scan.
 */
package com.rentaro.app.ai

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.media.MediaMetadataRetriever
import com.rentaro.core.ai.Analysis
import com.rentaro.core.ai.FaceTracker
import com.rentaro.core.ai.Faces
import com.rentaro.core.ai.MakeupData
import com.rentaro.core.ai.Poses
import com.rentaro.core.ai.Relight
import com.rentaro.core.ai.Retouch
import com.rentaro.core.model.AutoStage
import com.rentaro.core.model.Beauty
import com.rentaro.core.model.CamPath
import com.rentaro.core.model.CamRaw
import com.rentaro.core.model.ChromaKey
import com.rentaro.core.model.ClipAi
import com.rentaro.core.model.CorrectStage
import com.rentaro.core.model.Cutout
import com.rentaro.core.model.Flicker
import com.rentaro.core.model.LookSettings
import com.rentaro.core.model.MainClip
import com.rentaro.core.model.MatchStage
import com.rentaro.core.model.MatteRef
import com.rentaro.core.model.Project
import com.rentaro.core.model.Timeline
import com.rentaro.render.ai.SourceFx
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import kotlin.math.hypot
import kotlin.math.sin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object AiVideoBench {

    /**
     * Body reshaping settings shared by shot, gpu and project; the body_shape variants subtract
     * bodySmooth and bodyBrighten from this map, leaving refined, longLegs and waist.
     */
    val BODY = Beauty(body = mapOf(
        "refined" to 60f, "longLegs" to 40f, "waist" to 50f, "bodySmooth" to 60f, "bodyBrighten" to 40f))

    /** Проект из одного короткого клипа 15.9–16.4 с с эффектом режима [name]. */
    fun shot(project: Project, name: String): Project {
        // Both start empty, and each named branch fills in only one of them, so a mode sets either
        // a clip effect or a look stage.
        var ai = ClipAi()
        var look: LookSettings? = null
        when (name) {
            "chroma" -> ai = ai.copy(key = ChromaKey("", 40f, 20f, 30f, 0f))
            "cutout" -> ai = ai.copy(cutout = Cutout(40f, 8f))
            "flicker" -> {
                // Timestamps run from 15000 to 17000 ms every 33 ms, giving 61 values with the
                // last at 16980. Each timestamp gets 40 ints: even indices cycle 300, 380, 460 (j
                // % 3 * 80 + 300) and odd indices stay at 300, so the pattern alternates frame to
                // frame. The flattened list holds 61 × 40 = 2440 values.
                val ts = (15000L..17000L step 33L).toList()
                ai = ai.copy(flicker = Flicker(ts, null,
                    ts.indices.flatMap { i -> List(40) { j -> if (i % 2 == 0) j % 3 * 80 + 300 else 300 } },
                    8, 5, "timelapse", "rec"))
            }
            "auto" -> look = LookSettings(auto =
                AutoStage(80f, listOf(0L, 30000L), listOf(0.06, 0.06), listOf(0.92, 0.92), listOf(0.85, 0.85)))
            "body" -> ai = ai.copy(beauty = BODY)
            "match" -> look = LookSettings(match =
                MatchStage(80f, listOf(1.08, 0.02, -0.03, 0.01, 0.97, 0.0, -0.04, 0.02, 0.90, 0.03, 0.0, -0.02)))
            "cutout_rev" -> ai = ai.copy(cutout = Cutout(0f, -6f, true))
            "relight_soft" -> ai = ai.copy(relight = Relight.rigFromPreset("soft_face"))
            "correct" -> look = LookSettings(correct =
                CorrectStage(80f, listOf(12.0, 10.0, -6.0, 8.0, 10.0, -4.0, 10.0, 4.0, -6.0)))
            "reframe" -> ai = ai.copy(cam = CamPath("reframe", listOf(0L), listOf(0.5), listOf(0.45), listOf(1.0), null, null, 1.0, project.width.toDouble() / project.height))
            "relight" -> ai = ai.copy(relight = Relight.rigFromPreset("neon_bicolor"))
            "retouch" -> ai = ai.copy(beauty = Retouch.AUTO)
            "denoise" -> look = LookSettings(mapOf("denoise" to 100f))
            else -> {
                if (name.startsWith("")) ai = ai.copy(beauty = makeupLook(name.removePrefix("")))
                if (name.startsWith("")) {
                    val parts = name.removePrefix("").split(*charArrayOf(), limit = 2)
                    ai = ai.copy(beauty = Beauty(makeup = MakeupData.withPick(null, parts[0], parts[1])))
                }
            }
        }
        // Both cutout and cutout_rev get the mask pack stored beside the source file and a fixed
        // 15900–16400 ms clip; no look is passed because these modes never set one.
        if (name.startsWith("cutout")) {
            val mask = maskPack(File(File(project.sourcePath).parentFile, "aiv_mask.pack"), project.durationMs)
            return project.copy(
                matte = MatteRef("bench", mask.path),
                timeline = Timeline(clips = listOf(MainClip("c_shot", inMs = 15900L, outMs = 16400L, ai = ai.orNull())))
            )
        }
        val inMs = if (name.startsWith("")) 15500L else 15900L
        return project.copy(
            timeline = Timeline(clips = listOf(MainClip("c_shot", inMs = inMs, outMs = 16400L, look = look, ai = ai.orNull())))
        )
    }

    /** Проект для замера рендера: один клип 20.5–23.5 с с эффектом режима [name]. */
    fun gpu(project: Project, name: String): Project {
        // Auto, match and correct stages at strength 80 over the given window times; the third
        // auto series is 0.9 + 0.1·sin(t/900), so it stays within 0.8..1.0.
        fun stages(wins: List<Long>) = LookSettings(
            auto = AutoStage(80f, wins, wins.map { 0.04 }, wins.map { 0.96 }, wins.map { sin(it / 900.0) * 0.1 + 0.9 }),
            match = MatchStage(80f, listOf(1.05, 0.02, -0.01, 0.0, 0.98, 0.01, -0.02, 0.03, 0.95, 0.01, 0.0, -0.01), "c_ref"),
            correct = CorrectStage(80f, listOf(8.0, 5.0, -3.0, 4.0, 6.0, -2.0, 5.0, 2.0, -3.0)))
        // For frame i and slot j the value is 300 + 60·sin(i·1.7 + j), truncated to Int, so it
        // lies between 240 and 360; the list length is frames.size × n.
        fun flick(frames: List<Long>, n: Int) = Flicker(frames, null,
            frames.indices.flatMap { i -> List(n) { j -> (300.0 + 60.0 * sin(i * 1.7 + j)).toInt() } }, 8, 5)
        fun key() = ChromaKey("", 20f, 10f, 20f, 10f)

        var ai = ClipAi()
        var look: LookSettings? = null
        // Windows every 250 ms from 20500 to 23500 inclusive give 13 entries; frames every 33 ms
        // give 91 entries, the last at 23470.
        val wins = (20500L..23500L step 250L).toList()
        val frames = (20500L..23500L step 33L).toList()
        when (name) {
            "cutout" -> ai = ai.copy(cutout = Cutout(40f, 8f))
            "retouch_clear" -> ai = ai.copy(beauty = Beauty(all = mapOf("clear" to 50f)))
            "retouch_white" -> ai = ai.copy(beauty = Beauty(all = mapOf("whitening" to 15f)))
            "makeup" -> ai = ai.copy(beauty = makeupLook("soft_glam"))
            "stages" -> look = stages(wins)
            "flicker" -> ai = ai.copy(flicker = flick(frames, 40))
            "all" -> {
                look = stages(wins).copy(adj = mapOf("denoise" to 50f))
                ai = ai.copy(flicker = flick(frames, 40), key = key(),
                    relight = Relight.rigFromPreset("neon_bicolor"), beauty = Retouch.AUTO)
            }
            "key" -> ai = ai.copy(key = key())
            "body" -> ai = ai.copy(beauty = BODY)
            "none" -> {}
            "grade" -> {
                look = stages(wins).copy(adj = mapOf("denoise" to 50f))
                ai = ai.copy(flicker = flick(frames, 40), key = key())
            }
            "body_shape" -> ai = ai.copy(beauty = Beauty(body = BODY.body - "bodySmooth" - "bodyBrighten"))
            "retouch_detail" -> ai = ai.copy(beauty = Beauty(all = mapOf("darkCircles" to 35f, "brightEye" to 25f, "teeth" to 35f)))
            "relight" -> ai = ai.copy(relight = Relight.rigFromPreset("neon_bicolor"))
            "retouch" -> ai = ai.copy(beauty = Retouch.AUTO)
            "retouch_makeup" -> ai = ai.copy(beauty = Retouch.AUTO.copy(makeup = makeupLook("soft_glam").makeup))
            "retouch_smooth" -> ai = ai.copy(beauty = Beauty(all = mapOf("smooth" to 45f)))
            "denoise" -> look = LookSettings(mapOf("denoise" to 50f))
        }
        // Only the cutout mode replaces the matte, using the same aiv_mask.pack path as shot;
        // every other mode keeps project.matte unchanged.
        val cut = name == "cutout"
        val matte = if (cut) MatteRef("bench", maskPack(File(File(project.sourcePath).parentFile, "aiv_mask.pack"), project.durationMs).path) else project.matte
        return project.copy(matte = matte,
            timeline = Timeline(listOf(MainClip("c_gpu", inMs = 20500L, outMs = 23500L, look = look, ai = ai.orNull()))))
    }

    /** Проект по режиму edit_*: эффекты на весь главный клип. */
    fun project(project: Project, mode: String): Project {
        // The prefix dispatch runs first, so edit_shot_ and edit_gpu_ modes never reach the edit_*
        // checks below.
        if (mode.startsWith("edit_shot_")) return shot(project, mode.removePrefix("edit_shot_"))
        if (mode.startsWith("edit_gpu_")) return gpu(project, mode.removePrefix("edit_gpu_"))
        val dur = project.durationMs
        var look: com.rentaro.core.model.LookSettings? = null
        var ai = ClipAi()
        // The checks are independent and each copy keeps the fields set earlier, so edit_aiall
        // ends up with retouch, relight, grading, flicker, key and stabilization together.
        // edit_makeup matches only the exact check below, not the edit_makeup_ prefix.
        if (mode == "edit_retouch" || mode == "edit_aiall") ai = ai.copy(beauty = Retouch.AUTO)
        if (mode == "edit_makeup") ai = ai.copy(beauty = makeupLook("soft_glam"))
        if (mode.startsWith("edit_makeup_")) ai = ai.copy(beauty = makeupLook(mode.removePrefix("edit_makeup_")))
        if (mode == "edit_body") ai = ai.copy(beauty = BODY)
        if (mode == "edit_retouch_all")
            ai = ai.copy(beauty = Retouch.AUTO.copy(makeup = makeupLook("soft_glam").makeup, body = BODY.body))
        if (mode == "edit_retouch_makeup")
            ai = ai.copy(beauty = Retouch.AUTO.copy(makeup = makeupLook("soft_glam").makeup))
        if (mode == "edit_body_shape")
            ai = ai.copy(beauty = Beauty(body = BODY.body - "bodySmooth" - "bodyBrighten"))
        if (mode == "edit_relight" || mode == "edit_aiall")
            ai = ai.copy(relight = Relight.rigFromPreset("neon_bicolor"))
        if (mode == "edit_aigrade" || mode == "edit_aiall") {
            // The windows cover the whole clip every 250 ms; for example, a 10000 ms clip gives 41
            // windows. The flicker timestamps below use 33 ms steps over the same span.
            val wins = (0L..dur step 250L).toList()
            look = com.rentaro.core.model.LookSettings(
                adj = mapOf("denoise" to 50f),
                auto = com.rentaro.core.model.AutoStage(80f, wins,
                    wins.map { 0.04 }, wins.map { 0.96 },
                    wins.map { 0.90 + 0.10 * sin(it / 900.0) }),
                match = com.rentaro.core.model.MatchStage(80f,
                    listOf(1.05, 0.02, -0.01, 0.0, 0.98, 0.01, -0.02, 0.03, 0.95, 0.01, 0.0, -0.01),
                    "c_ref"),
                correct = com.rentaro.core.model.CorrectStage(80f, listOf(8.0, 5.0, -3.0, 4.0, 6.0, -2.0, 5.0, 2.0, -3.0)))
            val fr = (0L..dur step 33L).toList()
            ai = ai.copy(
                flicker = com.rentaro.core.model.Flicker(fr, null,
                    fr.indices.flatMap { a -> (0 until 40).map { c ->
                        (300 + 60 * sin(a * 1.7 + c)).toInt() } }, 8, 5),
                key = com.rentaro.core.model.ChromaKey("", 20f, 10f, 20f, 10f))
        }
        if (mode == "edit_stab" || mode == "edit_aiall") {
            // Синтетическая тряска камеры с шагом 66 мс
            val ts = (0L..dur step 66L).toList()
            // Four series, one per 66 ms sample: two small sinusoids with amplitudes 0.004 and
            // 0.003, one with amplitude 0.2, and a zero series. Analysis.stabilizeLevel turns them
            // into the cam path, using the frame aspect ratio.
            val ref = com.rentaro.core.model.CamRaw(
                ts.indices.map { sin(it * 1.3) * 0.004 },
                ts.indices.map { sin(it * 0.9) * 0.003 },
                ts.indices.map { sin(it * 0.7) * 0.2 },
                ts.map { 0.0 })
            val aspect = project.width.toDouble() / project.height
            ai = ai.copy(cam = com.rentaro.core.ai.Analysis.stabilizeLevel(ts, ref, "rec", aspect))
        }
        // Unlike shot and gpu, the clip spans 0..durationMs and gets ai as it is rather than
        // ai.orNull().
        return project.copy(
            timeline = Timeline(listOf(MainClip("c_main", inMs = 0L, outMs = dur, look = look, ai = ai)))
        )
    }

    /** Образ макияжа из набора look по [id]. */
    fun makeupLook(id: String) = Beauty(
        makeup = MakeupData.withPick(null, "look", id))

    /** Пакет масок-силуэтов: заголовок JSON и один и тот же PNG на каждый кадр при 30 к/с. */
    fun maskPack(file: File, durationMs: Long): File {
        // An existing non-empty file is returned as it is, so the frame count stays whatever the
        // first call's durationMs produced.
        if (file.exists() && file.length() > 0) return file
        // Frame count at 30 fps plus two; for example, 10000 ms gives 300 + 2 = 302 frames.
        val n = (durationMs / 1000.0 * 30.0).toInt() + 2
        // Силуэт: голова, шея и корпус.
        val mw = 304; val mh = 540
        val bitmap = Bitmap.createBitmap(mw, mh, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
        // Head oval, neck rectangle and rounded body in mask pixels; the body's bottom edge at 594
        // lies below the 540 px height, so the shape runs off the bottom edge.
        canvas.drawOval(RectF(91.200005f, 64.799995f, 212.8f, 226.79999f), paint)
        canvas.drawRect(127.67999f, 205.2f, 176.31999f, 280.8f, paint)
        canvas.drawRoundRect(RectF(18.24f, 270.0f, 285.76f, 594.0f), 60.8f, 60.8f, paint)
        // The PNG is encoded once, and the same bytes are written for every frame.
        val png = ByteArrayOutputStream().let { out ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); out.toByteArray() }
        // Only the encoded bytes are needed after compress, so the bitmap memory is released here.
        bitmap.recycle()
        // The header lists every frame with its idx and a len equal to the PNG size, so a reader
        // can locate frame k at the end of the header plus k × len. The source size is written as
        // a fixed 1080×1920.
        val header = """{"v":2,"kind":"masks","fps":30,"width":$mw,"height":$mh,"srcWidth":1080,"srcHeight":1920,"durationMs":$durationMs,"frames":[${(0 until n).joinToString(",") { """{"idx":$it,"len":${png.size}}""" }}]}""".toByteArray(Charsets.UTF_8)
        RandomAccessFile(file, "").use {
            // Truncating first removes any earlier content before the new data is written.
            it.setLength(0)
            it.write(byteArrayOf())
            it.write(header)
            // Frames follow the header back to back in idx order.
            for (i in 0 until n) it.write(png)
        }
        return file
    }

    /** Досканировать лица/позы клипов, которым они нужны, и сохранить результат. */
    suspend fun prepare(context: Context, project: Project, log: (String) -> Unit) {
        // Only clips that SourceFx marks as wanting faces or poses are considered.
        val faceTracks = project.timeline.clips.filter { SourceFx.wantsFaces(it) }
        val poseTracks = project.timeline.clips.filter { SourceFx.wantsPose(it) }
        val fFile = SourceFx.facesFile(project)
        val pFile = SourceFx.posesFile(project)
        // A stored pack is reused only if it exists, decodes and has cutsKnown; otherwise it
        // counts as absent and the clips are scanned in full.
        val fkeep = fFile.takeIf { it.exists() }?.inputStream()?.use { Faces.decode(it) }
            ?.takeIf { it.cutsKnown }
        val pkeep = pFile.takeIf { it.exists() }?.inputStream()?.use { Poses.decode(it) }
            ?.takeIf { it.cutsKnown }
        // Work is needed when no stored pack is kept, or when any wanting clip still has unscanned
        // ranges between its inMs and outMs.
        val faceWork = faceTracks.isNotEmpty() &&
            (fkeep == null || faceTracks.any { Faces.unscanned(fkeep, it.inMs, it.outMs).isNotEmpty() })
        val poseWork = poseTracks.isNotEmpty() &&
            (pkeep == null || poseTracks.any { Poses.unscanned(pkeep, it.inMs, it.outMs).isNotEmpty() })
        if (!faceWork && !poseWork) return
        // One scan covers the earliest inMs to the latest outMs of the clips that need work,
        // including any gaps; for example, clips at 2000–5000 and 8000–9000 are scanned from 2000
        // to 9000.
        val tracks = (if (faceWork) faceTracks else emptyList()) + (if (poseWork) poseTracks else emptyList())
        val from = tracks.minOf { it.inMs }
        val to = tracks.maxOf { it.outMs }
        val t0 = System.currentTimeMillis()
        // Scanning runs on Default, and the file writes below run on IO.
        val scan = withContext(Dispatchers.Default) {
            PrepareFaceScan(context, project, from, to, faceWork, poseWork)()
        }
        // The faces writer receives the kept pack together with the new scan; for poses the merge
        // with the kept pack is done here, over from..to with the scan's cuts.
        if (faceWork) withContext(Dispatchers.IO) { PrepareFacesWriter(fFile, fkeep, scan)() }
        if (poseWork) {
            val chunk = scan.poses
                .map { Poses.Frame(Math.round(it.first), it.second) }
            val merged = Poses.merge(pkeep, from, to, chunk, scan.cuts, true)
            withContext(Dispatchers.IO) { PreparePosesWriter(pFile, merged)() }
        }
        val ms = System.currentTimeMillis() - t0
        // The log line reports the elapsed time, the frame counts with and without detections, the
        // shot cuts and FaceScan.lastReport.
        log("scanned in $ms ms (faces $faceWork, pose $poseWork): ${scan.pack.frames.size} face frames, " +
            "${scan.pack.frames.count { it.faces.isNotEmpty() }} with faces, " +
            "${scan.poses.size} pose frames, ${scan.poses.count { it.second != null }} with the person; " +
            "changes of shot at ${scan.cuts.joinToString { "".format(it.after) }}; " +
            FaceScan.lastReport)
    }

    /** @arg scan_* — метод анализа. Проектов не пишет, вернёт строку итога. */
    suspend fun scanBench(context: Context, src: File, mode: String, log: (String) -> Unit): String {
        // Returns a message instead of scanning when the upright size is unknown.
        val (w, h) = ScanFrames.uprightSize(src.path) ?: return "${src.name} $mode: no size"
        val mr = android.media.MediaMetadataRetriever()
        // A missing or unparsable duration reads as 0, and the retriever is released even if
        // setDataSource throws.
        val dur = try {
            mr.setDataSource(src.path)
            mr.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
        } finally { mr.release() }

        // Режим скана задаётся через общий FaceScan.ScanSpeed и в конце сбрасывается.
        val speed = FaceScan.ScanSpeed
        // Resetting first keeps settings from an earlier run from carrying over into this mode;
        // modes not listed below run with the defaults.
        speed.defaults()
        // конец — за 40 мс до длительности
        val (a, b) = 0.0 to (dur - 40).toDouble()
        when (mode) {
            "scan_gpu3" -> speed.gpuFaces = true
            "scan_w640" -> { speed.faceWidth = 640; speed.poseWidth = 640 }
            "scan_old" -> { speed.round1(); speed.fast = false }
            "" -> speed.lanes = 1
            "" -> speed.lanes = 2
            "scan_every" -> { speed.round1(); speed.sparse = false }
            "scan_gpupose" -> speed.gpuPose = true
            "scan_r1" -> speed.round1()
        }
        // Cleared so that prof reflects only this run's report.
        FaceScan.lastReport = ""
        try {
            val t0 = System.currentTimeMillis()
            val prof: String
            val pack: Faces.Pack
            val kinect: Poses.Pack
            // scan_old scans faces and then poses separately and times each one; every other mode
            // uses one combined scan.
            if (mode == "scan_old") {
                // Лица и позы сканируются отдельно, время каждого — в итоге
                val fr = withContext(Dispatchers.Default) { ScanFaceOnly(context, src, a, b, w, h)() }
                val mF = System.currentTimeMillis()
                val sp = withContext(Dispatchers.Default) { ScanPoseOnly(context, src, a, b, w, h)() }
                prof = "faces ${mF - t0} ms, pose ${System.currentTimeMillis() - mF}" + ""
                pack = fr.pack
                // The pose pack records the single scanned range [a, b] in milliseconds, with
                // rounded frame times, the scan's cuts and the flag set to true.
                kinect = Poses.Pack(listOf(longArrayOf(a.toLong(), b.toLong())),
                    sp.poses.map { Poses.Frame(Math.round(it.first), it.second) }, sp.cuts, true)
            } else {
                val fr = withContext(Dispatchers.Default) { ScanBoth(context, src, a, b, w, h)() }
                // If the combined scan left no report, prof falls back to a fixed explanatory
                // text.
                prof = FaceScan.lastReport.ifEmpty { "FrameSampler's way (the decoder could not read it)" }
                pack = fr.pack
                kinect = Poses.Pack(listOf(longArrayOf(a.toLong(), b.toLong())),
                    fr.poses.map { Poses.Frame(Math.round(it.first), it.second) }, fr.cuts, true)
            }
            val ms = System.currentTimeMillis() - t0
            // Each mode keeps only its latest result, overwriting earlier runs for the same mode.
            scans[mode] = pack to kinect   // опорник, чтоб сравнить пробы между собой
            // сравнение методов друг с другом — от эталонной пробы scan_every
            val ref = scans["scan_every"]
            // A comparison appears only once scan_every has already run in this process;
            // scan_every itself is never compared.
            val vs = if (ref != null && mode != "scan_every") {
                "; vs scan_every: " + scanDiff(pack, kinect, ref.first, ref.second, w, h, a, b)
            } else ""
            // The video length is (b − a) / 1000 seconds, and ms / (b − a) gives scan seconds per
            // second of video; for example, 5000 ms spent on 10000 ms of video gives 0.5.
            return "${src.name} $mode: $ms ms for ${"".format((b - a) / 1000)} s of video " +
                "(${"".format(ms / (b - a))} s a second); $prof$vs"
        } finally {
            // Runs even if the scan throws, so the shared speed settings always return to their
            // defaults.
            speed.defaults()
        }
    }

    /**
     * Latest face and pose packs per scan mode, held for the lifetime of the object and read by
     * scanBench to find the scan_every reference.
     */
    private val scans = HashMap<String, Pair<Faces.Pack, Poses.Pack>>()

    /** Расхождение пробы с эталонной: лендмарки лиц и точки позы в пикселях, шаг — кадр при 30 к/с. */
    fun scanDiff(fa: Faces.Pack, pa: Poses.Pack, fb: Faces.Pack, pb: Poses.Pack,
        w: Int, h: Int, a: Double, b: Double): String {
        val faceSt = ArrayList<Double>()
        val poseSt = ArrayList<Double>()
        var count = 0
        var t = a
        // Samples every 1000/30 ms from a to b inclusive, with times in milliseconds.
        while (t <= b) {
            val faLs = Faces.facesAt(fa, t)
            val fbLs = Faces.facesAt(fb, t)
            // Counts the sample moments where the two packs report different numbers of faces.
            if (faLs.size != fbLs.size) count++
            for (f in faLs) {
                val box = Faces.box(f)
                // Each face in the probe is paired with the reference face of highest IoU, so two
                // probe faces can share one reference face; when the reference has no faces at
                // that moment, the face is skipped.
                val pr = fbLs.maxByOrNull {
                    FaceTracker.iou(box, Faces.box(it))
                } ?: continue
                var st = 0.0
                // There are 478 landmarks with x and y interleaved in normalized units; scaling by
                // w and h gives pixel distances, and their mean becomes one sample.
                for (i in 0 until 478) {
                    val dx = (f.p[i * 2] - pr.p[i * 2]).toDouble() * w
                    val dy = (f.p[i * 2 + 1] - pr.p[i * 2 + 1]).toDouble() * h
                    st += hypot(dx, dy)
                }
                faceSt.add(st / 478.0)
            }
            val ka = Poses.at(pa, t)
            val kb = Poses.at(pb, t)
            if (ka != null && kb != null) {
                var st = 0.0
                var n = 0
                // There are 25 points stored as x, y, confidence triples; a point is skipped when
                // either confidence is below 0.5, and the frame adds a sample only if at least one
                // point remains.
                for (i in 0 until 25) {
                    if (ka[i * 3 + 2] < 0.5f || kb[i * 3 + 2] < 0.5f) continue
                    val dx = (ka[i * 3] - kb[i * 3]).toDouble() * w
                    val dy = (ka[i * 3 + 1] - kb[i * 3 + 1]).toDouble() * h
                    st += hypot(dx, dy); n++
                }
                if (n > 0) poseSt.add(st / n)
            }
            t += 1000.0 / 30
        }
        return "faces ${scanDiffSt(faceSt)}, a different number of faces at $count moments; " +
            "pose ${scanDiffSt(poseSt)}"
    }

    /**
     * Returns none for no samples; otherwise it passes the mean, the sorted element at the 95%
     * position and the count to format. For 10 samples that position is index 9, and for 100
     * samples it is index 95.
     */
    private fun scanDiffSt(v: List<Double>): String {
        if (v.isEmpty()) return "none"
        val s = v.sorted()
        return "".format(s.average(), s[(s.size * 0.95).toInt().coerceAtMost(s.size - 1)], s.size)
    }
}
