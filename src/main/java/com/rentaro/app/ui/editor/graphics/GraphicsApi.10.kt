package com.rentaro.app.ui.editor.graphics

import android.util.Log
import com.rentaro.app.RentaroApp
import com.rentaro.app.aiedits.AiEditRuns
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.core.project.ProjectIds
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class GraphicsApi internal constructor(
    private val ctl: EditorController,
    private val ge: GraphicsEditor,
) {
    /**
     * Written after work on the IO dispatcher and possibly read from another thread.
     */
    @Volatile
    private var lastEditPlan: String? = null

    /**
     * Lets the edit choose where the graphics go: picks the moments, frames the caption band,
     * and plans and places every graphic.
     *
     * It returns a short, plain report to show the user.
     */
    suspend fun planByTheEdit(): String {
        return try {
            val project = ctl.project
            val words =
                project.transcript
                    ?.words
                    .orEmpty()
                    .filter { !it.hidden }
            // Hidden words are left out. With none left, no request is made.
            if (words.isEmpty()) {
                return "Your video needs captions first: the graphics are made from what you say."
            }
            val key = AiEditRuns.wordsKey(project)
            val analysis =
                project.aiEdit.analysis?.takeIf { project.aiEdit.wordsKey == key }
                    ?: run {
                        val body =
                            JSONObject()
                                .put(
                                    "words",
                                    JSONArray().apply {
                                        words.forEach { w ->
                                            put(
                                                JSONObject()
                                                    .put("id", w.id)
                                                    .put("text", w.text)
                                                    .put("start", w.startMs / 1000.0)
                                                    .put("end", w.endMs / 1000.0),
                                            )
                                        }
                                    },
                                ).apply { project.transcript?.languageCode?.takeIf { it.isNotBlank() }?.let { put("lang", it) } }
                        val (code, res) = post("/api/aiedits/analyze", body.toString())
                        // An auth failure returns its own message early instead of throwing into
                        // the generic catch below.
                        if (code == 401 || code == 403) {
                            return "Your session expired. Refresh the page, sign in again, then try again."
                        }
                        // A missing or unparseable "analysis" field throws, carrying the HTTP code
                        // for the log.
                        val json = res?.let { runCatching { JSONObject(it).optJSONObject("analysis") }.getOrNull() }
                            ?: throw IllegalStateException("no reading ($code)")
                        // Save the new analysis with its key and clear the plan, so a plan built
                        // from the old analysis is never paired with this one.
                        ctl.replaceQuietly(
                            ctl.project.copy(
                                aiEdit = ctl.project.aiEdit.copy(analysis = json.toString(), wordsKey = key, plan = null),
                            ),
                        )
                        json.toString()
                    }
            // If the token cannot be read, null is passed and planning continues without it.
            val token = runCatching { (ctl.context.applicationContext as RentaroApp).graph.auth.accessToken() }.getOrNull()
            val roman = withContext(Dispatchers.IO) { planByTheEditRoman(words, token) }
            val style = project.style
            val input =
                JSONObject()
                    .put("projectId", ProjectIds.videoRef(project.id, project.origin).ifEmpty { "project" })
                    .put(
                        "words",
                        JSONArray().apply {
                            words.forEach { w ->
                                put(
                                    JSONObject()
                                        .put("id", w.id)
                                        .put("text", w.text)
                                        .put("start", w.startMs / 1000.0)
                                        .put("end", w.endMs / 1000.0)
                                        .put("marked", w.emphasis || w.color != null || w.scale != 1f),
                                )
                            }
                        },
                    )
                    .put("analysis", JSONObject(analysis))
                    .put("durationSec", project.durationMs / 1000.0)
                    .put("frame", JSONObject().put("width", project.width).put("height", project.height))
                    .put(
                        "busy",
                        JSONArray().apply {
                            // Existing graphics are stored on the output timeline, but the planner
                            // works in source seconds. Each span is mapped back through srcMs
                            // before it is sent.
                            project.graphics.forEach { g ->
                                put(
                                    JSONObject()
                                        .put("start", ctl.track.srcMs(g.startMs) / 1000.0)
                                        .put("end", ctl.track.srcMs(g.startMs + g.durationMs) / 1000.0),
                                )
                            }
                        },
                    )
                    .put("styled", JSONArray())
                    .put("roman", JSONObject(roman))
                    .put("cardsOnly", true)
                    .put(
                        "caption",
                        JSONObject()
                            .put("color", planByTheEditHex(style.textColor ?: -0x1))
                            .put("popColor", planByTheEditHex(style.accentColor ?: -0xf9492c)),
                    )
            val planned = withContext(Dispatchers.IO) { ge.engine.rules("momentPlan", input.toString()) } ?: throw IllegalStateException("no plan")
            val plans = JSONArray(planned)
            val tpls = (0 until plans.length()).map { plans.getJSONObject(it).optString("tpl") }.distinct()
            val metas = withContext(Dispatchers.IO) { planByTheEditMetas(tpls, this@GraphicsApi) }
            val byId =
                JSONArray().apply {
                    for (i in 0 until plans.length()) {
                        val m = plans.getJSONObject(i)
                        // Plans whose template has no metadata are dropped here. Every later step
                        // reads only byId.
                        if (metas[m.optString("tpl")] != null) put(m)
                    }
                }
            val out =
                JSONObject().apply {
                    for (i in 0 until byId.length()) {
                        val m = byId.getJSONObject(i)
                        listOf("start", "end").forEach { k ->
                            val s = Math.round(m.optDouble(k) * 1000.0)
                            put(s.toString(), ctl.track.outMs(s) ?: JSONObject.NULL)
                        }
                    }
                }
            // Falls back to 9:16 when the output height is not yet known, which avoids dividing by
            // zero. For example, 1080×1920 gives 0.5625.
            val ar = if (ctl.outHeight > 0) ctl.outWidth.toFloat() / ctl.outHeight else 9f / 16f
            val band = ge.captionBand(ar)
            val existing =
                JSONArray().apply {
                    project.graphics.forEach { gi ->
                        put(JSONObject(GraphicJson.encode(gi)))
                    }
                }
            val opts =
                JSONObject()
                    .put("existing", existing)
                    .put("endMs", ctl.outDurationMs.takeIf { it > 0 } ?: project.durationMs)
                    .put("out", out)
                    .put(
                        "boxes",
                        JSONObject().apply {
                            metas.forEach { (k, m) -> m?.let { put(k, JSONObject().put("xPercent", it.boxX).put("yPercent", it.boxY).put("widthPercent", it.boxW)) } }
                        },
                    )
                    .put(
                        "aspects",
                        JSONObject().apply {
                            // Only templates with positive design sizes get an aspect, so the
                            // division is never by zero.
                            metas.forEach { (k, m) -> if (m != null && m.designW > 0 && m.designH > 0) put(k, m.designW.toDouble() / m.designH) }
                        },
                    )
                    .put(
                        "captions",
                        JSONObject()
                            .put("top", band.first)
                            .put("bottom", band.second)
                            .put("frameAspect", ar),
                    )
            val graphics = withContext(Dispatchers.IO) { ge.engine.rules("asEditor", byId.toString(), opts.toString()) } ?: throw IllegalStateException("no graphics")
            val made = JSONArray(graphics)
            // Graphics that GraphicJson cannot decode are skipped rather than failing the whole
            // run.
            val mapped = (0 until made.length()).mapNotNull { GraphicJson.decode(made.getJSONObject(it).toString()) }
            // The snapshot is recorded before the empty check, so runs that add nothing are kept
            // too.
            lastEditPlan =
                JSONObject()
                    .put("input", input)
                    .put("planned", byId)
                    .put("opts", opts)
                    .put("made", JSONArray().apply { mapped.forEach { put(JSONObject(GraphicJson.encode(it))) } })
                    .toString()
            if (mapped.isEmpty()) {
                // The message depends on whether existing graphics may be what filled the free
                // moments.
                return if (project.graphics.isNotEmpty()) {
                    "No more free moments for a graphic. Remove one to make room, or add one from the library."
                } else {
                    "No moment in your talk fits a graphic yet. Add one from the library below."
                }
            }
            ctl.edit { pr -> pr.copy(graphics = pr.graphics + mapped) }
            // Names the labelled plans whose start maps onto the output timeline.
            val accepted =
                (0 until byId.length()).map { byId.getJSONObject(it) }.filter {
                    it.optString("label").isNotEmpty() &&
                        out.opt(Math.round(it.optDouble("start") * 1000.0).toString()) != JSONObject.NULL
                }
            val names = accepted.map { "“" + it.optString("label") + "”" }
            val made2 = mapped.size
            val what = if (made2 == 1) "graphic" else "graphics"
            return if (names.isEmpty()) {
                "Added $made2 $what. Each one is yours to move, restyle or delete."
            } else {
                // At most three labels are named, with "and more" added when there are over three.
                val shown = names.take(3).joinToString(", ")
                val more = if (names.size > 3) " and more" else ""
                "Added $made2 $what for $shown$more. Each one is yours to move, restyle or delete."
            }
        } catch (e: Exception) {
            // Coroutine cancellation arrives as this exception. Rethrow it so a cancelled run
            // stops instead of being turned into the generic failure message.
            if (e is CancellationException) throw e
            Log.w("RentaroGraphics", "the edit's planner: ${e.message}", e)
            "The graphics could not be planned just now. Try again in a moment."
        }
    }
}
