package com.rentaro.app.bench

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import com.rentaro.app.ai.AiVideoBench
import com.rentaro.app.ai.ScanFrames
import com.rentaro.app.render.EditRender
import com.rentaro.app.render.ProjectLayers
import com.rentaro.core.model.GraphicsInstance
import com.rentaro.core.model.Project
import com.rentaro.render.export.LocalExporter
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import java.io.File
import java.util.Locale

/**
 * The edit bench: one edit_* mode over a source video. edit_dsp times the sound steps; any
 * other mode is a project made from the source with that mode's effects
 * ([AiVideoBench.project]), its faces scanned as the app would, exported as the app exports,
 * and reported in one line.
 */
object EditBench {
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun run(context: Context, src: File, mode: String, out: File, log: (String) -> Unit): String {
        if (mode == "edit_dsp") return editBenchDsp(context, src)
        val base = projectOf(src) ?: return "${src.name} $mode: no video"
        val p = AiVideoBench.project(base, mode)
        AiVideoBench.prepare(context, p, log)
        // The output keeps the source's shape at 1080 px on its short side, never larger.
        val k = minOf(1.0, 1080.0 / minOf(p.width, p.height).coerceAtLeast(1))
        val w = (p.width * k).toInt() and 1.inv(); val h = (p.height * k).toInt() and 1.inv()
        val passes = ProjectLayers.build(context, p, w, h, false)
        out.parentFile?.mkdirs()
        val (r, stages) = EditRender.exportEdit(
            context, p, w, h, passes, emptyList(), out, out.parentFile ?: context.cacheDir,
            { composition, layers, to ->
                LocalExporter.Request(Uri.fromFile(src), to, w, h, layers = layers, composition = composition)
            },
            { pc -> if (pc % 25 == 0) log("$mode $pc%") },
        )
        return String.format(
            Locale.US, "%s %s wall=%dms media=%dms speed=%.2fx via %s (mix %d ms, export %d ms, join %d ms)",
            src.name, mode, r.wallMs, r.mediaDurationMs, r.mediaDurationMs.toDouble() / r.wallMs.coerceAtLeast(1),
            stages.path, stages.mixMs, stages.exportMs, stages.joinMs,
        )
    }

    /** The graphics a scene file holds: a JSON array of instances, or an object with a
     *  "graphics" array; entries that don't read are left out. */
    fun sceneGraphics(context: Context, f: File): List<GraphicsInstance> {
        val root = runCatching { json.parseToJsonElement(f.readText()) }.getOrNull() ?: return emptyList()
        val arr = root as? JsonArray ?: (root as? JsonObject)?.get("graphics") as? JsonArray ?: return emptyList()
        return arr.mapNotNull { runCatching { json.decodeFromJsonElement(GraphicsInstance.serializer(), it) }.getOrNull() }
    }

    /** A fresh project over [src], sized and timed from the file; null when it has no video. */
    internal fun projectOf(src: File): Project? {
        val (w, h) = ScanFrames.uprightSize(src.path) ?: return null
        val mr = MediaMetadataRetriever()
        val dur = try {
            mr.setDataSource(src.path)
            mr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
        } finally { mr.release() }
        val now = System.currentTimeMillis()
        return Project("bench_${src.nameWithoutExtension}", src.name, now, now, src.path, dur, w, h)
    }
}
