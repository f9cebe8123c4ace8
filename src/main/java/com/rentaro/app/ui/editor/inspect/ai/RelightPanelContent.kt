/*
 * Builds the relight editor panel for one clip: category chips, a preset grid, slider controls
 * that move all lights at once for creative rigs, per-light swatches and settings, a keyframable
 * brightness slider and a save-as-preset button. Every rig change goes through write, which passes
 * the new RelightRig and an edit key to VideoAi.setRelight. The panel itself holds only UI state:
 * the category, the selected light index and the list of saved rigs. After each composition the
 * clamped light index is published to ai.relightPanel along with a callback that can change the
 * selection, and that registration is cleared when the clip changes or the panel leaves
 * composition.
 */
package com.rentaro.app.ui.editor.inspect.ai

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.rentaro.app.ai.VideoAi
import com.rentaro.app.ui.design.Lucide
import com.rentaro.app.ui.design.R6
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.Track
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.surface
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.inspect.KfSlider
import com.rentaro.app.ui.editor.style.SliderRow
import com.rentaro.app.ui.editor.inspect.clipKeyer
import com.rentaro.core.ai.Relight
import com.rentaro.core.model.Light
import com.rentaro.core.model.MainClip
import com.rentaro.core.model.RelightRig
import kotlin.math.roundToInt
import com.rentaro.app.ui.design.Wt

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun RelightPanel(ctl: EditorController, c: MainClip) {
    val ai = VideoAi.of(ctl)
    val cfg = c.ai
    val relight = cfg?.relight
    // Keyed on the clip id, so switching clips resets the category to the new rig's category, or
    // to "facial" when the clip has no rig.
    var category by remember(c.id) { mutableStateOf(relight?.category ?: "facial") }
    // Also keyed on the clip id, so each clip opens with its first light selected.
    var sel by remember(c.id) { mutableIntStateOf(0) }
    // Not keyed on the clip, so the saved rigs are read once and kept across clip switches;
    // afterwards the list is replaced only by the values returned from saveRig and deleteRig.
    var mine by remember { mutableStateOf(readMine(ctl.context)) }
    val keyer = clipKeyer(ctl, c)
    // Clamps the selection into the current rig, e.g. sel 5 with 3 lights gives 2; with no lights,
    // -1 is raised to 0 and getOrNull below then yields a null light.
    val li = if (relight != null) minOf(sel, relight.lights.size - 1).coerceAtLeast(0) else 0
    val light = relight?.lights?.getOrNull(li)

    fun write(rig: RelightRig, edit: String?) {
        ai.setRelight(c, edit, rig)
    }
    // Applies a change to the selected light only.
    fun setLight(key: String, change: (Light) -> Light) {
        // Without a rig or a selected light there is nothing to edit, so the change is dropped.
        if (relight == null || light == null) return
        write(relight.copy(lights = relight.lights.mapIndexed { i, l -> if (i == li) change(light) else l }), key)
    }

    // Runs after every successful composition: it registers the edit target only for rigs that are
    // not creative, and it writes the clamped index back into sel so a stale out-of-range
    // selection does not linger.
    SideEffect {
        ai.relightPanel = if (relight != null && relight.category != "creative") VideoAi.RelightEdit(c.id, li) { sel = it } else null
        if (sel != li) sel = li
    }
    // Clears the registration when the clip id changes or the panel is removed, so ai.relightPanel
    // never points at a clip that is no longer shown.
    DisposableEffect(c.id) { onDispose { ai.relightPanel = null } }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The face-scan progress note shows only while a rig exists and the face status is
        // "scanning".
        if (relight != null && ai.faceStatus == "scanning") {
            T(faceScanNote(ai.faceProgress, ai.faceEtaS), 11f, W.zinc400)
        }
        // Categories — flex-wrap chips.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Relight.CATEGORIES.forEach { (id, label) ->
                val on = category == id
                Box(modifier = Modifier.surface(if (on) W.white(.1f) else Color.Transparent, W.white(if (on) .25f else .08f), CircleShape).press(shape = CircleShape) { category = id }.padding(horizontal = 10.dp, vertical = 4.dp)) {
                    T(label, 11f, if (on) W.white else W.zinc400, maxLines = 1)
                }
            }
        }

        // A null colors list draws the plus tile instead of a swatch, and a non-null drop adds a
        // delete button in the tile's corner.
        class Item(val id: String, val name: String, val colors: List<String>?, val pick: () -> Unit, val drop: (() -> Unit)? = null)

        // Presets grid — rows of 4 swatches + name.
        val tiles = buildList {
            if (category == "custom") {
                // Picking a tile resets the selection to the first light and writes with a null
                // edit key; the Custom tile starts from Relight.CUSTOM_RIG.
                add(Item("custom", "Custom", null, { sel = 0; write(Relight.CUSTOM_RIG, null) }))
                for (m in mine) {
                    // Deleting a saved rig replaces the list with the one deleteRig returns.
                    add(Item(m.id, m.name, m.rig.lights.map { it.color }, { sel = 0; write(m.rig, null) }, { mine = deleteRig(ctl.context, m.id) }))
                }
            } else {
                for (p in Relight.RIGS.filter { it.category == category }) {
                    // Built-in presets are written as a fresh rig tagged with the preset id and
                    // category, with brightness reset to 0.
                    add(Item(p.id, p.name, p.lights.map { it.color }, { sel = 0; write(RelightRig(preset = p.id, category = p.category, lights = p.lights, brightness = 0f), null) }))
                }
            }
        }
        // Tiles are laid out four per row, e.g. 6 tiles give a row of 4 and a row of 2, and the
        // second row gets 2 spacers.
        for (row in tiles.chunked(4)) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                for (t in row) {
                    // A tile is highlighted when its id equals the rig's preset id.
                    val on = relight?.preset == t.id
                    Box(Modifier.weight(1f)) {
                        Column(Modifier.fillMaxWidth().press(onClick = t.pick), verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                            val sq = Modifier.fillMaxWidth().aspectRatio(0.775f)
                            if (t.colors == null) {
                                Box(sq.surface(W.white(.04f), if (on) W.amber400 else W.white(.08f), R6), contentAlignment = Alignment.Center) {
                                    Lucide("Plus", 16.dp, if (on) W.amber200 else W.zinc400)
                                }
                            } else {
                                // The swatch is clipped to the rounded shape first, then a radial
                                // highlight and a vertical shade are drawn over it.
                                Box(sq.clip(R6).alpha(.9f).background(swatch(t.colors)).surface(Color.Transparent, if (on) W.amber400 else W.white(.08f), R6)) {
                                    BoxWithConstraints(Modifier.fillMaxWidth().aspectRatio(0.775f)) {
                                        Box(Modifier.fillMaxSize().background(Brush.radialGradient(listOf(W.white(.1f), Color.Transparent)))) {}
                                        Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(W.black(.3f), Color.Transparent, W.black(.4f))))) {}
                                    }
                                }
                            }
                            T(t.name, 9.5f, if (on) W.amber200 else W.zinc400, leading = 1.25f, align = TextAlign.Center, maxLines = 2)
                        }
                        // Only saved rigs provide drop, so only they show the delete button.
                        if (t.drop != null) {
                            Box(Modifier.align(Alignment.TopEnd).padding(2.dp).size(16.dp).clip(RoundedCornerShape(4.dp)).background(W.black(.6f)).press(onClick = t.drop), contentAlignment = Alignment.Center) {
                                Lucide("X", 12.dp, W.zinc200)
                            }
                        }
                    }
                }
                // Fill pad so partial rows match width.
                repeat(4 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }

        // Creative — mass controller for all lights.
        if (relight != null && relight.category == "creative") {
            Column(Modifier.padding(top = 4.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                T("All lights", 10f, W.zinc500, tracking = Track.wider, weight = Wt.Bold)
                for ((label, k) in listOf("Intensity" to "intensity", "Moving speed" to "move", "Color changing" to "colorSpeed", "Blinking" to "blink")) {
                    // Each slider shows the first light's value and applies the drag as a delta to
                    // every light, e.g. moving it from 40 to 60 gives d = 20, so a light at 90 is
                    // clamped to 100 and a light at 10 becomes 30; the edit key is "all-" plus the
                    // property name.
                    SliderRow(label, relight.lights[0].prop(k), 0f, 100f, 1f, relight.lights[0].prop(k), { it.roundToInt().toString() }, onChange = { v ->
                        // Every light takes the same delta, each still clamped.
                        val d = v - relight.lights[0].prop(k)
                        write(relight.copy(lights = relight.lights.map { it.withProp(k, (it.prop(k) + d).coerceIn(0f, 100f)) }), "all-$k")
                    })
                }
            }
        }
        // Lights detail.
        if (relight != null) {
            Column(Modifier.padding(top = 4.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                T("Lights", 10f, W.zinc500, tracking = Track.wider, weight = Wt.Bold)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp), itemVerticalAlignment = Alignment.CenterVertically) {
                    // Tapping a dot selects that light; the dot of the clamped index li gets the
                    // amber ring.
                    relight.lights.forEachIndexed { i, l ->
                        Box(Modifier.size(22.dp).clip(CircleShape).background(swatch(listOf(l.color))).surface(Color.Transparent, if (i == li) W.amber400 else W.white(.08f), CircleShape).press(shape = CircleShape) { sel = i })
                    }
                }
                // LightSettings receives setLight, so its edits only ever replace the selected
                // light.
                if (light != null) LightSettings(light, li, keyer, ::setLight)
            }
            // Inside a keyframe range the value is written as a keyframe through the keyer under
            // "rl_bright"; otherwise the rig's own brightness is written, and no keyframe state is
            // passed to the slider.
            KfSlider("Brightness", keyer.value("rl_bright", relight.brightness), -100f, 100f, 1f, 0f, { it.roundToInt().toString() }, { v ->
                if (keyer.inside) keyer.set("rl_bright", v) else write(relight.copy(brightness = v), "rl_bright")
            }, if (keyer.inside) keyer.state("rl_bright", relight.brightness) else null)
            // Saving stops at 50 rigs: the button is dimmed and its press is disabled.
            val full = mine.size >= 50
            Box(Modifier.alpha(if (full) 0.4f else 1f).surface(Color.Transparent, W.white(.1f), R6).press(enabled = !full, shape = R6) {
                // Takes the id of the last entry in the returned list as the rig's preset, so the
                // new tile shows as selected, then switches to the custom category where that tile
                // appears.
                mine = saveRig(ctl.context, "Custom", relight)
                write(relight.copy(preset = mine.last().id), null)
                category = "custom"
            }.padding(horizontal = 10.dp, vertical = 4.dp)) {
                T("Save as preset", 11f, W.zinc300, maxLines = 1)
            }
        }
    }
}
