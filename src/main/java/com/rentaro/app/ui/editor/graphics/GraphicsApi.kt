package com.rentaro.app.ui.editor.graphics

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.core.model.GraphicsInstance
import com.rentaro.render.graphics.dom.Json
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GraphicsApi(private val ctl: EditorController, private val ge: GraphicsEditor) {

    /** Progress of a panel's async request: which graphic it is for, whether it is running, and its note. */
    class Note(val id: String?, val busy: Boolean, val note: String?)

    var fill: Note by mutableStateOf(Note(null, false, null))

    /** The AI add/update panel's async state. */
    var ai: Note by mutableStateOf(Note(null, false, null))

    /** The last AI request made for a graphic, and the undo depth right after it landed. */
    class AiLast(val id: String, val request: String, val all: Boolean, val undoAt: Int)
    var aiLast: AiLast? by mutableStateOf<AiLast?>(null)

    /** True while the last AI request for this id is still the latest undo step and no AI request is running. */
    fun aiUndoable(id: String): Boolean {
        val l = aiLast ?: return false
        /**
         * Any later edit or undo changes the depth, so the undo offer ends once the AI step is no
         * longer on top.
         */
        return l.id == id && ctl.undoDepth == l.undoAt && !ai.busy
    }

    /** Auto panel's async state. */
    var autoBusy: Boolean by mutableStateOf(false)
    var autoNote: String? by mutableStateOf<String?>(null)

    /** Talk Designer's async state. */
    var talkStatus: String? by mutableStateOf<String?>(null)
    var moments: List<Moment> by mutableStateOf<List<Moment>>(emptyList())

    private var momentsRaw: String? = null   // the moments as raw JSON

    /** Index of a moment in the raw moments list, matched by the start time of its first word. */
    fun momentIndex(m: Moment): Int {
        (m.raw["index"] as? Int)?.let { return it }
        val raw = momentsRaw ?: return -1
        val arr = Json.parse(raw) as? List<*> ?: return -1
        val words = ctl.project.transcript?.words.orEmpty()
        val byId = words.associate { it.id to it.startMs }
        for (i in arr.indices) {
            val o = arr[i] as Map<*, *>
            val fromId = o["fromId"] as? String
            val ms = byId[fromId] ?: continue
            if (ms == m.srcStartMs) return i
        }
        return -1
    }
    @Volatile private var lastEditPlan: String? = null
    private var syncSegs: Any? = null
    private var syncWords: Any? = null
    val designer = TalkDesigner(ctl, ge)
    private var reading: TalkDesigner.Reading? = null
    private var lastWhy: String = "failed"
    private var spelled: Map<String, String> = emptyMap()
    private suspend fun post(path: String, body: String): Pair<Int, String> =
        withContext(Dispatchers.IO) { postBlock(path, body) }
    fun openedTalk() {
        if (talkStatus == null) {
            val words = ctl.project.transcript?.words
            // Runs only before any status is set, and only when there are words and a story or
            // reading to use.
            if (!words.isNullOrEmpty() && (designer.hasStory() || designer.hasReading())) readTalk()
        }
    }

    /** The graphic's span in source time; the edit's own times when there are no segments. */
    internal fun srcSpan(g: GraphicsInstance): Pair<Long, Long> {
        if (ctl.track.segs.isEmpty()) return g.startMs to g.startMs + g.durationMs
        val start = ctl.track.srcMs(g.startMs)
        // The last millisecond is mapped rather than the end, so it stays inside the graphic's
        // final segment. If segments reorder source time, the mapped end can land before the
        // start, so the pair is swapped.
        val end = ctl.track.srcMs(g.startMs + g.durationMs - 1L)
        return if (end < start) end to start else start to end
    }

    /** The visible transcript words overlapping [from, to), joined by spaces. */
    private fun said(from: Long, to: Long): String {
        val words = ctl.project.transcript?.words ?: return ""
        // Strict comparisons skip words that only touch either edge.
        return words.filter { it.endMs > from && it.startMs < to && !it.hidden }
            .joinToString(" ") { it.text }.trim()
    }

    /** Collapses whitespace and shortens the text to max characters, cutting at a word boundary when one is near. */
    private fun gist(text: String, max: Int): String {
        val t = text.replace(Regex("\\s+"), " ").trim()
        if (t.length <= max) return t
        val cut = t.take(max)
        val sp = cut.lastIndexOf(' ')
        // Cuts at the last space only past half of max. For example, "alpha beta gamma" with max
        // 12 takes "alpha beta g", finds the space at 10 (over 6) and returns "alpha beta".
        return (if (sp > max * 0.5) cut.take(sp) else cut).trimEnd(',', '.', ';', ':', '!', '?')
    }
}
