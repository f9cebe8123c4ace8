/*
 * Runs a scripted series of checks against ModelEmphasis.upgrade on the editor's current
 * transcript, logging PASS or FAIL lines under one tag and a final failure count. Each scenario
 * resets the words to the list-marked base through setBase, installs a canned /api/emphasis answer
 * in StandIns.answers and clears ModelEmphasis.last. It then runs the upgrade and inspects the
 * words, the undo depth and the status string left in last. The fails counter is object state,
 * reset at the start of run and reported in its finally block, so two overlapping runs would share
 * one count.
 */
package com.rentaro.app.ui.editor.aiedit

import android.util.Log
import com.rentaro.app.transcribe.ModelEmphasis
import com.rentaro.app.transcribe.TranscribeCenter
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.graphics.StandIns
import com.rentaro.core.emphasis.Emphasis
import com.rentaro.core.model.TWord
import com.rentaro.core.model.Transcript
import java.util.concurrent.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import org.json.JSONArray
import org.json.JSONObject

/**
 * The emphasis upgrader's dev check (U1): the model's marks land tier 2,
 * the words the list marked alone drop out, the hero splits out, a mark
 * made meanwhile is never taken away — and a transcription landing asks.
 */
object EmphCheck {
    private const val TAG = "RentaroAeDev"

    /**
     * Counts FAIL results for the current run; check increments it and run logs it at the end.
     */
    private var fails = 0
    private fun log(s: String) = Log.i(TAG, s)
    private fun check(name: String, ok: Boolean, detail: String = "") {
        if (!ok) fails++
        log(if (ok) "PASS $name${if (detail.isNotEmpty()) ": $detail" else ""}"
            else "FAIL $name${if (detail.isNotEmpty()) ": $detail" else ""}")
    }

    /**
     * Builds the starting word list: a word is marked only if Emphasis.indices picked its
     * position, and every aiTier is cleared. For example, picks of [2, 5] leave only words 2 and 5
     * marked, with no tiers.
     */
    private fun listMarked(ws: List<TWord>): List<TWord> {
        val picks = Emphasis.indices(ws.map { it.text }).toSet()
        return ws.mapIndexed { i, w -> w.copy(emphasis = i in picks, aiTier = null) }
    }

    /**
     * first throws when no word has that text; inside run that lands in the catch block and counts
     * as one failure.
     */
    private fun wordOf(ws: List<TWord>, t: String): TWord = ws.first { it.text == t }
    private fun idOf(ws: List<TWord>, t: String): String = wordOf(ws, t).id

    /**
     * Renders the marked words with their tier in parentheses, such as "Export(2) free(1)", or an
     * empty string when there is no transcript.
     */
    private fun marks(ctl: EditorController): String =
        ctl.project.transcript?.let { tr ->
            tr.words.filter { it.emphasis }
                .joinToString(" ") { "${it.text}${it.aiTier?.let { t -> "($t)" } ?: ""}" }
        } ?: ""

    /** Set the project's word list directly (no undo step). */
    private fun setBase(ctl: EditorController, tr: Transcript, words: List<TWord>) {
        // Each scenario starts from this reset, so one scenario's results don't carry into the
        // next.
        ctl.replaceQuietly(ctl.project.copy(transcript = tr.copy(words = words)))
    }

    /** Run every check and log how many failed. */
    suspend fun run(ctl: EditorController) {
        fails = 0
        try {
            // Without a transcript nothing else can run, so this records one failure and returns;
            // the finally block still logs the count.
            val tr = ctl.project.transcript ?: run { check("emph check: a transcript", false); return }
            val base = listMarked(tr.words)
            // Expected result: the hero ids (Export, Rentaro) get tier 2 and the pop ids (free, 1)
            // get tier 1, and these four are the only marked words.
            val answer = JSONObject()
                .put("emphasisIndices", JSONArray().put(0))
                .put("hero", JSONArray().put(idOf(base, "Export")).put(idOf(base, "Rentaro")))
                .put("pop", JSONArray().put(idOf(base, "free")).put(idOf(base, "1")))
                .put("by", "gemini").toString()

            // the model's marks applied over the word list's marks
            setBase(ctl, tr, base)
            log("the word list's marks: ${marks(ctl)}")
            StandIns.answers = mapOf("/api/emphasis" to answer)
            // Captured before the upgrade so the undo check below can compare against it.
            var depth = ctl.undoDepth
            ModelEmphasis.last = null
            // coroutineScope waits for anything upgrade launches in the given scope, so the words
            // read next reflect its finished result.
            coroutineScope { ModelEmphasis.upgrade(ctl, base, this) }
            val afterA = ctl.project.transcript!!.words
            log("the model's marks: ${marks(ctl)} (${ModelEmphasis.last})")
            check("U1 the model's words marked, the hero told apart",
                wordOf(afterA, "Export").let { it.emphasis && it.aiTier == 2 } &&
                wordOf(afterA, "Rentaro").let { it.emphasis && it.aiTier == 2 } &&
                wordOf(afterA, "free").let { it.emphasis && it.aiTier == 1 } &&
                wordOf(afterA, "1").let { it.emphasis && it.aiTier == 1 }, marks(ctl))
            // Four, because only the two hero words and the two pop words should remain marked.
            check("U1 the word list's other marks taken off", afterA.count { it.emphasis } == 4, marks(ctl))
            check("U1 no undo step", ctl.undoDepth == depth, "depth $depth -> ${ctl.undoDepth}")

            // a mark made meanwhile stands
            setBase(ctl, tr, base)
            // This edit changes the words after base was passed to upgrade, so the project no
            // longer matches base; the check expects the answer to be dropped and the phone mark
            // kept.
            ctl.edit { p ->
                val t = p.transcript!!
                p.copy(transcript = t.copy(words = t.words.map {
                    if (it.text == "phone") it.copy(emphasis = true) else it
                }))
            }
            ModelEmphasis.last = null
            coroutineScope { ModelEmphasis.upgrade(ctl, base, this) }
            val afterB = ctl.project.transcript!!.words
            check("U1 the person's mark meanwhile stands: the answer let go",
                ModelEmphasis.last == "changed meanwhile: kept" &&
                afterB.first { it.text == "phone" }.emphasis &&
                afterB.all { it.aiTier == null }, "${ModelEmphasis.last}; ${marks(ctl)}")

            // nothing of the model's words in the words: it does nothing
            setBase(ctl, tr, base)
            // This answer carries indices but no hero or pop ids; the check expects the status "no
            // model words" and words exactly equal to base.
            StandIns.answers = mapOf("/api/emphasis" to """{"emphasisIndices":[0,3]}""")
            ModelEmphasis.last = null
            coroutineScope { ModelEmphasis.upgrade(ctl, base, this) }
            check("U1 no model words: nothing changes",
                ModelEmphasis.last == "no model words" && ctl.project.transcript!!.words == base,
                ModelEmphasis.last.toString())

            // a transcription landing asks, end to end
            setBase(ctl, tr, base)
            StandIns.answers = mapOf("/api/emphasis" to answer)
            ModelEmphasis.last = null
            // This path is not awaited by a scope, so the loop below polls for the result.
            TranscribeCenter.demoDone(ctl.project.id,
                ctl.project.copy(transcript = tr.copy(words = base)))
            // Polls every 200 ms for up to 15 seconds until a status is written; if none arrives,
            // last stays null and the check fails.
            val deadline = System.currentTimeMillis() + 15_000
            while (ModelEmphasis.last == null && System.currentTimeMillis() < deadline)
                delay(200)
            check("U1 a transcription landing asks and applies",
                ModelEmphasis.last?.startsWith("applied") == true &&
                wordOf(ctl.project.transcript!!.words, "Export").aiTier == 2, "${ModelEmphasis.last}; ${marks(ctl)}")
        } catch (t: Throwable) {
            // Cancellation is rethrown so a caller's cancel still stops the run; any other error
            // becomes one failure with its class and message.
            if (t is CancellationException) throw t
            check("emph check ran", false, "${t.javaClass.simpleName}: ${t.message}")
            Log.w(TAG, "emph check", t)
        } finally {
            // Clearing the canned answers stops later requests from receiving them after the run.
            StandIns.answers = emptyMap()
            log("emph check: $fails failed")
        }
    }
}
