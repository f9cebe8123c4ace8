/*
 * Lets the user pick a makeup category and applies item or intensity changes to whichever category
 * is selected. The chips and the two apply functions share one MutableState holding the selected
 * category id. Each apply function builds an updated Makeup with MakeupData.withPick for that
 * category and passes it to setMk together with a key string built from the category.
 */
package com.rentaro.app.ui.editor.inspect.ai

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.rentaro.app.ai.VideoAi
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.pill
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.surface
import com.rentaro.core.ai.MakeupData
import com.rentaro.core.model.Beauty
import com.rentaro.core.model.MainClip
import com.rentaro.core.model.Makeup
import com.rentaro.core.model.MakeupPick
import kotlin.math.roundToInt

// One chip per makeup category; a dot marks categories that already have a pick.
@Composable
internal fun FlowRowScope.MakeupCategoryChips(makeup: Makeup, selectedCategory: MutableState<String>) {
    MakeupData.CATEGORIES.forEach { cat ->
        val active = selectedCategory.value == cat.id
        // The dot shows whenever MakeupData.pickedIn returns any non-null pick for this category,
        // whether or not the chip is selected.
        val hasPick = MakeupData.pickedIn(makeup, cat.id) != null
        // Tapping the chip writes its id into the shared state, so on the next composition that
        // chip gets the brighter fill and border.
        Row(
            Modifier
                .surface(
                    bg = if (active) W.white(0.1f) else Color.Transparent,
                    border = W.white(if (active) 0.25f else 0.08f),
                    shape = pill,
                )
                .press(shape = pill) { selectedCategory.value = cat.id }
                .padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            T(
                text = cat.label,
                size = 11f,
                color = if (active) W.white else W.zinc400,
                maxLines = 1,
            )
            if (hasPick) {
                Box(Modifier.padding(start = 4.dp).size(6.dp).clip(CircleShape).background(W.amber400))
            }
        }
    }
}

internal fun applyMakeupItem(item: MakeupData.Item?, makeup: Makeup, sel: MutableState<String>, perFace: Boolean, beauty: Beauty, face: Int?, ai: VideoAi, cur: MainClip) {
    // A null item passes a null pick id, which produces a key ending in "-none"; for example,
    // category "lips" gives "mk-lips-none".
    if (item == null) setMk(perFace, beauty, face, ai, cur, MakeupData.withPick(makeup, sel.value, null), "mk-${sel.value}-none")
    else setMk(perFace, beauty, face, ai, cur, MakeupData.withPick(makeup, sel.value, item.id), "mk-${sel.value}-${item.id}")
}

internal fun applyMakeupIntensity(makeup: Makeup, activePick: MakeupPick, sel: MutableState<String>, perFace: Boolean, beauty: Beauty, face: Int?, ai: VideoAi, cur: MainClip, v: Float) {
    // The slider value is rounded to a whole number before it is stored, so 37.6 becomes 38.0.
    setMk(perFace, beauty, face, ai, cur, MakeupData.withPick(makeup, sel.value, activePick.id, v.roundToInt().toFloat()), "mk-${sel.value}-v")
}

// Keeps only the body settings (and the body "off" flag); everything else is cleared.
private fun clearBodyBeauty(ai: VideoAi, cur: MainClip, beauty: Beauty) {
    // An empty body map passes null instead of a Beauty. Otherwise mode is kept as well, and "off"
    // is cut down to the body entry: {body=true, face=true} becomes {body=true}.
    ai.setBeauty(cur, null, if (beauty.body.isEmpty()) null else {
        Beauty(
            mode = beauty.mode,
            body = beauty.body,
            off = if (beauty.off["body"] == true) mapOf("body" to true) else emptyMap(),
        )
    })
}
