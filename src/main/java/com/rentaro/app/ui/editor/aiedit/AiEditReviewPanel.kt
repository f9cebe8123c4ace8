/*
 * Builds an AI edit plan for the current transcript and renders its scenes. build() is started
 * once when the panel first composes and again from the Preview button. It launches one coroutine
 * that orients the backdrop, rebuilds local styles and looks when the transcript signature
 * changed, stamps tone copy at most once per day, fetches the plan and links picks, then finds
 * graphics cues and hands the finished look to the controller. Build progress lives in
 * controller.aiEdit, while running and message are local UI state that choose what the panel
 * shows.
 */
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
import androidx.compose.runtime.LaunchedEffect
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
    // Day-granular key that gates the tone-copy step to once per day and is saved as dayKey when a
    // plan arrives.
    val todayKey = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
    val scope = rememberCoroutineScope()

    var running by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }

    // Returns as soon as the coroutine is launched, or earlier when there is no transcript.
    fun build() {
        val tr = controller.project.transcript
        // The signature changes when the word, turn or deleted-cut counts, the source or the
        // right-side words change. For example, 120 words, 8 turns, no source, 3 deletions and
        // right-side words a and b give "120|8|auto|3|a,b".
        val sigParts = if (tr == null) ""
        else "${tr.words.size}|${tr.turns.size}|${tr.source ?: "auto"}|${controller.track.deleted.size}"
        val sig = sigParts + "|" + ReviewPanelDeps.rightSideWords.joinToString(",")
        // The signature is computed before this check, but with no transcript the function returns
        // without launching, so running stays false.
        if (tr == null) { message = "No words to edit yet."; return }
        scope.launch {
            // Setting running disables the Preview button until the build finishes.
            running = true; message = null
            ai.buildMessage = "Reading your talking-head layout…"
            ai.buildMeta = ReviewDeps.txMeta(tr, ReviewPanelDeps.rightSideWords.joinToString(","))
            // A null result leaves the screen layout fields untouched, and blank layoutId or
            // description values are stored as null.
            val orient = withContext(Dispatchers.IO) { AiScenesApi(apiBase).orientBackdrop(ai.backdrop, ai.buildMeta) }
            if (orient != null) {
                val layoutId = orient.optString("layoutId").ifBlank { null }
                val desc = orient.optString("description").ifBlank { null }
                controller.editsPatch { it.put("screenLayoutId", layoutId); it.put("screenLayout", desc) }
            }
            // Rebuilds when the signature changed or when either picks or looks are still empty.
            // The baseline plan and styles are set first so the scenes list has content during the
            // slower steps.
            if (ai.stylesSig != sig || ai.stylePicks.isEmpty() || ai.looks.isEmpty()) {
                ai.buildMessage = "Instant baseline so you can read now…"
                ai.setPlan(ReviewPipeline.buildScenes(controller.project, controller.track))
                ai.setStyles(ReviewPipeline.buildStyles())
                ai.setLooks(emptyMap())
                ai.buildMessage = "Choosing styles and moves for each scene…"
                val local = ReviewPipeline.buildStyles()
                // Picks are keyed by sceneId, so a later pick with the same sceneId replaces an
                // earlier one.
                val byId = HashMap<String, ReviewTypes.StylePick>().apply { for (p in local.picks) put(p.sceneId, p) }
                ai.setStylePicks(byId)
                ai.setStyles(local)
                ai.setLooks(ReviewPipeline.buildLocalLooks(controller.project, ai.backdrop, controller.track, ReviewPanelDeps.rightSideWords, 0.7f))
            }
            // The signature is stored even when the rebuild was skipped, so the next build with an
            // unchanged transcript reuses the cached picks and looks.
            ai.stylesSig = sig; ai.buildMessage = "Checking order…"
            val tb = ai.toneBase
            // todayKey is recorded only when toneCopy returns items, so a null result lets the
            // next build try again the same day.
            if (tb != null && !ai.toneApplied.contains(todayKey)) {
                val galleryIds = ArrayList<String>(); val galleryPrompts = ArrayList<String>()
                for (s in AI_GALLERY) { galleryIds.add(s.id); galleryPrompts.add(s.prompt) }
                val items = StylesApi(apiBase).toneCopy(galleryIds, galleryPrompts)
                if (items != null) {
                    // Items with an empty id are dropped, and a repeated id keeps the last item.
                    val by = HashMap<String, JSONObject>(); for (i in items) { val id = i.optString("id"); if (id.isNotEmpty()) by[id] = i }
                    val copies = HashMap<String, ReviewPipeline.PickCopy>()
                    // Only ids in ANIMATION_IDS get copy, and ids missing from the response are
                    // skipped.
                    for (id in EditTypes.ANIMATION_IDS) by[id]?.let { copies[id] = ReviewPipeline.PickCopy(it.optString("hook"), it.optString("example")) }
                    ai.setToneBase(stampToneCopy(tb, copies))
                    ai.toneApplied = ai.toneApplied + todayKey
                }
            }
            ai.buildMessage = "Building the whole-video plan…"
            // When buildPlan returns null, the earlier plan and pickMap are left as they are.
            val plan = withContext(Dispatchers.IO) { AiScenesApi(apiBase).buildPlan(ai.buildMeta) }
            if (plan != null) {
                ai.setPlan(plan)
                val links = smartLink.buildPlotLinks(ai.styleInfo, ai.pickMap, plan)
                // Plot links are laid over a copy of the pick map, replacing any pick with the
                // same scene id.
                val withLinks = HashMap(ai.pickMap); for ((id, l) in links) withLinks[id] = l
                ai.setPickMap(withLinks)
                // dnaId and characterId are written only when the plan has them.
                controller.editsPatch { it.put("dayKey", todayKey); it.put("pickMap", ReviewLoop.pickMapToJson(withLinks)); if (plan.dnaId != null) it.put("dnaId", plan.dnaId); if (plan.characterId != null) it.put("characterId", plan.characterId) }
            }
            ai.buildMessage = "Showing where the AI'd cut and how it'd look…"
            val toneTb = ai.toneBase
            val deck = ReviewTypes.buildDeck(ai.backdrop, controller.project.matte?.title, toneTb, controller.project.smartEdit)
            val cues = GraphicsCueApi(apiBase).findCues(ReviewPanelDeps.txMeta(controller.project.transcript!!, null), deck)
            val look = ReviewPipeline.buildLook(controller.project, ai.backdrop, toneTb, controller.track, ReviewPanelDeps.rightSideWords, cues, mlText = "edit", pickMap = ai.pickMap)
            controller.aiEditLookBuilt(look)
            // running and buildMessage are reset only here, at the end of a completed build.
            ai.buildMessage = null; running = false
            onReport("AI plan ready — scrub the timeline to preview.")
        }
    }
    LaunchedEffect(Unit) {
        // Unit as the key makes this run once per time the panel enters composition.
        runCatching { build() }.onFailure { err -> running = false; ai.buildMessage = null; message = err.message }
    }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth()) {
        // Hero action: build/refresh the plan.
        button("Preview changes", onClick = { runCatching { build() }.onFailure { message = it.message } },
            enabled = !running, tone = Tone.Accent, modifier = Modifier.fillMaxWidth(), size = Size.Lg,
            leading = { Icon("film", size = 16.dp, color = W.zinc950) })

        section("AI Script Edit") {
            smartEditCard(ctx)
        }

        // The Scenes section appears while a build is running or reporting progress, or once a
        // look id exists.
        if (ai.lookId != null || running || ai.buildMessage != null) {
            section("Scenes") {
                when {
                    // The progress row shows only until a plan exists, after which "Preparing"
                    // shows until lookId is set.
                    running && ai.plan == null -> progress { T(ai.buildMessage ?: "Working…", 11f, W.zinc300) }
                    ai.lookId == null -> T("Preparing the preview…", 11f, W.zinc500)
                    else -> ai.plan?.let { plan -> ScenesPanel(controller, plan, ai.styleInfo) }
                }
            }
        }

        // Shows the last build error, or the no-words notice.
        message?.let { T(it, 11f, Color(0xFFFFB4B4), modifier = Modifier.fillMaxWidth()) }

        // Closes the docked panel and sends an empty report.
        button("Done", onClick = { controller.undock(); onReport("") }, tone = Tone.Neutral,
            modifier = Modifier.fillMaxWidth(), size = Size.Md,
            leading = { Icon("check", size = 14.dp, color = W.zinc100) })
    }
}
