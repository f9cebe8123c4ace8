package com.rentaro.app.ui.editor.graphics

import com.rentaro.app.ui.editor.EditorController
import com.rentaro.render.graphics.dom.Json
import kotlinx.coroutines.launch

class GraphicsApi(val ctl: EditorController, internal val ge: GraphicsEditor) {
    val designer = TalkDesigner(ctl)

    private var momentsRaw: String? = null
    private var reading: TalkDesigner.Reading? = null
    private var syncSegs: Any? = null
    private var syncWords: Any? = null

    var spelled: Map<String, String> = emptyMap()
        private set

    /** Best-effort extraction of a JSON object/array value for `key` from a JSON object.
     *  Scans for the key, then reads a balanced `{...}` / `[...]` span — enough for the
     *  `moments` / `talk` fields of the /moments response. */
    private fun extractField(json: String, key: String): String? {
        val tag = "\"$key\":"
        // Matches the first occurrence of the key anywhere in the text, including inside nested
        // objects or string values.
        val k = json.indexOf(tag)
        if (k < 0) return null
        var i = k + tag.length
        // Only plain spaces are skipped; a tab or newline before the value makes this return null.
        while (i < json.length && json[i] == ' ') i++
        if (i >= json.length || (json[i] != '{' && json[i] != '[')) return null
        var depth = 0
        var inStr = false
        var j = i
        while (j < json.length) {
            val c = json[j]
            if (inStr) {
                // A backslash skips the next character, so an escaped quote inside a string never
                // ends it and brackets inside strings are never counted.
                if (c == '\\') j++ else if (c == '"') inStr = false
            } else when (c) {
                '"' -> inStr = true
                '{', '[' -> depth++
                '}', ']' -> { depth--; if (depth == 0) return json.substring(i, j + 1) }
            }
            j++
        }
        // An unbalanced or truncated value yields null rather than a partial span.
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
        // The status is set before the coroutine starts, so a second call while one is running
        // returns here.
        if (talkStatus == "loading") return
        // With no transcript words there is nothing to read, and the status is left unchanged.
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
            // A failed story turns the talk off without a toast.
            if (check == "failed") { talkStatus = "off"; moments = emptyList(); return@launch }

            val lang = ctl.project.transcript?.languageCode
            val words = wordsJson()
            val langPart = if (lang != null) ",\"lang\":${Json.quote(lang)}" else ""
            val opts = "{\"words\":$words$langPart}"

            // 1) Reuse a kept reading, else read the moments from the server.
            var reading = designer.findReading()
            // Stays 0 when a kept reading is reused.
            var status = 0
            if (reading == null) {
                val said = designer.saidNow()
                val (code, body) = post("/api/graphics/moments", opts)
                status = code
                // A non-200 reply or a body without a balanced `moments` value leaves no reading,
                // so nothing is kept.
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
                if (!quiet) ctl.showToast(
                    if (status == 401) "Sign in to have your talk read."
                    else "Your talk could not be read just now. Try again in a moment.",
                )
                return@launch
            }

            // Place the talk layout.
            this@GraphicsApi.reading = reading
            // The layout is placed before the status turns ready, and designs are fetched only
            // after that.
            placeTalk(reading)
            talkStatus = "ready"

            // 2) Fetch the designs for the read moments.
            momentsRaw = reading.moments
            designer.fetchDesigns(reading, ge.taste.tasteJson())
        }
    }

    /** Record the words and cut the current story was read from. */
    private fun synced() {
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
                style = designer.kindOf(g),
                params = mapOf("story" to g),
            )
        }.sortedBy { it.startMs }

}
