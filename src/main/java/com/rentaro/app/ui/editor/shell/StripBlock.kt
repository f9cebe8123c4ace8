package com.rentaro.app.ui.editor.shell

/**
 * One caption block of the timeline strip: output span [s]..[e], its [text] and [tag], the source
 * span [ss]..[se]; [tagBold] draws the tag bold, [lowConf] marks an unverified caption and [busy]
 * one being realigned.
 */
class StripBlock(
    val s: Long,
    val e: Long,
    val text: String,
    val tag: String?,
    val ss: Long,
    val se: Long,
    val tagBold: Boolean = false,
    val lowConf: Boolean = false,
    val busy: Boolean = false,
)

/** Screen x of output time [ms], with [scrollMs] drawn at [originX]. */
internal fun xAt(originX: Float, scrollMs: Long, pxPerMs: Float, ms: Long): Float = originX + (ms - scrollMs) * pxPerMs

/** [xAt] for a fractional output time. */
internal fun xd(originX: Float, scrollMs: Long, pxPerMs: Float, ms: Double): Float = originX + ((ms - scrollMs) * pxPerMs).toFloat()
