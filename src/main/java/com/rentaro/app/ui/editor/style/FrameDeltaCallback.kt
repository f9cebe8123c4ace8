package com.rentaro.app.ui.editor.style

import android.view.Choreographer
import kotlin.jvm.internal.Ref

/** Records the intervals between VSYNC frame callbacks, re-posting itself while [on] is set. */
internal class FrameDeltaCallback(
    private val last: Ref.LongRef, private val deltas: ArrayList<Long>, private val on: Ref.BooleanRef,
) : Choreographer.FrameCallback {
    override fun doFrame(t: Long) {
        // The first callback only sets the baseline, since zero means no frame has been seen yet.
        if (last.element != 0L) deltas += t - last.element
        last.element = t
        // Clearing on stops after the frame that sees it.
        if (on.element) Choreographer.getInstance().postFrameCallback(this)
    }
}
