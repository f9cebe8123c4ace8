/*
 * Builds the editor screen for one project: an EditorController keyed on the project id, an
 * EditPlayer that draws three renderer layers over the preview, and the shared state that is
 * handed to EditorContent. Effects keyed on controller, player or project id start background
 * tasks and restart whenever those keys change. ExportCenter state is reduced through calmState,
 * and a running export pauses the player and drives ExportCalm. Back presses close open panels or
 * selections one at a time in a fixed order. When nothing is open the handler is disabled, so the
 * press passes to outer handlers.
 */
package com.rentaro.app.ui.editor

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import com.rentaro.app.AppGraph
import com.rentaro.app.export.ExportCenter
import com.rentaro.app.ui.design.FixedFontScale
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.editor.exportflow.ExportCalm
import com.rentaro.app.ui.editor.exportflow.rememberExportFlow
import com.rentaro.app.ui.editor.exportflow.rememberExportStarter
import com.rentaro.app.ui.editor.parity5.SrtImport
import com.rentaro.app.ui.editor.preview.EditPlayer
import com.rentaro.app.ui.editor.room.RoomDemo
import com.rentaro.app.ui.editor.shell.ExportOptions
import com.rentaro.app.ui.editor.shell.ThumbStrip
import com.rentaro.app.ui.editor.shell.ViewToggles
import com.rentaro.app.ui.editorscreens.rememberEditorScreens
import com.rentaro.core.model.Project
import com.rentaro.render.FrameRenderer
import com.rentaro.render.gpu.BehindSubject
import java.io.File
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

private const val DIVIDER = 18

private const val NAV = 56

private const val PERF = "RentaroPerf"

private const val PREVIEW_MIN = 150

private const val SCRUB_SEEK_MS = 40L

private const val STRIP = 114

private const val TOP = 48

@Composable
fun EditorScreen(graph: AppGraph, initial: Project, onBack: () -> Unit) {
    FixedFontScale {
        val context = LocalContext.current
        val scope = rememberCoroutineScope()
        // A new project id builds a fresh controller.
        val controller = remember(initial.id) { EditorController(graph, initial, scope, context.applicationContext) }
        val scr = rememberEditorScreens()
        // Assigned every composition so the controller always reaches the current screens.
        val regenerate = remember(scr) { { scr.regenerate = true } }
        controller.regenerateRequest = regenerate
        val toggles = remember { ViewToggles() }
        val calmEase =
            remember { ExportCenter.state.map { calmState(it) }.distinctUntilChanged() }
        val exp =
            calmEase.collectAsState(calmState(ExportCenter.state.value))
        // Only the Running state counts as exporting; every other state leaves the player and
        // ticker alone.
        val exporting = exp.value is ExportCenter.State.Running
        // The ticker runs only while an export is running and ExportCalm.calmUi is set.
        ExportCalm.Ticker(exporting && ExportCalm.calmUi)
        val options = remember { mutableStateOf(ExportOptions.load(context)) }
        val prefs = remember { context.getSharedPreferences("rentaro_editor", Context.MODE_PRIVATE) }
        // Only positive saved preview sizes are restored.
        val phonePreviewPx = remember { mutableStateOf(prefs.getInt("phone_preview_px", -1).takeIf { it > 0 }) }
        // The sheet preview size uses the same rule under its own key, so a missing or zero value
        // becomes null rather than a size.
        val sheetPreviewPx = remember { mutableStateOf(prefs.getInt("phone_preview_px_sheet", -1).takeIf { it > 0 }) }
        // The player is rebuilt only when the controller changes, and a new project id gives a new
        // controller.
        val player = remember(controller) {
            // Draw order: AI edit layer, behind-subject layer, then the preview layers on top.
            val renderers = listOf<FrameRenderer>(
                controller.aiEditLayer,
                BehindSubject(
                    controller.behindLayer,
                    controller.subject,
                ),
                controller.previewLayers,
            )
            EditPlayer(context.applicationContext, scope, renderers).apply {
                // The lambda reads aiEditLayer.active each time it is called, so the player sees
                // the layer's current state without being rebuilt.
                passesKey = { controller.aiEditLayer.active }
            }
        }
        // DisposableEffect is keyed only on player, so this lambda runs again, and its cleanup
        // runs first, only when the player changes.
        val disposable: DisposableEffectScope.() -> DisposableEffectResult =
            remember(controller, player, scope) { { createPlayerEffect(player, controller, scope) } }
        DisposableEffect(player, disposable)
        LaunchedEffect(Unit) { Log.d(PERF, "editor open") }
        // Keyed on both controller and player, so replacing either one cancels this collector and
        // starts a new one.
        LaunchedEffect(controller, player) { collectPlayingPreview(controller, player) }
        LaunchedEffect(controller, player) { observeEditTicks(controller, player) }
        // The effect reruns when exporting flips, and it pauses the player only on the change to
        // true.
        LaunchedEffect(player, exporting) { if (exporting) player.pause() }
        val projectId = controller.projectId
        val (sourcePath, durationMs) = controller.source
        // The work directory is the source file's parent; the !! throws if the source path has no
        // parent.
        val workDir = remember(projectId) { File(sourcePath).parentFile!! }
        // Strip thumbnails go into a "strip" subdirectory of the work directory and are rebuilt
        // for each project.
        val strip = remember(projectId) { ThumbStrip(File(sourcePath), File(workDir, "strip"), durationMs) }
        // The waveform starts empty, and loadWaveform replaces it once it has data.
        val waveform = remember { mutableStateOf(FloatArray(0)) }
        val cutoutWait = remember { mutableStateOf<CutoutWait.Kind?>(null) }
        val density = LocalDensity.current
        LaunchedEffect(projectId) { ensureCutoutIfNeeded(controller) }
        LaunchedEffect(projectId) { loadWaveform(context, controller, workDir, strip, density, waveform) }
        // GetContent gives null when the user cancels the picker, and then nothing is imported.
        val srtPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
            if (uri != null) {
                SrtImport.picked(context, graph, controller, scope, uri)
            }
        }
        val notice = remember { mutableStateOf<String?>(null) }
        // Each of these tasks starts once per controller and is cancelled when the controller
        // changes or the screen leaves composition.
        LaunchedEffect(controller) { runCutoutDemo(controller, cutoutWait) }
        LaunchedEffect(controller) { watchRoomRuns(controller) }
        LaunchedEffect(controller) { runRoomDemo(controller) }
        LaunchedEffect(controller) { runAiEditDev(controller) }
        LaunchedEffect(controller) { runNimbuDemo(context, controller) }
        LaunchedEffect(controller) { runEditorShotsDemo(context, graph, controller) }
        LaunchedEffect(controller) { warmSfxLibrary() }
        LaunchedEffect(controller) { runEditorWalkCheck(context, controller) }
        LaunchedEffect(player, exporting) { applyPreviewRest(exporting, player) }
        val exportFlow = rememberExportFlow()
        // The lambda reads options.value when it is called, so the export starter always gets the
        // latest options without being recreated.
        val currentOptions = remember { { options.value } }
        val startExport = rememberExportStarter(graph, controller, scr, exportFlow, currentOptions)
        // These conditions match the branches below, so the handler is enabled exactly when one of
        // them can close something.
        val backActive = controller.smallSheet != null || controller.moreMenu ||
            controller.mode != Mode.NONE || controller.openTool != null ||
            controller.selection != Selection.None ||
            controller.listFocus || controller.track.selectedSfx() != null ||
            controller.track.selectedLayer() != null
        // Back closes the innermost open panel or selection first.
        BackHandler(backActive) {
            // Only the first matching branch runs. For example, with a small sheet open and a clip
            // selected, the first press closes the sheet and a second press clears the selection.
            when {
                controller.smallSheet != null -> controller.smallSheet = null
                controller.moreMenu -> controller.moreMenu = false
                controller.mode != Mode.NONE -> controller.mode = Mode.NONE
                controller.openTool != null -> controller.openTool = null
                controller.listFocus -> controller.listFocus = false
                controller.selection != Selection.None -> controller.clearSelection()
                controller.track.selectedSfx() != null -> controller.track.soundId = null
                else -> controller.track.clearLayer()
            }
        }
        // Demo mode shows only the background.
        if (RoomDemo.blankUi) {
            Box(Modifier.fillMaxSize().background(W.app))
            // The early return skips building the content, but the effects registered above still
            // run.
            return@FixedFontScale
        }
        val toolOpen = controller.openTool != null
        // BoxWithConstraints passes its own scope as the last argument, so EditorContent can size
        // its parts from the available constraints.
        BoxWithConstraints(Modifier.fillMaxSize().background(W.app).statusBarsPadding()) {
            EditorContent(
                controller,
                toolOpen,
                player,
                toggles,
                context,
                scr,
                scope,
                srtPicker,
                graph,
                exportFlow,
                sheetPreviewPx,
                phonePreviewPx,
                onBack,
                startExport,
                exp,
                notice,
                strip,
                waveform,
                cutoutWait,
                density,
                prefs,
                options,
                this,
            )
        }
    }
}
