package com.rentaro.render.captions.looks.kit

import com.rentaro.render.captions.looks.contract.FrameInfo
import com.rentaro.render.captions.looks.contract.LookFrame
import com.rentaro.render.captions.looks.contract.MaskGrid
import com.rentaro.render.captions.looks.contract.NBox
import com.rentaro.render.captions.looks.dom.Node
import com.rentaro.render.captions.looks.dom.css
import com.rentaro.render.captions.looks.dom.h
import com.rentaro.render.captions.looks.dom.plus
import kotlin.math.sign

/**
 * Caption layering + placement primitives.
 */

/** Tuck safety: a word may hide behind the subject only if at most this
 *  fraction of its box is covered. */
const val MAX_HIDDEN: Double = 0.4

/**
 * A full-bleed absolutely-positioned frame box; children are placed in
 * frame pixels under it.
 */
fun FrameLayer(
    width: Double,
    height: Double,
    children: Any? = null,
    style: Map<String, Any?>? = null,
): Node = h(
    "div",
    css(
        "position" to "absolute",
        "left" to 0.0,
        "top" to 0.0,
        "width" to width,
        "height" to height,
        "overflow" to "hidden",
        "pointerEvents" to "none",
    ) + style,
    children,
)

/** Build the two caption layers (behind / front) from placed items, ordered by
 *  ascending z so later children paint on top; each item is wrapped in a
 *  `display: contents` div. An empty side yields no layer. */
fun twoLayers(items: List<Placed>, width: Double, height: Double, layerStyle: Map<String, Any?>? = null): LookFrame {
    // Ascending z with a null z counted as 0; sortedWith is stable, so items with equal z keep
    // their input order and later ones paint on top.
    fun bucket(side: String): List<Placed> = items
        .filter { it.side == side }
        .sortedWith { a, b -> ((a.z ?: 0.0) - (b.z ?: 0.0)).sign.toInt() }
    // Each item gets its own display: contents wrapper, so the wrapper adds no box and the item
    // lays out as if it were a direct child of the layer.
    fun render(list: List<Placed>): Node = FrameLayer(
        width,
        height,
        list.map { p -> h("div", css("display" to "contents"), p.node) },
        layerStyle,
    )
    // Only the sides "behind" and "front" are read, so items with any other side are dropped.
    val behind = bucket("behind")
    val front = bucket("front")
    return LookFrame(
        behind = if (behind.isNotEmpty()) render(behind) else null,
        front = if (front.isNotEmpty()) render(front) else null,
    )
}

/** Convenience over a FrameInfo. */
fun twoLayers(items: List<Placed>, frame: FrameInfo, layerStyle: Map<String, Any?>? = null): LookFrame =
    twoLayers(items, frame.width, frame.height, layerStyle)

/** Measure a cutout coverage and check it against the tuck safety cap. */
fun tuckCheck(box: NBox, grid: MaskGrid?, max: Double = MAX_HIDDEN): TuckCheck {
    val hidden = coverOf(box, grid)
    // The cap is inclusive: a coverage exactly equal to max still passes.
    return TuckCheck(hidden, hidden <= max)
}

/** Solve a word into a hide/read band against a subject: nudge the box in
 *  growing steps up to `reach` until it may hide behind, else keep it in front. */
fun tuckReadable(
    box: NBox,
    grid: MaskGrid?,
    max: Double? = null,
    reach: Double? = null,
    steps: Int? = null,
): TuckReadableResult {
    val cap = max ?: MAX_HIDDEN
    val r = reach ?: 0.12
    val n = steps ?: 6
    val first = coverOf(box, grid)
    // Already within the cap, so the box hides behind unmoved.
    if (first <= cap) return TuckReadableResult(box, "behind", first)

    for (i in 1..n) {
        // The step grows linearly to reach; with the defaults (0.12 over 6 steps), d is 0.02,
        // 0.04, … 0.12. With steps of 0 or less, no moves are tried.
        val d = (i * r) / n
        // Tried in order up, left, right, up-left, up-right. The box never moves down, since
        // negative y is toward the top.
        val off = listOf(0.0 to -d, -d to 0.0, d to 0.0, -d to -d, d to -d)
        for ((dx, dy) in off) {
            val moved = box.copy(x = box.x + dx, y = box.y + dy)
            // Candidates that would leave the unit frame are skipped, not clamped.
            if (!(moved.x < 0 || moved.y < 0 || moved.x + moved.w > 1 || moved.y + moved.h > 1)) {
                val hidden = coverOf(moved, grid)
                if (hidden <= cap) return TuckReadableResult(moved, "behind", hidden)
            }
        }
    }
    // No nudge fit, so the box stays unmoved in front and keeps its first coverage.
    return TuckReadableResult(box, "front", first)
}

/** Inline-style placement from a normalized box in frame pixels. */
fun boxStyle(b: NBox, width: Double, height: Double): Map<String, Any?> = css(
    "position" to "absolute",
    "left" to b.x * width,
    "top" to b.y * height,
    "width" to b.w * width,
    "height" to b.h * height,
)

/** Inline-style placement using a FrameInfo. */
fun boxStyle(b: NBox, frame: FrameInfo): Map<String, Any?> = boxStyle(b, frame.width, frame.height)
