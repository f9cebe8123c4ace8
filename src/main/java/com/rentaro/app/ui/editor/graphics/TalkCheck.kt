/*
 * Runs two checks of reading the talk against answers set in StandIns, logging PASS or FAIL for
 * each and then the number that failed. run builds one moment from the transcript's first visible
 * word and sets the answers. It then calls read, which clears the stored talk designs, the
 * designer session and the talk state, asks for a fresh read, and polls until the status leaves
 * "loading". A second pass makes the moments path answer 429 and expects a null status and no
 * moments. The fails counter is shared and reset at the start of each run, so two runs at once
 * would mix their counts.
 */
package com.rentaro.app.ui.editor.graphics

import android.util.Log
import com.rentaro.app.ui.editor.EditorController
import kotlinx.coroutines.delay
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CancellationException

/**
 * Dev check of reading the talk: the moments reader's answer (from [StandIns]) is placed on the
 * transcript's words as the talk's moments, and a reader that is down leaves no moments.
 */
object TalkCheck {
    private const val TAG = "RentaroAeDev"

    private var fails = 0

    private fun check(name: String, ok: Boolean, detail: String = "") {
        if (!ok) fails++
        Log.i(TAG, "${if (ok) "PASS" else "FAIL"} $name${if (detail.isNotEmpty()) ": $detail" else ""}")
    }

    /** Reads the talk afresh and waits up to [ms] for it to settle. */
    private suspend fun read(ctl: EditorController, ms: Long): String? {
        val api = ctl.graphics.api
        ctl.context.getSharedPreferences("rentaro_talk_designs", 0).edit().clear().commit()
        api.designer.forgetSession()
        api.talkStatus = null
        api.moments = emptyList()
        api.readTalk(true)
        val start = System.currentTimeMillis()
        // Polls every 200 ms. On timeout it returns the current status, which can still be
        // "loading". If the status is not "loading" right after readTalk, the loop does not run.
        while (api.talkStatus == "loading" && System.currentTimeMillis() - start < ms) delay(200)
        return api.talkStatus
    }

    suspend fun run(ctl: EditorController) {
        fails = 0
        try {
            val words = ctl.project.transcript?.words?.filter { !it.hidden } ?: emptyList()
            // With fewer than two visible words, the check fails and neither read happens.
            if (words.size < 2) { check("talk check: a transcript", false); return }
            // The end index is capped at 3. With 3 visible words the moment runs from word 0 to
            // word 2; with 10 words it runs from word 0 to word 3.
            val moment = JSONObject().put("fromId", words.first().id).put("toId", words[minOf(3, words.size - 1)].id)
                .put("label", "stand-in").put("kind", "figure")
            StandIns.answers = mapOf(
                "/api/graphics/story" to "501",
                "/api/graphics/moments" to JSONObject().put("moments", JSONArray().put(moment)).toString(),
                "/api/graphics/design" to "{\"designs\":[]}",
            )
            val status = read(ctl, 30_000)
            val moments = ctl.graphics.api.moments
            check("talk read: the reader's moment placed", status == "ready" && moments.isNotEmpty(),
                "$status, ${moments.joinToString { "${it.label} ${it.startMs}-${it.endMs}" }}")

            StandIns.answers = mapOf("/api/graphics/story" to "501", "/api/graphics/moments" to "429")
            val down = read(ctl, 30_000)
            check("talk read: the reader down leaves no moments", down == null && ctl.graphics.api.moments.isEmpty(), "$down")
        } catch (e: Throwable) {
            // Cancellation is rethrown so that a cancelled coroutine is not logged as a failed
            // check. The finally block still runs.
            if (e is CancellationException) throw e
            check("talk check ran", false, "${e.javaClass.simpleName}: ${e.message}")
        } finally {
            // The answers are cleared on every exit, so later calls on these paths no longer get
            // them.
            StandIns.answers = emptyMap()
            Log.i(TAG, "talk check: $fails failed")
        }
    }
}
