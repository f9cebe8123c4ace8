package com.rentaro.render.graphics

import android.content.Context
import android.graphics.BlendMode
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.RenderNode
import android.os.Build
import android.os.Debug
import android.os.SystemClock
import android.util.Log

import com.rentaro.core.model.Anims
import com.rentaro.core.model.Blends
import com.rentaro.core.model.Graphics
import com.rentaro.core.model.GraphicsInstance
import com.rentaro.core.model.LookSettings
import com.rentaro.core.model.Looks
import com.rentaro.core.model.Mat3
import com.rentaro.core.parts.PartMotions
import com.rentaro.render.FrameRenderer
import com.rentaro.render.edit.GradeParams
import com.rentaro.render.gpu.GraphicGrade
import com.rentaro.render.gpu.Plane
import com.rentaro.render.gpu.PlaneFx
import com.rentaro.render.gpu.PlaneSpeed

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Draws the project's graphics of one slot (under or over the video) onto a frame. Where
 * possible, upcoming frames are recorded ahead of time on the engine's lanes and replayed.
 */
class GraphicsLayer(
    context: Context,
    graphics: List<GraphicsInstance>,
    private val outW: Int,
    private val outH: Int,
    private val under: Boolean = false,
    /** Whether frames may be built ahead on the engine's lanes. */
    ahead: Boolean = true,
) : FrameRenderer {
    /**
     * Id of a graphic to draw past its entrance, or null. While it returns an id, nothing is
     * drawn from frames built ahead.
     */
    @Volatile var settle: (() -> String?)? = null

    /** Gap between the last two asked times, or 0 when the asks are not a steady step. */
    @Volatile private var stepUs = 0L

    private val engine = GraphicsEngine.get(context)

    /** Visible graphics of this layer's slot, in drawing order. */
    private val items: List<GraphicsInstance> = graphics
        .filter { it.hidden != true && (it.cap == "under") == under }
        .sortedBy { it.startMs }

    /** The logical canvas graphics lay out on, and its scale onto the output. */
    private val lw: Float; private val lh: Float; private val k: Float

    init {
        val (w, h) = logicalCanvas(outW.toFloat() / outH)
        lw = w
        lh = h
        // For example, a 1920-wide output gives k = 3.
        k = outW / lw
        for (g in items) engine.prefetch(g.templateId)
    }

    /** Recently built frames, keyed by time and settled id. */
    private val cache = LinkedHashMap<String, List<Frame>>()

    /** The renderer used on the calling thread. */
    private val renderer = GraphicRenderer(engine)

    /** Frames are built ahead only where RenderNode exists and there is something to draw. */
    private val aheadOn = ahead && Build.VERSION.SDK_INT >= 29 && items.isNotEmpty()

    /** Frames being built ahead on the lanes, by time. */
    private val ahead = ConcurrentHashMap<Long, Future<Ahead>>()
    private val laneRenderers = arrayOfNulls<GraphicRenderer>(GraphicsEngine.LANES)
    private val nextLane = AtomicInteger(0)

    /** The last time asked, to measure the step and to tell a seek apart. */
    @Volatile private var lastAskUs = Long.MIN_VALUE

    /** Recently built frames by key, so an unchanged frame reuses its recorded picture. */
    private val recent = LinkedHashMap<Long, Ahead>()

    private val perf = Perf()

    init {
        warmLanes()
        // Counters sum the calling thread's renderer and every lane's renderer that exists yet.
        perf.layoutOf = {
            var runs = renderer.layoutRuns
            var kept = renderer.layoutKept
            for (r in laneRenderers) {
                if (r != null) {
                    runs += r.layoutRuns
                    kept += r.layoutKept
                }
            }
            runs to kept
        }
        perf.countsOf = {
            val counts = renderer.rtCounts.copyOf()
            for (r in laneRenderers) {
                if (r != null) {
                    for (i in counts.indices) counts[i] += r.rtCounts[i]
                }
            }
            counts
        }
    }

    /** Draws graphics that carry a mask, a look or a pose. */
    private val gfx = GraphicFx()

    /** Whether any graphic may need a plane of its own: a blend, a look or an animation. */
    private val planeOn: Boolean = items.any { g ->
        com.rentaro.core.model.Blends.codeOf(g.blend) != null ||
            g.look?.isEmpty == false || g.anim != null
    }

    /** Plane grades by look and scale. */
    private val grades = ConcurrentHashMap<Pair<Int, Float>, GraphicGrade>()

    private class Frame(
        val g: GraphicsInstance, val meta: TemplateMeta, val json: String,
        val w: Float, val h: Float,
        val x: Float, val y: Float, val boxW: Float, val rot: Float, val opacity: Float,
        val fx: GraphicFx.At? = null,
        val pm: PartMotionApply.Frame? = null, val pmKey: Long = 0L,
    )

    /** A frame some lane already built: its key, its picture, and what it was built from. */
    private class Ahead(
        val key: Long, val node: RenderNode?,
        val frames: List<Frame>, val stamp: Long,
        /** The same pictures, one per frame, so graphics can be split into planes. */
        val parts: Array<RenderNode?>? = null,
    )

    /** Loads every template in use on each lane, off the calling thread. */
    fun warmLanes() {
        if (!aheadOn) return
        val ids = items.map { it.templateId }.distinct()
        for (lane in engine.lanes) {
            lane.submit { for (id in ids) lane.warm(id) }
        }
    }

    override fun frameKey(timeUs: Long): Long {
        // Frames built ahead are always laid out with no settled id, so they are used only while
        // settle returns null.
        if (aheadOn && settle?.invoke() == null) {
            plan(timeUs)
            // Asking for a key also plans the next frames, so keys are cheap to ask ahead of
            // drawing.
            aheadAt(timeUs)?.let { return it.key }
        }
        return keyOf(frames(timeUs))
    }

    /** A hash of everything that changes the drawn picture; -1 when there is nothing to draw. */
    private fun keyOf(frames: List<Frame>): Long {
        if (frames.isEmpty()) return -1L
        var l = 1469598103934665603L
        for (f in frames) {
            var h = (l xor f.json.hashCode().toLong()) * PRIME xor f.g.id.hashCode().toLong()
            // Positions count to a thousandth of a percent, so smaller moves keep the key. y is
            // shifted 20 bits so that x and y do not cancel each other.
            h = h * PRIME xor (f.x * 1000f).roundToInt().toLong() xor ((f.y * 1000f).roundToInt().toLong() shl 20)
            h = h * PRIME xor (f.boxW * 1000f).roundToInt().toLong() xor
                ((f.rot * 100f).roundToInt().toLong() shl 24) xor
                ((f.opacity * 1000f).roundToInt().toLong() shl 40)
            l = h * PRIME
            val fx = f.fx
            if (fx != null) l = (l xor fx.key) * PRIME
            if (f.pmKey != 0L) l = (l xor f.pmKey) * PRIME
        }
        // Font and image versions are mixed in, so a font or image finishing loading changes the
        // key even when the layout is unchanged.
        val key = (l xor engine.fonts.version.get().toLong() xor (engine.images.version.get().toLong() shl 16)) * PRIME
        // -1 and Long.MIN_VALUE + 1 are kept for no frame.
        if (key != -1L && key != Long.MIN_VALUE + 1) return key
        // Shifting by 2 moves a hash that lands on a reserved value off it: -1 becomes 1,
        // Long.MIN_VALUE + 1 becomes Long.MIN_VALUE + 3.
        return key + 2L
    }

    override fun draw(canvas: Canvas, timeUs: Long) {
        val t0 = System.nanoTime()
        if (aheadOn && settle?.invoke() == null) {
            aheadAt(timeUs)?.let { a ->
                val node = a.node
                // A RenderNode can only be drawn on a hardware canvas. Elsewhere the recorded
                // frames are drawn again under the shared renderer's lock.
                if (node != null && canvas.isHardwareAccelerated) canvas.drawRenderNode(node)
                else if (a.frames.isNotEmpty()) synchronized(renderer) { drawFrames(canvas, a.frames, renderer) }
                if (a.frames.isNotEmpty()) perf.replay(System.nanoTime() - t0)
                return
            }
        }
        val fs = frames(timeUs)
        if (fs.isNotEmpty()) synchronized(renderer) { drawFrames(canvas, fs, renderer) }
        else return
        perf.direct(System.nanoTime() - t0)
    }

    /** Draws each frame; one that fails is logged and skipped so the rest still draw. */
    private fun drawFrames(canvas: Canvas, fs: List<Frame>, r: GraphicRenderer) {
        for (f in fs) {
            // Restoring to the saved count closes any saves or layers a failed graphic left open,
            // so the next graphic is not drawn inside them.
            val n = canvas.saveCount
            try { drawOne(canvas, f, r) }
            catch (e: Throwable) {
                // Running out of memory is rethrown rather than skipped.
                if (e is OutOfMemoryError) throw e
                canvas.restoreToCount(n)
                Log.w("RentaroGraphics", "graphic ${f.g.templateId} not drawn", e)
            }
        }
    }

    /** Built against engine state that has since changed. */
    private val Ahead.stale: Boolean get() = stamp != engine.stamp()

    /** The frame built ahead for this time, or null to build it here. */
    private fun aheadAt(timeUs: Long): Ahead? {
        val f = find(timeUs)
        if (f == null) {
            if (anyOn(timeUs)) perf.why(0)
            return null
        }
        val t0 = System.nanoTime()
        // A timeout, a cancellation or a failure on the lane gives null, and the frame is then
        // built on this thread.
        val got = try { f.get(AHEAD_WAIT_MS, TimeUnit.MILLISECONDS) } catch (e: Exception) { null }
        perf.waited(System.nanoTime() - t0)
        // A frame built against an older engine stamp is never replayed.
        val ok = got != null && !got.stale
        if (!ok) perf.why(if (got == null) 1 else 2)
        if (ok) {
            return got
        }
        // Removed by value, since find may have matched a nearby time rather than this one; this
        // stops the same failed or stale future being found again.
        ahead.values.remove(f)
        return null
    }

    /** The frame planned for exactly this time, else the nearest within a third of a step. */
    private fun find(timeUs: Long): Future<Ahead>? {
        ahead[timeUs]?.let { return it }
        // For example, a step of 33,333 us gives 11,111, capped to 8,000; a step of 16,667 gives
        // 5,555. With no steady step, only an exact time matches.
        val window = minOf(stepUs / 3, FIND_US_MAX)
        if (window <= 0) return null
        var best: Future<Ahead>? = null
        var bestD = Long.MAX_VALUE
        for ((key, f) in ahead) {
            val d = abs(key - timeUs)
            if (d <= window && d < bestD) { best = f; bestD = d }
        }
        return best
    }

    /** Measures the step between asks and starts building the next frames on the lanes. */
    private fun plan(timeUs: Long) {
        val last = lastAskUs
        // Only a jump back of more than a second restarts the measuring; smaller steps back fall
        // through to the next check.
        if (last == Long.MIN_VALUE || timeUs < last - BACK_US) {
            // First ask or a seek backwards: start measuring again.
            lastAskUs = timeUs
            stepUs = 0L
            return
        }
        // Repeated or slightly earlier asks neither measure a step nor plan.
        if (timeUs <= last) return
        val d = timeUs - last
        // lastAskUs stays put here, so the next ask measures its gap from the older time.
        if (d < TICK_US_MIN && GraphicsSpeed.fast) return
        lastAskUs = timeUs
        // A gap outside 4 ms to 250 ms, such as a jump forward, sets the step to 0. This stops
        // planning and limits find to exact times.
        stepUs = if (d in TICK_US_MIN..TICK_US_MAX) d else 0L
        // Frames that fell behind are no longer needed.
        val oldest = timeUs - 2 * maxOf(stepUs, NORMAL_US)
        val it = ahead.entries.iterator()
        while (it.hasNext()) {
            val e = it.next()
            if (e.key < oldest) { e.value.cancel(false); it.remove() }
        }
        if (stepUs <= 0) return
        val lanes = engine.lanes
        for (i in 1..AHEAD) {
            val tk = timeUs + i * stepUs
            // Times where nothing is on screen, or that already have a frame planned within the
            // window, are skipped.
            if (!anyOn(tk) || find(tk) != null) continue
            // floorMod keeps the lane index non-negative once the counter wraps past
            // Int.MAX_VALUE.
            val li = Math.floorMod(nextLane.getAndIncrement(), lanes.size)
            val lane = lanes[li]
            // When two asks plan the same time, the first future stays in the map.
            ahead.putIfAbsent(tk, lane.submit { compute(tk, li, lane) })
        }
    }

    /**
     * Fast mode rounds to the nearest millisecond and slow mode truncates. For example, 1,499,600
     * us is 1500 ms fast and 1499 ms otherwise. anyOn, framesAt and planesAt all go through here,
     * so they agree on what is on screen.
     */
    private fun msOf(timeUs: Long): Long =
        if (GraphicsSpeed.fast) Math.floorDiv(timeUs + 500L, 1000L) else timeUs / 1000L

    /** Whether any graphic is on screen at this time. */
    private fun anyOn(timeUs: Long): Boolean {
        val ms = msOf(timeUs)
        // A graphic is on from its start, inclusive, to start plus duration, exclusive.
        return items.any { ms >= it.startMs && ms < it.startMs + it.durationMs }
    }

    /** Builds and records one frame on a lane. */
    private fun compute(timeUs: Long, li: Int, lane: GraphicsEngine.Lane): Ahead {
        // The stamp is taken before building, so an engine change during the build marks the
        // result stale.
        val stamp = engine.stamp()
        val r = laneRenderers[li] ?: GraphicRenderer(engine).also { laneRenderers[li] = it }

        val cpu0 = Debug.threadCpuTimeNanos(); val wall0 = System.nanoTime()
        val j0 = r.parseNs; val l0 = r.layoutNs; val p0 = r.paintNs
        val fs = framesAt(timeUs, null, r, lane)
        val cpu1 = Debug.threadCpuTimeNanos()
        // With nothing on screen the frame has key -1 and no node, and draw then returns without
        // drawing anything.
        if (fs.isEmpty()) return Ahead(-1, null, fs, stamp)
        val ms = msOf(timeUs)
        val kinds = if (planeOn) fs.map { planeKind(it, ms) } else null
        val calm = kinds == null || kinds.all { it == KIND_NONE }
        // An unchanged frame reuses the picture recorded for it before.
        if (GraphicsSpeed.fast && calm) {
            val key = keyOf(fs)
            val same = same(key, fs, stamp)
            if (same != null) {
                val cpu3 = Debug.threadCpuTimeNanos()
                perf.lane(timeUs, li, cpu1 - cpu0, 0, 0, 0, cpu3 - cpu0, System.nanoTime() - wall0, true)
                return Ahead(key, same.node, fs, stamp)
            }
        }
        // Graphics with planes of their own are recorded one node each; otherwise one node for all.
        val heldApart = kinds != null && kinds.any { it != KIND_NONE } && PlaneSpeed.fast
        val parts: Array<RenderNode?>?; val node: RenderNode?
        if (heldApart) {
            parts = arrayOfNulls(fs.size)
            for (i in fs.indices) {
                val one = RenderNode("graphic").apply { setPosition(0, 0, outW, outH) }
                val pc = one.beginRecording(outW, outH)
                try {
                    // kinds is non-null whenever heldApart is true.
                    if (kinds!![i] == KIND_NONE) drawFrames(pc, listOf(fs[i]), r)
                    else drawPlaneOne(pc, fs[i], kinds[i] == KIND_FX, r)
                } finally { one.endRecording() }
                parts[i] = one
            }
            // With no single node, draw() falls back to drawing the frames, and the frame is not
            // kept for reuse.
            node = null
        } else {
            parts = null
            node = RenderNode("graphics").apply { setPosition(0, 0, outW, outH) }
            val c = node.beginRecording(outW, outH)
            try { drawFrames(c, fs, r) } finally { node.endRecording() }
        }
        val cpu2 = Debug.threadCpuTimeNanos()
        perf.lane(timeUs, li, cpu1 - cpu0,
            r.parseNs - j0, r.layoutNs - l0, r.paintNs - p0,
            cpu2 - cpu0, System.nanoTime() - wall0)
        val a = Ahead(keyOf(fs), node, fs, stamp, parts)

        // Only single-node frames are kept, since same() requires a node.
        if (node != null) keep(a)
        return a
    }

    /**
     * Re-putting a key keeps its first place in the map, so eviction drops the earliest inserted
     * key until RECENT remain.
     */
    private fun keep(a: Ahead) =
        synchronized(recent) { recent[a.key] = a; while (recent.size > RECENT) recent.remove(recent.keys.first()) }

    /** A recent frame with this key that was built from the same frames, if any. */
    private fun same(key: Long, fs: List<Frame>, stamp: Long): Ahead? {
        val a = synchronized(recent) { recent[key] } ?: return null
        // An equal key alone is not enough. The stamp, the count and every field are compared
        // exactly, and the graphic must be the same instance.
        if (a.stamp != stamp || a.node == null || a.frames.size != fs.size) return null
        for (i in fs.indices) {
            val p = a.frames[i]; val f = fs[i]
            if (p.g !== f.g || p.json != f.json || p.x != f.x || p.y != f.y ||
                p.boxW != f.boxW || p.rot != f.rot || p.opacity != f.opacity) return null
            val pk = p.fx?.key
            val fk = f.fx?.key
            if (pk != fk) return null
        }
        return a
    }

    val stats: String get() = perf.line()

    /** Timing counters, logged under the RentaroPerf tag when it is enabled. */
    private class Perf {
        private var checkedAt = 0L
        private var on = false

        /** Whether RentaroPerf logging is on, checked at most every two seconds. */
        fun enabled(): Boolean {
            val t = SystemClock.uptimeMillis()
            // Log.isLoggable is asked at most every two seconds, to keep per-frame logging cheap.
            if (t - checkedAt > 2_000) {
                checkedAt = t
                on = Log.isLoggable("RentaroPerf", Log.DEBUG)
            }
            return on
        }

        private var replays = 0
        private var directs = 0; private var waitNs = 0L; private var drawNs = 0L; private var syncNs = 0L
        private var n = 0; private var repeats = 0; private var laneNs = 0L
        private var jsNs = 0L; private var parseNs = 0L; private var layoutNs = 0L; private var paintNs = 0L; private var laneWallNs = 0L

        /** Layout runs and layouts kept, summed over all renderers. */
        var layoutOf: () -> Pair<Long, Long> = { 0L to 0L }

        /** Draw operation counts, summed over all renderers. */
        var countsOf: () -> LongArray = { LongArray(8) }

        /** Why a frame was not ready ahead: unplanned, late, stale. */
        private val whys = IntArray(3)
        @Synchronized fun why(i: Int) { whys[i]++ }

        @Synchronized
        fun lane(t: Long, li: Int, js: Long, parse: Long, layout: Long, paint: Long, total: Long, wall: Long, repeat: Boolean = false) {
            n++; laneNs += total; jsNs += js; parseNs += parse; layoutNs += layout; paintNs += paint; laneWallNs += wall; if (repeat) repeats++
            if (enabled()) Log.d(TAG, "graphics frame t=${t / 1000}ms lane=$li " +
                "cpu: js=%.1f parse=%.1f layout=%.1f paint=%.1f total=%.1f ms (wall %.1f)%s"
                    .format(js / 1e6, parse / 1e6, layout / 1e6, paint / 1e6, total / 1e6, wall / 1e6, if (repeat) " repeat" else ""))
        }
        @Synchronized fun waited(ns: Long) { waitNs += ns }
        @Synchronized fun sync(ns: Long) { syncNs += ns }
        // Every 30th drawn frame logs the summary line.
        @Synchronized fun replay(ns: Long) { replays++; drawNs += ns; if ((replays + directs) % 30 == 0) if (enabled()) Log.d(TAG, line()) }
        @Synchronized fun direct(ns: Long) { directs++; drawNs += ns; if ((replays + directs) % 30 == 0) if (enabled()) Log.d(TAG, line()) }

        @Synchronized
        fun line(): String {
            val frames = replays + directs
            val (runs, kept) = layoutOf()
            val layouts = runs + kept
            return "graphics frames=%d ahead=%d drawnThere=%d | per frame: waited=%.1f draw=%.1f drawnThere=%.1f ms | lanes %d: %d frames, cpu %.1f ms each (js %.1f parse %.1f layout %.1f paint %.1f), wall %.1f | repeats %d, layouts kept %d of %d | not ahead: unplanned %d, late %d, stale %d"
                .format(frames, replays, directs, if (frames > 0) waitNs / 1e6 / frames else 0.0,
                    if (frames > 0) drawNs / 1e6 / frames else 0.0, if (directs > 0) syncNs / 1e6 / directs else 0.0,
                    GraphicsEngine.LANES, n, if (n > 0) laneNs / 1e6 / n else 0.0, if (n > 0) jsNs / 1e6 / n else 0.0, if (n > 0) parseNs / 1e6 / n else 0.0,
                    if (n > 0) layoutNs / 1e6 / n else 0.0, if (n > 0) paintNs / 1e6 / n else 0.0, if (n > 0) laneWallNs / 1e6 / n else 0.0,
                    repeats, kept, layouts,
                    whys[0], whys[1], whys[2]) + counts(layouts)
        }

        private fun counts(paints: Long): String {
            val c = countsOf()
            // Averages divide by the number of layouts, at least 1.
            val div = paints.coerceAtLeast(1L).toDouble()
            return " | a painted frame asks the drawing thread: boxes %.1f, layers %.2f (filter blurs %.2f), text shadows blurred %.2f (%.2f under a turn or 3D), box shadows blurred %.2f, clips %.2f, texts %.1f"
                .format(*Array(8) { c[it] / div })
        }
    }

    /** The frames for this time, built on the calling thread and cached. */
    private fun frames(timeUs: Long): List<Frame> {
        // The settled id is part of the cache key, since a settled graphic lays out at a later
        // phase.
        val settled = settle?.invoke()
        val key = "$timeUs|$settled"
        synchronized(cache) { cache[key] }?.let { return it }
        val t0 = System.nanoTime()
        val list = framesAt(timeUs, settled, renderer, null)
        if (list.isNotEmpty()) perf.sync(System.nanoTime() - t0)
        // Holds the last six time and settle pairs; the earliest inserted is dropped first.
        synchronized(cache) { cache[key] = list; while (cache.size > 6) cache.remove(cache.keys.first()) }
        return list
    }

    /** Lays out every graphic on screen at this time. */
    private fun framesAt(timeUs: Long, settled: String?, renderer: GraphicRenderer, lane: GraphicsEngine.Lane?): List<Frame> {
        val ms = msOf(timeUs)
        val active = items.filter { ms >= it.startMs && ms < it.startMs + it.durationMs }
        if (active.isEmpty()) return emptyList()
        val out = ArrayList<Frame>(active.size)
        for (g in active) {
            // A template not yet loaded is waited for up to six seconds; the graphic is skipped if
            // it is still missing.
            val meta = engine.meta(g.templateId) ?: engine.load(g.templateId, FETCH_WAIT_MS) ?: continue
            var phase = (ms - g.startMs).coerceIn(0L, g.durationMs)
            // The settled graphic without keyframes is shown past its entrance.
            if (g.id == settled && g.kf.isNullOrEmpty()) {
                // For example, a duration of 5,000 ms gives at least 1,200 ms (0.4 × 5,000 capped
                // at 1,200), and 2,000 ms gives at least 800 ms.
                phase = maxOf(phase, minOf(1200L, (g.durationMs * 0.4f).toLong()))
            }
            val (cw, ch) = if (meta.fullBleed) lw to lh else drawnCanvas(meta, g)
            // A missing or non-positive rate means 1. The result is kept within 0.25 to 4.
            val spd = (g.rate?.takeIf { it > 0f } ?: 1f).coerceIn(0.25f, 4f)
            // The scene clock: through the time map when there is one, else scaled by the rate.
            val tm = g.timeMap?.takeIf { it.size >= 2 }
            // Without a time map, phase 1,000 ms at rate 2 gives a scene time of 2,000, and the
            // scene length is the duration times 2.
            val entry = tm?.let { Graphics.sceneClock(it, phase.toFloat()) } ?: (phase * spd)
            val scene = tm?.last()?.get(1)?.toFloat() ?: (g.durationMs * spd)
            val kfBeats = g.beats?.map { b -> tm?.let { Graphics.sceneClock(it, b.toFloat()) } ?: (b * spd) }
            // Keyframed template params ("p_" tracks), falling back to the placed or default value.
            val params = g.kf?.let { kf ->
                kf.filterKeys { it.startsWith("p_") }.map { (k, v) ->
                    val id = k.removePrefix("p_")
                    val def = (g.params[id]?.doubleOrNull
                        ?: meta.param(id)?.default as? Number)?.toDouble() ?: 0.0
                    id to Graphics.kfAt(v, phase, def.toFloat())
                }.toMap()
            }
            val json = renderer.tree(g.templateId, Companion.params(g), entry, scene, cw, ch, g.id, kfBeats, params, lane)
                ?: continue
            val motions = PartMotions.of(g.partMotion)
            val part = if (motions.isEmpty()) null
            else PartMotionApply.Frame(motions, phase.toDouble(), g.durationMs.toDouble(), maxOf(0.01, (if (meta.fullBleed) lh else ch) / 1000.0))
            val x = Graphics.kfAt(g.kf?.get("x"), phase, g.box.xPercent)
            val y = Graphics.kfAt(g.kf?.get("y"), phase, g.box.yPercent)
            val boxW = Graphics.kfAt(g.kf?.get("w"), phase, g.box.widthPercent)
            val rot = Graphics.kfAt(g.kf?.get("rot"), phase, g.rotationDeg ?: 0f)
            val opacity = Graphics.kfAt(g.kf?.get("opacity"), phase, g.opacity ?: 1f)
            // Effects follow the real local time, not the settled phase, so masks and poses do not
            // jump when a graphic settles.
            val fxLocal = (ms - g.startMs).coerceIn(0L, g.durationMs)
            val fx0 = GraphicFx.at(g, fxLocal)
            // A full-bleed graphic drops the pose and keeps only a mask or a look.
            val fx = if (fx0 != null && meta.fullBleed && fx0.pose != null)
                GraphicFx.At(null, fx0.mask, fx0.look).takeIf { it.mask != null || it.look != null }
            else fx0
            val pmk = if (part == null) 0L else PartMotions.frameKey(motions, part.t, part.durationMs)
            out.add(Frame(g, meta, json, cw, ch, x, y, boxW, rot, opacity, fx, part, pmk))
        }
        return out
    }

    /** Draws one graphic; as a plane it draws without its blend mode, which the plane carries. */
    private fun drawOne(c: Canvas, f: Frame, r: GraphicRenderer, asPlane: Boolean = false, fxPlane: Boolean = false) {
        val g = f.g
        val n = c.save(); c.scale(k, k)
        // As a plane, the blend mode is left out because the Plane carries it as a code.
        val mode = if (Build.VERSION.SDK_INT >= 29 && !asPlane) blendOf(g.blend) else null
        val fx = f.fx
        if (fx != null) {
            drawWithFx(c, f, fx, mode, r, fxPlane)
            c.restoreToCount(n); return
        }
        if (f.meta.fullBleed) {
            // A layer is opened only for partial opacity or a blend, since each layer draws
            // through an offscreen buffer.
            if (f.opacity < 1f || mode != null) c.saveLayer(RectF(0f, 0f, lw, lh),
                Paint().apply { alpha = (f.opacity.coerceIn(0f, 1f) * 255).toInt(); if (mode != null) this.blendMode = mode })
            if (g.flipX == true || g.flipY == true)
                c.scale(if (g.flipX == true) -1f else 1f, if (g.flipY == true) -1f else 1f, lw / 2, lh / 2)
            r.paint(c, f.json, lw, lh, k, true, partsOf(g), f.pm)
        } else {
            // Box position and width are percent of the logical canvas.
            val s = lw * (f.boxW / 100f) / f.w
            // Order matters: move to the box center, scale, rotate about that center, then shift
            // back by half the size, so the graphic's center lands on the box point.
            c.translate(lw * f.x / 100f, lh * f.y / 100f)
            c.scale(s, s)
            if (f.rot != 0f) c.rotate(f.rot)
            c.translate(-f.w / 2, -f.h / 2)
            // Opacity and blend apply to the graphic as a whole.
            if (f.opacity < 1f || mode != null) {
                // The layer reaches one larger side beyond the box, so content drawn past the box
                // is not clipped by the layer.
                val pad = maxOf(f.w, f.h)
                c.saveLayer(RectF(-pad, -pad, f.w + pad, f.h + pad),
                    Paint().apply { alpha = (f.opacity.coerceIn(0f, 1f) * 255).toInt(); if (mode != null) this.blendMode = mode })
            }
            if (g.backdrop == true) GraphicRenderer.plate(c, f.w, f.h)
            if (g.flipX == true || g.flipY == true)
                c.scale(if (g.flipX == true) -1f else 1f, if (g.flipY == true) -1f else 1f, f.w / 2, f.h / 2)
            r.paint(c, f.json, f.w, f.h, s * k, true, partsOf(g), f.pm)
        }
        c.restoreToCount(n)
    }

    /** Draws a graphic that carries a mask, a look or a pose through [GraphicFx]. */
    private fun drawWithFx(c: Canvas, f: Frame, fx: GraphicFx.At, blend: BlendMode?, r: GraphicRenderer, plane: Boolean = false) {
        val g = f.g
        // gfx is shared by every thread and is used only under its lock.
        synchronized(gfx) { if (f.meta.fullBleed) gfx.draw(c, g.id, fx, lw, lh, k, lh * k, f.opacity, blend, plane) { cc ->
            if (g.flipX == true || g.flipY == true)
                cc.scale(if (g.flipX == true) -1f else 1f, if (g.flipY == true) -1f else 1f, lw / 2, lh / 2)
            r.paint(cc, f.json, lw, lh, k, true, partsOf(g), f.pm)
        } else {
            val s = lw * (f.boxW / 100f) / f.w
            c.translate(lw * f.x / 100f, lh * f.y / 100f)
            c.scale(s, s)
            if (f.rot != 0f) c.rotate(f.rot)
            c.translate(-f.w / 2, -f.h / 2)
            gfx.draw(c, g.id, fx, f.w, f.h, k * s, lh * k, f.opacity, blend, plane) { cc ->
                if (g.backdrop == true) GraphicRenderer.plate(cc, f.w, f.h)
                if (g.flipX == true || g.flipY == true)
                    cc.scale(if (g.flipX == true) -1f else 1f, if (g.flipY == true) -1f else 1f, f.w / 2, f.h / 2)
                r.paint(cc, f.json, f.w, f.h, k * s, true, partsOf(g), f.pm)
            }
        }}
    }

    /**
     * The graphics at this time as planes: each graphic that needs one gets its own, the rest are
     * grouped between them. Null while no graphic needs a plane.
     */
    override fun planesAt(timeUs: Long): List<Plane>? {
        if (!planeOn) return null
        val ms = msOf(timeUs)
        // Planes are returned only when some graphic on screen needs its own at this time;
        // otherwise null lets the caller draw everything at once.
        val owns = items.any {
            ms >= it.startMs && ms < it.startMs + it.durationMs &&
                ownPlane(it, (ms - it.startMs).coerceIn(0L, it.durationMs))
        }
        if (!owns) return null
        val a = if (aheadOn && settle?.invoke() == null) {
            plan(timeUs)
            aheadAt(timeUs)
        } else null
        val fs = a?.frames ?: frames(timeUs)
        if (fs.isEmpty()) return null
        // Recorded parts are used only when they line up one to one with the frames.
        val parts = a?.parts?.takeIf { it.size == fs.size }
        val out = ArrayList<Plane>()
        var run = ArrayList<Int>()

        // Groups the pending graphics without a plane of their own into one plane.
        fun flush() {
            if (run.isEmpty()) return
            // The lambda keeps this list, and run is replaced afterwards, so later graphics never
            // join an earlier plane.
            val indices = run
            val sub = indices.map { fs[it] }
            out.add(Plane(keyOf(sub), 0, { c ->
                for (i in indices) {
                    val node = parts?.get(i)
                    if (node != null && node.hasDisplayList() && c.isHardwareAccelerated) {
                        c.drawRenderNode(node)
                        continue
                    }
                    synchronized(renderer) { drawFrames(c, listOf(fs[i]), renderer) }
                }
            }))
            run = ArrayList()
        }

        for ((i, f) in fs.withIndex()) {
            val kind = planeKind(f, ms)
            if (kind == KIND_NONE) {
                run.add(i)
            } else {
                flush()
                out.add(planeOf(f, kind, parts?.get(i)))
            }
        }
        flush()
        return Plane.merge(out)
    }

    /** Whether a graphic needs a plane, and whether that plane carries effects. */
    private fun planeKind(f: Frame, ms: Long): Int {
        if (!ownPlane(f.g, (ms - f.g.startMs).coerceIn(0L, f.g.durationMs))) return KIND_NONE
        val fx = f.fx ?: return KIND_BLEND
        // A look always makes an effects plane. A pose does only past the same thresholds ownPlane
        // uses.
        return if (fx.look != null || fx.pose?.let { abs(it.split) > 0.3 || it.pix > 0.5 || abs(it.warp) > 0.5 } == true) KIND_FX else KIND_BLEND
    }

    /** One graphic as a plane, with its blend and, for [KIND_FX], its pose and look as plane effects. */
    private fun planeOf(f: Frame, kind: Int, node0: RenderNode?): Plane {
        val g = f.g
        val code = Blends.codeOf(g.blend) ?: 0
        val fx = f.fx
        val pose = fx?.pose
        val look = fx?.look
        if (kind == KIND_FX && fx != null) {
            val sw = if (f.meta.fullBleed) lw else f.w
            val sh = if (f.meta.fullBleed) lh else f.h
            val m = Matrix()
            // The pre-operations build the same transform, in the same order, as drawOne applies
            // to the canvas.
            m.preScale(k, k)
            if (!f.meta.fullBleed) {
                val s = lw * (f.boxW / 100f) / f.w
                m.preTranslate(lw * f.x / 100f, lh * f.y / 100f)
                m.preScale(s, s)
                if (f.rot != 0f) m.preRotate(f.rot)
                m.preTranslate(-f.w / 2, -f.h / 2)
            }
            if (pose != null) synchronized(gfx) { gfx.poseInto(m, pose, sw, sh) }
            val v = FloatArray(9); m.getValues(v)
            // For example, a drawn height of 1,000 gives px = 1.
            val px = sh / 1000f
            val fx = PlaneFx(
                Mat3.fromRowMajor(v), sw, sh,
                pose?.let { Math.round(it.pix * px).toFloat().coerceAtLeast(1f).takeIf { p -> p >= 2f } ?: 0f } ?: 0f,
                pose?.let { (px * it.warp).toFloat().takeIf { p -> abs(p) >= 0.1f } ?: 0f } ?: 0f,
                pose?.let { (it.split * px).toFloat().takeIf { p -> abs(p) >= 0.15f } ?: 0f } ?: 0f,
                (pose?.bright ?: 1.0).toFloat(),
                (pose?.hue ?: 0.0).toFloat(),
                (f.opacity * (pose?.opacity ?: 1.0).toFloat()).coerceIn(0f, 1f),
                look?.let { planeLook(it, px) },
                g.anim != null && !f.meta.fullBleed,
            )
            // In fast mode the key leaves out opacity, so a picture is reused while only its
            // opacity changes; opacity travels in the PlaneFx instead.
            val key = if (PlaneSpeed.fast) pictureKey(f) else Plane.mix(Plane.mix(keyOf(listOf(f)), PLANE_FX_SALT), fx.hashKey())
            return Plane(key, code, { c -> replayPlane(node0, f, c, true) }, fx)
        }
        // Different salts keep plane keys apart from frame keys of the same frames and from
        // effects-plane keys.
        return Plane(Plane.mix(keyOf(listOf(f)), PLANE_SALT), code, { c -> replayPlane(node0, f, c, false) })
    }

    /** Replays a recorded node where possible, else draws the graphic again. */
    private fun replayPlane(node: RenderNode?, frame: Frame, canvas: Canvas, forPlane: Boolean) {
        if (node != null && node.hasDisplayList() && canvas.isHardwareAccelerated) canvas.drawRenderNode(node)
        else synchronized(renderer) { drawPlaneOne(canvas, frame, forPlane, renderer) }
    }

    /** Draws one graphic for a plane; a failure is logged and skipped. */
    private fun drawPlaneOne(c: Canvas, f: Frame, fx: Boolean, r: GraphicRenderer) {
        val n = c.saveCount
        try { drawOne(c, f, r, true, fx) }
        catch (e: Throwable) {
            if (e is OutOfMemoryError) throw e
            c.restoreToCount(n)
            Log.w("RentaroGraphics", "graphic ${f.g.templateId} not drawn", e)
        }
    }

    /** The key of a graphic's picture, leaving out its opacity. */
    private fun pictureKey(f: Frame): Long {
        var k: Long = (f.json.hashCode().toLong() xor 0x14650fb0739d0383L) * PRIME xor f.g.id.hashCode().toLong()
        k = k * PRIME xor (f.x * 1000).roundToInt().toLong() xor ((f.y * 1000).roundToInt().toLong() shl 20)
        k = (k * PRIME xor (f.boxW * 1000).roundToInt().toLong() xor ((f.rot * 100).roundToInt().toLong() shl 24)) * PRIME
        f.fx?.let { k = (k xor it.pictureKey) * PRIME }
        if (f.pmKey != 0L) k = (k xor f.pmKey) * PRIME
        k = (k xor engine.fonts.version.get().toLong() xor (engine.images.version.get().toLong() shl 16)) * PRIME
        return Plane.mix(k, PLANE_FX_SALT)
    }

    /** Whether a graphic needs a plane of its own: a blend, a look, or a strong enough pose. */
    private fun ownPlane(g: GraphicsInstance, local: Long): Boolean {
        if (Blends.codeOf(g.blend) != null) return true
        val look = g.look
        if (look != null && !look.isEmpty) return true
        val anim = g.anim ?: return false
        // A full-bleed graphic whose only reason is an animation never gets a plane of its own,
        // since its pose is dropped when drawn.
        if (engine.meta(g.templateId)?.fullBleed == true) return false
        val pose = Anims.poseAt(anim, local.toDouble(), g.durationMs.toDouble())
        return abs(pose.split) > 0.3 || pose.pix > 0.5 || abs(pose.warp) > 0.5
    }

    private fun planeLook(l: LookSettings, px: Float): GraphicGrade {
        if (!PlaneSpeed.fast) return gradeOf(l, px)
        // Grades are cached by look hash and scale only in fast mode.
        return grades.getOrPut(l.hashCode() to px) { gradeOf(l, px) }
    }

    private fun gradeOf(l: LookSettings, px: Float): GraphicGrade {
        val a = GradeParams(l)
        val denoise = (Looks.adjustments(l).getValue("denoise") as Number).toFloat()
        // A denoise of 0.5 or less means none; otherwise sigma is denoise / 100, so 40 gives 0.4.
        val sigma = denoise.takeIf { it > .5f }?.let { (it / 100f).takeIf { s -> s > .005f } } ?: 0f
        return GraphicGrade(
            a.lut, a.sat, a.bands,
            a.bandA, a.bandB, a.bandAdj,
            sigma,
            Math.max(0.4f, (1.4f * sigma + 0.6f) * px),
            a.sharpen,
            Math.max(0.3f, 1.2f * px),
            a.clarity,
            Math.max(0.3f, 25f * px),
            l.hashCode(),
        )
    }

    private fun partsOf(g: GraphicsInstance): Map<String, Pair<Float, Float>>? = g.parts?.mapValues { it.value.x to it.value.y }

    private fun blendOf(v: String?): BlendMode? = when (v) {
        null, "normal" -> null
        "plus-lighter", "add" -> BlendMode.PLUS
        "screen" -> BlendMode.SCREEN; "multiply" -> BlendMode.MULTIPLY; "overlay" -> BlendMode.OVERLAY
        "lighten" -> BlendMode.LIGHTEN; "darken" -> BlendMode.DARKEN
        "soft-light" -> BlendMode.SOFT_LIGHT; "hard-light" -> BlendMode.HARD_LIGHT
        "color-dodge" -> BlendMode.COLOR_DODGE; "color-burn" -> BlendMode.COLOR_BURN
        "difference" -> BlendMode.DIFFERENCE; "exclusion" -> BlendMode.EXCLUSION
        "hue" -> BlendMode.HUE; "saturation" -> BlendMode.SATURATION; "color" -> BlendMode.COLOR
        "luminosity" -> BlendMode.LUMINOSITY
        else -> null
    }

    companion object {
        private const val TAG = "RentaroPerf"
        /** How far an ask may step back before it reads as a seek. */
        private const val BACK_US = 1_000_000L
        /** A gap between asks inside these is taken as the step. */
        private const val TICK_US_MIN = 4_000L
        private const val TICK_US_MAX = 250_000L
        /** The widest distance at which a nearby planned frame is used. */
        private const val FIND_US_MAX = 8_000L
        /** A frame at 30 fps, the least step used to drop old frames. */
        private const val NORMAL_US = 33_333L
        /** Frames built ahead: two per lane. */
        private val AHEAD = GraphicsEngine.LANES shl 1
        private const val AHEAD_WAIT_MS = 1500L
        private const val RECENT = 6
        private const val FETCH_WAIT_MS = 6_000L
        private const val KIND_NONE = 0
        private const val KIND_BLEND = 1
        private const val KIND_FX = 2
        private const val PRIME = 1099511628211L
        private const val PLANE_FX_SALT = 1592651789L
        private const val PLANE_SALT = 1592635872L

        /** The logical canvas for an output ratio: 640 wide, or 480 high where it would be taller. */
        fun logicalCanvas(ratio: Float): Pair<Float, Float> {
            var lw = 640f
            // For example, 16:9 gives 640 × 360, and 9:16 would be 1138 high, so it becomes 270 ×
            // 480.
            var lh = Math.round(lw / ratio).toFloat()
            if (lh > 480f) { lh = 480f; lw = Math.round(lh * ratio).toFloat() }
            return lw to lh
        }

        /** The size a graphic draws at: the template's design width, its height from the instance's aspect if set. */
        fun drawnCanvas(meta: TemplateMeta, g: GraphicsInstance): Pair<Float, Float> {
            val dw = meta.designW.toFloat()
            val aspect = g.aspect
            // An aspect outside 0.1 to 10 is ignored and the design height used.
            val dh = if (aspect != null && aspect > 0.1f && aspect < 10f) Math.round(dw / aspect).toFloat()
            else meta.designH.toFloat()
            return dw to dh
        }

        /** The placed params as plain values, plus raw params they do not override. */
        fun params(g: GraphicsInstance): Map<String, Any?> {
            val settled = g.params.mapValues { (_, v) -> plain(v) }
            // Raw params fill in only keys the placed params lack, and placed values win.
            return g.paramsRaw?.takeIf { it.isNotEmpty() }
                ?.filterKeys { it !in g.params }
                ?.let { it + settled } ?: settled
        }

        fun plain(v: JsonPrimitive): Any? = when {
            v.isString -> v.content
            // Booleans are checked before numbers; anything that is neither a string, a boolean
            // nor a number gives null.
            v.booleanOrNull != null -> v.booleanOrNull
            else -> v.doubleOrNull
        }

        /** Where a graphic lands on the output at a moment: center x, center y, width, height, rotation. */
        fun boxOnFrame(meta: TemplateMeta, g: GraphicsInstance, ms: Long, outW: Float, outH: Float): FloatArray {
            val local = (ms - g.startMs).coerceIn(0L, g.durationMs)
            val lw = logicalCanvas(outW / outH).first
            // A full-bleed graphic covers the whole output without rotation.
            if (meta.fullBleed) return floatArrayOf(outW / 2, outH / 2, outW, outH, 0f)

            val cx = Graphics.kfAt(g.kf?.get("x"), local, g.box.xPercent)
            val cy = Graphics.kfAt(g.kf?.get("y"), local, g.box.yPercent)
            val boxW = Graphics.kfAt(g.kf?.get("w"), local, g.box.widthPercent)
            val rot = Graphics.kfAt(g.kf?.get("rot"), local, g.rotationDeg ?: 0f)
            val (dw, dh) = drawnCanvas(meta, g)
            val toPx = outW / lw
            val s = lw * (boxW / 100f) / dw
            // For example, 1920 × 1080 gives lw 640 and toPx 3; boxW 50 with dw 800 gives s = 0.4
            // and a width of 960.
            return floatArrayOf(cx * outW / 100f, cy * outH / 100f, dw * s * toPx, dh * s * toPx, rot)
        }

        private fun clamp(v: Float, lo: Float, hi: Float) = minOf(hi, maxOf(lo, v))
    }
}
