package com.rentaro.render.captions.engine

import android.graphics.RectF

/** A laid-out, shaped row — cached by its content key, not by time. While the
* content is unchanged, the engine re-draws the SAME runs at the SAME positions
* with a fresh pose — no re-shaping, no re-measuring. */
class RowFrame(
    val runs: List<Run>, val x: FloatArray, val baseline: FloatArray,
    val boxes: List<RectF>, val outer: RectF,
)
