package com.rentaro.app.ui.editor.graphics

import com.rentaro.app.ui.editor.EditorController
import com.rentaro.render.graphics.dom.Json
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonPrimitive

class GraphicsApi(private val controller: EditorController, private val editor: GraphicsEditor) {

    /**
     * busy is true only while a fill is running, and a null note means there is no message to
     * show.
     */
    class Note(val id: String, val busy: Boolean, val note: String?)

    /**
     * Reads what's said during the graphic's on-screen window and fills its
     * fields from it. With [fromSelection] checked the window is your selected
     * script lines instead of the graphic's span; otherwise the graphic is also
     * marked for auto-fill. [refill] is only a wording change for the note
     * ("filled again").
     */
    fun fill(id: String, fromSelection: Boolean, refill: Boolean) {
        val g = controller.project.graphics.find { it.id == id } ?: return
        editor.scope.launch {
            val meta = withContext(Dispatchers.IO) { editor.library.templateMeta(g.templateId) } ?: return@launch
            val (gs, ge) = srcSpan(g)
            var winStart = gs; var winEnd = ge
            if (fromSelection) {
                val picked = controller.selectedLines().mapNotNull { controller.lines.getOrNull(it) }
                if (picked.isNotEmpty()) {
                    // The window runs from the earliest selected start to the latest selected end,
                    // so gaps between non-adjacent lines are included. With nothing selected, the
                    // graphic's span is kept.
                    winStart = picked.minOf { it.startMs }; winEnd = picked.maxOf { it.endMs }
                }
            }
            // Prefer dialogue inside the window; if a quiet stretch leaves it
            // empty, fall back to speech just around it rather than nothing.
            var spoken = said(winStart, winEnd)
            if (spoken.isEmpty()) spoken = said(winStart - 1500, winEnd + 1500)
            if (spoken.isEmpty()) {
                setFill(Note(id, false, "Nothing is said there yet to fill it with.")); return@launch
            }
            setFill(Note(id, true, null))

            val paramsObj = paramsJson(meta)
            val fields = withContext(Dispatchers.IO) { editor.library.fieldsJson(paramsObj) }
                ?: "[]"
            val fieldList = (Json.parse(fields) as? List<*>) ?: emptyList<Any?>()
            if (fieldList.isEmpty()) {
                setFill(Note(id, false, "Nothing in that part fits this graphic. Try another part.")); return@launch
            }

            val startParams = g.params
            val tinfo = editor.library.meta(g.templateId)
            val label = if (tinfo.description.isNotEmpty()) "${meta.name}: ${tinfo.description}" else meta.name
            val body = "{\"template\":${Json.quote(label)},\"fields\":$fields," +
                "\"spoken\":${Json.quote(spoken)},\"context\":${Json.quote(said(winStart - 9000, winEnd + 9000))}}"
            var values: Map<String, Any?> = emptyMap()
            val (code, resp) = post("/api/graphics/fill", body)
            // A non-200 reply or a missing body leaves values empty, which falls through to the
            // fallbacks below.
            if (code == 200 && resp != null)
                values = ((Json.parse(resp) as? Map<*, *>)?.get("values") as? Map<String, Any?>) ?: emptyMap()
            // No values came back: try the spoken words, then the stretch
            // leading into the window, and keep the first that yields any.
            if (values.isEmpty()) {
                val picks = fieldList.joinToString(",", "[", "]") {
                    Json.quote(((it as Map<*, *>)["key"]).toString())
                }
                for (words in listOf(spoken, said(winStart - 2500, winEnd))) {
                    if (words.isBlank()) continue
                    val cand = withContext(Dispatchers.IO) { editor.ai(g, words, picks) }
                    val vals = (cand?.let { Json.parse(it) } as? Map<String, Any?>) ?: emptyMap()
                    if (vals.isNotEmpty()) { values = vals; break }
                }
            }
            // Last resort: put a gist of the spoken words into the first text field.
            if (values.isEmpty()) {
                val tf = fieldList.firstOrNull { (it as Map<*, *>)["type"] == "text" } as Map<*, *>?
                if (tf != null) {
                    // Defaults to 60 when maxLength is missing or not a number.
                    val max = ((tf["maxLength"] as? Number)?.toInt()) ?: 60
                    values = mapOf(tf["key"].toString() to gist(spoken, max))
                }
            }

            // The graphic may have been removed while the fill was running.
            val cur = controller.project.graphics.find { it.id == id } ?: run {
                setFill(Note(id, false, null)); return@launch
            }

            // Write only the params that haven't changed since the fill began.
            val merge = LinkedHashMap<String, Any?>()
            // A key absent from both the current and starting params compares equal (null ==
            // null), so newly returned fields are added, while fields edited during the fill keep
            // the user's value.
            for ((k, v) in values) if (cur.params[k] == startParams[k]) merge[k] = v
            if (merge.isNotEmpty()) editor.change(id) {
                it.copy(params = it.params + merge.mapValues { (_, v) -> prim(v) },
                    autoFill = if (!fromSelection) true else it.autoFill)
            }

            var old = spoken
            // Snippets over 60 characters are cut to 57, the trailing partial word is dropped, and
            // an ellipsis is added, so an 80-character line shows as at most 57 characters plus
            // "…".
            if (old.length > 60) old = old.take(57).replace(Regex("\\s+\\S*$"), "") + "\u2026"
            setFill(Note(id, false, if (merge.isNotEmpty())
                ((if (refill) "Moved, so filled again" else "Filled") + " from \u201c$old\u201d")
            else "Nothing in that part fits this graphic. Try another part."))
        }
    }

    /**
     * Numbers and booleans keep their JSON type, null becomes an empty string, and anything else
     * is stored as its text.
     */
    private fun prim(v: Any?): JsonPrimitive = when (v) {
        is Number -> JsonPrimitive(v); is Boolean -> JsonPrimitive(v)
        else -> JsonPrimitive(v?.toString() ?: "")
    }
}
