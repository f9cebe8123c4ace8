package com.rentaro.app.ui.editor.shell

import android.graphics.Canvas
import android.graphics.RenderNode
import android.os.Build
import android.util.Log

import kotlin.math.abs

/** Records the timeline body once into a RenderNode three widths wide and replays it,
 *  shifted by the playhead movement, until it has to be re-recorded. */
internal class TimelineBodyCache {
    private var key: Any? = null
    private var node: RenderNode? = null
    private var recPos = 0L
    private var recPxms = 0f
    private var recW = 0f
    private val perf = Log.isLoggable("RentaroPerf", Log.DEBUG)

    // Records once at position-time `pos`, replayed until content/zoom/width/edge demands refresh.
    fun draw(
        canvas: Canvas,
        key: Any,
        pos: Long,
        pxms: Float,
        w: Float,
        h: Float,
        record: (Canvas, Long, Float, Float) -> Unit,
    ) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return   // RenderNode needs API 29
        val n = node ?: RenderNode("timeline-body").also { node = it }
        // Pixels the playhead has moved since recording; for example, 200 ms later at 0.5 px/ms
        // gives 100.
        val shift = (pos - recPos) * pxms
        // Re-record when the content, zoom or width changed, or the replay would run past the recorded edge.
        if (key != this.key || pxms != recPxms || w != recW || abs(shift) > 0.75f * w || !n.hasDisplayList()) {
            if (perf) {
                val why = if (key != this.key) {
                    // Indices of list entries that changed since the last record.
                    val changed = (key as? List<*>)?.let { now ->
                        (this.key as? List<*>)?.let { was ->
                            now.indices.filter { now[it] != was.getOrNull(it) }.joinToString(",")
                        }
                    }
                    "key:$changed"
                } else if (pxms != recPxms) {
                    "zoom"
                } else if (w != recW) {
                    "width"
                } else {
                    "edge"
                }
                Log.d("RentaroPerf", "tl_record $why")
            }
            // Recorded three widths wide with the position `pos` at the middle (1.5 widths).
            val span = 3f * w
            // Keeps the node at least 1×1 when w or h is zero or negative.
            val recordW = span.toInt().coerceAtLeast(1)
            val recordH = h.toInt()
            n.setPosition(0, 0, recordW, recordH.coerceAtLeast(1))
            val recordCanvas = n.beginRecording(recordW, recordH.coerceAtLeast(1))
            try {
                record(recordCanvas, pos, 1.5f * w, span)
            } finally {
                // In finally, so a throwing record still closes the recording.
                n.endRecording()
            }
            // Reached only when record returned, so after a failure the next call records again.
            this.key = key
            recPos = pos
            recPxms = pxms
            recW = w
        }
        canvas.save()
        // View x=0 lands on recorded x = w + shift, so the 0.75w limit keeps a quarter width of
        // margin; w=1000, shift=300 shows 1300..2300 of 0..3000.
        canvas.translate(-w + (recPos - pos) * pxms, 0f)
        canvas.drawRenderNode(n)
        canvas.restore()
    }
}
