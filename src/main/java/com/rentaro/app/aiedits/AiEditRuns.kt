package com.rentaro.app.aiedits

import android.content.Context
import android.util.Log
import com.rentaro.core.model.AiEdit
import com.rentaro.core.model.Project
import com.rentaro.core.model.TWord
import com.rentaro.core.model.aiEditLookOf
import com.rentaro.core.model.outputSize
import com.rentaro.render.FrameRenderer
import com.rentaro.render.aiedits.EditsEngine
import com.rentaro.render.aiedits.EditsGrids
import com.rentaro.render.aiedits.EditsRenderer
import com.rentaro.render.matte.MaskPack
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * In-memory AI-edit state that does not live on [Project]:
 *
 *  - the plan the engine produced for a look on a project, keyed by project
 *    id and checked against a content key, so editing the transcript, the
 *    settings or the look invalidates the cached plan.
 *  - the subject-presence grids, keyed by the project's matte pack file.
 */
object AiEditRuns {

    /** The last plan per project id. */
    private val byProject = ConcurrentHashMap<String, Planned>()

    /** Subject-presence grids, keyed by the project's matte pack file. */
    private val grids = ConcurrentHashMap<String, EditsGrids.Track>()

    /**
     * One engine turn for one look. It counts as current only while askKey still matches the
     * project.
     */
    class Planned(
        val lookId: String,
        /** Content key the plan was made from — stale when its inputs change. */
        val askKey: String,
        /** The engine's render spec (JSON). */
        val render: String,
        /** The engine's state after this turn, or null when it returned none. */
        val state: String?,
        /** True when the engine kept the turn — the saved state stays as is. */
        val kept: Boolean,
        /** The engine's error, if it reported one. */
        val error: String?,
    )

    /** The slug that routes a template to the engine, or null (legacy look). */
    fun lookOf(p: Project): String? = aiEditLookOf(p.style.templateId)

    fun current(p: Project): Planned? {
        val look = lookOf(p) ?: return null
        val plan = byProject[p.id] ?: return null
        // The key is rebuilt on every call, hashing every word, and compared to the key the plan
        // was made from.
        return plan.takeIf { it.lookId == look && it.askKey == askKey(p, look) }
    }

    /**
     * The plan for [p]'s look — cached, else planned by the engine. Null for
     * legacy-look projects and when the engine returns no render.
     */
    fun ensure(context: Context, p: Project): Planned? {
        val look = lookOf(p) ?: return null
        current(p)?.let { return it }
        val ask = ask(context, p, look)
        // The key is taken before the engine call, so it matches the inputs the ask was built
        // from.
        val key = askKey(p, look)
        val t = System.nanoTime()
        val result = EditsEngine.get(context).plan(ask.toString())
        val obj = try {
            JSONObject(result)
        } catch (e: Exception) {
            // An unparsable reply becomes an error object with no render, so ensure returns null
            // instead of throwing.
            JSONObject().put("error", "unreadable plan")
        }
        val render = obj.optJSONObject("render")
        val error = obj.optString("error").ifEmpty { null }
        val ms = (System.nanoTime() - t) / 1_000_000
        Log.i("RentaroEdits", "planned $look in $ms ms: " +
            "${render?.optJSONObject("plan")?.optJSONArray("scenes")?.length() ?: 0} scenes" +
            if (error == null) "" else " ($error)")
        // Nothing is cached without a render, so the next ensure asks the engine again.
        if (render == null) return null
        val planned = Planned(
            lookId = look,
            askKey = key,
            render = render.toString(),
            state = obj.optJSONObject("state")?.toString(),
            kept = obj.optBoolean("kept"),
            error = error,
        )
        // Replaces any earlier plan for this project, whatever its look.
        byProject[p.id] = planned
        dumpForDev(context, p, planned)
        return planned
    }

    /**
     * [p] with the engine's state for the planned look saved in its looks
     * map, when the turn produced a new state; otherwise [p] unchanged.
     */
    fun withState(p: Project, planned: Planned): Project {
        val state = planned.state
        // A kept turn, a missing state or one equal to the saved state returns p without a copy.
        if (state != null && !planned.kept && p.aiEdit.looks[planned.lookId] != state) {
            return p.copy(aiEdit = p.aiEdit.copy(
                looks = p.aiEdit.looks + (planned.lookId to state)))
        }
        return p
    }

    /** The renderer for [p]'s planned look, or null when it has no plan. */
    fun layer(
        context: Context, p: Project, w: Int, h: Int, mask: MaskPack?,
        lite: Boolean = false,
    ): FrameRenderer? {
        val planned = current(p) ?: return null
        // The clip's own aspect, e.g. 1080 by 1920 gives 0.5625; the output size is used only when
        // the project height is 0.
        val clipAspect = if (p.height > 0) p.width.toFloat() / p.height else w.toFloat() / h
        return EditsRenderer(context, planned.render, w, h, mask, clipAspect, lite = lite,
            sourcePath = p.sourcePath)
    }

    /** Presence grids for [p]'s matte, from the cached build if it ran. */
    fun gridsFor(p: Project): EditsGrids.Track? {
        val pack = p.matte?.packFile ?: return null
        return grids[pack]
    }

    /**
     * Computes the presence grids from [p]'s mask pack, once per pack file.
     * Failures are logged and leave the grids unbuilt.
     */
    fun buildGrids(p: Project) {
        val pack = p.matte?.packFile ?: return
        // A missing pack file is not remembered, so a later call tries again once the file exists.
        if (grids.containsKey(pack) || !File(pack).exists()) return
        try {
            MaskPack.open(File(pack)).use { mp ->
                grids[pack] = EditsGrids.build(mp, p.durationMs)
            }
        } catch (e: Exception) {
            Log.w("RentaroEdits", "grids: ${e.message}")
        }
    }

    /** The content key for [p]'s current plan, or null for legacy looks. */
    fun keyOf(p: Project): String? = lookOf(p)?.let { askKey(p, it) }

    /**
     * Every part that feeds the ask goes in here; a part left out would let a stale plan be served
     * after that input changes.
     */
    private fun askKey(p: Project, look: String): String {
        // look | words | settings without looks | kesar slots | matte pack |
        // grids ready | output size | caption box | saved edits | saved graphics edits
        return buildString {
            append(look).append('|')
            append(p.transcript?.words
                ?.joinToString(",") { "${it.id}:${it.text}:${it.startMs}:${it.endMs}:${marked(it)}:${it.hidden}:${it.aiTier}" }
                .hashCode()).append('|')
            // Looks are left out because withState writes the engine's state back into looks;
            // hashing it would make every saved turn stale its own plan.
            append(p.aiEdit.copy(looks = emptyMap()).hashCode()).append('|')
            append(p.style.slots.kesar?.hashCode()).append('|')
            append(p.matte?.packFile).append('|')
            // Grids count too, so finishing buildGrids after a plan was made forces the next
            // ensure to plan again with grids in the ask.
            append(gridsFor(p) != null).append('|')
            append(p.outputSize().let { "${it.first}x${it.second}" }).append('|')
            append(boxOf(p)).append('|')
            // Only the saved edits count, not the whole saved state, so storing a new engine state
            // leaves the plan current unless its edits changed.
            append(p.aiEdit.looks[look]?.let { JSONObject(it).optJSONObject("edits")?.toString() }).append('|')
            append(p.aiEdit.looks[look]?.let { JSONObject(it).optJSONObject("graphics")?.optJSONObject("edits")?.toString() })
        }
    }

    /** Whether the caption styles [w] apart from the plain words. */
    private fun marked(w: TWord): Boolean {
        // Scale is compared exactly with 1f, so any other value counts as marked.
        return w.emphasis || w.color != null || w.scale != 1f
    }

    /** The caption box, or null when it is at its default position and width. */
    private fun boxOf(p: Project): JSONObject? {
        val s = p.style
        // Exact float compares, so any move off 50, 85 and 84 counts as a custom box and changes
        // the ask key.
        return if (s.xPercent == 50f && s.yPercent == 85f && s.widthPercent == 84f) null
        else JSONObject().put("xPercent", s.xPercent)
            .put("yPercent", s.yPercent).put("widthPercent", s.widthPercent)
    }

    /** The engine's music plan; [sfx] is null unless the look plans its own sounds. */
    data class MusicPlan(val bed: String, val cues: String?, val score: String?, val closing: Boolean?, val sfx: String? = null)

    /**
     * Asks the engine for music for [look], given the visible words, the
     * resolved [render] and the directed plan. Null when the engine returns
     * no bed or anything fails.
     */
    fun musicOf(context: Context, p: Project, look: String, render: String?): MusicPlan? = runCatching {
        val words = JSONArray()
        for (w in p.transcript?.words ?: emptyList()) {
            // Visible words only.
            if (w.hidden) continue
            // Unlike ask, these words carry no marked flag or aiTier.
            words.put(JSONObject().put("id", w.id).put("text", w.text)
                .put("start", w.startMs / 1000.0).put("end", w.endMs / 1000.0))
        }
        val ask = JSONObject().put("lookId", look).put("projectId", p.id)
            .put("words", words)
        if (render != null) runCatching { JSONObject(render) }.getOrNull()?.let { ask.put("render", it) }
        p.aiEdit.directed?.let { dj -> runCatching { JSONObject(dj) }.getOrNull()?.let { ask.put("directed", it) } }
        val json = EditsEngine.get(context).music(ask.toString())
        val o = JSONObject(json)
        /**
         * An empty bed makes the whole plan null. Any exception below, such as an unparsable
         * reply, gives null too.
         */
        val bed = o.optString("bed").ifEmpty { return@runCatching null }
        MusicPlan(
            bed = bed,
            cues = o.optJSONArray("cues")?.takeIf { it.length() > 0 }?.toString(),
            score = o.optJSONObject("track")?.toString(),
            // Null when the engine didn't say.
            closing = if (o.has("closing")) o.optBoolean("closing") else null,
            // Only kept for looks that plan their own sounds.
            sfx = o.optJSONArray("sfx")?.takeIf { it.length() > 0 }
                ?.takeIf { look in AiEdit.PLAN_SOUND_LOOKS }?.toString(),
        )
    }.getOrNull()

    fun ask(context: Context, p: Project, look: String): JSONObject {
        val a = p.aiEdit
        val words = JSONArray()
        for (w in p.transcript?.words ?: emptyList()) {
            // Visible words only.
            if (w.hidden) continue
            val o = JSONObject().put("id", w.id).put("text", w.text)
                .put("start", w.startMs / 1000.0).put("end", w.endMs / 1000.0)
            if (marked(w)) o.put("marked", true)
            w.aiTier?.let { o.put("aiTier", it) }
            words.put(o)
        }
        val (ow, oh) = p.outputSize()
        // The saved analysis and directed plan are only sent while they were
        // made from the same visible words.
        val key = wordsKey(p)
        // A stale, missing or unreadable analysis is sent as null with analysisFailed true.
        val analysis = a.analysis?.takeIf { a.wordsKey == key }
        val analysisObj = analysis?.let { runCatching { JSONObject(it) }.getOrNull() }
        val ask = JSONObject().put("lookId", look).put("projectId", p.id).put("words", words)
            .put("analysis", analysisObj ?: JSONObject.NULL)
            .put("analysisFailed", analysisObj == null)
            .put("footage", JSONObject().put("width", p.width).put("height", p.height)
                .put("duration", (p.durationMs / 1000.0))
                .also { f ->
                    FootageSense.lightOf(p)?.let { f.put("light", it) }
                    FootageSense.cutsOf(p)?.takeIf { it.length() > 0 }?.let { f.put("cuts", it) }
                })
            .put("aspect", ow.toDouble() / oh)
            .put("custom", customJson(a, p))
        a.directed?.takeIf { a.wordsKey == key }
            ?.let { runCatching { ask.put("directed", JSONObject(it)) } }
        // Unparsable stock JSON is dropped without error.
        a.stock?.let { runCatching { ask.put("stock", JSONObject(it)) } }
        gridsFor(p)?.let { ask.put("grids", JSONObject(it.json())) }
        val pack = p.matte?.packFile
        if (pack != null && File(pack).exists()) ask.put("cutout", true)
        a.looks[look]?.let { saved -> runCatching { ask.put("saved", JSONObject(saved)) } }
        a.beats[look]?.let { b ->
            runCatching { JSONObject(b).optJSONArray("beats")?.let { ask.put("beats", it) } }
        }
        ask.put("graphics", JSONObject().put("catalogue", "app").put("off", a.graphicsOff))
        if (look == "chamak") {
            // Photos plus the end-screen details.
            val own = JSONObject().put("photos", a.photos?.let { runCatching { JSONArray(it) }.getOrNull() } ?: JSONArray())
                .put("details", JSONObject().apply {
                    a.details.name?.let { put("name", it) }
                    a.details.phone?.let { put("phone", it) }
                    a.details.handle?.let { put("handle", it) }
                    a.details.photo?.let { put("photo", it) }
                })
            ask.put("own", own)
        }
        if (look == "kesar") {
            ask.put("kesarSlots", kesarSlots(p))
        }
        return ask
    }

    /** Key of the visible words' ids, texts and timings, in base 36. */
    fun wordsKey(p: Project): String {
        val words = p.transcript?.words ?: emptyList()
        return words.filter { !it.hidden }
            .joinToString("\u0001") { "${it.id}|${it.text}|${it.startMs}|${it.endMs}" }
            .hashCode().toString(36)
    }

    /**
     * The kesar slot map for the ask payload: each value is re-parsed
     * (true/false, JSON arrays/objects, numbers), else left as a string; the
     * saved kesar plan rides under `plan`. Empty object when nothing is set.
     */
    fun kesarSlots(p: Project): JSONObject {
        val out = JSONObject()
        for ((k, raw) in p.style.slots.kesar.orEmpty()) {
            val t = raw.trim()
            // Order matters: "true" and "false" become booleans before the number check. A
            // bracketed value that fails to parse stays a string, and "12" becomes 12.0.
            val v: Any = when {
                t == "true" -> true
                t == "false" -> false
                t.startsWith("[") || t.startsWith("{") ->
                    runCatching { if (t.startsWith("[")) JSONArray(t) else JSONObject(t) }
                        .getOrNull() ?: t
                t.toDoubleOrNull() != null -> t.toDouble()
                else -> t
            }
            out.put(k, v)
        }
        // Added after the slots, so it replaces any slot also named plan.
        p.aiEdit.kesar?.let { kj -> runCatching { out.put("plan", JSONObject(kj)) } }
        return out
    }

    /** The user's custom picks as the engine's `custom` map. */
    fun customJson(a: AiEdit, p: Project): JSONObject {
        val c = a.custom
        val o = JSONObject()
        when {
            // hookOff wins over any hook text; a blank hook sends nothing.
            c.hookOff -> o.put("hook", false)
            !c.hook.isNullOrBlank() -> o.put("hook", c.hook)
        }
        // The directed pace is the zoom unless the user picked one.
        val directedZoom = a.directed?.let {
            runCatching { JSONObject(it).optString("paceZoom") }.getOrNull()
        }?.takeIf { it == "subtle" || it == "strong" }
        (c.zoom ?: directedZoom)?.let { o.put("zoom", it) }
        // Only switched-off flags are sent; a true flag is left out of the map.
        if (!c.broll) o.put("broll", false)
        if (!c.stock) o.put("stock", false)
        if (!c.sounds) o.put("sounds", false)
        when {
            c.ctaOff -> o.put("cta", false)
            !c.cta.isNullOrBlank() -> o.put("cta", c.cta)
        }
        c.accent?.let { o.put("accent", it) }
        // Only a moved caption box is sent.
        boxOf(p)?.let { o.put("captionBox", it) }
        return o
    }

    /**
     * Dev-only: writes the planned render spec to the app's external files
     * dir when the RentaroEditsDump log tag is enabled or [dumpAlways] is set.
     * Failures are ignored.
     */
    @Volatile var dumpAlways: Boolean = false
    private fun dumpForDev(context: Context, p: Project, planned: Planned) {
        val enabled = android.util.Log.isLoggable("RentaroEditsDump", android.util.Log.DEBUG) || dumpAlways
        if (!enabled) return
        runCatching {
            val dir = java.io.File(context.getExternalFilesDir(null), "aiedits")
            dir.mkdirs()
            // One file per look, overwritten by each later plan for that look from any project.
            java.io.File(dir, "render_${planned.lookId}.json").writeText(planned.render)
        }
    }
}
