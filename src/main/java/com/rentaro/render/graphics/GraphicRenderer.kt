/*
 * Turns a graphic template into drawing on a Canvas in two stages. tree() writes the parameters as
 * a JSON request to the engine or to a lane and returns the string the engine gives back. paint()
 * parses that string into GNode lists, applies part offsets or motion, lays the result out with
 * one shared Layout and paints it with Painter. The parsed tree is cached by exact string, and
 * each stage's thread CPU time is added to running counters that callers read as differences.
 * describeParts and pickPart parse again each time but use the same Layout.
 */
package com.rentaro.render.graphics

import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.os.Debug
import com.rentaro.render.graphics.dom.GNode
import com.rentaro.render.graphics.dom.Json
import com.rentaro.render.graphics.layout.Layout
import com.rentaro.render.graphics.paint.Painter
import com.rentaro.render.graphics.text.TextKit
import kotlinx.serialization.json.JsonElement
import kotlin.math.roundToInt

/**
 * 图形渲染：引擎产出树 → [Layout] 出布局 → [Painter] 画到 Canvas。
 *
 * 若传入的 json 与上一次相同（字符串比较），复用上一次解析出的树。
 */
class GraphicRenderer(val engine: GraphicsEngine, private val background: Boolean = false) {

    /**
     * One TextKit over the engine's fonts is passed to both the Layout and the Painter.
     */
    private val tk = TextKit(engine.fonts)
    // 复用同一份 Layout（reuse 开）
    private val layout = Layout(tk).apply { reuse = true }
    /**
     * Takes effect only together with GraphicsSpeed.fast: before each run, paint sets layout.reuse
     * to both flags ANDed together.
     */
    var reuseLayout = true
    val painter = Painter(tk, engine.images)

    /** 累计的解析/布局/绘制线程 CPU 纳秒；上帧布局重算次数见 [layoutRuns]。 */
    @Volatile var layoutNs = 0L; @Volatile var paintNs = 0L; @Volatile var parseNs = 0L
    /**
     * Reads the Layout's counter each time it is accessed; nothing here resets it.
     */
    val layoutRuns: Long get() = layout.laidOutN

    val layoutKept: Long get() = layout.keptN
    val rtCounts: LongArray get() = painter.rtCounts

    /** 开时每次 [paint] 把布局 dump 存进 [lastDump]。 */
    var debugDump = false
    var lastDump: String? = null
    private var lastJson: String? = null   // 上一次画的 json：没变就复用上一次的树
    /**
     * Only paint writes this cache; describeParts and pickPart parse without reading or updating
     * it.
     */
    private var lastNodes: List<GNode> = emptyList()
    /** 构树：把参数拼成 JSON 交引擎绘制；传 [lane] 时由该 lane 绘制。
     *  引擎未加载该 id、返回 null 或以 { 开头时返回 null。 */
    fun tree(id: String, params: Map<String, Any?>, timeMs: Float, durationMs: Float,
             w: Float, h: Float, seed: String, beats: List<Float>? = null,
             kf: Map<String, Float>? = null,
             lane: GraphicsEngine.Lane? = null): String? {
        // Returns null before building anything when the template is not loaded.
        if (!engine.isLoaded(id)) return null
        val p = StringBuilder(256)
        p.append("{\"id\":").append(Json.quote(id)).append(",\"params\":{")
        var first = true
        for ((k, v) in params) {
            if (!first) p.append(',')
            first = false
            p.append(Json.quote(k)).append(':')
            // Values become JSON literals: null and booleans as keywords, a JsonElement as its own
            // text, any other object as a quoted string; a Number that fails the abs <=
            // Double.MAX_VALUE test, such as NaN or infinity, is written as 0, e.g. Float.NaN →
            // "0".
            when (v) {
                null -> p.append("null")
                is Boolean -> p.append(if (v) "true" else "false")
                is Number -> p.append(if (Math.abs(v.toDouble()) <= Double.MAX_VALUE) v.toString() else "0")
                is JsonElement -> p.append(v.toString())
                else -> p.append(Json.quote(v.toString()))
            }
        }
        // Floats use Kotlin's default formatting, e.g. a width of 1080 is written as 1080.0.
        p.append("},\"timeMs\":").append(timeMs)
            .append(",\"durationMs\":").append(durationMs)
            .append(",\"width\":").append(w)
            .append(",\"height\":").append(h)
            .append(",\"seed\":").append(Json.quote(seed))
        // beats and kf are left out when null or empty, e.g. beats [0.5, 1.0] →
        // ,"beats":[0.5,1.0].
        if (beats != null && beats.isNotEmpty()) {
            p.append(",\"beats\":[").append(beats.joinToString(",")).append(']')
        }
        if (kf != null && kf.isNotEmpty()) {
            p.append(",\"kf\":{").append(
                kf.entries.joinToString(",") { Json.quote(it.key) + ":" + it.value }
            ).append('}')
        }
        // 非快档时告知脚本
        if (!GraphicsSpeed.fast) p.append(",\"slow\":true")
        // hostArgs goes in unchanged before the closing brace, so it must start with a comma for
        // the JSON to stay valid, as LaneCost's ,"stage":1 does.
        p.append(GraphicsSpeed.hostArgs)   // 附加的宿主参数
        p.append('}')
        // Only the direct engine call passes the background flag; a lane draw does not receive it.
        val json = if (lane != null) lane.draw(id, p.toString())
                   else engine.draw(id, p.toString(), background)
        if (json == null) return null
        if (json.startsWith("{")) return null   // 以 { 开头的结果不当树返回
        return json
    }

    /** 布局并画出一棵树；[parts]/[motion] 为件的位移与动效。 */
    fun paint(c: Canvas, json: String, w: Float, h: Float, deviceScale: Float, fit: Boolean,
              parts: Map<String, Pair<Float, Float>>? = null,
              motion: PartMotionApply.Frame? = null) {
        val tp0 = Debug.threadCpuTimeNanos()
        // json 没变 → 复用上一次的树
        val tree: List<GNode>
        // Compares by string equality, so an identical frame string skips parsing and that frame
        // adds almost nothing to parseNs.
        if (json == lastJson) tree = lastNodes
        else {
            tree = read(json)
            lastJson = json; lastNodes = tree
        }
        // An empty tree returns before the timers are added, so that frame adds nothing to any
        // counter.
        if (tree.isEmpty()) return
        // 有动效时按动效套用，否则只套件位移
        val scene = if (motion != null && motion.motion.isNotEmpty()) PartMotionApply.apply(tree, parts, motion)
                    else Parts.apply(tree, parts)
        val tp1 = Debug.threadCpuTimeNanos()
        // 只在快档下复用布局
        layout.reuse = reuseLayout && GraphicsSpeed.fast
        // The current font version is passed to every run along with the scene and size.
        val s = layout.run(scene, w, h, fit, engine.fonts.version.get().toLong())
        if (debugDump) lastDump = layout.dump(s).toString()
        val tp2 = Debug.threadCpuTimeNanos()
        // deviceScale is stored on the shared Painter and stays set until the next paint call.
        painter.deviceScale = deviceScale
        painter.paint(c, s)
        val tp3 = Debug.threadCpuTimeNanos()
        // The counters only grow; readers take the difference across a call, as LaneCost does for
        // each frame.
        parseNs += tp1 - tp0; layoutNs += tp2 - tp1; paintNs += tp3 - tp2
    }

    /** r3 关且不以 "[0" 开头时按 JSON 树解析，否则按帧格式解析。 */
    private fun read(json: String): List<GNode> =
        if (!GraphicsSpeed.r3 && !json.startsWith("[0")) Json.tree(json)
        else Json.frame(json)

    /** 各件的描述 json；树为空时返回 "[]"。 */
    fun describeParts(json: String, w: Float, h: Float): String {
        val tree = read(json)
        if (tree.isEmpty()) return "[]"
        // Runs with fit false, and with whatever reuse flag the last paint left on the shared
        // Layout (true before any paint).
        val s = layout.run(tree, w, h, false, engine.fonts.version.get().toLong())
        return PartsDescribe.describe(tree, s, w, h)
    }

    /** 按坐标选件，返回件 id；树为空时返回 null。 */
    fun pickPart(json: String, w: Float, h: Float, x: Float, y: Float): String? {
        val tree = read(json)
        if (tree.isEmpty()) return null
        val s = layout.run(tree, w, h, false, engine.fonts.version.get().toLong())
        return Parts.pick(tree, s, x, y)
    }

    companion object {
        /** 画底板：下方带模糊阴影的圆角矩形。 */
        fun plate(c: Canvas, w: Float, h: Float) {
                val shade = Paint(Paint.ANTI_ALIAS_FLAG)
                val rect = RectF(0f, 0f, w, h)
                // The corner radius is 4% of the width, rounded to whole pixels, e.g. w 1000 → 40
                // and w 333 → 13.
                val rad = (w * 0.040f).roundToInt().toFloat()
                shade.color = 0x73000000
                shade.maskFilter = BlurMaskFilter(51.1f, BlurMaskFilter.Blur.NORMAL)
                c.save()
                // 阴影只画在圆角矩形之外
                c.clipOutPath(Path().apply { addRoundRect(rect, rad, rad, Path.Direction.CW) })
                // The shadow shape is shifted 18 px down; because the inside of the plate is
                // clipped away, the blur shows mostly below the plate.
                c.drawRoundRect(RectF(rect.left, rect.top + 18f, rect.right, rect.bottom + 18f), rad, rad, shade)
                // The restore must come before the fill, or the clip-out would also hide the plate
                // itself.
                c.restore()
                // The same Paint is reused for the fill, so the blur has to be cleared first.
                shade.maskFilter = null
                shade.color = 0xD10C0C0F.toInt()
                c.drawRoundRect(rect, rad, rad, shade)
        }
    }
}
