package com.rentaro.app.ui.editor.graphics

import android.util.Log
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.render.graphics.dom.Json
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The background writing-helper for graphics. A talker asks in plain words and
 * this turns the words into a changed graphic by asking the AI helper.
 *
 * The helper answers with JSON. The app reads the changed graphic, its note and
 * the parts it changed out of that answer before applying anything, and a
 * change that moved nothing is not applied. The change is delivered as a fresh
 * graphic with the same id.
 */
class GraphicsApi(
    private val ctl: EditorController,
    private val ge: GraphicsEditor,
) {

    /** Handed back as the reason when [ask] gives no answer. */
    private var lastWhy: String? = null

    /** A busy or outcome note for a graphic. */
    class Note(val id: String?, val busy: Boolean, val note: String?)

    /**
     * The last applied change: the graphic, the words, whether it reached the
     * other graphics too, and the undo depth right after it.
     */
    class AiLast(val id: String, val request: String, val all: Boolean, val undoAt: Int)

    /**
     * Run a change. `request` is the plain words; `all` reaches the other
     * graphics [editTargets] gives too; `variant` is passed on into the ask.
     * Every graphic changed by one run shares the same step id.
     */
    fun edit(id: String, request: String, all: Boolean, variant: Boolean) {
        /**
         * The words are trimmed and cut to 600 characters, so a 700-character request sends only
         * its first 600.
         */
        val req = request.trim().take(600)
        if (req.isEmpty()) return
        /**
         * Only one run at a time; a call made while a run is busy is dropped without any note.
         */
        if (ai.busy) return
        remember(req)
        ge.scope.launch {
            ai = Note(id, true, null)
            val targets = editTargets(id, all)
            // nanoTime gives each run its own batch id, and every graphic changed in this run is
            // filed under it.
            val batch = "ai:" + System.nanoTime()
            var ok = 0
            var touched = false
            var names: List<String> = emptyList()
            var lastNote: String? = null
            var failure: String? = null

            // Changes one graphic. Null when the change was applied, else why not.
            suspend fun one(graphicId: String): String? {
                val inst = ctl.project.graphics.find { it.id == graphicId } ?: return "nothing"
                if (inst.templateId == "media_layer") return "nothing"
                withContext(Dispatchers.IO) { loadMeta(inst) } ?: return "failed"
                val span = srcSpan(inst)
                val target = said(span.first, span.second)
                val track = ctl.track.outDurationMs
                val used = soundsOn(inst)
                val offered = picturesOffered()

                val parts = withContext(Dispatchers.Default) { buildParts(inst) }
                val body = withContext(Dispatchers.IO) {
                    buildBody(inst, req, target, track, variant, parts, offered, used)
                }
                if (body.isNullOrEmpty()) return "failed"
                val step1 = ask(body) ?: return lastWhy
                val reply = step1.first
                val out = step1.second

                // The graphic as it stands now; the one read at the start if it is gone.
                val live = ctl.project.graphics.find { it.id == graphicId } ?: inst
                val applied = withContext(Dispatchers.IO) {
                    checkApplied(inst, live, out, track, req, parts, offered, used)
                } ?: return "failed"
                val parsed = runCatching { Json.parse(applied) as? Map<*, *> }.getOrNull() ?: return "failed"

                var cs: List<String> = (parsed["changed"] as? List<*>)?.map { it.toString() } ?: emptyList()
                var obj = GraphicJson.decode(extractField(applied, "graphic") ?: return "failed") ?: return "failed"
                var note = (parsed["note"] as? String) ?: (reply["note"] as? String)

                val swapSetup = parsed["swap"] as? String
                var gotPics = extractField(applied, "pictures")
                val gotSounds = extractField(applied, "sounds")
                val gotAdd = extractField(applied, "add")
                var swap: String? = null
                if (swapSetup != null) {
                    val free = withContext(Dispatchers.IO) { buildSwapMeta(swapSetup) }
                    if (free == null) {
                        // The swap cannot be made: keep the other changes, if any.
                        if (cs.size <= 1) return "failed"
                        cs = cs.filter { it != "template" }
                    } else {
                        swap = swapSetup
                        val baseF = withContext(Dispatchers.IO) { buildBase(swapSetup, obj) }
                        if (baseF.isNullOrEmpty()) return "failed"
                        val again = withContext(Dispatchers.IO) { buildAgain(inst, live, req) } ?: return "failed"
                        val aboutF = withContext(Dispatchers.IO) { buildAbout(inst) } ?: ""
                        val body2 = withContext(Dispatchers.IO) {
                            buildBodyTwo(swapSetup, baseF, again, target, track, variant, offered, aboutF)
                        }.orEmpty()
                        val step2 = if (body2.isNotEmpty()) ask(body2) else null
                        // The second answer fills the swapped-to graphic; without it
                        // the base graphic stands.
                        val fill = step2?.let { (_, out2) ->
                            withContext(Dispatchers.IO) { fillIn(swapSetup, baseF, out2, track, offered) }
                        }?.let { it to (runCatching { Json.parse(it) as? Map<*, *> }.getOrNull() ?: emptyMap<Any?, Any?>()) }
                        // The graphic from the second answer wins; failing that, the base graphic
                        // built for the swap is used.
                        obj = fill?.let { GraphicJson.decode(extractField(it.first, "graphic") ?: "") }
                            ?: GraphicJson.decode(baseF) ?: return "failed"
                        cs = (cs + ((fill?.second?.get("changed") as? List<*>)
                            ?.map { it.toString() }?.filter { it != "sounds" } ?: emptyList())).distinct()
                        note = (step2?.first?.get("note") as? String)
                            ?: (fill?.second?.get("note") as? String)
                            ?: note
                            ?: "Turned into " + (withContext(Dispatchers.IO) { templateName(swapSetup) } ?: swapSetup) + "."
                        // The pictures now come only from the second answer, and are null when it
                        // gave no fill.
                        gotPics = fill?.first?.let { extractField(it, "pictures") }
                    }
                }
                // A change that moved nothing stands with no card.
                if (cs.isEmpty()) return "nothing"
                // The graphic may have been removed while the asks were suspended, so it is looked
                // up again before applying.
                if (!ctl.project.graphics.any { it.id == graphicId }) return "nothing"
                val live2 = ctl.project.graphics.first { it.id == graphicId }
                val taste = ge.taste
                // taste sees the old and new graphic before the change is applied.
                taste.changed(live2, obj.copy(id = graphicId))
                // touched is still false for the first graphic applied in this run and true for
                // every later one, so changeIn is told whether this batch already holds a change.
                editor@ ge.changeIn(batch, touched, graphicId) { _ -> obj.copy(id = graphicId) }
                touched = true

                applySounds(graphicId, gotSounds, batch)
                applyPictures(graphicId, gotPics, batch)
                applyAdded(graphicId, gotAdd, batch)
                names = cs
                lastNote = note ?: lastNote
                if (swap != null) {
                    Log.i("VexoraGraphicsAi", "turned $graphicId into $swap")
                }
                return null
            }
            for ((i, gid) in targets.withIndex()) {
                val why = one(gid)
                // Only the reason from the last failing graphic is kept for the final note.
                if (why == null) ok += 1
                else failure = why
                // The asker sees the count move as each graphic is done.
                if (all) ai = Note(id, busy = i < targets.size - 1, note =
                    "Changing your graphics: $ok of ${targets.size} so far.")
            }
            val finalWhy = when {
                touched && all -> "Changed $ok of your ${targets.size} graphics as asked."
                touched -> lastNote ?: ("Changed: " + names.joinToString(", ") + ".")
                failure == "off" -> "The AI is not available here right now."
                failure == "busy" ->
                    "Too many changes asked in a short while. Try again in a minute."
                failure == "nothing" -> "The AI found nothing to change for that. Try saying it another way."
                else -> "The AI did not answer. Try again."
            }
            ai = Note(id, busy = false, note = finalWhy)
            // The undo depth is read after every change of the run has been applied.
            if (touched) aiLast = AiLast(id, req, all, ctl.undoDepth)
        }
    }

}
