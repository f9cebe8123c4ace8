package com.rentaro.app.ui.editor.inspect

/** What the curve sheet edits: a time span, its easing and a setter for it. */
class CurveTarget(
    val prop: String?,
    val fromMs: Long,
    val toMs: Long,
    val ease: String?,
    val setEase: (String) -> Unit,
    // Optional amount being eased and its display unit.
    val amount: Float? = null,
    val unit: String? = null,
)
