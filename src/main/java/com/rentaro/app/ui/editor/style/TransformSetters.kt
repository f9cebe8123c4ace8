package com.rentaro.app.ui.editor.style

import androidx.compose.runtime.Composable

/**
 * Write caption position. Once the key holds a keyframe, the line's own box
 * override is cleared so the keyed value shows.
 */
internal fun setCapX(k: CaptionKeys, bind: StyleBind, v: Float) {
    k.change("cap_x", v) { nv -> bind.box { b -> b.copy(xPercent = nv) } }
    if (k.has("cap_x")) {
        bind.clearOwnAfterKey { it.copy(box = null) }
    }
}

internal fun setCapY(k: CaptionKeys, bind: StyleBind, v: Float) {
    k.change("cap_y", v) { nv -> bind.box { b -> b.copy(yPercent = nv) } }
    if (k.has("cap_y")) {
        bind.clearOwnAfterKey { it.copy(box = null) }
    }
}

/** Toggles the keyframes of both position coordinates together. */
internal fun toggleCapPosition(k: CaptionKeys, x: Float, y: Float) =
    k.toggle(listOf("cap_x" to x, "cap_y" to y))

internal fun setCapWidth(k: CaptionKeys, bind: StyleBind, v: Float) {
    // Width is clamped to 20..100 before it reaches both the keyframe and the box, so 150 is
    // stored as 100.
    k.change("cap_w", v.coerceIn(20f, 100f)) { nv ->
        bind.box { b -> b.copy(widthPercent = nv) }
    }
    if (k.has("cap_w")) {
        bind.clearOwnAfterKey { it.copy(box = null) }
    }
}

/**
 * A rotation of 0 is stored as null, leaving no override for the default.
 */
internal fun setCapRotation(k: CaptionKeys, bind: StyleBind, v: Float) =
    k.change("cap_rot", v) { nv -> bind.text("rot") { t -> t.copy(rotate = nv.takeIf { r -> r != 0f }) } }

/**
 * A scale of 1 is stored as null, the same as no override.
 */
internal fun setCapScaleX(k: CaptionKeys, bind: StyleBind, v: Float) =
    k.change("cap_sx", v) { nv -> bind.text("sx") { t -> t.copy(scaleX = nv.takeIf { s -> s != 1f }) } }

internal fun setCapScaleY(k: CaptionKeys, bind: StyleBind, v: Float) =
    k.change("cap_sy", v) { nv -> bind.text("sy") { t -> t.copy(scaleY = nv.takeIf { s -> s != 1f }) } }

/**
 * The index must lie within the list, or the lookup throws.
 */
internal fun selectFromList(bind: StyleBind, list: List<String?>, index: Int) =
    bind.text { it.copy(mirror = list[index]) }

// The keyframe stores 0..1; the text override keeps the percent value.
internal fun setCapOpacity(k: CaptionKeys, bind: StyleBind, v: Float) =
    k.change("cap_op", v / 100f) { setTextOpacity(bind, v, it) }

/**
 * Opacity is kept in percent and only below 100, so 100 clears the override. For example, 100
 * gives keyframe 1.0 and a null opacity, while 40 gives 0.4 and 40.
 */
private fun setTextOpacity(bind: StyleBind, v: Float, nv: Float) =
    bind.text("op") { it.copy(opacity = v.takeIf { o -> o < 100f }) }

/**
 * "normal" is stored as a null blend.
 */
internal fun clearNormalAt(bind: StyleBind, list: List<String>, index: Int) =
    bind.text { it.copy(blend = list[index].takeIf { cm -> cm != "normal" }) }

/**
 * Gradient section: the reset button clears the text colour and is enabled
 * only while that colour is a gradient.
 */
@Composable internal fun GradientSection(
    bind: StyleBind,
    open: Boolean,
    toggle: () -> Unit,
) {
    val color = bind.ov.color
    val on = color != null && color.isGradient   // gate/Reset enabled only with a real gradient
    Section("Gradient", open, toggle, trailing = { ResetBtn(on) { bind.text { it.copy(color = null) } } }) {
        GradientSectionContent(bind, on, color)
    }
}
