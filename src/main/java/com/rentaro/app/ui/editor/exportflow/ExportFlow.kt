/*
 * Drives an editor export from the button press to what the user sees afterwards. The lambda from
 * rememberExportStarter asks any pending permissions, then begin() builds the spend body from
 * aiSpendBody, checks fresh credits with ExportRules, charges through the export meter and starts
 * ExportService. ExportFlowState carries state between the starter and the composables:
 * afterPermission, charging, aiNeed and aiLowPending. ExportStrip, ExportCancelButton and
 * ExportNotices read the ExportCenter state and show only when it belongs to the controller's
 * project, and ExportNotices clears a failed state after its toast. The shared
 * ExportFlowDemo.which value lets demo states be injected into both the starter and the notices.
 */
package com.rentaro.app.ui.editor.exportflow

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.rentaro.core.model.outputSize
import com.rentaro.app.AppGraph
import com.rentaro.app.RentaroApp
import com.rentaro.app.data.account.ExportMeter
import com.rentaro.app.export.ExportCenter
import com.rentaro.app.export.ExportService
import com.rentaro.app.transcribe.TranscribeCenter
import com.rentaro.app.ui.common.ProgressBar
import com.rentaro.app.ui.design.R12
import com.rentaro.app.ui.design.R8
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.a
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.surface
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.shell.ExportOptions
import com.rentaro.app.ui.editorscreens.EditorScreensState
import com.rentaro.app.ui.paywall.AiMinutesNeed
import com.rentaro.app.ui.paywall.AiMinutesSheet
import com.rentaro.app.ui.paywall.PaywallContext
import com.rentaro.core.plan.AiSpend
import com.rentaro.core.plan.ExportRules
import com.rentaro.core.plan.ExportSize
import com.rentaro.core.plan.Tiers
import com.rentaro.core.plan.UserCredits
import com.rentaro.core.plan.exportSize
import com.rentaro.core.project.ProjectIds
import com.rentaro.render.captions.CaptionTemplates
import com.rentaro.render.captions.looks.LookCatalogue
import com.rentaro.render.export.LocalExporter
import java.io.File
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * The export flow in the editor: starting an export (permissions, the minutes
 * check and the charge), the progress strip, the cancel control, and the
 * notices that follow (ready banner, stopped / cancelled toast, AI-minutes sheet).
 */

/** Remember the flow's state across recompositions. */
@Composable
fun rememberExportFlow(): ExportFlowState = remember { ExportFlowState() }

/**
 * The JSON body that describes what an export spends: the caption style, the
 * per-line style overrides, the AI-edit look, beat fills, and flags for a
 * subject split, spatial looks and property plans.
 */
internal fun EditorController.aiSpendBody(): JsonObject {
    // The spend list is the base template id followed by every per-line override style id, so a
    // look used on only one line still counts toward the cutout, spatial and property flags.
    val p = project
    val templateId = p.style.templateId
    val segOv = p.style.lines
    // Lines whose override has no styleId are dropped; each pair keeps its line id so the JSON can
    // map that line to its style.
    val overrideIds = segOv.entries.mapNotNull { (id, o) -> o.styleId?.let { id to it } }
    val spend = listOf(templateId) + overrideIds.map { it.second }
    // A cutout is needed if any spent style asks for one or any caption is drawn behind the
    // subject; subjectSplit below also needs a matte on the project.
    val needsCutout = spend.any { CaptionTemplates.needsCutout(it) } || p.captions.any { it.behind }
    // Matching is by substring of the lowercased section name, so a section named "Spatial Looks"
    // counts for "spatial".
    val hasProperty = spend.any { aiSpendBodySection(it, "property") }
    val hasSpatial = spend.any { aiSpendBodySection(it, "spatial") }

    // Optional keys are written only when they apply, so a project with no overrides, look, beats
    // or flags yields just captionStyle.
    return buildJsonObject {
        put("captionStyle", JsonPrimitive(templateId))
        if (overrideIds.isNotEmpty()) {
            put(
                "segmentStyleOverrides",
                buildJsonObject { for ((id, sid) in overrideIds) put(id, JsonPrimitive(sid)) },
            )
        }
        // The look id comes from the controller's aiEdit, while the beats below come from the
        // project's aiEdit.
        aiEdit.lookId?.let { lookId ->
            put("aiEdit", buildJsonObject { put("lookId", JsonPrimitive(lookId)) })
        }
        if (p.aiEdit.beats.isNotEmpty()) {
            put(
                "templateSlots",
                buildJsonObject { put("beats", buildJsonObject { for ((k, v) in p.aiEdit.beats) put(k, JsonPrimitive(v)) }) },
            )
        }
        if (needsCutout && p.matte != null) put("subjectSplit", JsonPrimitive(true))
        if (hasSpatial) put("spatial", buildJsonObject { put("look", JsonPrimitive(true)) })
        // propertyPlans is a one-element array holding true rather than a plain boolean.
        if (hasProperty) put("propertyPlans", JsonArray(listOf(JsonPrimitive(true))))
    }
}

/** True when the live look with this id sits in a catalogue section whose name contains [section]. */
private fun aiSpendBodySection(id: String, section: String): Boolean =
    LookCatalogue.LIVE.any { it.id == id && it.section.lowercase().contains(section) }

/** True when the live export would actually charge AI minutes. */
internal fun EditorController.chargesAiMinutes() = AiSpend.chargesAiMinutes(aiSpendBody())

/**
 * The export entry point. Before the first export it asks for notifications
 * (Android 13+) and WRITE_EXTERNAL_STORAGE (below Android 10); each is asked
 * once per install, and the export starts after the prompt whatever the answer.
 *
 * Returns `(gate) -> Unit`: the export starts only when `gate()` returns true.
 */
@Composable
fun rememberExportStarter(
    graph: AppGraph,
    ctl: EditorController,
    screens: EditorScreensState,
    flow: ExportFlowState,
    options: () -> ExportOptions,
): (gate: () -> Boolean) -> Unit {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // These preferences hold the asked_notif and asked_storage flags, so each prompt is shown at
    // most once per install, whatever the answer.
    val prefs = remember { context.getSharedPreferences("rentaro_export_flow", Context.MODE_PRIVATE) }
    // The grant result is ignored: afterPermission runs whether or not anything was granted, then
    // is cleared so a later result cannot start the same export again.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        flow.afterPermission?.invoke()
        flow.afterPermission = null
    }

    // Checks the minutes, charges the export and hands it to the export service.
    fun begin() {
        // Options are read when begin() runs, so the export uses the values current at the press.
        val o = options()
        val p = ctl.project
        // The asked short side is clamped through effectiveShortSide with the cached credits
        // before the size and charges are computed, so the meter and the service work from the
        // same resolution.
        val opts = o.copy(shortSide = effectiveShortSide(o.shortSide, graph.credits.credits.value, p.width, p.height))
        val (w, h) = p.outputSize(opts.shortSide)
        // Duration is in seconds as a Double; for example 90500 ms becomes 90.5.
        val durationSec = ctl.outDurationMs / 1000.0
        val body = ctl.aiSpendBody()
        val kinds = AiSpend.kindsOf(body)
        val ai = AiSpend.chargesAiMinutes(body)
        val exportSeconds = Tiers.exportSecondsFor(durationSec, w, h)
        // When the body charges AI minutes, the AI seconds use the same duration and size as the
        // export seconds, so the two values are equal; otherwise they are 0.
        val aiSeconds = if (ai) Tiers.exportSecondsFor(durationSec, w, h) else 0
        Log.i(
            "RentaroExport",
            "export charge asked: $exportSeconds export s, $aiSeconds AI s (AI looks: " +
                kinds.ifEmpty { listOf("none") }.joinToString() +
                "; AI minutes: " + (if (ai) "yes, an AI Edit" else "no") + ")",
        )
        // The check and charge run in the composition's scope, so leaving the editor cancels them
        // if they are still in progress.
        scope.launch {
            // If the refresh with 15000L yields null, the cached credits are used, and those can
            // be null too.
            val credits = graph.credits.refresh(15000L) ?: graph.credits.credits.value
            // The verdict is judged against the current wall-clock time; each branch but Ok ends
            // this launch before anything is charged.
            when (val verdict = ExportRules.check(credits, durationSec, w, h, ai, System.currentTimeMillis())) {
                is ExportRules.Verdict.ExportMinutes -> {
                    Log.i(
                        "RentaroExport",
                        "export minutes: ${verdict.remaining} s left of ${verdict.limit} s, needs ${verdict.needed} s; " +
                            "paywall note: " +
                            (if (verdict.remaining > 0) verdict.message else "none (the paywall's own sentence)"),
                    )
                    // With a balance above zero the verdict's message goes to the paywall; at zero
                    // it gets null and uses its own wording.
                    screens.openPaywall(
                        PaywallContext.EXPORT_MINUTES,
                        if (verdict.remaining > 0) verdict.message else null,
                    )
                    return@launch
                }
                is ExportRules.Verdict.AiMinutes -> {
                    // Setting aiNeed opens the AI-minutes sheet in ExportNotices; nothing is
                    // charged on this path.
                    flow.aiNeed = AiMinutesNeed(verdict.message, verdict.needed, verdict.remaining, verdict.pack)
                    return@launch
                }
                is ExportRules.Verdict.Ok -> flow.aiLowPending = verdict.aiLow
            }
            // charging is set around the meter call and reset before the result is branched on, so
            // it also clears on refusals.
            flow.charging = true
            // With no credits, neither refreshed nor cached, the meter is skipped and an Ok with a
            // null charge id is used, so the export still starts.
            val charge = if (credits != null) {
                // The charge is keyed by the project's video reference, built from its id and
                // origin.
                graph.exportMeter.charge(ProjectIds.videoRef(p.id, p.origin), durationSec, w, h, ai)
            } else {
                ExportMeter.Charge.Ok(null)
            }
            flow.charging = false
            when (charge) {
                is ExportMeter.Charge.ExportMinutes -> {
                    // A blank meter message becomes null so the paywall falls back to its own
                    // wording.
                    screens.openPaywall(PaywallContext.EXPORT_MINUTES, charge.message.ifBlank { null })
                    return@launch
                }
                is ExportMeter.Charge.AiMinutes -> {
                    flow.aiNeed = AiMinutesNeed(charge.message, charge.needed, charge.remaining, charge.pack)
                    return@launch
                }
                is ExportMeter.Charge.Refused -> {
                    // A refusal shows its message as a toast with the flag set to true, and no
                    // export starts.
                    ctl.showToast(charge.message, true)
                    return@launch
                }
                is ExportMeter.Charge.Ok -> {
                    // The meter's aiLow can only raise aiLowPending; it never clears a flag the
                    // verdict already set.
                    if (charge.aiLow) flow.aiLowPending = true
                    // The old finished or failed state is cleared and the project saved before the
                    // service is started with the clamped short side, fps, smaller flag and charge
                    // id.
                    ExportCenter.clear(p.id)
                    ctl.saveNow()
                    ExportService.start(context, p.id, opts.shortSide, opts.fps, opts.smaller, charge.chargeId)
                    ctl.showToast("Exporting on your phone. You can leave Rentaro; it keeps going.")
                }
            }
        }
    }

    // Debug hook: puts the free plan's export minutes at their limit, then presses Export.
    LaunchedEffect(Unit) {
        // Only the value zero is handled here; other demo values are left for demo() in
        // ExportNotices, and which is cleared first so the hook runs once.
        if (ExportFlowDemo.which != "zero") return@LaunchedEffect
        ExportFlowDemo.which = null
        delay(1500)
        // A missing free limit falls back to 0, and the forged row then shows 0 of 0 seconds used.
        val limit = Tiers.EXPORT_LIMITS["free"] ?: 0
        // The window start is five days back, written as an ISO-8601 string by Instant.toString.
        val start = Instant.now().minus(Duration.ofDays(5)).toString()
        // The credits are replaced with a free-plan row whose used export seconds equal the limit,
        // so the begin() below meets a plan with no export seconds left.
        graph.credits.demo(
            UserCredits.fromRow(
                buildJsonObject {
                    put("plan", JsonPrimitive("free"))
                    put("export_seconds_used", JsonPrimitive(limit))
                    put("export_window_start", JsonPrimitive(start))
                    put("stt_seconds_used", JsonPrimitive(0))
                    put("stt_window_start", JsonPrimitive(start))
                    put("onboarded_at", JsonPrimitive(start))
                },
                System.currentTimeMillis(),
            ),
        )
        Log.i("RentaroExport", "dev hook zero: free, $limit s of $limit s export minutes used; Export pressed")
        begin()
    }

    // gate is called on each press, and nothing happens when it returns false.
    return { gate ->
        if (gate()) {
            val toAsk = buildList {
                // POST_NOTIFICATIONS exists from API 33, so it is asked only there, and only when
                // never asked before and not already granted.
                if (Build.VERSION.SDK_INT >= 33 &&
                    !prefs.getBoolean("asked_notif", false) &&
                    ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
                ) {
                    add(Manifest.permission.POST_NOTIFICATIONS)
                }
                // The storage permission is asked only below Android 10.
                if (Build.VERSION.SDK_INT < 29 &&
                    !prefs.getBoolean("asked_storage", false) &&
                    ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                ) {
                    add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                }
            }
            // With nothing to ask, the export begins at once, without the launcher.
            if (toAsk.isEmpty()) {
                begin()
            } else {
                // Both flags are written even when only one permission is in the list; on API 33,
                // for example, the storage flag is set though storage is never asked there.
                prefs.edit().putBoolean("asked_notif", true).putBoolean("asked_storage", true).apply()
                // The export waits in afterPermission until the launcher's result callback runs
                // it.
                flow.afterPermission = { begin() }
                launcher.launch(toAsk.toTypedArray())
            }
        }
    }
}

/** The user's current credits, followed as state. */
@Composable
fun creditsNow(): com.rentaro.core.plan.UserCredits? {
    val context = LocalContext.current
    // This cast requires the application context to be RentaroApp; any other type makes the cast
    // throw.
    val graph = (context.applicationContext as RentaroApp).graph
    // collectAsState recomposes the caller whenever the credits flow emits.
    val credits by graph.credits.credits.collectAsState()
    return credits
}

/** The label of the remove-watermark action, with the price unless the region uses the hosted page. */
@Composable
fun removeWatermarkLabel(): String {
    val context = LocalContext.current
    val graph = (context.applicationContext as RentaroApp).graph
    val region by graph.payments.region.collectAsState()
    // Regions flagged indiaHostedPage get the label without a price.
    return if (region.indiaHostedPage) "Remove watermark" else {
        "Remove watermark · ${region.priceLabel("icebreaker")}"
    }
}

/**
 * Whether regenerating captions is possible: the first value is false while
 * a transcription of this project runs, the second also needs words in the
 * script and a plan that allows regenerating.
 */
@Composable
internal fun rememberCanRegenerate(ctl: EditorController): Pair<Boolean, Boolean> {
    val jobs by TranscribeCenter.jobs.collectAsState()
    // busy is true only when a job for this project exists and is running; a missing job counts as
    // idle.
    val busy = jobs[ctl.projectId]?.running == true
    val credits = creditsNow()
    // Without credits the plan is taken as free.
    val plan = credits?.plan ?: "free"
    val allowed = !busy && ctl.words.isNotEmpty() && Tiers.canRegenerateWithSarvam(plan)
    // For example, an idle project with an empty script gives (true, false).
    return !busy to allowed
}

/** The short side the export actually uses, given the asked one, the source size and the plan. */
fun effectiveShortSide(asked: Int, credits: UserCredits?, srcW: Int, srcH: Int): Int =
    ExportSize.effectiveQuality(asked, srcW, srcH, credits?.canExport4k)

/**
 * Cancel for this project's running export. Once pressed it shows
 * "Cancelling…" and is disabled.
 */
@Composable
fun ExportCancelButton(ctl: EditorController, s: ExportCenter.State) {
    // Only a running export of this project counts; a done or failed state, or another project's
    // export, hides the button.
    val active = s is ExportCenter.State.Running && s.projectId == ctl.projectId
    // Keyed on active, so the Cancelling label resets when a later run starts after the previous
    // one ended.
    var cancelling by remember(active) { mutableStateOf(false) }
    // The early return comes after remember, so the cancelling slot exists in every composition.
    if (!active) return
    val context = LocalContext.current
    Box(
        Modifier
            .heightIn(min = 40.dp)
            .surface(Color.Transparent, W.white(0.08f), R8)
            .press(enabled = !cancelling, pressScale = 0.97f, shape = R8) {
                // The label and disabled state change at once, before the service reacts, and hold
                // until the running state ends.
                cancelling = true
                ExportService.cancel(context)
            }
            .padding(horizontal = 10.dp, vertical = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        T(
            if (cancelling) "Cancelling…" else "Cancel",
            11f,
            W.zinc400,
            Wt.medium,
            maxLines = 1,
        )
    }
}

/**
 * A thin progress bar along the bottom while this project exports. In calm
 * mode it follows [ExportCalm]'s percentage and clock.
 */
@Composable
fun BoxScope.ExportStrip(ctl: EditorController, s: ExportCenter.State) {
    // Non-running states and exports of other projects draw nothing.
    val running = s as? ExportCenter.State.Running ?: return
    if (running.projectId != ctl.projectId) return
    // Calm mode reads ExportCalm's percent and passes its clock as tickMs, while the other branch
    // shows the running state's own percent.
    if (ExportCalm.calmUi) {
        ProgressBar(
            ExportCalm.percent.toFloat(),
            Modifier.align(Alignment.BottomStart).fillMaxWidth().graphicsLayer(),
            height = 2.dp,
            tickMs = { ExportCalm.nowMs },
        )
    } else {
        ProgressBar(
            running.percent.toFloat(),
            Modifier.align(Alignment.BottomStart).fillMaxWidth(),
            height = 2.dp,
        )
    }
}

/**
 * What follows an export of this project: the ready banner, a toast when it
 * stopped or was cancelled (it clears itself after a while), the low AI
 * minutes offer after a finished export, and the AI-minutes sheet.
 */
@Composable
fun BoxScope.ExportNotices(
    graph: AppGraph,
    ctl: EditorController,
    s: ExportCenter.State,
    flow: ExportFlowState,
    onAiPaid: () -> Unit,
) {
    // The demo runs once each time ExportNotices enters composition.
    LaunchedEffect(Unit) { demo(ctl, flow) }
    ReadyBanner(ctl, s)

    // doneHere is null unless the state is Done for this project, so the effect below restarts
    // when a new Done arrives.
    val doneHere = (s as? ExportCenter.State.Done)?.takeIf { it.projectId == ctl.projectId }
    LaunchedEffect(doneHere) {
        // The pending flag is consumed by any finished export here, but the sheet opens only while
        // AiLowOffer.shown is false, so at most once while that flag stays set.
        if (doneHere != null && flow.aiLowPending) {
            flow.aiLowPending = false
            if (!AiLowOffer.shown) {
                AiLowOffer.shown = true
                // An empty message, null amounts and the trailing true: the same shape the aisoft
                // demo uses.
                flow.aiNeed = AiMinutesNeed("", null, null, "ai_pack_10", true)
            }
        }
    }

    // A failure of this project drops a pending low-AI offer, so it cannot show after a later
    // success.
    if (s is ExportCenter.State.Failed && s.projectId == ctl.projectId) {
        flow.aiLowPending = false
    }
    val failed = (s as? ExportCenter.State.Failed)?.takeIf { it.projectId == ctl.projectId }
    var shown by remember { mutableStateOf<ExportCenter.State.Failed?>(null) }
    // A cancelled export's toast stays 6000 ms and any other failure's 14000 ms; then the state is
    // cleared from ExportCenter.
    LaunchedEffect(failed, ctl) {
        if (failed == null) return@LaunchedEffect
        shown = failed
        delay(if (failed.cancelled) 6000L else 14000L)
        // Only the toast this effect set is hidden, so a newer one is left as it is.
        if (shown === failed) shown = null
        ExportCenter.clear(ctl.projectId)
    }

    // The local copy lets the null check smart-cast inside the animated content.
    val toast = shown
    AnimatedVisibility(
        visible = toast != null,
        modifier = Modifier
            .align(Alignment.BottomCenter)
            .navigationBarsPadding()
            .padding(start = 16.dp, end = 16.dp, bottom = 24.dp),
        enter = fadeIn(),
        exit = fadeOut(),
    ) {
        // Once shown is null the content draws nothing.
        toast ?: return@AnimatedVisibility
        // Cancelled exports get a neutral toast; other failures go through stoppedNote and show as
        // errors.
        BottomToast(
            if (toast.cancelled) "Export cancelled. Its minutes are back on your plan." else stoppedNote(toast.message),
            !toast.cancelled,
        )
    }

    // The sheet follows flow.aiNeed; the dismiss lambda sets it back to null, and onAiPaid is
    // passed through.
    AiMinutesSheet(graph, flow.aiNeed, { flow.aiNeed = null }, onAiPaid)
}

/** Debug hook: applies a pending demo export state to this editor. */
private suspend fun demo(ctl: EditorController, flow: ExportFlowState) {
    // Nothing pending means no demo; zero belongs to the starter's hook, so it is left set for
    // that hook.
    val which = ExportFlowDemo.which ?: return
    if (which == "zero") return
    ExportFlowDemo.which = null
    delay(600)

    // result() builds a LocalExporter.Result for demo.mp4 with zero in each numeric field and null
    // in the others.
    fun result() = LocalExporter.Result(File("demo.mp4"), 0L, 0L, null, null, 0L, 0, 0, 0L, 0L, 0L, 0L)

    val projectId = ctl.projectId
    val mutable = ExportCenter.mutable
    // Unknown values keep the current state, as do aiminutes and aisoft, which only set aiNeed;
    // running shows 42 percent.
    mutable.value = when (which) {
        "failed" -> ExportCenter.State.Failed(projectId, "The video encoder stopped at 0:12")
        "done" -> ExportCenter.State.Done(projectId, result(), Uri.parse("content://demo/video"), true)
        "kept" -> ExportCenter.State.Done(projectId, result(), Uri.parse("content://demo/video"), false)
        "cancelled" -> ExportCenter.State.Failed(projectId, "Export cancelled.", true)
        "running" -> ExportCenter.State.Running(projectId, 42, SystemClock.elapsedRealtime())
        else -> ExportCenter.mutable.value
    }
    if (which == "aiminutes") {
        // The aiminutes demo asks for 95 with 60 remaining.
        flow.aiNeed = AiMinutesNeed(ExportRules.aiMinutesMessage(95, 60, null), 95, 60, "ai_pack_10")
    }
    if (which == "aisoft") {
        flow.aiNeed = AiMinutesNeed("", null, null, "ai_pack_10", true)
    }
}

/** A small toast card at the bottom of the screen; error toasts are red. */
@Composable
fun BottomToast(text: String, error: Boolean) {
    // The width cap is the screen width less 32 dp, at most 520; a 360 dp screen, for example,
    // gives 328.
    val min = minOf(520, LocalConfiguration.current.screenWidthDp - 32)
    val bg = if (error) W.red950.a(0.8f) else W.menu.a(0.95f)
    val edge = if (error) W.red400.a(0.3f) else W.white(0.1f)
    Box(
        Modifier
            .widthIn(max = min.dp)
            .shadow(24.dp, R12, ambientColor = W.black(0.6f), spotColor = W.black(0.6f))
            .surface(bg, edge, R12)
            .padding(horizontal = 16.dp, vertical = 10.dp),
    ) {
        T(
            text,
            12.5f,
            if (error) W.red200 else W.zinc200,
            leading = 1.375f,
        )
    }
}

/**
 * Messages starting with "Export failed" in any case are shown as they are; others get a prefix,
 * so "The video encoder stopped at 0:12" becomes "The export stopped. The video encoder stopped at
 * 0:12".
 */
fun stoppedNote(why: String) =
    if (Regex("^Export failed", RegexOption.IGNORE_CASE).containsMatchIn(why)) why
    else "The export stopped. $why"

/**
 * The banner under the header when this project's export is done: where the
 * video was kept, Share and Open video when it has a gallery uri, and a close
 * button that clears the finished state.
 */
@Composable
private fun BoxScope.ReadyBanner(ctl: EditorController, s: ExportCenter.State) {
    val done = s as? ExportCenter.State.Done
    val context = LocalContext.current
    // The banner shows only for a Done state of this project.
    val visible = done != null && done.projectId == ctl.projectId
    AnimatedVisibility(
        visible = visible,
        modifier = Modifier.align(Alignment.TopCenter).padding(top = 12.dp),
        enter = fadeIn() + slideInVertically { -it / 3 },
        exit = fadeOut(),
    ) {
        // This return gives the smart cast; with a null done the content draws nothing.
        done ?: return@AnimatedVisibility
        Row(
            Modifier
                .widthIn(max = 480.dp)
                .fillMaxWidth(0.92f)
                .shadow(24.dp, R12, ambientColor = W.black(0.4f), spotColor = W.black(0.4f))
                .surface(W.readyBanner, W.emerald500.a(0.3f), R12)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            T("✅", 18f)
            Column(Modifier.weight(1f)) {
                T("Your video is ready.", 14f, W.white(0.9f), Wt.medium)
                T(
                    if (done.inGallery) "Saved to Movies/Rentaro. Share it, or open it from your gallery."
                    else "Kept in Rentaro on this phone. Share it to save it to your gallery or send it.",
                    14f,
                    W.white(0.6f),
                    modifier = Modifier.padding(top = 2.dp),
                )
                // Share and Open video appear only with a gallery uri; a video kept inside the app
                // gets neither button.
                done.galleryUri?.let { uri ->
                    Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Box(
                            Modifier
                                .surface(W.emerald500, null, R8)
                                .press {
                                    // The read grant lets the chosen app open the content uri.
                                    val send = Intent(Intent.ACTION_SEND).setType("video/mp4")
                                        .putExtra(Intent.EXTRA_STREAM, uri)
                                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                    context.startActivity(Intent.createChooser(send, "Share video"))
                                }
                                .padding(horizontal = 16.dp, vertical = 8.dp),
                        ) {
                            T("Share", 14f, W.black, Wt.semibold)
                        }
                        Box(
                            Modifier
                                .surface(Color.Transparent, W.white(0.15f), R8)
                                .press {
                                    // runCatching absorbs the exception when no app can view the
                                    // video, so the press then does nothing.
                                    runCatching {
                                        context.startActivity(
                                            Intent(Intent.ACTION_VIEW)
                                                .setDataAndType(uri, "video/mp4")
                                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                                        )
                                    }
                                }
                                .padding(horizontal = 16.dp, vertical = 8.dp),
                        ) {
                            T("Open video", 14f, W.white(0.85f), Wt.medium)
                        }
                    }
                }
            }
            // Closing clears this project's export state, which hides the banner.
            T(
                "✕",
                14f,
                W.white(0.5f),
                modifier = Modifier.press { ExportCenter.clear(ctl.projectId) }.padding(4.dp),
            )
        }
    }
}
