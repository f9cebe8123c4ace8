package com.rentaro.app.ui.editor.aiedit

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.design.R8
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.a
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.surface
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.style.SelectRow
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The AI edit panel. Build (or reuse a cached) plan + styles + dry run, then render the
 * scenes list with per-scene style pickers, split/join cuts, and per-piece hide/behind/nudge/scale moves.
 */
@Composable
fun AiEditPanel(ctx: Context, apiBase: String, onReport: (String) -> Unit) {
    val controller = ctx.controller
    val ai = controller.aiEdit
    // Locale.US keeps the day key in ASCII digits whatever the device locale is.
    val todayKey = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
    val scope = rememberCoroutineScope()

    var running by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }

    fun build() {
        val tr = controller.project.transcript
        // The signature covers word count, turn count, source and deleted count. When there is no
        // transcript, build returns below before launching.
        val sigParts = if (tr == null) ""
        else "${tr.words.size}|${tr.turns.size}|${tr.source ?: "auto"}|${controller.track.deleted.size}"
        val sig = sigParts + "|" + ReviewPanelDeps.rightSideWords.joinToString(",")
        if (tr == null) { message = "No words to edit yet."; return }
        scope.launch {
            running = true; message = null
            ai.buildMessage = "Reading your talking-head layout…"
            ai.buildMeta = ReviewDeps.txMeta(tr, ReviewPanelDeps.rightSideWords.joinToString(","))
            val orient = withContext(Dispatchers.IO) { AiScenesApi(apiBase).orientBackdrop(ai.backdrop, ai.buildMeta) }
            if (orient != null) {
                // Blank strings become null. With org.json, putting a null value removes the key,
                // so a blank answer clears any earlier layout.
                val layoutId = orient.optString("layoutId").ifBlank { null }
                val desc = orient.optString("description").ifBlank { null }
                controller.editsPatch { it.put("screenLayoutId", layoutId); it.put("screenLayout", desc) }
            }
            // The baseline is rebuilt only when the transcript signature or right-side words
            // changed, or when picks or looks are empty.
            if (ai.stylesSig != sig || ai.stylePicks.isEmpty() || ai.looks.isEmpty()) {
                ai.buildMessage = "Instant baseline so you can read now…"
                ai.setPlan(ReviewPipeline.buildScenes(controller.project, controller.track))
                ai.setStyles(ReviewPipeline.buildStyles())
                ai.setLooks(emptyMap())
                ai.buildMessage = "Choosing styles and moves for each scene…"
                val local = ReviewPipeline.buildStyles()
                val byId = HashMap<String, ReviewTypes.StylePick>().apply { for (p in local.picks) put(p.sceneId, p) }
                ai.setStylePicks(byId)
                ai.setStyles(local)
                ai.setLooks(ReviewPipeline.buildLocalLooks(controller.project, ai.backdrop, controller.track, ReviewPanelDeps.rightSideWords, 0.7f))
            }
            ai.stylesSig = sig; ai.buildMessage = "Checking order…"
            val tb = ai.toneBase
            // Tone copy is applied at most once per day key. The key is recorded only after a
            // non-null answer, so a failed call is retried on the next build.
            if (tb != null && !ai.toneApplied.contains(todayKey)) {
                val galleryIds = ArrayList<String>(); val galleryPrompts = ArrayList<String>()
                for (s in AI_GALLERY) { galleryIds.add(s.id); galleryPrompts.add(s.prompt) }
                val items = StylesApi(apiBase).toneCopy(galleryIds, galleryPrompts)
                if (items != null) {
                    // Items without an id are skipped. For duplicate ids, the last one wins.
                    val by = HashMap<String, JSONObject>(); for (i in items) { val id = i.optString("id"); if (id.isNotEmpty()) by[id] = i }
                    val copies = HashMap<String, ReviewPipeline.PickCopy>()
                    // Only ids in ANIMATION_IDS receive copy, and ids missing from the answer are
                    // left out.
                    for (id in EditTypes.ANIMATION_IDS) by[id]?.let { copies[id] = ReviewPipeline.PickCopy(it.optString("hook"), it.optString("example")) }
                    ai.setToneBase(stampToneCopy(tb, copies))
                    ai.toneApplied = ai.toneApplied + todayKey
                }
            }
            ai.buildMessage = "Building the whole-video plan…"
            val plan = withContext(Dispatchers.IO) { AiScenesApi(apiBase).buildPlan(ai.buildMeta) }
            // A null plan keeps the baseline plan set earlier.
            if (plan != null) {
                ai.setPlan(plan)
                val links = smartLink.buildPlotLinks(ai.styleInfo, ai.pickMap, plan)
                // Plot links override any existing pick with the same id.
                val withLinks = HashMap(ai.pickMap); for ((id, l) in links) withLinks[id] = l
                ai.setPickMap(withLinks)
                // dnaId and characterId are written only when present, so earlier values survive a
                // plan without them.
                controller.editsPatch { it.put("dayKey", todayKey); it.put("pickMap", ReviewLoop.pickMapToJson(withLinks)); if (plan.dnaId != null) it.put("dnaId", plan.dnaId); if (plan.characterId != null) it.put("characterId", plan.characterId) }
            }
            ai.buildMessage = "Showing where the AI'd cut and how it'd look…"
            val toneTb = ai.toneBase
            val deck = ReviewTypes.buildDeck(ai.backdrop, controller.project.matte?.title, toneTb, controller.project.smartEdit)
            val cues = GraphicsCueApi(apiBase).findCues(ReviewPanelDeps.txMeta(controller.project.transcript!!, null), deck)
            val look = ReviewPipeline.buildLook(controller.project, ai.backdrop, toneTb, controller.track, ReviewPanelDeps.rightSideWords, cues, mlText = "edit", pickMap = ai.pickMap)
            controller.aiEditLookBuilt(look)
            ai.buildMessage = null; running = false
            onReport("AI plan ready — scrub the timeline to preview.")
        }
    }
    // runCatching only sees what build() throws before launch returns. Work inside the launched
    // block does not reach this handler.
    runCatching { build() }.onFailure { err -> running = false; ai.buildMessage = null; message = err.message }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth()) {
        // Hero action: build/refresh the plan.
        button("Preview changes", onClick = { runCatching { build() }.onFailure { message = it.message } },
            enabled = !running, tone = Tone.Accent, modifier = Modifier.fillMaxWidth(), size = Size.Lg,
            leading = { Icon("film", size = 16.dp, color = W.zinc950) })

        section("AI Script Edit") {
            smartEditCard(ctx)
        }

        if (ai.lookId != null || running || ai.buildMessage != null) {
            section("Scenes") {
                when {
                    running && ai.plan == null -> progress { T(ai.buildMessage ?: "Working…", 11f, W.zinc300) }
                    ai.lookId == null -> T("Preparing the preview…", 11f, W.zinc500)
                    else -> ai.plan?.let { plan -> ScenesPanel(controller, plan, ai.styleInfo) }
                }
            }
        }

        message?.let { T(it, 11f, Color(0xFFFFB4B4), modifier = Modifier.fillMaxWidth()) }

        button("Done", onClick = { controller.undock(); onReport("") }, tone = Tone.Neutral,
            modifier = Modifier.fillMaxWidth(), size = Size.Md,
            leading = { Icon("check", size = 14.dp, color = W.zinc100) })
    }
}

/* ---- scenes ---- */

/** Scenes UI — split/join cuts, per-piece hide/behind/nudge/scale, and per-scene style picker. */
@Composable
internal fun ScenesPanel(controller: EditorController, plan: JSONObject, info: JSONObject?) {
    val ai = controller.aiEdit
    val lookId = ai.lookId ?: return
    // Looks are stored as JSON strings. A missing or unparsable look yields empty edits.
    val edits = controller.project.aiEdit.looks[lookId]?.let { runCatching { JSONObject(it) }.getOrNull() }?.optJSONObject("edits") ?: JSONObject()
    // Hidden words are filtered out, so the indices in idxById are positions among visible words
    // only.
    val words = (controller.project.transcript?.words ?: emptyList()).filter { !it.hidden }
    val idxById = words.withIndex().associate { (i, w) -> w.id to i }
    val scenes = plan.optJSONArray("scenes") ?: JSONArray()
    val styles = info?.optJSONArray("styles")?.let { arr -> (0 until arr.length()).map { arr.getJSONObject(it) } } ?: emptyList()
    val packHas = controller.project.matte?.packFile != null
    var pickedScene by remember { mutableStateOf<String?>(null) }

    @Composable
    fun Btn(label: String, enabled: Boolean = true, onClick: () -> Unit) {
        button(label, onClick = onClick, enabled = enabled, tone = Tone.Neutral, size = Size.Sm)
    }

    // Applies a change to the look's edits.
    fun patch(fn: (JSONObject) -> Unit) {
        ai.editsPatch { e -> fn(e); e }
    }

    fun text(a: String, b: String): String {
        // An unknown first word falls back to index 0, and an unknown last word falls back to the
        // first word's index.
        val ia = idxById[a] ?: 0; val ib = idxById[b] ?: ia
        val tail = words.lastOrNull()
        // A word without startS uses its index as the time.
        val s = words.getOrNull(ia)?.startS ?: ia.toDouble()
        val e = if (ib >= words.size) (tail?.endS ?: s) else (words.getOrNull(ib)?.startS ?: s)
        return String.format("%a-%a", s, e)
    }

    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            T("Scenes (${scenes.length()})", 11f, W.zinc300, Wt.semibold, Modifier.weight(1f))
            // Reset replaces all edits for the look and is enabled only when something is stored.
            Btn("Reset scenes", edits.length() > 0) { ai.editsPatch { JSONObject() } }
        }

        for (s in 0 until scenes.length()) {
            val sc = scenes.getJSONObject(s)
            val sid = sc.optString("id")
            // An empty stored id means no pick.
            val picked = edits.optJSONObject("styles")?.optString(sid)?.takeIf { it.isNotEmpty() }
            val last = sc.optString("lastWord")
            val herd = edits.optJSONArray("addedCuts")?.let { arr -> (0 until arr.length()).any { arr.optString(it) == last } } ?: false
            val a = idxById[sc.optString("firstWord")] ?: 0
            // u is the word span inside the visible-word list. With firstWord at index 10 and
            // lastWord at 15, u = 5 and the split point is index 12. Split is offered only when
            // the scene spans at least two words, so a negative or zero span gets no Split.
            val u = (idxById[last] ?: a) - a
            val mid = if (u >= 1) words.getOrNull(a + u / 2)?.id else null
            val pieces = sc.optJSONArray("pieces") ?: JSONArray()

            Column(modifier = Modifier.fillMaxWidth().surface(color = W.zinc900.a(0.7f), shape = R8).padding(6.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Seeking adds 0.01 s to land just inside the scene, so start 3.2 becomes 3210
                    // ms before outMs maps it. A null mapping leaves the playhead where it is.
                    T(String.format("%.1fs", sc.optDouble("start")), 10f, W.zinc400, null, Modifier.press(onClick = { controller.seek(controller.track.outMs(((sc.optDouble("start") + 0.01) * 1000).toLong()) ?: controller.positionMs) }), true)
                    T(text(sc.optString("firstWord"), sc.optString("lastWord")), 10f, W.zinc300, modifier = Modifier.weight(1f), maxLines = 1)
                    val pinned = sc.optString("pinned")
                    if (pinned.isNotEmpty()) {
                        // A caption-hiding ink that overlaps this scene.
                        val motion = pinned != "graphic" && (plan.optJSONObject("host")?.optJSONArray("inks")?.let { inks ->
                            (0 until inks.length()).any { k ->
                                val ink = inks.optJSONObject(k)
                                // An ink counts only when it overlaps the scene by more than 0.05
                                // s on either side. A scene starting at 11.96 against an ink
                                // ending at 12.0 does not match.
                                ink != null && ink.optBoolean("hideCaptions") &&
                                    sc.optDouble("start") < ink.optDouble("end") - 0.05 &&
                                    sc.optDouble("end") > ink.optDouble("start") + 0.05
                            }
                        } ?: false)
                        T(if (pinned == "graphic") "plain under a moment" else if (motion) "plain under a canvas" else "plain under a callout", 9.5f, W.amber300.a(0.8f))
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    val autoStyle = styles.firstOrNull { it.optString("id") == sc.optJSONObject("style")?.optString("id") }
                    // starterOnly styles are never offered in the picker.
                    val options = styles.filter { !it.optBoolean("starterOnly") }
                    val items = listOf("Auto (${autoStyle?.optString("label") ?: sc.optJSONObject("style")?.optString("id") ?: ""})") +
                        options.map { it.optString("label") + if (!packHas && it.optBoolean("cut") && picked != it.optString("id")) " (once the cut-out is in)" else "" }
                    // Index 0 is the Auto entry, so options shift by one. A pick that matches no
                    // option gives -1 + 1 = 0, which selects Auto.
                    val selected = options.indexOfFirst { it.optString("id") == picked } + 1
                    Box(Modifier.weight(1f)) {
                        SelectRow(label = null, items = items, selected = selected,
                            onSelect = { i ->
                                // Cut-out styles can't be picked until the cut-out is in.
                                if (i == 0 || packHas || !options[i - 1].optBoolean("cut")) {
                                    patch { e ->
                                        val m = e.optJSONObject("styles") ?: JSONObject()
                                        // Choosing Auto removes the scene's override rather than
                                        // storing an id.
                                        if (i == 0) m.remove(sid) else m.put(sid, options[i - 1].optString("id"))
                                        e.put("styles", m)
                                    }
                                }
                            })
                    }
                    // Split appends the middle word's id to addedCuts. Pressing it again appends
                    // the same id a second time.
                    if (mid != null) Btn("Split") {
                        patch { e ->
                            val ar = e.optJSONArray("addedCuts") ?: JSONArray(); ar.put(mid); e.put("addedCuts", ar)
                        }
                    }
                    // The last scene has no following cut, so it gets neither Join nor Unsplit.
                    if (s < scenes.length() - 1) {
                        // When this scene's last word is an added cut, Unsplit drops every copy of
                        // it from addedCuts instead of recording a removedCut.
                        if (herd) Btn("Unsplit") {
                            patch { e ->
                                val arr = e.optJSONArray("addedCuts") ?: JSONArray()
                                val kept = ArrayList<String>(); for (i in 0 until arr.length()) kept.add(arr.optString(i))
                                e.put("addedCuts", JSONArray(kept.filter { it != last }))
                            }
                        }
                        else Btn("Join") {
                            patch { e ->
                                val ar = e.optJSONArray("removedCuts") ?: JSONArray(); ar.put(last); e.put("removedCuts", ar)
                            }
                        }
                    }
                    // Only one scene's pieces are open at a time. Pressing again on the open scene
                    // closes it.
                    if (pieces.length() > 0) Btn(if (pickedScene == sid) "Done" else "Pieces ${pieces.length()}") { pickedScene = if (pickedScene == sid) null else sid }
                }
                if (pickedScene == sid) {
                    for (p in 0 until pieces.length()) {
                        val pc = pieces.getJSONObject(p)
                        val key = pc.optString("key")
                        val mv = edits.optJSONObject("moves")?.optJSONObject(key) ?: JSONObject()

                        // Applies a change to this piece's move and stores it under edits.moves.
                        fun set(fn: (JSONObject) -> Unit) {
                            patch { e ->
                                val moves = e.optJSONObject("moves") ?: JSONObject()
                                // The change is built on a copy of the move read at composition,
                                // so the edits object shown on screen is not mutated in place.
                                val next = JSONObject(mv.toString())
                                fn(next)
                                moves.put(key, next)
                                e.put("moves", moves)
                            }
                        }

                        FlowRow(modifier = Modifier.padding(start = 8.dp), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            T(pc.optString("pieceId"), 10f, W.zinc400, modifier = Modifier.width(80.dp), maxLines = 1)
                            Btn(if (mv.optBoolean("hidden")) "Show" else "Hide") { set { it.put("hidden", !mv.optBoolean("hidden")) } }
                            // A stored layer on the move overrides the piece's own layer.
                            val iBehind = (mv.optString("layer").ifEmpty { pc.optString("layer") }) == "behind"
                            Btn(if (iBehind) "To front" else "Behind me") { set { it.put("layer", if (iBehind) "front" else "behind") } }
                            // Nudges move by 40 per press, starting from 0 when no offset is
                            // stored.
                            Btn("←") { set { it.put("dx", mv.optDouble("dx", 0.0) - 40) } }
                            Btn("→") { set { it.put("dx", mv.optDouble("dx", 0.0) + 40) } }
                            Btn("↑") { set { it.put("dy", mv.optDouble("dy", 0.0) - 40) } }
                            Btn("↓") { set { it.put("dy", mv.optDouble("dy", 0.0) + 40) } }
                            // Scale moves in 0.1 steps, is rounded to hundredths and is clamped to
                            // 0.4..2.0. For example, 1.0 goes to 0.9 (the rounding drops float
                            // noise like 0.90000000000001), and 0.45 goes to 0.35, which clamps to
                            // 0.4.
                            Btn("−") { set { it.put("scale", max(0.4, ((mv.optDouble("scale", 1.0) - 0.1) * 100).roundToLong() / 100.0)) } }
                            Btn("+") { set { it.put("scale", min(2.0, ((mv.optDouble("scale", 1.0) + 0.1) * 100).roundToLong() / 100.0)) } }
                            // Reset appears only when this piece has a stored move, and it removes
                            // just that key.
                            if (edits.optJSONObject("moves")?.has(key) == true) Btn("Reset") { patch { e -> e.optJSONObject("moves")?.remove(key) } }
                        }
                    }
                }
            }
        }
    }
}
