/*
 * Gets two kinds of answers from a graphics service over HTTP: a story of timed graphics for the
 * whole talk, and per-moment designs with a plan. Each answer body is cached in shared preferences
 * under a key built from the frame shape, the language and the visible words, and the cache is
 * checked before any request is made. fetchStory needs only the transcript, while fetchDesigns
 * needs a Reading, which comes from findReading or is stored through keepReading. Results are
 * placed in Compose state fields together with status strings. instanceOf turns a story graphic
 * into an output instance by mapping source times through the track and using FacePlaces to pick a
 * side.
 */
package com.rentaro.app.ui.editor.graphics

import android.content.SharedPreferences
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.rentaro.app.RentaroApp
import com.rentaro.app.data.Net
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.core.model.Graphics
import com.rentaro.core.model.GraphicsBox
import com.rentaro.core.model.GraphicsInstance
import com.rentaro.core.model.TWord
import com.rentaro.core.model.TalkKeep
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Asks the graphics service for a story of graphics over the talk and for designs of
 * its moments, and keeps the answers and the moments readings.
 */
class TalkDesigner(
    private val ctl: EditorController,
    private val ge: GraphicsEditor,
) {
    /**
     * Used by instanceOf to find where the face and head are during a graphic's span, which
     * decides its place parameter.
     */
    val faces = FacePlaces(ctl)

    /**
     * One candidate look for a moment; how defaults to "card" when the service leaves it out, and
     * values keep only primitive entries.
     */
    class Design(
        val id: String,
        val how: String,
        val values: Map<String, JsonPrimitive>,
        val anim: JsonElement?,
    )

    /** A graphic of the story, timed on the source. */
    class Placed(
        val templateId: String,
        val startMs: Long,
        val durationMs: Long,
        val params: Map<String, JsonPrimitive>,
        val beats: List<Long>,
        /** The graphic's kind, such as figure, headline or flow. */
        val kind: String,
    )

    /** An accent the plan puts at a word of a moment. */
    class Accent(
        val moment: Int,
        val atId: String,
        val id: String,
        val values: Map<String, JsonPrimitive>,
    )

    /** The design chosen per moment and the accents that go with them. */
    class Plan(
        val choices: List<Int>,
        val accents: List<Accent> = emptyList(),
    )

    /** A moments reading held against the exact words it read. */
    class Reading(
        val lang: String,
        val words: List<TalkKeep.Said>,
        val moments: String,
        val talk: String?,
    )

    /**
     * graphics and spare are both searched by storyHere, with graphics first, so a graphic in
     * graphics wins over a spare that uses the same template.
     */
    class Story(
        val look: String,
        val graphics: List<Placed>,
        val spare: List<Placed>,
    )

    /**
     * The cache key of the designs now held; it is set only after a successful load, so a failed
     * call leaves it at the previous key.
     */
    private var designsFor: String? = null

    /** The last body sent for designs. */
    @Volatile
    internal var lastBody: String? = null

    /**
     * Set to "loading", "ready", "off" or "failed" by fetchStory; it is left unchanged when a
     * stored answer is used.
     */
    var storyStatus: String? by mutableStateOf(null)
    var story: Story? by mutableStateOf(null)
    // One list of designs per moment.
    var designs: List<List<Design>>? by mutableStateOf(null)
    /** The plan that came with the designs. */
    var plan: Plan? by mutableStateOf(null)
    /**
     * Set to "loading", "ready" or "off" by fetchDesigns; a failed request or a body that cannot
     * be parsed gives "off", not "failed".
     */
    var designStatus: String? by mutableStateOf(null)

    // Readings found or kept while the editor is open, newest last.
    private val session = ArrayList<Reading>()

    /**
     * Needs a ratio of at least 1.2, so 1920x1080 (about 1.78) counts as wide and 1200x1100 does
     * not, even though shape calls the latter "wide". The height check keeps a zero height from
     * reaching the division.
     */
    private val wide: Boolean get() = ctl.outHeight > 0 && ctl.outWidth.toFloat() / ctl.outHeight >= 1.2f

    private val prefs: SharedPreferences
        get() = ctl.context.getSharedPreferences("rentaro_talk_designs", 0)

    private fun words(): List<TWord> = (ctl.project.transcript?.words ?: emptyList()).filter { !it.hidden }

    /**
     * Ids and texts go through the JSON encoder so quotes and backslashes are escaped, and times
     * become seconds, so a startMs of 1500 is written as 1.5.
     */
    fun wordsJson(): String = words().joinToString(",", "[", "]") { w ->
        "{\"id\":${Json.encodeToString(JsonPrimitive.serializer(), JsonPrimitive(w.id))}" +
            ",\"text\":${Json.encodeToString(JsonPrimitive.serializer(), JsonPrimitive(w.text))}" +
            ",\"start\":${w.startMs / 1000.0},\"end\":${w.endMs / 1000.0}}"
    }

    private val shape: String
        get() = if (ctl.outWidth > ctl.outHeight) "wide" else "tall"

    private val lang: String?
        get() = ctl.project.transcript?.languageCode

    /**
     * Legacy cache key that hashes the whole words JSON and an extra text. Lookups fall back to it
     * after the newer key built from TalkKeep.keyOf.
     */
    private fun key(kind: String, extra: String = ""): String =
        "$kind|$shape|${lang ?: ""}|${wordsJson().hashCode()}|${extra.hashCode()}"

    fun saidNow(): List<TalkKeep.Said> =
        words().map { TalkKeep.Said(it.id, it.text, it.startMs / 1000.0, it.endMs / 1000.0) }

    private fun storyKey(): String = "story2|$shape|${lang ?: ""}|${TalkKeep.keyOf(saidNow())}"

    /**
     * Also true when only the legacy key holds a story, which matches the two lookups in
     * fetchStory.
     */
    fun hasStory(): Boolean =
        words().isNotEmpty() && (prefs.contains(storyKey()) || prefs.contains(key("story")))

    /**
     * An entry without a "w" or "moments" array is skipped. A malformed word inside an entry
     * throws out of the inner map, and runCatching then turns the whole result into an empty list.
     */
    private fun storedReadings(): List<Reading> = runCatching {
        val stored = JSONArray(prefs.getString(READINGS, "[]"))
        (0 until stored.length()).mapNotNull { i ->
            val o = stored.optJSONObject(i) ?: return@mapNotNull null
            val w = o.optJSONArray("w") ?: return@mapNotNull null
            val m = o.optJSONArray("moments") ?: return@mapNotNull null
            Reading(
                o.optString("lang"),
                (0 until w.length()).map { j ->
                    val a = w.getJSONArray(j)
                    TalkKeep.Said(a.getString(0), a.getString(1), a.getDouble(2), a.getDouble(3))
                },
                m.toString(),
                o.optJSONObject("talk")?.toString(),
            )
        }
    }.getOrDefault(emptyList())

    /** The reading for the words now: this session's first, then the stored ones. */
    fun findReading(keep: Boolean = true): Reading? {
        // Lookup order: the newest session reading with the same language and words, then the
        // exact store keyed by language and TalkKeep.keyOf, then the legacy moments key, then the
        // stored readings, newest first, matched by TalkKeep.same.
        val now = saidNow()
        if (now.isEmpty()) return null
        val language = lang ?: ""
        // A session hit returns at once, without logging or adding it again.
        session.lastOrNull { it.lang == language && TalkKeep.same(now, it.words) }?.let { return it }
        val exact = runCatching {
            JSONObject(prefs.getString(EXACT, "{}")!!).optJSONObject("$language|${TalkKeep.keyOf(now)}")
        }.getOrNull()
        val momentsArray = exact?.optJSONArray("moments")
        val found = if (exact != null && momentsArray != null) {
            Reading(language, now, momentsArray.toString(), exact.optJSONObject("talk")?.toString())
        } else {
            prefs.getString(key("moments"), null)?.let { Reading(language, now, it, null) }
                ?: storedReadings().asReversed().firstOrNull { it.lang == language && TalkKeep.same(now, it.words) }
        }
        // Adding the reading to the session makes the next call stop at the session check;
        // hasReading passes false so that checking does not grow the session.
        if (found != null && keep) session.add(found)
        Log.i(
            "RentaroTalk",
            "reading " + when {
                found == null -> "none"
                // A reference check: readings built from the exact or legacy store reuse the
                // current list, while a stored reading carries its own list, even when its words
                // are equal.
                found.words === now -> "kept for these words"
                else -> "kept from an edited talk (${found.words.size} words read, ${now.size} now)"
            },
        )
        return found
    }

    internal fun forgetSession() {
        session.clear()
    }

    fun hasReading(): Boolean = findReading(false) != null

    /** Keeps a reading for this session and stores it, holding the last 31 exact and 10 loose ones. */
    fun keepReading(r: Reading) {
        // The session copy is added before the write, so it is kept even when the store below
        // throws and runCatching swallows the error.
        session.add(r)
        runCatching {
            val exact = JSONObject(prefs.getString(EXACT, "{}")!!)
            val keys = exact.keys().asSequence().toList()
            // With 35 stored keys, the first 5 are removed, leaving 30, and the put below makes
            // 31. A key that is already present is replaced, so the count stays at 30.
            if (keys.size > 30) {
                for (k in keys.take(keys.size - 30)) exact.remove(k)
            }
            val exactKey = "${r.lang}|${TalkKeep.keyOf(r.words)}"
            // The moments text must be a JSON array, and talk must be a JSON object; otherwise the
            // constructor throws and nothing is stored.
            val entry = JSONObject().put("moments", JSONArray(r.moments))
            r.talk?.let { entry.put("talk", JSONObject(it)) }
            exact.put(exactKey, entry)
            val old = JSONArray(prefs.getString(READINGS, "[]"))
            val kept = JSONArray()
            // Keeps at most the last 9 older readings, so with the new one the list holds 10.
            for (i in maxOf(0, old.length() - 9) until old.length()) kept.put(old.get(i))
            val reading = JSONObject().put("lang", r.lang)
            val w = JSONArray()
            for (said in r.words) {
                // Times are rounded to two decimals, so 1.23456 is stored as 1.23; later matches
                // go through TalkKeep.same against these rounded values.
                w.put(
                    JSONArray().put(said.id).put(said.text)
                        .put(Math.round(said.start * 100.0) / 100.0).put(Math.round(said.end * 100.0) / 100.0),
                )
            }
            reading.put("w", w).put("moments", JSONArray(r.moments))
            r.talk?.let { reading.put("talk", JSONObject(it)) }
            kept.put(reading)
            prefs.edit().putString(EXACT, exact.toString()).putString(READINGS, kept.toString()).apply()
        }
    }

    /**
     * Like wordsJson, but it writes the reading's own times, which are already in seconds.
     */
    private fun basisJson(words: List<TalkKeep.Said>): String = words.joinToString(",", "[", "]") { w ->
        "{\"id\":${Json.encodeToString(JsonPrimitive.serializer(), JsonPrimitive(w.id))}" +
            ",\"text\":${Json.encodeToString(JsonPrimitive.serializer(), JsonPrimitive(w.text))}" +
            ",\"start\":${w.start},\"end\":${w.end}}"
    }

    /** Posts to the graphics service; code 0 and no body when the call fails. */
    private suspend fun post(path: String, body: String): Pair<Int, String?> = withContext(Dispatchers.IO) {
        StandIns.of(path)?.let { return@withContext it }
        // Any exception, including a network failure, gives code 0 and no body, which callers
        // treat like any non-200 code.
        try {
            // If the token cannot be obtained, the request is still sent, just without an
            // Authorization header.
            val token = runCatching {
                (ctl.context.applicationContext as RentaroApp).graph.auth.accessToken()
            }.getOrNull()
            val request = Request.Builder().url("https://service.example" + path)
                .post(body.toRequestBody(Net.JSON_TYPE))
            if (token != null) request.header("Authorization", "Bearer $token")
            // The body is read inside use, so the response is closed before the pair is returned.
            Net.http.newCall(request.build()).execute().use { response ->
                response.code to response.body?.string()
            }
        } catch (e: Exception) {
            0 to null
        }
    }

    suspend fun fetchStory(): String {
        // Returns early only when both the status and the story are set, so a failed or off status
        // asks again.
        if (storyStatus == "ready" && story != null) return "ready"
        if (words().isEmpty()) return "failed"
        val k = storyKey()
        // A stored answer is used before asking the service.
        val stored = prefs.getString(k, null) ?: prefs.getString(key("story"), null)
        // A stored body skips the request and never sets "loading".
        val body = stored ?: run {
            storyStatus = "loading"
            val json = "{\"words\":${wordsJson()},\"shape\":\"$shape\"" +
                "${lang?.let { ",\"lang\":${JsonPrimitive(it)}" } ?: ""}}"
            val (code, b) = post("/api/graphics/story", json)
            when {
                // The service has stories turned off.
                code == 501 -> { storyStatus = "off"; return "off" }
                code != 200 || b == null -> { storyStatus = "failed"; return "failed" }
                else -> b
            }
        }
        // A stored body that no longer parses also gives "failed", and it stays in the store.
        val parsed = runCatching { parseStory(Json.parseToJsonElement(body).jsonObject) }.getOrNull()
        if (parsed == null) { storyStatus = "failed"; return "failed" }
        // Only a fresh answer that parsed is stored, and always under the new key, while a legacy
        // hit stays under its old key.
        if (stored == null) prefs.edit().putString(k, body).apply()
        story = parsed
        storyStatus = "ready"
        return "ready"
    }

    /** The primitive entries of an object; the rest are dropped. */
    private fun prims(o: JsonObject?): Map<String, JsonPrimitive> =
        o?.mapNotNull { (k, v) -> (v as? JsonPrimitive)?.let { k to it } }?.toMap() ?: emptyMap()

    private fun parsePlaced(e: JsonElement): Placed? {
        val x = e as? JsonObject ?: return null
        // A graphic missing its templateId, startMs or durationMs is dropped. Times are read as
        // doubles and truncated, so 1500.7 becomes 1500.
        val id = x["templateId"]?.jsonPrimitive?.contentOrNull ?: return null
        val startMs = x["startMs"]?.jsonPrimitive?.doubleOrNull?.toLong() ?: return null
        val durationMs = x["durationMs"]?.jsonPrimitive?.doubleOrNull?.toLong() ?: return null
        return Placed(
            id,
            startMs,
            durationMs,
            prims(x["params"] as? JsonObject),
            (x["beats"] as? JsonArray)?.mapNotNull { it.jsonPrimitive.doubleOrNull?.toLong() } ?: emptyList(),
            x["kind"]?.jsonPrimitive?.contentOrNull ?: "",
        )
    }

    /**
     * A missing or non-array "graphics" makes the whole story null, which fetchStory reports as
     * "failed"; spare is optional.
     */
    private fun parseStory(o: JsonObject): Story? {
        val gs = (o["graphics"] as? JsonArray) ?: return null
        return Story(
            look = o["look"]?.jsonPrimitive?.contentOrNull ?: "",
            graphics = gs.mapNotNull { parsePlaced(it) },
            spare = (o["spare"] as? JsonArray)?.mapNotNull { parsePlaced(it) } ?: emptyList(),
        )
    }

    /** Turn one graphic of the story into the instance to draw on the output. */
    suspend fun instanceOf(c: Placed, others: List<GraphicsInstance>): GraphicsInstance? {
        // Returns null when the template does not load or when the start has no place on the
        // output.
        val meta = withContext(Dispatchers.IO) { ge.engine.load(c.templateId) } ?: return null
        val start = ctl.track.outMs(c.startMs) ?: return null
        // The first value of the face span is taken as the room on the left and one minus the
        // second as the room on the right. With 0.2 and 0.6, the right room is 0.4, which beats
        // 0.2, so the place is "right". With 0.1 and 0.85, both rooms are under 0.3, so it is
        // "low".
        val params = if (wide && c.params["mode"]?.contentOrNull == "over") {
            // In a wide frame, put it on the side with more room beside the face.
            faces.faceSpanNear(c.startMs, c.startMs + c.durationMs)?.let { (fw, fw2) ->
                val room = 1.0 - fw2
                val place = when {
                    maxOf(fw, room) < 0.3 -> "low"
                    fw > room -> "left"
                    else -> "right"
                }
                c.params + ("place" to JsonPrimitive(place))
            } ?: c.params
        } else c.params
        // A low graphic over the picture goes to the bottom when the head reaches far down.
        val lower = params["mode"]?.contentOrNull == "over" &&
            (params["place"]?.contentOrNull ?: "low") == "low"
        val params2 = if (lower) {
            val v = faces.headNear(c.startMs, c.startMs + c.durationMs)?.head
            when {
                // The limit is 0.66 in a wide frame and 0.5 otherwise, so a head bottom of 0.6
                // moves a tall frame's graphic to the bottom but leaves a wide one as it is.
                v != null && v.bottom > (if (wide) 0.66 else 0.5) ->
                    params + ("place" to JsonPrimitive("bottom"))
                else -> params
            }
        } else params
        val metaAtOut = GraphicsBox(
            xPercent = meta.boxX, yPercent = meta.boxY,
            widthPercent = meta.boxW,
        )
        // Falls back to the project duration when the output duration is zero or less.
        val end = ctl.outDurationMs.takeIf { it > 0 } ?: ctl.project.durationMs
        // Graphics.place gets the template's own box and the other instances, and the box is
        // replaced afterwards.
        val placed = Graphics.place(c.templateId, c.durationMs, metaAtOut, start, end, others, params2)
        // The box goes full-frame.
        val box = GraphicsBox(50f, 50f, 100f)
        // Beats on the output, relative to the instance and inside it.
        val beats = c.beats.mapNotNull { b -> ctl.track.outMs(c.startMs + b) }
            .map { gb -> gb - placed.startMs }
            .filter { gb -> gb >= 0 && gb < placed.durationMs }
        return placed.copy(box = box, beats = beats.takeIf { it.isNotEmpty() })
    }

    /** A short text naming what the graphic shows. */
    fun label(c: Placed): String {
        // t trims the value, and n counts non-blank lines, so steps of "a\n\nb\nc" give 3.
        fun t(k: String) = c.params[k]?.contentOrNull?.trim().orEmpty()
        fun n(k: String) = t(k).split('\n').count { l -> l.isNotBlank() }
        // An unknown or empty kind gives an empty label.
        return when (c.kind) {
            "headline" -> t("line")
            "figure" -> listOf(t("figure"), t("label")).filter { s -> s.isNotEmpty() }.joinToString(" · ")
            "stairs" -> "${t("title").ifEmpty { "Steps up" }} · ${n("steps")} steps"
            "strike" -> t("wrong")
            "ask" -> t("line").ifEmpty { t("action") }
            "flow" -> "${t("title").ifEmpty { "How it works" }} · ${n("steps")} steps"
            "fork" -> "${t("left")} or ${t("right")}"
            "list" -> "${t("title").ifEmpty { "List" }} · ${n("items")} points"
            "race" -> "${t("from")} to ${t("to")}"
            "tags" -> t("items").split(Regex("\\r?\\n")).filter { s -> s.isNotBlank() }.joinToString(" · ")
            "meter" -> "${t("left")} and ${t("right")}"
            "punch" -> listOf(t("lead"), t("hit").uppercase(), t("tail")).filter { s -> s.isNotEmpty() }.joinToString(" ")
            "compare" -> "${t("left")} vs ${t("right")}"
            "standout" -> t("label").ifEmpty { "Stand out" }
            "milestones" -> "${t("from")} to ${t("to")}"
            else -> ""
        }
    }

    /** The story kind of a graphic, or empty. */
    fun kindOf(c: Placed): String = STORY_KIND[c.kind].orEmpty()

    /** Up to four graphics of the story around this source time, one per template. */
    fun storyHere(srcMs: Long): List<Placed> {
        val s = story ?: return emptyList()
        val seen = HashSet<String>()
        // The window opens 300 ms before a graphic's start and closes at its end, inclusive.
        // seen.add is false for a repeated template, so only its first match stays.
        return (s.graphics + s.spare)
            .filter { c -> srcMs >= c.startMs - 300 && srcMs <= c.startMs + c.durationMs }
            .filter { c -> seen.add(c.templateId) }
            .take(4)
    }

    /** One call asks for the designs of every moment and the plan together. */
    suspend fun fetchDesigns(r: Reading, taste: String): Boolean {
        val moments = r.moments
        // The key includes the moments hash, so a new reading of the same words asks again.
        val key = "design2|$shape|${r.lang}|${TalkKeep.keyOf(r.words)}|${moments.hashCode()}"
        if (designs != null && designsFor == key) return true
        // Clearing when the key changes stops the designs of an older reading from being shown for
        // a new one.
        if (designsFor != key) { designs = null; plan = null }
        // No moments: nothing to design.
        if (runCatching { JSONArray(moments).length() == 0 }.getOrDefault(false)) {
            designs = emptyList(); designsFor = key; designStatus = "ready"; return true
        }
        val stored = prefs.getString(key, null) ?: prefs.getString(key("design", moments), null)
        val body = stored ?: run {
            designStatus = "loading"
            val basis = basisJson(r.words)
            val lang = r.lang.takeIf { it.isNotEmpty() }?.let { ",\"lang\":${JsonPrimitive(it)}" } ?: ""
            // The moments, talk and taste texts are inserted raw, so each must already be JSON.
            val json = "{\"words\":$basis,\"moments\":$moments$lang,\"shape\":\"$shape\"" +
                "${r.talk?.let { ",\"talk\":$it" } ?: ""},\"taste\":$taste}"
            // Set before posting, so it holds the request even when the call fails.
            lastBody = json
            Log.i("RentaroTaste", "designs asked with talk ${r.talk ?: "none"} taste $taste (${r.words.size} words read)")
            val (code, b) = post("/api/graphics/design", json)
            if (code != 200 || b == null) { designStatus = "off"; return false }
            b
        }
        val root = runCatching { Json.parseToJsonElement(body).jsonObject }.getOrNull()
            ?: run { designStatus = "off"; return false }
        // map keeps one entry per moment, so a non-array entry becomes an empty list and the later
        // indices stay aligned with the moments.
        designs = (root["designs"] as? JsonArray)?.map { arr ->
            (arr as? JsonArray)?.mapNotNull { el ->
                val obj = el as? JsonObject ?: return@mapNotNull null
                val id = obj["id"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
                Design(
                    id, obj["how"]?.jsonPrimitive?.contentOrNull ?: "card",
                    prims(obj["values"] as? JsonObject), obj["anim"],
                )
            } ?: emptyList()
        } ?: emptyList()
        // Without a choices array, the whole plan is null. An accent is dropped if it lacks a
        // moment, an atId or an id.
        plan = (root["plan"] as? JsonObject)?.let { p ->
            Plan(
                choices = (p["choices"] as? JsonArray)
                    ?.mapNotNull { it.jsonPrimitive.intOrNull } ?: return@let null,
                accents = (p["accents"] as? JsonArray)?.mapNotNull { el ->
                    val o = el as? JsonObject ?: return@mapNotNull null
                    Accent(
                        moment = o["moment"]?.jsonPrimitive?.intOrNull ?: return@mapNotNull null,
                        atId = o["atId"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null,
                        id = o["id"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null,
                        values = prims(o["values"] as? JsonObject),
                    )
                } ?: emptyList(),
            )
        }
        // Stored even when "designs" or "plan" is missing, as long as the root is an object.
        if (stored == null) prefs.edit().putString(key, body).apply()
        designsFor = key
        designStatus = "ready"
        return true
    }

    /**
     * A null designs list or an index out of range gives an empty list.
     */
    fun designsOf(i: Int): List<Design> = designs?.getOrNull(i) ?: emptyList()

    /** The planned choice for moment i, if any. */
    fun planned(i: Int): Int? = plan?.choices?.getOrNull(i)

    companion object {
        // An object that maps "lang|keyOf(words)" to {moments, talk}, capped as described in
        // keepReading.
        private const val EXACT = "talk_moments_v1"
        // A short array of {lang, w, moments, talk} entries, used when no exact key matches.
        private const val READINGS = "talk_readings_v1"

        // Several kinds share a group, such as flow and stairs both mapping to "steps"; kindOf
        // gives an empty string for a kind not listed.
        val STORY_KIND: Map<String, String> = mapOf(
            "figure" to "number",
            "headline" to "title",
            "list" to "list",
            "flow" to "steps",
            "stairs" to "steps",
            "strike" to "warning",
            "compare" to "compare",
            "ask" to "follow",
            "race" to "growth",
            "fork" to "compare",
            "standout" to "emphasis",
            "milestones" to "growth",
            "meter" to "compare",
            "tags" to "list",
            "punch" to "emphasis",
        )

        // Maps a story's look id to the name to show.
        val LOOK_NAME: Map<String, String> = mapOf(
            "studio" to "Studio",
            "night" to "Night",
            "paper" to "Paper",
            "volt" to "Volt",
            "ocean" to "Ocean",
        )

        private fun unused(v: JsonPrimitive): List<Any?> = listOf(v.booleanOrNull, v.longOrNull)
    }
}
