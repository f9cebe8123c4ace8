/*
 * Runs export and render benchmarks on one source video in the bench directory. Each entry in a
 * list of mode strings is sent to one handler, chosen by its prefix or pattern: lane cost, scan,
 * edit, AI edit, hardware ceiling, look templates, caption templates, or a word-pop export through
 * LocalExporter. Modes run one after another and share global switches on render singletons such
 * as GraphicsSpeed, CaptionSpeed and DomPainter. A mode sets these switches before it runs, and
 * they are reset afterwards. Result lines go to the log callback, and successful ones are also
 * appended to results.txt.
 */
package com.rentaro.app.bench

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Debug
import android.util.Log
import com.rentaro.app.ai.AiVideoBench
import com.rentaro.core.model.CaptionStyle
import com.rentaro.core.model.Captions
import com.rentaro.core.model.GraphicsBox
import com.rentaro.core.model.GraphicsInstance
import com.rentaro.core.model.ResolvedLine
import com.rentaro.core.model.TWord
import com.rentaro.core.model.Word
import com.rentaro.render.FrameRenderer
import com.rentaro.render.bench.HardwareCeiling
import com.rentaro.render.captions.CaptionTemplates
import com.rentaro.render.captions.engine.CaptionSpeed
import com.rentaro.render.captions.looks.CleanLookLayer
import com.rentaro.render.captions.looks.dom.DomPainter
import com.rentaro.render.export.LocalExporter
import com.rentaro.render.gpu.MaskUploads
import com.rentaro.render.gpu.PersonSplit
import com.rentaro.render.graphics.GraphicsEngine
import com.rentaro.render.graphics.GraphicsLayer
import com.rentaro.render.graphics.GraphicsSpeed
import com.rentaro.render.graphics.LaneCost
import com.rentaro.render.templates.WordPopRenderer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import java.io.File

/**
 * Export and render benchmarks over a source video in [benchDir]. Each mode logs its result
 * and appends it as one line to `results.txt`.
 */
object Bench {
    /**
     * Tag for every android.util.Log call here, including logLine.
     */
    private const val TAG = "RentaroBench"

    /** How often each mode has run, so repeated runs get their own output file. */
    private val seen = HashMap<String, Int>()

    /** App-specific external dir holding source videos, outputs and results. */
    fun benchDir(context: Context): File =
        File(context.getExternalFilesDir(null), "bench").also { it.mkdirs() }

    /** Evenly spaced words cycling through a fixed sentence, up to `durationMs`. */
    fun fakeWords(durationMs: Long): List<Word> {
        // The sentence is split into words and cycled, so a long duration reuses it many times.
        val text = "this is how we make captions fast on every phone without waiting for the cloud"
        val words = text.split(" ")
        // The first word starts 200 ms in, not at zero.
        var t = 200L
        val out = mutableListOf<Word>()
        var i = 0
        // Each word lasts 330 ms and the next starts 380 ms later, leaving a 50 ms gap. For
        // durationMs = 1000, words start at 200 and 580, and 960 fails because 1260 is not below
        // 1000. A word can end up to 30 ms past durationMs, and a duration of 500 ms or less
        // yields an empty list.
        while (t + 300 < durationMs) {
            // The modulo wraps the index back to the start of the sentence after its last word.
            out += Word(words[i % words.size], t, t + 330)
            t += 380
            i++
        }
        return out
    }

    /**
     * Runs each mode in the given order against the file called name in benchDir. It stops at
     * once, without touching results.txt, when that file is missing. The log callback gets start,
     * result and failure lines.
     */
    suspend fun run(context: Context, name: String, modes: List<String>, log: (String) -> Unit) {
        val dir = benchDir(context)
        val src = File(dir, name)
        if (!src.exists()) {
            log("missing ${src.absolutePath}")
            return
        }
        val exporter = LocalExporter(context)
        // Ten minutes of fake words, 1578 of them (starts 200, 580, … up to 599,660 ms), are
        // grouped by Captions.chunk and shared by the caption and word-pop modes.
        val chunks = Captions.chunk(fakeWords(10 * 60_000L), 3)
        // Lines are appended to this file and never truncated, so results from earlier calls
        // remain.
        val results = File(dir, "results.txt")

        for (mode in modes) {
            // The increment runs under the map's lock and returns the new count, so the first run
            // of a mode gets 1.
            val run = synchronized(seen) { ((seen[mode] ?: 0) + 1).also { seen[mode] = it } }
            // Graphics switches are set per mode and are not undone by most handlers, so they
            // carry into later modes until reset after the loop.
            GraphicsSpeed.fast = !mode.endsWith("_old")
            GraphicsSpeed.ring = !mode.endsWith("_old") && !mode.endsWith("")
            GraphicsSpeed.r3 = !mode.endsWith("_old") && !mode.endsWith("") &&
                !mode.endsWith("")
            if (mode == "lanes" || mode.startsWith("lanes:")) {
                // `lanes:<ids>/<changes>`: either part falls back to a default set when empty
                log("start $mode")
                try {
                    val engine = GraphicsEngine.get(context)
                    engine.fonts.fetchAll()
                    // The ids are the text between ':' and '/'. A bare "lanes" has no ':', so
                    // substringAfter gives "" and LaneCost.DEFAULT_IDS is used.
                    val divs = mode.substringAfter(':', "").substringBefore('/').split(*charArrayOf())
                        .filter { it.isNotBlank() }
                        .ifEmpty { LaneCost.DEFAULT_IDS }
                    val changes = mode.substringAfter('/', "").split(*charArrayOf()).filter { it.isNotBlank() }
                        .ifEmpty { listOf("", "") }
                    // trimEnd drops the trailing newline so no empty result line is written, and
                    // each remaining line is logged and appended with the same prefix.
                    for (line in LaneCost.run(engine, divs, changes).trimEnd().lines()) {
                        log("$name lanes $line")
                        results.appendText("$name lanes $line\n")
                    }
                } catch (e: Throwable) {
                    log("$mode FAILED: ${e.javaClass.simpleName}: ${e.message}")
                    Log.e(TAG, "lanes bench failed", e)
                } finally {
                    // r3 is set back to true whether LaneCost succeeds or throws.
                    GraphicsSpeed.r3 = true
                }
                continue
            }
            // Scan failures are only logged, not appended to results.txt.
            if (mode == "scan" || mode.startsWith("scan_")) {
                log("start $mode")
                try {
                    val line = AiVideoBench.scanBench(context, src, mode, log)
                    log(line)
                    results.appendText(line + "\n")
                } catch (e: Throwable) {
                    log("$mode FAILED: ${e.javaClass.simpleName}: ${e.message}")
                    Log.e(TAG, "scan bench failed", e)
                }
                continue
            }
            if (mode.startsWith("edit_")) {
                log("start $mode")
                try {
                    // The edit bench gets its own output location named after the full mode
                    // string.
                    val line = EditBench.run(context, src, mode, File(dir, "out_$mode"), log)
                    log(line)
                    results.appendText(line + "\n")
                } catch (e: Throwable) {
                    log("$mode FAILED: ${e.javaClass.simpleName}: ${e.message}")
                    Log.e(TAG, "edit bench failed", e)
                }
                continue
            }
            // The ^ anchor makes containsMatchIn a prefix test: "ae:" or "ae" plus one listed
            // variant, then a colon. So "aeprof:x" matches and "aex:y" does not.
            if (Regex("^ae(lite|sync|nofx|nopaint|noplace|nopic|nokeep|prof|clips|clipsbmp|footage|footageold|old|cold|soft|gpu|noshadow|placeold|svgold|music|musicold|score|scoreold|scorecold|scorewarm|voice|voiceold|voicecold|aac|decode|read|scoreunread|places4|twice|stillold|warmfull|sense|app|nosense|still|stillc|stillw|sweep|measure)?:").containsMatchIn(mode)) {
                log("start $mode")
                try {
                    val line = AiEditBench.run(context, dir, src, mode, log)
                    log(line)
                    results.appendText(line + "\n")
                } catch (e: Throwable) {
                    log("$mode FAILED: ${e.javaClass.simpleName}: ${e.message}")
                    Log.e(TAG, "ai edit bench failed", e)
                }
                continue
            }
            if (mode == "ceiling") {
                log("start ceiling")
                val out = File(dir, "out_ceiling.mp4")
                // The media duration comes back in microseconds and is divided by 1000 for the ms
                // field.
                val r = HardwareCeiling.run(src, out)
                val line = "%s ceiling wall=%dms media=%dms speed=%.2fx frames=%d"
                    .format(name, r.wallMs, r.durationUs / 1000L, r.speed, r.frames)
                log(line)
                results.appendText(line + "\n")
                continue
            }
            // Encoder tuning picked by the mode's suffix
            val tuning = when {
                // The first matching branch wins, so branch order decides the tuning, and a mode
                // that matches none falls back to FAST.
                mode.endsWith("") -> LocalExporter.Tuning.DEFAULT
                mode.endsWith("") -> LocalExporter.Tuning(32767, 1)
                mode.endsWith("") -> LocalExporter.Tuning(32767, 1, true)
                mode.endsWith("") -> LocalExporter.Tuning.FAST.let {
                    it.copy(it.component1(), it.component2(), it.component3(), true)
                }
                mode.endsWith("") -> LocalExporter.Tuning.FAST.let {
                    it.copy(it.component1(), it.component2(), it.component3(), it.component4(), it.component5(), 4)
                }
                mode.endsWith("") -> LocalExporter.Tuning.FAST.let { it.copy(it.component1(), 0) }
                else -> LocalExporter.Tuning.FAST
            }
            // Look modes are "tpl1" or "tpl2", optionally followed by one listed variant, then a
            // colon.
            if (Regex("^tpl[12](sync|gpu|whole|rgba|flat|nomask|nogrid|two|old|fused)?:").containsMatchIn(mode)) {
                // The duration is read in milliseconds from the container metadata. It falls back
                // to 60 s when the retriever throws or has no duration key.
                val durationMs = runCatching {
                    MediaMetadataRetriever().run {
                        setDataSource(src.path)
                        val d = extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLong()
                        release()
                        d
                    }
                }.getOrNull() ?: 60_000L
                // A build failure writes the exception and up to three stack frames, joined by " <
                // ", and skips to the next mode without running the restore block below.
                val built = try {
                    LookBench.build(context, dir, name, mode, durationMs)
                } catch (e: Throwable) {
                    val line = "$name $mode FAILED building: ${e.javaClass.simpleName}: ${e.message}" +
                        e.stackTrace.take(3).joinToString(" < ")
                    log(line)
                    results.appendText(line + "\n")
                    Log.e(TAG, "look bench build failed", e)
                    continue
                }
                log("start $mode (person: ${built.maskName})")
                // GC counters are snapshotted before the export and subtracted afterwards. gcStat
                // returns -1 for a stat that is unavailable.
                val gc = longArrayOf(gcStat(""), gcStat(""), gcStat("art.gc.bytes-allocated"))
                try {
                    val uri = Uri.fromFile(src)
                    // Colons become underscores and repeats add the run count, so the second run
                    // of "tpl1:a" writes out_tpl1_a_2.
                    val out = File(dir, "out_${mode.replace(':', '_')}${if (run > 1) "_$run" else ""}")
                    val request = LocalExporter.Request(uri, out, layers = built.passes, tuning = tuning)
                    // Progress is logged only when p is a multiple of 25.
                    val r = exporter.export(request) { p ->
                        if (p % 25 == 0) Log.i(TAG, "$mode $p%")
                    }
                    // The mask line and look stats are joined with nulls skipped, so a missing
                    // mask or look leaves no gap.
                    val extra = listOfNotNull(built.mask?.line, built.look?.stats).joinToString(" ")
                    // Allocated bytes are divided by 1.048576E6 (1024 × 1024) to report MB.
                    val line = ("%s %s wall=%dms media=%dms speed=%.2fx person=%s overlay frames=%d redraws=%d " +
                        "drawMs=%d uploadMs=%d waitMs=%d [passes %s] | %s").format(
                        name, mode, r.wallMs, r.mediaDurationMs, r.speed, built.maskName, r.overlayFrames,
                        r.overlayRedraws, r.overlayDrawMs, r.overlayUploadMs, r.overlayWaitMs, r.overlayPasses, extra,
                    ) + " | gc %d (%d ms), allocated %.0f MB".format(
                        gcStat("") - gc[0],
                        gcStat("") - gc[1],
                        (gcStat("art.gc.bytes-allocated") - gc[2]) / 1.048576E6,
                    )
                    log(line)
                    results.appendText(line + "\n")
                } catch (e: Throwable) {
                    log("$mode FAILED: ${e.javaClass.simpleName}: ${e.message}")
                    // Unlike scan or edit failures, look export failures are also appended, with
                    // up to three stack frames.
                    results.appendText(
                        "$name $mode FAILED: ${e.javaClass.simpleName}: ${e.message}" +
                            e.stackTrace.take(3).joinToString(" < ") + "\n"
                    )
                    Log.e(TAG, "look bench failed", e)
                } finally {
                    // restore the shipped defaults before the next mode
                    built.mask?.close()
                    // These values are assigned outright, whatever the mode changed, so the next
                    // mode starts from them even after a failure.
                    DomPainter.cacheShadows = true
                    MaskUploads.packed = true
                    CleanLookLayer.keepBehind = 8
                    PersonSplit.fused = false
                }
                continue
            }
            val tuneKey = Regex("").replace(
                mode.removeSuffix("_slow").removeSuffix("_old").removeSuffix("").removeSuffix(""), ""
            )
            if (tuneKey.startsWith("")) {
                // The size is the part of tuneKey before '~', or all of it when there is no '~'.
                val size = tuneKey.removePrefix("").substringBefore('~')
                // A "_slow" suffix turns off CaptionSpeed.keep for this export only.
                CaptionSpeed.keep = !mode.endsWith("_slow")
                // The text after '~' becomes the diag setting, and it is empty when tuneKey has no
                // '~'.
                CaptionSpeed.diag = tuneKey.substringAfter('~', "")
                // Each chunk becomes a ResolvedLine numbered by its position, and each word gets
                // the id chunk_word, so the first word of the third chunk is "2_0".
                val blocks = chunks.mapIndexed { bi, block ->
                    ResolvedLine(bi, block.words.mapIndexed { j, w ->
                        TWord("${bi}_$j", w.text, w.startMs, w.endMs)
                    })
                }
                val out = File(dir, "out_${mode.replace(':', '_')}")
                log("start $mode")
                try {
                    val layer = CaptionTemplates.layer(context, blocks, CaptionStyle(size), 1080, 1920)
                    // The sampler starts before the export. stop receives the frame count expected
                    // at 30 fps, so 60,000 ms of media gives 1800.
                    val sampler = ThreadCpu.Sampler()
                    val request = LocalExporter.Request(
                        Uri.fromFile(src), out, layers = listOf(layer),
                        layerPath = LocalExporter.LayerPath.GPU, tuning = tuning,
                    )
                    val r = exporter.export(request)
                    val cpu = sampler.stop((r.mediaDurationMs * 30L / 1000L).toInt())
                    val line = "%s %s wall=%dms media=%dms speed=%.2fx redraws=%d drawMs=%d waitMs=%d".format(
                        name, mode, r.wallMs, r.mediaDurationMs, r.speed, r.overlayRedraws, r.overlayDrawMs,
                        r.overlayWaitMs,
                    ) + " | " + cpu
                    log(line)
                    results.appendText(line + "\n")
                } catch (e: Throwable) {
                    log("$mode FAILED: ${e.javaClass.simpleName}: ${e.message}")
                    Log.e(TAG, "export failed", e)
                    // The failure line is also appended to results, with up to three stack frames.
                    results.appendText(
                        "$name $mode FAILED: ${e.javaClass.simpleName}: ${e.message}" +
                            e.stackTrace.take(3).joinToString(" < ") + "\n"
                    )
                } finally {
                    // Both caption switches go back to their defaults whether the export succeeds
                    // or throws.
                    CaptionSpeed.keep = true
                    CaptionSpeed.diag = ""
                }
                continue
            }
            // The leaf is the text before the first underscore, so "pop_x" gives "pop".
            val leaf = tuneKey.substringBefore("_")
            // The leaf picks the overlay path, and an unknown leaf logs and skips the mode with no
            // export.
            val layerPath = when (leaf) {
                "", "", "", "gpu", "", "plain" -> LocalExporter.LayerPath.GPU
                "pop" -> LocalExporter.LayerPath.MEDIA3_BITMAP
                "fast" -> LocalExporter.LayerPath.CPU_PREFETCH
                else -> {
                    log("unknown mode $mode")
                    continue
                }
            }
            val sourceFile = src
            // "plain" exports with no overlay layers at all.
            val layers: List<FrameRenderer> = when {
                tuneKey == "plain" -> emptyList()
                tuneKey.startsWith("") ->
                    listOf(WordPopRenderer(chunks, 1080, 1920), benchGraphics(context, tuneKey))
                !tuneKey.endsWith("_every") -> listOf(WordPopRenderer(chunks, 1080, 1920))
                else -> listOf(WordPopRenderer(chunks, 1080, 1920, forceEveryFrame = true))
            }
            // Unlike the look modes, this name has no run count, so repeating the same mode writes
            // to the same output.
            val out = File(dir, "out_$mode")
            log("start $mode")
            try {
                val sampler = ThreadCpu.Sampler()
                val request = LocalExporter.Request(
                    Uri.fromFile(sourceFile), out, layers = layers, layerPath = layerPath, tuning = tuning,
                )
                val r = exporter.export(request) { p ->
                    if (p % 25 == 0) Log.i(TAG, "$mode $p%")
                }
                // The same 30 fps frame estimate as the caption modes is passed to the sampler.
                val cpu = sampler.stop((r.mediaDurationMs * 30L / 1000L).toInt())
                // The size is reported as fileBytes / 1024, so 2,560,000 bytes shows as 2500 KB.
                // The stats of any GraphicsLayer among the layers and the CPU summary are
                // appended.
                val line = ("%s %s wall=%dms media=%dms speed=%.2fx enc=%s audio=%s size=%dKB overlay frames=%d " +
                    "redraws=%d drawMs=%d uploadMs=%d waitMs=%d firstTs=%d").format(
                    name, mode, r.wallMs, r.mediaDurationMs, r.speed, r.videoEncoder, r.audioEncoder,
                    r.fileBytes / 1024L, r.overlayFrames, r.overlayRedraws, r.overlayDrawMs, r.overlayUploadMs,
                    r.overlayWaitMs, r.overlayFirstTimeUs,
                ) + layers.filterIsInstance<GraphicsLayer>().joinToString("") { " | " + it.stats } + " | " + cpu
                log(line)
                results.appendText(line + "\n")
            } catch (e: Throwable) {
                // Word-pop export failures are logged only, not written to results.txt.
                log("$mode FAILED: ${e.javaClass.simpleName}: ${e.message}")
                Log.e(TAG, "export failed", e)
            }
        }
        // Only fast and ring are restored here. r3 is reset in the lanes handler and nowhere else.
        GraphicsSpeed.fast = true
        GraphicsSpeed.ring = true
        log("done")
    }

    /**
     * Returns the int result of Log.i.
     */
    fun logLine(msg: String): Int = Log.i(TAG, msg)

    /**
     * Graphics layer for the word-pop benches: nine short instances rotating through the
     * families, or a single figure.
     */
    private fun benchGraphics(context: Context, mode: String): FrameRenderer {
        val engine = GraphicsEngine.get(context)
        val rotation = mode == "" || mode == ""
        // In rotation mode, instances cycle through this family list in order.
        val families = if (rotation) {
            listOf("mg_figure", "mg_compare", "", "mg_list")
        } else listOf("mg_figure")
        // load every family up front so the export does not time the first load
        for (f in families) engine.load(f, 60_000L)
        // The literal is parsed and cast to JsonObject. It gives one part an 800 ms pulse loop and
        // another part a 500 ms slide-in starting at 300 ms with a set colour.
        val expressive = if (mode == "") Json.parseToJsonElement(
            """{"p:0": {"loop": {"id": "pulse", "ms": 800}}, "p:0.0": {"in": {"id": "slide_left_in", "ms": 500, "at": 300}, "color": "#ffd400"}}"""
        ) as JsonObject else null
        // Instance i starts at i × 2700 + 500 ms and lasts 2600 ms, leaving a 100 ms gap between
        // instances. Instance 8 runs from 22,100 to 24,700 ms. All instances share the same
        // full-size box.
        val spec = if (rotation) {
            (0 until 9).map { i ->
                GraphicsInstance(
                    "g_bench$i", families[i % families.size], i * 2700L + 500L, 2_600L,
                    GraphicsBox(50f, 50f, 100f),
                    partMotion = expressive,
                )
            }
        } else listOf(
            GraphicsInstance("g_bench0", "mg_figure", 5_000L, 2_600L, GraphicsBox(50f, 50f, 100f)),
        )
        // The layer renders at 1080 × 1920, the same frame size used for the caption layers.
        return GraphicsLayer(context, spec, 1080, 1920, ahead = mode != "")
    }

    /**
     * Non-numeric or missing runtime stats become -1 rather than throwing.
     */
    private fun gcStat(name: String): Long = Debug.getRuntimeStat(name)?.toLongOrNull() ?: -1L
}
