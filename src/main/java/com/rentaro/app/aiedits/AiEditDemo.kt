package com.rentaro.app.aiedits

import com.rentaro.core.model.AiEdit
import com.rentaro.core.model.Project
import org.json.JSONArray
import org.json.JSONObject

/**
 * Demo reading for AI Edits: pins an edit reading on the take (emphasis weights and
 * b-roll searches) and, given a clip URL, plants stock clips for those searches.
 */
object AiEditDemo {

    /** A short sample mp4. */
    const val SAMPLE_CLIP =
        "https://samplelib.com/mp4/sample-5s.mp4"

    /**
     * @param emphasis comma-separated visible-word indices to emphasize at weight 2;
     * null emphasizes none.
     * @param clipUrl a direct mp4 planted as the demo b-roll clip; null plants none.
     * @return the demo-pinned project; the same project untouched when both are null.
     */
    fun reading(p: Project, emphasis: String?, clipUrl: String?): Project {
        // Nothing to pin, so the project is returned unchanged.
        if (emphasis == null && clipUrl == null) return p
        val vis = (p.transcript?.words ?: emptyList()).filter { !it.hidden }
        val weights = JSONObject()
        // Indices count visible words only; bad or out-of-range entries are skipped: "1, x, 99"
        // over 10 visible words weights only word 1.
        emphasis?.split(',')
            ?.mapNotNull { it.trim().toIntOrNull() }
            ?.forEach { weights.put((vis.getOrNull(it) ?: return@forEach).id, 2) }
        val searches = JSONArray()
        var clipsJson: String? = null
        // Searches pin to visible words 6 and 20, so at least 21 visible words are required.
        if (clipUrl != null && vis.size > 20) {
            searches.put(JSONObject().put("wordId", vis[6].id).put("query", "demo-a")
                .put("role", "example").put("durationSec", 3.0).put("layout", "cover"))
            searches.put(JSONObject().put("wordId", vis[20].id).put("query", "demo-b")
                .put("role", "context").put("durationSec", 3.0).put("layout", "split"))
            // Clip keys match the search queries so each search finds its clip.
            clipsJson = JSONObject()
                .put("key", "demo-a|demo-b|portrait").put("photos", JSONObject())
                .put("clips", JSONObject()
                    .put("demo-a", clipOf(clipUrl, "demo1"))
                    .put("demo-b", clipOf(clipUrl, "demo2")))
                .toString()
        }
        // wordsKey is taken from the current words when the reading is pinned.
        return p.copy(aiEdit = p.aiEdit.copy(
            analysis = JSONObject()
                .put("sectionNotes", org.json.JSONArray())
                .put("emphasis", weights)
                .put("searches", searches)
                .toString(),
            wordsKey = AiEditRuns.wordsKey(p),
            // Keep the current stock unless demo clips are planted.
            stock = clipsJson ?: p.aiEdit.stock,
        ))
    }

    /**
     * Each query gets a one-clip array with fixed 1920x1080, 5 s metadata, whatever the URL holds.
     */
    private fun clipOf(url: String, id: String) = org.json.JSONArray()
        .put(JSONObject().put("id", id).put("provider", "pexels").put("src", url)
            .put("width", 1920).put("height", 1080).put("durationSec", 5.0).put("poster", ""))
}
