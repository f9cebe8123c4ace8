/*
 * Runs a developer script against the editor and logs what happens. A comma-separated script in
 * demo is played once by run. Each step name either edits the project through the controller,
 * drives the controller's tools, or sets one of the observable Compose state fields here (credits,
 * asks, select, show). The place modifier logs each surface's rect in screen coordinates and
 * records it in places, which the "hold" step reads back. spend builds a Free account row whose AI
 * minutes are used up and logs the export charge and the verdict at two resolutions.
 */
package com.rentaro.app.ui.editor.aiedit

import android.graphics.Bitmap
import android.util.Log

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.layout.positionOnScreen

import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.StyleTab
import com.rentaro.app.ui.editor.Tool
import com.rentaro.app.ui.editor.exportflow.aiSpendBody
import com.rentaro.app.ui.editor.graphics.GraphicsApi
import com.rentaro.app.ui.editor.graphics.AutoAddCheck
import com.rentaro.app.ui.editor.graphics.TalkCheck
import com.rentaro.app.ui.editor.sheets.runAuto
import com.rentaro.core.model.LineOverride
import com.rentaro.core.plan.AiSpend
import com.rentaro.core.plan.ExportRules
import com.rentaro.core.plan.Tiers
import com.rentaro.core.plan.UserCredits
import com.rentaro.core.plan.exportSize

import java.time.Duration
import java.time.Instant
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

import org.json.JSONArray
import org.json.JSONObject

/**
 * Developer-only harness for the AI editing surface: plays a scripted list of
 * steps against the editor and logs what each one did. Does nothing unless a
 * script is set in [demo].
 */
object AiEditDev {
    /**
     * Every line from log goes under this tag, so logcat can be filtered to the script's output
     * alone.
     */
    const val TAG = "RentaroAeDev"

    /** Turns on logging and [place]; set once a script runs. */
    @Volatile var on = false

    /** The comma-separated script [run] plays once. */
    @Volatile var demo: String? = null

    @Volatile var serverSkipped = false

    /** Stand-in stock credits set by the "credits" step. */
    internal var credits by mutableStateOf<List<StockCredit>?>(null)

    /** Stand-in asks set by the "asks" and "asks2" steps. */
    var asks by mutableStateOf<JSONArray?>(null)

    /** Photo id picked by the "select" step. */
    var select by mutableStateOf<String?>(null)

    /** Which surface to keep on screen, set by "show" and "hold". */
    var show by mutableStateOf<String?>(null)

    /**
     * Does nothing until run sets on, so calls made before a script starts leave no trace.
     */
    fun log(msg: String) { if (on) Log.i(TAG, msg) }

    /** Photo id the "zoom" step falls back to when [select] is unset. */
    @Volatile var lastSelected: String? = null

    /** Last reported frame per surface, to log changes only. */
    private val places = java.util.concurrent.ConcurrentHashMap<String, String>()

    /**
     * Logs the surface's on-screen rect after layout as
     * "name left top right bottom", only when it changes. Inert unless [on].
     */
    fun place(m: Modifier, name: String): Modifier {
        // The check happens when the modifier is built, not at layout, so a modifier built before
        // on was set never reports.
        if (!on) return m
        return m.onGloballyPositioned { c ->
            val wb = c.boundsInWindow()
            // Screen position minus window position gives the window's offset on screen. Adding it
            // to the window bounds gives screen coordinates: a box at window top 100 in a window
            // placed at screen y 63 logs top 163.
            val wo = c.positionOnScreen() - c.positionInWindow()
            // toInt drops the fraction, so 163.7 logs as 163.
            val l = (wb.left + wo.x).toInt(); val t = (wb.top + wo.y).toInt()
            val r = (wb.right + wo.x).toInt(); val b = (wb.bottom + wo.y).toInt()
            val s = "$name $l $t $r $b"
            // Only a changed rect is stored and logged, so repeated layout passes with the same
            // bounds stay silent. The stored string is also what "hold" inspects.
            if (places[name] != s) {
                places[name] = s
                log(s)
            }
        }
    }

    /** Plays the [demo] script once against the editor, logging each step. */
    suspend fun run(ctl: EditorController) {
        // With no script set this returns at once and leaves on unchanged.
        val script = demo ?: return
        // Cleared before any step runs, so a second call does nothing until a new script is set.
        demo = null                // one pass per script
        // From here on, log prints and place attaches its layout callback.
        on = true
        delay(2500)
        // Entries are trimmed and blank ones dropped, so "style, ,wait" yields two steps.
        for (step in script.split(',').map { it.trim() }.filter { it.isNotEmpty() }) {
            val parts = step.split(*charArrayOf())
            log("step $step")
            // The first part picks the step. An unknown name does nothing beyond the "step" log
            // line and the pause after it.
            when (parts[0]) {
                "" -> AutoAddCheck.run(ctl)
                "talkcheck" -> TalkCheck.run(ctl)
                "emphcheck" -> EmphCheck.run(ctl)
                "style" -> {                           // open the Style sheet (Text tab)
                    ctl.openTool = Tool.STYLE
                    ctl.styleTab = StyleTab.TEXT
                }
                "look" -> {                            // set the named template, then wait up to 90 s for a render
                    // ctl.edit takes a copy of the project with only the template id changed.
                    ctl.edit { it.copy(style = it.style.copy(templateId = "${parts[1]}")) }
                    val t0 = System.currentTimeMillis()
                    // Polls every 250 ms until a render exists or 90 s pass. If a render was
                    // already present before the edit, the loop ends at once and reports
                    // "planned".
                    while (ctl.aiEdit.render == null && System.currentTimeMillis() - t0 < 90_000) delay(250)
                    // Render is checked again after the loop, so one that lands right at the
                    // timeout still counts.
                    val landed = if (ctl.aiEdit.render != null) "planned" else "not planned"
                    val took = System.currentTimeMillis() - t0
                    log("look ${parts[1]} $landed" + "" + took + "")
                }
                "template" -> {                        // set the named template
                    ctl.edit { it.copy(style = it.style.copy(templateId = parts[1])) }
                }
                "autosfx" -> {                         // run the auto sound pass, then report the auto sounds placed
                    // The level defaults to "medium" when the step gives none.
                    val l = parts.getOrNull(1) ?: "medium"
                    runAuto(ctl, l, "auto")
                    val tpl = ctl.project.style.templateId
                    // Only sounds flagged auto are counted, so sounds placed by hand are left out.
                    val done = ctl.project.timeline.sfx.count { it.auto }
                    log("autosfx on $tpl: $done auto sounds")
                }
                "capstyle" -> {              // override one caption's line with parts[2]
                    // An index past the last caption gives null and the step is skipped without a
                    // log line. A non-numeric index throws.
                    val cap = ctl.project.captions.getOrNull(parts[1].toInt())
                    // The caption's first word id is the key under which the line override is
                    // stored.
                    val lid = cap?.wordIds?.firstOrNull()
                    if (lid != null) {
                        ctl.edit {
                            // An existing override keeps its other fields and only styleId
                            // changes. Adding the pair to the map replaces any earlier entry for
                            // that id.
                            val cur = it.style.lines[lid] ?: LineOverride()
                            it.copy(style = it.style.copy(lines = it.style.lines + (lid to cur.copy(styleId = parts[2]))))
                        }
                        log("caption ${parts[1]} ($lid" + "" + "${parts[2]}; the video's template ${ctl.project.style.templateId}")
                    }
                }
                "asks" -> {                 // stand-in asks, two of them tied to transcript words
                    // With no transcript the list is empty. The getOrNull(5) and getOrNull(12)
                    // calls below then skip the word link, so the first two asks carry a word id
                    // only when the transcript has at least 6 and 13 words.
                    val words = ctl.project.transcript?.words.orEmpty()
                    // Always six asks, replacing whatever asks held before.
                    asks = JSONArray()
                        .put(JSONObject().put("kind", "photo").put("what", "more photos of the villa")
                            .put("why", "A stand-in ask: several photos.").also { o -> words.getOrNull(5)?.let { o.put("", it.id) } })
                        .put(JSONObject().put("kind", "clip").put("what", "the pool at sunset")
                            .put("why", "A stand-in ask: one clip.").also { o -> words.getOrNull(12)?.let { o.put("", it.id) } })
                        .put(JSONObject().put("kind", "logo")
                            .put("why", "A stand-in ask: one logo."))
                        .put(JSONObject().put("kind", "avatar")
                            .put("why", "A stand-in ask: one face."))
                        .put(JSONObject().put("kind", "work")
                            .put("why", "A stand-in ask: finished videos."))
                        .put(JSONObject().put("kind", "screen")
                            .put("why", "A stand-in ask: screenshots."))
                }
                "seek" -> ctl.seek(parts[1].toLong())  // move the playhead
                "wait" -> delay(parts.getOrNull(1)?.toLongOrNull() ?: 1000L)
                "show" -> show = parts.getOrNull(1)    // keep a surface on screen (or none)
                "hold" -> {                            // keep one surface on screen for N ms
                    // The surface name is required. The time defaults to 10 s.
                    val surf = parts[1]
                    val ms = parts.getOrNull(2)?.toLongOrNull() ?: 10_000L
                    val until = System.currentTimeMillis() + ms
                    while (System.currentTimeMillis() < until) {
                        // Show the surface again while it has no box on screen.
                        val pb = places["$surf box"]
                        // The box is taken as on screen only when "<surface> box" has been logged
                        // by place with a rect other than all zeros. A missing entry or a zero
                        // rect sets show again on the next 250 ms tick.
                        val parked = pb != null && !pb.endsWith(" 0 0 0 0")
                        if (!parked) show = surf
                        delay(250)
                    }
                }
                "zoom" -> {                    // set the frame's zoom on the selected photo
                    // An explicit select wins over lastSelected.
                    val pid = select ?: lastSelected
                    val arr = photosOf(ctl)
                    // optString returns a string, so a null pid matches no photo and only the log
                    // line is written.
                    val idx = arr.indexOfFirst { it.optString("") == pid }
                    if (idx >= 0) {
                        // A photo with no frame starts from a new frame object before the zoom is
                        // set.
                        val frame = arr[idx].optJSONObject("frame")
                            ?: JSONObject().put("", 0.5).put("", 0.5)
                        // Both the photo and its frame are rebuilt from their JSON text, so the
                        // objects read from the list are not changed in place. The copy then
                        // replaces the list entry.
                        arr[idx] = JSONObject(arr[idx].toString())
                            .put("frame", JSONObject(frame.toString()).put("zoom", parts[1].toDouble()))
                        savePhotos(ctl, arr)
                    }
                    log("zoom ${parts[1]}" + "" + pid)
                }
                "spend" -> spend(ctl, parts.getOrNull(1))
                "pick" -> {                    // load the first library template that loads, then place it at the moment given
                    try {
                        // The step takes the template ids, the start and end ms, and optional
                        // fields, in that order. A missing or non-numeric part throws and is
                        // caught below.
                        val from = parts[2].toLong()
                        val to = parts[3].toLong()
                        val m = GraphicsApi.Moment(from, to, "stand-in", "figure", emptyMap())
                        // Optional template fields, underscores standing for spaces.
                        val fields = parts.getOrNull(4)?.let { f ->
                            f.split(*charArrayOf()).mapNotNull { kv ->
                                kv.split(*charArrayOf(), limit = 2).takeIf { it.size == 2 }
                                    ?.let { it[0] to JsonPrimitive(it[1].replace('_', ' ')) }
                            }.toMap()
                        } ?: emptyMap()
                        // Candidates are tried in order. The first whose load returns non-null is
                        // used, and the rest are not tried.
                        val ids = parts[1].split(*charArrayOf())
                        var id: String? = null
                        for (cand in ids) {
                            // Loading runs on the IO dispatcher with a 30 s limit passed to the
                            // engine.
                            val ready = withContext(Dispatchers.IO) {
                                ctl.graphics.engine.load(cand, 30_000) != null
                            }
                            log("template $cand ${if (ready) "loaded" else "could not be loaded"}")
                            if (ready) { id = cand; break }
                        }
                        // continue jumps straight to the next step, so the 400 ms pause after
                        // steps is skipped here.
                        if (id == null) { log("pick: no template loaded"); continue }
                        val ppos = ctl.positionMs
                        log("pick $id with the playhead at $ppos ms, the moment ${parts[2]}-${parts[3]} ms, fields ${fields.keys}")
                        // Cleared first so the timing read after placement belongs to this pick
                        // and not to an earlier one.
                        ctl.graphics.lastTiming = null
                        // The graphic count before adding tells whether a new graphic appeared.
                        val before = ctl.project.graphics.size
                        val t0 = System.currentTimeMillis()
                        // Both waits share t0. If busy lasts 12 s, the placement wait below has
                        // only the remaining 18 s of its 30 s.
                        while (ctl.graphics.busy && System.currentTimeMillis() - t0 < 20_000) delay(200)
                        ctl.graphics.addFromLibrary(id, fields, true, m)
                        while (ctl.project.graphics.size <= before && System.currentTimeMillis() - t0 < 30_000) delay(200)
                        // The last graphic is taken only when the count grew. Otherwise an older
                        // graphic would be reported as placed.
                        val g = ctl.project.graphics.lastOrNull()?.takeIf { ctl.project.graphics.size > before }
                        if (g == null) log("pick: nothing placed in 30 s (busy=${ctl.graphics.busy})")
                        else log("placed ${g.templateId}" + "" + "${g.startMs} ms for ${g.durationMs} ms, time map ${g.timeMap ?: "none"}")
                        // Keep the scene timing in the app's external files.
                        val scene = ctl.graphics.lastTiming
                        if (scene != null) {
                            // This is the app's own external files directory. Each pick overwrites
                            // scene_pick.json.
                            val dir = java.io.File(ctl.context.getExternalFilesDir(null), "bench").apply { mkdirs() }
                            java.io.File(dir, "scene_pick.json").writeText(scene)
                            log("scene timing kept: bench/scene_pick.json")
                        } else log("scene timing: none worked out (no words said over it)")
                    } catch (e: Throwable) {
                        // Cancellation is rethrown so stopping the coroutine still ends the
                        // script. Any other error is logged and the script moves on.
                        if (e is CancellationException) throw e
                        log("pick failed: ${e::class.java.simpleName}: ${e.message}")
                    }
                }
                "dump" -> {                    // current photos + frames
                    photosOf(ctl).forEach {
                        log("photo ${it.optString("")} frame ${it.optJSONObject("frame")}")
                    }
                }
                "photos" -> {                  // add drawn stand-in photos
                    val arr = photosOf(ctl)
                    // The count defaults to 1 when missing or not a number.
                    val n = parts.getOrNull(1)?.toIntOrNull() ?: 1
                    val colors = intArrayOf()
                    for (i in 0 until n) {
                        // Each photo is 640×800 with a white circle of radius 180 at its centre.
                        val bmp = Bitmap.createBitmap(640, 800, Bitmap.Config.ARGB_8888)
                        val cvs = android.graphics.Canvas(bmp)
                        cvs.drawColor(colors[i % 4])
                        cvs.drawCircle(320f, 400f, 180f, android.graphics.Paint().apply { color = 0xFFFFFFFF.toInt() })
                        val (src, w, h) = smallJpeg(bmp)
                        // Ids restart at pdev0 on every run of the step, so a second run appends
                        // photos whose ids match the first run's.
                        arr.add(JSONObject().put("", "pdev$i")
                            .put("label", "Stand-in ${i + 1}").put("src", src).put("", w).put("", h))
                    }
                    // The whole list, old photos plus new ones, is written back in one save.
                    savePhotos(ctl, arr)
                    log("photos ${arr.joinToString(" ") { it.optString("") }}")
                }
                "select" -> {                  // select the nth photo
                    // An index past the end sets select to null.
                    select = photosOf(ctl).getOrNull(parts[1].toInt())?.optString("")
                }
                "asks2" -> {                   // stand-in asks for the account details
                    asks = JSONArray()
                        .put(JSONObject().put("kind", "name").put("why", "A stand-in ask: the business's name."))
                        .put(JSONObject().put("kind", "phone").put("why", "A stand-in ask: a phone number."))
                        .put(JSONObject().put("kind", "handle").put("why", "A stand-in ask: a handle."))
                }
                "credits" -> {               // stand-in stock credits, one photo and one video
                    // Replaces any earlier credits with exactly two entries.
                    credits = listOf(
                        StockCredit(false, "Stand-in Photographer", "https://www.pexels.com"),
                        StockCredit(true, "Stand-in Videographer", "https://www.pexels.com")
                    )
                }
                "details" -> {                // read back the saved account details
                    val d = ctl.project.aiEdit.details
                    log("details name=${d.name} phone=${d.phone} handle=${d.handle}")
                }
            }
            // Every step except a "pick" that loads no template is followed by this 400 ms pause.
            delay(400)
        }
        // Marks the end of the script in the log.
        log("ready")
    }

    /**
     * Logs, at 1080 and 2160, what an export would charge and the verdict for
     * a Free account whose AI minutes are used up.
     */
    private fun spend(ctl: EditorController, label: String?) {
        val p = ctl.project
        val kinds = AiSpend.kindsOf(ctl.aiSpendBody())
        // The window starts five days back, written as an ISO-8601 instant string.
        val since = Instant.now().minus(Duration.ofDays(5)).toString()
        val now = System.currentTimeMillis()
        val credits = UserCredits.fromRow(
            buildJsonObject {
                put("plan", JsonPrimitive("free"))
                // Used seconds are set to the Free limit, or to 60 when the limits table has no
                // "free" entry, so the account starts with no AI minutes left.
                put("ai_seconds_used", JsonPrimitive(Tiers.AI_LIMITS["free"] ?: 60))
                put("ai_window_start", JsonPrimitive(since))
                put("export_seconds_used", JsonPrimitive(0))
                put("export_window_start", JsonPrimitive(since))
                put("onboarded_at", JsonPrimitive(since))
            },
            now,
        )
        for (res in listOf(1080, 2160)) {
            val (rw, rh) = p.exportSize(res)
            // Output duration in seconds: 45 000 ms gives 45.0.
            val span = ctl.outDurationMs / 1000.0
            // Export seconds come from the span and the export width and height, so the same video
            // can charge differently at 1080 and 2160.
            val exportAi = Tiers.exportSecondsFor(span, rw, rh)
            val ai = AiSpend.aiSeconds(exportAi, ctl.aiSpendBody())
            // Whether this export charges AI minutes depends only on the AI spend body, not on the
            // resolution.
            val charged = AiSpend.chargesAiMinutes(ctl.aiSpendBody())
            // The verdict is computed from the built account, the span, the size, whether AI
            // minutes are charged, and the same now used to build the account.
            val verdict = ExportRules.check(
                credits,
                span,
                rw,
                rh,
                charged,
                now,
            )
            // Each verdict kind is turned into the phrase for the log line. Ok adds the AI seconds
            // and notes when the export runs into the spare.
            val out = when (verdict) {
                is ExportRules.Verdict.Ok -> "goes ahead" + (if (verdict.aiLow) ", into the 30 s spare: a pack offered after" else "") + "" + verdict.aiSeconds + ""
                is ExportRules.Verdict.ExportMinutes -> "the export minutes paywall"
                is ExportRules.Verdict.AiMinutes -> "the AI minutes sheet: \"${verdict.message}\" (pack ${verdict.pack})"
            }
            // One line per resolution: the label, the size, the span, the export and AI seconds,
            // the spend kinds ("none" when empty), and the verdict.
            log("charge ${label ?: ""} $rw" + "" + "$rh ${"".format(span)}" + "" + "$exportAi export s, $ai" + "" + "${kinds.ifEmpty { listOf("none") }.joinToString()}); a Free account with its AI minutes used: $out")
        }
    }
}
