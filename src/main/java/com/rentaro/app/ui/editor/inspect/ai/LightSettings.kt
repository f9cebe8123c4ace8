/*
 * Renders the inspector panel for one relight light: segmented choices for type and target, a
 * color swatch with a picker dialog and preset chips, and a slider for each numeric property.
 * Every edit goes through setLight, which receives a property name and a transform of the Light.
 * The only local state is whether the dialog is open. Sliders for keys in Relight.LIGHT_KF_KEYS
 * route values through the Keyer under a per-light key, while the rest write straight to the
 * light.
 */
package com.rentaro.app.ui.editor.inspect.ai

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.a
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.surface
import com.rentaro.app.ui.editor.inspect.Keyer
import com.rentaro.app.ui.editor.inspect.KfSlider
import com.rentaro.app.ui.editor.inspect.SegSm
import com.rentaro.app.ui.editor.style.ColorPickerDialog
import com.rentaro.core.ai.Relight
import com.rentaro.core.model.Light
import kotlin.math.roundToInt

/**
 * Preset colors for the chips below; the hex values are lowercase so they match light.color after
 * it is lowercased.
 */
private val TEMPS = listOf(
    "Red" to "#ff3b30",
    "Yellow" to "#ffcc00",
    "White" to "#ffffff",
    "Blue" to "#5ac8fa",
)


/**
 * setLight takes the name of the changed property and a transform from the current Light to the
 * edited copy; i identifies this light inside keyer keys.
 */
@Composable
internal fun LightSettings(light: Light, i: Int, keyer: Keyer, setLight: (String, (Light) -> Light) -> Unit) {
    // Remembered across recompositions and cleared on both dismiss and confirm.
    var pickerOpen by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Any type other than "directional" shows as Point; picking index 1 writes "directional",
        // anything else writes "point".
        SegSm(listOf("Point", "Directional"), if (light.type == "directional") 1 else 0) { k ->
            setLight("type") { it.copy(type = if (k == 1) "directional" else "point") }
        }
        val objVals = listOf("people", "background", "both")
        // indexOf yields -1 when obj is none of the three values, and that -1 is passed on as the
        // selected index.
        SegSm(listOf("People", "Background", "Both"), objVals.indexOf(light.obj)) { k ->
            setLight("object") { it.copy(obj = objVals[k]) }
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            T("Color", 11f, W.zinc400, modifier = Modifier.width(88.dp))
            Box(
                Modifier.size(32.dp, 24.dp)
                    .surface(hex(light.color), W.white(0.1f), RoundedCornerShape(4.dp))
                    .press { pickerOpen = true },
            )
        }
        if (pickerOpen) {
            val hex = light.color
            ColorPickerDialog(
                hex,
                { pickerOpen = false },
                { h ->
                    setLight("color") { it.copy(color = h) }
                    pickerOpen = false
                },
            )
        }
        // The 96.dp start padding equals the 88.dp label width plus the 8.dp row spacing, so the
        // chips line up under the swatch.
        FlowRow(
            modifier = Modifier.padding(start = 96.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // A chip is highlighted when the light's color equals its hex ignoring case; tapping
            // it writes the hex directly without opening the dialog.
            TEMPS.forEach { (label, h) ->
                val active = light.color.lowercase() == h
                val chip = Modifier.surface(
                    Color.Transparent,
                    if (active) W.amber400.a(0.6f) else W.white(0.08f),
                    RoundedCornerShape(4.dp),
                ).press { setLight("color") { it.copy(color = h) } }.padding(6.dp, 2.dp)
                Row(chip, horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(8.dp).clip(CircleShape).background(hex(h)))
                    T(label, 10f, if (active) W.amber100 else W.zinc400, maxLines = 1)
                }
            }
        }
        // Each pair is a display label and the property key used by prop, withProp, setLight and
        // the keyer key.
        listOf("Intensity" to "intensity", "Radius" to "radius", "Distance" to "distance",
            "Position X" to "x", "Position Y" to "y", "Highlights" to "highlights",
            "Moving speed" to "move", "Color changing" to "colorSpeed", "Blinking" to "blink",
        ).forEach { (label, k) ->
            val pct = (k == "x" || k == "y")
            // X and Y are shown as whole percents on a -50..150 range, so 0.375 becomes 38; the
            // other properties use their stored value on a 0..100 range.
            val base = light.prop(k).let { if (pct) (it * 100f).roundToInt().toFloat() else it }
            val animated = k in Relight.LIGHT_KF_KEYS
            // Per-light keyframe key; for example, light 2's radius gives "rl_2_radius".
            val key = "rl_${i}_$k"
            if (animated) {
                // Shows the keyer's value for this key, falling back to base, and passes keyframe
                // state only while keyer.inside is true.
                KfSlider(
                    label, keyer.value(key, base), if (pct) -50f else 0f, if (pct) 150f else 100f, 1f,
                    base, { it.roundToInt().toString() },
                    { v -> keyer.change(key, v) { setLight(k) { l2 -> l2.withProp(k, snapKey(k, v, pct)) } } },
                    kf = if (keyer.inside) keyer.state(key, base) else null,
                )
            } else {
                // Properties without keyframes write the slider value to the light directly.
                KfSlider(
                    label, base, if (pct) -50f else 0f, if (pct) 150f else 100f, 1f,
                    base, { it.roundToInt().toString() },
                    { v -> setLight(k) { l2 -> l2.withProp(k, v) } },
                    kf = null,
                )
            }
        }
    }
}


/**
 * For X and Y, rounds the percent and turns it back into a fraction, so 37.6 becomes 38 and then
 * 0.38; other keys pass through unchanged.
 */
private fun snapKey(k: String, v: Float, pct: Boolean) = if (k == "x" || k == "y") v.roundToInt() / 100f else v
