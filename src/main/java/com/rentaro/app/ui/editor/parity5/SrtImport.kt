/*
 * Reads a picked subtitle file, turns it into cues and words using the video's duration, then
 * aligns the video's audio inside each cue to time those words and replaces the project's captions
 * with them. picked reads and checks the file on the given scope, and either starts the import at
 * once or, when captions already exist, stores a pending confirmation in the shared ask state.
 * ConfirmLayer draws that confirmation, and its OK button starts the import. The running flag,
 * read by both picked and run, makes either return early while an import is in progress. Failures
 * are reported as controller toasts, and cancellation is rethrown.
 */
package com.rentaro.app.ui.editor.parity5

import android.content.Context
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.rentaro.app.AppGraph
import com.rentaro.app.transcribe.ModelEmphasis
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.r16
import com.rentaro.app.ui.design.r8
import com.rentaro.app.ui.design.surface
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.prepare.SubResult
import com.rentaro.app.ui.prepare.readSubtitleFile
import com.rentaro.core.emphasis.Emphasis
import com.rentaro.core.srt.SubtitleImport
import com.rentaro.media.stt.CueAligner
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Imports a subtitle file onto the current video.
 *
 * Each line of the file becomes a cue, the video's audio is aligned inside
 * each cue (see CueAligner), and that timing lands as the captions.
 */
object SrtImport {

    /** A sheet awaiting confirmation, served by [ConfirmLayer]. */
    class Ask(val text: String, val go: () -> Unit)

    /**
     * Compose state, so ConfirmLayer recomposes when picked sets it; non-null means the sheet is
     * showing, and every dismissal sets it back to null.
     */
    var ask by mutableStateOf<Ask?>(null)

    /**
     * Only run sets and clears this; it is a plain var, so changing it never triggers
     * recomposition.
     */
    private var running = false

    /** Reads the picked subtitle file and imports it, asking first when captions already exist. */
    fun picked(
        context: Context,
        graph: AppGraph,
        ctl: EditorController,
        scope: CoroutineScope,
        uri: Uri,
    ) {
        // The check happens before the file is read, so a pick during an import is dropped without
        // any toast.
        if (running) return
        scope.launch {
            // An error result ends the coroutine after a toast; otherwise sub supplies the text
            // and display name used below.
            val sub = when (val result = readSubtitleFile(context, uri)) {
                is SubResult.Error -> {
                    ctl.showToast(result.message, error = true)
                    return@launch
                }
                is SubResult.Ok -> result.attachment
            }
            // The toast below treats an empty word list as no caption falling inside the video's
            // duration.
            val imp = SubtitleImport.read(sub.text, ctl.project.durationMs)
            if (imp.words.isEmpty()) {
                ctl.showToast(
                    "None of the captions in that file fall inside this video.",
                    error = true,
                )
                return@launch
            }
            // go launches its own coroutine so the non-suspending OK handler in ConfirmLayer can
            // call it.
            val go: () -> Unit = { scope.launch { run(context, graph, ctl, imp, sub.name, scope) } }
            val captionCount = ctl.project.captions.size
            // With zero existing captions nothing would be overwritten, so the import starts
            // without asking.
            if (captionCount > 0) {
                ask = Ask(SubtitleImport.confirmText(captionCount, imp.cues.size, sub.name), go)
            } else {
                go()
            }
        }
    }

    private suspend fun run(
        context: Context,
        graph: AppGraph,
        ctl: EditorController,
        imp: SubtitleImport.Imported,
        name: String,
        scope: CoroutineScope,
    ) {
        // A go from an older confirmation can still arrive during an import, so the guard is
        // repeated here before running is set.
        if (running) return
        running = true
        // The busy toast stays up through alignment until the done or error toast replaces it.
        ctl.showToast(SubtitleImport.timingNote(imp.cues.size), busy = true)
        try {
            val uri = Uri.fromFile(File(ctl.project.sourcePath))
            // The token is passed as a lambda, so it is only fetched when the aligner calls it.
            val aligned = CueAligner(context, { graph.auth.accessToken() }).align(
                uri,
                imp.words,
                imp.cueOf,
                imp.cues.map {
                    // Each cue's start and end bound where the aligner may place that cue's words.
                    CueAligner.CueSpan(it.startMs, it.endMs)
                },
            )

            // Emphasis indices point into the aligned word list; each word is copied with emphasis
            // set when its index is in that set and unverified set when its id was reported low
            // confidence.
            val emph = Emphasis.indices(aligned.words.map { it.text }).toSet()
            val timed = aligned.words.mapIndexed { i, w ->
                w.copy(emphasis = i in emph, unverified = w.id in aligned.lowConfidenceIds)
            }
            // Captions are replaced in one edit with the timed words and the file's lines;
            // emphasis is then upgraded only if the project has transcript words.
            ctl.edit { p -> SubtitleImport.replaceCaptions(p, timed, imp.lines) }
            ctl.project.transcript?.words?.let { ModelEmphasis.upgrade(ctl, it, scope) }
            ctl.clearSelection()

            ctl.showToast(
                SubtitleImport.doneNote(aligned.cues, aligned.aligned, aligned.attempted, name),
                holdMs = 6_000,
            )
        } catch (e: CancellationException) {
            // Rethrown so a cancelled coroutine stays cancelled instead of showing the failure
            // toast; finally still clears running.
            throw e
        } catch (e: Exception) {
            ctl.showToast("We couldn’t import that file. Try again.", error = true)
        } finally {
            running = false
        }
    }

    // ── Import confirmation sheet ────────────────────────────────────────────

    @Composable
    fun ConfirmLayer() {
        // Nothing is drawn while no confirmation is pending.
        val a = ask ?: return
        // Back dismisses without importing, as do Cancel and a tap on the dim backdrop.
        BackHandler { ask = null }
        Box(
            Modifier.fillMaxSize().background(W.black(0.7f))
                .press(pressScale = 1f, onClick = { ask = null }).padding(16.dp),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                Modifier.widthIn(max = 420.dp).fillMaxWidth()
                    .surface(W.paywallCard, W.white(0.10f), r16)
                    .press(pressScale = 1f, onClick = { }) // absorb taps on the card
                    .padding(20.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                T(
                    a.text,
                    size = 13f,
                    color = W.zinc200,
                    leading = 1.5f,
                )
                Row(
                    Modifier.fillMaxWidth().padding(top = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End),
                    verticalAlignment = Alignment.Top,
                ) {
                    Box(
                        Modifier
                            .surface(W.white(0.06f), W.white(0.10f), r8)
                            .press(shape = r8, onClick = { ask = null })
                            .padding(horizontal = 16.dp, vertical = 8.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        T(
                            "Cancel", 12f, W.zinc300, weight = Wt.semibold,
                        )
                    }
                    // ask is cleared before go runs, so the sheet closes as the import launches on
                    // the scope captured in picked.
                    Box(
                        Modifier.surface(W.amber500, null, r8)
                            .press(shape = r8, onClick = { ask = null; a.go() })
                            .padding(horizontal = 20.dp, vertical = 8.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        T("OK", 12f, W.black, weight = Wt.bold)
                    }
                }
            }
        }
    }
}
