/*
 * Builds the inspector panel that switches a main clip's automatic background cut-out on or off
 * and tunes it, plus the status card for the cut-out job. RemoveBgPanel reads the clip's current
 * Cutout from clip.ai and sends every change through VideoAi: removeBg for the switch, patchAi for
 * feather, expand and reverse. CutoutProgress reads the controller's cutout state and its
 * cutoutSince timestamp, and draws one card per state. Its buttons write back to the controller by
 * clearing openTool or by calling ensureCutout. Neither function keeps state of its own apart from
 * the one-second clock used while a cut-out is being made.
 */
package com.rentaro.app.ui.editor.inspect.ai

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.rentaro.app.ai.VideoAi
import com.rentaro.app.ui.common.LoaderSpin
import com.rentaro.app.ui.design.Lucide
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.a
import com.rentaro.app.ui.design.pill
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.r6
import com.rentaro.app.ui.design.r8
import com.rentaro.app.ui.design.surface
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.inspect.Help
import com.rentaro.app.ui.editor.inspect.MiniSwitch
import com.rentaro.app.ui.editor.inspect.Section
import com.rentaro.app.ui.editor.style.SliderRow
import com.rentaro.core.model.Cutout
import com.rentaro.core.model.MainClip
import kotlinx.coroutines.delay
import kotlin.math.roundToInt

/** Panel "Auto removal":
 *  - Interruptor: enciende/apaga el recorte vía [VideoAi.removeBg].
 *  - Feather / Expand / Reverse solo aplican si hay cutout (`clip.ai.cutout`).
 *  - Progreso del cut-out ([CutoutProgress]) visible mientras hay cutout. */
@Composable
fun RemoveBgPanel(controller: EditorController, clip: MainClip) {
    val videoAi = VideoAi.of(controller)
    // Null means the clip has no cut-out; this one value decides the switch position, the dimming,
    // the slider values and whether any edit is applied.
    val cut: Cutout? = clip.ai?.cutout

    Column(Modifier.padding(top = 4.dp)) {
        // The switch passes on = true only when there is no cut-out yet, so each tap flips the
        // current state rather than setting a fixed one.
        Section(
            title = "Auto removal",
            trailing = {
                MiniSwitch(on = cut != null, onChange = { videoAi.removeBg(clip, on = cut == null) })
            },
            content = {
                if (cut != null) {
                    // The progress card appears only once the clip has a cut-out, so with the
                    // switch off the panel shows just the dimmed controls.
                    Box(Modifier.padding(bottom = 10.dp)) { CutoutProgress(controller) }
                }
                Column(
                    Modifier
                        .alpha(if (cut != null) 1f else 0.4f),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Help("The person stays; the rest shows the canvas. The cut-out is found in the cloud the first time.")
                    // When cut is null the sliders show 0 and their onChange does nothing, and the
                    // enclosing column is drawn at 40% opacity. Feather runs from 0 to 100 in
                    // steps of 1, and the value is rounded before it is stored, so a raw 37.6
                    // becomes 38 and is saved as 38f. Edits go through patchAi under the key
                    // "cut-feather" and copy the cutout captured in this composition.
                    SliderRow(
                        "Feather", if (cut != null) cut.feather.toFloat() else 0f, 0f, 100f, 1f, 0f,
                        { it.roundToInt().toString() },
                        onChange = { if (cut != null) videoAi.patchAi(clip.id, key = "cut-feather") { a -> a.copy(cutout = cut.copy(feather = it.roundToInt().toFloat())) } },
                    )
                    // Expand runs from -20 to 20 with the same rounding, so -4.4 is stored as -4f,
                    // and it uses its own key "cut-expand".
                    SliderRow(
                        "Expand", if (cut != null) cut.expand.toFloat() else 0f, -20f, 20f, 1f, 0f,
                        { it.roundToInt().toString() },
                        onChange = { if (cut != null) videoAi.patchAi(clip.id, key = "cut-expand") { a -> a.copy(cutout = cut.copy(expand = it.roundToInt().toFloat())) } },
                    )
                    // Reverse toggles cutout.reverse.
                    val rev = cut?.reverse == true
                    // Reverse is a pressable chip rather than a switch, and pressing is disabled
                    // without a cut-out. When it is on, the border and background use the amber
                    // accent. Unlike the sliders, its patchAi call passes no key.
                    Box(
                        Modifier
                            .surface(
                                border = if (rev) W.amber400 else W.white(0.12f), shape = r6,
                                bg = if (rev) a(W.amber400, 0.1f) else Color.Transparent,
                            )
                            .press(enabled = cut != null, shape = r6) {
                                if (cut != null) videoAi.patchAi(clip.id) { a ->
                                    a.copy(cutout = cut.copy(reverse = !cut.reverse))
                                }
                            }
                            .padding(horizontal = 10.dp, vertical = 4.dp),
                    ) {
                        T("Reverse", size = 11f, color = if (rev) W.amber100 else W.zinc200, maxLines = 1)
                    }
                }
            },
        )
    }
}

/** Progreso del cut-out según el estado de [EditorController.cutout] — Making (ámbar +
 *  spinner + % + tiempo transcurrido + botón "Keep editing"), Failed (rojo + mensaje +
 *  "Try again"), Waiting y None (spinner + texto), Ready (sin UI). */
@Composable
fun CutoutProgress(ctl: EditorController) {
    when (val c = ctl.cutout) {
        is EditorController.Cutout.Making -> {
            // Tick 1 Hz para el tiempo transcurrido.
            val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
            // The loop runs only while the Making branch is in composition, because LaunchedEffect
            // cancels it when the state changes. The remembered clock starts at the moment this
            // branch first appears.
            LaunchedEffect(Unit) {
                while (true) { now.longValue = System.currentTimeMillis(); delay(1000) }
            }
            // Elapsed time is in whole seconds since cutoutSince. If that timestamp is null it
            // falls back to now and reads 0, and a clock earlier than the start is clamped to 0.
            // For example, a difference of 125,400 ms gives 125 s.
            val elapsed = ((now.longValue - (ctl.cutoutSince ?: now.longValue)).coerceAtLeast(0) / 1000).toInt()
            // The percent is capped at 99 so the card never shows 100% while the job is still
            // Making; a progress of 0.996 rounds to 100 and is shown as 99%.
            val pct = (c.progress * 100).roundToInt().coerceIn(0, 99)
            Column(
                Modifier.fillMaxWidth()
                    .surface(a(W.amber400, 0.06f), a(W.amber400, 0.25f), r8)
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    LoaderSpin(14.dp, color = W.amber100)
                    T(
                        c.label, size = 11.5f, weight = Wt.semibold,
                        color = W.amber100, modifier = Modifier.weight(1f), maxLines = 1,
                    )
                    T("$pct%", size = 11.5f, weight = Wt.semibold, color = W.amber100, mono = true)
                }
                Box(
                    Modifier.fillMaxWidth().height(4.dp).clip(pill).background(W.white(0.1f)),
                ) {
                    // The fill width uses the raw progress clamped to 0..1, so the bar can reach
                    // full width even though the label stops at 99%.
                    Box(
                        Modifier.fillMaxWidth(c.progress.coerceIn(0f, 1f)).height(4.dp)
                            .clip(pill).background(W.amber400),
                    )
                }
                // This gives minutes plus zero-padded seconds, so 125 s prints as 2:05.
                val elapsedStr = "${elapsed / 60}:${"%02d".format(elapsed % 60)}"
                // The remaining-time note appears only when etaS is present and above zero;
                // otherwise an empty string is added.
                val eta = c.etaS?.takeIf { it > 0 }?.let { " · about $it s left" }.orEmpty()
                // The cloud suffix is added only when where equals "cloud" exactly.
                T(
                    "$elapsedStr so far$eta" + if (c.where == "cloud") " · made in the cloud" else "",
                    size = 10.5f, color = W.zinc400, mono = true,
                )
                T(
                    "You can keep editing. The cut-out shows on the video by itself when it is ready.",
                    size = 10.5f, color = W.zinc300,
                )
                // Keep editing only clears openTool on the controller and does not touch the
                // cutout state.
                Box(
                    Modifier.defaultMinSize(minHeight = 36.dp).surface(W.amber500, null, r6)
                        .press(shape = r6) { ctl.openTool = null }.padding(horizontal = 12.dp),
                    contentAlignment = Alignment.Center,
                ) { T("Keep editing", size = 11.5f, weight = Wt.semibold, color = W.black) }
            }
        }
        is EditorController.Cutout.Failed -> {
            Column(
                Modifier.fillMaxWidth()
                    .surface(a(W.red500, 0.08f), a(W.red400, 0.3f), r8)
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Lucide("AlertTriangle", 14.dp, W.red200)
                    T("The cut-out could not be made.", size = 11.5f, weight = Wt.semibold, color = W.red200)
                }
                T(c.message, size = 10.5f, color = a(W.red200, 0.8f))
                // The retry button appears only when the failure allows it, and it calls
                // ensureCutout on the controller.
                if (c.canRetry) {
                    Row(
                        Modifier.defaultMinSize(minHeight = 32.dp).surface(W.white(0.1f), null, r6)
                            .press(shape = r6) { ctl.ensureCutout() }.padding(horizontal = 12.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Lucide("RotateCcw", 14.dp, W.white)
                        T("Try again", size = 11.5f, weight = Wt.semibold, color = W.white)
                    }
                }
            }
        }
        is EditorController.Cutout.Waiting -> {
            Row(
                Modifier.fillMaxWidth().surface(W.white(0.03f), W.white(0.08f), r8)
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                LoaderSpin(14.dp, color = W.zinc300)
                T(c.text, size = 11.5f, color = W.zinc300)
            }
        }
        // None shows a spinner with fixed text, whereas Waiting shows the text carried by its
        // state.
        EditorController.Cutout.None -> {
            Row(
                Modifier.fillMaxWidth().surface(W.white(0.03f), W.white(0.08f), r8)
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                LoaderSpin(14.dp, color = W.zinc300)
                T("It starts as soon as the video is ready.", size = 11.5f, color = W.zinc300)
            }
        }
        // Ready → sin UI.
        EditorController.Cutout.Ready -> Unit
    }
}
