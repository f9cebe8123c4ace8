/*
 * Renders the mask bitmap for the frame at fx.srcMs() by combining the committed strokes with any
 * stroke still being drawn, and returns null when the pack has no frame at that time.
 */
package com.rentaro.app.ui.editor.matte

import android.graphics.Bitmap

import com.rentaro.core.model.CutoutStroke
import com.rentaro.render.matte.FixedMask
import com.rentaro.render.matte.MaskPack

internal class FixCutoutBitmapJob(
    private val fx: MatteFixer,
    private val pack: MaskPack,
    private val live: List<Float>,
    private val keep: Boolean,
    private val strokes: List<CutoutStroke>,
) {
    fun run(): Bitmap? {
        val ms = fx.srcMs()
        val idx = pack.indexAt((ms * 1000).toLong())
        // A negative index means no frame matches, so nothing is rendered.
        if (idx < 0) return null
        // The stroke still being drawn is passed separately from the committed strokes.
        val liveStrokes = if (live.size >= 2) {
            // The live stroke's range brackets ms by 1.0 on each side so that it includes the
            // current time.
            listOf(CutoutStroke("live", if (keep) "keep" else "remove", ms - 1.0, ms + 1.0, live, fx.size))
        } else {
            emptyList()
        }
        return FixedMask(pack, strokes, liveStrokes).bitmap(idx)
    }
}
