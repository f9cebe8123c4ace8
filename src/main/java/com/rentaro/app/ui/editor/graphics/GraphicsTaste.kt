package com.rentaro.app.ui.editor.graphics

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import com.rentaro.core.model.GraphicsInstance
import com.rentaro.core.model.TalkKeep

import kotlinx.serialization.json.JsonPrimitive

import org.json.JSONArray
import org.json.JSONObject

/** Remembers which recommended templates the user keeps or removes, and how
 *  they respell heard words.
 *
 *  Two JSON maps in SharedPreferences. Counting is done by [TalkKeep]; this
 *  class only loads the map from prefs, folds, writes back. */
internal class GraphicsTaste(context: Context) {
    private val prefs = context.applicationContext
        .getSharedPreferences("rentaro_graphics_taste", Context.MODE_PRIVATE)

    /** instance id → its template, while that graphic is still on screen.
     *  Cleared when it is deleted or exported. */
    private val recommended = HashMap<String, String>()

    /**
     * Any parse failure yields whatever was read so far, often nothing; non-object entries are
     * skipped and missing counts read as 0.
     */
    private fun counts(): LinkedHashMap<String, IntArray> {
        val out = LinkedHashMap<String, IntArray>()
        runCatching {
            val raw = prefs.getString(TASTE, null) ?: return out
            val obj = JSONObject(raw)
            obj.keys().forEach { k ->
                val c = obj.optJSONObject(k) ?: return@forEach
                // Index 0 is kept and 1 is removed; save writes them back in this order.
                out[k] = intArrayOf(c.optInt("kept"), c.optInt("removed"))
            }
        }
        return out
    }

    /**
     * Replaces the whole stored map with these counts.
     */
    private fun save(counts: Map<String, IntArray>) {
        prefs.edit().putString(
            TASTE,
            JSONObject().run {
                for ((template, c) in counts) {
                    put(
                        template,
                        JSONObject().put("kept", c[0]).put("removed", c[1]),
                    )
                }
                toString()
            },
        ).apply()
    }

    /** heard word → the spelling the user settled on for it. */
    fun own(): LinkedHashMap<String, String> {
        val out = LinkedHashMap<String, String>()
        runCatching {
            val raw = prefs.getString(WORDS, null) ?: return out
            val obj = JSONObject(raw)
            obj.keys().forEach { out[it] = obj.getString(it) }
        }
        return out
    }

    /**
     * Counts a keep right away; if the graphic is still tracked at export, it is counted kept
     * again.
     */
    fun picked(g: GraphicsInstance) {
        kept(g.templateId)
        recommended[g.id] = g.templateId
        log("picked ${g.templateId}")
    }

    /**
     * Only tracks these graphics; nothing is counted until they are deleted or exported.
     */
    fun placed(gs: List<GraphicsInstance>) {
        for (g in gs) recommended[g.id] = g.templateId
    }

    fun deleted(ids: Collection<String>) {
        // Removing from recommended means each graphic is counted at most once, and untracked ids
        // are ignored.
        val templates = ids.mapNotNull { recommended.remove(it) }
        if (templates.isEmpty()) return
        val counts = counts()
        for (t in templates) TalkKeep.removed(counts, t)
        save(counts)
        log("deleted ${templates.joinToString(",")}")
    }

    fun exported(graphics: List<GraphicsInstance>) {
        // Only graphics still tracked count, and each is then dropped from tracking.
        val templates = graphics.mapNotNull { recommended.remove(it.id) }
        if (templates.isEmpty()) return
        val counts = counts()
        for (t in templates) TalkKeep.kept(counts, t)
        save(counts)
        log("exported with ${templates.joinToString(",")}")
    }

    /** For a graphic in [recommended], a text param whose new value is a
     *  respelling of the old one ([TalkKeep.worded]) is stored in the user's
     *  own spellings. */
    fun changed(before: GraphicsInstance, after: GraphicsInstance) {
        // Only graphics still tracked can teach spellings.
        if (before.id !in recommended) return
        var respelled: LinkedHashMap<String, String>? = null
        for ((param, now) in after.params) {
            // Params absent before the edit, or not strings on both sides, are skipped.
            val old = before.params[param] ?: continue
            if (!now.isString || !old.isString) continue
            if (TalkKeep.worded(old.content, now.content)) {
                // Spellings load once, on the first respelling; if there is none, nothing is
                // written.
                respelled = respelled ?: own()
                TalkKeep.rewrite(respelled, old.content, now.content)
            }
        }
        respelled?.let {
            prefs.edit().putString(WORDS, JSONObject(it as Map<*, *>).toString()).apply()
            log("spellings ${JSONObject(it as Map<*, *>)}")
        }
    }

    private fun kept(templateId: String) {
        val counts = counts()
        TalkKeep.kept(counts, templateId)
        save(counts)
    }

    /** `{"kept":[…],"removed":[…]}` as computed by [TalkKeep.tasteOf]. */
    fun tasteJson(): String {
        val (kept, removed) = TalkKeep.tasteOf(counts())
        return JSONObject()
            .put("kept", JSONArray(kept))
            .put("removed", JSONArray(removed))
            .toString()
    }

    /** Applies the user's own spellings (and [talk]) to these param values. */
    fun respell(values: Map<String, JsonPrimitive>, talk: Map<String, String>? = null): Map<String, JsonPrimitive> =
        TalkKeep.respellValues(values, talk, own())

    /** Applies the user's own spellings (and [talk]) to one line of text. */
    fun respell(text: String, talk: Map<String, String>? = null): String =
        TalkKeep.respell(text, talk, own())

    private fun log(s: String): Int = Log.i("RentaroTaste", s)

    companion object {
        // Renaming these keys leaves data stored under the old names unread.
        private const val TASTE = "taste_v1"
        private const val WORDS = "words_v1"
    }
}
