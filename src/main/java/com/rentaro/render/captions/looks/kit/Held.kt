package com.rentaro.render.captions.looks.kit

import com.rentaro.render.captions.looks.contract.FrameInfo
import com.rentaro.render.captions.looks.dom.Node
import com.rentaro.render.captions.looks.dom.NO_CSS
import com.rentaro.render.captions.looks.dom.h
import com.rentaro.render.captions.looks.dom.plus

/**
 * Wraps [children] in a `div` styled by [heldStyles] (combined with the
 * caller's [style]); when a stage style is returned, the children go into a
 * nested stage `div`. The element is marked `data-held` when [view] has a
 * transform.
 */
fun Held(
    view: StageView?,
    `as`: String = "frame",
    frame: StageFrame,
    box: PxBox? = null,
    lite: Boolean? = null,
    style: Map<String, Any>? = null,
    attrs: Map<String, Any>? = null,
    children: Any? = null
): Node {
    val (topStyle, stageStyle) = heldStyles(view, `as`, frame, lite, box)
    val anim = buildMap {
        if (attrs != null) putAll(attrs)
        // Caller attrs are copied first, so this overrides any caller data-held. Without a
        // transform, a caller's data-held is removed.
        if (!view?.transform.isNullOrEmpty()) put("data-held", "") else remove("data-held")
    }
    // With a stage style, the children sit one div deeper, inside the stage div.
    return h("div", plus(style ?: NO_CSS, topStyle), stageStyle?.let { arrayOf<Any?>(h("div", it, arrayOf(children))) } ?: arrayOf(children), attrs = anim)
}

/**
 * Builds the StageFrame from the FrameInfo width and height only.
 */
fun Held(
    view: StageView?,
    `as`: String = "frame",
    frame: FrameInfo,
    box: PxBox? = null,
    lite: Boolean? = null,
    style: Map<String, Any>? = null,
    attrs: Map<String, Any>? = null,
    children: Any? = null
): Node = Held(view, `as`, StageFrame(frame.width, frame.height), box, lite, style, attrs, children)

fun Held(props: HeldProps): Node = with(props) { Held(view, `as`, frame, box, lite, style, attrs, children) }
