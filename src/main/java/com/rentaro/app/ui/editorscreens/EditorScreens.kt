package com.rentaro.app.ui.editorscreens

import android.content.Context
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.compose.runtime.rememberCoroutineScope
import com.rentaro.app.AppGraph
import com.rentaro.app.RentaroApp
import com.rentaro.app.export.ExportCenter
import com.rentaro.app.transcribe.ModelEmphasis
import com.rentaro.app.transcribe.Phase
import com.rentaro.app.transcribe.TranscribeCenter
import com.rentaro.app.ui.common.LoaderSpin
import com.rentaro.app.ui.common.ProgressBar
import com.rentaro.app.ui.common.SW
import com.rentaro.app.ui.common.appIn
import com.rentaro.app.ui.design.Lucide
import com.rentaro.app.ui.design.R16
import com.rentaro.app.ui.design.R8
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.a
import com.rentaro.app.ui.design.surface
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.help.HelpSheet
import com.rentaro.app.ui.paywall.PaymentReceivedDialog
import com.rentaro.app.ui.paywall.PaywallContext
import com.rentaro.app.ui.paywall.Paywall
import com.rentaro.app.ui.paywall.VideoPackDemo
import com.rentaro.app.ui.prepare.LANGUAGES
import com.rentaro.app.ui.prepare.PrepareSheet
import com.rentaro.core.model.Script
import com.rentaro.core.plan.Meter
import com.rentaro.core.plan.MeterReading
import com.rentaro.core.plan.MeterTone
import com.rentaro.core.plan.UserCredits
import com.rentaro.core.project.ProjectIds
import com.rentaro.core.srt.SubtitleImport
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Preference key marking the editor tour as seen.
private const val SEEN = "rentaro_tour_seen_editor_mobile"

// Reports this element's layout coordinates to TourAnchors under `key` so the tour
// can spotlight it.
public fun Modifier.tourAnchor(key: String): Modifier = this.onPlaced { TourAnchors.placed(key, it) }

// The caption-transcription overlay, drawn inside the player box: a pulsing spinner
// with a phase label and progress while a job runs, an error block when it failed,
// nothing otherwise.
@Composable
public fun BoxScope.TranscribeOverlay(projectId: String) {
    val jobs by TranscribeCenter.jobs.collectAsState()
    // With no job for this project the composable returns before any effect is registered, so an
    // earlier keep-screen-on effect is disposed and clears the flag.
    val job = jobs[projectId] ?: return
    // Keep the screen on only while work is running.
    val view = LocalView.current
    // Keyed on the running flag: each flip re-applies it, and onDispose turns it off when the
    // overlay leaves composition or the job disappears.
    DisposableEffect(job.running) {
        view.keepScreenOn = job.running
        onDispose { view.keepScreenOn = false }
    }
    if (job.running) {
        val t = rememberInfiniteTransition("pulse")
        // Scales between 1 and 1.1 over 700 ms and then back, so one full pulse takes 1.4 s.
        val pulse by t.animateFloat(1f, 1.1f, infiniteRepeatable(tween(700), RepeatMode.Reverse), label = "s")
        Column(
            Modifier
                .matchParentSize()
                .background(W.black(0.80f)),
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                Modifier
                    .size(48.dp)
                    .graphicsLayer { scaleX = pulse; scaleY = pulse }
                    .shadow(16.dp, R16)
                    .background(
                        Brush.linearGradient(listOf(W.amber500, W.amber400)),
                        R16,
                    ),
                contentAlignment = Alignment.Center,
            ) { LoaderSpin(24.dp, W.white) }
            // The label names the phase in progress.
            val label = when (job.phase) {
                Phase.TRANSCRIBING -> "Transcribing your video…"
                Phase.ALIGNING -> "Syncing captions to audio…"
                else -> "Extracting audio…"
            }
            // A line height of 1.4285715 at 14 sp gives about 20 sp lines (14 × 1.4285715 ≈ 20).
            T(label, 14f, W.white, Wt.semibold, Modifier.appIn(0, job.phase), leading = 1.4285715f)
            Column(Modifier.width(176.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                val pct = job.percent
                ProgressBar(pct?.toFloat(), height = 5.dp, sheen = true)
                // The percent text appears only when the job reports a percent. The bar above
                // still receives a null value.
                if (pct != null) {
                    T("$pct%", 10f, W.zinc500, modifier = Modifier.padding(top = 6.dp), align = TextAlign.Center)
                }
            }
        }
    } else if (job.phase == Phase.ERROR) {
        // Failed: show the error message.
        Column(
            Modifier
                .matchParentSize()
                .background(W.black(0.80f))
                .padding(horizontal = 32.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Lucide("AlertCircle", 32.dp, W.red400)
            T(
                job.error ?: "Something went wrong.",
                14f,
                W.red300,
                leading = 1.4285715f,
                align = TextAlign.Center,
            )
        }
    }
}

/**
 * This throws ClassCastException if the application context is not a RentaroApp.
 */
private fun graphOf(c: Context): AppGraph =
    (c.applicationContext as RentaroApp).graph

// The caption-time chip: minutes:seconds left on a card whose tint follows the meter
// tone (empty=red / low=amber / ok=zinc), over a thin fill strip. Renders nothing
// until the credits and the caption meter are available.
@Composable
public fun CaptionTimeChip() {
    val c = LocalContext.current
    val credits by graphOf(c).credits.credits.collectAsState()
    val current: UserCredits = credits ?: return
    // A null usage or a missing caption meter draws nothing, just like missing credits.
    val usage = current.usage(System.currentTimeMillis()) ?: return
    val reading = usage.sttMeter ?: return
    val (border, bg, accent) = when (reading.tone) {
        MeterTone.EMPTY -> Triple(W.red500.a(0.30f), W.red500.a(0.08f), W.red400)
        MeterTone.LOW -> Triple(W.amber400.a(0.30f), W.amber400.a(0.08f), W.amber300)
        MeterTone.OK -> Triple(W.white(0.07f), W.white(0.04f), W.zinc400)
    }
    val trackColor = W.white(0.06f)
    Row(
        Modifier
            .surface(bg, border, R8)
            .drawBehind {
                // Bottom strip: a faint track with a thin fill in the accent at the
                // fraction left.
                val h = 2.dp.toPx()
                // The strip occupies the bottom 2 dp of the chip, under the padded content.
                val y = size.height - h
                drawRect(trackColor, Offset(0f, y), Size(size.width, h))
                // The fill width scales with the percent left. For example, a 120 px chip at
                // pctLeft 25 gets a 30 px fill.
                drawRect(accent.a(0.7f), Offset(0f, y), Size(size.width * reading.pctLeft / 100f, h))
            }
            .padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Lucide("Captions", 12.dp, color = accent.a(0.80f))
        T(Meter.formatMinSec(reading.left), 10f, accent, Wt.bold, leading = 1.5f, maxLines = 1)
    }
}

// The menu's caption-time and export-time meters plus the "Clean exports ready" row.
// Each meter's value turns red at EMPTY and amber at LOW. Renders nothing until the
// credits arrive.
@Composable
public fun MenuMeters() {
    val c = LocalContext.current
    val credits by graphOf(c).credits.credits.collectAsState()
    val current: UserCredits = credits ?: return
    val usage = current.usage(System.currentTimeMillis())
    Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        // A missing meter is skipped. If both are missing, only the clean-export row can appear.
        listOfNotNull(
            usage.sttMeter?.let { "Caption time left" to it },
            usage.exportMeter?.let { "Export time left" to it },
        ).forEach { (label, r) ->
            MeterRow(label, r)
        }
        // Shown only when the user holds at least one clean export: the count,
        // without a progress bar.
        if (current.watermarkFree && current.wmCredits > 0) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 4.dp),
                verticalAlignment = Alignment.Top,
            ) {
                T("Clean exports ready", 12f, W.zinc400, modifier = Modifier.weight(1f))
                T(current.wmCredits.toString(), 12f, SW.emerald300, Wt.bold)
            }
        }
    }
}

@Composable
private fun MeterRow(name: String, m: MeterReading) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 4.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            T(name, 12f, W.zinc400, modifier = Modifier.weight(1f))
            val tone = when (m.tone) {
                MeterTone.EMPTY -> W.red400
                MeterTone.LOW -> W.amber300
                MeterTone.OK -> W.zinc200
            }
            T(m.label, 12f, tone, Wt.bold)
        }
        // The bar shows the percent used, while the chip's strip shows the percent left.
        ProgressBar(m.pctUsed, modifier = Modifier.padding(top = 4.dp))
    }
}

/**
 * Unkeyed remember: the state lives as long as this call stays in composition and is not saved
 * across configuration changes.
 */
@Composable
public fun rememberEditorScreens(): EditorScreensState =
    remember { EditorScreensState() }

// Hosts the editor's overlay screens (paywall, payment-received dialog, help sheet,
// regenerate prepare sheet and tour) and the effects that open them.
@Composable
public fun BoxScope.EditorScreensLayer(
    graph: AppGraph,
    ctl: EditorController,
    s: EditorScreensState,
) {
    val c = LocalContext.current
    val scope = rememberCoroutineScope()
    val jobs by TranscribeCenter.jobs.collectAsState()
    val job = jobs[ctl.project.id]

    // Open a screen requested by a demo deep link once, then refresh the credits.
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs once each time this layer enters composition.
        when (EditorScreensFlags.demoOpen) {
            "minutes" -> s.openPaywall(
                PaywallContext.MINUTES,
                if (VideoPackDemo.on) "You've used all 2m of caption minutes in your free plan this month. Upgrade for more minutes." else null,
            )
            "export_minutes" -> s.openPaywall(PaywallContext.EXPORT_MINUTES)
            "watermark" -> s.openPaywall(PaywallContext.WATERMARK)
            "received" -> s.received = true
            "regenerate" -> s.regenerate = true
            "help" -> s.help = true
            "menu" -> ctl.moreMenu = true
        }
        // Cleared after use, so re-entering the editor does not reopen the same demo screen.
        EditorScreensFlags.demoOpen = null
        // The credits load runs as a child of this effect, alongside the refresh below. Both are
        // cancelled if the layer leaves composition.
        launch { refreshCredits(graph) }
        graph.credits.refresh()
    }
    // Re-sync on every resume.
    LifecycleResumeEffect(Unit) {
        // Launched in the composable's scope rather than tied to the pause callback, so a pause
        // does not cancel a sync already in flight.
        scope.launch { loadPaymentRegion(graph) }
        onPauseOrDispose { }
    }

    // A finished transcription: land its captions on this project, then clear the job.
    val jobPhase = job?.phase
    val jobResult = job?.result
    // Keyed on phase and result, so a new terminal state or result re-runs this block. It reads
    // the job captured at that composition.
    LaunchedEffect(jobPhase, jobResult) {
        val j = job ?: return@LaunchedEffect
        // Only the terminal phases DONE and ERROR are handled.
        if (j.phase != Phase.DONE && j.phase != Phase.ERROR) return@LaunchedEffect
        val result = j.result
        if (j.phase == Phase.DONE) {
            if (result != null) {
                // A regenerated pass goes through edit() so the previous captions stay reachable
                // by undo. A first pass goes through setTranscribed instead.
                if (j.regenerate) {
                    // Drop the old pass's derived caption state and take the new
                    // transcript and captions as one undoable edit.
                    ctl.edit { p ->
                        SubtitleImport.dropOldCaptionState(p).copy(
                            transcript = result.transcript,
                            captions = result.captions,
                        )
                    }
                    ctl.clearSelection()
                    ctl.showToast(
                        "Captions regenerated with Sarvam. Undo brings back your previous ones.",
                        holdMs = 6000L,
                    )
                } else {
                    // First pass: land the captions.
                    ctl.setTranscribed(
                        ctl.project.copy(transcript = result.transcript, captions = result.captions),
                    )
                }
                // Reads ctl.project after the update above.
                ctl.project.transcript?.words?.let { words ->
                    ModelEmphasis.upgrade(ctl, words, scope)
                }
                if (j.autoAlign) ctl.queueAutoRealign()
            }
            // For regenerated passes the note toast stays 8 s. Otherwise the default duration
            // applies.
            j.note?.let { ctl.showToast(it,
                holdMs = if (j.regenerate) 8000L else null) }
            // Only a DONE job is consumed. An ERROR job stays in the jobs map, so the overlay
            // keeps showing its message.
            TranscribeCenter.consume(ctl.project.id)
        }
        // A quota refusal opens the minutes paywall with the refusal note.
        j.quotaNote?.let { note -> s.openPaywall(PaywallContext.MINUTES, note) }
    }

    // Once per finished export of this project: if exports aren't clean, open the
    // watermark paywall after a short pause.
    val exportState by ExportCenter.state.collectAsState()
    // Compared by identity, so a Done instance that was already handled never reopens the paywall.
    // The memory resets when the layer leaves composition.
    val lastDoneFor = remember { mutableStateOf<Any?>(null) }
    LaunchedEffect(exportState) {
        val done = exportState as? ExportCenter.State.Done ?: return@LaunchedEffect
        if (done.projectId != ctl.project.id) return@LaunchedEffect
        if (lastDoneFor.value === done) return@LaunchedEffect
        lastDoneFor.value = done
        // A null value (not known) counts as not clean here.
        if (ctl.exportsClean != true) {
            // If exportState changes during this pause, the effect restarts and the paywall is not
            // opened. That Done is already marked handled, so it will not be retried.
            delay(800)
            s.openPaywall(PaywallContext.WATERMARK)
        }
    }

    // Open the tour once the project is usable, unless it was already seen.
    val ready = ctl.project.transcript != null && (job == null || !job.running)
    LaunchedEffect(ready) {
        if (!ready) return@LaunchedEffect
        val prefs = c.getSharedPreferences("rentaro_tour", Context.MODE_PRIVATE)
        // The seen flag is written only when the tour is dismissed, so an interrupted tour shows
        // again.
        if (prefs.getBoolean(SEEN, false)) return@LaunchedEffect
        // In demo mode the tour shows only when explicitly requested.
        if (EditorScreensFlags.demo && !EditorScreensFlags.demoTour) return@LaunchedEffect
        // If ready turns false during this pause, the effect is cancelled before the tour opens.
        delay(600)
        s.tour = true
    }

    // The paywall stays shown while s.paywall is non-null, and closing it clears the field.
    s.paywall?.let { ctx ->
        Paywall(
            graph = graph,
            open = true,
            context = ctx,
            note = s.paywallNote,
            onClose = { s.paywall = null },
            onResult = { what, result -> scope.launch { applyPaymentResult(ctl, what, s, result) } },
            videoRef = ProjectIds.videoRef(ctl.project.id, ctl.project.origin),
            refresh = { ctl.refreshEntitlement() },
        )
    }
    if (s.received) {
        PaymentReceivedDialog(
            open = true,
            onClose = { s.received = false },
            ensure = s.receivedOrder?.let { id ->
                suspend {
                    graph.payments.ensureClean(
                        id,
                        ProjectIds.videoRef(ctl.project.id, ctl.project.origin),
                    )
                }
            },
            recheck = { ctl.refreshEntitlement() },
        )
    }

    HelpSheet(open = s.help, context = "editor", onClose = { s.help = false },
        onReplayTour = { scope.launch { showTourAfterDelay(s) } })

    // Regenerate captions through the prepare sheet, preset to the current
    // transcript's language and script.
    if (s.regenerate) {
        val tr = ctl.project.transcript
        // Matches on the part before '-', skipping entries with an empty code. For example, a
        // transcript tagged "en-US" selects an entry coded "en". No match falls back to "".
        val initLang = tr?.languageCode
            ?.let { lc -> LANGUAGES.firstOrNull { it.first.isNotEmpty() && it.first.substringBefore('-') == lc.substringBefore('-') }?.first }
            ?: ""
        // A missing transcript or any other script presets "native".
        val initScript: String = when (tr?.script) {
            Script.ROMAN -> "roman"
            Script.ENGLISH -> "english"
            else -> "native"
        }
        PrepareSheet(
            ctx = ctl.project,
            open = true,
            initial = initLang to initScript,
            onClose = { s.regenerate = false },
            onGenerate = { cfg ->
                s.regenerate = false
                // Persist pending edits before starting the regenerated pass.
                ctl.saveNowAsync(scope)
                TranscribeCenter.start(c, graph, ctl.project, cfg, regenerate = true)
            },
        )
    }

    if (s.tour) {
        EditorTour(onDone = {
            s.tour = false
            c.getSharedPreferences("rentaro_tour", Context.MODE_PRIVATE)
                .edit().putBoolean(SEEN, true).apply()
        })
    }
}

// Fire-and-forget save of the pending edits.
private fun EditorController.saveNowAsync(scope: CoroutineScope) {
    // Runs in the caller's scope and is cancelled with it.
    scope.launch { saveNow() }
}
