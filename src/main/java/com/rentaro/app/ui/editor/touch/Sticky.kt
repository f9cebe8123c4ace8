package com.rentaro.app.ui.editor.touch

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.rentaro.app.ui.design.Lucide
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.press
import kotlinx.coroutines.launch

// Sticky header primitives for the editor's pinned toolbars. The header is kept
// INSIDE the scrolling content (it scrolls past with everything else), but once
// it would leave the viewport it is pulled back and pinned via a graphicsLayer
// translationY = (scroll - itsNaturalY).coerceAtLeast(0).
//
// OverflowArrows() adds horizontal overflow indicators: a thin column at each
// row edge that only renders while the row is scrolled away from that edge,
// with a soft gradient blend matching the caller's ground and tap-to-scroll.

internal val LocalSticky = staticCompositionLocalOf<StickyScroll?>{ null }
/**
 * Records the content's coordinates on every placement, so heads can measure against them.
 */
internal fun Modifier.stickyContent(s: StickyScroll): Modifier = this.onPlaced { s.content = it }
internal fun stickyContentOf(s: StickyScroll): Modifier = Modifier.stickyContent(s)

/** Pin the header INSIDE a scrolling content: stays put until it would scroll
 * past the top of the visible viewport, then it's held on-screen (the scroll
 * container provides StickyScroll via a CompositionLocal; this modifier reads
 * it). No-op outside such a container. */
@Composable
internal fun Modifier.stickyHead(
    ground: androidx.compose.ui.graphics.Color = W.styleSheet,
    side: androidx.compose.ui.unit.Dp = 16.dp, above: androidx.compose.ui.unit.Dp = 16.dp,
): Modifier {
    // Without a provider the modifier is returned unchanged.
    val ctx = LocalSticky.current ?: return this
    // Own position, measured RELATIVE to the content child (stable across scroll:
    // both sides shift equally, so this is the header's natural offset from the
    // content's top — the sticky threshold). Re-measured on placement only.
    val naturalY = remember { mutableFloatStateOf(0f) }
    return this
        .onPlaced { c ->
            // distance from the content child's top
            ctx.content?.takeIf { it.isAttached && c.isAttached }?.let {
                // Worked example: a head 300px below the content top, with scroll at 450, gets
                // translationY 150 and sits at the viewport top. At scroll 200 it gets 0 and stays
                // in place.
                naturalY.floatValue = it.localPositionOf(c, Offset.Zero).y
            }
        }
        // Paint ABOVE its siblings so a sticky head renders over the content
        // scrolling beneath it.
        .zIndex(10f)
        .graphicsLayer { translationY = (ctx.scroll.value - naturalY.floatValue).coerceAtLeast(0f) }
        .drawBehind {
            // The ground extends `side` past each horizontal edge and `above` over the top. This
            // masks content scrolling under the pinned head there. The bottom edge is not
            // extended.
            val a = side.toPx(); val t = above.toPx()
            drawRect(ground, topLeft = Offset(-a, -t), size = Size(size.width + 2 * a, size.height + t))
        }
}

/** Leading/trailing fade + chevron overflow indicators for a horizontally
 * scrolling control-row content area. Drop inside a BoxScope (align to the
 * row's own box). Shows only the edge that's actually overflowing, asking the
 * ScrollState directly via derivedStateOf. */
@Composable
internal fun BoxScope.OverflowArrows(
    scroll: ScrollState,
    ground: androidx.compose.ui.graphics.Color = W.styleSheet,
) {
    val scope = rememberCoroutineScope()
    val showStart by remember(scroll) { derivedStateOf { scroll.value > 2 } }
    // maxValue stays Int.MAX_VALUE until the row is first measured, so the end arrow waits for a
    // real bound. The 2px margin keeps rounding near either edge from leaving an arrow shown.
    val showEnd by remember(scroll) { derivedStateOf { scroll.maxValue != Int.MAX_VALUE && scroll.value < scroll.maxValue - 2 } }
    // When neither edge overflows, nothing is composed.
    if (!showStart && !showEnd) return
    val fade = 28.dp
    Box(Modifier.matchParentSize().padding(bottom = 1.dp), contentAlignment = Alignment.TopStart) {
        if (showStart) {
            // The fade is opaque at the row edge and clear toward the middle. A tap scrolls 140px
            // toward that edge.
            Box(Modifier.align(Alignment.CenterStart).fillMaxHeight().width(fade)
                    .background(Brush.horizontalGradient(0f to ground, 0.5f to ground.copy(alpha = .9f), 1f to ground.copy(alpha = 0f)))
                    .press(pressScale = 1f) { scope.launch { scroll.animateScrollBy(-140f) } },
                contentAlignment = Alignment.CenterStart) { Lucide("ChevronLeft", 14.dp, W.zinc300) }
        }
        if (showEnd) {
            Box(Modifier.align(Alignment.CenterEnd).fillMaxHeight().width(fade)
                    .background(Brush.horizontalGradient(0f to ground.copy(alpha = 0f), 0.5f to ground.copy(alpha = .9f), 1f to ground))
                    .press(pressScale = 1f) { scope.launch { scroll.animateScrollBy(140f) } },
                contentAlignment = Alignment.CenterEnd) { Lucide("ChevronRight", 14.dp, W.zinc300) }
        }
    }
}

/** Brings this element into view whenever `key` changes while `on` is true
 * (e.g. a row's edit form expanding). Failures are ignored. */
@Composable
internal fun Modifier.intoViewWhen(on: Boolean, key: Any?): Modifier {
    // Remember and LaunchedEffect exist only while on is true, so switching on also runs the
    // effect once, not only a change of key.
    if (!on) return this
    val req = remember { BringIntoViewRequester() }
    // Any exception from bringIntoView is dropped.
    LaunchedEffect(key) { runCatching { req.bringIntoView() } }
    return this.bringIntoViewRequester(req)
}
