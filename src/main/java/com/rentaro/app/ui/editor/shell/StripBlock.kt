package com.rentaro.app.ui.editor.shell

/**
 * One rendered block of the timeline strip, placed from [s] to [e].
 * [ss]/[se] are the block's source range.
 */
internal data class B(
    val s: Long,
    val e: Long,
    val text: String,
    val tag: String?,
    val ss: Long,
    val se: Long,
    val tagBold: Boolean = true,
    val lowConf: Boolean = false,
    val busy: Boolean = false
)
