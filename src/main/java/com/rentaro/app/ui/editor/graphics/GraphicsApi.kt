/*
 * Drives the editor's graphics panels. It fills a graphic's fields from the speech under it, runs
 * plain-language AI edits on one or many graphics, reads the talk into timed moments, and places
 * graphics and word pops automatically. Each long action starts from a public method, launches a
 * coroutine on the graphics editor's scope, runs server posts and engine rule calls on background
 * dispatchers, and writes results back through controller or editor edits. Progress reaches the UI
 * through Compose state: fill, ai, autoBusy, autoNote, talkStatus and moments. Transcript words
 * and sound effects live in source time, while graphics and the cut track live in output time, and
 * the controller's track converts between the two. syncTalkNow does nothing until readTalk has set
 * talkStatus to ready, and addMoments works from the moments readTalk placed.
 */
package com.rentaro.app.ui.editor.graphics

import android.content.Context
import android.net.Uri
import android.os.Build
import android.util.Base64
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.rentaro.app.RentaroApp
import com.rentaro.app.aiedits.AiEditRuns
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.core.model.GraphicGroups
import com.rentaro.core.model.Graphics
import com.rentaro.core.model.GraphicsBox
import com.rentaro.core.model.GraphicsInstance
import com.rentaro.core.model.MediaKind
import com.rentaro.core.model.Project
import com.rentaro.core.model.Sfx
import com.rentaro.core.model.TalkKeep
import com.rentaro.core.project.ProjectIds
import com.rentaro.render.graphics.TemplateMeta
import com.rentaro.render.graphics.dom.Json
import com.rentaro.render.graphics.paint.Painter
import com.rentaro.render.graphics.text.TextKit
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import org.json.JSONArray
import org.json.JSONObject

/**
 * Takes the editor controller and the graphics editor. The controller supplies the project, track,
 * edits and undo depth. The graphics editor supplies the coroutine scope, template engine, taste
 * and caption band.
 */
class GraphicsApi(val ctl: EditorController, internal val ge: GraphicsEditor) {
    // Parts of this class name the controller and the graphics editor both ways.
    private val controller: EditorController get() = ctl
    private val editor: GraphicsEditor get() = ge

    /** Progress of a panel's async request: which graphic it is for, whether it is running, and its note. */
    class Note(val id: String?, val busy: Boolean, val note: String?)

    /**
     * State of the fill panel. fill() sets busy, together with the graphic id, once there is
     * speech to use, and clears busy with a result note when it finishes or gives up.
     */
    var fill: Note by mutableStateOf(Note(null, false, null))

    /** The AI add/update panel's async state. */
    var ai: Note by mutableStateOf(Note(null, false, null))

    /** The last AI request made for a graphic, and the undo depth right after it landed. */
    class AiLast(val id: String, val request: String, val all: Boolean, val undoAt: Int)
    /**
     * Set by edit() only when a run changed something. undoAt is the undo depth after all of that
     * run's edits, so aiUndoable holds only while the depth still equals it.
     */
    var aiLast: AiLast? by mutableStateOf<AiLast?>(null)

    /** True while the last AI request for this id is still the latest undo step and no AI request is running. */
    fun aiUndoable(id: String): Boolean {
        val l = aiLast ?: return false
        /**
         * Example: a run leaves undoDepth at 7. After one more edit the depth is 8, so the check
         * fails even for the same id.
         */
        return l.id == id && ctl.undoDepth == l.undoAt && !ai.busy
    }

    /** Auto panel's async state. */
    var autoBusy: Boolean by mutableStateOf(false)
    /**
     * Result message of autoAdd, shown to the user; it is cleared when a run starts.
     */
    var autoNote: String? by mutableStateOf<String?>(null)

    /** Talk Designer's async state. */
    var talkStatus: String? by mutableStateOf<String?>(null)
    /**
     * Talk moments in output time, sorted by start. placeTalk, storyMoments and syncTalkNow
     * rebuild them, and they are emptied when the talk cannot be read.
     */
    var moments: List<Moment> by mutableStateOf<List<Moment>>(emptyList())

    /**
     * Set by readTalk from the reading it placed. momentIndex parses it only when a moment carries
     * no index of its own.
     */
    private var momentsRaw: String? = null   // the moments as raw JSON

    /** Index of a moment in the raw moments list, matched by the start time of its first word. */
    fun momentIndex(m: Moment): Int {
        (m.raw["index"] as? Int)?.let { return it }
        // Reached only when the moment has no index in raw, as with moments built by storyMoments.
        // Returns -1 before any reading has been placed.
        val raw = momentsRaw ?: return -1
        val arr = Json.parse(raw) as? List<*> ?: return -1
        val words = ctl.project.transcript?.words.orEmpty()
        // Maps each word id to its source start time, so each raw moment's fromId can be compared
        // with the moment's srcStartMs.
        val byId = words.associate { it.id to it.startMs }
        for (i in arr.indices) {
            val o = arr[i] as Map<*, *>
            val fromId = o["fromId"] as? String
            val ms = byId[fromId] ?: continue
            // The first entry whose first word starts exactly at the moment's source start wins.
            // Two entries starting on the same word give the earlier index.
            if (ms == m.srcStartMs) return i
        }
        return -1
    }
    /**
     * JSON record of the last planByTheEdit run: its input, kept plans, options and made graphics.
     * It is written from a coroutine, so it is marked volatile for readers on other threads.
     */
    @Volatile internal var lastEditPlan: String? = null
    /**
     * The words and segments the current moments were placed against, written by synced().
     * syncTalkNow compares them with the live values to skip needless re-placing.
     */
    private var syncSegs: Any? = null
    private var syncWords: Any? = null
    val designer = TalkDesigner(ctl, ge)
    /** The current reading of the talk. Null until read. */
    var reading: TalkDesigner.Reading? = null; private set
    /**
     * Spelling map from the words read to the words said now. placeTalk sets it, and it is used to
     * respell labels and design values.
     */
    var spelled: Map<String, String> = emptyMap()
        private set
    /**
     * Runs PostRequest on the IO dispatcher and returns its status code with the response body,
     * which may be null.
     */
    private suspend fun post(path: String, body: String): Pair<Int, String?> =
        withContext(Dispatchers.IO) { PostRequest(path, body, this@GraphicsApi)() }
    /**
     * Reads the talk when the Talk Designer opens. It does so only if no read has happened or is
     * running (talkStatus null), there are words, and a story or kept reading exists.
     */
    fun openedTalk() {
        if (talkStatus == null) {
            val words = ctl.project.transcript?.words
            if (!words.isNullOrEmpty() && (designer.hasStory() || designer.hasReading())) readTalk()
        }
    }

    /** The graphic's span in source time; the edit's own times when there are no segments. */
    internal fun srcSpan(g: GraphicsInstance): Pair<Long, Long> {
        // Without segments, output and source time coincide. Example: a graphic at 3000 ms lasting
        // 2000 ms spans 3000 to 5000.
        if (ctl.track.segs.isEmpty()) return g.startMs to g.startMs + g.durationMs
        val start = ctl.track.srcMs(g.startMs)
        // The end maps the graphic's last included millisecond rather than its exclusive end. The
        // pair is then ordered so the first value is never greater than the second.
        val end = ctl.track.srcMs(g.startMs + g.durationMs - 1L)
        return if (end < start) end to start else start to end
    }

    /** The visible transcript words overlapping [from, to), joined by spaces. */
    private fun said(from: Long, to: Long): String {
        // A word counts when any part of it lies inside the window, meaning it ends after from and
        // starts before to. Hidden words never count. Example: a window of 1000 to 2000 takes a
        // word at 1900 to 2300 but not one at 2000 to 2400.
        val words = ctl.project.transcript?.words ?: return ""
        return words.filter { it.endMs > from && it.startMs < to && !it.hidden }
            .joinToString(" ") { it.text }.trim()
    }

    /** Collapses whitespace and shortens the text to max characters, cutting at a word boundary when one is near. */
    private fun gist(text: String, max: Int): String {
        // Example: "one two three four" with max 10 is cut to "one two th". The last space, at
        // index 7, is past half of 10, so the result is "one two". With no space past half, the
        // hard cut stays and only trailing punctuation is dropped.
        val t = text.replace(Regex("\\s+"), " ").trim()
        if (t.length <= max) return t
        val cut = t.take(max)
        val sp = cut.lastIndexOf(' ')
        return (if (sp > max * 0.5) cut.take(sp) else cut).trimEnd(',', '.', ';', ':', '!', '?')
    }

    /**
     * Reads what's said during the graphic's on-screen window and fills its
     * fields from it. With [fromSelection] checked the window is your selected
     * script lines instead of the graphic's span; otherwise the graphic is also
     * marked for auto-fill. [refill] is only a wording change for the note
     * ("filled again").
     */
    fun fill(id: String, fromSelection: Boolean, refill: Boolean = false) {
        // The graphic is looked up once here; its params at this moment are the baseline for the
        // merge at the end.
        val g = controller.project.graphics.find { it.id == id } ?: return
        editor.scope.launch {
            // FillMeta loads the template's metadata off the main thread. Without it the fill
            // stops silently, with no note set.
            val meta = withContext(Dispatchers.IO) { FillMeta(this@GraphicsApi, g)() } ?: return@launch
            val (gs, ge) = srcSpan(g)
            var winStart = gs; var winEnd = ge
            if (fromSelection) {
                // selectedLines gives indices, and ones past the end of lines are dropped. With no
                // usable selection, the graphic's own span stays the window.
                val picked = controller.selectedLines().mapNotNull { controller.lines.getOrNull(it) }
                if (picked.isNotEmpty()) {
                    winStart = picked.minOf { it.startMs }; winEnd = picked.maxOf { it.endMs }
                }
            }
            // Prefer dialogue inside the window; if a quiet stretch leaves it
            // empty, fall back to speech just around it rather than nothing.
            var spoken = said(winStart, winEnd)
            // The second try widens the window by 1500 ms on each side.
            if (spoken.isEmpty()) spoken = said(winStart - 1500, winEnd + 1500)
            if (spoken.isEmpty()) {
                fill = (Note(id, false, "Nothing is said there yet to fill it with.")); return@launch
            }
            // Busy is shown only once there is speech, so the early return above never leaves a
            // spinner running.
            fill = (Note(id, true, null))

            val paramsObj = paramsJson(meta)
            // FillFieldsJson picks the fillable fields from the params descriptor. A null result
            // becomes an empty list, which ends in the note below.
            val fields = withContext(Dispatchers.IO) { FillFieldsJson(this@GraphicsApi, paramsObj)() }
                ?: "[]"
            val fieldList = (Json.parse(fields) as? List<*>) ?: emptyList<Any?>()
            if (fieldList.isEmpty()) {
                fill = (Note(id, false, "Nothing in that part fits this graphic. Try another part.")); return@launch
            }

            val startParams = g.params
            val tinfo = editor.library.meta(g.templateId)
            val label = if (tinfo.description.isNotEmpty()) "${meta.name}: ${tinfo.description}" else meta.name
            // Request body: the template label with its description, the fillable fields, the
            // spoken words, and a wider context of 9000 ms on each side of the window.
            val body = "{\"template\":${Json.quote(label)},\"fields\":$fields," +
                "\"spoken\":${Json.quote(spoken)},\"context\":${Json.quote(said(winStart - 9000, winEnd + 9000))}}"
            var values: Map<String, Any?> = emptyMap()
            val (code, resp) = post("/api/graphics/fill", body)
            if (code == 200 && resp != null)
                // Any status other than 200, a missing body, or a body without a values object
                // leaves values empty and moves on to the local fallbacks.
                values = ((Json.parse(resp) as? Map<*, *>)?.get("values") as? Map<String, Any?>) ?: emptyMap()
            // No values came back: try the spoken words, then the stretch
            // leading into the window, and keep the first that yields any.
            if (values.isEmpty()) {
                // A JSON array of the field keys, handed to FillGot for each candidate text.
                val picks = fieldList.joinToString(",", "[", "]") {
                    Json.quote(((it as Map<*, *>)["key"]).toString())
                }
                // The second candidate starts 2500 ms before the window and stops at its end,
                // catching a lead-in said just before the graphic.
                for (words in listOf(spoken, said(winStart - 2500, winEnd))) {
                    if (words.isBlank()) continue
                    val cand = withContext(Dispatchers.IO) { FillGot(this@GraphicsApi, g, words, picks)() }
                    val vals = (cand?.let { Json.parse(it) } as? Map<String, Any?>) ?: emptyMap()
                    if (vals.isNotEmpty()) { values = vals; break }
                }
            }
            // Last resort: put a gist of the spoken words into the first text field.
            if (values.isEmpty()) {
                // Picks the first field typed text. Its maxLength caps the gist, with 60 when it
                // is absent.
                val tf = fieldList.firstOrNull { (it as Map<*, *>)["type"] == "text" } as Map<*, *>?
                if (tf != null) {
                    val max = ((tf["maxLength"] as? Number)?.toInt()) ?: 60
                    values = mapOf(tf["key"].toString() to gist(spoken, max))
                }
            }

            // The graphic may have been removed while the fill was running.
            val cur = controller.project.graphics.find { it.id == id } ?: run {
                fill = (Note(id, false, null)); return@launch
            }

            // Write only the params that haven't changed since the fill began.
            val merge = LinkedHashMap<String, Any?>()
            for ((k, v) in values) if (cur.params[k] == startParams[k]) merge[k] = v
            // Only a fill that is not from a selection turns autoFill on; a selection fill leaves
            // the flag as it was. Every value goes through prim, so numbers and booleans keep
            // their JSON type.
            if (merge.isNotEmpty()) editor.change(id) {
                it.copy(params = it.params + merge.mapValues { (_, v) -> prim(v) },
                    autoFill = if (!fromSelection) true else it.autoFill)
            }

            var old = spoken
            // Spoken text over 60 characters is cut to 57, its last partial word and the space
            // before it are removed, and an ellipsis is added.
            if (old.length > 60) old = old.take(57).replace(Regex("\\s+\\S*$"), "") + "\u2026"
            fill = (Note(id, false, if (merge.isNotEmpty())
                ((if (refill) "Moved, so filled again" else "Filled") + " from \u201c$old\u201d")
            else "Nothing in that part fits this graphic. Try another part."))
        }
    }

    /**
     * Numbers and booleans stay typed. Null becomes an empty string, and anything else becomes its
     * toString.
     */
    private fun prim(v: Any?): JsonPrimitive = when (v) {
        is Number -> JsonPrimitive(v); is Boolean -> JsonPrimitive(v)
        else -> JsonPrimitive(v?.toString() ?: "")
    }
// AI graphics requests: building parameter and picture lists, remembering recent
// requests, and applying sound and picture edits to the project.
    /** Why the last AI graphics edit request returned nothing. */
    var lastWhy: String? = null
        /**
         * ask sets this on any failed request: "off" for 501, "busy" for 429, "failed" otherwise.
         * edit() passes it on as the per-graphic reason.
         */
        private set

    /** The template's parameters as a JSON array. */
    private fun paramsJson(meta: TemplateMeta): String = meta.params.joinToString(",", "[", "]") { p ->
        val def = when (val d = p.default) {
            is String -> Json.quote(d)
            is Boolean -> d.toString()
            is Number -> d.toString()
            else -> "null"
        }
        // Builds one descriptor object per parameter with type, key, label and default. A number
        // param adds min, max and step. group, maxLength, multiline and options appear only when
        // set. Defaults that are not strings, booleans or numbers are written as null.
        val sb = StringBuilder()
        sb.append(
            "{\"type\":${Json.quote(p.type)},\"key\":${Json.quote(p.key)}" +
                ",\"label\":${Json.quote(p.label)},\"default\":$def"
        )
        if (p.group != null) sb.append(",\"group\":${Json.quote(p.group!!)}")
        if (p.type == "number") sb.append(",\"min\":${p.min},\"max\":${p.max},\"step\":${p.step}")
        if (p.maxLength != null) sb.append(",\"maxLength\":${p.maxLength}")
        if (p.multiline) sb.append(",\"multiline\":true")
        if (p.options.isNotEmpty()) {
            sb.append(",\"options\":" + p.options.joinToString(",", "[", "]") {
                "{\"value\":${Json.quote(it.first)},\"label\":${Json.quote(it.second)}}"
            })
        }
        sb.append("}").toString()
    }

    /** Example prompts for [templateId], from its `aiExamples` rule. */
    fun examples(templateId: String): List<String> {
        // The engine's aiExamples rule returns a JSON array as text. A null rule result, or
        // anything that is not a list, gives no examples.
        val s = editor.engine.rules("aiExamples", templateId) ?: return emptyList()
        @Suppress("UNCHECKED_CAST")
        return (Json.parse(s) as? List<String>) ?: emptyList()
    }

    /** Up to five recent graphics prompts, most recent first. */
    fun recent(): List<String> {
        // Prompts are stored as one string separated by U+0001, and blank pieces are skipped.
        val sp = controller.context.getSharedPreferences("rentaro_editor", Context.MODE_PRIVATE)
        val raw = sp.getString("graphics_ai_recent", "")!!
        return raw.split('\u0001').filter { it.isNotBlank() }.take(5)
    }

    private fun remember(request: String) {
        // Moves the request to the front and drops its older copy. Example: stored b, a, c with
        // request a gives a, b, c. A sixth distinct entry pushes out the oldest.
        val next = (listOf(request) + recent().filter { it != request }).take(5)
        controller.context.getSharedPreferences("rentaro_editor", Context.MODE_PRIVATE).edit()
            .putString("graphics_ai_recent", next.joinToString("\u0001")).apply()
    }

    // ---- AI graphics editor ----
    /** Ask the AI to edit graphics. Returns (response, rawJson) or sets [lastWhy]. */
    private suspend fun ask(requestJson: String): Pair<Map<String, Any?>, String>? {
        // Status codes map to the reasons edit() turns into messages. 501 means off and 429 means
        // busy. Any other status than 200, or a missing body, means failed.
        val (code, body) = post("/api/graphics/edit", requestJson)
        when {
            code == 501 -> { lastWhy = "off"; return null }
            code == 429 -> { lastWhy = "busy"; return null }
            code != 200 || body == null -> { lastWhy = "failed"; return null }
        }
        @Suppress("UNCHECKED_CAST")
        val obj = runCatching { Json.parse(body) as? Map<String, Any?> }.getOrNull()
            ?: run { lastWhy = "failed"; return null }
        // Returns the parsed reply and the raw text of its edit object, or {} when the reply has
        // none. The raw text is passed on verbatim to EditOneAppliedRule.
        return obj to (extractField(body, "edit") ?: "{}")
    }

    /** Sound effects within [g], as layer-local `{"atMs":..,"sfxId":..}` JSON. */
    internal fun soundsOn(g: GraphicsInstance): String = controller.project.timeline.sfx
        .mapNotNull { s ->
            val outMs = controller.track.outMs(s.atMs) ?: return@mapNotNull null
            // Sound times are source times. outMs maps them onto the cut and yields null for
            // sounds cut away, which are skipped. Kept sounds within 0 to durationMs inclusive are
            // given relative to the graphic's start. Example: output 5300 against a start of 5000
            // gives atMs 300.
            val local = outMs - g.startMs
            if (local in 0..g.durationMs)
                "{\"atMs\":$local,\"sfxId\":${Json.quote(s.sfxId)}}"
            else null
        }
        .joinToString(",", "[", "]")

    /** Pictures the user can replace the AI’s generation with. */
    internal fun picturesOffered(): String = controller.project.timeline.media
        .filter { it.kind == MediaKind.IMAGE }
        .joinToString(",", "[", "]") {
            "{\"id\":${Json.quote(it.id)},\"name\":${Json.quote(it.name)}}"
        }

    /** Apply a sound edit: optionally clears sounds inside the layer’s window, then adds. */
    private fun applySounds(id: String, soundsJson: String?, step: String) {
        // The sounds field may be absent or the literal null. Either one leaves sounds untouched,
        // as does a value that is not an object.
        if (soundsJson == null || soundsJson == "null") return
        @Suppress("UNCHECKED_CAST")
        val o = runCatching { Json.parse(soundsJson) as? Map<String, Any?> }.getOrNull() ?: return
        val g = controller.project.graphics.firstOrNull { it.id == id } ?: return
        // Source-time bounds of the layer's window.
        val winLo = minOf(srcOf(g, 0L), srcOf(g, g.durationMs - 1))
        val winHi = maxOf(srcOf(g, 0L), srcOf(g, g.durationMs - 1))
        // When clear is true, every sound whose source time lies within the window, inclusive, is
        // removed before the additions are merged.
        val clear = o["clear"] == true
        @Suppress("UNCHECKED_CAST")
        val add = ((o["add"] as? List<Map<String, Any?>>) ?: emptyList()).mapNotNull { m ->
            val sfxId = m["sfxId"] as? String ?: return@mapNotNull null
            // Entries missing an sfxId or a numeric atMs are dropped. atMs is layer-local, so it
            // is rounded and then mapped to source time; gain defaults to 1.
            val atMs = (m["atMs"] as? Number)?.toDouble() ?: return@mapNotNull null
            Sfx.new(sfxId, srcOf(g, Math.round(atMs)), (m["gain"] as? Number)?.toFloat() ?: 1f)
        }
        // Recorded under the run's step id with the join flag set, like the other apply methods.
        // The merged list is re-sorted by source time.
        controller.edit(step, true) { p ->
            val t = p.timeline
            val kept = if (clear) t.sfx.filterNot { it.atMs in winLo..winHi } else t.sfx
            p.copy(timeline = t.copy(sfx = (kept + add).sortedBy { it.atMs }))
        }
    }

    /** A layer-local output time → source time (identity when uncut). */
    private fun srcOf(g: GraphicsInstance, localMs: Long): Long =
        if (controller.track.segs.isEmpty()) g.startMs + localMs
        else controller.track.srcMs(g.startMs + localMs)

    /** Apply a picture replacement: writes the user’s picture into the key. */
    private suspend fun applyPictures(id: String, picturesJson: String?, step: String) {
        // Each entry names a param key and a media id. Entries whose media is unknown, or whose
        // picture cannot be read into a data URL, are skipped. Each success is its own edit under
        // the step.
        if (picturesJson == null || picturesJson == "null") return
        @Suppress("UNCHECKED_CAST")
        val list = runCatching { Json.parse(picturesJson) as? List<Map<String, Any?>> }
            .getOrNull() ?: return
        for (m in list) {
            val key = m["key"] as? String ?: continue
            val media = controller.track.media(m["media"] as? String) ?: continue
            // Reading the file runs on the IO dispatcher. Only the first element of the returned
            // pair, the data URL, is used.
            val url = withContext(Dispatchers.IO) {
                pictureDataUrl(controller.context, Uri.fromFile(File(media.path)))
            }.first ?: continue
            controller.edit(step, true) { p ->
                p.copy(graphics = p.graphics.map { g ->
                    if (g.id == id) g.copy(params = g.params + (key to JsonPrimitive(url))) else g
                })
            }
        }
    }

    /**
     * Adds new layers alongside the edited graphic and groups them with it. A missing or
     * literal-null field, bad JSON, an empty array, or a graphic that is gone adds nothing.
     */
    private suspend fun applyAdded(id: String, addJson: String?, step: String) {
        val arcs = addJson?.takeIf { it != "null" } ?: return
        val additions = runCatching { JSONArray(arcs) }.getOrNull() ?: return
        if (additions.length() == 0) return
        val instance = ctl.project.graphics.find { it.id == id } ?: return
        // The graphic keeps its existing group or gets a new id. The new id is written before any
        // layer is built, so the new layers and the graphic share it.
        val group = instance.group ?: GraphicGroups.newId()
        if (instance.group == null) ctl.edit(step, join = true) { p -> p.copy(graphics = p.graphics.map { if (it.id == id) it.copy(group = group) else it }) }
        val added = mutableListOf<GraphicsInstance>()
        for (i in 0 until additions.length()) {
            val arc = additions.optJSONObject(i) ?: continue
            val kind = arc.optString("kind")
            // text maps to the text layer, and drawing maps to the template named in the entry.
            // Every other kind, including picture and vector, maps to the image layer.
            val templateId = when (kind) {
                "text" -> "text_layer"
                "drawing" -> arc.optString("templateId")
                else -> "image_layer"
            }
            // Vector additions are rendered to a picture before being placed.
            var image = ""
            if (kind == "vector") {
                val svg = arc.optString("svg")
                // The engine's svgAspect rule gives width over height. An entry with no numeric
                // aspect, or one whose picture does not render, is skipped.
                val aspect = withContext(Dispatchers.IO) { ge.engine.rules("svgAspect", svg) }?.toDoubleOrNull() ?: continue
                image = withContext(Dispatchers.Default) { svgPicture(svg, aspect) } ?: continue
            }
            // Entries whose template metadata cannot be loaded are skipped.
            val meta = withContext(Dispatchers.IO) { applyAddedMeta(this@GraphicsApi, templateId) } ?: continue
            val picture = if (kind == "picture") {
                // Picture entries need a media id known to the track; blank ids are turned into
                // null before the lookup.
                val asset = ctl.track.media(arc.optString("media").takeIf { it.isNotEmpty() }) ?: continue
                withContext(Dispatchers.IO) { pictureDataUrl(ctl.context, Uri.fromFile(File(asset.path))) }.first ?: continue
            } else {
                ""
            }
            val settings = arc.optJSONObject("settings")
            val overrides = LinkedHashMap<String, JsonPrimitive>()
            // Only number, boolean and string settings become params; nested objects, arrays and
            // nulls are ignored.
            settings?.keys()?.forEach { key ->
                when (val v = settings.opt(key)) {
                    is Number -> overrides[key] = JsonPrimitive(v)
                    is Boolean -> overrides[key] = JsonPrimitive(v)
                    is String -> overrides[key] = JsonPrimitive(v)
                    else -> Unit
                }
            }
            // Kind-specific params are written after the settings, so they win over any setting
            // with the same key. Vector pictures get a plain, contained look with no shadow,
            // rounding, border, entry or exit motion.
            when (kind) {
                "text" -> overrides["text"] = JsonPrimitive(arc.optString("text"))
                "picture" -> overrides["image"] = JsonPrimitive(picture)
                "vector" -> {
                    overrides["image"] = JsonPrimitive(image)
                    overrides["shadow"] = JsonPrimitive(false)
                    overrides["radius"] = JsonPrimitive(0)
                    overrides["border"] = JsonPrimitive(0)
                    overrides["fit"] = JsonPrimitive("contain")
                    overrides["enter"] = JsonPrimitive("none")
                    overrides["leave"] = JsonPrimitive("none")
                    overrides["float"] = JsonPrimitive(false)
                }
                else -> overrides["transparentBackground"] = JsonPrimitive(true)
            }
            // Duration falls back to the template's default. atMs is relative to the edited
            // graphic's start, and the graphic's end is passed as the limit for placement.
            val durationMs = arc.optLong("durationMs", meta.defaultDurationMs)
            // Collisions are checked against the project's graphics plus the layers placed earlier
            // in this loop.
            val placed = Graphics.place(
                templateId,
                durationMs,
                GraphicsBox(meta.boxX, meta.boxY, meta.boxW),
                instance.startMs + arc.optLong("atMs"),
                instance.startMs + instance.durationMs,
                ctl.project.graphics + added,
                overrides,
            )
            // The placed graphic round-trips through JSON so that the entry's own box and anim
            // objects, and the group, can replace the placed values. Entries that fail to decode
            // are dropped.
            val json = JSONObject(GraphicJson.encode(placed))
            arc.optJSONObject("box")?.let { json.put("box", it) }
            json.put("group", group)
            arc.optJSONObject("anim")?.let { json.put("anim", it) }
            GraphicJson.decode(json.toString())?.let { added += it }
        }
        if (added.isNotEmpty()) {
            // All new layers are appended in a single edit under the run's step.
            ctl.edit(step, join = true) { p -> p.copy(graphics = p.graphics + added) }
        }
    }


    /** Rasterizes [svg] into a WebP data URI, or null if rendering fails. [d] is the
     *  width/height aspect: the long edge is [size], the short edge is scaled by the
     *  aspect but never below 64. */
    private fun svgPicture(svg: String, d: Double, size: Int = 1024): String? {
        // Example with size 1024: aspect 2 gives 1024 by 512, and aspect 0.5 gives 512 by 1024.
        // Aspect 0.01 would give a width of 10, which is raised to 64.
        val w = if (d >= 1) size else kotlin.math.max(64, Math.round(size.toDouble() * d).toInt())
        val h = if (d >= 1) kotlin.math.max(64, Math.round(size.toDouble() / d).toInt()) else size
        // The sizes are written into the first "<svg " tag, so the painter gets explicit
        // dimensions. The SVG is then URL-encoded into a data URI, with spaces as %20 rather than
        // +.
        val patched = svg.replaceFirst("<svg ", "<svg width=\"$w\" height=\"$h\" ")
        val dataUri = "data:image/svg+xml;charset=utf-8," +
            java.net.URLEncoder.encode(patched, "UTF-8").replace("+", "%20")
        val painter = Painter(TextKit(editor.engine.fonts), editor.engine.images)
        // Any exception from painting yields null, which makes applyAdded skip the entry.
        val bmp = runCatching { painter.pictureOf(dataUri, 1f) }.getOrNull() ?: return null
        // A bitmap of any other size is scaled, with filtering, to exactly w by h.
        val finalBmp = if (bmp.width == w && bmp.height == h) bmp else android.graphics.Bitmap.createScaledBitmap(bmp, w, h, true)
        // API 30 and above use the lossy WebP format, and older versions use the deprecated WEBP
        // constant. The image is compressed at quality 92 and base64-encoded without line breaks.
        val fmt = if (Build.VERSION.SDK_INT >= 30) android.graphics.Bitmap.CompressFormat.WEBP_LOSSY
                  else @Suppress("DEPRECATION") android.graphics.Bitmap.CompressFormat.WEBP
        return ByteArrayOutputStream().also { finalBmp.compress(fmt, 92, it) }.toByteArray()
            .let { "data:image/webp;base64," + Base64.encodeToString(it, Base64.NO_WRAP) }
    }

    /** The ids an edit applies to: just [id], or with [all] up to 30 visible graphics
     *  that are not the media layer, in sorted order. */
    fun editTargets(id: String, all: Boolean): List<String> = if (!all) listOf(id)
        else controller.project.graphics.filter { it.templateId != "media_layer" && it.hidden != true }
            .sortedWith(EditTargetsOrder()).map { it.id }.take(30)

    /*
 * The background writing-helper for graphics. A talker asks in plain words and
 * this turns the words into a changed graphic by asking the AI helper.
 *
 * The helper answers with JSON. The app reads the changed graphic, its note and
 * the parts it changed out of that answer before applying anything, and a
 * change that moved nothing is not applied. The change is delivered as a fresh
 * graphic with the same id.
 */

    /**
     * Run a change. `request` is the plain words; `all` reaches the other
     * graphics [editTargets] gives too; `variant` is passed on into the ask.
     * Every graphic changed by one run shares the same step id.
     */
    fun edit(id: String, request: String, all: Boolean, variant: Boolean) {
        // The request is trimmed and capped at 600 characters. Empty requests, and calls made
        // while an AI request is running, do nothing. The request is saved to recent prompts
        // before the coroutine starts.
        val req = request.trim().take(600)
        if (req.isEmpty()) return
        if (ai.busy) return
        remember(req)
        ge.scope.launch {
            ai = Note(id, true, null)
            val targets = editTargets(id, all)
            // One step id per run: every graphic, sound, picture and added layer changed in this
            // run is recorded under it.
            val batch = "ai:" + System.nanoTime()
            var ok = 0
            // touched tells changeIn whether this run has already changed a graphic, and it later
            // decides which final message shows.
            var touched = false
            var names: List<String> = emptyList()
            var lastNote: String? = null
            var failure: String? = null

            // Changes one graphic. Null when the change was applied, else why not.
            suspend fun one(graphicId: String): String? {
                // Reasons: "nothing" when the graphic is gone, is the media layer, changed nothing
                // or vanished mid-run. "failed" when a rule or decode gives nothing. Otherwise the
                // server reason taken from lastWhy.
                val inst = ctl.project.graphics.find { it.id == graphicId } ?: return "nothing"
                if (inst.templateId == "media_layer") return "nothing"
                // Only checks that the template metadata loads; the result itself is not used.
                withContext(Dispatchers.IO) { EditOneMetaLoader(this@GraphicsApi, inst)() } ?: return "failed"
                val span = srcSpan(inst)
                // target is the speech under the graphic, taken from its source span. track is the
                // cut's output length, passed on as a double.
                val target = said(span.first, span.second)
                val track = ctl.track.outDurationMs
                val used = soundsOn(inst)
                val offered = picturesOffered()

                val parts = withContext(Dispatchers.Default) { EditPartsJson(this@GraphicsApi, inst)() }
                val body = withContext(Dispatchers.IO) {
                    EditOneBodyRule(this@GraphicsApi, inst, req, target, track.toDouble(), variant, parts, offered, used)()
                }
                if (body.isNullOrEmpty()) return "failed"
                // When the ask fails, lastWhy already holds off, busy or failed.
                val step1 = ask(body) ?: return lastWhy
                val reply = step1.first
                val out = step1.second

                // The graphic as it stands now; the one read at the start if it is gone.
                val live = ctl.project.graphics.find { it.id == graphicId } ?: inst
                val applied = withContext(Dispatchers.IO) {
                    EditOneAppliedRule(this@GraphicsApi, inst, live, out, track.toDouble(), req, parts, offered, used)()
                } ?: return "failed"
                val parsed = runCatching { Json.parse(applied) as? Map<*, *> }.getOrNull() ?: return "failed"

                // changed lists what the reply altered; an empty list ends in "nothing" rather
                // than an edit.
                var cs: List<String> = (parsed["changed"] as? List<*>)?.map { it.toString() } ?: emptyList()
                var obj = GraphicJson.decode(extractField(applied, "graphic") ?: return "failed") ?: return "failed"
                // The note prefers the rule's result over the server reply.
                var note = (parsed["note"] as? String) ?: (reply["note"] as? String)

                val swapSetup = parsed["swap"] as? String
                var gotPics = extractField(applied, "pictures")
                val gotSounds = extractField(applied, "sounds")
                val gotAdd = extractField(applied, "add")
                var swap: String? = null
                // A swap names another template. If that template cannot be loaded, a reply
                // listing at most one change fails. Otherwise the other changes stand without the
                // template change.
                if (swapSetup != null) {
                    val free = withContext(Dispatchers.IO) { EditLoadTemplate(this@GraphicsApi, swapSetup)() }
                    if (free == null) {
                        // The swap cannot be made: keep the other changes, if any.
                        if (cs.size <= 1) return "failed"
                        cs = cs.filter { it != "template" }
                    } else {
                        swap = swapSetup
                        // Builds a base graphic in the new template from the first result, then a
                        // second ask fills it. Without a usable second answer, the base graphic is
                        // applied as it is.
                        val baseF = withContext(Dispatchers.IO) { EditOneBaseRule(this@GraphicsApi, swapSetup, obj)() }
                        if (baseF.isNullOrEmpty()) return "failed"
                        val again = withContext(Dispatchers.IO) { EditOneAgainRule(this@GraphicsApi, inst, live, req)() } ?: return "failed"
                        val aboutF = withContext(Dispatchers.IO) { EditOneAboutRule(this@GraphicsApi, inst)() } ?: ""
                        val body2 = withContext(Dispatchers.IO) {
                            EditOneSwapBodyRule(this@GraphicsApi, swapSetup, baseF, again, target, track.toDouble(), variant, offered, aboutF)()
                        }.orEmpty()
                        val step2 = if (body2.isNotEmpty()) ask(body2) else null
                        // The second answer fills the swapped-to graphic; without it
                        // the base graphic stands.
                        val fill = step2?.let { (_, out2) ->
                            withContext(Dispatchers.IO) { EditApplyAgain(this@GraphicsApi, swapSetup, baseF, out2, track.toDouble(), offered)() }
                        }?.let { it to (runCatching { Json.parse(it) as? Map<*, *> }.getOrNull() ?: emptyMap<Any?, Any?>()) }
                        // The graphic comes from the second result when it decodes, else from the
                        // base. If neither decodes, the graphic fails.
                        obj = fill?.let { GraphicJson.decode(extractField(it.first, "graphic") ?: "") }
                            ?: GraphicJson.decode(baseF) ?: return "failed"
                        // Changes from both answers are merged without duplicates. Sounds from the
                        // second answer are left out, so the sounds applied are those of the first
                        // answer.
                        cs = (cs + ((fill?.second?.get("changed") as? List<*>)
                            ?.map { it.toString() }?.filter { it != "sounds" } ?: emptyList())).distinct()
                        // Note order: the second reply, then the second result, then the first
                        // note, then a generated "Turned into" name, which falls back to the
                        // template id.
                        note = (step2?.first?.get("note") as? String)
                            ?: (fill?.second?.get("note") as? String)
                            ?: note
                            ?: "Turned into " + (withContext(Dispatchers.IO) { EditOneGraphicNameRule(this@GraphicsApi, swapSetup)() } ?: swapSetup) + "."
                        // Pictures come only from the second result; with no second result, none
                        // are applied.
                        gotPics = fill?.first?.let { extractField(it, "pictures") }
                    }
                }
                // A change that moved nothing stands with no card.
                if (cs.isEmpty()) return "nothing"
                // Checked again after all the awaits, so a graphic deleted meanwhile is not
                // recreated.
                if (!ctl.project.graphics.any { it.id == graphicId }) return "nothing"
                val live2 = ctl.project.graphics.first { it.id == graphicId }
                val taste = ge.taste
                // Taste sees the live graphic and its replacement before the change is written;
                // the replacement keeps the original id.
                taste.changed(live2, obj.copy(id = graphicId))
                editor@ ge.changeIn(batch, touched, graphicId) { _ -> obj.copy(id = graphicId) }
                touched = true

                // Sounds, pictures and added layers follow the graphic change under the same step.
                applySounds(graphicId, gotSounds, batch)
                applyPictures(graphicId, gotPics, batch)
                applyAdded(graphicId, gotAdd, batch)
                // names and lastNote keep the latest success, which the single-graphic message
                // uses.
                names = cs
                lastNote = note ?: lastNote
                if (swap != null) {
                    Log.i("VexoraGraphicsAi", "turned $graphicId into $swap")
                }
                return null
            }
            // Graphics are changed one after another, and failure keeps only the latest reason.
            for ((i, gid) in targets.withIndex()) {
                val why = one(gid)
                if (why == null) ok += 1
                else failure = why
                // The asker sees the count move as each graphic is done.
                if (all) ai = Note(id, busy = i < targets.size - 1, note =
                    "Changing your graphics: $ok of ${targets.size} so far.")
            }
            // Any applied change wins over failures. With all set, the message counts the changes;
            // otherwise it shows the last note or the changed names.
            val finalWhy = when {
                touched && all -> "Changed $ok of your ${targets.size} graphics as asked."
                touched -> lastNote ?: ("Changed: " + names.joinToString(", ") + ".")
                failure == "off" -> "The AI is not available here right now."
                failure == "busy" ->
                    "Too many changes asked in a short while. Try again in a minute."
                failure == "nothing" -> "The AI found nothing to change for that. Try saying it another way."
                else -> "The AI did not answer. Try again."
            }
            ai = Note(id, busy = false, note = finalWhy)
            // Recorded after all of the run's edits, so undoAt matches the depth that aiUndoable
            // compares.
            if (touched) aiLast = AiLast(id, req, all, ctl.undoDepth)
        }
    }


    /** Best-effort extraction of a JSON object/array value for `key` from a JSON object.
     *  Scans for the key, then reads a balanced `{...}` / `[...]` span — enough for the
     *  `moments` / `talk` fields of the /moments response. */
    private fun extractField(json: String, key: String): String? {
        // The first occurrence of the quoted key followed by a colon is used, wherever it sits in
        // the text. Spaces after the colon are skipped, and a value that is not an object or array
        // gives null.
        val tag = "\"$key\":"
        val k = json.indexOf(tag)
        if (k < 0) return null
        var i = k + tag.length
        while (i < json.length && json[i] == ' ') i++
        if (i >= json.length || (json[i] != '{' && json[i] != '[')) return null
        // Depth counting ignores braces inside strings, and a backslash skips the next character,
        // so escaped quotes do not end a string. Example: for {"a":{"b":"}"}} and key a, it
        // returns {"b":"}"}. Unbalanced input gives null.
        var depth = 0
        var inStr = false
        var j = i
        while (j < json.length) {
            val c = json[j]
            if (inStr) {
                if (c == '\\') j++ else if (c == '"') inStr = false
            } else when (c) {
                '"' -> inStr = true
                '{', '[' -> depth++
                '}', ']' -> { depth--; if (depth == 0) return json.substring(i, j + 1) }
            }
            j++
        }
        return null
    }

    /** The visible transcript words as a compact JSON array. */
    private fun wordsJson(): String = (ctl.project.transcript?.words ?: emptyList())
        .filter { !it.hidden }
        .joinToString(",", "[", "]") { w ->
            "{\"id\":${Json.quote(w.id)},\"text\":${Json.quote(w.text)}," +
                "\"start\":${w.startMs / 1000.0},\"end\":${w.endMs / 1000.0}}"
        }

    /** Read your talk: use the story already on the server, else read the moments from the server,
     *  place the talk and fetch its designs. `quiet` suppresses the failure toast. */
    fun readTalk(quiet: Boolean = false) {
        // Only one read runs at a time, and only with transcript words. The loading status is set
        // before the coroutine starts, so a second call right after returns at once.
        if (talkStatus == "loading") return
        if ((ctl.project.transcript?.words ?: emptyList()).isEmpty()) return
        talkStatus = "loading"
        ge.scope.launch {
            // Already read? One server check keeps it current.
            val check = designer.fetchStory()
            if (check == "ready") {
                reading = null
                moments = storyMoments()
                synced()
                talkStatus = "ready"
                return@launch
            }
            // A failed check turns the designer off for this talk: the status becomes off and
            // there are no moments.
            if (check == "failed") { talkStatus = "off"; moments = emptyList(); return@launch }

            val lang = ctl.project.transcript?.languageCode
            val words = wordsJson()
            val langPart = if (lang != null) ",\"lang\":${Json.quote(lang)}" else ""
            // The request sends the words in seconds, with the language when it is known.
            val opts = "{\"words\":$words$langPart}"

            // 1) Reuse a kept reading, else read the moments from the server.
            var reading = designer.findReading()
            var status = 0
            if (reading == null) {
                val said = designer.saidNow()
                val (code, body) = post("/api/graphics/moments", opts)
                status = code
                val rubric = if (code == 200 && body != null) extractField(body, "moments") else null
                if (rubric != null) {
                    reading =
                        TalkDesigner.Reading(lang ?: "", said, rubric, extractField(body!!, "talk"))
                    designer.keepReading(reading)
                }
            }

            if (reading == null) {
                talkStatus = null
                moments = emptyList()
                // quiet is set by autoAdd, which reports on its own. A 401 status gets a sign-in
                // message.
                if (!quiet) ctl.showToast(
                    if (status == 401) "Sign in to have your talk read."
                    else "Your talk could not be read just now. Try again in a moment.",
                )
                return@launch
            }

            // Place the talk layout.
            this@GraphicsApi.reading = reading
            placeTalk(reading)
            talkStatus = "ready"

            // 2) Fetch the designs for the read moments.
            momentsRaw = reading.moments
            designer.fetchDesigns(reading, ge.taste.tasteJson())
        }
    }

    /** Record the words and cut the current story was read from. */
    private fun synced() {
        // Stores the live references. syncTalkNow compares the words by identity and the segments
        // by equality.
        syncWords = ctl.project.transcript?.words
        syncSegs = ctl.track.segs
    }

    /** The story layout as moments, mapped from source time to the current cut's time so they track
     *  cuts. Graphics whose start falls outside the cut are dropped. */
    private fun storyMoments(): List<Moment> =
        (designer.story?.graphics ?: emptyList()).mapNotNull { g ->
            val out = ctl.track.outMs(g.startMs) ?: return@mapNotNull null
            Moment(
                startMs = out,
                endMs = out + g.durationMs,
                label = designer.label(g),
                kind = designer.kindOf(g),
                raw = mapOf("story" to g),
            )
        }.sortedBy { it.startMs }


    // Ask the engine's "placeMoments" rules to place the read moments on the final transcript's
    // words, then map the placed times onto the track.
    private suspend fun placeTalk(r: TalkDesigner.Reading) {
        // Works in four steps. It re-anchors each read moment on words still in the transcript,
        // asks placeMoments for times, maps those times to output time, and builds the Moment
        // objects.
        val final = ctl.project.transcript?.words ?: emptyList()
        val finalIds = final.mapTo(HashSet()) { it.id }
        // Maps each word id to its position in the current transcript, used to check that an
        // anchored moment still runs forward.
        val finalIndex = HashMap<String, Int>(final.size * 2).apply { final.forEachIndexed { i, w -> put(w.id, i) } }
        // The read moments are parsed from the reading; an unparsable value counts as an empty
        // list.
        val momentsL = (Json.parse(r.moments) as? List<*>).orEmpty() as List<Map<String, Any?>>
        val anchoredMoments = ArrayList<Pair<Int, Map<String, Any?>>>()
        for ((i, m) in momentsL.withIndex()) {
            // Moments without both a fromId and a toId are skipped.
            val id = m["fromId"] as? String ?: continue; val endId = m["toId"] as? String ?: continue
            // Re-anchor both ends on the words that are still said.
            val (startId, toId) = TalkKeep.stillSaid(id, endId, finalIds, r.words) ?: continue
            // sIdx is the end word's position and eIdx the start word's. A moment whose end word
            // now comes before its start word is skipped. The anchor keeps the moment's index in
            // the read list.
            val sIdx = finalIndex[toId]!!; val eIdx = finalIndex[startId]!!
            if (sIdx < eIdx) continue   // the end now comes before the start
            anchoredMoments.add(i to m + mapOf("fromId" to startId, "toId" to toId))
        }
        // Current words go to the rule in milliseconds, unlike the seconds sent to the server.
        val words = final.joinToString(",", "[", "]") { w ->
            "{\"id\":" + Json.quote(w.id) + ",\"text\":" + Json.quote(w.text) +
                ",\"startMs\":" + w.startMs + ",\"endMs\":" + w.endMs + "}"
        }
        // The rule gets only the anchored moments, in order; a null result places nothing.
        val movesJson = withContext(Dispatchers.IO) { ge.engine.rules("placeMoments", toJson(anchoredMoments.map { it.second }), words) }
        val moves = if (movesJson != null) (Json.parse(movesJson) as? List<*>).orEmpty() as List<Map<String, Any?>> else emptyList()
        // Respellings from the words read to the words said now, kept in spelled for labels and
        // designs.
        spelled = TalkKeep.spellings(r.words, designer.saidNow())
        // Fetched once for all placed moments.
        val own = ge.taste.own()
        moments = moves.withIndex().mapNotNull { (k, mv) ->
            // The k-th placed entry belongs to the k-th anchored moment.
            val anchor = anchoredMoments.getOrNull(k)?.first ?: return@mapNotNull null
            val startMs = (mv["startMs"] as? Number)?.toLong() ?: return@mapNotNull null
            val endMs   = (mv["endMs"] as? Number)?.toLong() ?: startMs
            val from = ctl.track.outMs(startMs) ?: return@mapNotNull null
            // When the end is cut out of the track, the moment keeps its source length after the
            // mapped start, and the end never precedes the start. Example: start 10000 maps to
            // 4000 and end 12500 is cut, so the moment runs 4000 to 6500.
            val to   = (ctl.track.outMs(endMs) ?: (from + (endMs - startMs))).coerceAtLeast(from)
            // raw keeps the rule's entry plus index and the original read moment m, which
            // momentIndex and momentJson read. srcStartMs is the source start.
            Moment(from, to, TalkKeep.respell(mv["label"] as? String ?: "", spelled, own),
                   mv["kind"] as? String ?: "",
                   mv + mapOf("index" to anchor, "m" to momentsL[anchor]),
                   startMs)
        }.sortedBy { it.startMs }
        // The snapshot is taken after placing, so the next syncTalkNow sees no change.
        synced()
        Log.i("RentaroTalk", "placed ${moments.size} of ${momentsL.size} moments " +
                "(${r.words.size} words read, ${final.size} now; spellings $spelled): " +
                moments.joinToString("; ") { "${it.label} ${it.startMs}-${it.endMs}" })
    }

    /** Re-places or drops the ready talk when the transcript or the track's segments changed. */
    fun syncTalk() { ge.scope.launch { syncTalkNow() } }
    /** The suspend form of `syncTalk`. */
    suspend fun syncTalkNow() {
        // Acts only on a ready talk. It returns at once when the words list is the same object and
        // the segments equal those last placed against.
        if (talkStatus != "ready") return
        val now = ctl.project.transcript?.words
        val cut = ctl.track.segs
        if (now === syncWords && cut == syncSegs) return
        synced()
        val r = reading
        // Without a reading, only a story can rebuild the row; otherwise the moments are left as
        // they are.
        if (r == null) {
            // The talk is not read. With a story the row is rebuilt from it.
            if (designer.story != null) moments = storyMoments()
            return
        }
        // If the same words are said, the kept reading is re-placed against the new cut. If the
        // words differ, everything is dropped and the talk is read again, which reports any
        // failure with a toast.
        if (TalkKeep.same(designer.saidNow(), r.words)) placeTalk(r)
        else { reading = null; talkStatus = null; moments = emptyList(); readTalk() }
    }

    /** The designs on offer for a moment, their values respelled with the personal taste. */
    fun designsOf(m: Moment): List<TalkDesigner.Design> {
        // The index comes from momentIndex and may be -1 when the moment is not found. Each design
        // keeps its id, how and anim, with its values respelled.
        val i = momentIndex(m)
        return designer.designsOf(i).map { d ->
            TalkDesigner.Design(d.id, d.how, ge.taste.respell(d.values, spelled), d.anim) }
    }

    /**
     * Needs transcript words, and returns with no change while a run is busy. autoBusy is cleared
     * in the finally block, so cancelling a run also clears it.
     */
    fun autoAdd() {
        val words = controller.project.transcript?.words ?: emptyList()
        if (words.isEmpty()) {
            autoNote = "Your video needs captions first: the graphics are made from what you say."
            return
        }
        if (autoBusy) return
        autoBusy = true
        autoNote = null
        editor.scope.launch {
            try {
                // A story on the server is used first. Any result other than ready or failed falls
                // through to the talk.
                when (designer.fetchStory()) {
                    "ready" -> {
                        val story = designer.story!!
                        val faces = designer.faces
                        // Look at the speaker around every graphic laid over the video.
                        faces.lookAt(
                            story.graphics
                                .filter { p -> p.params["mode"]?.contentOrNull == "over" }
                                .flatMap { p -> listOf(p.startMs, p.startMs + p.durationMs / 2, p.startMs + p.durationMs - 200) },
                        )
                        val all = controller.project.graphics
                        val existing = all.filter { it.hidden != true }
                        val placed = ArrayList<GraphicsInstance>()
                        val notes = ArrayList<String>()
                        for (p in story.graphics) {
                            // Instances are built against all graphics plus those placed so far in
                            // this loop.
                            val instance = designer.instanceOf(p, all + placed) ?: continue
                            // Skips any story graphic that overlaps a visible existing graphic or
                            // one placed earlier. Example: an existing graphic at 2000 to 5000
                            // blocks a new one at 4500 to 7000, but not one starting at 5000.
                            if ((existing + placed).any { it.startMs < instance.startMs + instance.durationMs && instance.startMs < it.startMs + it.durationMs }) continue
                            placed.add(instance)
                            notes.add("“${designer.label(p)}”")
                        }
                        if (placed.isNotEmpty()) {
                            // Each new graphic gets a free layer of its own.
                            controller.edit { project ->
                                val withLayers = project.graphics.toMutableList()
                                // freeLayer sees the list as it grows, so each new graphic's layer
                                // accounts for the ones added before it.
                                for (g in placed) withLayers.add(g.copy(z = Graphics.freeLayer(withLayers, g)))
                                project.copy(graphics = withLayers)
                            }
                            editor.taste.placed(placed)
                            val count = placed.size
                            // A look with no entry in LOOK_NAME is shown by its raw look id.
                            val lookName = TalkDesigner.LOOK_NAME[story.look]
                            // At most three labels are named, with "and more" when there are over
                            // three.
                            autoNote = "Added $count ${if (placed.size == 1) "graphic" else "graphics"} in one look (${lookName ?: story.look}) for " +
                                notes.take(3).joinToString(", ") + (if (notes.size > 3) " and more" else "") +
                                ", each timed to what you say. Your captions step aside while one is on. Change the look, words or place in a graphic's options."
                            return@launch
                        }
                        autoNote = if (existing.isNotEmpty()) "Every graphic moment of your talk has a graphic already."
                        else "No moment in your talk calls for a graphic. Add one from the library below."
                        return@launch
                    }
                    "failed" -> {
                        autoNote = "Your graphics could not be designed just now. Try again in a minute."
                        return@launch
                    }
                }
                // Without a story, work from the talk: wait while it is still loading.
                if (talkStatus != "ready") {
                    // A quiet read, since autoAdd writes its own note. The loop then polls every
                    // 200 ms until the status leaves loading.
                    readTalk(true)
                    delay(50)
                    while (talkStatus == "loading") delay(200)
                }
                // If the talk still cannot be read, the edit's own planner places graphics
                // instead, and its report becomes the note.
                if (talkStatus != "ready") {
                    autoNote = planByTheEdit()
                    return@launch
                }
                // Brings the moments in line with any cut made since they were placed.
                syncTalkNow()
                if (moments.isEmpty()) {
                    autoNote = if (controller.project.graphics.isNotEmpty()) "Every graphic moment of your talk has a graphic already."
                    else "No moment in your talk calls for a graphic. Add one from the library below."
                    return@launch
                }
                // Waits at most 40 seconds for every moment to have a planned design, polling
                // every 200 ms. After the timeout, addMoments runs with whatever is planned.
                withTimeoutOrNull(40_000L) {
                    while (moments.any { designer.planned(momentIndex(it)) == null }) delay(200)
                }
                addMoments()
            } finally {
                autoBusy = false
            }
        }
    }

    /**
     * Places a graphic for each moment of the talk that has room for one, then a
     * word pop for each planned accent, and adds them all in one edit.
     */
    private suspend fun addMoments() {
        // Placement runs per moment in start order, then per accent. existing covers visible
        // graphics only, and placed grows as the loops run, so later items avoid earlier ones.
        val existing = controller.project.graphics.filter { it.hidden != true }
        val placed = ArrayList<GraphicsInstance>()
        val notes = ArrayList<String>()
        val words = controller.project.transcript?.words ?: emptyList()
        val accents = designer.plan?.accents ?: emptyList()
        val faces = designer.faces
        // Each accent word gets face looks at 200 ms before its start and at 600 and 1300 ms after
        // it. Accents whose word is missing add none. These word starts are source times.
        val accentTimes = accents.flatMap { a ->
            words.firstOrNull { it.id == a.atId }
                ?.let { w -> listOf(w.startMs - 200, w.startMs + 600, w.startMs + 1300) }
                ?: emptyList()
        }
        // Moment looks at the start, middle and end are gathered only for wide frames, where
        // graphics go beside the speaker.
        val momentTimes = if (wideFrame()) {
            moments.flatMap { listOf(it.startMs, (it.startMs + it.endMs) / 2, it.endMs) }
        } else {
            emptyList()
        }
        faces.lookAt(accentTimes + momentTimes)

        // Side of the speaker each moment's graphic took, by moment index.
        val sides = HashMap<Int, String>()
        var side = "left"
        for (m in moments) {
            // A moment is skipped when a graphic overlaps it or starts within 1200 ms after its
            // end. Example: a moment at 3000 to 5000 is blocked by a graphic starting at 6100, but
            // not by one at 6200.
            if ((existing + placed).any { it.startMs < m.endMs + 1200 && m.startMs < it.startMs + it.durationMs }) continue
            val json = momentJson(m)
            val index = momentIndex(m)
            val planned = designer.planned(index)
            // planned -1 marks a moment planned to have no graphic. null means no plan, which
            // falls back to a card design, preferring ids that do not start with ml_.
            if (planned == -1) continue
            val designs = designer.designsOf(index)
            val design = planned?.let { designs.getOrNull(it) }
                ?: designs.firstOrNull { it.how == "card" && !it.id.startsWith("ml_") }
                ?: designs.firstOrNull { it.how == "card" }
            val id: String
            val values: Map<String, JsonPrimitive>
            if (design != null) {
                id = design.id
                values = editor.taste.respell(design.values, spelled)
            } else {
                // With no design at all, the picks rule chooses a template and params from the
                // moment's JSON; no pick skips the moment.
                val picks = withContext(Dispatchers.IO) { AutoAddPicksRule(this@GraphicsApi, json)() }
                val list = picks?.let { Json.parse(it) } as? List<*>
                val first = list?.firstOrNull() as Map<*, *>? ?: continue
                val pickedId = first["id"] as? String ?: continue
                @Suppress("UNCHECKED_CAST")
                val params = first["params"] as? Map<String, Any?> ?: emptyMap()
                id = pickedId
                values = editor.taste.respell(params.mapValues { prim(it.value) }, spelled)
            }
            val meta = withContext(Dispatchers.IO) { autoAddMeta(this@GraphicsApi, id) } ?: continue
            val look = withContext(Dispatchers.IO) { autoAddLookParams(this@GraphicsApi, id) }
            // The graphic starts 300 ms early, but not before 0, and lasts the moment plus 1500
            // ms, kept between 2500 and 6500. Example: an 800 ms moment gets 2500, and a 6000 ms
            // one gets 6500.
            val start = (m.startMs - 300).coerceAtLeast(0L)
            val length = (m.endMs - m.startMs + 1500).coerceIn(2500L, 6500L)
            var instance = Graphics.place(
                id, length, GraphicsBox(meta.boxX, meta.boxY, meta.boxW), start,
                controller.project.durationMs, existing + placed, look + values,
            )
            // Only templates that have a design size and are not full-bleed are moved. shape is
            // the design width over its height.
            if (!meta.fullBleed && meta.designW > 0 && meta.designH > 0) {
                val shape = meta.designW.toFloat() / meta.designH
                val frame = frameAspect()
                if (wideFrame()) {
                    // Beside the speaker, alternating sides from one moment to the next.
                    val speaker = designer.faces.faceSpanNear(
                        srcOf(instance.startMs),
                        srcOf(instance.startMs + instance.durationMs - 1),
                    )
                    // The side alternates. The next moment prefers the side opposite to the one
                    // this graphic actually took, which may differ from the side requested.
                    val beside = beside(id, shape, frame, speaker, side, 38f)
                    if (beside != null) {
                        side = if (beside.second == "left") "right" else "left"
                        // Recorded so that word pops belonging to this moment can go on the other
                        // side.
                        sides[index] = beside.second
                        instance = instance.copy(box = beside.first)
                    }
                } else {
                    // In tall frames, the box is first moved below the face, then out of the
                    // caption band when there are captions. When either rule returns null, the
                    // previous box is kept.
                    var box = boxJson(instance.box)
                    withContext(Dispatchers.IO) { autoAddBelowFace(this@GraphicsApi, box, shape, frame) }?.let { box = it }
                    if (controller.project.captions.isNotEmpty()) {
                        val band = editor.captionBand(frame)
                        withContext(Dispatchers.IO) { autoAddClearOfCaptions(this@GraphicsApi, box, shape, frame, band) }?.let { box = it }
                    }
                    parseBox(box)?.let { instance = instance.copy(box = it) }
                }
            }
            // The graphic and the speech in its span are passed to timeMapped, and its result is
            // what gets placed.
            instance = editor.timeMapped(instance, editor.saidIn(instance.startMs, instance.durationMs))
            placed.add(instance)
            notes.add("“${m.label}”")
        }

        // Word pops on the accented words.
        var pops = 0
        for (accent in accents) {
            val word = words.firstOrNull { it.id == accent.atId } ?: continue
            val out = controller.track.outMs(word.startMs) ?: continue
            // The pop starts 200 ms before the word's output time, clamped at 0, and lasts 1600
            // ms.
            val start = maxOf(0L, out - 200)
            val length = 1600L
            // Any graphic at least 99% wide that overlaps the pop's slot blocks it.
            if ((existing + placed).any { it.box.widthPercent >= 99f && it.startMs < start + length && start < it.startMs + it.durationMs }) continue
            val meta = withContext(Dispatchers.IO) { AutoAddMetaLoader(this@GraphicsApi, accent)() }
            // Full-bleed pops, and pops without a design size, are skipped.
            if (meta == null || meta.fullBleed || meta.designW <= 0 || meta.designH <= 0) continue
            val look = withContext(Dispatchers.IO) { autoAddLookAccentParams(this@GraphicsApi, accent) }
            var instance = Graphics.place(
                accent.id, length, GraphicsBox(meta.boxX, meta.boxY, meta.boxW), start,
                controller.project.durationMs, existing + placed,
                look + editor.taste.respell(accent.values, spelled),
            )
            val shape = meta.designW.toFloat() / meta.designH
            val frame = frameAspect()
            val near = (existing + placed).filter { it.startMs < start + length && start < it.startMs + it.durationMs }
            if (wideFrame()) {
                // Sides are read from the x of overlapping graphics: under 45% is left, over 55%
                // is right, and anything else is middle. Any middle graphic skips the pop.
                val taken = near.map {
                    if (it.box.xPercent < 45f) "left" else if (it.box.xPercent > 55f) "right" else "middle"
                }.toSet()
                val said = sides[accent.moment]
                // The pop first tries the side opposite its moment's graphic, then that same side.
                // With no recorded side, it tries left then right.
                val spot = listOf(
                    if (said == "left") "right" else "left",
                    if (said == "left") "left" else "right",
                ).firstOrNull { it !in taken }
                if (spot == null || "middle" in taken) continue
                val speaker = designer.faces.faceSpanNear(
                    srcOf(instance.startMs),
                    srcOf(instance.startMs + instance.durationMs - 1),
                )
                val beside = beside(accent.id, shape, frame, speaker, spot, 26f)
                // The pop is dropped unless the rule puts it on the side asked for.
                if (beside == null || beside.second != spot) continue
                instance = instance.copy(box = beside.first)
            } else {
                // Tall frames need a detected head near the pop's source span; otherwise the pop
                // is skipped and logged.
                val looked = designer.faces.headNear(srcOf(start), srcOf(start + length - 1))
                if (looked == null) {
                    Log.d("RentaroFaces", "accent ${accent.id}: no look at the head")
                    continue
                }
                // Each overlapping graphic adds its painted rectangle, and null rectangles are
                // dropped. Its shape is treated as square when the design size is unknown.
                val busy = near.mapNotNull { other ->
                    val otherMeta = withContext(Dispatchers.IO) { autoAddLoadMeta(this@GraphicsApi, other) }
                    val otherShape = if (otherMeta != null && otherMeta.designW > 0 && otherMeta.designH > 0) {
                        otherMeta.designW.toFloat() / otherMeta.designH
                    } else {
                        1f
                    }
                    withContext(Dispatchers.IO) { autoAddPaintedRect(this@GraphicsApi, other, otherShape, frame) }
                }
                val head = looked.head
                    ?.let { "{\"left\":${it.left},\"right\":${it.right},\"top\":${it.top},\"bottom\":${it.bottom}}" }
                    ?: "null"
                val captions = if (controller.project.captions.isNotEmpty()) {
                    val band = editor.captionBand(frame)
                    "{\"top\":${band.first},\"bottom\":${band.second}}"
                } else {
                    "null"
                }
                // The pop-spot request holds the head rectangle or null, the caption band or null,
                // the busy rectangles, and fixed limits of max 60 and min 30.
                val ask = "{\"head\":$head,\"captions\":$captions,\"busy\":" +
                    busy.joinToString(",", "[", "]") + ",\"max\":60,\"min\":30}"
                val spot = withContext(Dispatchers.IO) { autoAddPopSpot(this@GraphicsApi, accent, shape, frame, ask) }
                val box = spot?.let { parseBox(it) }
                Log.d("RentaroFaces", "accent ${accent.id} on ${word.text}: popSpot $ask -> $box")
                if (box == null) continue
                instance = instance.copy(box = box)
            }
            // The natural length defaults to 3000 ms when the rule gives no number.
            val natural = withContext(Dispatchers.IO) { AutoAddNaturalRule(this@GraphicsApi, accent)() }?.toLongOrNull() ?: 3000L
            // Slow the pop down (at most twice) when its natural length is well over its slot.
            placed.add(
                instance.copy(
                    rate = if (natural.toDouble() > 1.25 * length.toDouble()) {
                        (Math.round(minOf(2.0, natural.toDouble() / length.toDouble()) * 1000.0) / 1000.0).toFloat()
                    } else {
                        null
                    },
                    beats = listOf(out - start),
                ),
            )
            // The beat set above is the word's offset within the pop: 200 ms, or less when the
            // start was clamped at 0.
            pops++
        }

        if (placed.isEmpty()) {
            autoNote = if (existing.isNotEmpty()) "Every graphic moment of your talk has a graphic already."
            else "No moment in your talk calls for a graphic. Add one from the library below."
            return
        }
        // Each new graphic gets a free layer of its own.
        controller.edit { p ->
            val withLayers = p.graphics.toMutableList()
            for (g in placed) withLayers.add(g.copy(z = Graphics.freeLayer(withLayers, g)))
            p.copy(graphics = withLayers)
        }
        editor.taste.placed(placed)
        // Pops are counted separately, so count covers the moment graphics alone.
        val count = placed.size - pops
        val named = notes.take(3).joinToString(", ") + if (notes.size > 3) " and more" else ""
        val popped = if (pops > 0) ", and $pops word ${if (pops == 1) "pop" else "pops"} on the lines that land hardest" else ""
        autoNote = "Added $count ${if (count == 1) "graphic" else "graphics"} for $named$popped, each timed to what you say. Each one is yours to move, restyle or delete."
    }

    /**
     * Lets the edit choose where the graphics go: picks the moments, frames the caption band,
     * and plans and places every graphic.
     *
     * It returns a short, plain report to show the user.
     */
    suspend fun planByTheEdit(): String {
        // Errors from any step are caught, logged and turned into a generic message.
        // CancellationException is rethrown so that cancellation still reaches the coroutine.
        return try {
            val project = ctl.project
            val words =
                project.transcript
                    ?.words
                    .orEmpty()
                    .filter { !it.hidden }
            // Hidden words are left out of every request; with none left, the user is told to add
            // captions.
            if (words.isEmpty()) {
                return "Your video needs captions first: the graphics are made from what you say."
            }
            val key = AiEditRuns.wordsKey(project)
            // A stored analysis is reused only while its words key matches the current words.
            // Otherwise the server analyses the words, sent in seconds, with the language when it
            // is set.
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
                        // 401 and 403 return a session message directly. A reply without an
                        // analysis object throws and ends in the generic message.
                        if (code == 401 || code == 403) {
                            return "Your session expired. Refresh the page, sign in again, then try again."
                        }
                        val json = res?.let { runCatching { JSONObject(it).optJSONObject("analysis") }.getOrNull() }
                            ?: throw IllegalStateException("no reading ($code)")
                        // Save the new analysis with its key and clear the directed plan, so a plan
                        // built from the old analysis is never paired with this one.
                        ctl.replaceQuietly(
                            ctl.project.copy(
                                aiEdit = ctl.project.aiEdit.copy(analysis = json.toString(), wordsKey = key, directed = null),
                            ),
                        )
                        json.toString()
                    }
            // The access token is fetched best-effort; any failure leaves it null for PlanRoman.
            val token = runCatching { (ctl.context.applicationContext as RentaroApp).graph.auth.accessToken() }.getOrNull()
            val roman = withContext(Dispatchers.IO) { PlanRoman(words, token)() }
            val style = project.style
            // Planner input: visible words in seconds, marked when they have emphasis, a colour or
            // a scale other than 1, plus the analysis, length and frame size. Existing graphics go
            // in as busy spans in source seconds. Caption colours fall back to defaults when the
            // style has none.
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
                            .put("color", hex(style.textColor ?: -0x1))
                            .put("popColor", hex(style.accentColor ?: -0xf9492c)),
                    )
            // momentPlan returns a JSON array of plans, each naming a template in tpl; a null
            // result throws.
            val planned = withContext(Dispatchers.IO) { ge.engine.rules("momentPlan", input.toString()) } ?: throw IllegalStateException("no plan")
            val plans = JSONArray(planned)
            val tpls = (0 until plans.length()).map { plans.getJSONObject(it).optString("tpl") }.distinct()
            val metas = withContext(Dispatchers.IO) { PlanMetas(tpls, this@GraphicsApi)() }
            val byId =
                JSONArray().apply {
                    for (i in 0 until plans.length()) {
                        val m = plans.getJSONObject(i)
                        // Plans whose template metadata could not be loaded are dropped.
                        if (metas[m.optString("tpl")] != null) put(m)
                    }
                }
            val out =
                JSONObject().apply {
                    // Maps every plan's start and end from source seconds to output ms, keyed by
                    // the source ms as text. Example: a start of 12.3456 s becomes key 12346. A
                    // time cut out of the track maps to JSON null.
                    for (i in 0 until byId.length()) {
                        val m = byId.getJSONObject(i)
                        listOf("start", "end").forEach { k ->
                            val s = Math.round(m.optDouble(k) * 1000.0)
                            put(s.toString(), ctl.track.outMs(s) ?: JSONObject.NULL)
                        }
                    }
                }
            // The frame aspect falls back to 9:16 when the output height is unknown, as in
            // frameAspect.
            val ar = if (ctl.outHeight > 0) ctl.outWidth.toFloat() / ctl.outHeight else 9f / 16f
            val band = ge.captionBand(ar)
            val existing =
                JSONArray().apply {
                    project.graphics.forEach { gi ->
                        put(JSONObject(GraphicJson.encode(gi)))
                    }
                }
            // Layout options: the existing graphics, the end of the output, the time map, each
            // template's box and design aspect, and the caption band. The end is the project
            // length when the track's output length is not positive.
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
            // asEditor turns the kept plans into graphics, and entries that do not decode are
            // dropped.
            val graphics = withContext(Dispatchers.IO) { ge.engine.rules("asEditor", byId.toString(), opts.toString()) } ?: throw IllegalStateException("no graphics")
            val made = JSONArray(graphics)
            val mapped = (0 until made.length()).mapNotNull { GraphicJson.decode(made.getJSONObject(it).toString()) }
            // Kept as a record of the run's inputs and results. It is written before the empty
            // check, so it is set even when nothing is added.
            lastEditPlan =
                JSONObject()
                    .put("input", input)
                    .put("planned", byId)
                    .put("opts", opts)
                    .put("made", JSONArray().apply { mapped.forEach { put(JSONObject(GraphicJson.encode(it))) } })
                    .toString()
            if (mapped.isEmpty()) {
                return if (project.graphics.isNotEmpty()) {
                    "No more free moments for a graphic. Remove one to make room, or add one from the library."
                } else {
                    "No moment in your talk fits a graphic yet. Add one from the library below."
                }
            }
            // All planned graphics are added in one edit.
            ctl.edit { pr -> pr.copy(graphics = pr.graphics + mapped) }
            // Names the labelled plans whose start maps onto the output timeline.
            val accepted =
                (0 until byId.length()).map { byId.getJSONObject(it) }.filter {
                    // Only plans that have a label and whose start mapped to an output time are
                    // named.
                    it.optString("label").isNotEmpty() &&
                        out.opt(Math.round(it.optDouble("start") * 1000.0).toString()) != JSONObject.NULL
                }
            val names = accepted.map { "“" + it.optString("label") + "”" }
            val made2 = mapped.size
            val what = if (made2 == 1) "graphic" else "graphics"
            return if (names.isEmpty()) {
                "Added $made2 $what. Each one is yours to move, restyle or delete."
            } else {
                val shown = names.take(3).joinToString(", ")
                val more = if (names.size > 3) " and more" else ""
                "Added $made2 $what for $shown$more. Each one is yours to move, restyle or delete."
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            Log.w("RentaroGraphics", "the edit's planner: ${e.message}", e)
            "The graphics could not be planned just now. Try again in a moment."
        }
    }
    /** Uppercase "#RRGGBB" from a 24-bit RGB value (`0xRRGGBB`). */
    private fun hex(rgb: Int): String = "#%06X".format(rgb and 0xFFFFFF)

    /** Returns a copy of this project with [added] layers appended to its graphics list. */
    private fun Project.withGraphics(added: List<GraphicsInstance>): Project =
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

    /**
     * All three fields must be numbers; otherwise the result is null.
     */
    private fun parseBox(s: String): GraphicsBox? {
        val o = Json.parse(s) as? Map<*, *> ?: return null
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
        // The speaker span goes as left and right. The caption band is sent only when there are
        // captions, along with the preferred side and the maximum width in percent. The rule's
        // result must parse as a box and may name the side it took.
        val sp = speaker?.let { "{\"left\":${it.first},\"right\":${it.second}}" } ?: "null"
        var caps = "null"
        if (ctl.project.captions.isNotEmpty()) {
            val band = ge.captionBand(frame)
            caps = "{\"top\":${band.first},\"bottom\":${band.second}}"
        }
        val res = withContext(Dispatchers.IO) {
            ge.engine.rules(
                "besideSpeaker", id, shape, frame,
                "{\"speaker\":$sp,\"captions\":$caps,\"prefer\":\"$prefer\",\"max\":$max}",
            )
        } ?: return null
        val box = parseBox(res) ?: return null
        val side = (Json.parse(res) as? Map<*, *>)?.get("side") as? String
        return box to (side ?: prefer)
    }

    /** The raw moment entry ("m") of [m] written back as JSON. */
    fun momentJson(m: Moment): String = toJson(m.raw["m"])

    /** Serializes the raw JSON tree ([Map]/[List]/[String]/numeric/bool/null) back to a string. */
    private fun toJson(v: Any?): String = when (v) {
        // Map keys are written as strings and keep the map's own order, and any type not listed is
        // written as its quoted text.
        null -> "null"
        is String -> Json.quote(v)
        is Number, is Boolean -> v.toString()
        is Map<*, *> -> v.entries.joinToString(",", "{", "}") { (k, value) ->
            "${Json.quote(k.toString())}:${toJson(value)}"
        }
        is List<*> -> v.joinToString(",", "[", "]") { toJson(it) }
        else -> Json.quote(v.toString())
    }

    /**
     * A talk moment: start and end in output time, a label and kind, the raw JSON tree that
     * momentIndex and momentJson read, and srcStartMs, which momentIndex matches against source
     * word times.
     */
    class Moment(
        val startMs: Long,
        val endMs: Long,
        val label: String,
        val kind: String,
        val raw: Map<String, Any?>,     // the moment's JSON as a tree
        val srcStartMs: Long = startMs,  // start in source time
    )
}
