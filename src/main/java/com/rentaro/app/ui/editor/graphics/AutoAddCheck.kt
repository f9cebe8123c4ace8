/*
 * Runs an on-device check of the editor's automatic graphic adding, logging PASS or FAIL for each
 * case. Each case clears the project and stored designs, sets canned answers keyed by API path in
 * StandIns.answers, then calls autoAdd and waits for it to finish. It then compares the returned
 * note and the project's graphics with the expected text. Cases run in order: the second case
 * doesn't reset, so it builds on the empty project the first case leaves. The shared fails counter
 * is zeroed at the start of run and reported in the finally block.
 */
package com.rentaro.app.ui.editor.graphics

import android.util.Log
import com.rentaro.app.ui.editor.EditorController
import kotlinx.coroutines.delay
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.concurrent.CancellationException

object AutoAddCheck {

    /**
     * JSON body given as the fill path's answer in cases 1 and 3.
     */
    private const val FILL = "{\"values\":{\"text\":\"Filled by the stand-in\"}}"

    private const val TAG = "RentaroAeDev"

    /**
     * Lives on the object, so two overlapping runs would share and overwrite this count.
     */
    private var fails = 0

    // Hindi words of the test transcript and their romanised forms.
    private val ROMAN = mapOf(
        "हर" to "har", "हाथ" to "haath", "से" to "se", "पूरी" to "poori",
        "रात" to "raat", "गई" to "gayi", "पे" to "pe", "डालो" to "daalo",
        "और" to "aur",
    )

    private fun log(msg: String) = Log.i(TAG, msg)

    /**
     * Only a false result counts toward fails. The detail follows a colon only when it is
     * non-empty, as in FAIL name: "note".
     */
    private fun check(name: String, ok: Boolean, detail: String = "") {
        if (!ok) fails++
        log("${if (ok) "PASS" else "FAIL"} $name${if (detail.isNotEmpty()) ": $detail" else ""}")
    }

    /**
     * The condition is tested before any delay, so one that already holds returns true at once.
     * Otherwise it is polled every 200 ms until ms has passed, so 60_000 allows about 300 polls.
     */
    private suspend fun until(ms: Long, cond: () -> Boolean): Boolean {
        val start = System.currentTimeMillis()
        while (!cond()) {
            if (System.currentTimeMillis() - start > ms) return false
            delay(200)
        }
        return true
    }

    /**
     * commit() writes synchronously, so the cleared designs are gone before the next case starts.
     */
    private fun reset(ctl: EditorController) {
        val g = ctl.graphics
        ctl.context.getSharedPreferences("rentaro_talk_designs", 0)
            .edit().clear().commit()
        g.api.designer.forgetSession()
        g.api.talkStatus = null
        g.api.moments = emptyList()
        g.api.designer.designs = null
        ctl.replaceQuietly(ctl.project.copy(
            aiEdit = ctl.project.aiEdit.copy(analysis = null),
            graphics = emptyList(),
        ))
    }

    /**
     * The timeout result from until is ignored, so a request that never clears autoBusy still
     * returns whatever autoNote holds then.
     */
    private suspend fun autoAdd(api: GraphicsApi): String? {
        api.autoAdd()
        // Give the request a moment to start before waiting on it.
        delay(300)
        // Waits up to 60 seconds for autoBusy to clear.
        until(60_000) { !api.autoBusy }
        return api.autoNote
    }

    suspend fun run(ctl: EditorController) {
        fails = 0
        val g = ctl.graphics
        val api = g.api
        try {
            val words = ctl.project.transcript?.words?.filter { !it.hidden } ?: emptyList()
            // Throws if no visible word has that text. The catch below then counts it as one
            // failed check of the run itself.
            fun id(text: String) = words.first { it.text == text }.id

            // 1 No moment calls for a graphic and none is there.
            reset(ctl)
            StandIns.answers = mapOf(
                "/api/graphics/story" to "501",
                "/api/graphics/moments" to "{\"moments\":[],\"talk\":{\"niche\":\"tech\"}}",
                "/api/graphics/fill" to FILL,
                "/api/graphics/design" to "{\"designs\":[]}",
            )
            var note = autoAdd(api)
            check("N4 no graphic moment, nothing there: the site's words",
                note == "No moment in your talk calls for a graphic. Add one from the library below."
                    && ctl.project.graphics.isEmpty(), "\"$note\"")

            // 2 A graphic already there.
            val before = ctl.project.graphics.size
            g.addFromLibrary("text_layer")
            // The timeout result is ignored, so a graphic that never arrives shows up as the
            // failed check below.
            until(45_000) { ctl.project.graphics.size > before && !g.busy }
            note = autoAdd(api)
            check("N4 no graphic moment, a graphic there: the site's words",
                note == "Every graphic moment of your talk has a graphic already.", "\"$note\"")

            // 3 The moments reader down: the edit's planner places the graphics.
            reset(ctl)
            // Every key comes from id(), so a transcript lacking any of these words throws and
            // ends the run.
            val emphasis = JSONObject()
                .put(id("Export"), 2).put(id("Rentaro"), 2)
                .put(id("1"), 2).put(id("free"), 1)
            val analysis = JSONObject().put("version", 1).put("source", "rules")
                .put("wordsKey", "")
                .put("emphasis", emphasis)
                .put("importance", JSONObject())
                .put("beats", JSONArray()).put("sectionNotes", JSONArray())
                .put("outlineWindows", JSONArray()).put("punchlines", JSONArray())
                .put("accents", JSONArray()).put("searches", JSONArray())
                .put("hook", JSONObject()
                    .put("text", "हर caption हाथ से")
                    .put("wordIds", JSONArray().put(id("हर"))
                        .put(id("caption")).put(id("हाथ")).put(id("से")))
                    .put("heroWordIds", JSONArray().put(id("caption"))))
            val pairs = TalkRoman.nativeLines(words.map { TalkRoman.W(it.id, it.text) })
            val segmentsRoman = JSONObject().put("segmentsRoman", JSONArray().apply {
                // Each native line group becomes one space-joined string, with words found in
                // ROMAN swapped and others kept, e.g. हर caption → "har caption".
                pairs.forEach { (group, _) -> put(group.joinToString(" ") { ROMAN[it.text] ?: it.text }) }
            })
            StandIns.answers = mapOf(
                "/api/graphics/story" to "501",
                "/api/graphics/moments" to "429",
                "/api/aiedits/analyze" to JSONObject().put("analysis", analysis).toString(),
                "/functions/v1/sarvam-translate" to segmentsRoman.toString(),
                "/api/graphics/fill" to FILL,
            )
            // Cleared so that a non-null value afterwards can only come from this case's planning.
            api.lastEditPlan = null

            note = autoAdd(api)
            val placed = ctl.project.graphics
            log("the edit's planner: ${placed.joinToString { "${it.templateId} at ${it.startMs} for ${it.durationMs} ${it.params["headline"] ?: it.params["text"] ?: ""}" }}")
            // note.startsWith(named) lets the plural pass, e.g. three graphics gives "Added 3
            // graphic", which matches "Added 3 graphics…".
            val named = "Added ${placed.size} graphic"
            val noted = placed.isNotEmpty()
                && note != null
                && note.startsWith(named)
                && note.endsWith("Each one is yours to move, restyle or delete.")
            check("N4 the moments reader down: the edit's planner places the graphics", noted, "\"$note\"")
            // Checks that the analysis answer was stored back on the project.
            check("N4 the edit's reading kept on the edit", ctl.project.aiEdit.analysis != null)
            // Keep the planner's input and output for review.
            val prompt = api.lastEditPlan
            if (prompt != null) {
                val out = File(ctl.context.getExternalFilesDir(null), "bench")
                out.mkdirs()
                File(out, "n4_plan.json").writeText(prompt)
                log("the planner's input and output kept: bench/n4_plan.json")
            } else check("N4 the planner's input kept", false)

            // 4 The moments reader and the edit's analysis down, signed out.
            reset(ctl)
            // No fill answer is set, and the expected result is an empty graphics list.
            StandIns.answers = mapOf(
                "/api/graphics/story" to "501",
                "/api/graphics/moments" to "429",
                "/api/aiedits/analyze" to "401",
                "/functions/v1/sarvam-translate" to segmentsRoman.toString(),
            )
            note = autoAdd(api)
            check("N4 the moments reader down, signed out: the site's words",
                note == "Your session expired. Refresh the page, sign in again, then try again."
                    && ctl.project.graphics.isEmpty(), "\"$note\"")
        } catch (e: Throwable) {
            // Rethrown so that coroutine cancellation stops the run instead of being logged as a
            // failed check.
            if (e is CancellationException) throw e
            check("n4 check ran", false, "${e.javaClass.simpleName}: ${e.message}")
            Log.w(TAG, "n4 check", e)
        } finally {
            // Cleared on every exit path, so canned answers never outlive the run.
            StandIns.answers = emptyMap()
            log("n4 check: $fails failed")
        }
    }
}
