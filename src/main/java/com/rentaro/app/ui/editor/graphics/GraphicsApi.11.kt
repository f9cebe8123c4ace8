package com.rentaro.app.ui.editor.graphics

import com.rentaro.app.ui.editor.EditorController
import com.rentaro.core.model.GraphicsBox
import com.rentaro.core.model.Project
import com.rentaro.render.graphics.dom.Json
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GraphicsApi(
    private val ctl: EditorController,
    private val ge: GraphicsEditor,
) {
    /** Uppercase "#RRGGBB" from a 24-bit RGB value (`0xRRGGBB`). */
    private fun hex(rgb: Int): String = "#%06X".format(rgb and 0xFFFFFF)

    /** Returns a copy of this project with [added] layers appended to its graphics list. */
    private fun Project.withGraphics(added: List<GraphicsBox>): Project =
        copy(graphics = graphics + added)

    /** Whether the frame is wide (landscape) rather than tall (portrait). */
    private fun wideFrame(): Boolean = frameAspect() >= 1.2f

    /** The frame's width ÷ height, defaulting to 9:16 when the size is unknown. */
    private fun frameAspect(): Float =
        if (ctl.outHeight > 0) ctl.outWidth.toFloat() / ctl.outHeight
        else 9f / 16f

    /** Output time → the source time of the footage shown there. */
    private fun srcOf(outMs: Long) = ctl.track.srcMs(outMs)

    /** A layer's on-screen box as percentages. */
    fun boxJson(e: GraphicsBox): String =
        "{\"xPercent\":${e.xPercent},\"yPercent\":${e.yPercent},\"widthPercent\":${e.widthPercent}}"

    private fun parseBox(s: String): GraphicsBox? {
        // A response that is not a JSON object yields null.
        val o = Json.parse(s) as? Map<*, *> ?: return null
        // Any JSON number is accepted and narrowed to Float; a numeric string such as "12" is
        // rejected.
        val x = (o["xPercent"] as? Number)?.toFloat() ?: return null
        val y = (o["yPercent"] as? Number)?.toFloat() ?: return null
        val w = (o["widthPercent"] as? Number)?.toFloat() ?: return null
        return GraphicsBox(x, y, w)
    }

    /**
     * Asks the engine's "besideSpeaker" rule for a box beside the speaker, passing the caption
     * band when the project has captions. Returns the box and its side (falling back to [prefer]),
     * or null when the engine gives nothing usable. Runs on Dispatchers.IO.
     */
    private suspend fun beside(
        id: String,
        shape: Float,
        frame: Float,
        speaker: Pair<Double, Double>?,
        prefer: String,
        max: Float,
    ): Pair<GraphicsBox, String>? {
        // Speaker edges are written unquoted as JSON numbers; with no speaker the literal null is
        // sent.
        val sp = speaker?.let { "{\"left\":${it.first},\"right\":${it.second}}" } ?: "null"
        var caps = "null"
        // The caption band is computed only when captions exist; otherwise "captions" is sent as
        // null.
        if (ctl.project.captions.isNotEmpty()) {
            val band = ge.captionBand(frame)
            caps = "{\"top\":${band.first},\"bottom\":${band.second}}"
        }
        // A null reply from the engine makes the whole call return null.
        val res = withContext(Dispatchers.IO) {
            ge.engine.rules(
                "besideSpeaker", id, shape, frame,
                "{\"speaker\":$sp,\"captions\":$caps,\"prefer\":\"$prefer\",\"max\":$max}",
            )
        } ?: return null
        // A response without all three numeric fields gives null rather than a partial box.
        val box = parseBox(res) ?: return null
        // The response is parsed a second time for "side"; a missing or non-string value falls
        // back to prefer.
        val side = (Json.parse(res) as? Map<*, *>)?.get("side") as? String
        return box to (side ?: prefer)
    }

    /** The raw "moment" entry of [m] written back as JSON. */
    fun momentJson(m: Moment): String = toJson(m.raw["moment"])

    /** Serializes the raw JSON tree ([Map]/[List]/[String]/numeric/bool/null) back to a string. */
    private fun toJson(v: Any?): String = when (v) {
        // Map keys are written with toString, so non-string keys still become JSON strings.
        null -> "null"
        is String -> Json.quote(v)
        is Number, is Boolean -> v.toString()
        is Map<*, *> -> v.entries.joinToString(",", "{", "}") { (k, value) ->
            "${Json.quote(k.toString())}:${toJson(value)}"
        }
        is List<*> -> v.joinToString(",", "[", "]") { toJson(it) }
        else -> Json.quote(v.toString())
    }

    class AiLast(
        val id: String,
        val request: String,
        val all: Boolean,
        val undoAt: Int,
    )

    class Moment(
        val startMs: Long,
        val endMs: Long,
        val label: String,
        val kind: String,
        val raw: Map<String, Any?>,     // the moment's JSON as a tree
        val srcStartMs: Long = startMs,  // start in source time
    )

    class Note(val id: String?, val busy: Boolean, val note: String?)
}
