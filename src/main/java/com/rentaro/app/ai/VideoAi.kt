/*
 * Runs the editor's AI tools on video and photo clips and writes each result back into the clip.
 * Each tool reads frames or an image from the clip under the selection or playhead and turns them
 * into color stages, camera paths (stabilize, reframe, track, movement), flicker grids, keys,
 * cutouts or beauty and relight settings, which it stores through the track's patchClip. Long work
 * goes through run, which refuses to start while another job is busy, and reports through on,
 * which feeds both aiTools and the Compose progress state. Face and pose packs are scanned in the
 * background by ensureFaces, cached in the faces and poses states, and read again from their files
 * after each scan. One instance exists per EditorController through of, and a pending demo script
 * is played by the next instance created.
 */
package com.rentaro.app.ai

import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.Selection
import com.rentaro.app.ui.editor.aitools.VideoTools
import com.rentaro.core.ai.Analysis
import com.rentaro.core.ai.ClipFixes
import com.rentaro.core.ai.Faces
import com.rentaro.core.ai.LockTrack
import com.rentaro.core.ai.MakeupData
import com.rentaro.core.ai.Movement
import com.rentaro.core.ai.Poses
import com.rentaro.core.ai.Relight
import com.rentaro.core.ai.Retouch
import com.rentaro.core.model.Aspect
import com.rentaro.core.model.Beauty
import com.rentaro.core.model.ChromaKey
import com.rentaro.core.model.ClipAi
import com.rentaro.core.model.ColorStages
import com.rentaro.core.model.CorrectStage
import com.rentaro.core.model.FaceTrackLite
import com.rentaro.core.model.Flicker
import com.rentaro.core.model.Ids
import com.rentaro.core.model.LookSettings
import com.rentaro.core.model.MainClip
import com.rentaro.core.model.MainTrack
import com.rentaro.core.model.MediaKind
import com.rentaro.core.model.Overlay
import com.rentaro.core.model.RelightRig
import com.rentaro.render.ai.SourceFx
import com.google.mediapipe.tasks.vision.handlandmarker.HandLandmarker
import com.google.mediapipe.tasks.vision.poselandmarker.PoseLandmarker
import java.io.File
import java.nio.ByteBuffer
import java.util.WeakHashMap
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToLong
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The constructor is private, so instances only come from of, which keeps one per controller.
 */
class VideoAi private constructor(val ctl: EditorController) {

    /**
     * Coroutines run on the main dispatcher, so the Compose states below are only written from the
     * main thread. The SupervisorJob keeps one failed child from cancelling the other children.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    init {
        // A pending demo script is taken by the next VideoAi created.
        val cmds = demo
        // Clearing demo before launching means only the first instance created after it was set
        // plays the script.
        if (cmds != null) {
            demo = null
            scope.launch { runDemo(cmds) }
        }
    }

    // The live state of the current AI job mirrors here for the sheets.
    var progress by mutableFloatStateOf(0f); private set
    /**
     * The fields from here to relightPanel hold sheet choices that the tools read when they run,
     * rather than clip data.
     */
    var colorRef by mutableStateOf<String?>(null)
    var rfRatio by mutableStateOf<String?>(null)
    /**
     * rfStab and rfSpeed are copied once when reframeApply starts, so changing them while a
     * reframe job runs does not affect that job.
     */
    var rfStab by mutableStateOf(2)
    var rfSpeed by mutableStateOf(1)
    var rfTouched by mutableStateOf(false)
    /**
     * Set by trackKind and read by trackChoose and trackStart. It is cleared when tracking
     * succeeds, when the search finds nothing, or by trackCancel.
     */
    var trackPick by mutableStateOf<TrackPick?>(null)
    var colorPicking by mutableStateOf<String?>(null)
    var relightArmed by mutableStateOf<String?>(null)
    var relightPanel by mutableStateOf<RelightEdit?>(null)
    /**
     * Holds "idle" until ensureFaces moves it to "scanning", "done" or "error".
     */
    var faceStatus by mutableStateOf("idle"); internal set
    var faceProgress by mutableFloatStateOf(0f); internal set
    var faceEtaS by mutableStateOf<Int?>(null); internal set
    var faceError by mutableStateOf<String?>(null); internal set
    var faces by mutableStateOf<Faces.Pack?>(null); internal set
    var poses by mutableStateOf<Poses.Pack?>(null); internal set

    /**
     * The id of the aiTools job now running, or null. run checks it so that only one job runs at a
     * time.
     */
    val busy: String? get() = ctl.aiTools.busy?.id

    var message: Msg?
        get() = ctl.aiTools.message?.let { Msg(it.id, it.text, it.error) }
        set(v) {
            // Setting null does nothing, so a shown message can't be cleared through this
            // property. Each read builds a new Msg from aiTools.
            if (v != null) ctl.aiTools.say(v.id, v.text, v.error)
        }

    /** Plays a comma-separated script of `command:arg` steps and logs the state after each. */
    private suspend fun runDemo(cmds: String) {
        // Waits three seconds before the first step, then runs the steps in order. Empty entries,
        // such as the one after a trailing comma, are skipped.
        delay(3000)
        for (cmd in cmds.split(',').map { it.trim() }.filter { it.isNotEmpty() }) {
            // Parts of one step. Steps that read p[1] need an argument after the colon, and
            // "wait:500" gives p = ["wait", "500"].
            val p = cmd.split(':')
            Log.i(TAG, "demo: $cmd")
            // The target is read again before every step, so an earlier "select" or "seek" changes
            // which clip later steps act on.
            val c = target()
            // Kept so the log reports a message only when this step changed its text.
            val before = message
            when (p[0]) {
                "closesheet" -> ctl.openTool = null
                "adjust" -> if (c != null) {
                    ctl.track.adjustSub = "basic"
                    openInspector(c, "adjust", null)
                }
                "beauty" -> if (c != null) {
                    // Without an argument, the beauty step picks the "soft_glam" look.
                    val makeup = MakeupData.withPick(null, "look", if (p.size > 1) p[1] else "soft_glam")
                    setBeauty(c, null, Beauty(makeup = makeup))
                }
                "chroma" -> if (c != null) keyPut(c, p[1])
                "export" -> ctl.startExport(p.getOrNull(1)?.toInt() ?: 720)
                "select" -> ctl.track.selectClip(ctl.track.clips.getOrNull(p[1].toInt())?.id)
                "speech" -> if (c != null) followSpeech(c, p[1].toInt())
                "flicker" -> if (c != null) flickerApply(c)
                "removebg" -> if (c != null) removeBg(c, true)
                "inspector" -> if (c != null) openInspector(c, p[1], p.getOrNull(2))
                "off" -> if (c != null) {
                    VideoTools.cards(ctl.aiTools).firstOrNull { it.id == p[1] }?.onOff?.invoke()
                }
                "pip" -> ctl.track.editTimeline { tl ->
                    tl.copy(
                        overlays = tl.overlays + Overlay(
                            Ids.make("o"), "main", 0L, min(8000L, ctl.project.durationMs), 2000L,
                            50f, 50f, 80f,
                            ctl.project.width.toFloat() / ctl.project.height.coerceAtLeast(1),
                            radius = 0f,
                            blend = p.getOrNull(1) ?: "normal",
                        ),
                    )
                }
                "auto" -> if (c != null) autoAdjust(c)
                "body" -> if (c != null) {
                    setBeauty(
                        c, null,
                        Beauty(
                            body = mapOf(
                                "refined" to 60f,
                                "longLegs" to 40f,
                                "waist" to 50f,
                                "bodySmooth" to 60f,
                            ),
                        ),
                    )
                }
                "move" -> if (c != null) movement(c, p[1])
                "seek" -> ctl.seek(p[1].toLong())
                "stab" -> if (c != null) stabilize(c, p[1])
                "wait" -> delay(p[1].toLong())
                "focus" -> ctl.aiTools.focus(p[1])
                "match" -> if (c != null) colorMatch(c, ctl.track.clips.getOrNull(p[1].toInt())?.id)
                "split" -> ctl.track.split()
                "track" -> if (c != null) trackKind(c, p[1])
                "correct" -> if (c != null) colorCorrect(c)
                "reframe" -> if (c != null) {
                    // The ratio parts are joined back together, so "reframe:9:16" sets rfRatio to
                    // "9:16".
                    rfRatio = p.drop(1).joinToString(":")
                    reframeApply(c)
                }
                "relight" -> if (c != null) relightPreset(c, p[1])
                "retouch" -> if (c != null) retouchAuto(c)
                "trackstart" -> if (c != null) {
                    // When a detection step left several boxes and none is chosen, the first box
                    // is used so the demo can go on.
                    trackPick?.let { pick ->
                        if (pick.sel == null) pick.boxes.firstOrNull()?.let { trackChoose(it) }
                    }
                    trackStart(c)
                }
                "denoise" -> if (c != null) patchLook(c.id) { it.with("denoise", p[1].toFloat()) }
            }
            // Waits for the job to start, then polls every 100 ms until aiTools is no longer busy,
            // so the log line shows the finished result.
            delay(400)
            while (busy != null) delay(100)

            val now = target()
            // Shows "-" when the message text is unchanged, so an old message is not credited to
            // this step.
            val said = message?.takeIf { it.text != before?.text }
                ?.let { (if (it.error) "error: " else "ok: ") + it.text } ?: "-"
            val stages = listOfNotNull(
                now?.look?.auto?.let { "auto" },
                now?.look?.match?.let { "match" },
                now?.look?.correct?.let { "correct" },
            )
            Log.i(
                TAG,
                "  -> $said | cam=${now?.ai?.cam?.kind} stages=$stages denoise=${now?.look?.get("denoise")}" +
                    " flicker=${now?.ai?.flicker?.t?.size} key=${now?.ai?.key?.color} cutout=${now?.ai?.cutout != null}" +
                    " retouch=${Retouch.on(now?.ai?.beauty)} relight=${now?.ai?.relight?.preset}" +
                    " faces=$faceStatus ${(faceProgress * 100f).toInt()}% pick=${trackPick?.boxes?.size}",
            )
        }
        Log.i(TAG, "demo: done")
    }

    // ─── Shared selectors ───

    class Msg(val id: String, val text: String, val error: Boolean)

    /**
     * Applies only while the selection is a clip. The track's clipId is matched first, and the
     * selection's index is the fallback.
     */
    private fun selected(): MainClip? {
        val s = ctl.selection as? Selection.Clip ?: return null
        return ctl.track.clips.firstOrNull { it.id == ctl.track.clipId }
            ?: ctl.track.clips.getOrNull(s.index)
    }

    /**
     * With no clip selected, the clip under the playhead's output time is used, so tools also work
     * on an unselected clip.
     */
    fun target(): MainClip? = selected()
        ?: MainTrack.clipAtOut(ctl.track.clips, ctl.track.segs, ctl.positionMs.toDouble())?.clip

    /**
     * Gives a 1-based position, so the clip at index 2 reads "clip 3".
     */
    fun targetLabel(): String {
        if (selected() != null) return "the selected clip"
        val c = target() ?: return "a clip"
        val i = ctl.track.clips.indexOfFirst { it.id == c.id }
        return "clip ${i + 1}"
    }

    /** The source file a clip plays from, or null when its media is gone. */
    fun fileOf(c: MainClip): File? {
        // A clip without a mediaId plays the project's source file. A clip whose media record is
        // gone gives null.
        val id = c.mediaId ?: return File(ctl.project.sourcePath)
        return ctl.track.media(id)?.path?.let { File(it) }
    }

    /** A live video clip whose file exists. */
    fun isVideo(c: MainClip?): Boolean {
        // Freeze frames never count as video, even when their source is a video.
        if (c == null || c.freezeAt != null) return false
        val id = c.mediaId ?: return File(ctl.project.sourcePath).exists()
        val m = ctl.track.media(id) ?: return false
        return m.kind == MediaKind.VIDEO && File(m.path).exists()
    }

    /**
     * Returns a user-facing reason the tool can't run, or null when it can.
     */
    fun needVideo(c: MainClip? = target()): String? = when {
        c == null -> "Select a clip, or put the playhead on one"
        !isVideo(c) -> "Works on a video clip"
        else -> null
    }

    /**
     * Like needVideo, but any media kind except AUDIO passes, so both photos and videos are
     * accepted.
     */
    fun needPicture(c: MainClip? = target()): String? {
        if (c == null) return "Select a clip, or put the playhead on one"
        val id = c.mediaId
            ?: return if (File(ctl.project.sourcePath).exists()) null else "Works on a video or photo clip"
        val m = ctl.track.media(id)
        return if (m != null && m.kind != MediaKind.AUDIO && File(m.path).exists()) null
        else "Works on a video or photo clip"
    }

    /**
     * Refuses any clip with a mediaId, so only clips that play the project's source pass. A null
     * clip also passes.
     */
    fun ownVideo(c: MainClip? = target()): String? =
        if (c?.mediaId != null) "Works on your own video" else null

    /**
     * Uses the media's own size when both sides are positive, else the project's. For example,
     * 1080 x 1920 media gives 0.5625. coerceAtLeast(1) avoids dividing by zero.
     */
    fun aspectOf(c: MainClip): Double {
        val m = c.mediaId?.let { ctl.track.media(it) }
        return if (m != null && m.width > 0 && m.height > 0) m.width.toDouble() / m.height
        else ctl.project.width.toDouble() / ctl.project.height.coerceAtLeast(1)
    }

    /** Aspect of the output frame. */
    fun frameAspect(): Double = ctl.outWidth.toDouble() / ctl.outHeight.coerceAtLeast(1)

    /** The current clip with this id, read from the track. */
    fun clip(id: String): MainClip? = ctl.track.clips.firstOrNull { it.id == id }

    /**
     * A non-null key reaches patchClip as "ai-<clipId>-<key>". The change is applied through
     * ClipFixes.with on the clip's current ai.
     */
    fun patchAi(id: String, key: String? = null, f: (ClipAi) -> ClipAi) {
        ctl.track.patchClip(id, key?.let { "ai-$id-$it" }) { c -> c.copy(ai = ClipFixes.with(c.ai, f)) }
    }

    /**
     * A clip with no look starts from a default LookSettings, and the result passes through orNull
     * before it is stored.
     */
    fun patchLook(id: String, key: String? = null, f: (LookSettings) -> LookSettings) {
        ctl.track.patchClip(id, key?.let { "look-$id-$it" }) { c ->
            c.copy(look = f(c.look ?: LookSettings()).orNull())
        }
    }

    /** Runs one job with busy + progress set for the sheets. */
    private fun run(id: String, block: suspend () -> String?) {
        // A second request while a job runs is dropped without any message. A null result reaches
        // aiTools as an empty string.
        if (busy != null) return
        progress = 0f
        ctl.aiTools.job(id) { block() ?: "" }
    }

    /** Reports job progress, 0..1. */
    internal fun on(p: Float) { ctl.aiTools.progress = p; scope.launch { progress = p } }

    private suspend fun framesStats(
        file: File, fromMs: Long, toMs: Long, count: Int, width: Int,
        prog: (Float) -> Unit,
    ): List<Pair<Long, ColorStages.PixelStats>> = withContext(Dispatchers.Default) {
        // The step splits the span evenly by count. For example, 0 to 4000 ms with count 8 gives a
        // 500 ms step. Each frame is scaled to the given width and reduced to pixel stats paired
        // with its time.
        val times = FrameSampler.times(fromMs.toDouble(), toMs.toDouble(), (toMs - fromMs) / count.toDouble())
        val out = ArrayList<Pair<Long, ColorStages.PixelStats>>()
        FrameSampler.sample(file, times, width, onProgress = prog) { frame ->
            out.add(frame.t.toLong() to ColorStages.pixelStats(frame.px, frame.w, frame.h))
        }
        out
    }

    /** The source span a tool samples: a single frame for freezes and stills. */
    private fun span(c: MainClip): Pair<Long, Long> {
        // A freeze samples the 40 ms starting at its frame, and a still samples 0 to 40 ms. Any
        // other clip samples its whole in-to-out span.
        if (c.freezeAt != null) return c.freezeAt!! to c.freezeAt!! + 40L
        val still = isStillImage(c)
        return if (still) 0L to 40L else c.inMs to c.outMs
    }

    /** Whether the clip shows an imported image. */
    private fun isStillImage(c: MainClip): Boolean =
        c.mediaId?.let { ctl.track.media(it)?.kind == MediaKind.IMAGE } == true

    /**
     * Decoding happens on the IO dispatcher. A file that doesn't decode gives null. The bitmap is
     * recycled once its pixels are copied into the buffer, and the stats are computed from the
     * copy.
     */
    internal suspend fun statsOfImage(path: String): ColorStages.PixelStats? = withContext(Dispatchers.IO) {
        val bmp = BitmapFactory.decodeFile(path) ?: return@withContext null
        val w = bmp.width
        val h = bmp.height
        val buf = ByteBuffer.allocate(bmp.byteCount)
        bmp.copyPixelsToBuffer(buf)
        bmp.recycle()
        ColorStages.pixelStats(buf.array(), w, h)
    }

    // ─── Auto adjust ───

    fun autoAdjust(c: MainClip) = run("auto_adjust") {
        val f = fileOf(c) ?: throw ToolError("This clip has no picture to read.")
        val (inMs, outMs) = span(c)
        // Video clips get a frame count from autoSampleCount for their span, with frames 160 wide.
        // Each frame becomes a timed sample for autoTrack.
        val stage = if (!isStillImage(c)) {
            val samples = ColorStages.autoSampleCount(inMs, outMs)
            ColorStages.autoTrack(
                framesStats(f, inMs, outMs, samples, 160, ::on).map { (t, s) -> ColorStages.autoSample(t, s) },
            )
        } else {
            // A still is read once and stands for the whole clip at t = 0.
            val s = statsOfImage(f.path) ?: throw ToolError("Nothing could be read from this clip.")
            ColorStages.autoTrack(listOf(ColorStages.autoSample(0L, s)))
        }
        // autoTrack may return null, and that case ends the job with the same error as an
        // unreadable file.
        val auto = stage ?: throw ToolError("Nothing could be read from this clip.")
        patchLook(c.id) { it.copy(auto = auto) }
        "Auto adjust is on at 80. Change its intensity in Adjust > Basic."
    }

    fun autoOff(c: MainClip) = patchLook(c.id) { it.copy(auto = null) }

    // ─── Match ───

    internal suspend fun pooled(c: MainClip, prog: (Float) -> Unit): ColorStages.PixelStats? {
        val f = fileOf(c) ?: return null
        if (isStillImage(c)) return statsOfImage(f.path)
        val (inMs, outMs) = span(c)
        val frames = framesStats(f, inMs, outMs, 8, 160, prog)
        return ColorStages.poolStats(frames.map { it.second })
    }

    /**
     * toolId lets the image path run under "match_stage" while a clip reference runs under
     * "color_match". Both run ColorMatchTask.
     */
    fun colorMatch(c: MainClip, refId: String?, imagePath: String? = null, toolId: String = "color_match") = run(toolId) {
        ColorMatchTask(refId, this@VideoAi, c, imagePath)()
    }

    fun matchOff(c: MainClip) = patchLook(c.id) { it.copy(match = null) }

    /** The picked image is read on the IO dispatcher, not in the picker callback. */
    fun matchImage(c: MainClip, uri: Uri) {
        // The picked image is copied to "match_ref" in the cache dir, replacing any earlier copy.
        // If the stream can't be opened or the copy fails, nothing happens and no job starts.
        scope.launch {
            val file = withContext(Dispatchers.IO) {
                runCatching {
                    val out = File(ctl.context.cacheDir, "match_ref")
                    ctl.context.contentResolver.openInputStream(uri)!!.use { input ->
                        out.outputStream().use { input.copyTo(it) }
                    }
                    out
                }.getOrNull()
            } ?: return@launch
            // Runs on the main scope after the copy, so run and its busy check happen on the main
            // thread.
            colorMatch(c, null, file.path, "match_stage")
        }
    }

    // ─── Correct ───

    fun colorCorrect(c: MainClip) = run("color_correct") {
        // Reads one frame, 224 wide, from the 40 ms at the start of the span. A still image is
        // read as a whole file instead.
        val f = fileOf(c) ?: throw ToolError("Nothing could be read from this clip.")
        val start = span(c).first
        val s = if (isStillImage(c)) statsOfImage(f.path)
            else framesStats(f, start, start + 40L, 1, 224, ::on).firstOrNull()?.second
        val stats = s ?: throw ToolError("Nothing could be read from this clip.")
        // The correction is stored at strength 80 with values derived from the frame's stats.
        patchLook(c.id) { it.copy(correct = CorrectStage(80f, ColorStages.correctionValues(stats))) }
        // Returning null makes run hand aiTools an empty result text.
        null
    }

    fun correctOff(c: MainClip) = patchLook(c.id) { it.copy(correct = null) }

    // ─── Stabilize ───

    /** Re-derives from the stored raw motion when there is one. */
    fun stabilize(c: MainClip, level: String) {
        // level must be one of the STABILIZE_LEVELS ids, because first throws when none matches.
        val name = Analysis.STABILIZE_LEVELS.first { it.id == level }.name
        // Raw motion is reused only from a stabilize camera. Changing the level then re-derives
        // the path on the spot and posts the message directly, with no job.
        val kept = c.ai?.cam?.takeIf { it.kind == "stabilize" }?.raw
        val cam = c.ai?.cam
        if (kept != null && cam != null) {
            patchAi(c.id) { it.copy(cam = Analysis.stabilizeLevel(cam.t, kept, level, aspectOf(c))) }
            message = Msg("stabilize", "Stabilized (${name.lowercase()}).", false)
            return
        }
        run("stabilize") {
            val f = fileOf(c)!!
            val path = withContext(Dispatchers.Default) {
                FrameSampler.camRaw(f, c.inMs, c.outMs, ::on)?.let { (t, raw) ->
                    Analysis.stabilizeLevel(t, raw, level, aspectOf(c))
                }
            } ?: throw ToolError("The clip is too short to stabilize.")
            patchAi(c.id) { it.copy(cam = path) }
            "Stabilized (${name.lowercase()})."
        }
    }

    fun camOff(c: MainClip) = patchAi(c.id) { it.copy(cam = null) }

    // ─── Reframe + Track objects ───

    /** People in the clip: the stored face track when there is one, else a segmentation pass. */
    private suspend fun subjects(c: MainClip): Pair<FaceTrackLite, List<Analysis.Subject>> {
        // A stored face track with samples is turned into one Subject per sample, so the
        // segmentation pass is skipped.
        c.ai?.face?.takeIf { it.t.isNotEmpty() }?.let { lite ->
            val subj = lite.t.indices.map { i ->
                Analysis.Subject(lite.t[i].toDouble(), lite.cx[i], lite.cy[i], lite.h[i])
            }
            return lite to subj
        }

        val f = fileOf(c)!!
        // Loading the model fills the first 15% of progress and sampling fills the rest. For
        // example, sampling half done reports 0.15 + 0.5 x 0.85 = 0.575.
        val model = Vision.model(ctl.context, Vision.SEGMENT) { p -> on(p * 0.15f) }
        val subjects = withContext(Dispatchers.Default) {
            val seg = Vision.segmenter(ctl.context, model)
            val out = ArrayList<Analysis.Subject>()
            try {
                var last = 0L
                // Samples every 200 ms, stopping 40 ms before the clip's out point, at width 256.
                // Frames with no subject add nothing.
                val times = FrameSampler.times(c.inMs.toDouble(), (c.outMs - 40L).toDouble(), 200.0)
                FrameSampler.sample(f, times, 256, onProgress = { on(it * 0.85f + 0.15f) }) { frame ->
                    ensureActive()
                    // MediaPipe's video mode needs strictly rising timestamps.
                    val ts = maxOf(last + 1, frame.t.toLong())
                    last = ts
                    Vision.subject(seg.segmentForVideo(frame.image, ts), frame.t)?.let { out.add(it) }
                }
            } finally {
                // The segmenter is closed even when sampling fails or is cancelled, and errors
                // from closing are ignored.
                runCatching { seg.close() }
            }
            out
        }
        if (subjects.isEmpty()) throw ToolError("No one was found in this clip.")
        // Same geometry as the stored face track, which is what reframe reads.
        val lite = FaceTrackLite(
            subjects.map { it.t.roundToLong() }, subjects.map { it.cx }, subjects.map { it.cy },
            subjects.map { it.h }, aspectOf(c),
        )
        return lite to subjects
    }

    /** What the sheet highlights: the stored crop's ratio, else the output frame's. */
    fun reframeShown(c: MainClip?): String {
        // A ratio the user picked in the sheet wins over anything derived from the clip.
        rfRatio?.let { return it }

        // When the source's aspect differs from the output frame, the frame's ratio is shown.
        return c?.ai?.cam?.crop?.let { reframeNear(it) }
            ?: c?.let {
                    // A source aspect within 0.02 of the frame aspect counts as the same. A 16:9
                    // source (1.778) in a 9:16 frame (0.5625) differs, so the frame's ratio is
                    // looked up.
                    aspectOf(it).takeIf { a -> a > 0.0 && abs(a - frameAspect()) > 0.02 }?.let { reframeNear(frameAspect()) }
                }
            ?: "original"
    }

    /**
     * Matches within 0.01 and skips the zero-ratio entry, so an aspect with no close entry gives
     * null.
     */
    private fun reframeNear(ar: Double) =
        Analysis.REFRAME_RATIOS.firstOrNull { it.r != 0.0 && abs(it.r - ar) < 0.01 }?.id

    fun reframeApply(c: MainClip) {
        val ratio = Analysis.REFRAME_RATIOS.first { it.id == reframeShown(c) }
        // A ratio of 0 removes only a reframe camera, leaves any other camera kind alone, and
        // clears the sheet choice without starting a job.
        if (ratio.r == 0.0) {
            if (c.ai?.cam?.kind == "reframe") camOff(c)
            rfRatio = null
            return
        }
        val stab = rfStab; val speed = rfSpeed
        run("reframe") {
            val (lite, subjects) = subjects(c)
            // The face track is stored with the crop, so a later reframe of the same clip reuses
            // it instead of segmenting again.
            patchAi(c.id) { it.copy(cam = Analysis.reframeBoxes(subjects, aspectOf(c), ratio.r, stab, speed), face = lite) }
            // Clears the sheet choice only on success, so a failed job keeps the user's ratio.
            rfRatio = null; rfTouched = false
            "Reframed to ${ratio.label}, following the person."
        }
    }

    fun trackKind(c: MainClip, target: String) {
        val f = fileOf(c) ?: return
        if (c.ai?.cam?.kind == "track") camOff(c)
        // The playhead's source time is clamped into the clip, ending 40 ms before its out point,
        // and becomes the reference frame for the lock.
        val nowMs = ctl.track.srcMs().toDouble()
            .coerceIn(c.inMs.toDouble(), (c.outMs - 40L).toDouble())
        // "custom" skips detection and leaves an empty box list, so the user draws the area.
        if (target == "custom") {
            trackPick = TrackPick(c.id, target, nowMs, emptyList(), null)
            return
        }
        run("track") {
            val boxes = withContext(Dispatchers.Default) { candidates(f, target, nowMs) }
            if (boxes.isEmpty()) { trackPick = null; throw ToolError("No object to track. Select another object or use Custom to select an area.") }
            // A single found box is chosen right away. With several, sel stays null until
            // trackChoose.
            trackPick = TrackPick(c.id, target, nowMs, boxes, if (boxes.size == 1) boxes[0] else null)
            if (boxes.size == 1) "Found it: Start to track it." else "Click to select the object you want to track."
        }
    }

    internal suspend fun candidates(f: File, kind: String, nowMs: Double): List<LockTrack.Box> {
        if (kind == "face") {
            // Faces are scanned over the 400 ms before the reference time at a 66 ms step, and
            // only the last scanned frame's faces become boxes.
            val pack = FaceScan.scan(ctl.context, f, (nowMs - 400.0).coerceAtLeast(0.0), nowMs, 66.0).pack
            return pack.frames.lastOrNull()?.faces?.map { face -> Faces.box(face).let { b -> LockTrack.Box(b[0], b[1], b[2], b[3]) } } ?: emptyList()
        }
        // detect overwrites out on every frame, so only the last sampled frame's boxes are
        // returned.
        var out: List<LockTrack.Box> = emptyList()
        detect(f, kind, FrameSampler.times((nowMs - 400.0).coerceAtLeast(0.0), nowMs, 66.0)) { _, boxes -> out = boxes }
        return out
    }

    /** Runs the pose ("body") or hand landmarker over the given times. */
    internal suspend fun detect(
        f: File, kind: String, times: List<Double>,
        prog: (Float) -> Unit = {},
        each: (Double, List<LockTrack.Box>) -> Unit,
    ) {
        // Only "body" uses the pose landmarker. Any other kind uses the hand landmarker.
        val pose = kind == "body"
        // Loading the model fills the first 10% of prog and sampling fills the rest.
        val model = Vision.model(ctl.context, if (pose) Vision.POSE else Vision.HAND) { prog(it * 0.1f) }
        var ph: HandLandmarker? = null
        var pp: PoseLandmarker? = null
        if (pose) pp = Vision.poses(ctl.context, model, 5) else ph = Vision.hands(ctl.context, model, 4)
        try {
            var last = 0L
            FrameSampler.sample(f, times, 640, onProgress = { prog(it * 0.9f + 0.1f) }) { frame ->
                // MediaPipe's video mode needs strictly rising timestamps.
                val ts = maxOf(last + 1, frame.t.toLong())
                last = ts
                // Only the landmarker chosen above was created, so this frame uses pp or ph to
                // match the pose flag.
                val boxes = if (pose) Vision.boxes(pp!!.detectForVideo(frame.image, ts))
                    else Vision.boxes(ph!!.detectForVideo(frame.image, ts))
                each(frame.t, boxes)
            }
        } finally {
            // Both close calls are guarded, and the one for the landmarker never created does
            // nothing.
            runCatching { pp?.close() }
            runCatching { ph?.close() }
        }
    }

    fun trackChoose(b: LockTrack.Box) {
        // Replaces only the chosen box. With no pick open, it does nothing.
        trackPick = trackPick?.let { TrackPick(it.clipId, it.target, it.refMs, it.boxes, b) }
    }
    fun trackCancel() { trackPick = null }

    fun trackStart(c: MainClip) {
        // Returns silently when no pick is open, no box is chosen or the clip's file is gone.
        val pick = trackPick ?: return
        val sel = pick.sel ?: return
        val f = fileOf(c) ?: return
        run("track") {
            val raw = withContext(Dispatchers.Default) {
                trackRaw(pick, f, c, sel)
            }
            // No usable samples ends the job with an error and leaves the pick open for another
            // try.
            val samples = LockTrack.samples(raw) ?: throw ToolError("No object to track. Select another object or use Custom to select an area.")
            patchAi(c.id) {
                it.copy(cam = Analysis.lockPath(samples, pick.refMs, aspectOf(c), pick.target))
            }
            trackPick = null
            "Tracking done: the subject stays where it was on the frame you picked."
        }
    }

    /**
     * "fit" and "size" toggle their own flags, and any other key toggles blur. A clip without a
     * camera lock is left unchanged.
     */
    fun trackFlag(c: MainClip, k: String) = patchAi(c.id) { a ->
        val cam = a.cam
        val lock = cam?.lock
        if (cam == null || lock == null) a
        else a.copy(cam = cam.copy(lock = when (k) {
            "fit" -> lock.copy(fit = !lock.fit)
            "size" -> lock.copy(size = !lock.size)
            else -> lock.copy(blur = !lock.blur)
        }))
    }

    // ─── Movement ───

    fun movement(c: MainClip, preset: String) {
        // A stored movement analysis only re-derives with the new preset.
        if (c.ai?.cam?.takeIf { it.kind == "movement" }?.motion != null) { movementRegen(c, preset); return }
        val f = fileOf(c) ?: return
        run("movement") {
            val (motion, ev, g) = withContext(Dispatchers.Default) {
                movementAnalysis(f, c, preset)
            }
            // A new analysis starts with scale, rotation and distance all at 50. movementRegen
            // changes them later.
            patchAi(c.id) { it.copy(cam = Analysis.smartMotion(motion, c.inMs.toDouble(), c.outMs.toDouble(), preset, 50, 50, 50)) }
            on(1f)
            "Moving on ${if (ev > 0) "${min(ev, motion.ev.size)} beats" else "no beats"} and $g gestures."
        }
    }

    /** Re-derives the path from the stored motion analysis with new settings. */
    fun movementRegen(c: MainClip, preset: String? = null, scale: Int? = null, rot: Int? = null, dist: Int? = null) {
        // Needs a stored movement analysis. Null arguments keep the earlier values, and the path
        // is rebuilt at once with no job.
        val prev = c.ai?.cam?.motion ?: return
        val m = prev.copy(
            preset = preset ?: prev.preset, scale = scale ?: prev.scale,
            rot = rot ?: prev.rot, dist = dist ?: prev.dist,
        )
        patchAi(c.id, "move") { it.copy(cam = Analysis.smartMotion(m, c.inMs.toDouble(), c.outMs.toDouble(), m.preset, m.scale, m.rot, m.dist)) }
    }

    fun followSpeech(c: MainClip, level: Int) {
        // A project without a transcript passes an empty word list. speechMovement returning null
        // makes this post an error instead of changing the clip.
        val words = ctl.project.transcript?.words ?: emptyList()
        val path = Movement.speechMovement(words.map { Movement.Word(it.text, it.startMs, it.endMs, it.emphasis) }, c.inMs, c.outMs, level.toDouble())
        if (path == null) {
            message = Msg("movement", "No captions on this clip to follow.", true)
            return
        }
        patchAi(c.id, "speech") { it.copy(cam = path) }
    }

    // ─── Flicker ───

    var flickMode by mutableStateOf("timelapse")
    var flickLevel by mutableStateOf("rec")

    /**
     * Always updates the sheet defaults. A clip with stored flicker data also gets the new mode or
     * level, without analyzing it again.
     */
    fun flickerSet(c: MainClip, mode: String? = null, level: String? = null) {
        mode?.let { flickMode = it }; level?.let { flickLevel = it }
        c.ai?.flicker?.takeIf { it.m != null }?.let { fl ->
            patchAi(c.id) { a -> a.copy(flicker = fl.copy(mode = mode ?: fl.mode, level = level ?: fl.level)) }
        }
    }

    fun flickerApply(c: MainClip) {
        val f = fileOf(c) ?: return
        val mode = flickMode; val level = flickLevel
        run("flicker") {
            // lumaGrid returns one time per frame plus a flat list of luma cells for all frames.
            val (times, grid) = withContext(Dispatchers.Default) { FrameSampler.lumaGrid(f, c.inMs, c.outMs, ::on) }
            if (times.size < 3) throw ToolError("The clip is too short.")
            // Each frame contributes one 8 x 5 cell grid.
            val cells = 40

            // The indices kept come from Analysis.evenly over times.size, with 3000 as its cap
            // argument. Index k selects times[k] and cells k x 40 up to k x 40 + 40, so k = 2
            // takes cells 80 to 119.
            val keep = Analysis.evenly(times.size, 3000)
            patchAi(c.id) { it.copy(flicker = Flicker(
                t = keep.map { k -> times[k.toInt()] },
                m = keep.flatMap { k -> val b = k.toInt() * cells; grid.subList(b, b + cells) },
                cols = 8, rows = 5, mode = mode, level = level,
            )) }
            "Flicker evened out."
        }
    }

    // ─── Chroma key ───

    var keyColor by mutableStateOf("#00b140")
    /**
     * The first key on a clip is created with this color. Later calls change only the color and
     * keep the key's other settings.
     */
    fun keyPut(c: MainClip, col: String) { keyColor = col; patchAi(c.id) { a -> a.copy(key = (a.key ?: ChromaKey(col)).copy(color = col)) } }

    // ─── Remove BG ───
    // The mask itself is produced by ctl.ensureCutout().

    fun removeBg(c: MainClip, on: Boolean) {
        val source = ctl.project.sourcePath
        // Turning on builds a cutout with no earlier one. Turning off still passes the current
        // cutout to flipCutout but stores null.
        patchAi(c.id) { a ->
            val cutout = if (on) {
                ClipFixes.flipCutout(null, c.id, source)
            } else {
                ClipFixes.flipCutout(a.cutout, c.id, source)
                null
            }
            a.copy(cutout = cutout)
        }
        // Only turning on asks the controller for the mask.
        if (on) ctl.ensureCutout()
    }

    // ─── Retouch / Relight / Beauty ───

    fun retouchAuto(c: MainClip) { patchAi(c.id) { it.copy(beauty = Retouch.AUTO) }; ensureFaces() }

    fun relightPreset(c: MainClip, id: String) {
        // An unknown preset id changes nothing. Relight also asks for the cutout, in addition to
        // faces.
        val rig = Relight.rigFromPreset(id) ?: return
        patchAi(c.id) { it.copy(relight = rig) }; ensureFaces(); ctl.ensureCutout()
    }

    fun setBeauty(c: MainClip, key: String?, b: Beauty?) {
        // A beauty is stored only when it turns on retouching, lists something off or sets a tone.
        // Otherwise the clip's beauty becomes null.
        patchAi(c.id, key) { a -> a.copy(beauty = if (b != null && (Retouch.on(b) || b.off.isNotEmpty() || b.tone != null)) b else null) }
        ensureFaces()
    }

    fun setRelight(c: MainClip, key: String?, r: RelightRig?) {
        patchAi(c.id, key) { it.copy(relight = r) }
        // Clearing relight doesn't start a face scan.
        if (r != null) ensureFaces()
    }

    // ─── The face pack (loaded on first use, scans in the background) ───

    internal fun packFile() = SourceFx.facesFile(ctl.project)
    fun loadFaces(): Faces.Pack? {
        // Read from file once and cached. While the file is missing, the value stays null and each
        // call checks again.
        if (faces == null) faces = packFile().takeIf { it.exists() }?.inputStream()?.use { Faces.decode(it) }
        return faces
    }

    internal fun poseFile() = SourceFx.posesFile(ctl.project)
    fun loadPoses(): Poses.Pack? {
        if (poses == null) poses = poseFile().takeIf { it.exists() }?.inputStream()?.use { Poses.decode(it) }
        return poses
    }

    private var faceJob: Job? = null
    fun ensureFaces() {
        // A scan already running makes this return, and the spans it misses are picked up on a
        // later call.
        if (faceJob?.isActive == true) return
        val pack = loadFaces()

        // Only spans scanned with known cuts count as covered.
        val wantFaces = ctl.track.clips.filter(SourceFx::wantsFaces)
            .flatMap { Faces.unscanned(pack?.takeIf { p -> p.cutsKnown }, it.inMs, it.outMs) }
        val wantPoses = ctl.track.clips.filter(SourceFx::wantsPose)
            .flatMap { c -> Poses.unscanned(loadPoses()?.takeIf { it.cutsKnown }, c.inMs, c.outMs) }
        if (wantFaces.isEmpty() && wantPoses.isEmpty()) {
            // Nothing left to scan marks the pack done, unless an earlier error should stay
            // visible. Without a pack, the status is not changed.
            if (pack != null && faceStatus != "error") faceStatus = "done"
            return
        }
        val f = File(ctl.project.sourcePath)
        // Resets the shared scan state before launching, so the sheets don't show an old error or
        // percentage.
        faceStatus = "scanning"; faceError = null; faceProgress = 0f; faceEtaS = null
        faceJob = scope.launch {
            try {
                withContext(Dispatchers.Default) {
                    FaceScan.scanSource(ctl.context, f, wantFaces, wantPoses, packFile(), poseFile()) { p, eta ->
                        scope.launch { faceProgress = p; faceEtaS = eta }
                    }
                }
                // The cached packs are dropped so the loads read the files the scan just wrote.
                faces = null; poses = null
                loadFaces(); loadPoses()
                faceStatus = "done"
            } catch (e: CancellationException) {
                // Rethrown so cancel() ends the scan quietly instead of showing it as an error.
                throw e
            } catch (e: Throwable) {
                faceError = e.message
                faceStatus = "error"
            }
        }
    }

    /** Ids of the faces at the playhead, clamped to the clip. */
    fun facesHere(c: MainClip): List<Int> =
        Faces.facesAt(faces, ctl.track.srcMs().toDouble().coerceIn(c.inMs.toDouble(), c.outMs.toDouble())).map { it.id }

    /** True when the clip's whole span was scanned and no face was found in it. */
    fun noFaceIn(c: MainClip): Boolean {
        // Unknown until a face pack is loaded. A scanned span counts as covering the clip within
        // 50 ms at each end, so span 1040 to 4960 covers a clip from 1000 to 5000.
        val pack = faces ?: return false
        return pack.spans.any { (a, b) -> a <= c.inMs + 50 && b >= c.outMs - 50 } &&
            !pack.frames.any { it.t >= c.inMs && it.t <= c.outMs && it.faces.isNotEmpty() }
    }
    /**
     * Gives "here" when a pose exists at the clamped playhead, "none" when the clip's span was
     * scanned with none found, and "unknown" otherwise.
     */
    fun bodyHere(c: MainClip): String {
        val pack = poses; val at = ctl.track.srcMs().toDouble().coerceIn(c.inMs.toDouble(), c.outMs.toDouble())
        return when {
            Poses.at(pack, at) != null -> "here"
            pack?.spans?.any { (a, b) -> a <= c.inMs + 50 && b >= c.outMs - 50 } == true -> "none"
            else -> "unknown"
        }
    }

    /**
     * Cancels only the background face and pose scan, not a job started by run.
     */
    fun cancel() { faceJob?.cancel() }

    // ─── The project aspect ───

    fun setProjectAspect(r: String) {
        // Any ratio other than the three listed is ignored.
        val a = when (r) {
            "9:16" -> Aspect.PORTRAIT_9_16
            "16:9" -> Aspect.LANDSCAPE_16_9
            "1:1" -> Aspect.SQUARE_1_1
            else -> return
        }
        ctl.edit { it.copy(aspect = a) }
    }

    // ─── Selection + inspector nav ───

    fun openInspector(c: MainClip, tab: String, videoSub: String?) {
        // Selects the clip first so the inspector opens on it. A null videoSub keeps the current
        // sub-tab.
        ctl.track.selectClip(c.id)
        videoSub?.let { ctl.track.videoSub = it }
        ctl.track.openClip(tab)
    }

    class RelightEdit(val clipId: String, val sel: Int, val select: (Int) -> Unit)

    /**
     * Thrown inside jobs with a message written for the user.
     */
    class ToolError(msg: String) : Exception(msg)

    /**
     * refMs is the source time the candidate boxes were found at. sel is the box chosen for
     * tracking, or null.
     */
    class TrackPick(
        val clipId: String,
        val target: String,
        val refMs: Double,
        val boxes: List<LockTrack.Box>,
        val sel: LockTrack.Box?,
    )

    companion object {
        const val TAG = "RentaroVideoAi"

        /**
         * Volatile so a script set on one thread is seen when an instance is created on another.
         */
        @Volatile
        var demo: String? = null

        private val all = WeakHashMap<EditorController, VideoAi>()
        /**
         * The lookup and creation happen under one lock, so two callers never get two instances
         * for the same controller.
         */
        fun of(ctl: EditorController): VideoAi = synchronized(all) { all.getOrPut(ctl) { VideoAi(ctl) } }

        /** Lets the controller's instance go when its editor closes; the instance holds the controller. */
        fun release(ctl: EditorController) { synchronized(all) { all.remove(ctl) } }
    }
}
