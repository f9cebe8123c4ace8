/*
 * Builds the customize panel for the Kesar caption template and writes each change back as string
 * entries in the project's kesar slot map. A background job turns the current kesar slots into a
 * UI object. Its "r" entry holds the values in force, and its "steps", "levels", "stepLabels" and
 * "presets" entries drive the step pickers and colour swatches. The panel draws nothing until that
 * object exists. Every control writes through patch, which replaces the slot map on a copied
 * Project via controller.edit. The slot change that follows restarts the background job, which
 * refreshes what the controls show.
 */
package com.rentaro.app.ui.editor.aiedit

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.dp
import com.rentaro.app.aiedits.AiEditRuns
import com.rentaro.app.ui.design.R6
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.surface
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.style.ColorField
import com.rentaro.app.ui.editor.style.SelectRow
import com.rentaro.app.ui.editor.style.SiteSegmented
import com.rentaro.app.ui.editor.style.SubHead
import com.rentaro.app.ui.editor.style.ToggleRow
import com.rentaro.app.ui.editor.style.hexColor
import com.rentaro.core.model.Project
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Each option list pairs the value stored in the slot with the label shown. Select matches the
 * first element against the resolved value and writes that element back.
 */
private val FILL = listOf("band" to "Shine band", "fade" to "Top to bottom", "solid" to "Solid")

private val LEAN = listOf("alternate" to "Alternating", "down" to "Falling", "up" to "Rising", "level" to "Level")

private val CASE = listOf("auto" to "Auto", "upper" to "CAPS", "title" to "Title", "spoken" to "As said")

private val ICONS = listOf("auto" to "All", "facts" to "Facts only", "off" to "Off")

private val ICON_STYLE = listOf("glow" to "Glow", "line" to "Line")

private val MOTION = listOf("pop" to "Pop", "fade" to "Fade", "cut" to "Cut in")

/**
 * ARR also lists every layout the Allowed chips can switch, and its size of four tells patch when
 * all are on.
 */
private val ARR = listOf("tiers" to "Tiers", "duo" to "Big lead", "step" to "Staircase", "icon" to "With icon")

/**
 * The Kesar template's customize panel: each tweak patches the `kesar` slot
 * map straight into the Project.
 */
@Composable
fun KesarStyle(controller: EditorController) {
    // orEmpty gives an empty map when there is no kesar slot yet, so the override checks and the
    // effect key below still work.
    val slotKesar = controller.project.style.slots.kesar.orEmpty()
    // Reloaded whenever the kesar slot changes.
    var ui by remember { mutableStateOf<JSONObject?>(null) }
    // Keyed on the slot map, so the effect restarts only when its contents change. A running
    // resolve is cancelled, and the previous ui stays on screen until the new one is set.
    LaunchedEffect(slotKesar) {
        // Slots are gathered from the whole project, and the plan entry is dropped before they are
        // resolved into the UI object.
        val slots = AiEditRuns.kesarSlots(controller.project).apply { remove("plan") }
        // Resolving runs on the Default dispatcher, and its result is assigned only after that
        // block returns.
        val cracked = withContext(Dispatchers.Default) {
            kesarStyleUi(controller, slots)
        }
        ui = cracked
    }
    // Until the first result arrives, or if it lacks the resolved values object, the panel renders
    // nothing.
    val u = ui ?: return
    val r = u.optJSONObject("r") ?: return

    // Each call is a separate edit labelled with its key. Null deletes the key, and anything else
    // is stored as its toString, so 0.5 becomes "0.5" and false becomes "false".
    fun patch(key: String, value: Any?) = controller.edit("kesar-$key") { p: Project ->
        val s = p.style.slots.kesar.orEmpty().toMutableMap()
        if (value == null) s.remove(key) else s[key] = value.toString()
        p.copy(style = p.style.copy(slots = p.style.slots.with("kesar", s)))
    }
    // Uses equals, so picking a value equal to the default deletes the key rather than storing it.
    // For example, a Size step worth 1.0 clears smallScale.
    fun <T> setOrReset(key: String, value: T, default: T) =
        patch(key, if (value == default) null else value)

    @Composable
    fun Select(
        label: String,
        key: String,
        list: List<Pair<String, String>>,
        dflt: String,
    ) {
        // A stored value missing from the list gives index -1, which coerceAtLeast shows as the
        // first option.
        val value = r.optString(key, dflt)
        SelectRow(
            label = label,
            options = list.map { it.second },
            selected = list.indexOfFirst { it.first == value }.coerceAtLeast(0),
            onSelect = { setOrReset(key, list[it].first, dflt) },
        )
    }

    @Composable
    fun Level(label: String, key: String, dflt: Double) {
        // steps maps each step name to the number it stores for this key. When the UI object has
        // no steps for the key, the whole row is skipped.
        val steps = u.optJSONObject("steps")?.optJSONObject(key) ?: return
        val keys = steps.keys().asSequence().toList()
        val labels = u.optJSONObject("stepLabels")
        // The current step name comes from levels and falls back to normal. Step labels fall back
        // to the raw step name when stepLabels has none. Picking Outline's step worth 0.0 equals
        // its default and deletes rim.
        val level = u.optJSONObject("levels")?.optString(key, "normal") ?: "normal"
        SelectRow(
            label = label,
            options = keys.map { k -> labels?.optString(k).orEmpty().ifEmpty { k } },
            selected = keys.indexOf(level).coerceAtLeast(0),
            onSelect = { i -> setOrReset(key, steps.getDouble(keys[i]), dflt) },
        )
    }

    @Composable
    fun Toggle(label: String, key: String, hint: String) {
        // A missing key reads as true, so the toggle shows On. Choosing On deletes the key, and
        // choosing Off stores "false".
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            T(label, 11f, W.zinc400, modifier = Modifier.width(88.dp))
            SiteSegmented(
                options = listOf("On", "Off"),
                selected = if (r.optBoolean(key, true)) 0 else 1,
                onSelect = { i -> setOrReset(key, i == 0, true) },
                modifier = Modifier.weight(1f),
            )
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        SubHead("The big word")

        // Colour presets.
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            T("Colours", 11f, W.zinc400, modifier = Modifier.width(88.dp).padding(top = 4.dp))
            // A missing presets array leaves the swatch row empty.
            val presets = u.optJSONArray("presets") ?: JSONArray()
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                for (i in 0 until presets.length()) {
                    val p = presets.getJSONObject(i)
                    val main = p.optString("main")
                    val shine = p.optString("shine")
                    // A swatch counts as active when both of its colours match the resolved ones,
                    // ignoring letter case.
                    val active = main.equals(r.optString("main"), true) && shine.equals(r.optString("shine"), true)
                    // Fills main, shine, main along a diagonal from (0,60) to (60,30) in pixels.
                    // Tapping the saffron preset deletes both colour keys, while any other preset
                    // writes both, as two separate edits.
                    Box(
                        modifier = Modifier
                            .size(28.dp)
                            .clip(R6)
                            .background(
                                Brush.linearGradient(
                                    0.12f to hexColor(main), 0.5f to hexColor(shine), 0.88f to hexColor(main),
                                    start = Offset(0f, 60f), end = Offset(60f, 30f),
                                ),
                            )
                            .border(1.dp, if (active) W.white else W.white(0.12f), R6)
                            .press { if (p.optString("id") == "saffron") { patch("main", null); patch("shine", null) } else { patch("main", main); patch("shine", shine) } },
                    )
                }
            }
        }
        // Reset is offered only while the slot itself holds the key, not whenever the value
        // differs from a default.
        ColorField(
            "Main colour",
            r.optString("main"),
            resetting = "main".let { it in slotKesar },
            onReset = { patch("main", null) },
            onChange = { patch("main", it) },
        )
        ColorField(
            "Shine",
            r.optString("shine"),
            resetting = "shine".let { it in slotKesar },
            onReset = { patch("shine", null) },
            onChange = { patch("shine", it) },
        )
        Select("Gradient", "fill", FILL, "band")
        // Shine angle is offered only while the fill resolves to band.
        if (r.optString("fill") == "band") Select("Shine angle", "lean", LEAN, "alternate")
        Level("Outline", "rim", 0.0)
        // Shown only once the resolved rim is above zero. It displays the UI object's top-level
        // rim string but writes rimColor.
        if (r.optDouble("rim", 0.0) > 0) ColorField(
            "Outline colour",
            u.optString("rim"),
            resetting = "rimColor" in slotKesar,
            onReset = { patch("rimColor", null) },
            onChange = { patch("rimColor", it) },
        )
        // Case and the other Select rows show the resolved value even when the slot holds no key
        // for it.
        Select("Case", "keyCase", CASE, "auto")

        SubHead("Small words", Modifier.padding(top = 4.dp))
        Level("Size", "smallScale", 1.0)
        Toggle("Bounce", "bounce", "Every second small word sits a little lower")
        Toggle("Tilt", "tilt", "The small words lean slightly, as if set by hand")

        SubHead("When a caption says no", Modifier.padding(top = 4.dp))
        Toggle("Red", "warn", "The big word and the 'not' turn red")
        // The red colours and the no-sign toggle show only while warn resolves true or is absent.
        if (r.optBoolean("warn", true)) {
            ColorField(
                "Red main",
                r.optString("warnMain"),
                resetting = "warnMain" in slotKesar,
                onReset = { patch("warnMain", null) },
                onChange = { patch("warnMain", it) },
            )
            ColorField(
                "Red shine",
                r.optString("warnShine"),
                resetting = "warnShine" in slotKesar,
                onReset = { patch("warnShine", null) },
                onChange = { patch("warnShine", it) },
            )
            Toggle("No sign", "noSign", "The round no sign on the big word")
        }

        SubHead("Icons", Modifier.padding(top = 4.dp))
        Select("Icons", "icons", ICONS, "auto")
        Select("Style", "iconStyle", ICON_STYLE, "glow")
        // With no icon colour resolved, the field shows the shine colour instead.
        ColorField(
            "Colour",
            r.optString("iconColor").ifEmpty { r.optString("shine") },
            resetting = "iconColor" in slotKesar,
            onReset = { patch("iconColor", null) },
            onChange = { patch("iconColor", it) },
        )
        Level("Size", "iconScale", 1.0)

        SubHead("Layouts", Modifier.padding(top = 4.dp))
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            T("Allowed", 11f, W.zinc400, modifier = Modifier.width(88.dp).padding(top = 4.dp))
            // An absent or empty arrangements list means every layout is allowed, so all chips
            // show on.
            val arrangements = r.optJSONArray("arrangements")?.let { arr ->
                (0 until arr.length()).map { arr.getString(it) }
            }.orEmpty()
            FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                for ((key, label) in ARR) {
                    val on = arrangements.isEmpty() || key in arrangements
                    Box(
                        modifier = Modifier
                            .surface(if (on) W.white(0.12f) else W.white(0.0f), W.white(if (on) 0.18f else 0.07f), R6)
                            .press {
                                // An empty list expands to all four before toggling. Tapping duo
                                // then gives tiers, step and icon, which is stored as a JSON array
                                // string, and tapping duo again restores all four.
                                val next = (if (arrangements.isEmpty()) ARR.map { it.first } else arrangements)
                                    .let { if (key in it) it - key else it + key }
                                // Storing all four or none both delete the key. So unticking the
                                // last remaining layout turns every layout back on.
                                patch("arrangements", if (next.size == ARR.size || next.isEmpty()) null else JSONArray(next).toString())
                            }
                            .padding(horizontal = 8.dp, vertical = 2.dp),
                    ) { T(label, 10.5f, if (on) W.white else W.zinc500, Wt.semibold) }
                }
            }
        }
        // The single-layout picker puts auto in front of the four layouts, so index 0 means each
        // caption chooses.
        Select("Layout", "arrangement", listOf("auto" to "Each caption picks") + ARR, "auto")

        SubHead("Motion", Modifier.padding(top = 4.dp))
        Select("Words arrive", "motion", MOTION, "pop")
        Level("Speed", "pace", 1.0)
        Toggle("Idle motion", "idle", "The big word keeps growing slowly and the icons sway once landed")

        SubHead("Finish", Modifier.padding(top = 4.dp))
        // Like the other Level rows, these read their choices from the UI object's steps and
        // vanish when it has none for the key.
        Level("3D depth", "depth", 1.0)
        Level("Drop shadow", "shadow", 1.0)
        Column {
            // Default on: only an explicit "false" in the slot turns it off.
            ToggleRow(
                label = "AI direction",
                on = slotKesar["gemini"] != "false",
                onChange = { on -> patch("gemini", if (on) null else false) },
            )
            T(
                "Gemini picks each caption's big word, red, icon and layout",
                9.5f,
                W.zinc600,
                leading = 1.375f,
            )
        }
        T(
            "These settings are shared with the Kesar caption template. The key words' colour above sets the big word's colours unless you set them here.",
            9.5f,
            W.zinc600,
            leading = 1.375f,
        )
    }
}
