package com.rentaro.app.ui.editor.graphics

import android.util.Log
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.core.model.TalkKeep
import com.rentaro.render.graphics.dom.Json
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class GraphicsApi(
    val ctl: EditorController,
    /** The graphics editor; owns the engine, the taste and the scope used here. */
    val ge: GraphicsEditor,
) {
    private val designer = TalkDesigner(ctl)
    /** The current reading of the talk. Null until read. */
    var reading: TalkDesigner.Reading? = null; private set
    private var spelled: Map<String, String> = emptyMap()
    private var syncWords: Any? = null
    private var syncSegs: Any? = null

    // Ask the engine's "placeMoments" rules to place the read moments on the final transcript's
    // words, then map the placed times onto the track.
    private suspend fun placeTalk(r: TalkDesigner.Reading) {
        val final = ctl.project.transcript?.words ?: emptyList()
        val finalIds = final.mapTo(HashSet()) { it.id }
        // Maps each word id to its position in the final transcript.
        val finalIndex = HashMap<String, Int>(final.size * 2).apply { final.forEachIndexed { i, w -> put(w.id, i) } }
        val momentsL = (Json.parse(r.moments) as? List<*>).orEmpty() as List<Map<String, Any?>>
        val anchoredMoments = ArrayList<Pair<Int, Map<String, Any?>>>()
        for ((i, m) in momentsL.withIndex()) {
            val id = m["fromId"] as? String ?: continue; val endId = m["toId"] as? String ?: continue
            // Re-anchor both ends on the words that are still said.
            val (startId, toId) = TalkKeep.stillSaid(id, endId, finalIds, r.words) ?: continue
            val sIdx = finalIndex[toId]!!; val eIdx = finalIndex[startId]!!
            if (sIdx < eIdx) continue   // the end now comes before the start
            // The moment's position in momentsL is kept so placed entries can point back to it,
            // and the re-anchored ids replace fromId and toId.
            anchoredMoments.add(i to m + mapOf("fromId" to startId, "toId" to toId))
        }
        val words = final.joinToString(",", "[", "]") { w ->
            "{\"id\":" + Json.quote(w.id) + ",\"text\":" + Json.quote(w.text) +
                ",\"startMs\":" + w.startMs + ",\"endMs\":" + w.endMs + "}"
        }
        val movesJson = withContext(Dispatchers.IO) { ge.engine.rules("placeMoments", toJson(anchoredMoments.map { it.second }), words) }
        // A null or non-list answer places no moments.
        val moves = if (movesJson != null) (Json.parse(movesJson) as? List<*>).orEmpty() as List<Map<String, Any?>> else emptyList()
        spelled = TalkKeep.spellings(r.words, designer.saidNow())
        // Fetched once for all placed moments.
        val own = ge.taste.own()
        // Placed entries beyond the anchored moments are dropped, and the result is ordered by
        // source start time.
        moments = moves.withIndex().mapNotNull { (k, mv) ->
            // The k-th placed entry belongs to the k-th anchored moment.
            val anchor = anchoredMoments.getOrNull(k)?.first ?: return@mapNotNull null
            val startMs = (mv["startMs"] as? Number)?.toLong() ?: return@mapNotNull null
            // A missing end makes a zero-length moment.
            val endMs   = (mv["endMs"] as? Number)?.toLong() ?: startMs
            val from = ctl.track.outMs(startMs) ?: return@mapNotNull null
            // If the end falls outside the track, the source length is kept, and the end never
            // comes before the start: start 1000, end 1500 mapped to from 4000 gives to 4500.
            val to   = (ctl.track.outMs(endMs) ?: (from + (endMs - startMs))).coerceAtLeast(from)
            Moment(from, to, TalkKeep.respell(mv["label"] as? String ?: "", spelled, own),
                   mv["kind"] as? String ?: "",
                   mv + mapOf("index" to anchor, "m" to momentsL[anchor]),
                   startMs)
        }.sortedBy { it.startMs }
        synced()
        Log.i("RentaroTalk", "placed ${moments.size} of ${momentsL.size} moments " +
                "(${r.words.size} words read, ${final.size} now; spellings $spelled): " +
                moments.joinToString("; ") { "${it.label} ${it.startMs}-${it.endMs}" })
    }

    /** Re-places or drops the ready talk when the transcript or the track's segments changed. */
    fun syncTalk() { ge.scope.launch { syncTalkNow() } }
    /** The suspend form of `syncTalk`. */
    suspend fun syncTalkNow() {
        if (talkStatus != "ready") return
        val now = ctl.project.transcript?.words
        val cut = ctl.track.segs
        // Words are compared by identity and segments by equality; when both match the last sync
        // there is nothing to redo.
        if (now === syncWords && cut == syncSegs) return
        synced()
        val r = reading
        if (r == null) {
            // The talk is not read. With a story the row is rebuilt from it.
            if (designer.story != null) moments = storyMoments()
            return
        }
        // While the words said still match the reading, the talk is only re-placed; otherwise the
        // reading is stale, so it is cleared and read again.
        if (TalkKeep.same(designer.saidNow(), r.words)) placeTalk(r)
        else { reading = null; talkStatus = null; moments = emptyList(); readTalk() }
    }

    /** The designs on offer for a moment, their values respelled with the personal taste. */
    fun designsOf(m: Moment): List<TalkDesigner.Design> {
        val i = momentIndex(m)
        return designer.designsOf(i).map { d ->
            TalkDesigner.Design(d.id, d.how, ge.taste.respell(d.values, spelled), d.anim) }
    }
}
