/*
 * Renders the retouch panel's controls: four section chips, one slider per retouch item, and an
 * on/off switch for the skin section. The chips and the switch read and write shared map states
 * keyed by section name ("skin", "face", "features", "makeup"). Slider edits go through setItem
 * with the edited item, the target and the clip. Both slider kinds round values to whole numbers,
 * so 42.6 is stored as 43f.
 */
package com.rentaro.app.ui.editor.inspect.ai

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.rentaro.app.ai.VideoAi
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.r6
import com.rentaro.app.ui.design.surface
import com.rentaro.app.ui.editor.inspect.KfSlider
import com.rentaro.app.ui.editor.inspect.Keyer
import com.rentaro.app.ui.editor.inspect.MiniSwitch
import com.rentaro.app.ui.editor.style.SliderRow
import com.rentaro.core.ai.Retouch
import com.rentaro.core.model.Beauty
import com.rentaro.core.model.MainClip
import kotlinx.coroutines.CoroutineScope
import kotlin.math.roundToInt

// Section chips, one slider row per retouch item, and the skin switch of the retouch panel.
// The helpers they call (shownOn, jumpTo, setItem, value and toggle) stand in RetouchActions.kt.
@Composable
private fun SectionsContent(
    makeupEnabled: Boolean,
    expanded: MutableState<Map<String, Boolean>>,
    scope: CoroutineScope,
    requesters: Map<String, BringIntoViewRequester>,
    beauty: Beauty,
    other: Beauty,
    groups: Map<String, List<String>>,
    visible: MutableState<Map<String, Boolean>>,
    flowScope: FlowRowScope,
) {
    // The key is what shownOn and jumpTo receive, and the label is only shown. The makeup chip's
    // dot follows makeupEnabled, while the other three chips ask shownOn about their own key.
    listOf("skin" to "Skin", "face" to "Face", "features" to "Features", "makeup" to "Makeup")
        .forEach { (key, label) ->
            val active = if (key == "makeup") makeupEnabled else shownOn(beauty, other, groups, visible, key)
            // Tapping a chip passes its key to jumpTo, together with the coroutine scope, the
            // expanded map and the bring-into-view requesters.
            Row(
                Modifier.defaultMinSize(minHeight = 32.dp)
                    .surface(W.white(0.04f), W.white(0.08f), r6)
                    .press(shape = r6) { jumpTo(scope, expanded, requesters, key) }
                    .padding(horizontal = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The 6dp amber dot appears only for an active section. An inactive chip shows
                // just its label.
                if (active) Box(Modifier.size(6.dp).clip(CircleShape).background(W.amber400))
                T(label, 11f, W.zinc300, maxLines = 1)
            }
        }
}
/**
 * Reads the item's current value with value(beauty, target, item.key) and picks a plain or a
 * keyframable slider, sharing the item's range, default and step of 1.
 */
@Composable
internal fun retouchRow(
    beauty: Beauty, k: Keyer, target: Int?, ai: VideoAi, clip: MainClip,
    item: Retouch.Item,
) {
    val current = value(beauty, target, item.key)

    // A plain slider is used only in "single" mode for items that are not global. Any global item,
    // or any other mode, goes to the keyframable branch.
    if (beauty.mode == "single" && !item.global) {
        SliderRow(
            label = item.label, value = current, min = item.min, max = item.max,
            step = 1f, default = item.def,
            format = { it.roundToInt().toString() },
            onChange = { setItem(beauty, target, ai, clip, item, it.roundToInt().toFloat()) }
        )
    } else {
        // The keyframe track name is the item key with a "bt_" prefix.
        val kt = "bt_${item.key}"
        // The shown value comes from the Keyer for track kt, with current also passed. Edits go
        // through k.change, whose callback stores the rounded value. Keyframe state is given only
        // while k.inside is true, otherwise null.
        KfSlider(
            label = item.label,
            value = k.value(kt, current), min = item.min, max = item.max, step = 1f,
            default = item.def,
            format = { it.roundToInt().toString() },
            onChange = { v -> k.change(kt, v) { f -> setItem(beauty, target, ai, clip, item, f.roundToInt().toFloat()) } },
            kf = if (k.inside) k.state(kt, current) else null,
        )
    }
}


/**
 * The switch is on when shownOn reports the "skin" section. Toggling passes the same maps to
 * toggle, along with ai, clip and the open-state map.
 */
@Composable
private fun SkinSwitch(
    stored: Beauty,
    sections: Map<String, List<String>>,
    beauty: Beauty,
    revealed: MutableState<Map<String, Boolean>>,
    ai: VideoAi,
    clip: MainClip,
    open: MutableState<Map<String, Boolean>>,
) {
    MiniSwitch(
        on = shownOn(beauty, stored, sections, revealed, "skin"),
        onChange = { toggle(beauty, stored, sections, revealed, ai, clip, open, "skin") }
    )
}
