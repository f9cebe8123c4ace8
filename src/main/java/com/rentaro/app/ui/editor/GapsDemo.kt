/*
 * Runs a queued, comma-separated script of editor commands against an EditorController, one step
 * at a time with a pause after each step. A caller sets demo, and run consumes it and clears it,
 * so each script runs once; running stays true for the whole script, even when a step throws. The
 * first word of each step picks an action, such as seeking, playback, clip transforms, fades,
 * speed, graphics placement and exports, and some actions log the resulting project state.
 * mattePack draws a drifting white oval on each frame, encodes the frames as PNGs and writes JSON
 * metadata followed by the PNG bytes into one file beside the source.
 */
package com.rentaro.app.ui.editor

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.util.Log
import com.rentaro.app.bench.EditBench
import com.rentaro.app.ui.editor.graphics.FacePlaces
import com.rentaro.app.ui.editor.graphics.GfxDemo
import com.rentaro.app.ui.editor.graphics.GfxImageDemo
import com.rentaro.app.ui.editor.graphics.StandIns
import com.rentaro.app.ui.editor.graphics.setLasts
import com.rentaro.app.ui.editor.graphics.setStarts
import com.rentaro.app.ui.editor.inspect.extractAudio
import com.rentaro.core.model.ClipTransform
import com.rentaro.core.model.CutoutStroke
import com.rentaro.core.model.Keyframe
import com.rentaro.core.model.MatteRef
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import kotlin.math.sin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Runs a comma-separated list of editor demo commands against an [EditorController].
 */
object GapsDemo {
    /**
     * Script to run next. It is read by run and cleared by steps, so setting it again queues a new
     * script. It is volatile so that a write from another thread is seen.
     */
    @Volatile var demo: String? = null
    /**
     * Set only by the cutoutwait step; nothing in this object reads it or resets it.
     */
    @Volatile var forceWait = false
    /**
     * True while a script runs. The finally block clears it even when a step throws or the
     * coroutine is cancelled.
     */
    @Volatile var running = false

    /**
     * Returns at once when no script is queued.
     */
    suspend fun run(ctl: EditorController) {
        val cmds = demo ?: return
        running = true
        try { steps(ctl, cmds) } finally { running = false }
    }

    private suspend fun steps(ctl: EditorController, cmds: String) {
        // Cleared before the start delay, so a second run call during that delay finds nothing and
        // does not repeat the script.
        demo = null
        delay(2500)
        // Entries that are blank after trimming are dropped, so "play,,wait 500," gives two steps.
        for (step in cmds.split(',').map { it.trim() }.filter { it.isNotEmpty() }) {
            val a = step.split(*charArrayOf())
            Log.i("RentaroGaps", "demo: $step")
            // A first word that matches no branch gets only the log line and the trailing pause. A
            // missing or unparsable argument throws out of steps and ends the script, and run
            // still resets running.
            when (a[0]) {
                "seek" -> ctl.seek(a[1].toLong())
                "play" -> ctl.togglePlay()
                "closesheet" -> ctl.openTool = null
                "wait" -> delay(a[1].toLong())
                "gdump" -> for (g in ctl.project.graphics) {
                    // From each graphic's params, only the place and mode entries are logged.
                    Log.i("RentaroGaps", "graphic ${g.templateId} ${g.startMs}+${g.durationMs} " +
                        "box=${g.box} params=${g.params.filterKeys { it == "place" || it == "mode" }} " +
                        "beats=${g.beats} rate=${g.rate}")
                }
                "move" -> ctl.track.clips.getOrNull(0)?.let { clip ->
                    ctl.track.patchClip(clip.id) { c ->
                        c.copy(tx = (c.tx ?: ClipTransform())
                            .copy(x = a[1].toFloat(), y = a[2].toFloat(), scale = a[3].toFloat()))
                    }
                }
                "clipfade" -> ctl.track.clips.getOrNull(0)?.let { clip ->
                    ctl.track.patchClip(clip.id) { c -> c.copy(inFadeMs = a[1].toLong(),
                        outFadeMs = a[1].toLong()) }
                }
                "clipspeed" -> {
                    // Only the first clip is changed; with no clips the step just waits and logs.
                    ctl.track.clips.getOrNull(0)?.let { clip ->
                        ctl.track.patchClip(clip.id) { c -> c.copy(speed = a[1].toFloat()) }
                    }
                    // The pause comes before the log, so the edit duration is read some time after
                    // the speed patch.
                    delay(300)
                    Log.i("RentaroGfx", "clip speed ${a[1]}: the edit ${ctl.outDurationMs} ms, " +
                        "the source ${ctl.project.durationMs}")
                }
                "select" -> ctl.track.selectClip(ctl.track.clips.getOrNull(a[1].toInt())?.id)
                "behind" -> {
                    // Passes a one-element list holding the parsed index.
                    ctl.toggleBehind(listOf(a[1].toInt()))
                }
                "gsel" -> ctl.graphics.select(a[1])
                "blend" -> ctl.edit { p -> p.copy(style = p.style.copy(text = p.style.text.copy(
                    blend = if (a[1] == "normal") null else a[1]))) }
                "answers" -> {
                    // The path is resolved inside the app's external files directory.
                    StandIns.load(File(ctl.context.getExternalFilesDir(null), a[1]))
                    // Drop the cached designs so they are looked up again.
                    ctl.context.getSharedPreferences("rentaro_talk_designs", 0).edit().clear().commit()
                }
                "picdemo" -> {
                    // The optional third word overrides the slow-down in ms.
                    GfxImageDemo.slowMs = a.getOrNull(2)?.toLong() ?: 3000
                    // slowMs is set before pending, so the new slow-down is already in place when
                    // the picture is queued.
                    GfxImageDemo.pending =
                        Uri.fromFile(File(ctl.context.getExternalFilesDir(null), "demo/${a[1]}"))
                }
                "gtab" -> ctl.graphics.tab = a[1].toInt()
                "inspector" -> ctl.track.openClip(a[1])
                "gstarts", "glasts" -> {
                    // Converts seconds to milliseconds with truncation, so "1.5" gives 1500 and
                    // "0.0015" gives 1.
                    val s = (a[2].toFloat() * 1000).toLong()
                    if (a[0] == "gstarts") ctl.setStarts(a[1], s) else ctl.setLasts(a[1], s)
                    delay(200)
                    // Logs only when a graphic with that id exists, after a short pause.
                    ctl.project.graphics.find { it.id == a[1] }?.let { g ->
                        Log.i("RentaroGfx", "${a[0]} ${a[1]} ${a[2]} s: starts ${g.startMs} ms, " +
                            "lasts ${g.durationMs} ms, ends ${g.startMs + g.durationMs} ms " +
                            "(the edit ${ctl.outDurationMs}")
                    }
                }
                "fix" -> ctl.matteFix.enter()
                "" -> GfxDemo.log = true
                "gscene" -> {
                    // Picks the file in this order: the named file under demo/ when given, then
                    // gfxscene.json beside the source when it exists, then demo/gfxscene.json even
                    // if it is absent.
                    val f = a.getOrNull(1)?.let { File(ctl.context.getExternalFilesDir(null), "demo/$it") }
                        ?: File(File(ctl.project.sourcePath).parentFile, "gfxscene.json").takeIf { it.exists() }
                        ?: File(ctl.context.getExternalFilesDir(null), "demo/gfxscene.json")
                    // The file is read on the IO dispatcher. The returned graphics are appended to
                    // the project's existing ones.
                    val list = withContext(Dispatchers.IO) { EditBench.sceneGraphics(ctl.context, f) }
                    ctl.edit { p -> p.copy(graphics = p.graphics + list) }
                }
                "export" -> ctl.startExport(a.getOrNull(1)?.toInt() ?: 720)
                "cutoutwait" -> forceWait = true
                "graphic" -> { ctl.graphics.addFromLibrary(a[1]) }
                "" -> ctl.edit { p -> p.copy(style = p.style.copy(kf = p.style.kf.orEmpty() +
                    (a[1] to listOf(Keyframe(a[2].toLong(), a[3].toFloat()),
                        Keyframe(a[4].toLong(), a[5].toFloat()))))) }
                "" -> {
                    // Without a clip the step is skipped, pause included.
                    val clip = ctl.track.clips.getOrNull(0) ?: continue
                    val kf = mapOf(a[1] to listOf(
                        Keyframe(a[2].toLong(), a[3].toFloat(),
                            e = a.getOrNull(6)),
                        Keyframe(a[4].toLong(), a[5].toFloat())))
                    ctl.track.patchClip(clip.id) { c -> c.copy(kf = (c.kf ?: emptyMap()) + kf) }
                }
                "autograph" -> {
                    // After starting, it polls autoBusy every 200 ms with no time limit, then logs
                    // autoNote.
                    ctl.graphics.api.autoAdd()
                    while (ctl.graphics.api.autoBusy) delay(200)
                    Log.i("RentaroGaps", "auto: ${ctl.graphics.api.autoNote}")
                }
                "mattedemo" -> mattePack(ctl)
                "facewait" -> FacePlaces.lookTimeoutMs = a[1].toLong()
                "extractaudio" -> ctl.track.clips.getOrNull(0)?.let { extractAudio(ctl, it) }
                "fixstroke" -> ctl.setCutoutFixes(ctl.project.cutoutFixes +
                    CutoutStroke("fx_demo${ctl.project.cutoutFixes.size}", a[1], 0.0,
                        ctl.project.durationMs.toDouble(),
                        listOf(a[2].toFloat(), a[3].toFloat(), a[2].toFloat() + 0.001f, a[3].toFloat()),
                        a[4].toFloat()))
            }
            // Every step gets this extra 300 ms, wait steps included.
            delay(300)
        }
        Log.i("RentaroGaps", "demo: done")
    }

    /**
     * Builds a mask pack on the IO dispatcher, then passes its path to demoMatte.
     */
    private suspend fun mattePack(ctl: EditorController) {
        val p = ctl.project
        val f = withContext(Dispatchers.IO) {
            val file = File(File(p.sourcePath).parentFile, "masks.pack")
            val w = 180
            // Keeps the source aspect ratio at 180 px wide. For example, a 1920x1080 source gives
            // 180*1080/1920 = 101.25, which becomes 101. The width is floored at 1 to avoid
            // dividing by zero, and the height is floored at 2.
            val h = (w.toFloat() * p.height / p.width.coerceAtLeast(1)).toInt().coerceAtLeast(2)
            val fps = 15.0
            // One frame per 1/15 s, so a 10 s project gives 150 frames; a project shorter than
            // 1/15 s gives none.
            val n = (p.durationMs / 1000.0 * fps).toInt()
            val pngs = ArrayList<ByteArray>()
            val frames = JSONArray()
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
            // Each frame starts from a fresh transparent ARGB bitmap, so only the oval is white.
            for (i in 0 until n) {
                val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                val c = Canvas(bmp)
                // an oval head, drifting gently
                val cx = w / 2f + (sin(i / fps) * w * 0.08).toFloat()
                // The oval spans 56% of the width and runs from 18% of the height to 110%, so its
                // bottom is cut off by the frame edge.
                c.drawOval(cx - w * 0.28f, h * 0.18f, cx + w * 0.28f, h * 1.1f, paint)
                val bmpBytes = ByteArrayOutputStream()
                bmp.compress(Bitmap.CompressFormat.PNG, 100, bmpBytes)
                // Recycling after compression frees each bitmap's pixels; only the PNG bytes are
                // kept.
                bmp.recycle()
                val bytes = bmpBytes.toByteArray()
                pngs.add(bytes)
                // Stores each frame's index and byte length, so a reader can slice the
                // concatenated PNGs in order.
                frames.put(JSONObject().put("idx", i).put("len", bytes.size))
            }
            val nearX = org.json.JSONArray(); val cream = org.json.JSONArray()
            val hair = org.json.JSONArray(); val head = org.json.JSONArray(); val chin = org.json.JSONArray()
            // Samples every third frame. Times are in ms, so i = 3 gives 200 ms.
            for (i in 0 until n step 3) {
                // a head that drifts
                nearX.put(i * 1000.0 / fps)
                // Matches the oval's centre as a fraction of the width: cx / w = 0.5 + sin(i /
                // fps) * 0.08.
                cream.put(0.5 + kotlin.math.sin(i / fps) * 0.08)
                hair.put(0.2)
                // Fixed fractions that do not follow the oval's drift.
                head.put(0.26); chin.put(0.42)
            }
            // Records both the mask size and the source size, so the masks can be scaled back to
            // the source.
            val meta = JSONObject().put("", 2).put("kind", "masks").put("fps", fps.toInt())
                .put("width", w).put("height", h).put("srcWidth", p.width).put("srcHeight", p.height)
                .put("durationMs", p.durationMs)
                .put("faceTrack", org.json.JSONObject().put("", 1)
                    .put("", nearX).put("", cream).put("headTop", hair)
                    .put("faceTop", head).put("faceBottom", chin))
                .put("frames", frames).toString().toByteArray()
            // Overwrites any existing file. The PNGs follow the metadata with no separators, so
            // the per-frame lengths are the only way to split them.
            FileOutputStream(file).use { out ->
                out.write(byteArrayOf())
                out.write(meta)
                for (png in pngs) out.write(png)
            }
            file
        }
        // Runs after the IO block returns, on the calling coroutine's context, with the file's
        // absolute path and the current time.
        ctl.demoMatte(MatteRef("demo", f.absolutePath, System.currentTimeMillis()))
    }
}
