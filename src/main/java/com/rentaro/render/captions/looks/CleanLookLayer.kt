package com.rentaro.render.captions.looks

import android.graphics.Canvas
import android.graphics.RenderNode
import android.os.Build
import android.os.Debug
import android.os.SystemClock
import android.util.Log
import com.rentaro.core.model.CaptionStyle
import com.rentaro.core.model.ResolvedLine
import com.rentaro.core.model.TextOverrides
import com.rentaro.core.model.WordKeys
import com.rentaro.core.model.WordOverride
import com.rentaro.render.captions.PersonMask
import com.rentaro.render.captions.TwoPlaneRenderer
import com.rentaro.render.captions.looks.contract.CleanLook
import com.rentaro.render.captions.looks.contract.CleanTextOverrides
import com.rentaro.render.captions.looks.contract.CleanWord
import com.rentaro.render.captions.looks.contract.DrawInput
import com.rentaro.render.captions.looks.contract.FontFaceSel
import com.rentaro.render.captions.looks.contract.FrameInfo
import com.rentaro.render.captions.looks.contract.GlowConfig
import com.rentaro.render.captions.looks.contract.GradientStop
import com.rentaro.render.captions.looks.contract.LineOverride
import com.rentaro.render.captions.looks.contract.LookFrame
import com.rentaro.render.captions.looks.contract.PctBox
import com.rentaro.render.captions.looks.contract.PersonSnap
import com.rentaro.render.captions.looks.contract.TemplateDress
import com.rentaro.render.captions.looks.contract.TextColorConfig
import com.rentaro.render.captions.looks.contract.UserCaption
import com.rentaro.render.captions.looks.contract.WordStyleOverride
import com.rentaro.render.captions.looks.contract.WordTransform
import com.rentaro.render.captions.looks.dom.DomPainter
import com.rentaro.render.captions.looks.dom.LookFonts
import com.rentaro.render.captions.looks.dom.Node
import com.rentaro.render.captions.style.StyleMath
import com.rentaro.render.gpu.Plane
import com.rentaro.render.gpu.SubjectMask
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs

/** Draws a [CleanLook] at a given moment as two planes, one behind the person and one in front.
 *
 *  Results are cached per moment. On API 29+ (when [ahead] is set) upcoming moments are worked
 *  out and recorded into [RenderNode]s on a shared background pool, so a hardware canvas can
 *  replay them instead of painting on the calling thread. */
class CleanLookLayer(
    private val look: CleanLook?,
    lines: List<ResolvedLine>,
    style: CaptionStyle,
    private val width: Int,
    private val height: Int,
    private val mask: PersonMask? = null,
    fps: Double = 30.0,
    /** Whether the style's placement box is handed to the look. */
    useBox: Boolean = true,
    /** Whether upcoming moments are worked out and recorded ahead on a background pool. */
    ahead: Boolean = true,
) : TwoPlaneRenderer {
    /** The look's input, built once from the lines and style. */
    val input: DrawInput = buildInput(lines, style, width, height, mask, fps, useBox)

    /** Per-line keyed placement; null when nothing is keyed. */
    private val keyedBox: KeyedBox? = KeyedBox.of(style, lines, useBox)

    /** Words with a transform or keyframes, with the start of their line's window. */
    private val posedWords: Map<String, Pair<WordOverride, Long>> =
        HashMap<String, Pair<WordOverride, Long>>().apply {
            for (line in lines) {
                val windowStart = WordKeys.windowStart(line.startMs)
                for (word in line.words) {
                    // Only overrides with a transform or at least one keyframe are kept.
                    val ov = style.words[word.id]?.takeIf { it.t != null || !it.kf.isNullOrEmpty() } ?: continue
                    // If a word id shows up in more than one line, the last line's window start
                    // wins.
                    put(word.id, ov to windowStart)
                }
            }
        }

    /** The posed words that have keyframes; their state goes into the frame keys. */
    private val keyedWords: List<Pair<WordOverride, Long>> =
        posedWords.values.filter { !it.first.kf.isNullOrEmpty() }

    init {
        // This runs at construction, so the look's fonts are registered before any draw.
        LookFonts.register(AllLooks.fontsForLook(look))
    }

    // -- ahead-of-the-playhead recording ----------------------------------------------------

    /** Recording ahead needs [RenderNode], available from API 29. */
    private val aheadOn = ahead && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    private val planned = ConcurrentHashMap<Long, Future<Result>>()
    /** Recently computed results, least recently used dropped past 8. */
    private val recent = object : LinkedHashMap<Long, Result>(16, 0.75f, true) {
        // This is checked after each insert, so at most 8 moments stay.
        override fun removeEldestEntry(e: MutableMap.MutableEntry<Long, Result>?) = size > 8
    }
    /** The last moment asked for; a jump back of more than a second restarts the plan. */
    @Volatile
    private var lastAskUs: Long = Long.MIN_VALUE
    /** Measured step between asks; 0 until measured, and nothing is planned then. */
    @Volatile
    private var stepUs = 0L

    /** Recorded planes by key, least recently used dropped past 6. */
    private val recordings = object : LinkedHashMap<Long, RenderNode>(8, 0.75f, true) {
        // At most 6 recordings are held. Older ones are dropped from the map but stay in any
        // Result still holding them.
        override fun removeEldestEntry(e: MutableMap.MutableEntry<Long, RenderNode>?) = size > 6
    }

    /** Timing and counters, logged under the debug tag when it is enabled. */
    private val perf = Perf(look?.code ?: "-")

    override fun softOk(): Boolean = super.softOk()
    override fun footWindowAt(timeUs: Long): FloatArray? = super.footWindowAt(timeUs)
    override fun planesAt(timeUs: Long): List<Plane>? = super.planesAt(timeUs)

    /** The pose of each posed word at this moment, or null when no word is posed. Words at
     *  rest get no pose. */
    private fun wordsAt(timeUs: Long): ((String) -> WordKeys.Pose?)? {
        // null lets the painter skip posing altogether.
        if (posedWords.isEmpty()) return null
        val lookMs = timeUs / 1000.0
        // Poses are measured from the word's line window start, in ms.
        return { id ->
            val posed = posedWords[id]
            if (posed == null) null else
                WordKeys.pose(posed.first, lookMs - posed.second)
                    .let { if (it.rest) null else it }
        }
    }

    /** A hash of the keyed words' state at this moment, so frames that differ only in a keyed
     *  word's pose get different keys. 0 when no word is keyed. */
    private fun wordsKey(timeUs: Long): Long {
        // 0 means no keyed words, and withWords then leaves the plane key unchanged.
        if (keyedWords.isEmpty()) return 0
        val lookMs = timeUs / 1000.0
        var key = 17L
        // Long overflow wraps, which is fine for a hash.
        for ((ov, windowStart) in keyedWords) key = key * 31 + WordKeys.stateKey(ov.kf, lookMs - windowStart)
        return key
    }

    /** Folds the words key into a plane key; the empty-plane sentinel -1 stays -1. */
    private fun withWords(engineKey: Long, wordsKey: Long): Long =
        if (wordsKey == 0L || engineKey == -1L) engineKey else mixKeys(engineKey, wordsKey)
            // -1 is the empty-plane sentinel; a real key must never collide with it.
            .let { if (it == -1L) it + 2 else it }

    /** The result for a moment: from the plan if one is close enough, else from the recent
     *  cache, else computed here. */
    private fun at(timeUs: Long): Result {
        if (aheadOn) {
            plan(timeUs)
            find(timeUs)?.let { f ->
                val t0 = System.nanoTime()
                val got = try {
                    // This waits up to 1.5 s. Timeout, a compute that threw, cancellation and
                    // interruption all end up as null and fall through to computing here.
                    f.get(AHEAD_WAIT_MS, TimeUnit.MILLISECONDS)
                } catch (e: Exception) {
                    null
                }
                perf.waited(System.nanoTime() - t0)
                if (got != null) return got
                // Failed or timed out: drop it and compute here.
                planned.values.remove(f)
            }
        }
        // recent is access-ordered, so even a read reorders it. That is why reads and writes both
        // hold its lock.
        synchronized(recent) { recent[timeUs] }?.let { return it }
        // The compute runs outside the lock. Two threads asking for the same moment can both
        // compute it, and the later write wins.
        return compute(timeUs, record = false).also { r -> synchronized(recent) { recent[timeUs] = r } }
    }

    /** The planned future for this moment, or the nearest one within a third of the step
     *  (at most 8 ms). */
    private fun find(timeUs: Long): Future<Result>? {
        // An exact match is taken before searching nearby moments.
        planned[timeUs]?.let { return it }
        val step = stepUs
        // The window is a third of the step, capped at 8000 µs. A 16,667 µs step gives 5,555 µs,
        // and a 33,333 µs step gives 11,111 µs, capped to 8000. With no measured step the cap is
        // used.
        val window = if (step > 0) (step / 3).coerceAtMost(8000) else 8000L
        var best: Future<Result>? = null
        var bestDrift = Long.MAX_VALUE
        for ((t, f) in planned) {
            val drift = abs(t - timeUs)
            // On equal drift the first one found is kept.
            if (drift <= window && drift < bestDrift) {
                best = f
                bestDrift = drift
            }
        }
        return best
    }

    private fun plan(timeUs: Long) {
        val last = lastAskUs
        // A moment more than one second before the last ask counts as a seek. The step is cleared,
        // so nothing is planned until two asks have measured a new step.
        if (last == Long.MIN_VALUE || timeUs < last - 1_000_000L) {
            // First call, or a jump back: start measuring again.
            lastAskUs = timeUs
            stepUs = 0L
            return
        }
        // Same moment or a small step back: nothing to plan.
        if (timeUs <= last) return
        val gap = timeUs - last
        lastAskUs = timeUs
        // Only plausible frame steps (4 ms to 250 ms) set the step.
        if (gap in 4_000L..250_000L) stepUs = gap
        val step = stepUs
        // Drop and cancel plans that fell more than [keepBehind] steps behind the playhead.
        val keep = keepBehind
        for ((t, f) in planned) {
            // Plans more than keepBehind steps behind are dropped, using a step of at least 33,333
            // µs. With the default of 8 and a 30 fps step, anything older than 266,664 µs goes.
            // Removing entries while iterating is allowed on a ConcurrentHashMap.
            if (t < timeUs - keep * maxOf(step, 33_333L)) {
                // cancel(false) never interrupts a compute that is already running. It finishes,
                // but its result has no entry left to be found.
                f.cancel(false)
                planned.remove(t)
            }
        }
        // Plan this moment and the next [AHEAD] steps, skipping any already covered.
        if (step > 0) for (i in 0..AHEAD) {
            val t = timeUs + i * step
            // A moment already covered by a nearby plan inside the find window is skipped, so two
            // slightly different times never get two futures.
            if (find(t) == null) planned.putIfAbsent(t, POOL.submit(Callable { compute(t, record = true) }))
        }
    }

    private fun compute(timeUs: Long, record: Boolean): Result {
        val cpu0 = Debug.threadCpuTimeNanos()
        val wall0 = System.nanoTime()
        val seconds = timeUs / 1e6
        // The person's position at this moment, when the mask provides one.
        val withPerson = input.personAt?.let { input.withPerson(it(seconds)) } ?: input
        // Keyed placement posed at this moment (in ms).
        val keyedInput = keyedBox?.inputAt(withPerson, timeUs / 1000.0) ?: withPerson
        val t1 = System.nanoTime()
        val frame = AllLooks.drawLookSafely(look, keyedInput, seconds)
        val t2 = System.nanoTime()
        val wk = wordsKey(timeUs)
        val behindKey = withWords(treeKey(frame.behind), wk)
        val frontKey = withWords(treeKey(frame.front), wk)
        val t3 = System.nanoTime()
        // The painter's running counters; what they grew by while recording is charged to this frame.
        val st = DomPainter.stats.get()!!
        // These are snapshots taken before recording. The growth of the two counters goes into the
        // layout and paint slots of perf.frame.
        val t0g = st[0]; val t0v = st[1]
        var behindNode: RenderNode? = null
        var frontNode: RenderNode? = null
        if (record) {
            // A plane whose key was already recorded reuses that node. Equal trees at different
            // moments therefore share one recording, and the words key keeps differing poses
            // apart.
            frame.behind?.let { tree -> behindNode = recorded(behindKey) ?: recordOf(tree, timeUs).also { keep(behindKey, it) } }
            frame.front?.let { tree -> frontNode = recorded(frontKey) ?: recordOf(tree, timeUs).also { keep(frontKey, it) } }
        }
        perf.frame(timeUs, record, t1 - wall0, t2 - t1, t3 - t2, st[0] - t0g, st[1] - t0v,
            Debug.threadCpuTimeNanos() - cpu0, System.nanoTime() - wall0)
        return Result(frame, behindKey, frontKey, behindNode, frontNode)
    }

    private fun recorded(key: Long): RenderNode? = synchronized(recordings) {
        // A node whose display list has been discarded is not reused, and a fresh recording is
        // made instead.
        recordings[key]?.takeIf { it.hasDisplayList() }
    }
    private fun keep(key: Long, r: RenderNode) = synchronized(recordings) { recordings[key] = r }

    /** Records a tree into a new node the size of the layer. */
    private fun recordOf(tree: Node, timeUs: Long): RenderNode {
        return RenderNode("look").also { n ->
            n.setPosition(0, 0, width, height)
            val rc = n.beginRecording(width, height)
            // endRecording is in finally so the node is never left mid-recording if painting
            // throws.
            try { DomPainter.paint(rc, tree, width.toFloat(), height.toFloat(), wordsAt(timeUs)) } finally { n.endRecording() }
        }
    }

    override fun frameKey(timeUs: Long): Long = at(timeUs).key

    override fun behindKey(timeUs: Long): Long = at(timeUs).behindKey

    override fun frontKey(timeUs: Long): Long = at(timeUs).frontKey

    private fun paintPlane(canvas: Canvas, tree: Node?, node: RenderNode?, timeUs: Long) {
        // A null tree is an empty plane. Nothing is drawn and nothing is counted.
        if (tree == null) return
        val t0 = System.nanoTime()
        when {
            // A recording can only be replayed on a hardware canvas.
            node != null && canvas.isHardwareAccelerated && node.hasDisplayList() -> {
                canvas.drawRenderNode(node)
                perf.replay(System.nanoTime() - t0)
                return
            }
        }
        // This path handles a software canvas, a moment that was not recorded, or a lost display
        // list. The tree is painted on the calling thread.
        DomPainter.paint(canvas, tree, width.toFloat(), height.toFloat(), wordsAt(timeUs))
        perf.direct(System.nanoTime() - t0)
    }

    override fun draw(canvas: Canvas, timeUs: Long) {
        val r = at(timeUs)
        // Behind is drawn first so the front plane lands on top of it.
        paintPlane(canvas, r.frame.behind, r.behindNode, timeUs)
        paintPlane(canvas, r.frame.front, r.frontNode, timeUs)
    }

    override fun drawBehind(canvas: Canvas, timeUs: Long) {
        val r = at(timeUs)
        paintPlane(canvas, r.frame.behind, r.behindNode, timeUs)
    }

    override fun drawFront(canvas: Canvas, timeUs: Long) {
        val r = at(timeUs)
        paintPlane(canvas, r.frame.front, r.frontNode, timeUs)
    }

    /** A one-line summary of this layer's timings and counters. */
    val stats: String
        get() = perf.line()

    companion object {
        private const val TAG = "RentaroPerf"
        private const val AHEAD = 6
        private const val AHEAD_WAIT_MS = 1500L

        /** Default number of steps behind the playhead that planned futures are kept. */
        const val KEEP_BEHIND = 8
        @JvmStatic
        @Volatile var keepBehind: Int = KEEP_BEHIND
        // The pool is created on first use, so layers that never plan ahead start no threads.
        private val POOL by lazy {
            // The pool size is the processor count minus 4, kept within 2..4. For example, 8 cores
            // give 4 threads, and 4 or 6 cores give 2.
            val n = (Runtime.getRuntime().availableProcessors() - 4).coerceIn(2, 4)
            val id = AtomicInteger()
            // Daemon threads never keep the process alive. The names are numbered from 1.
            Executors.newFixedThreadPool(n) { r -> Thread(r, "look-ahead-${id.incrementAndGet()}").apply { isDaemon = true } }
        }

        /** Key of a tree: an FNV-style hash over tags, text, style and attributes, with bit 39
         *  always set so a real key can never be the sentinel -1 used for no tree. */
        fun treeKey(tree: Node?): Long {
            if (tree == null) return -1L
            // These are the FNV-1a 64-bit offset basis and prime. Each value is xor-ed in and then
            // multiplied.
            var h = 1469598103934665603L
            fun mix(v: Int) { h = (h xor v.toLong()) * 0x100000001b3L }
            fun walk(n: Node) {
                mix(n.tag.hashCode())
                n.text?.let { mix(it.hashCode()) }
                // A null value mixes as 0.
                for ((k, v) in n.style) { mix(k.hashCode()); mix(v?.hashCode() ?: 0) }
                for ((k, v) in n.attrs) { mix(k.hashCode()); mix(v?.hashCode() ?: 0) }
                // Mixing the child count keeps trees with the same nodes but different nesting
                // apart.
                mix(n.children.size)
                for (c in n.children) walk(c)
            }
            walk(tree)
            // Keeping the low 40 bits and setting bit 39 puts every real key in [2^39, 2^40), so
            // it is positive and can never equal the -1 sentinel for no tree.
            return (h and 0xFF_FFFF_FFFFL) or (1L shl 39)
        }

        /** Key of a whole frame, from both planes. */
        fun keyOf(f: LookFrame): Long = mixKeys(treeKey(f.behind), treeKey(f.front))

        /** Two keys folded into one, with bit 39 set. */
        fun mixKeys(a: Long, b: Long): Long =
            ((a * 0x100000001b3L) xor b) * 0x100000001b3L and 0xFF_FFFF_FFFFL or (1L shl 39)

        // The alpha byte is dropped. For example, 0xFF112233 becomes "#112233".
        private fun hex(c: Int): String = "#%06x".format(c and 0xFFFFFF)

        /** The nearest aspect label for a width and height. */
        fun aspectOf(w: Int, h: Int): String {
            // For example, 1080×1920 gives 0.5625 (9:16), 1080×1350 gives 0.8 (4:5), and 1080×1080
            // gives 1.0 (1:1). With 0/0 the ratio is NaN, every test fails, and 9:16 is returned.
            val r = w.toDouble() / h
            return when {
                r > 1.2 -> "16:9"
                r > 0.9 -> "1:1"
                r > 0.7 -> "4:5"
                else -> "9:16"
            }
        }

        /** Text overrides converted to the look's types; null when unset or empty. */
        fun cleanText(t: TextOverrides?): CleanTextOverrides? {
            if (t == null || t == TextOverrides.EMPTY) return null
            return CleanTextOverrides(
                color = t.color?.let { c ->
                    TextColorConfig(c.mode, c.hex, c.stops?.map { s -> GradientStop(s.pos.toDouble(), s.hex) }, c.angle?.toDouble())
                },
                fontFamily = t.fontFamily,
                fontFace = t.fontFace?.takeIf { it.weight > 0 }?.let { s -> FontFaceSel(s.weight, s.italic) },
                casing = t.casing,
                letterSpacing = t.letterSpacing?.toDouble(),
                opacity = t.opacity?.toDouble(),
                rotate = t.rotate?.toDouble(),
                scaleX = t.scaleX?.toDouble(),
                scaleY = t.scaleY?.toDouble(),
                wordAnim = t.wordAnim,
                captionAnim = t.captionAnim,
                captionOut = t.captionOut,
                animSpeed = t.animSpeed?.toDouble(),
                motionBlur = t.motionBlur?.toDouble(),
                spoken = t.spoken,
                spokenHex = t.spokenHex,
                spokenGrow = t.spokenGrow?.toDouble(),
                upcoming = t.upcoming,
                upcomingDim = t.upcomingDim?.toDouble(),
                glow = t.glow?.let { g -> GlowConfig(g.hex, g.strength.toDouble()) },
            )
        }

        /** Builds the look's input from timed lines and the caption style. */
        fun buildInput(
            lines: List<ResolvedLine>,
            style: CaptionStyle,
            w: Int,
            h: Int,
            mask: PersonMask?,
            fps: Double,
            /** Whether the style's placement box is handed to the look. */
            useBox: Boolean = true,
        ): DrawInput {
            val words = ArrayList<CleanWord>()
            val caps = ArrayList<UserCaption>()
            for (line in lines) {
                for (w0 in line.words) {
                    val ov = style.words[w0.id]
                    val marked = LookHost.userMark(w0) > 0
                    // Only words that differ from the plain style get an override.
                    val ws: WordStyleOverride? = w0.takeIf {
                        // A word gets an override only if it has a colour, is hidden, has a scale
                        // other than 1, is marked, is a spot, or has a style entry.
                        it.color != null || it.hidden || it.scale != 1f || marked || it.spot || ov != null
                    }?.let {
                        WordStyleOverride(
                            emph = marked.takeIf { m -> m },
                            color = it.color?.let { c -> hex(c) },
                            spotlight = it.spot.takeIf { s -> s },
                            size = it.scale.takeIf { s -> s != 1f }?.toDouble(),
                            t = ov?.t?.let { t ->
                                WordTransform(
                                    dx = t.dx?.toDouble(),
                                    dy = t.dy?.toDouble(),
                                    s = t.s?.toDouble(),
                                    r = t.r?.toDouble(),
                                )
                            },
                            text = ov?.text?.let { t -> cleanText(t) },
                            hide = it.hidden.takeIf { x -> x }?.let { true },
                        )
                    }
                    // Times go from ms to seconds, and the end is never before the start. For
                    // example, start 1200 and end 1100 both give 1.2.
                    words += CleanWord(
                        id = w0.id,
                        text = w0.text,
                        start = w0.startMs / 1000.0,
                        end = maxOf(w0.endMs, w0.startMs) / 1000.0,
                        userMark = LookHost.userMark(w0),
                        keyMark = LookHost.keyMark(w0),
                        style = ws,
                    )
                }
                // A line's override is stored under its first word's id.
                val lo = line.words.firstOrNull()?.let { style.lines[it.id] }?.let {
                    LineOverride(
                        textColor = it.textColor,
                        accentColor = it.accentColor,
                        fontScale = it.fontScale?.toDouble(),
                        box = it.box?.let { b -> PctBox(b.xPercent.toDouble(), b.yPercent.toDouble(), b.widthPercent.toDouble()) },
                        captionLines = it.captionLines,
                        emphBox = it.emphBox?.let { b -> PctBox(b.xPercent.toDouble(), b.yPercent.toDouble(), b.widthPercent.toDouble()) },
                        emphFontScale = it.emphFontScale?.toDouble(),
                        layoutMode = it.layoutMode,
                        text = cleanText(it.text),
                    )
                }
                caps += UserCaption(line.words.map { it.id }, false, lo)
            }
            // sortBy is stable, so words with the same start keep their line order.
            words.sortBy { it.start }
            // Colours resolved with the editor's rules, then passed on as hex strings.
            val reading = StyleMath.userText(style.textColor)?.let { hex(it) }
            val accent = StyleMath.userAccent(style.accentColor)?.let { hex(it) }
            // Scales of 1 are left unset.
            val usScale = style.sizeScale.toDouble().takeIf { it != 1.0 }
            val choice = TemplateDress(textColor = reading, accentColor = accent,
                box = if (useBox) LookHost.boxOf(style) else null,
                sizeScale = usScale,
                lines = style.rows.takeIf { it == 2 },
                text = cleanText(style.text),
                layoutMode = style.layoutMode,
                titleSizeScale = style.emphFontScale.toDouble().takeIf { it != 1.0 },
                titleBox = LookHost.titleBoxOf(style))
            val frame = FrameInfo(width = w.toDouble(), height = h.toDouble(), fps = fps, aspect = aspectOf(w, h))
            // Person positions are only available from a subject mask.
            val grids = (mask as? SubjectMask)?.let { PersonGrids(it, w, h) }
            // LookInputs.now() may be null, and then neither clips nor a capture still is passed.
            val inputs = LookInputs.now()
            return DrawInput(
                words = words,
                captions = caps,
                dress = choice,
                personAt = grids?.let { g -> { t: Double -> g.at(t) ?: PersonSnap(t) } },
                photos = inputs?.photos?.takeUnless { it.isEmpty() },
                camera = inputs?.camera?.invoke(w, h),
                frame = frame,
            )
        }
    }

    /** Per-look timing and painter counters. */
    private class Perf(val code: String) {
        /** Logging is on when the tag is loggable at DEBUG; checked at most every two seconds. */
        private var checkedAt = 0L
        private var on = false

        /**
         * Log.isLoggable is re-read at most every 2000 ms of uptime. Between checks the cached
         * answer is used.
         */
        @Synchronized fun enabled(): Boolean {
            val now = SystemClock.uptimeMillis()
            if (now - checkedAt > 2000) {
                checkedAt = now
                on = Log.isLoggable(TAG, Log.DEBUG)
            }
            return on
        }

        // Frames worked out, how many of them ahead, and the time spent in each step.
        private var n = 0; private var aheadN = 0
        private var personNs = 0L; private var treeNs = 0L; private var keyNs = 0L
        private var layoutNs = 0L; private var paintNs = 0L; private var cpuNs = 0L; private var wallNs = 0L; private var waitNs = 0L
        /** The painter's counters when this layer was made; later readings are taken relative to these. */
        private val counts0 = LongArray(6) { DomPainter.counts[it] }
        private var replayNs = 0L; private var directNs = 0L; private var replays = 0; private var directs = 0

        /**
         * The sums always grow. Only the log line depends on the debug tag.
         */
        @Synchronized fun frame(t: Long, rec: Boolean, person: Long, tree: Long, key: Long, layout: Long, paint: Long, cpu: Long, wall: Long) {
            n++; if (rec) aheadN++
            personNs += person; treeNs += tree; keyNs += key; layoutNs += layout; paintNs += paint; cpuNs += cpu; wallNs += wall
            if (enabled()) Log.d(TAG, "look $code t=${t / 1000}ms ${if (rec) "ahead" else "inline"} " +
                "person=%.1f tree=%.1f key=%.1f layout=%.1f paint=%.1f cpu=%.1f wall=%.1f ms".format(
                    person / 1e6, tree / 1e6, key / 1e6, layout / 1e6, paint / 1e6, cpu / 1e6, wall / 1e6,
                ))
        }
        @Synchronized fun waited(ns: Long) { waitNs += ns }
        @Synchronized fun replay(ns: Long) { replays++; replayNs += ns; summary() }
        @Synchronized fun direct(ns: Long) { directs++; directNs += ns; summary() }

        /** Logs the summary line every 30 planes drawn. */
        private fun summary() {
            // This logs on every 30th plane drawn (replayed or painted), and only while the tag is
            // loggable.
            if ((replays + directs) % 30 == 0) if (enabled()) Log.d(TAG, line())
        }

        /** A painter counter's growth since this layer was made, per frame worked out. */
        private fun countPerFrame(i: Int) = if (n > 0) (DomPainter.counts[i] - counts0[i]).toDouble() / n else 0.0

        @Synchronized fun line(): String {
            fun per(ns: Long, count: Int) = if (count > 0) ns / 1e6 / count else 0.0
            val drawn = replays + directs
            // Milliseconds per shadow picture made.
            val shadowMs = if (countPerFrame(4) > 0.0) countPerFrame(5) / countPerFrame(4) / 1e6 else 0.0
            return ("look %s planes drawn=%d (replayed %d, %.2f ms each; painted there %d, %.2f ms each) waited %.2f ms/plane | " +
                "worked out %d (%d ahead): person %.2f tree %.2f key %.2f layout %.2f paint %.2f = cpu %.2f wall %.2f ms/frame | " +
                "GPU asks per frame: %.1f layers without a blur, %.1f filtered on the GPU (%.1f blur passes), " +
                "%.1f shadow pictures drawn (%.2f made, %.1f ms each)").format(
                code, drawn, replays, per(replayNs, replays), directs, per(directNs, directs), per(waitNs, drawn),
                n, aheadN, per(personNs, n), per(treeNs, n), per(keyNs, n), per(layoutNs, n), per(paintNs, n),
                per(cpuNs, n), per(wallNs, n),
                countPerFrame(0), countPerFrame(1), countPerFrame(2), countPerFrame(3), countPerFrame(4), shadowMs,
            )
        }
    }

    /** One moment's frame, its plane keys and any recorded planes. */
    private class Result(
        val frame: LookFrame,
        val behindKey: Long,
        val frontKey: Long,
        val behindNode: RenderNode?,
        val frontNode: RenderNode?,
    ) {
        /** Key of the whole frame; -1 when both planes are empty. */
        val key: Long
            get() = if (behindKey == -1L && frontKey == -1L) -1L else mixKeys(behindKey, frontKey)
    }
}
