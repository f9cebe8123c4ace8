package com.rentaro.app.ui.editor.graphics

import android.util.Log
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.core.model.Graphics
import com.rentaro.core.model.GraphicsBox
import com.rentaro.core.model.GraphicsInstance
import com.rentaro.render.graphics.dom.Json
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

class GraphicsApi(
    private val controller: EditorController,
    private val editor: GraphicsEditor,
    val designer: TalkDesigner,
) {
    @Volatile
    internal var lastEditPlan: String? = null

    fun autoAdd() {
        val words = controller.project.transcript?.words ?: emptyList()
        if (words.isEmpty()) {
            autoNote = "Your video needs captions first: the graphics are made from what you say."
            return
        }
        // Only one run at a time. The flag is cleared in finally, so a failure or cancel still
        // frees it.
        if (autoBusy) return
        autoBusy = true
        autoNote = null
        editor.scope.launch {
            try {
                when (designer.fetchStory()) {
                    "ready" -> {
                        val story = designer.story!!
                        val faces = designer.faces
                        // Look at the speaker around every graphic laid over the video.
                        faces.lookAt(
                            story.graphics
                                .filter { p -> p.params["mode"]?.contentOrNull == "over" }
                                .flatMap { p -> listOf(p.startMs, p.startMs + p.durationMs / 2, p.startMs + p.durationMs - 200) },
                        )
                        val all = controller.project.graphics
                        val existing = all.filter { it.hidden != true }
                        val placed = ArrayList<GraphicsInstance>()
                        val notes = ArrayList<String>()
                        for (p in story.graphics) {
                            // Passing what was placed so far lets each new instance see the
                            // earlier ones from this run, hidden graphics included.
                            val instance = designer.instanceOf(p, all + placed) ?: continue
                            // Intervals are half-open, so a graphic ending exactly where another
                            // starts does not count as overlap. Hidden graphics never block.
                            if ((existing + placed).any { it.startMs < instance.startMs + instance.durationMs && instance.startMs < it.startMs + it.durationMs }) continue
                            placed.add(instance)
                            notes.add("“${designer.label(p)}”")
                        }
                        if (placed.isNotEmpty()) {
                            // Each new graphic gets a free layer of its own.
                            controller.edit { project ->
                                val withLayers = project.graphics.toMutableList()
                                // freeLayer sees the list as it grows, so new graphics in one edit
                                // get layers apart from each other too.
                                for (g in placed) withLayers.add(g.copy(layer = Graphics.freeLayer(withLayers, g)))
                                project.copy(graphics = withLayers)
                            }
                            editor.taste.placed(placed)
                            val count = placed.size
                            val lookName = TalkDesigner.LOOK_NAME[story.look]
                            autoNote = "Added $count ${if (placed.size == 1) "graphic" else "graphics"} in one look (${lookName ?: story.look}) for " +
                                notes.take(3).joinToString(", ") + (if (notes.size > 3) " and more" else "") +
                                ", each timed to what you say. Your captions step aside while one is on. Change the look, words or place in a graphic's options."
                            return@launch
                        }
                        autoNote = if (existing.isNotEmpty()) "Every graphic moment of your talk has a graphic already."
                        else "No moment in your talk calls for a graphic. Add one from the library below."
                        return@launch
                    }
                    "failed" -> {
                        autoNote = "Your graphics could not be designed just now. Try again in a minute."
                        return@launch
                    }
                }
                // Without a story, work from the talk: wait while it is still loading.
                if (talkStatus != "ready") {
                    readTalk(true)
                    delay(50)
                    // Only "loading" keeps the wait going; any other status ends it and is checked
                    // below.
                    while (talkStatus == "loading") delay(200)
                }
                if (talkStatus != "ready") {
                    // When the talk could not be read, the note comes from planByTheEdit instead.
                    autoNote = planByTheEdit()
                    return@launch
                }
                syncTalkNow()
                if (moments.isEmpty()) {
                    autoNote = if (controller.project.graphics.isNotEmpty()) "Every graphic moment of your talk has a graphic already."
                    else "No moment in your talk calls for a graphic. Add one from the library below."
                    return@launch
                }
                // On timeout this goes on with whatever is planned. Moments still unplanned fall
                // back to a card or a template pick.
                withTimeoutOrNull(40_000L) {
                    while (moments.any { designer.planned(momentIndex(it)) == null }) delay(200)
                }
                addMoments()
            } finally {
                autoBusy = false
            }
        }
    }

    /**
     * Places a graphic for each moment of the talk that has room for one, then a
     * word pop for each planned accent, and adds them all in one edit.
     */
    private suspend fun addMoments() {
        val existing = controller.project.graphics.filter { it.hidden != true }
        val placed = ArrayList<GraphicsInstance>()
        val notes = ArrayList<String>()
        val words = controller.project.transcript?.words ?: emptyList()
        val accents = designer.plan?.accents ?: emptyList()
        val faces = designer.faces
        // Faces are sampled 200 ms before, and 600 and 1300 ms after, each accented word's start.
        // Accents whose word is gone add no times.
        val accentTimes = accents.flatMap { a ->
            words.firstOrNull { it.id == a.atId }
                ?.let { w -> listOf(w.startMs - 200, w.startMs + 600, w.startMs + 1300) }
                ?: emptyList()
        }
        // Moment times are only looked at in a wide frame, the only case that places beside the
        // speaker.
        val momentTimes = if (wideFrame()) {
            moments.flatMap { listOf(it.startMs, (it.startMs + it.endMs) / 2, it.endMs) }
        } else {
            emptyList()
        }
        faces.lookAt(accentTimes + momentTimes)

        // Side of the speaker each moment's graphic took, by moment index.
        val sides = HashMap<Int, String>()
        var side = "left"
        for (m in moments) {
            // A moment is skipped if any graphic overlaps it or the 1200 ms after it. For a moment
            // at 5000–8000, a graphic starting at 9000 blocks it because 9000 < 9200.
            if ((existing + placed).any { it.startMs < m.endMs + 1200 && m.startMs < it.startMs + it.durationMs }) continue
            val json = momentJson(m)
            val index = momentIndex(m)
            val planned = designer.planned(index)
            // A plan of -1 drops the moment. With no plan (null) it falls back to a card,
            // preferring one whose id does not start with "ml_".
            if (planned == -1) continue
            val designs = designer.designsOf(index)
            val design = planned?.let { designs.getOrNull(it) }
                ?: designs.firstOrNull { it.how == "card" && !it.id.startsWith("ml_") }
                ?: designs.firstOrNull { it.how == "card" }
            val id: String
            val values: Map<String, JsonPrimitive>
            if (design != null) {
                id = design.id
                values = editor.taste.respell(design.values, spelled)
            } else {
                val picks = withContext(Dispatchers.IO) { pickTemplates(json) }
                val list = picks?.let { Json.parse(it) } as? List<*>
                // When no template is picked, or the pick has no id, the moment is skipped.
                val first = list?.firstOrNull() as Map<*, *>? ?: continue
                val pickedId = first["id"] as? String ?: continue
                @Suppress("UNCHECKED_CAST")
                val params = first["params"] as? Map<String, Any?> ?: emptyMap()
                id = pickedId
                values = editor.taste.respell(params.mapValues { prim(it.value) }, spelled)
            }
            val meta = withContext(Dispatchers.IO) { templateMeta(id) } ?: continue
            val look = withContext(Dispatchers.IO) { templateLook(id) }
            val start = (m.startMs - 300).coerceAtLeast(0L)
            // Example: a moment at 4000–5200 starts at 3700 and lasts 2700 ms. A 1000 ms moment
            // still gets 2500 ms, and long ones stop at 6500.
            val length = (m.endMs - m.startMs + 1500).coerceIn(2500L, 6500L)
            var instance = Graphics.place(
                id, length, GraphicsBox(meta.boxX, meta.boxY, meta.boxW), start,
                controller.project.durationMs, existing + placed, look + values,
            )
            // Full-bleed templates, or ones without a design size, keep the box from place().
            if (!meta.fullBleed && meta.designW > 0 && meta.designH > 0) {
                val shape = meta.designW.toFloat() / meta.designH
                val frame = frameAspect()
                if (wideFrame()) {
                    // Beside the speaker, alternating sides from one moment to the next.
                    val speaker = designer.faces.faceSpanNear(
                        srcOf(instance.startMs),
                        srcOf(instance.startMs + instance.durationMs - 1),
                    )
                    val beside = beside(id, shape, frame, speaker, side, 38f)
                    if (beside != null) {
                        // The side only flips when a box was found. The next moment aims opposite
                        // to where this one actually went, which may differ from the side asked
                        // for.
                        side = if (beside.second == "left") "right" else "left"
                        sides[index] = beside.second
                        instance = instance.copy(box = beside.first)
                    }
                } else {
                    var box = boxJson(instance.box)
                    // Each step replaces the box only when it returns one; otherwise the earlier
                    // box stays.
                    withContext(Dispatchers.IO) { fitBox(box, shape, frame) }?.let { box = it }
                    if (controller.project.captions.isNotEmpty()) {
                        val band = editor.captionBand(frame)
                        withContext(Dispatchers.IO) { clearCaptions(box, shape, frame, band) }?.let { box = it }
                    }
                    parseBox(box)?.let { instance = instance.copy(box = it) }
                }
            }
            instance = editor.timeMapped(instance, editor.saidIn(instance.startMs, instance.durationMs))
            placed.add(instance)
            notes.add("“${m.label}”")
        }

        // Word pops on the accented words.
        var pops = 0
        for (accent in accents) {
            val word = words.firstOrNull { it.id == accent.atId } ?: continue
            val out = controller.track.outMs(word.startMs) ?: continue
            // The pop opens 200 ms before the word plays in the output, but never before 0, and
            // lasts 1600 ms.
            val start = maxOf(0L, out - 200)
            val length = 1600L
            // Only a full-width graphic (99% or more) over the pop's slot blocks it. Smaller
            // graphics are handled by the side and spot checks below.
            if ((existing + placed).any { it.box.widthPercent >= 99f && it.startMs < start + length && start < it.startMs + it.durationMs }) continue
            val meta = withContext(Dispatchers.IO) { templateMeta(accent.id) }
            if (meta == null || meta.fullBleed || meta.designW <= 0 || meta.designH <= 0) continue
            val look = withContext(Dispatchers.IO) { templateLook(accent.id) }
            var instance = Graphics.place(
                accent.id, length, GraphicsBox(meta.boxX, meta.boxY, meta.boxW), start,
                controller.project.durationMs, existing + placed,
                look + editor.taste.respell(accent.values, spelled),
            )
            val shape = meta.designW.toFloat() / meta.designH
            val frame = frameAspect()
            val near = (existing + placed).filter { it.startMs < start + length && start < it.startMs + it.durationMs }
            if (wideFrame()) {
                val taken = near.map {
                    // Under 45% is left, over 55% is right, and anything in between counts as
                    // middle.
                    if (it.box.xPercent < 45f) "left" else if (it.box.xPercent > 55f) "right" else "middle"
                }.toSet()
                val said = sides[accent.moment]
                // Prefer the side away from this accent's moment graphic, or left then right when
                // it had none. The pop is dropped if both sides are taken or anything sits in the
                // middle.
                val spot = listOf(
                    if (said == "left") "right" else "left",
                    if (said == "left") "left" else "right",
                ).firstOrNull { it !in taken }
                if (spot == null || "middle" in taken) continue
                val speaker = designer.faces.faceSpanNear(
                    srcOf(instance.startMs),
                    srcOf(instance.startMs + instance.durationMs - 1),
                )
                val beside = beside(accent.id, shape, frame, speaker, spot, 26f)
                // A pop that beside() moved to the other side is dropped, not kept there.
                if (beside == null || beside.second != spot) continue
                instance = instance.copy(box = beside.first)
            } else {
                val looked = designer.faces.headNear(srcOf(start), srcOf(start + length - 1))
                if (looked == null) {
                    Log.d("RentaroFaces", "accent ${accent.id}: no look at the head")
                    continue
                }
                val busy = near.mapNotNull { other ->
                    val otherMeta = withContext(Dispatchers.IO) { templateMeta(other.templateId) }
                    // Graphics with unknown design size are treated as square.
                    val otherShape = if (otherMeta != null && otherMeta.designW > 0 && otherMeta.designH > 0) {
                        otherMeta.designW.toFloat() / otherMeta.designH
                    } else {
                        1f
                    }
                    withContext(Dispatchers.IO) { busyBox(other, otherShape, frame) }
                }
                val head = looked.head
                    ?.let { "{\"left\":${it.left},\"right\":${it.right},\"top\":${it.top},\"bottom\":${it.bottom}}" }
                    ?: "null"
                val captions = if (controller.project.captions.isNotEmpty()) {
                    val band = editor.captionBand(frame)
                    "{\"top\":${band.first},\"bottom\":${band.second}}"
                } else {
                    "null"
                }
                val ask = "{\"head\":$head,\"captions\":$captions,\"busy\":" +
                    busy.joinToString(",", "[", "]") + ",\"max\":60,\"min\":30}"
                val spot = withContext(Dispatchers.IO) { popSpot(accent.id, shape, frame, ask) }
                val box = spot?.let { parseBox(it) }
                Log.d("RentaroFaces", "accent ${accent.id} on ${word.text}: popSpot $ask -> $box")
                if (box == null) continue
                instance = instance.copy(box = box)
            }
            // Unknown or unreadable natural lengths count as 3000 ms.
            val natural = withContext(Dispatchers.IO) { naturalMs(accent.id) }?.toLongOrNull() ?: 3000L
            // Slow the pop down (at most twice) when its natural length is well over its slot.
            placed.add(
                instance.copy(
                    timeScale = if (natural.toDouble() > 1.25 * length.toDouble()) {
                        (Math.round(minOf(2.0, natural.toDouble() / length.toDouble()) * 1000.0) / 1000.0).toFloat()
                    } else {
                        null
                    },
                    beatsMs = listOf(out - start),
                ),
            )
            pops++
        }

        if (placed.isEmpty()) {
            autoNote = if (existing.isNotEmpty()) "Every graphic moment of your talk has a graphic already."
            else "No moment in your talk calls for a graphic. Add one from the library below."
            return
        }
        // Each new graphic gets a free layer of its own.
        controller.edit { p ->
            val withLayers = p.graphics.toMutableList()
            for (g in placed) withLayers.add(g.copy(layer = Graphics.freeLayer(withLayers, g)))
            p.copy(graphics = withLayers)
        }
        editor.taste.placed(placed)
        // Pops are counted apart, and the named list holds moment labels only.
        val count = placed.size - pops
        val named = notes.take(3).joinToString(", ") + if (notes.size > 3) " and more" else ""
        val popped = if (pops > 0) ", and $pops word ${if (pops == 1) "pop" else "pops"} on the lines that land hardest" else ""
        autoNote = "Added $count ${if (count == 1) "graphic" else "graphics"} for $named$popped, each timed to what you say. Each one is yours to move, restyle or delete."
    }
}
