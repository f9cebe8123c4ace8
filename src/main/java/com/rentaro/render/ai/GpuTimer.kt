package com.rentaro.render.ai

import android.opengl.GLES20
import android.opengl.GLES20.glFinish
import android.opengl.GLES20.glGetIntegerv
import android.opengl.GLES30.GL_QUERY_RESULT
import android.opengl.GLES30.glBeginQuery
import android.opengl.GLES30.glDeleteQueries
import android.opengl.GLES30.glEndQuery
import android.opengl.GLES30.glGenQueries
import android.opengl.GLES30.glGetQueryObjectuiv
import android.util.Log

/**
 * Opt-in per-stage GPU timing via GL timer queries, for `adb shell setprop log.tag.RentaroPerf
 * DEBUG`. When the GPU lacks GL_EXT_disjoint_timer_query the timer falls back to a coarse
 * frame-total measurement -- that fallback CALLS glFinish() to make the reading meaningful, and a
 * glFinish syncs the CPU to the GPU, which itself cuts throughput. So the fallback reading is a
 * noisy OVERESTIMATE of the free-run frame time, not the true cost.
 *
 * With timer queries each stage is bracketed by begin/end and the elapsed GPU ns are read back
 * when the stage's ring slot comes round again.
 */
internal class GpuTimer(private val label: String) {

    /**
     * Null means not probed yet; probing needs a current GL context, so it happens on the first
     * frame().
     */
    private var queries: Boolean? = null
    private fun hasTimers(): Boolean = queries ?: run {
        // Both strings are null without a context; orEmpty then yields false instead of throwing.
        val v = GLES20.glGetString(GLES20.GL_VERSION).orEmpty()
        val exts = GLES20.glGetString(GLES20.GL_EXTENSIONS).orEmpty()
        (v.startsWith("OpenGL ES 3") && exts.contains("GL_EXT_disjoint_timer_query")).also { queries = it }
    }

    private class Slot {
        val ids = HashMap<String, Int>()   // stage -> this slot's query id (reused each frame)
        val begun = ArrayList<String>()    // stages that had a query begun this frame (for collect)
    }
    // Each slot keeps its own query ids; a slot's results are read back just before it is reused.
    private val ring = Array(RING) { Slot() }
    private var cur = 0
    private val sums = LinkedHashMap<String, DoubleArray>()   // stage -> [sumMs, count]
    private val cpuSec = LinkedHashMap<String, Long>()         // stage -> sum of CPU dispatch ns
    private var cpuNs = 0L                                      // whole-frame CPU ns (timer-query path)
    private var frames = 0

    private fun add(name: String, ms: Double) {
        val s = sums.getOrPut(name) { DoubleArray(2) }
        s[0] += ms
        s[1] += 1.0
    }

    /** Run one frame's GPU work, measuring just its real GPU cost when timers are available. */
    fun frame(block: () -> Unit) {
        if (hasTimers()) {
            val t0 = System.nanoTime()
            block()
            cpuNs += System.nanoTime() - t0
            frames++
            cur = (cur + 1) % RING
            // The next slot last ran 4 frames ago; its results are read and the list cleared
            // before its ids are begun again.
            collect(ring[cur])                               // drain the slot we're about to reuse
        } else {
            // No timer queries: best-effort coarse frame total. glFinish fences the whole
            // pipeline so the frame measures full GPU cost, but a per-frame fence stalls the
            // CPU<->GPU overlap and runs above the free-run cost; it carries no per-stage
            // breakdown, and the report labels the line "(no timer queries ...)".
            glFinish()
            val f0 = System.nanoTime()
            block()
            glFinish()
            add("frame (glFinish)", (System.nanoTime() - f0) / 1e6)
            frames++
        }
    }

    /**
     * Bracket one stage. When GL timers are available the GPU bracket uses per-slot reusable query
     * IDs. CPU dispatch time is measured on BOTH paths with [System.nanoTime], so the report can
     * compare cpu= vs gpu= per stage. When timers are unavailable only the CPU section time + the
     * frame total are reported.
     */
    fun <T> section(name: String, block: () -> T): T {
        val c0 = System.nanoTime()
        return try {
            // Reads the cached flag without probing, so sections before the first frame() take the
            // untimed path.
            if (queries == true) {
                val slot = ring[cur]
                // One query id per stage name per slot, generated once and kept until release.
                val id = slot.ids.getOrPut(name) {
                    IntArray(1).also { glGenQueries(1, it, 0) }[0]
                }
                // Only one time-elapsed query may be active at a time, so sections must not nest.
                glBeginQuery(TIME_ELAPSED, id)
                try { block() } finally {
                    glEndQuery(TIME_ELAPSED)
                    // Recorded in finally so a throwing stage's ended query is still read back.
                    slot.begun.add(name)
                }
            } else block()
        } finally {
            // CPU time is added even when the block throws.
            cpuSec[name] = (cpuSec[name] ?: 0L) + (System.nanoTime() - c0)
        }
    }

    /** Read back the slot's begun queries into the sums (skipped when the GPU reports a disjoint
     *  event) and clear its begun list. */
    private fun collect(slot: Slot) {
        if (slot.begun.isEmpty()) return
        // A disjoint event makes every reading in the slot unreliable, so the whole slot is
        // dropped.
        val disjoint = IntArray(1).also { glGetIntegerv(GPU_DISJOINT, it, 0) }[0] != 0
        val r = IntArray(1)
        for (name in slot.begun) {
            val qid = slot.ids[name] ?: continue
            glGetQueryObjectuiv(qid, GL_QUERY_RESULT, r, 0)
            // Unsigned 32-bit ns: a raw -1 reads as 4294967295 ns ≈ 4294.97 ms.
            if (!disjoint) add(name, (r[0].toLong() and 0xFFFFFFFFL) / 1e6)
        }
        slot.begun.clear()
    }

    /** Flush, tear down, and emit the summary. Call from the GL-thread dispose so no queries leak. */
    fun release(size: String) {
        if (queries == true) {
            // Draining every slot waits on outstanding query results before the ids are deleted.
            for (slot in ring) {
                collect(slot)
                for (id in slot.ids.values) IntArray(1).also { it[0] = id }.let { glDeleteQueries(1, it, 0) }
                slot.ids.clear()
            }
        }
        // No frames means no line, which also avoids dividing by zero below.
        if (frames == 0) return
        // GPU stages are averaged over their own sample counts: 25 ms over 10 samples prints 2.50.
        val secs = sums.entries.joinToString(" ") { (n, s) -> "$n=${"%.2f".format(s[0] / s[1].coerceAtLeast(1.0))}" }
        val totalMs = sums.values.sumOf { it[0] / it[1].coerceAtLeast(1.0) }
        // CPU sections are averaged over all frames, not over the frames in which the stage ran.
        val cpuMsg = cpuSec.entries.joinToString(" ") { (n, ns) -> "$n=${"%.2f".format(ns / 1e6 / frames)}" }
        val line = if (queries == true) {
            // gpu = GPU cost from timer queries. cpu = time the code spent issuing GL calls.
            "$label $size gpu ms/frame: $secs total=${"%.2f".format(totalMs)} | " +
                "cpu ${"%.2f".format(cpuNs / frames / 1e6)} ms/frame ($cpuMsg) over $frames frames (timer queries)"
        } else {
            "$label $size ms/frame: $secs | cpu sections: $cpuMsg over $frames frames (no timer queries: glFinish around the frame, runs high)"
        }
        android.util.Log.d(TAG, line)
    }

    companion object {
        const val TAG = "RentaroPerf"
        // Level gate: log.tag.RentaroPerf=DEBUG or VERBOSE.
        fun wanted(): Boolean = Log.isLoggable(TAG, Log.DEBUG)
        private const val RING = 5
        private const val TIME_ELAPSED = 0x88BF     // GL_TIME_ELAPSED_EXT
        private const val GPU_DISJOINT = 0x8FBB     // GL_GPU_DISJOINT_EXT
    }
}
