package com.rentaro.app.ui.editor.graphics

import android.content.Context
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.Selection
import com.rentaro.app.ui.editor.Tool
import com.rentaro.core.model.GraphicGroups
import com.rentaro.core.model.GraphicKeyframe
import com.rentaro.core.model.Graphics
import com.rentaro.core.model.GraphicsBox
import com.rentaro.core.model.GraphicsInstance
import com.rentaro.core.model.Keyframe
import com.rentaro.core.model.Kf
import com.rentaro.core.model.PartKeys
import com.rentaro.core.model.TalkPace
import com.rentaro.core.model.outputSize
import com.rentaro.render.graphics.GraphicRenderer
import com.rentaro.render.graphics.GraphicsEngine
import com.rentaro.render.graphics.GraphicsLayer
import com.rentaro.render.graphics.GraphicsLibrary
import com.rentaro.render.graphics.TemplateMeta
import com.rentaro.render.graphics.dom.Json
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.max

/**
 * The graphics layer's state and actions: selection and multi-pick, the fill and look
 * preferences, part reads, and the add, change, move, duplicate and delete actions the panes call.
 */
class GraphicsEditor(private val ctl: EditorController, val scope: CoroutineScope) {
    val engine: GraphicsEngine = GraphicsEngine.get(ctl.context)
    private val prefs = ctl.context.getSharedPreferences("rentaro_editor", Context.MODE_PRIVATE)
    val api = GraphicsApi(ctl, this)

    /** Renderer for part picking and part descriptions; it always groups parts. */
    private val partsRenderer: GraphicRenderer = GraphicRenderer(engine, true)

    /** Whether a newly added graphic is filled from speech; persisted like the look switch. */
    var fillOnAdd by mutableStateOf(prefs.getString("graphics_fill", "on") != "off")
        private set

    fun setFill(on: Boolean) {
        fillOnAdd = on
        prefs.edit().putString("graphics_fill", if (on) "on" else "off").apply()
    }

    var matchLook by mutableStateOf(prefs.getString("graphics_look", "on") != "off")
        private set

    fun setLook(on: Boolean) {
        matchLook = on
        prefs.edit().putString("graphics_look", if (on) "on" else "off").apply()
    }

    val library: GraphicsLibrary get() = engine.library
    val graphics: List<GraphicsInstance> get() = ctl.project.graphics

    /** Records picked, changed and deleted graphics. */
    internal val taste = GraphicsTaste(ctl.context)

    /** Renders the picker tiles. */
    val tiles = TileRenderer(engine)

    var busy by mutableStateOf(false)

    var partsMode by mutableStateOf(false)

    /** Where the selected graphic's centre sits on screen; null with nothing selected. */
    var anchorOnScreen by mutableStateOf<Offset?>(null)

    private var backTo: Tool? = null

    /** The last scene-timing request and its answer as JSON; null until the first one. */
    @Volatile var lastTiming: String? = null

    var selectedId by mutableStateOf<String?>(null)
        private set

    val selected: GraphicsInstance? get() = selectedId?.let { id -> graphics.firstOrNull { it.id == id } }

    /** Graphics picked together; two or more open the shared Style controls. */
    var pick by mutableStateOf<List<String>>(emptyList())
        private set

    /** The shelf's active pane. */
    var tab by mutableStateOf(0)

    fun meta(id: String): TemplateMeta? = engine.meta(id)

    fun select(id: String?, open: Boolean = true) {
        // Any multi-pick is dropped first, so a single selection and a pick never coexist.
        if (pick.isNotEmpty()) pick = emptyList()
        // Choosing the graphic that is already selected changes nothing except reopening Style
        // when asked.
        if (id == selectedId) {
            if (id != null && open) ctl.openTool = Tool.STYLE
            return
        }
        selectedId = id
        partsMode = false
        if (id != null) {
            ctl.clearSelection()
            if (open) {
                // The previous tool is remembered only when arriving from another tool, so
                // repeated selects never store Style as the tool to return to.
                if (ctl.openTool != Tool.STYLE) backTo = ctl.openTool
                ctl.openTool = Tool.STYLE
            }
        }
    }

    fun done() {
        pick = emptyList()
        selectedId = null
        partsMode = false
        // The remembered tool is restored only if Style is still the open tool; otherwise the
        // current tool stays.
        if (ctl.openTool == Tool.STYLE) ctl.openTool = backTo
        backTo = null
    }

    fun onSelectionChanged(s: Selection) {
        // Any non-empty selection outside the graphics layer drops the graphic selection and the
        // pick.
        if (s != Selection.None && selectedId != null) {
            selectedId = null
            partsMode = false
        }
        if (s != Selection.None && pick.isNotEmpty()) pick = emptyList()
    }

    fun pick(ids: List<String>) {
        // Duplicate and no-longer-present ids are dropped; none left closes the controls, and one
        // left becomes a plain selection.
        val alive = ids.distinct().filter { id -> graphics.any { it.id == id } }
        if (alive.size <= 1) {
            if (alive.isEmpty()) done() else {
                pick = emptyList()
                select(alive[0])
            }
            return
        }
        pick = alive
        selectedId = null
        partsMode = false
        ctl.clearSelection()
        if (ctl.openTool != Tool.STYLE) backTo = ctl.openTool
        ctl.openTool = Tool.STYLE
    }

    fun togglePick(id: String) {
        // Toggling starts from the single selection when there is no pick, so toggling a second
        // graphic forms a pair.
        val current = pick.ifEmpty { listOfNotNull(selectedId) }
        pick(if (id in current) current - id else current + id)
    }

    fun labelOf(g: GraphicsInstance): String = when (g.templateId) {
        "text_layer" -> "Text: ${(g.params["text"]?.let { GraphicsLayer.plain(it)?.toString() } ?: "").take(40).ifEmpty { "Text" }}"
        "media_layer" -> ctl.track.media(g.params["media"]?.content)?.name ?: "Picture in picture"
        else -> library.meta(g.templateId).name
    }

    // === Shared gestures ===

    fun groupPick(ids: List<String>) {
        // Grouping needs at least two graphics; fewer is a no-op.
        if (ids.size < 2) return
        val id = GraphicGroups.newId()
        ctl.edit { it.copy(graphics = GraphicGroups.group(it.graphics, ids, id)) }
        pick = ids
    }

    fun ungroupPick(ids: List<String>) {
        ctl.edit { it.copy(graphics = GraphicGroups.ungroup(it.graphics, ids)) }
    }

    fun hidePick(ids: List<String>, hide: Boolean) {
        ctl.edit { it.copy(graphics = GraphicGroups.hide(it.graphics, ids, hide)) }
    }

    fun removePick(ids: List<String>) {
        taste.deleted(ids)
        ctl.edit { it.copy(graphics = GraphicGroups.remove(it.graphics, ids)) }
        done()
    }

    fun shiftPick(start: List<GraphicsInstance>, dx: Float, dy: Float, key: String) {
        // Every call offsets the drag-start snapshot by the total dx/dy, so repeated calls during
        // one drag do not accumulate.
        val startById = start.associateBy { it.id }
        // The shared key folds every step of the drag into one undo step.
        ctl.edit("g:pick:$key") { p ->
            p.copy(graphics = p.graphics.map { startById[it.id]?.let { s -> GraphicGroups.shift(s, dx, dy) } ?: it })
        }
    }

    // === Part addressing ===

    /** The part under a point at the playhead pose, or null. */
    fun pickPart(g: GraphicsInstance, x: Float, y: Float): String? {
        val meta = meta(g.templateId) ?: return null
        val (cw, ch) = GraphicsLayer.drawnCanvas(meta, g)
        // The pose time is clamped to the graphic's span, so a playhead before the start poses at
        // 0 and one after the end poses at the last frame.
        val local = (ctl.positionMs - g.startMs).coerceIn(0L, g.durationMs).toFloat()
        val tree = partsRenderer.tree(
            g.templateId, GraphicsLayer.params(g), local, g.durationMs.toFloat(), cw, ch, g.id
        ) ?: return null
        // Only the pick runs under the renderer lock; a throw from the pick returns null instead
        // of propagating.
        return synchronized(partsRenderer) { runCatching { partsRenderer.pickPart(tree, cw, ch, x, y) }.getOrNull() }
    }

    /** The graphic's parts at the playhead pose as JSON; "[]" when they cannot be read. */
    fun describeParts(g: GraphicsInstance): String {
        val meta = meta(g.templateId) ?: return "[]"
        val (cw, ch) = GraphicsLayer.drawnCanvas(meta, g)
        val local = (ctl.positionMs - g.startMs).coerceIn(0L, g.durationMs).toFloat()
        val tree = partsRenderer.tree(
            g.templateId, GraphicsLayer.params(g), local, g.durationMs.toFloat(), cw, ch, g.id
        ) ?: return "[]"
        return synchronized(partsRenderer) {
            runCatching { partsRenderer.describeParts(tree, cw, ch) }.getOrDefault("[]")
        }
    }

    class LayerRow(
        val id: String, val label: String, val startMs: Long, val durationMs: Long, val selected: Boolean
    )

    /** Rows for the layers sheet. Picture-in-picture frames are not vector layers and stay off
     * the list. */
    fun layerRows(): List<LayerRow> = graphics.filter { it.templateId != "media_layer" }.map { g ->
        LayerRow(
            g.id,
            if (g.templateId == "text_layer") "Text: ${(g.params["text"]?.let { GraphicsLayer.plain(it)?.toString() } ?: "").take(40).ifEmpty { "Text" }}"
            else library.meta(g.templateId).name,
            g.startMs, g.durationMs, g.id == selectedId
        )
    }

    /** Opens a layer from the layers sheet: park the playhead on it and select it. A missing id
     * is a no-op. */
    fun openFromLayers(id: String) {
        val g = graphics.firstOrNull { it.id == id } ?: return
        ctl.seek(g.startMs)
        select(id)
    }

    // === Mutations ===

    /** Re-keys the per-part wires when a text param changed and the wires did not: part ids
     * follow the text, so without this the per-part edits would no longer match. Without
     * template metadata nothing is re-keyed. */
    private fun rekeyed(cur: GraphicsInstance, n: GraphicsInstance): GraphicsInstance {
        // The checks run from cheapest to costliest and each returns the edit as given: params
        // unchanged, no per-part data, or parts already edited by the caller.
        if (n.params == cur.params) return n
        if (cur.parts == null && cur.partMotion == null) return n
        if (n.parts != cur.parts || n.partMotion != cur.partMotion) return n
        val meta = meta(cur.templateId) ?: return n
        val textParams = meta.params?.filter { it.type == "text" } ?: return n
        val slots = textParams.map { def -> def.rekeyedOf(cur.params) to def.rekeyedOf(n.params) }
        val parts = PartKeys.rekey(cur.parts, slots)
        val motion = PartKeys.rekey(cur.partMotion, slots)
        // An unchanged identity means no key moved, so the edit is returned without copying.
        if (parts === cur.parts && motion === cur.partMotion) return n
        return n.copy(
            parts = parts,
            partMotion = motion?.let { it as? JsonObject ?: JsonObject(it) },
        )
    }

    private fun TemplateMeta.ParamDef.rekeyedOf(map: Map<String, JsonPrimitive>): String {
        // An explicit JsonNull counts as unset and falls back to the param's default.
        val prim = map[key]?.takeUnless { it is JsonNull }
        return prim?.content ?: PartKeys.jsString(default)
    }

    /** Applies [f] to one instance; [coalesce] tags the edit so a drag folds into one undo step. */
    fun change(id: String, coalesce: String? = null, f: (GraphicsInstance) -> GraphicsInstance) =
        changeIn(coalesce?.let { "g:$id:$it" }, false, id, false, f)

    /** The keyed form of [change]: [key]/[join] go straight to [EditorController.edit], so a
     * caller that owns its session keeps one gesture as one undo step. */
    internal fun changeIn(
        key: String?, join: Boolean, id: String, zSet: Boolean = false,
        f: (GraphicsInstance) -> GraphicsInstance
    ) {
        var refill = false
        ctl.edit(key, join) { p ->
            val cur = p.graphics.firstOrNull { it.id == id } ?: return@edit p
            // Re-keying runs before the change is recorded, so the record sees the same parts the
            // project keeps.
            val n = rekeyed(cur, f(cur))
            taste.changed(cur, n)
            // An auto-filled instance moved by half a second or more is re-filled after the edit.
            if (cur.autoFill == true && n.autoFill == true &&
                kotlin.math.abs(n.startMs - cur.startMs) >= 500L) refill = true
            p.copy(
                graphics = layered(
                    p.graphics, p.graphics.map { if (it.id == id) n else it }, id,
                    zSet || n.z != cur.z, n.startMs != cur.startMs || n.durationMs != cur.durationMs
                )
            )
        }
        // Runs after the edit lands, so the re-fill reads the moved timeline.
        if (refill) api.fill(id, false, true)
    }

    /** Layering after a mutation: a layer move or timing change that clashes with another layer
     * is inserted (moving down) or given a free layer; a layer move always compacts. */
    private fun layered(
        prev: List<GraphicsInstance>, next: List<GraphicsInstance>, id: String,
        zSet: Boolean, timeSet: Boolean
    ): List<GraphicsInstance> {
        val p = next.firstOrNull { it.id == id } ?: return next
        val moved = zSet || timeSet
        if (moved && Graphics.layerClash(next, p, p.z ?: 0)) {
            val was = prev.firstOrNull { it.id == id }
            // Only an explicit move to a lower layer that clashes inserts at that layer; every
            // other clash gets a free layer.
            if (zSet && was != null && (p.z ?: 0) < (was.z ?: 0)) {
                return Graphics.compact(Graphics.insertLayer(next, id, p.z ?: 0))
            }
            return Graphics.compact(next.map { if (it.id == id) it.copy(z = Graphics.freeLayer(next, it, it.z ?: 0)) else it })
        }
        // Without a clash, only a layer move compacts; a timing-only change keeps z values as they
        // are.
        return if (zSet) Graphics.compact(next) else next
    }

    /** Explicit layer move from the stack sheet. */
    fun setLayer(id: String, z: Int) = changeIn(null, false, id, zSet = true) {
        // Negative layers clamp to 0.
        it.copy(z = max(0, z))
    }

    /**
     * Moves, resizes or rotates an instance from the preview: values land as keyframes when that
     * property is keyed and the playhead is inside the instance, otherwise on the base.
     * [coalesce] tags the edit so a drag folds into one undo step.
     */
    fun moveOnPreview(
        id: String, coalesce: String?,
        x: Float? = null, y: Float? = null, w: Float? = null,
        rot: Float? = null, rotSet: Boolean = false
    ) {
        val at = ctl.positionMs
        change(id, coalesce) { g ->
            val local = at - g.startMs
            // Both ends of the span are inclusive, so the first and last millisecond still count
            // as inside.
            val animating = g.kf != null && local in 0..g.durationMs
            // Keyframes are converted for Kf.set here and converted back when copying; an emptied
            // map is stored as null.
            var kf = g.kf?.mapValues { entry -> entry.value.map { Keyframe(it.t, it.v, it.e) } }
            var box = g.box
            listOf("x" to x, "y" to y, "w" to w).forEach { (p, v) ->
                if (v == null) return@forEach
                // A property with no keyframes goes to the base box even while the playhead is
                // inside the span.
                if (animating && !kf?.get(p).isNullOrEmpty()) kf = Kf.set(kf, p, local, v)
                else box = when (p) {
                    "x" -> box.copy(xPercent = v)
                    "y" -> box.copy(yPercent = v)
                    else -> box.copy(widthPercent = v)
                }
            }
            var rotation = g.rotationDeg
            if (rotSet) {
                // While rotation is keyed, a null rot writes a 0° key; otherwise a null rot clears
                // the base rotation.
                if (animating && !kf?.get("rot").isNullOrEmpty()) kf = Kf.set(kf, "rot", local, rot ?: 0f)
                else rotation = rot
            }
            g.copy(
                box = box, rotationDeg = rotation,
                kf = kf?.mapValues { entry -> entry.value.map { GraphicKeyframe(it.t, it.v, it.e) } }?.takeIf { it.isNotEmpty() },
            )
        }
    }

    /** Edits one authored parameter; a null value clears the override. Editing a text or number
     * param of an auto-filled instance turns auto-fill off, so the fill never overwrites the
     * edit. [coalesce] tags the keystroke/drag stream. */
    fun setParam(id: String, key: String, value: JsonPrimitive?, coalesce: Boolean = true) = change(id, if (coalesce) "p:$key" else null) { g ->
        val next = g.params.toMutableMap()
        if (value == null) next.remove(key) else next[key] = value
        val meta = meta(g.templateId)
        val kind = meta?.param(key)?.type
        // Text and number edits disarm auto-fill.
        val auto = if ((kind == "text" || kind == "number") && g.autoFill == true) null else g.autoFill
        g.copy(params = next, autoFill = auto)
    }

    /** Removes one instance and closes the controls when it was selected. */
    fun delete(id: String) {
        taste.deleted(listOf(id))
        // Layers are compacted after removal so no gap is left in the stack.
        ctl.edit { p -> p.copy(graphics = Graphics.compact(p.graphics.filter { it.id != id })) }
        if (selectedId == id) done()
    }

    fun duplicate(id: String, open: Boolean = true) {
        val g = graphics.firstOrNull { it.id == id } ?: return
        val latest = ctl.track.segs.lastOrNull()?.outB?.toLong() ?: ctl.project.durationMs
        val nextStart = g.startMs + g.durationMs
        // Example: start 1000, duration 2000, latest 4000: after the source would end at 5000,
        // past 4000, so the copy stays at 1000. A latest of 0 always places it after.
        val start = if (latest > 0L && nextStart + g.durationMs > latest) g.startMs else nextStart
        // The copy leaves the source's group.
        val dup = g.copy(id = Graphics.newId(), startMs = start, group = null)
        // The clone inherits the source's stack line but takes a FREE value: identical timing
        // would otherwise make it cover the source exactly.
        val free = dup.copy(z = Graphics.freeLayer(ctl.project.graphics, dup, g.z ?: 0))
        ctl.edit { it.copy(graphics = it.graphics + free) }
        select(free.id, open)
    }

    // === Add paths ===

    /** The caption look's text and accent colours as the engine's palette, or null when look
     * matching is off. */
    fun paletteJson(): String? {
        if (!matchLook) return null
        val style = ctl.project.style
        // The alpha byte is masked off, so -1 becomes #FFFFFF. The accent number is the fallback
        // when the style sets no accent.
        fun hex(c: Int): String = String.format("#%06X", c and 0xffffff)
        return engine.rules("lookPalette", hex(style.textColor ?: -1), hex(style.accentColor ?: -16337196))
    }

    /** The template's colour params the engine derives from a palette; empty without a palette
     * or an answer. Only string values are kept. */
    fun lookParams(templateId: String, paletteJson: String?): Map<String, JsonPrimitive> {
        if (paletteJson == null) return emptyMap()
        val json = engine.rules("lookColours", templateId, paletteJson) ?: return emptyMap()
        @Suppress("UNCHECKED_CAST")
        val map = Json.parse(json) as? kotlin.collections.Map<String, Any?> ?: return emptyMap()
        // Non-string values in the answer are dropped.
        return map.entries.mapNotNull { (k, v) -> (v as? String)?.let { k to JsonPrimitive(it) } }.toMap()
    }

    /** The library route behind the busy latch: loads the template, plans it (timed to [here]
     * when given), adds and selects it, and fills it from speech when that is switched on. */
    fun addFromLibrary(
        templateId: String, extra: Map<String, JsonPrimitive> = emptyMap(),
        autoFill: Boolean = false, here: GraphicsApi.Moment? = null
    ) {
        // A call made while an add is running is ignored; the finally block releases the latch
        // even on the early toast return.
        if (busy) return
        busy = true
        scope.launch {
            try {
                val m = withContext(Dispatchers.IO) { meta(templateId) }
                if (m == null) {
                    ctl.showToast("This graphic could not be loaded. Check your connection and try again.")
                    return@launch
                }
                val look = withContext(Dispatchers.IO) { lookParams(templateId, paletteJson()) }
                val timing = momentTiming(here, false)
                // Values are respelled only for moment adds.
                val values = if (here != null) taste.respell(extra) else extra
                // Planning is heavy, so it stays off the main thread; the edit lands on main.
                var g = withContext(Dispatchers.IO) {
                    // On a shared key the given values override the look colours, because map plus
                    // keeps the right side.
                    if (timing != null) plan(m, look + values, timing.first, timing.second)
                    else plan(m, look + values)
                }
                if (here != null) g = withBeats(g, here)
                // The time map is computed after beats are attached and only when the add is timed
                // to a moment.
                if (timing != null) g = timeMapped(g, saidIn(timing.first, timing.second))
                if (here != null) {
                    Log.i(
                        "RentaroGraphics",
                        "moment pick $templateId at ${g.startMs} ms for ${g.durationMs} ms, beats ${g.beats ?: emptyList<Long>()}" +
                            " time map ${g.timeMap ?: "none"} (moment ${here.startMs}-${here.endMs} ms, playhead ${ctl.positionMs} ms)"
                    )
                }
                if (autoFill) g = g.copy(autoFill = true)
                val added = g
                ctl.edit { p -> p.copy(graphics = p.graphics + added) }
                if (here != null) taste.picked(added)
                select(added.id)
                // Fill runs only when it is switched on, the caller did not ask for auto-fill, and
                // the transcript has words.
                if (fillOnAdd && !autoFill && !ctl.project.transcript?.words.isNullOrEmpty()) {
                    api.fill(added.id, false)
                }
            } finally {
                busy = false
            }
        }
    }

    /** Adds a designer's pick: a "frame" design fills the frame for a clamped span, any other is
     * planned like a library graphic with its sanitized animation. */
    fun addDesign(d: TalkDesigner.Design, here: GraphicsApi.Moment?) {
        if (busy) return
        busy = true
        scope.launch {
            try {
                val m = withContext(Dispatchers.IO) { meta(d.id) }
                if (m == null) {
                    ctl.showToast("This graphic could not be loaded. Check your connection and try again.")
                    return@launch
                }
                val look = withContext(Dispatchers.IO) { lookParams(d.id, paletteJson()) }
                val values = taste.respell(d.values)
                val frame = d.how == "frame"
                val p = ctl.project
                val timing = momentTiming(here, frame)
                val start: Long? = timing?.first
                val span: Long? = timing?.second
                // An output duration of 0 or less falls back to the project duration.
                val outTotal = ctl.outDurationMs.takeIf { it > 0 } ?: p.durationMs
                var g = if (frame) {
                    // Example: a 2000 ms span becomes 2600 ms, and a 5000 ms span becomes 4200 ms.
                    val duration = Math.round((span ?: m.defaultDurationMs).toDouble().coerceIn(2600.0, 4200.0))
                    val placed = Graphics.place(
                        d.id, duration, GraphicsBox(m.boxX, m.boxY, m.boxW),
                        start ?: ctl.positionMs, outTotal,
                        p.graphics,
                        look + values + ("transparentBackground" to JsonPrimitive(false)),
                    )
                    // A span shorter than the template's default plays it faster, up to 2.5x.
                    val rate = if (m.defaultDurationMs > placed.durationMs) {
                        // Example: default 6000 over placed 3000 gives 2.0; 9000 over 3000 gives
                        // 3.0, capped at 2.5; 3100 over 3000 gives 1.033 after rounding to three
                        // decimals.
                        Math.round(minOf(2.5, m.defaultDurationMs.toDouble() / placed.durationMs) * 1000.0) / 1000.0
                    } else 0.0
                    val (outW, outH) = p.outputSize()
                    placed.copy(
                        box = GraphicsBox(50f, 50f, 100f),
                        aspect = if (m.fullBleed) placed.aspect else outW.toFloat() / outH,
                        rate = if (rate > 1.0) rate.toFloat() else placed.rate,
                    )
                } else {
                    var planned = plan(
                        m,
                        look + values,
                        start ?: ctl.positionMs,
                        span ?: m.defaultDurationMs,
                    )
                    // A null sanitized animation keeps the planned animation.
                    MomentTiming.sanitizeAnim(d.anim)?.let { planned = setAnim(planned, it, m) }
                    planned
                }
                if (here != null) g = withBeats(g, here)
                if (start != null && span != null) g = timeMapped(g, saidIn(start, span))
                val added = g
                ctl.edit { it.copy(graphics = it.graphics + added) }
                taste.picked(added)
                select(added.id)
            } finally {
                busy = false
            }
        }
    }

    /** Start and duration for a graphic timed to [here]: a 300 ms lead-in unless [full], the
     * spoken span plus 1.2 s, clamped to 2.5–6.5 s. */
    private fun momentTiming(here: GraphicsApi.Moment?, full: Boolean): Pair<Long, Long>? {
        if (here == null) return null
        val startMs = here.startMs
        // Example: a start of 1000 gives a lead of 700, a start of 200 clamps to 0, and full
        // starts exactly at the moment.
        val lead = max(0L, startMs - if (full) 0L else 300L)
        val rawEnd = (here.raw["endMs"] as? Number)?.toLong()
        // The raw end minus the source start is used only when the raw map carries both numbers;
        // otherwise the moment's own span is used.
        val spoken = if (rawEnd != null && here.raw["startMs"] is Number) rawEnd - here.srcStartMs
        else here.endMs - here.startMs
        // Example: a 2000 ms spoken span with a 300 ms lead-in gives 2000 + 1200 + 300 = 3500 ms,
        // inside the 2500–6500 clamp.
        return lead to Math.round((spoken + 1200L + (startMs - lead)).toDouble().coerceIn(2500.0, 6500.0))
    }

    // === Scene timing ===

    /** Visible spoken words whose output time falls in the window, with a 200 ms lead-in. */
    internal fun saidIn(startMs: Long, durationMs: Long): List<TalkPace.Heard> =
        (ctl.project.transcript?.words ?: emptyList()).filter { !it.hidden }.mapNotNull { w ->
            ctl.track.outMs(w.startMs)?.takeIf { it >= startMs - 200 && it < startMs + durationMs }
                ?.let { TalkPace.Heard(w.text, it) }
        }

    /** Asks the engine for a time map that follows the spoken words and records the request and
     * answer in [lastTiming]. Returns [g] unchanged when nothing was said or no map came back. */
    internal fun timeMapped(g: GraphicsInstance, said: List<TalkPace.Heard>): GraphicsInstance {
        // With nothing said, the engine is not asked and [lastTiming] keeps its previous value.
        if (said.isEmpty()) return g
        val params = g.params.mapValues { it.value.content }
        // A failing engine call is logged and treated as no map; the request is still recorded
        // with a null map.
        val timing = runCatching {
            TalkPace.knots(g.templateId, params, said, g.startMs, g.durationMs)
        }.onFailure { Log.w("RentaroGraphics", "scene pace: ${it.message}", it) }.getOrNull()
        lastTiming = JSONObject()
            .put("id", g.templateId)
            .put("params", JSONObject(params))
            .put("start", g.startMs).put("dur", g.durationMs)
            .put("said", JSONArray().also { a ->
                said.forEach { h -> a.put(JSONObject().put("text", h.text).put("ms", h.ms)) }
            })
            .put("map", timing?.let { JSONArray().also { a -> it.forEach { k -> a.put(JSONArray(k)) } } } ?: JSONObject.NULL)
            .toString()
        return if (timing != null) g.copy(timeMap = timing) else g
    }

    /** The moment's beats, mapped to the output timeline and made relative to [g]'s start; only
     * beats inside [g]'s span are kept. */
    private fun withBeats(g: GraphicsInstance, anchor: GraphicsApi.Moment): GraphicsInstance {
        @Suppress("UNCHECKED_CAST")
        val m = (anchor.raw["m"] ?: anchor.raw["moment"]) as? kotlin.collections.Map<String, Any?>
        val turn = (ctl.project.transcript?.words ?: emptyList()).filter { !it.hidden }
        val localBeats = if (m != null) MomentTiming.momentBeats(m, turn) ?: emptyList() else emptyList()
        val outBeats = localBeats.mapNotNull { ctl.track.outMs(it) }
        // Example: start 10000, duration 3000, output beats 9900, 11000 and 13000 keep only 1000.
        val beatsIn = outBeats.map { it - g.startMs }.filter { it >= 0 && it < g.durationMs }
        return if (beatsIn.isNotEmpty()) g.copy(beats = beatsIn) else g
    }

    internal fun plan(
        m: TemplateMeta, style: kotlin.collections.Map<String, JsonPrimitive>,
        at: Long = ctl.positionMs, duration: Long = m.defaultDurationMs
    ): GraphicsInstance {
        val p = ctl.project
        // The end of the last segment bounds placement; with no segments the project duration is
        // used, and a bound of 0 or less falls back to the template's default duration.
        val latest = ctl.track.segs.lastOrNull()?.outB?.toLong() ?: p.durationMs
        val g = Graphics.place(
            m.id, duration,
            GraphicsBox(m.boxX, m.boxY, m.boxW), at, latest.takeIf { it > 0 } ?: m.defaultDurationMs,
            p.graphics, style,
        )
        // Full-bleed templates and templates without a design size keep the placed box.
        if (!m.fullBleed && m.designW > 0 && m.designH > 0) {
            val (outW, outH) = p.outputSize()
            val aspect = outW.toFloat() / outH
            val frameAspect = m.designW.toFloat() / m.designH
            // Example: 16:9 (1.78) takes the beside-speaker rule, while square (1.0) and portrait
            // take the other branch.
            if (aspect >= 1.2f) {
                // Wide frames: the engine places the graphic beside the speaker, clear of the
                // captions when there are spoken words.
                val left = api.designer.faces.faceSpanNear(
                    ctl.track.srcMs(g.startMs),
                    ctl.track.srcMs(g.startMs + g.durationMs - 1),
                )
                // The caption band is sent only when the transcript has words; otherwise the
                // engine receives null.
                val captionRects = if (!p.transcript?.words.isNullOrEmpty()) {
                    val band = captionBand(aspect)
                    """{"top":${band.first},"bottom":${band.second}}"""
                } else "null"
                val face = left?.let { """{"left":${it.first},"right":${it.second}}""" } ?: "null"
                engine.rules(
                    "besideSpeaker",
                    m.id,
                    frameAspect,
                    aspect,
                    """{"speaker":$face,"captions":$captionRects}""",
                )?.let { json ->
                    @Suppress("UNCHECKED_CAST")
                    (Json.parse(json) as? Map<String, Any?>)?.let { r ->
                        val rx = (r["xPercent"] as? Number)?.toFloat()
                        val ry = (r["yPercent"] as? Number)?.toFloat()
                        val rw = (r["widthPercent"] as? Number)?.toFloat()
                        // A partial answer falls through and keeps the planned box.
                        if (rx != null && ry != null && rw != null) {
                            return g.copy(box = GraphicsBox(rx, ry, rw))
                        }
                    }
                }
            } else {
                // Other frames: keep the box below the face on portrait output and nudge it
                // clear of the captions when there are any.
                var nbox = """{"xPercent":${g.box.xPercent},"yPercent":${g.box.yPercent},"widthPercent":${g.box.widthPercent}}"""
                // The below-face rule applies only to portrait output.
                if (aspect < 1f) {
                    engine.rules("belowFace", nbox, frameAspect, aspect)?.let { nbox = it }
                }
                if (p.captions.isNotEmpty()) {
                    val band = captionBand(aspect)
                    // Each rule's answer feeds the next; a null answer keeps the previous
                    // rectangle.
                    engine.rules("clearOfCaptions", nbox, frameAspect, aspect, band.first, band.second, 0.75)?.let { nbox = it }
                }
                // Unparseable output keeps the planned rectangle.
                @Suppress("UNCHECKED_CAST")
                (Json.parse(nbox) as? Map<String, Any?>)?.let { r ->
                    return g.copy(box = GraphicsBox(
                        (r["xPercent"] as? Number)?.toFloat() ?: g.box.xPercent,
                        (r["yPercent"] as? Number)?.toFloat() ?: g.box.yPercent,
                        (r["widthPercent"] as? Number)?.toFloat() ?: g.box.widthPercent,
                    ))
                }
            }
        }
        return g
    }

    /** The caption band's top and bottom in frame percent around the caption anchor: taller for
     * multi-row captions, scaled by the caption size and stretched on landscape frames. */
    fun captionBand(frameAspect: Float): Pair<Float, Float> {
        val st = ctl.project.style
        // Example: one row, scale 1, aspect 1.78: half is 4.5 × 1.78 = 8.01, so an anchor at 80
        // gives a band of 71.99 to 88.01.
        val half = (if (st.rows >= 2) 7.5f else 4.5f) * st.sizeScale * (if (frameAspect >= 1f) 1.78f else 1f)
        return (st.yPercent - half) to (st.yPercent + half)
    }
}
