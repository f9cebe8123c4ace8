/*
 * Lays out the editor screen for portrait or landscape and stacks its overlays on top. It wires
 * the export action, the preview sizing and the more menu to the controller and the state holders
 * passed in. EditorContent builds the top bar, preview and lower slots on each composition and
 * hands the same slots to either layout. In portrait the preview height comes from one of two
 * stored sizes, chosen by whether a tool is open, and is clamped between a fixed floor and 70% of
 * the height. The one remembered export action serves the top bar and the paid-AI notice, while
 * the cutout wait dialog calls startExport directly.
 */
package com.rentaro.app.ui.editor

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.rentaro.app.AppGraph
import com.rentaro.app.aiedits.AiEditServer
import com.rentaro.app.export.ExportCenter
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.editor.exportflow.BottomToast
import com.rentaro.app.ui.editor.exportflow.ExportFlowState
import com.rentaro.app.ui.editor.exportflow.ExportNotices
import com.rentaro.app.ui.editor.exportflow.ExportStrip
import com.rentaro.app.ui.editor.parity5.EditorToast
import com.rentaro.app.ui.editor.parity5.LandscapeEditor
import com.rentaro.app.ui.editor.parity5.ReexportBanner
import com.rentaro.app.ui.editor.parity5.SrtImport
import com.rentaro.app.ui.editor.preview.EditPlayer
import com.rentaro.app.ui.editor.shell.BottomBar
import com.rentaro.app.ui.editor.shell.CanvasBar
import com.rentaro.app.ui.editor.shell.ExportOptions
import com.rentaro.app.ui.editor.shell.MenuPopup
import com.rentaro.app.ui.editor.shell.PreviewDivider
import com.rentaro.app.ui.editor.shell.SmallSheets
import com.rentaro.app.ui.editor.shell.ThumbStrip
import com.rentaro.app.ui.editor.shell.ViewToggles
import com.rentaro.app.ui.editorscreens.EditorScreensLayer
import com.rentaro.app.ui.editorscreens.MenuMeters
import com.rentaro.app.ui.editorscreens.EditorScreensState
import kotlinx.coroutines.CoroutineScope

/** The top bar's Export: asks for an export with the share of the video captioned before it. */
internal fun topBarAction(
    controller: EditorController,
    requestExport: (priorCaptioned: Float) -> Unit,
    priorCaptioned: MutableState<Float>,
): () -> Unit = { requestExport(priorCaptioned.value) }

/**
 * The editor's layout: top bar, the resizable preview, the transport and timeline with the
 * captions panel or the open tool's sheet, the bottom tool bar; over them the small sheets, the
 * mode overlay, the export progress and notices, toasts and the editor's screens. Wide windows put
 * the tools in a side gutter ([LandscapeEditor]).
 */
@Composable
internal fun EditorContent(
    controller: EditorController,
    toolOpen: Boolean,
    player: EditPlayer,
    toggles: ViewToggles,
    context: Context,
    scr: EditorScreensState,
    scope: CoroutineScope,
    srtPicker: ManagedActivityResultLauncher<String, Uri?>,
    graph: AppGraph,
    exportFlow: ExportFlowState,
    sheetPreviewPx: MutableState<Int?>,
    phonePreviewPx: MutableState<Int?>,
    onBack: () -> Unit,
    startExport: (gate: () -> Boolean) -> Unit,
    exp: State<ExportCenter.State>,
    notice: MutableState<String?>,
    strip: ThumbStrip,
    waveform: MutableState<FloatArray>,
    cutoutWait: MutableState<CutoutWait.Kind?>,
    density: Density,
    prefs: SharedPreferences,
    options: MutableState<ExportOptions>,
    box: BoxWithConstraintsScope,
) {
    // Starts at 0 and is handed to the top bar slot, whose action reads the holder's current value
    // when Export is tapped.
    val priorCaptioned = remember { mutableStateOf(0f) }
    // Keyed on controller and startExport only; cutoutWait is the same holder across
    // recompositions, so leaving it out of the keys does not go stale.
    val export = remember(controller, startExport) { exportStartAction(controller, startExport, cutoutWait) }
    // The captioned share passed in is ignored; every request runs the same export action.
    val requestExport = remember(export) { { _: Float -> export() } }
    // The AI edit tool is offered when the service opens the director to this account.
    var aiEditOn by remember { mutableStateOf(AiEditServer.directorHere ?: false) }
    // Runs once when this content enters composition. Until it returns, the cached directorHere
    // value shows, or false when that is null.
    LaunchedEffect(Unit) { aiEditOn = AiEditServer.directorOn(context) }
    // Height in dp, truncated: a 800.6dp box gives 800.
    val maxDp = box.maxHeight.value.toInt()
    // A square window counts as portrait, since only a strictly wider box takes the landscape
    // path.
    val landscape = box.maxWidth > box.maxHeight
    // These slots are plain lambdas rebuilt on each recomposition, and both layouts call the same
    // ones.
    val topBar = @Composable { EditorTopBarSlot(controller, onBack, requestExport, exp, priorCaptioned) }
    // Binds the player only in NONE mode; the mode overlay has its own frame.
    val preview = @Composable { PreviewFrame(controller, player, toggles) }
    val lower = @Composable {
        // scrubOn is !toolOpen, so the captions panel shows only while no tool is open. The
        // duration passed is always 0.
        Box(Modifier.fillMaxSize()) { MainContentSlot(controller, !toolOpen, strip, 0, waveform) }
    }
    Box(Modifier.fillMaxSize()) {
        if (landscape) {
            // The landscape path has no PreviewDivider, so the stored preview sizes and their drag
            // and reset only apply in portrait.
            LandscapeEditor(360, topBar, { CanvasBar(controller, toggles) }, preview, lower, { BottomBar(controller, aiEditOn) })
        } else {
            Column(Modifier.fillMaxSize()) {
                topBar()
                // The preview's height in dp: the user's dragged size, else about two fifths.
                val defaultDp = (maxDp * 0.42f).toInt().coerceAtLeast(PREVIEW_MIN_DP)
                // With maxDp 800, defaultDp is 336 and the cap is 560. With maxDp 200, both
                // compute below 150 and are raised to 150, which pins the preview at 150dp.
                val maxPreviewDp = (maxDp * 0.7f).toInt().coerceAtLeast(PREVIEW_MIN_DP)
                // Tool-open and tool-closed layouts keep separate dragged sizes, so resizing one
                // leaves the other alone.
                val sized = if (toolOpen) sheetPreviewPx else phonePreviewPx
                // A stored 700 with a 560 cap shows 560; null falls back to defaultDp.
                val previewDp = (sized.value ?: defaultDp).coerceIn(PREVIEW_MIN_DP, maxPreviewDp)
                CanvasBar(controller, toggles)
                Box(Modifier.fillMaxWidth().height(previewDp.dp).background(W.black).traced("preview"), contentAlignment = Alignment.Center) { preview() }
                // The first argument says whether a dragged size is stored. Drag and reset go to
                // the sheet or the phone helpers, matching the holder picked for sized.
                PreviewDivider(sized.value != null, true,
                    onDrag = { dy ->
                        if (toolOpen) sheetPreviewDrag(defaultDp, density, maxPreviewDp, prefs, sheetPreviewPx, dy)
                        else phonePreviewDrag(controller, defaultDp, density, maxPreviewDp, prefs, phonePreviewPx, dy)
                    },
                    onReset = { if (toolOpen) sheetPreviewReset(prefs, sheetPreviewPx) else phonePreviewReset(controller, prefs, phonePreviewPx) })
                // weight(1f) gives the lower area whatever height remains after the bars, the
                // preview and the divider.
                Box(Modifier.fillMaxWidth().weight(1f).traced("lower")) { lower() }
                BottomBar(controller, aiEditOn)
            }
        }
        // Everything from here is drawn after the layout in the same Box, so each layer sits above
        // the earlier ones and EditorScreensLayer is topmost.
        SmallSheets(controller)
        // ModeOverlay fills the screen with a tap-swallowing background, so the layout beneath
        // takes no touches while a mode is on.
        if (controller.mode != Mode.NONE) ModeOverlay(controller, player, toggles)
        ExportStrip(controller, exp.value)
        // A paid AI notice reruns the same remembered export action.
        ExportNotices(graph, controller, exp.value, exportFlow, onAiPaid = export)
        EditorToast(controller)
        ReexportBanner(controller)
        SrtImport.ConfirmLayer()
        // Both buttons clear the wait first. Export then calls startExport with a gate that always
        // passes; Close only dismisses.
        cutoutWait.value?.let { kind ->
            CutoutWaitDialog(controller, kind,
                onExport = { cutoutWait.value = null; startExport { true } },
                onClose = { cutoutWait.value = null })
        }
        // Every menu line sets moreMenu to false before its action, so the popup closes whichever
        // line is chosen.
        if (controller.moreMenu) {
            // The meters show the credits as they stand when the menu opens.
            LaunchedEffect(Unit) { launchGraphAction(scope, graph)() }
            MenuPopup(onDismiss = { controller.moreMenu = false }, offset = IntOffset(0, 0)) {
                Column(Modifier.padding(vertical = 4.dp)) {
                    Box(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) { MenuMeters() }
                    // saveExport is remembered per options holder, so the save action is built
                    // once rather than on every recomposition.
                    QualityLine(options.value.shortSide, remember(options) { saveExport(context, options) }, options)
                    MenuLine("Save") { controller.moreMenu = false; launchControllerAction(scope, controller)() }
                    MenuLine("Import subtitles (.srt)") { controller.moreMenu = false; srtPicker.launch("*/*") }
                    MenuLine("Share subtitles (.srt)") { controller.moreMenu = false; launchExportAction(scope, context, controller)() }
                    // Help opens through the editor screens state, which EditorScreensLayer reads
                    // below.
                    MenuLine("Help") { controller.moreMenu = false; scr.help = true }
                }
            }
        }
        // The notice toast shows while the holder is non-null.
        notice.value?.let { BottomToast(it, false) }
        EditorScreensLayer(graph, controller, scr)
    }
}

/**
 * Floors both the default and the cap, so coerceIn never gets a range whose upper bound is below
 * its lower bound.
 */
private const val PREVIEW_MIN_DP = 150

/** The export quality: the short side the next export asks for, kept in the export options. */
@Composable
private fun QualityLine(current: Int, save: (ExportOptions) -> Unit, options: State<ExportOptions>) {
    Row(Modifier.padding(horizontal = 16.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        T("Quality", 13f, W.zinc400, modifier = Modifier.padding(end = 6.dp))
        // The highlight needs an exact match, so a stored short side other than 720, 1080 or 2160
        // highlights none.
        for ((q, label) in listOf(720 to "720p", 1080 to "1080p", 2160 to "4K")) {
            // The tap reads options.value at that moment and saves a copy that changes only
            // shortSide.
            T(label, 12f, if (q == current) W.amber400 else W.zinc300, Wt.semibold,
                Modifier.press { save(options.value.copy(shortSide = q)) }.padding(horizontal = 6.dp, vertical = 4.dp))
        }
    }
}

@Composable
private fun MenuLine(label: String, onClick: () -> Unit) {
    // The press modifier comes before the padding, so the whole padded full-width row takes the
    // tap.
    Box(Modifier.fillMaxWidth().press(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp)) { T(label, 13f, W.zinc200) }
}
