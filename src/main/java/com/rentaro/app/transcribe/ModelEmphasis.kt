package com.rentaro.app.transcribe

import android.util.Log
import com.rentaro.app.RentaroApp
import com.rentaro.app.data.Net
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.graphics.StandIns
import com.rentaro.core.edit.ModelMarks
import com.rentaro.core.model.TWord
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

object ModelEmphasis {
    private const val TAG = "RentaroEmphasis"
    private const val PATH = "/api/emphasis"

    /** Set when the model track finishes: "applied: 2 hero, 4 pop", or why nothing was applied. */
    @Volatile var last: String? = null

    /** Asks the backend for the hero and pop words and applies them to the
     *  transcript, unless its words or marks changed meanwhile. A failed
     *  or empty answer changes nothing. */
    fun upgrade(ctl: EditorController, base: List<TWord>, scope: CoroutineScope) {
        // Nothing to ask: returns without launching, so last keeps its old value.
        if (base.isEmpty()) return
        scope.launch {
            val json = withContext(Dispatchers.IO) { ask(ctl, base) }
            // Blank entries are dropped and repeats collapse; a missing array counts as empty.
            val hero = json?.optJSONArray("hero")?.let { arr ->
                (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotEmpty() }.toSet()
            } ?: emptySet()
            // Without hero words nothing is applied, even when pop words came back.
            if (hero.isEmpty()) {
                last = "no model words"
                Log.i(TAG, "no model words (${base.size} words asked)")
                return@launch
            }
            val pop = json?.optJSONArray("pop")?.let { arr ->
                (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotEmpty() }.toSet()
            } ?: emptySet()
            // Re-read as of now: the human may have touched marks meanwhile.
            val p = ctl.project
            val tr = p.transcript ?: return@launch
            // Compares against the words the model was asked about; any difference means the
            // answer may no longer fit, so the current words and marks are kept.
            if (ModelMarks.sigOf(tr.words) != ModelMarks.sigOf(base)) {
                last = "changed meanwhile: kept"
                Log.i(TAG, "the words or their marks changed meanwhile: kept")
                return@launch
            }
            ctl.replaceQuietly(p.copy(transcript = tr.copy(
                words = ModelMarks.applied(tr.words, hero, pop))))
            last = "applied: ${hero.size} hero, ${pop.size} pop"
            Log.i(TAG, "the model's words: hero $hero, pop $pop")
        }
    }

    /** Null on any failure. A stand-in answer, when there is one, takes
     *  the place of the network call. */
    private suspend fun ask(ctl: EditorController, base: List<TWord>): JSONObject? {
        val body = JSONObject()
        val arr = JSONArray()
        for (w in base) arr.put(JSONObject().put("id", w.id).put("text", w.text))
        body.put("words", arr)
        val bytes = body.toString()
        StandIns.of(PATH)?.let { (status, out) ->
            return if (status == 200 && out != null) {
                try { JSONObject(out) } catch (t: Throwable) { null }
            } else null
        }
        // A token failure does not stop the call; it goes out without an Authorization header.
        val token = try {
            (ctl.context.applicationContext as RentaroApp).graph.auth.accessToken()
        } catch (t: Throwable) { null }
        return try {
            val b = Request.Builder()
                .url("https://app.example$PATH")
                .post(bytes.toRequestBody(Net.JSON_TYPE))
            token?.let { b.header("Authorization", "Bearer $it") }
            Net.http.newCall(b.build()).execute().use { resp ->
                if (!resp.isSuccessful) null
                else resp.body?.string()?.let { JSONObject(it) }
            }
        } catch (e: Exception) { null }
    }
}
