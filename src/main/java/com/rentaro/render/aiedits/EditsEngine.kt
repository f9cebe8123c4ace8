package com.rentaro.render.aiedits

import android.content.Context
import android.util.Log

import com.rentaro.render.captions.engine.Advance
import com.rentaro.render.graphics.GraphicsEngine
import com.rentaro.render.graphics.paint.Images
import com.rentaro.render.graphics.text.GraphicsFonts
import com.whl.quickjs.android.QuickJSLoader
import com.whl.quickjs.wrapper.JSFunction
import com.whl.quickjs.wrapper.QuickJSContext

import java.io.File
import java.util.HashMap
import java.util.concurrent.Executors

import org.json.JSONObject

/**
 * The JS edit engine (aiedits/edits.js) evaluated in-process with QuickJS.
 * One loaded bytecode blob feeds several evaluation threads, because a QuickJS
 * context is pinned to the thread that created it.
 */
class EditsEngine private constructor(private val context: Context) {
    /**
     * This is read only when no cached bytecode exists.
     */
    private val source: String by lazy {
        context.assets.open("aiedits/edits.js").bufferedReader().use { it.readText() }
    }
    val fonts: GraphicsFonts = GraphicsFonts.get(context)
    val images: Images get() = GraphicsEngine.get(context).images

    init { registerFonts() }

    /** Registers the bundled edit font families with the shared font resolver. */
    private fun registerFonts() {
        try {
            val map = org.json.JSONObject(
                context.assets.open("aiedits/fonts.json").bufferedReader().use { it.readText() })
            map.keys().forEach { id ->
                val arr = map.getJSONArray(id)
                val families = List(arr.length()) { i ->
                    val row = arr.getJSONArray(i)
                    List(row.length()) { j ->
                        val f = row.getJSONObject(j)
                        val file = f.getString("file")
                        GraphicsFonts.Face(
                            "aiedits/$file",
                            f.getInt("minW"),
                            f.getInt("maxW"),
                            variable = f.optBoolean("variable"),
                            bundled = true,
                            asset = "aiedits/fonts/$file",
                        )
                    }
                }
                // Ids are lowercased before they become keys. If parsing fails part way, the
                // families added so far stay.
                fonts.extra[id.lowercase()] = GraphicsFonts.Family(id, families)
            }
        } catch (e: Exception) {
            Log.w(TAG, "fonts: ${e.message}")
        }
    }

    private val bytecodeFile by lazy {
        // The name carries the last update time, so an app update always misses the old file and
        // compiles afresh. If the lookup fails, the time is 0.
        val updated = runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).lastUpdateTime
        }.getOrDefault(0L)
        File(context.filesDir, "aiedits/edits-$updated.qjsbc")
    }

    @Volatile private var bytecode: ByteArray? = null
    @Volatile private var catalogueSet = false
    private fun cachedBytecode(): ByteArray? = runCatching {
        bytecodeFile.takeIf { it.exists() && it.length() > 0 }?.readBytes()
    }.getOrNull()

    /** Compiled once per app version: a cold start reads this instead of compiling it again. */
    private fun saveBytecode(b: ByteArray) {
        runCatching {
            // This clears every file in the folder first, so bytecode kept for an earlier app
            // version does not linger.
            bytecodeFile.parentFile?.listFiles()?.forEach { it.delete() }
            bytecodeFile.parentFile?.mkdirs()
            // The bytes go to a ".part" file that is then renamed, so a reader never finds a
            // half-written file under the real name. cachedBytecode also skips a zero-length file.
            // Any failure here is swallowed, and the next cold start compiles again.
            File(bytecodeFile.path + ".part").also { it.writeBytes(b) }.renameTo(bytecodeFile)
        }
    }

    /** One evaluation thread plus its context. A context lives and dies with the
     *  thread that created it, so the two are never separated. */
    inner class Ctx(name: String, prio: Int) {
        private var q: QuickJSContext? = null
        private val exec = Executors.newSingleThreadExecutor { r -> Thread(r, name).apply { priority = prio } }
        private val fns = HashMap<String, JSFunction>()
        internal var renderId = -1L

        /** Runs `job` on this lane's thread and returns its future without waiting. */
        fun <T> submit(job: () -> T): java.util.concurrent.Future<T> = exec.submit(
            java.util.concurrent.Callable { job() },
        )

        /**
         * If the timeout passes, get throws a TimeoutException. Every caller catches it and
         * returns its fallback. The job is not cancelled.
         */
        fun <T> await(timeoutMs: Long = 60_000, job: () -> T): T = submit(job).get(timeoutMs, java.util.concurrent.TimeUnit.MILLISECONDS)

        /**
         * This must run on this lane's own thread. Both the context and the unsynchronized
         * function cache belong to it. A result that is not a String comes back as null.
         */
        internal fun call(fn: String, vararg args: Any?): String? {
            val f = fns.getOrPut(fn) {
                val ns = ctx().globalObject.getJSObject("__rentaroEdits")
                // The namespace object is released once its function is taken. The function itself
                // stays cached for the lifetime of the context.
                val g = ns.getJSFunction(fn)
                ns.release()
                g
            }
            return f.call(*args) as? String
        }

        private fun ctx(): QuickJSContext {
            q?.let { return it }
            val tContext = System.nanoTime()
            QuickJSLoader.init()
            val nc = QuickJSContext.create()
            Log.i(TAG, "context made in ${(System.nanoTime() - tContext) / 1_000_000} ms " +
                "(${Thread.currentThread().name})")
            // 2 MiB of native stack for the engine's recursion.
            nc.setMaxStackSize(2 * 1024 * 1024)
            val g = nc.globalObject
            g.setProperty("__rentaroMeasure", com.whl.quickjs.wrapper.JSCallFunction { args ->
                measure(args.getOrNull(0) as? String ?: "", args.getOrNull(1) as? String ?: "")
            })
            g.setProperty("__rentaroLog", com.whl.quickjs.wrapper.JSCallFunction { args ->
                Log.w(TAG, "js: ${args.getOrNull(0)}"); null
            })
            // ctx.measureText: the full metrics as JSON, synchronously, from the same
            // paint settings `measure` uses.
            g.setProperty("__rentaroTextMetrics", com.whl.quickjs.wrapper.JSCallFunction { args ->
                textMetrics(args.getOrNull(0) as? String ?: "", args.getOrNull(1) as? String ?: "")
            })
            val tLoad = System.nanoTime()
            val bc = bytecode ?: cachedBytecode()
            if (bc != null) {
                bytecode = bc
                nc.execute(bc) // one loaded blob, one context per thread
            } else {
                // No cached bytecode yet: compile the source and keep the result on disk.
                val fresh = nc.compile(source, "edits.js")
                bytecode = fresh
                saveBytecode(fresh)
                nc.execute(fresh)
            }
            Log.i(TAG, "engine loaded in ${(System.nanoTime() - tLoad) / 1_000_000} ms " +
                "(${Thread.currentThread().name})")
            return nc.also { q = it }
        }

        fun warm() { ctx() }
    }

    /** The planner: plan, panel and the other catalogue calls all run on this one context. */
    private val planner = Ctx("rentaro-edits-plan", Thread.NORM_PRIORITY - 1)

    /** The speculative lanes that render frames ahead, at normal priority. */
    val lanes: List<Ctx> by lazy {
        List(LANES) { i ->
            Ctx("rentaro-edits-ahead-$i", Thread.NORM_PRIORITY)
        }
    }
    /** The lane for frames needed right away; it runs above the speculative lanes. */
    val now: Ctx by lazy { Ctx("rentaro-edits-now", Thread.MAX_PRIORITY - 3) }
    /**
     * Each warm-up runs on its lane's thread, because a context can only be made there.
     */
    fun warmLanes(): List<java.util.concurrent.Future<*>> = lanes.map { it.submit { it.warm() } }

    fun plan(askJson: String): String = try {
        // Start loading the lane contexts while the plan runs.
        warmLanes()
        val tQueue = System.nanoTime()
        // Planning gets twice the default wait.
        val r = planner.await(timeoutMs = 120_000) {
            if (!catalogueSet) {
                runCatching { context.assets.open("graphics/library.json").bufferedReader().use { it.readText() } }
                    .getOrNull()?.let { planner.call("setCatalogue", it) }
                // This is set even when the asset cannot be read, so the read is not retried. If
                // setCatalogue throws, this line is not reached and the next call tries again.
                catalogueSet = true
            }
            val tRun = System.nanoTime()
            val out = planner.call("plan", askJson)
            Log.i(TAG, "plan: waited ${(tRun - tQueue) / 1_000_000} ms, " +
                "ran ${(System.nanoTime() - tRun) / 1_000_000} ms")
            out
        }
        r ?: "{\"error\":\"no answer\"}"
    } catch (e: Exception) {
        Log.w(TAG, "plan: ${e.message}")
        // JSONObject escapes the message, and a null message falls back to a fixed text.
        JSONObject().put("error", e.message ?: "planning failed").toString()
    }

    fun panel(askJson: String): String = try { planner.await { planner.call("panel", askJson) } ?: "{}" } catch (e: Exception) { "{}" }

    fun revise(askJson: String): String = try { planner.await { planner.call("revise", askJson) } ?: "{}" } catch (e: Exception) { "{}" }

    fun kesarAsk(askJson: String): String = try { planner.await { planner.call("kesarAsk", askJson) } ?: "{}" } catch (e: Exception) { "{}" }

    fun kesarUi(slotsJson: String): String = try { planner.await { planner.call("kesarUi", slotsJson) } ?: "{}" } catch (e: Exception) { "{}" }

    fun templatesFor(askJson: String): String = try {
        planner.await {
            // The catalogue is handed to the engine once, before the first call that needs it.
            if (!catalogueSet) {
                runCatching { context.assets.open("graphics/library.json").bufferedReader().use { it.readText() } }
                    .getOrNull()?.let { planner.call("setCatalogue", it) }
                catalogueSet = true
            }
            planner.call("templatesFor", askJson)
        } ?: "{}"
    } catch (e: Exception) { "{}" }

    fun music(askJson: String): String = try { planner.await { planner.call("music", askJson) } ?: "null" } catch (e: Exception) { "null" }

    fun footage(askJson: String): String = try { planner.await { planner.call("footage", askJson) } ?: "null" } catch (e: Exception) { "null" }

    /** The look ids the engine offers; empty when it cannot answer. */
    fun lookIds(): List<String> = try {
        val arr = org.json.JSONArray(planner.await { planner.call("lookIds") } ?: "[]")
        List(arr.length()) { arr.getString(it) }
    } catch (e: Exception) { emptyList() }

    private var nextRender = 1L
    /** renderId -> the render JSON; only the four newest are kept. */
    private val renders = java.util.concurrent.ConcurrentHashMap<Long, String>()

    @Synchronized fun register(renderJson: String): Long {
        val id = nextRender++
        renders[id] = renderJson
        // Ids only grow, so dropping the smallest keys keeps the newest four. Registering id 5
        // evicts id 1.
        while (renders.size > 4) renders.keys.minOrNull()?.let { renders.remove(it) }
        return id
    }

    /** One frame's layers on `ctx`'s own context, syncing its render only when the
     *  id is new to IT. `none` asks for no background, so the frame is drawn over
     *  whatever lies beneath it; it defaults to false. */
    fun frame(ctx: Ctx, id: Long, t: Double, w: Int, h: Int, lite: Boolean, none: Boolean = false): String? = try {
        // renderId starts at -1 and ids start at 1, so a lane's first frame always syncs.
        if (ctx.renderId != id) {
            // A render evicted by register is gone for good, so the frame yields null and is not
            // drawn.
            val json = renders[id] ?: return null
            ctx.call("setRender", json)
            ctx.renderId = id
        }
        ctx.call("frame",
            "{\"t\":$t,\"width\":$w,\"height\":$h,\"lite\":$lite${if (none) ",\"background\":\"none\"" else ""}}")
    } catch (e: Exception) { Log.w(TAG, "frame $t: ${e.message}"); null }

    /** Per-thread measuring paints, keyed by font and font-set version. */
    private val paints = object : ThreadLocal<HashMap<String, android.text.TextPaint>>() {
        override fun initialValue() = HashMap<String, android.text.TextPaint>()
    }

    fun measure(text: String, font: String): Double {
        if (text.isEmpty()) return 0.0
        val cache = paints.get()!!
        // Keyed on the font-set version, so a newly loaded face takes effect.
        val key = font + "|" + fonts.version.get()
        val paint = cache.getOrPut(key) {
            // Past 400 entries the whole cache is dropped. Entries keyed on an older font-set
            // version are only cleared this way.
            if (cache.size > 400) cache.clear()
            val a = parseFont(font)
            val face = fonts.resolve(a.stack, a.weight, a.italic, a.size)
            android.text.TextPaint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
                typeface = face.typeface
                textSize = a.size.coerceAtLeast(0.01f)
                isFakeBoldText = face.fakeBold
                textSkewX = face.skewX
                isSubpixelText = true; isLinearText = true
                Advance.exact(this)
            }
        }
        return Advance.of(paint, text).toDouble()
    }

    /** The same measurement as ctx.measureText returns it.
     *
     *  `width` is the advance, the same number `measure` reports.
     *
     *  The bounding box is what the text actually draws, taken from the glyph path.
     *
     *  Drawn at the origin: the offsets are properties of the font and string, and
     *  the caller composes them with its own transform. */
    fun textMetrics(text: String, font: String): String {
        val a = parseFont(font)
        val face = fonts.resolve(a.stack, a.weight, a.italic, a.size)
        val paint = android.text.TextPaint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
            typeface = face.typeface
            textSize = a.size.coerceAtLeast(0.01f)
            isFakeBoldText = face.fakeBold
            textSkewX = face.skewX
            isSubpixelText = true; isLinearText = true
            Advance.exact(this)
        }
        // The advance, which is what `width` reports.
        val width = if (text.isEmpty()) 0f else Advance.of(paint, text)
        val ink = android.graphics.RectF()
        if (text.isNotEmpty()) {
            val p = android.graphics.Path()
            paint.getTextPath(text, 0, text.length, 0f, 0f, p)
            // Exact bounds rather than the control-point box.
            p.computeBounds(ink, true)
        }
        val fm = paint.fontMetrics
        // The face's own vertical extent, scaled, when it has one; otherwise the paint's.
        val fAsc = face.ascent?.let { it * a.size } ?: -fm.ascent
        val fDesc = face.descent?.let { it * a.size } ?: fm.descent
        // Non-finite values are reported as 0.
        fun f(n: Float) = if (Math.abs(n) <= Float.MAX_VALUE) n.toDouble() else 0.0
        // The box is empty for empty text and for text that draws no ink, such as spaces. All four
        // ink fields are then 0.
        val empty = ink.isEmpty
        return org.json.JSONObject()
            .put("width", f(width))
            .put("actualBoundingBoxLeft", if (empty) 0.0 else f(-ink.left))
            .put("actualBoundingBoxRight", if (empty) 0.0 else f(ink.right))
            .put("actualBoundingBoxAscent", if (empty) 0.0 else f(-ink.top))
            .put("actualBoundingBoxDescent", if (empty) 0.0 else f(ink.bottom))
            .put("fontBoundingBoxAscent", f(fAsc))
            .put("fontBoundingBoxDescent", f(fDesc))
            .toString()
    }

    companion object {
        /** Speculative evaluation lanes: the processor count minus four, kept between two and four. */
        val LANES: Int = (Runtime.getRuntime().availableProcessors() - 4).coerceIn(2, 4)
        private const val TAG = "RentaroEdits"

        @Volatile private var instance: EditsEngine? = null
        /** The single shared engine, built on the application context. */
        fun get(context: Context): EditsEngine = instance ?: synchronized(this) {
            // The application context is kept so that no activity is held by the shared instance.
            instance ?: EditsEngine(context.applicationContext).also { instance = it }
        }

        /** A CSS font shorthand, parsed into weight, style, size and family stack. */
        fun parseFont(font: String): FontAsk {
            // Example: "italic 600 24px/1.2 \"Inter\", sans-serif" gives weight 600, italic, size
            // 24 and the stack [Inter, sans-serif].
            val tokens = font.trim().split(Regex("\\s+"))
            var weight = 400
            var italic = false
            var i = 0
            while (i < tokens.size) {
                val token = tokens[i]
                // The first size token ends the style part. Everything after it is the family
                // list.
                if (token.matches(Regex("""^\d*\.?\d+(px|em|rem|pt|%)(/\S+)?$"""))) break
                when {
                    token == "italic" || token == "oblique" -> italic = true
                    // Any integer token is taken as the weight, without a range check.
                    token.toIntOrNull() != null -> weight = token.toInt()
                    token == "bold" -> weight = 700
                }
                i++
            }
            // Only the number is kept and the unit is dropped, so "2em" gives 2. With no size
            // token, the size is 16 and the stack is empty.
            val size = tokens.getOrNull(i)?.substringBefore('/')?.let {
                Regex("""^(\d*\.?\d+)""").find(it)?.value?.toFloatOrNull()
            } ?: 16f
            val stack = tokens.drop(i + 1).joinToString(" ").split(',').mapNotNull {
                it.trim().trim('"', '\'').takeIf(String::isNotEmpty)
            }
            return FontAsk(weight, italic, size, stack)
        }
    }

    class FontAsk(val weight: Int, val italic: Boolean, val size: Float, val stack: List<String>)
}
