package com.rentaro.render.graphics

import android.content.Context
import android.util.Log
import com.rentaro.render.graphics.dom.Interned
import com.rentaro.render.graphics.dom.Json
import com.rentaro.render.graphics.paint.Images
import com.rentaro.render.graphics.text.GraphicsFonts
import com.whl.quickjs.android.QuickJSLoader
import com.whl.quickjs.wrapper.JSFunction
import com.whl.quickjs.wrapper.QuickJSContext
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * The Graphics render path. [load] pulls a template's ES-module closure from
 * the library's site, caches it on disk per library version, and extracts its
 * meta; [draw] then calls the host's draw function with a small JSON args
 * string and returns the op stream.
 *
 * Two QuickJS runtime hosts, each on its own thread:
 *   - fg: on-demand draws.
 *   - bg: meta extraction, rules calls and background draws.
 */
class GraphicsEngine private constructor(private val context: Context) {

    val library = GraphicsLibrary.get(context)
    val fonts = GraphicsFonts.get(context)
    val images = Images(context)
    private val packDir = File(context.filesDir, "graphics/pack/${library.version}").apply { mkdirs() }
    private val io = Executors.newFixedThreadPool(3) { r -> Thread(r, "rentaro-graphics-io") }
    private val metas = ConcurrentHashMap<String, TemplateMeta>()
    // Wall-clock of the last failed fetch per template. A transient failure
    // must not poison the template for the process's life — retry after a
    // cooldown instead.
    private val failedAt = ConcurrentHashMap<String, Long>()
    private val inFlight = ConcurrentHashMap<String, Future<TemplateMeta?>>()

    // Two independent runtime hosts, each confined to its own thread (QuickJS
    // contexts are not re-entrant). fg serves on-demand draws; bg serves meta
    // extraction, rules calls and background draws.
    private val fg = Host("rentaro-graphics-js", 7)
    private val bg = Host("rentaro-graphics-js-bg", 4)

    val lanes: List<Lane> by lazy { List(LANES) { Lane(it) } }
    val version = AtomicInteger(0) // bumped when a template's meta becomes ready

    init {
        io.execute { runCatching { fonts.fetchAll() } }
        // Drop packs cached for other library versions.
        File(context.filesDir, "graphics/pack").listFiles()
            ?.filter { it.name != library.version }
            ?.forEach { it.deleteRecursively() }
    }

    /** Combined epoch: bumps when templates load, fonts arrive or images arrive —
     *  a render keyed on this re-draws when any of them lands, instead of
     *  freezing on whatever partial state existed at first compose. */
    fun stamp(): Long = version.get() * 1_000_003L + fonts.version.get() * 7919L + images.version.get()

    fun meta(id: String): TemplateMeta? = metas[id]
    fun isLoaded(id: String) = metas.containsKey(id)

    /** Kick off a background load if needed, without waiting (used when a scene appears). */
    fun prefetch(id: String) {
        if (metas.containsKey(id) || inFlight.containsKey(id)) return
        failedAt[id]?.let {
            if (System.currentTimeMillis() - it < FAIL_COOLDOWN_MS) return
        }
        inFlight.computeIfAbsent(id) { io.submit(Callable { loadNow(id) }) }
    }

    /** Blocking load. Returns meta or null on failure. */
    fun load(id: String, timeoutMs: Long = 20_000): TemplateMeta? {
        metas[id]?.let { return it }
        prefetch(id)
        // The load may have finished between the check above and here.
        val f = inFlight[id] ?: return metas[id]
        return try {
            f.get(timeoutMs, TimeUnit.MILLISECONDS)
        } catch (e: Exception) { null }
    }

    private fun loadNow(id: String): TemplateMeta? {
        return try {
            if (!fetchPack(id)) {
                failedAt[id] = System.currentTimeMillis()
                return null
            }
            // Meta extraction runs on the bg host.
            val meta = bg.run {
                bg.ensure(id)
                (bg.ctx().globalObject.getJSFunction("__rentaroMeta")
                    .call(id) as? String)?.let { TemplateMeta.parse(it) }
            }
            if (meta != null) {
                metas[id] = meta
                version.incrementAndGet()
            } else {
                failedAt[id] = System.currentTimeMillis()
            }
            meta
        } catch (e: Exception) {
            Log.w(TAG, "load ${id}: ${e.message}")
            failedAt[id] = System.currentTimeMillis()
            null
        } finally {
            inFlight.remove(id)
        }
    }

    /**
     * Draw on the foreground or background host. A host evaluates a template's
     * module once and then stays warm. Returns the op stream or null.
     */
    fun draw(
        id: String,
        argsJson: String,
        background: Boolean = false,
    ): String? = try {
        val host = if (background) bg else fg
        host.run { host.ensure(id); host.draw(argsJson) }
    } catch (e: Exception) { Log.w(TAG, "draw: ${e.message}"); null }

    /**
     * Calls `__rentaroRules[name]` on the background host, loading rules.js
     * on first use. Returns the JSON string or null.
     */
    fun rules(name: String, vararg args: Any?): String? = try {
        bg.run {
            val q = bg.ctx()
            if (!bg.rulesReady) {
                q.evaluate(
                    context.assets.open("graphics/rules.js").bufferedReader().readText(),
                    "rules.js",
                )
                bg.rulesReady = true
            }
            val obj = q.globalObject.getJSObject("__rentaroRules")
            val fn = obj.getJSFunction(name)
            val r = fn.call(*args.map { if (it is Float) it.toDouble() else it }
                .toTypedArray()) as? String
            fn.release(); obj.release()
            r
        }
    } catch (e: Exception) { Log.w(TAG, "rules $name: ${e.message}"); null }

    // ── Pack fetch (closure walk) ────────────────────────────────────────────

    private val importRe = Regex("""(?:from|import)\s*["'](\./[^"']+|\.\./[^"']+)["']""")

    internal fun resolve(base: String, name: String): String {
        if (!name.startsWith("./") && !name.startsWith("../")) return name
        val parts = base.split('/').dropLast(1).toMutableList()
        for (p in name.split('/')) when (p) {
            "." -> {}
            ".." -> if (parts.isNotEmpty()) parts.removeAt(parts.size - 1)
            else -> parts.add(p)
        }
        return parts.joinToString("/")
    }

    internal fun readPackFile(path: String): String? {
        val f = packFile(path) ?: return null
        if (f.exists()) return f.readText()
        return fetchFile(path)
    }

    /** Resolves [path] under [packDir], or null if it would land outside it. */
    private fun packFile(path: String): File? = try {
        val f = File(packDir, path)
        val base = packDir.canonicalFile.path + File.separator
        if (f.canonicalFile.path.startsWith(base)) f else null
    } catch (e: Exception) { null }

    /** Walk [id]'s import closure, pulling missing files from the library's site. */
    private fun fetchPack(id: String): Boolean {
        val queue = ArrayDeque(listOf("$id.js"))
        val seen = HashSet<String>()
        while (queue.isNotEmpty()) {
            val path = queue.removeFirst()
            if (!seen.add(path)) continue
            val src = readPackFile(path) ?: return false
            importRe.findAll(src).forEach { m -> queue.add(resolve(path, m.groupValues[1])) }
        }
        return true
    }

    private fun fetchFile(path: String): String? {
        val f = packFile(path) ?: return null
        return try {
            val conn = (URL(library.site + "/graphics/$path?v=" + library.version)
                .openConnection() as HttpURLConnection).apply {
                connectTimeout = 15_000; readTimeout = 30_000
            }
            val text = try {
                if (conn.responseCode != 200) return null
                conn.inputStream.bufferedReader().use { it.readText() }
            } finally { conn.disconnect() }
            f.parentFile?.mkdirs()
            val tmp = File(f.path + ".part"); tmp.writeText(text); tmp.renameTo(f)
            text
        } catch (e: Exception) { Log.w(TAG, "fetch $path: ${e.message}"); null }
    }

    /**
     * One ahead-pipeline lane: its own host with its own context and thread,
     * so a lane is driven sequentially and never shares a context with another.
     */
    inner class Lane(val index: Int) {
        private val h = Host("rentaro-graphics-ahead-$index", 5)

        /** Run [job] on this lane's thread. */
        fun <T> submit(job: () -> T): java.util.concurrent.Future<T> = h.exec.submit(Callable { job() })

        /** Draw [id] on this lane. */
        fun draw(id: String, argsJson: String): String? = try {
            h.ensure(id)
            h.draw(argsJson)
        } catch (e: Exception) {
            Log.w(TAG, "lane draw: ${e.message}")
            null
        }

        /** Pre-eval [id]'s module so the first real call skips it. */
        fun warm(id: String) {
            if (isLoaded(id)) runCatching { h.ensure(id) }
        }
    }

    /** Single-threaded QuickJS host: owns one context and its evaluated templates. */
    internal inner class Host(name: String, prio: Int) {
        val exec: ExecutorService = Executors.newSingleThreadExecutor { r -> Thread(r, name).apply { priority = prio } }
        var q: QuickJSContext? = null
        var drawFn: JSFunction? = null
        val evaluated = HashSet<String>()
        var rulesReady = false

        fun <T> run(f: () -> T): T = exec.submit(Callable { f() }).get(30, TimeUnit.SECONDS)

        fun ctx(): QuickJSContext {
            q?.let { return it }
            QuickJSLoader.init()
            return QuickJSContext.create().also { c ->
                c.setMaxStackSize(1024 * 1024)
                c.setModuleLoader(object : QuickJSContext.DefaultModuleLoader() {
                    override fun getModuleStringCode(moduleName: String): String =
                        readPackFile(moduleName) ?: "export default undefined;"

                    override fun moduleNormalizeName(baseModuleName: String, moduleName: String): String =
                        resolve(baseModuleName, moduleName)
                })
                c.evaluate(
                    context.assets.open("graphics/host.js").bufferedReader().readText(),
                    "host.js",
                )
                drawFn = c.globalObject.getJSFunction("__rentaroDraw")
                q = c
            }
        }

        fun ensure(id: String): Boolean {
            if (evaluated.contains(id)) return true
            // Loads only the template's module closure; rules.js is evaluated
            // lazily by rules() when a consumer asks.
            ctx().evaluateModule(
                "import t from './${id}.js';\n" +
                    "globalThis.__rentaroRegister(${Json.quote(id)}, { default: t });\n",
                "__load_$id",
            )
            evaluated.add(id)
            return true
        }

        // Id table returned by the previous r3 draw, spliced into the next
        // draw's args.
        private var answer: String = "[]"

        fun draw(argsJson: String): String? {
            val fn = drawFn ?: return null
            if (GraphicsSpeed.r3 && argsJson.endsWith("}")) {
                // Splice the previous answer just before the args' closing brace.
                // A "#"-prefixed reply carries a JSON header whose second value
                // is the new id table, followed by the op stream; any other
                // reply is returned as is and clears the answer.
                val n = argsJson.length
                val spliced = StringBuilder(n + answer.length + 8).append(argsJson, 0, n - 1)
                    .append(",\"answer\":").append(answer).append('}').toString()
                val r = fn.call(spliced) as? String ?: return null
                if (!r.startsWith("#")) {
                    answer = "[]"
                    return r
                }
                val j = Json(r)
                val list = j.valueAt(1) as? List<*> ?: return null
                val sb = StringBuilder(list.size * 6 + 8).append('[')
                sb.append((list.firstOrNull() as? Double)?.toLong() ?: 0L)
                for (i in 1 until list.size) {
                    val s = list[i] as? String
                    sb.append(',').append(if (s != null) Interned.idOf(s) else -1)
                }
                answer = sb.append(']').toString()
                return r.substring(j.end)
            }
            return fn.call(argsJson) as? String
        }
    }

    companion object {
        private const val TAG = "RentaroGraphics"
        /** How long a failed load stays poisoned before a retry is allowed. */
        private const val FAIL_COOLDOWN_MS = 15_000L
        @Volatile private var instance: GraphicsEngine? = null

        /** Number of ahead-pipeline lanes: cores minus four, clamped to 2..4. */
        val LANES: Int = (Runtime.getRuntime().availableProcessors() - 4).coerceIn(2, 4)
        fun get(context: Context): GraphicsEngine =
            instance ?: synchronized(this) {
                instance ?: GraphicsEngine(context.applicationContext).also { instance = it }
            }
    }
}
