package com.rentaro.render.captions.looksdata

/**
 * Vertical extents of a caption style's lines, in pixels; the optional extents default to
 * [desc] and [asc].
 */
class LineSet(
  /** The line's descent. */
  val desc: Float,
  /** The line's ascent. */
  val asc: Float,
  /** The row's descent. */
  val rowDesc: Float = desc,
  /** The row's ascent. */
  val rowAsc: Float = asc,
  /** The pop's descent. */
  val popDesc: Float = desc,
  /** The pop's ascent. */
  val popAsc: Float = asc,
  /** The big-word foot. */
  val bigFoot: Float = desc,
  /** The gap between lines. */
  val gap: Float = 0f,
  /** The line's downward shift. */
  val nudge: Float = 0f,
  val all: Boolean = true,
)
