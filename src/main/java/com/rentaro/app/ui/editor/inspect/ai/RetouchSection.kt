/*
 * Renders a makeup panel: chips that set the selection key held in state, a three-column grid of
 * the items for that key with a leading empty choice, and an intensity slider shown only while
 * something is picked. The state string drives both which items MakeupData lists and which pick it
 * reports for the current makeup. Cell taps and slider moves hand the clip, face, per-face flag
 * and beauty settings on to applyMakeupItem and applyMakeupIntensity.
 */
package com.rentaro.app.ui.editor.inspect.ai

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.rentaro.app.ai.VideoAi
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.a
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.r6
import com.rentaro.app.ui.design.surface
import com.rentaro.app.ui.editor.style.SliderRow
import com.rentaro.core.ai.MakeupData
import com.rentaro.core.model.Beauty
import com.rentaro.core.model.MainClip
import com.rentaro.core.model.Makeup
import kotlin.math.roundToInt

// Open-section content: the makeup flow row, the makeup item grid with its "None" cell and the
// intensity slider for the current pick.
@Composable
internal fun ColumnScope.RetouchSection(
    masterOn: Boolean,
    masterDim: Boolean,
    makeup: Makeup,
    perFace: Boolean,
    beauty: Beauty,
    face: Int?,
    ai: VideoAi,
    clip: MainClip,
    state: MutableState<String>,
) {
    // The panel fades to 60% opacity only when masterOn is false and masterDim is true; alpha
    // alone does not block input, so the controls stay tappable.
    Column(
        modifier = Modifier.alpha(if (!masterOn && masterDim) 0.6f else 1f),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // The chips share the same state, so picking one changes state.value and recomposes
            // the grid below with that key's items.
            MakeupCategoryChips(makeup, state)
        }

        // Single-pick grid of the makeup items for the current selection.
        val pick = MakeupData.pickedIn(makeup, state.value)
        val items = MakeupData.items(state.value)
        // "None" is the leading cell of the grid, styled like the makeup items.
        val cells: List<MakeupData.Item?> = listOf(null) + items
        Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
          // chunked(3) splits the cells into rows of up to three; for example, None plus four
          // items gives rows of three and two, and the second row gets one padding box.
          cells.chunked(3).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
              row.forEach { item ->
                val active = if (item == null) pick == null else pick?.id == item.id
                // The triple is background, border and text color. An active None cell keeps the
                // neutral fill and only tints its border and text, while an active item also gets
                // an amber fill.
                val (bg, br, tc) = if (item == null) {
                    if (active) Triple(W.white(0.04f), W.amber400.a(0.6f), W.amber200)
                    else Triple(W.white(0.04f), W.white(0.08f), W.zinc400)
                } else if (active) Triple(W.amber400.a(0.10f), W.amber400, W.amber100)
                else Triple(W.white(0.04f), W.white(0.08f), W.zinc300)
                // Weight 1 on every cell and on the padding boxes keeps the three columns equal
                // width even on a short last row. A tap passes the item, or null for None, to
                // applyMakeupItem.
                Row(
                  modifier = Modifier.weight(1f).height(36.dp).surface(bg, br, r6).press(shape = r6) { applyMakeupItem(item, makeup, state, perFace, beauty, face, ai, clip) }.padding(horizontal = 6.dp),
                  horizontalArrangement = if (item == null) Arrangement.Center else Arrangement.spacedBy(6.dp),
                  verticalAlignment = Alignment.CenterVertically,
                ) {
                  if (item == null) {
                    T("None", 10.5f, tc, maxLines = 1)
                  } else {
                    // The ringed color dot appears only for items that carry a color string, which
                    // Android's Color.parseColor turns into a Compose Color.
                    item.color?.let { Box(modifier = Modifier.size(12.dp).clip(CircleShape).background(androidx.compose.ui.graphics.Color(android.graphics.Color.parseColor(it))).surface(androidx.compose.ui.graphics.Color.Transparent, W.white(0.2f), CircleShape)) }
                    T(item.name, 10.5f, tc, leading = 1.25f, maxLines = 2)
                  }
                }
              }
              // pad partial rows to 3 cols
              repeat(3 - row.size) { androidx.compose.foundation.layout.Box(modifier = Modifier.weight(1f)) }
            }
          }
        }
        // The slider reads pick.v on a 0 to 100 scale in steps of 1.
        if (pick != null) {
            // The reset default comes from the listed item whose id matches the pick; if none
            // matches, the default is 80.
            val def = items.find { it.id == pick.id }?.def?.toFloat() ?: 80f
            // The label shows the rounded value, so 72.6 reads "73". Each change goes to
            // applyMakeupIntensity with the same context as a cell tap.
            SliderRow("Intensity", pick.v, 0f, 100f, 1f, def, { it.roundToInt().toString() }) { v -> applyMakeupIntensity(makeup, pick, state, perFace, beauty, face, ai, clip, v) }
        }
    }
}
