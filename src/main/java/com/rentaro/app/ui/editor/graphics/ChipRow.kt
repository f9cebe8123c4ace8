/*
 * Gathers chip descriptions from a caller lambda during composition, then lays them out in one
 * horizontally scrolling row. A single ScrollState drives both the row's position and whether a
 * gradient arrow overlay appears at each edge. Tapping an arrow launches an animated scroll of 120
 * pixels, clamped to the scroll range. The content lambda has to call the collector synchronously,
 * because the list is read as soon as content returns.
 */
package com.rentaro.app.ui.editor.graphics

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.design.Lucide
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.press
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * A horizontally scrolling row of chips with left and right scroll arrows.
 * [content] receives a collector; each call to it appends one chip in layout order.
 */
@Composable
internal fun ChipRow(
    active: String,
    small: Boolean = false,
    content: ((String, String, Int, Boolean, () -> Unit) -> Unit) -> Unit
) {
    val scroll = rememberScrollState()
    val scope = rememberCoroutineScope()
    // A fresh list is built on every recomposition, so the chips always match the latest run of
    // content. Each entry nests label with count and selected with click inside pairs.
    val entries = mutableListOf<Triple<String, Pair<String, Int>, Pair<Boolean, () -> Unit>>>()
    val collector: (String, String, Int, Boolean, () -> Unit) -> Unit = { id, label, count, selected, click ->
        entries.add(Triple(id, label to count, selected to click))
    }
    // This must run before the Row below, which only iterates what was added here. A collector
    // call made later, for example from a click callback, would not show up.
    content(collector)

    BoxWithConstraints(Modifier.fillMaxWidth().padding(bottom = 2.dp)) {
        Row(Modifier.fillMaxWidth().horizontalScroll(scroll).padding(horizontal = 0.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top) {
            // label unpacks to text and count, and sc unpacks to the selected flag and the click
            // handler.
            for ((_, label, sc) in entries) {
                Chip(label.first, label.second, sc.first, small, sc.second)
            }
        }
        val styleSheet = W.styleSheet
        // Edge arrows — only while there is overflow in that direction.
        if (scroll.value > 0) {
            // Reading scroll.value here recomposes the arrows as the row scrolls. The left
            // gradient fades from the opaque sheet color to transparent, so chips fade under the
            // arrow.
            Box(Modifier.align(Alignment.CenterStart).width(28.dp).height(if (small) 22.dp else 27.dp)
                    .background(Brush.horizontalGradient(listOf(styleSheet, styleSheet.copy(alpha = 0.9f), Color.Transparent)))
                    .press(pressScale = 1f, onClick = { scrollLeft(scope, scroll) }),
                contentAlignment = Alignment.Center) { Lucide("ChevronLeft", 14.dp, W.zinc300) }
        }
        // maxValue is 0 when every chip fits, so neither arrow shows in that case.
        if (scroll.value < scroll.maxValue) {
            Box(Modifier.align(Alignment.CenterEnd).width(28.dp).height(if (small) 22.dp else 27.dp)
                    .background(Brush.horizontalGradient(listOf(Color.Transparent, styleSheet.copy(alpha = 0.9f), styleSheet)))
                    .press(pressScale = 1f, onClick = { scrollRight(scope, scroll) }),
                contentAlignment = Alignment.Center) { Lucide("ChevronRight", 14.dp, W.zinc300) }
        }
    }
}

/** Scrolls the chip row one step toward its start. */
private fun scrollLeft(scope: CoroutineScope, scroll: ScrollState) {
    // For example, a value of 80 gives max(80 - 120, 0) = 0, so the target never goes below the
    // start.
    scope.launch { scroll.animateScrollTo((scroll.value - 120).coerceAtLeast(0)) }
}

/** Scrolls the chip row one step toward its end. */
private fun scrollRight(scope: CoroutineScope, scroll: ScrollState) {
    // For example, a value of 300 with maxValue 350 gives min(420, 350) = 350.
    scope.launch { scroll.animateScrollTo((scroll.value + 120).coerceAtMost(scroll.maxValue)) }
}
