package com.rentaro.app.ui.editor.inspect

/** Keyframe-nav + (optionally) curve-handle state for one animatable scalar field. */
class KfState(
    val has: Boolean,
    val onKey: Boolean,
    /** value is derived by interpolation between bounding keyframes (dim badge). */
    val inside: Boolean,
    val prev: (() -> Unit)?,
    val next: (() -> Unit)?,
    val toggle: () -> Unit,
    /** Curve handles for this field (null = no curve UI here). */
    val curve: ((easeNear: String, easeFar: String, enterSide: Float) -> CurveTarget)? = null,
    /** raw value of the field (null = none). */
    val raw: Float? = null,
)
