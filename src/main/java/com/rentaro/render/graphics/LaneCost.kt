/*
 * Benchmarks the graphic pipeline by running each template in each mode on the engine's first lane
 * over several rounds, and keeps the fastest round for each mode and template. Modes are switched
 * through the global GraphicsSpeed flags, which are set before each submit and restored in
 * finally. Every round builds a fresh GraphicRenderer. Each frame's cost comes from differences in
 * the thread CPU clock and in the renderer's running counters, and the results are formatted as a
 * text table.
 */
package com.rentaro.render.graphics

import android.graphics.RenderNode
import android.os.Debug
import android.util.Log
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

/**
 * 测图形渲染耗时：每个图形按各档在 t=0..2.8s、30fps 下逐帧构树并录制到 720×1280 的 RenderNode，
 * 统计每帧的线程 CPU 时间（总/JS/解析/布局/绘制）。第 0 轮只预热，不计入。
 */
object LaneCost {

    /**
     * Holds nanosecond totals for one template over one round; the totals row in run reuses it as
     * a sum.
     */
    class Cost {
        var all = 0L; var js = 0L; var parse = 0L; var layout = 0L; var paint = 0L
        var frames = 0; var drawn = 0   // 帧数 · 返回结果长度大于 4 的帧数
    }

    /** 返回耗时表：每图每档一行，再每档合计一行。 */
    fun run(engine: GraphicsEngine, ids: List<String> = DEFAULT_IDS,
            modes: List<String> = listOf("r2", "r3"), rounds: Int = 5): String {
        // 先加载所有图形
        ids.forEach { engine.load(it, 60_000) }
        val lane = engine.lanes[0]          // 全部在第一个 lane 上跑
        val times = HashMap<String, Cost>() // "档 id" → 各轮中 all 最小的一次
        // Saved so that the caller's r3 setting survives the run.
        val base = GraphicsSpeed.r3
        // Rounds run from 0 to rounds inclusive, so the default of 5 gives six passes, the first
        // of which is discarded.
        try { for (round in 0..rounds) {
         for (mode in modes) for (id in ids) {
         // Templates without meta are skipped in every round, so they never appear in the table.
         val meta = engine.meta(id) ?: continue
         GraphicsSpeed.r3 = mode != "r2"   // r2 档关 r3，其余开
         GraphicsSpeed.hostArgs =    // s1/s2 档附加 stage 参数
             if (mode == "s1") ",\"stage\":1" else if (mode == "s2") ",\"stage\":2" else ""
         // get() blocks until the lane finishes; because one() runs on the lane's thread, its
         // thread CPU readings measure the lane's work.
         val c = lane.submit { one(engine, lane, id, meta) }.get()
         // The log shows per-frame microseconds, e.g. all = 84,000,000 ns over 84 frames → 1000us.
         Log.i("LaneCost", "round $round $mode $id frames=${c.frames} drawn=${c.drawn} all=${c.all/1000/max(1,c.frames)}us js=${c.js/1000/max(1,c.frames)}us")
         if (round == 0) continue          // 第 0 轮只预热
         val k = "$mode $id"
         val prev = times[k]; val now = c
         // Only the round with the smallest total replaces the entry, so its per-stage fields all
         // come from that same round.
         if (prev == null || now.all < prev.all) times[k] = now
        } }} finally { GraphicsSpeed.r3 = base; GraphicsSpeed.hostArgs = "" }

        val sb = StringBuilder()
        // Rows go template by template, with modes inside each; pairs that were never measured are
        // left out.
        for (id in ids) for (m in modes) times["$m $id"]?.let { sb.append(costLine("$id $m", it)).append('\n') }
        for (m in modes) {
            val a = Cost()
            // frames is summed as well, so the total row averages over every frame of the mode
            // rather than averaging the per-template averages.
            for (id in ids) times["$m $id"]?.let { a.frames += it.frames; a.all += it.all; a.js += it.js; a.parse += it.parse; a.layout += it.layout; a.paint += it.paint }
            sb.append(costLine("ALL $m", a)).append(" ms a frame\n")
        }
        return sb.toString()
    }

    // 每帧平均毫秒
    private fun msPerFrame(t: Long, frames: Int) =
        String.format(Locale.US, "%.2f", t / 1_000_000.0 / max(1, frames))
    /**
     * msPerFrame example: 168,000,000 ns over 84 frames → "2.00"; zero frames are divided by 1,
     * which gives 0.00.
     */
    private fun costLine(label: String, c: Cost) =
        "$label frames=${c.frames} all=${msPerFrame(c.all, c.frames)} js=${msPerFrame(c.js, c.frames)} parse=${msPerFrame(c.parse, c.frames)} layout=${msPerFrame(c.layout, c.frames)} paint=${msPerFrame(c.paint, c.frames)}"

    // 单图单轮：逐帧构树并录制到 RenderNode，累计各段 CPU 时间
    private fun one(engine: GraphicsEngine, lane: GraphicsEngine.Lane, id: String, meta: TemplateMeta): Cost {
        // A new renderer for each call means no tree cache or layout state carries over between
        // rounds.
        val renderer = GraphicRenderer(engine)
        // Scale example: a 1080×1920 design scales by 0.667, while a 1920×1080 design scales by
        // 0.375 because its width is the limit.
        val w = meta.designW.toFloat(); val h = meta.designH.toFloat()
        // 等比缩放进 720×1280
        val scale = min(720f / w, 1280f / h)
        val c = Cost()
        var frameMs = 0f
        // Frames step by 1000/30 ms while the time stays below 2800, giving about 84 frames at 0,
        // 33.3, 66.7 ms and so on.
        while (frameMs < 2800f) {
            // The counters are read before the frame, so only this frame's parse, layout and paint
            // time is added.
            val js0 = renderer.parseNs; val l0 = renderer.layoutNs; val p0 = renderer.paintNs
            val t0 = Debug.threadCpuTimeNanos()
            val tree = renderer.tree(id, emptyMap(), frameMs, 2800f, w, h, "g_fx0", lane = lane)
            val t1 = Debug.threadCpuTimeNanos()   // t0→t1=构树，t1→t2=录制
            if (tree != null) {
                // Trees of four characters or fewer still go through paint but are not counted as
                // drawn.
                if (tree.length > 4) c.drawn++
                val node = RenderNode("graphic")
                node.setPosition(0, 0, 720, 1280)
                val rc = node.beginRecording(720, 1280)
                try {
                    // The canvas is scaled, and the same value is passed as deviceScale so that
                    // Painter receives the scale already applied.
                    rc.scale(scale, scale)
                    renderer.paint(rc, tree, w, h, deviceScale = scale, fit = true)
                } finally { node.endRecording() }
                // The display list is discarded right after recording, so only the CPU cost of
                // recording is measured.
                node.discardDisplayList()
            }
            val t2 = Debug.threadCpuTimeNanos()
            // js covers only tree(), while all covers tree() plus recording; frames where tree()
            // returned null still count toward frames.
            c.frames++; c.js += t1 - t0; c.all += t2 - t0; c.parse += renderer.parseNs - js0
            c.layout += renderer.layoutNs - l0; c.paint += renderer.paintNs - p0
            frameMs += 1000f / 30f
        }
        return c
    }

    /** 默认测的图形 id。 */
    val DEFAULT_IDS = listOf("mg_figure", "mg_compare", "mg_list", "hook_title_card", "donut_percent", "level_up")
}
