package com.rentaro.app.bench

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import com.rentaro.app.aiedits.AiEditRuns
import com.rentaro.app.render.EditRender
import com.rentaro.app.render.ProjectLayers
import com.rentaro.core.model.TWord
import com.rentaro.core.model.Transcript
import com.rentaro.render.aiedits.EditsRenderer
import com.rentaro.render.export.LocalExporter
import org.json.JSONObject
import java.io.File
import java.util.Locale

/**
 * The AI edit bench: one `ae<variant>:<look>` mode over a source video. The source becomes a
 * project under that look, speaking the bench's words ([Bench.fakeWords]); the engine plans it
 * and the edit is exported as the app exports it, reported in one line. The variants the
 * renderer has bench switches for are noplace (footage centred, no placement window) and nopic
 * (the footage area painted black); any other variant runs the plain path.
 */
object AiEditBench {
    suspend fun run(context: Context, dir: File, src: File, mode: String, log: (String) -> Unit): String {
        val variant = mode.substringBefore(':').removePrefix("ae")
        val look = mode.substringAfter(':')
        val base = EditBench.projectOf(src) ?: return "${src.name} $mode: no video"
        val words = Bench.fakeWords(base.durationMs).mapIndexed { i, w -> TWord("w$i", w.text, w.startMs, w.endMs) }
        val p = base.copy(transcript = Transcript(words),
            style = base.style.copy(templateId = "ae_" + look.replace('-', '_')))
        val t0 = SystemClock.elapsedRealtime()
        val plan = AiEditRuns.ensure(context, p) ?: return "${src.name} $mode: no plan for $look"
        val planMs = SystemClock.elapsedRealtime() - t0
        val scenes = runCatching { JSONObject(plan.render).optJSONObject("plan")?.optJSONArray("scenes")?.length() }
            .getOrNull() ?: 0
        // The output keeps the source's shape at 1080 px on its short side, never larger.
        val k = minOf(1.0, 1080.0 / minOf(p.width, p.height).coerceAtLeast(1))
        val w = (p.width * k).toInt() and 1.inv(); val h = (p.height * k).toInt() and 1.inv()
        EditsRenderer.benchCentred = variant == "noplace"
        EditsRenderer.benchFootMask = variant == "nopic"
        try {
            val passes = ProjectLayers.build(context, p, w, h, false)
            val out = File(dir, "out_${mode.replace(':', '_')}.mp4")
            val (r, stages) = EditRender.exportEdit(
                context, p, w, h, passes, emptyList(), out, dir,
                { composition, layers, to ->
                    LocalExporter.Request(Uri.fromFile(src), to, w, h, layers = layers, composition = composition)
                },
                { pc -> if (pc % 25 == 0) log("$mode $pc%") },
            )
            return String.format(
                Locale.US, "%s %s look=%s plan=%dms scenes=%d wall=%dms media=%dms speed=%.2fx via %s frames=%d drawMs=%d",
                src.name, mode, plan.lookId, planMs, scenes, r.wallMs, r.mediaDurationMs, r.speed, stages.path,
                r.overlayFrames, r.overlayDrawMs,
            )
        } finally {
            EditsRenderer.benchCentred = false
            EditsRenderer.benchFootMask = false
        }
    }
}
