package com.rentaro.app.ui.editor.graphics

import org.json.JSONObject
import java.io.File

/**
 * Stand-in answers for the app's own remote calls, keyed by the request's path: while a path has an
 * answer, the callers take it in place of the network call. An answer that is a bare status code
 * ("401", "429", "501") answers that status with no body; any other answer is a 200 with it as the
 * body. The dev checks set [answers]; the demo's "answers" step reads them from a file.
 */
object StandIns {
    @Volatile var answers: Map<String, String> = emptyMap()

    private val STATUS = Regex("\\d{3}")

    /** The answer for [path] as (status, body), or null when the path has none. [body] is what
     *  the caller would have posted; the answer goes by the path alone. */
    @Suppress("UNUSED_PARAMETER")
    fun of(path: String, body: String? = null): Pair<Int, String?>? {
        val answer = answers[path] ?: return null
        return if (STATUS.matches(answer)) answer.toInt() to null else 200 to answer
    }

    /** Reads the answers from a JSON object of path to answer; an object or array answer is kept
     *  as its JSON text. A missing file clears them. */
    fun load(file: File) {
        if (!file.exists()) { answers = emptyMap(); return }
        val o = JSONObject(file.readText())
        answers = o.keys().asSequence().associateWith { o.get(it).toString() }
    }
}
