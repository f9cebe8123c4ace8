package com.rentaro.app.aiedits

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.aiedit.AiEditDev
import com.rentaro.app.ui.editor.aiedit.pinTo
import com.rentaro.core.model.AiCustom
import com.rentaro.core.model.AiEdit
import com.rentaro.core.model.Music
import com.rentaro.core.model.Project
import com.rentaro.render.aiedits.EditsEngine
import com.rentaro.render.aiedits.EditsRenderer
import com.rentaro.render.matte.MaskPack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/** The AI edit panel's controller: the planning pipeline, the editor→panel bridges, and the
 * interactive verbs the panel drives. */
class AiEditController(val ctl: EditorController, private val scope: CoroutineScope) {
    /** Active look id, or null when no AI edit look is on. */
    var lookId by mutableStateOf<String?>(null); private set

    /** The planned render.json (reactive) — drives the panel's editor→panel bridges. */
    var render by mutableStateOf<JSONObject?>(null); private set

    /** True while the engine is planning the current edit (reactive). */
    var planning by mutableStateOf(false); private set
    private var planningKey: String? = null

    /** The derived panel info, memoized per ask key. */
    var info by mutableStateOf<JSONObject?>(null); private set
    private var infoFor: String? = null

    /** Status line of the running server steps. */
    var status by mutableStateOf<String?>(null)

    private var job: Job? = null
    private var gridsJob: Job? = null
    private var layerFor: String? = null

    /** The cached matte pack and its path, so it's opened once, not per plan. */
    private var mask: Pair<String, MaskPack>? = null

    /** Bumped when the AI edit layer's active state changes, so readers recompose. */
    var tick by mutableIntStateOf(0); private set

    /** Key of the inputs the server steps last ran for, so they start once per key. */
    private var serverFor: String? = null
    private var serverJob: Job? = null

    private var musicFor: String? = null
    private var musicJob: Job? = null

    private var kesarAskedFor: String? = null
    private var kesarJob: Job? = null
    private var kesarPending: String? = null

    private var senseAsked: String? = null
    private var senseJob: Job? = null
    private val senseKept = ConcurrentHashMap<String, FootageSense.Result>()

    private var askJob: Job? = null

    fun refresh() {
        val p = ctl.project
        kesarTemplate(p)
        val id = AiEditRuns.lookOf(p)
        lookId = id
        if (id == null) {
            // A stale plan completing after the look was cleared must not repaint.
            job?.cancel(); planning = false
            render = null; setLayer(null); return
        }
        serverSteps(p, id)
        footageSense(p, id)
        // The matte grids in the background; repaint when they land.
        val matted = p.matte
        // Grids are built at most once at a time; the refresh afterwards repaints with them.
        if (matted?.packFile != null && AiEditRuns.gridsFor(p) == null &&
            gridsJob?.isActive != true
        ) {
            gridsJob = scope.launch {
                withContext(Dispatchers.Default) { AiEditRuns.buildGrids(p) }
                refresh()
            }
        }
        // Cache hit: adopt + repaint. Miss: plan off-thread, repaint on completion — never
        // re-dispatch an in-flight plan on every render pass.
        val cached = AiEditRuns.current(p)
        if (cached != null) {
            render = runCatching { JSONObject(cached.render) }.getOrNull()
            // info is per fingerprint (askKey), so the panel follows a changed ask.
            if (info == null || infoFor != cached.askKey) {
                infoFor = cached.askKey
                scope.launch { info = withContext(Dispatchers.Default) { panelInfo(p, cached) } }
            }
            setLayer(cached); return
        }
        val key = AiEditRuns.keyOf(p)
        // A refresh with an unchanged key leaves the running plan alone instead of restarting its
        // debounce.
        if (job?.isActive == true && planningKey == key) return // same key in flight — done
        planningKey = key
        // A plan for an older key is dropped before the new one starts.
        job?.cancel()
        planning = true
        job = scope.launch {
            delay(120) // debounce
            val plan = withContext(Dispatchers.Default) { AiEditRuns.ensure(ctl.context, p) }
            // Cleared even when the plan comes back null, so the panel never stays stuck in
            // planning.
            planning = false
            if (plan == null) return@launch
            render = runCatching { JSONObject(plan.render) }.getOrNull()
            info = withContext(Dispatchers.Default) { panelInfo(p, plan) }
            // The music plan for this look; latched into the AI edit when it differs.
            val mp = withContext(Dispatchers.Default) { musicOf(ctl.project, plan.lookId, plan.render) }
            val now = ctl.project
            val withMusic = if (mp != null && (mp.bed != now.aiEdit.bed || mp.cues != now.aiEdit.cues ||
                    mp.score != now.aiEdit.score || mp.closing != now.aiEdit.closing || mp.sfx != now.aiEdit.sfx)) {
                now.copy(aiEdit = now.aiEdit.copy(bed = mp.bed, cues = mp.cues, score = mp.score,
                    closing = mp.closing, sfx = mp.sfx))
            } else now
            val stated = AiEditRuns.withState(withMusic, plan)
            // Latch via the raw replace (no undo entry); unchanged → paint the layer now.
            if (stated !== ctl.project) ctl.replaceQuietly(stated) else setLayer(plan)
            warmMusic(stated) // preheat the decoded tracks
        }
    }

    /** Preheat the chosen bed + score off the main thread, once per
     * (bed, score, music choice). */
    private fun warmMusic(p: Project) {
        val key = "${p.aiEdit.bed}|${p.aiEdit.score}|${p.timeline.musicChoice}"
        if (key == musicFor) return
        // Without a chosen bed nothing is warmed and the key is not recorded, so a later bed is
        // still warmed.
        if (Music.chosenBed(p) == null) return
        musicFor = key
        val prior = musicJob
        musicJob = scope.launch(Dispatchers.IO) {
            // Each warm waits for the previous one to finish, so two warms never overlap.
            warmMusic(prior, this@AiEditController, p)
        }
    }

    /** The Kesar caption template plan, run while the active look is not Kesar: builds the
     * caption sentences, fingerprints them, and on miss asks the server after a settle delay,
     * latching the answer into slots.kesar.plan. A sig already asked for is never re-asked;
     * an in-flight ask for the same sig is left running. */
    private fun kesarTemplate(p: Project) {
        // While Kesar is the active look its own server steps cover it, so this plan does not run.
        if (AiEditRuns.lookOf(p) == "kesar") return
        val captions = AiEditServer.kesarCaptions(p)
        // With no captions, any pending ask is cancelled.
        if (captions == null) { kesarJob?.cancel(); kesarPending = null; return }
        val sig = AiEditServer.kesarSig(captions)
        val stored = p.style.slots.kesar?.get("plan")?.let {
            runCatching { JSONObject(it).optString("sig") }.getOrNull()
        }
        // A stored or already-asked sig is never asked again.
        if (stored == sig || kesarAskedFor == sig) return
        if (kesarPending == sig && kesarJob?.isActive == true) return
        kesarJob?.cancel(); kesarPending = sig
        kesarJob = scope.launch {
            delay(2500) // settle window while captions still change
            // Marked as asked only once the settle delay has passed; an ask cancelled during the
            // delay can still be made later.
            kesarAskedFor = sig
            val result = AiEditServer.kesarPlan(ctl.context, captions) ?: return@launch
            val cur = ctl.project
            // The captions may have changed during the server call; this reads them again from the
            // current project.
            val recheck = AiEditServer.kesarCaptions(cur) ?: return@launch
            // Latch only if the answer and the current captions still match the asked sig.
            if (result.optString("sig") == sig && AiEditServer.kesarSig(recheck) == sig) {
                ctl.replaceQuietly(cur.copy(style = cur.style.copy(slots = cur.style.slots.with(
                    "kesar", (cur.style.slots.kesar ?: emptyMap()) + ("plan" to result.toString())))))
            }
        }
    }

    private fun serverSteps(p: Project, look: String) {
        val wsig = AiEditRuns.wordsKey(p)
        val key = "$look|$wsig|${p.aiEdit.photos?.hashCode()}|${p.aiEdit.details.hashCode()}"
        // While a run is active a new key is ignored and serverFor stays old, so a later refresh
        // after the run ends picks the new key up.
        if (key == serverFor || serverJob?.isActive == true) return
        val words = p.transcript?.words ?: return
        if (words.isEmpty()) return
        // The key counts as served even when skipped, so the dev log line and the skip happen only
        // once per key.
        if (AiEditDev.on || AiEditDev.demo != null) { // dev hooks own the plan — stand down
            if (!AiEditDev.serverSkipped) { AiEditDev.serverSkipped = true; Log.i("RentaroAeDev", "server steps skipped (dev hook)") }
            serverFor = key
            return
        }
        serverFor = key
        serverJob = scope.launch {
            delay(300)
            val name = info?.optString("name")?.takeIf { it.isNotEmpty() }
            var aiEdit = AiEditServer.reading(ctl.context, ctl.project, name) { status = it }
            if (aiEdit != ctl.project.aiEdit) ctl.replaceQuietly(ctl.project.copy(aiEdit = aiEdit))
            // Stock after the reading; Chamak skips it.
            if (look != "chamak" && ctl.project.aiEdit.custom.stock) {
                aiEdit = AiEditServer.stock(ctl.context, ctl.project) { status = it }
                if (aiEdit != ctl.project.aiEdit) ctl.replaceQuietly(ctl.project.copy(aiEdit = aiEdit))
            }
            // Kesar's visual moment plan.
            if (look == "kesar") {
                delay(2500) // stagger behind stock so the two server calls don't pile on
                aiEdit = AiEditServer.kesar(ctl.context, ctl.project)
                if (aiEdit != ctl.project.aiEdit) ctl.replaceQuietly(ctl.project.copy(aiEdit = aiEdit))
            }
            // Chamak's visual fill.
            if (look == "chamak") {
                aiEdit = AiEditServer.footage(ctl.context, ctl.project) { status = it }
                if (aiEdit != ctl.project.aiEdit) ctl.replaceQuietly(ctl.project.copy(aiEdit = aiEdit))
            }
            // Beats run on Chamak and Kesar only.
            if (look != "chamak" && look != "kesar") return@launch
            delay(2500) // stagger behind the visual fill
            val sig = info?.optString("sig")?.takeIf { it.isNotEmpty() }
            beatsPending = true
            aiEdit = AiEditServer.beats(ctl.context, ctl.project, look, sig)
            beatsPending = false
            if (aiEdit != ctl.project.aiEdit) ctl.replaceQuietly(ctl.project.copy(aiEdit = aiEdit))
        }
    }

    /** On-device footage sense for the Tadka look: the source's light track and its cuts,
     * once per source. Results are kept per key and replayed instead of re-detected. */
    private fun footageSense(p: Project, look: String) {
        // Tadka only, and never for a project without a source or with zero duration.
        if (look != "tadka" || p.sourcePath.isEmpty() || p.durationMs <= 0) return
        val needLight = FootageSense.lightOf(p) == null
        val needCuts = FootageSense.cutsOf(p) == null
        if (!needLight && !needCuts) return
        val key = "${FootageSense.lightKey(p)}|${FootageSense.cutsKey(p)}|${p.sourcePath}"
        // A kept result is latched again, not re-detected, for example after an undo clears the
        // fields.
        senseKept[key]?.let { keepSense(it); return } // already sensed — replay, never re-detect
        if (key == senseAsked || senseJob?.isActive == true) return
        senseAsked = key
        senseJob = scope.launch {
            val result = withContext(Dispatchers.Default) {
                FootageSense.scan(ctl.context, p, needLight, needCuts)
            } ?: return@launch
            val cur = ctl.project
            // The result is dropped if the project, source or duration changed while sensing.
            if (cur.id != p.id || cur.sourcePath != p.sourcePath || cur.durationMs != p.durationMs) return@launch
            senseKept[key] = result
            keepSense(result)
        }
    }

    /** Latch a sense result onto the project quietly (no undo step), only into fields not
     * already set. */
    private fun keepSense(result: FootageSense.Result) {
        val cur = ctl.project
        var ae = cur.aiEdit
        // Only fields still unset are filled; a value already present is never overwritten.
        if (FootageSense.lightOf(cur) == null && result.light != null) ae = ae.copy(
            light = org.json.JSONObject().put("key", FootageSense.lightKey(cur)).put("track", result.light).toString())
        if (FootageSense.cutsOf(cur) == null && result.cuts != null) ae = ae.copy(
            cuts = org.json.JSONObject().put("key", FootageSense.cutsKey(cur)).put("times", result.cuts).toString())
        if (ae != cur.aiEdit) ctl.replaceQuietly(cur.copy(aiEdit = ae))
    }

    /** The typed ask: the server reviser answers, the answer is applied off-thread and lands
     * as one undoable step carrying both analysis and directed; a watcher then waits for the
     * re-plan and records the summary of what changed in [askChanged].
     * Null on success, a message otherwise. */
    suspend fun ask(text: String): String? {
        val p0 = ctl.project
        val ae = p0.aiEdit
        // The ask needs both a directed and an analysis; missing either means no look has been
        // planned yet.
        val directedRaw = ae.directed ?: return "Pick an AI edit look first."
        val analysisRaw = ae.analysis ?: return "Pick an AI edit look first."
        askChanged = null
        // The BEFORE for the summary = the render the panel is showing now.
        val before = AskChanges.of(render, p0)
        // The ask text is trimmed and capped at 300 characters before it is sent.
        val r = AiEditServer.revise(ctl.context, p0, JSONObject(directedRaw), text.trim().take(300), info?.optString("name"),
            lookId ?: return "Pick an AI edit look first.")
        val fresh = r.first ?: return r.second
        val applied = askRevision(this@AiEditController, p0, analysisRaw, directedRaw, fresh)
        val failed = "The director could not make that change. Your edit is unchanged; try again in a moment."
        // A null result or a missing analysis or directed leaves the project untouched.
        val adopted = applied?.optJSONObject("analysis") ?: return failed
        val merged = applied.optJSONObject("directed") ?: return failed
        // Analysis and directed land together in a single undo step.
        ctl.edit { l -> l.copy(aiEdit = l.aiEdit.copy(analysis = adopted.toString(),
            directed = merged.toString())) }
        val dirJ = merged.toString()
        // Only the latest ask's watcher may write askChanged.
        askJob?.cancel()
        askJob = scope.launch {
            // Wait (up to 8s) for the engine to re-plan the new directed; bail if it moved on.
            val start = System.currentTimeMillis()
            while (System.currentTimeMillis() - start < 8000L) {
                val now = ctl.project
                // A newer edit replaced the asked directed, so this summary no longer applies.
                if (now.aiEdit.directed != dirJ) return@launch
                if (!planning && AiEditRuns.current(now) != null) {
                    // The plan exists; a short extra wait lets the render settle before the AFTER
                    // is read.
                    delay(400)
                    break
                }
                delay(250)
            }
            val cur = ctl.project
            if (cur.aiEdit.directed != dirJ) return@launch
            val after = AiEditRuns.current(cur)?.render?.let { runCatching { JSONObject(it) }.getOrNull() }
                ?: render
            askChanged = AskChanges.what(before, AskChanges.of(after, cur))
        }
        return null
    }

    /** The planner's detail info for the panel, derived on demand. */
    internal fun panelInfo(p: Project, plan: AiEditRuns.Planned): JSONObject? = runCatching {
        val words = JSONArray()
        p.transcript?.words.orEmpty().forEach {
            // Hidden words are left out; times go from ms to seconds, e.g. 1500 becomes 1.5.
            if (!it.hidden) words.put(JSONObject().put("id", it.id).put("text", it.text)
                .put("start", it.startMs / 1000.0).put("end", it.endMs / 1000.0))
        }
        val input = JSONObject().put("lookId", plan.lookId).put("words", words)
            .put("duration", p.durationMs / 1000.0).put("render", JSONObject(plan.render))
        // The beat ask and committed beat plan ride along when present.
        AiEditBeats.askOf(p, plan.lookId)?.let { input.put("beatAsk", it) }
        p.aiEdit.beats[plan.lookId]?.let { input.put("beatPlan", JSONObject(it)) }
        p.aiEdit.directed?.let { input.put("directed", JSONObject(it)) }
        // Any parse or engine failure gives null, not an exception.
        JSONObject(EditsEngine.get(ctl.context).panel(input.toString()))
    }.getOrNull()

    /** Mount the planned look's layer — deduped by (look, ask key, canvas, matte), so an
     * unrelated repaint never rebuilds it. Warms off-thread. */
    private fun setLayer(plan: AiEditRuns.Planned?) {
        // A null plan gives a null fingerprint, so clearing an already-empty layer does nothing.
        val fp = plan?.let { "${it.lookId}|${it.askKey}|${ctl.outWidth}x${ctl.outHeight}|${ctl.project.matte?.packFile}" }
        if (fp == layerFor) return
        layerFor = fp
        val wasActive = ctl.aiEditLayer.active
        ctl.aiEditLayer.inner = if (plan == null) null else AiEditRuns.layer(
            ctl.context, ctl.project, ctl.outWidth, ctl.outHeight,
            maskOf(ctl.project.matte?.packFile), true)
        // Readers recompose only when the active state flips, not on every remount.
        if (wasActive != ctl.aiEditLayer.active) tick += 1
        (ctl.aiEditLayer.inner as? EditsRenderer)?.let { er ->
            Thread({ runCatching { er.warm() } }, "rentaro-edits-warm").apply { priority = Thread.MIN_PRIORITY; isDaemon = true }.start()
        }
    }

    private fun maskOf(file: String?): MaskPack? {
        if (file == null) return null
        // Only one pack is cached; a different file replaces it. A failed open is not cached, so
        // it is tried again on the next call.
        mask?.takeIf { it.first == file }?.let { return it.second }
        return runCatching { MaskPack.open(File(file)) }.getOrNull()?.also { mask = file to it }
    }

    /** Edits the custom settings as one undoable step. */
    fun custom(f: (AiCustom) -> AiCustom) =
        ctl.edit("aiedit-custom") { it.copy(aiEdit = it.aiEdit.copy(custom = f(it.aiEdit.custom))) }

    /** Edits the AI edit as one undoable step. */
    fun aiEdit(f: (AiEdit) -> AiEdit) =
        ctl.edit("aiedit") { it.copy(aiEdit = f(it.aiEdit)) }

    /** The asks of the scene the panel is placing a clip at. */
    val placingAsk get() = ctl.project.aiEdit.placingAsk

    /** Derives the panel info for the current plan when it is missing or stale; true when it changed. */
    fun ensureInfo(): Boolean {
        val p = ctl.project
        val cached = AiEditRuns.current(p) ?: return false
        if (info != null && infoFor == cached.askKey) return false
        infoFor = cached.askKey
        info = panelInfo(p, cached)
        return info != null
    }

    /** Shows or hides the closing card; with nothing planned, showing it starts the user's own text. */
    fun setCtaShown(planned: String?, on: Boolean) = custom {
        if (on) it.copy(ctaOff = false, cta = it.cta ?: if (planned == null) "" else null) else it.copy(ctaOff = true)
    }

    /** Opens the device camera for what a find-media scene asks ([step] "photo" takes a photo, else a
     *  clip); the shot lands in the gallery, where Add clip picks it for [claim] at the scene ([where]). */
    fun startCapture(step: String, claim: String?, where: String) {
        val action = if (step == "photo") android.provider.MediaStore.ACTION_IMAGE_CAPTURE
        else android.provider.MediaStore.ACTION_VIDEO_CAPTURE
        // A device without a camera app answers nothing: the ask stays open.
        runCatching { ctl.context.startActivity(android.content.Intent(action).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)) }
    }

    /** The closing card's own text; cleared (or the planned text) goes back to the planned card. */
    fun setCtaText(planned: String?, text: String) = custom {
        it.copy(cta = if (planned != null && (text.isBlank() || text == planned)) null else text)
    }

    /** Resets the custom settings to their defaults. */
    fun resetCustom() =
        ctl.edit { p -> p.copy(aiEdit = p.aiEdit.copy(custom = AiCustom())) }

    /** Patch the current look's stored plan json `edits` object, one undoable step each.
     * Empty values drop their key; an empty edits object drops the edits key too. */
    fun editsPatch(f: (JSONObject) -> JSONObject) {
        val id = lookId ?: return
        ctl.edit("aiedit-edits") { p ->
            val look = p.aiEdit.looks[id] ?: return@edit p
            val obj = runCatching { JSONObject(look) }.getOrNull() ?: return@edit p
            val edits = f(obj.optJSONObject("edits") ?: JSONObject())
            val clean = JSONObject()
            edits.keys().forEach { k ->
                val v = edits.get(k)
                // Only empty arrays and objects are dropped; strings, numbers and nulls are kept.
                val empty = (v is JSONArray && v.length() == 0) || (v is JSONObject && v.length() == 0)
                if (!empty) clean.put(k, v)
            }
            // An edits object with nothing left in it is removed rather than stored empty.
            if (clean.length() == 0) obj.remove("edits") else obj.put("edits", clean)
            p.copy(aiEdit = p.aiEdit.copy(looks = p.aiEdit.looks + (id to obj.toString())))
        }
    }

    /** The director's plan row that starts at word [wordId] takes [photo]: the photo is pinned
     * to that word, so it shows when that line is said (the word's earlier photo loses its pin). */
    fun pickDirectorPhoto(wordId: String, photo: JSONObject) = pinTo(ctl, photo.optString("id"), wordId)

    /** Disables a graphics moment: a null override in graphics.edits[kind@word]. */
    fun removeMoment(index: Int) = setMoment(index, null)

    /** Overrides a graphics moment in graphics.edits[kind@word]; the key uses the word the
     * moment starts on, else its start time. */
    fun setMoment(index: Int, next: JSONObject?) {
        val id = lookId ?: return
        val render = render ?: return
        val spec = render.optJSONArray("graphics")?.optJSONObject(index) ?: return
        val words = render.optJSONArray("words") ?: JSONArray()
        val start = spec.optDouble("start")
        // Fallback key in hundredths of a second, e.g. kind "pop" at 1.5 s gives "pop@t150".
        var key = "${spec.optString("kind")}@t${Math.round(start * 100)}"
        for (i in 0 until words.length()) {
            val w = words.getJSONObject(i)
            // A moment is keyed by a word only when it starts 0.1 s after that word's start,
            // within 6 ms; a word starting at 2.0 matches a moment at 2.095 to 2.105. Otherwise
            // the time-based key stays.
            if (Math.abs(w.optDouble("start") + 0.1 - start) < 0.006) {
                key = "${spec.optString("kind")}@${w.optString("id")}"; break
            }
        }
        ctl.edit { p ->
            val look = p.aiEdit.looks[id] ?: return@edit p
            val planJ = runCatching { JSONObject(look) }.getOrNull() ?: return@edit p
            // A plan without a graphics object takes no override.
            val graphics = planJ.optJSONObject("graphics") ?: return@edit p
            val edits = graphics.optJSONObject("edits") ?: JSONObject()
            // org.json drops a key when put with null, so JSONObject.NULL is what stores the
            // disabling override.
            edits.put(key, next ?: JSONObject.NULL)
            graphics.put("edits", edits)
            p.copy(aiEdit = p.aiEdit.copy(looks = p.aiEdit.looks + (id to planJ.toString())))
        }
    }

    fun project(): Project = ctl.project

    internal fun musicOf(p: Project, look: String, render: String): AiEditRuns.MusicPlan? =
        AiEditRuns.musicOf(ctl.context, p, look, render)

    /** Summary of what the last ask changed, set once the re-plan lands. */
    var askChanged: String? by mutableStateOf(null)

    /** True while the beats server step runs. */
    var beatsPending by mutableStateOf(false); private set
}
