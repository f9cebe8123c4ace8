/*
 * Builds a fixed, numbered catalogue of Academy lessons from bilingual rows, and adds query search
 * and a duration clock format on top of it. Progress keeps watched lessons, the chosen language
 * and per-lesson playback positions in one private preferences file, and uses them to find a
 * lesson to resume. manifest downloads each language's JSON manifest once and caches the parsed
 * map, or null when loading failed. Callers pass that cache into media, which merges a lesson with
 * its manifest entry and decides whether it is loading, playable or not yet available.
 */
package com.rentaro.app.ui.academy

import android.content.Context
import com.rentaro.app.data.Net
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import okhttp3.CacheControl
import okhttp3.Request
import kotlin.io.use

/**
 * The Rentaro Academy lessons, in order.
 * Videos, durations and portrait cuts come from the manifest.
 */
object Academy {

    /**
     * One catalogue lesson; title and summary are keyed by language code, and order is the 1-based
     * position used by search.
     */
    data class Lesson(
        val id: String,
        val order: Int,
        val level: String,            // "Basics", "Captions", …
        val title: Map<String, String>,
        val summary: Map<String, String>,
        val isNew: Boolean,
    ) {
        /** Poster frame for this language. */
        fun thumb(lang: String) = "$BASE/thumbs/$lang/$id.jpg"
        /**
         * Conventional video path under BASE for this language, used by media only when a manifest
         * entry has a duration but no video path of its own.
         */
        fun video(lang: String) = "$BASE/$lang/$id" + ""
    }

    /**
     * Root for lesson thumbnails and video paths, the manifest URL, and any relative path that
     * absolute resolves.
     */
    const val BASE = "https://static.video-app.example/academy"

    /**
     * Progress.lang returns a stored language only if it appears in this list.
     */
    val LANGS = listOf("", "")
    /**
     * Display names for the language codes.
     */
    val LANG_NAMES = mapOf("" to "English", "" to "")

    /**
     * Level groups in display order; the first table in LEVEL_LABELS maps each of these to itself
     * through associateWith.
     */
    val LEVELS = listOf("Basics", "Captions", "Motion graphics", "Video & audio", "", "Finish")
    /**
     * Per-language display names for levels; search adds the chosen language's label to the
     * searchable text, alongside the raw level name.
     */
    val LEVEL_LABELS = mapOf(
        "" to LEVELS.associateWith { it },
        "" to mapOf(
            "Basics" to "",
            "Captions" to "Captions",
            "Motion graphics" to "Motion graphics",
            "Video & audio" to "Video और audio",
            "" to "",
            "Finish" to "",
        ),
    )

    /**
     * Compact source form of a lesson: en and hi are (title, summary) pairs, and isNew defaults to
     * false.
     */
    private class Row(
        val id: String, val level: String,
        val en: Pair<String, String>, val hi: Pair<String, String>,
        val isNew: Boolean = false,
    )

    /**
     * Row order fixes lesson numbering, so inserting or moving a row renumbers every later lesson
     * and changes which lesson a term like "l7" selects.
     */
    private val ROWS = listOf(
        Row("", "Basics",
            "Your first captioned reel" to "Upload a clip, get every word captioned, pick a look and export, in about two minutes.",
            "आपकी पहली captioned reel" to "Clip upload कीजिए, हर शब्द के captions पाइए, look चुनिए और export कीजिए, करीब दो मिनट में।", false),
        Row("", "Basics",
            "Languages, Hinglish and subtitle files" to "Choose the spoken language and how captions are written, make Hinglish captions, and bring your own SRT or VTT file.",
            "भाषाएँ, Hinglish और subtitle files" to "बोली गई भाषा और captions लिखने का तरीका चुनिए, Hinglish captions बनाइए, और अपनी SRT या VTT file लाइए।", false),
        Row("", "Basics",
            "A tour of the editor" to "Every area of the editor, one at a time: top bar, tools, player, looks and timeline.",
            "" to "Editor का हर हिस्सा, एक एक करके: top bar, tools, player, looks और timeline।", true),
        Row("", "Basics",
            "Cut, trim and arrange" to "Split, delete, trim and loop your clip on the timeline, with the shortcuts pro editors use.",
            "Cut, trim और arrange" to "Timeline पर अपनी clip को split, delete, trim और loop कीजिए, उन्हीं shortcuts से जो pro editors use करते हैं।", false),
        Row("", "Basics",
            "Remove pauses and filler words" to "Cut the dead air and the ums out of your talk in one click, and choose how tight it gets.",
            "Pauses और filler words हटाइए" to "एक click में अपनी बात से dead air और umm हटाइए, और चुनिए कि वो कितनी tight हो।", false),
        Row("", "Captions",
            "Templates, variants and presets" to "Find a caption look, tune its colours and emphasis, and save it as your own preset.",
            "Templates, variants और presets" to "Caption look चुनिए, उसके colours और emphasis set कीजिए, और उसे अपना preset बनाकर save कीजिए।", true),
        Row("", "Captions",
            "Fix words fast" to "Fix spelling, rewrite and split captions, merge orphans, add a call to action, and transcribe again when needed.",
            "शब्द फटाफट ठीक करें" to "Spelling ठीक कीजिए, captions दोबारा लिखिए और split कीजिए, अकेले शब्द merge कीजिए, call to action जोड़िए, और ज़रूरत पर दोबारा transcribe कीजिए।", true),
        Row("", "Captions",
            "Word level magic" to "Make single words pop: emphasis, a sound on the word, colour and a full frame spotlight.",
            "हर शब्द का magic" to "हर एक शब्द को pop कराइए: emphasis, शब्द पर sound, colour और full frame spotlight।", true),
        Row("", "Captions",
            "Timing like a pro" to "Retime words and captions on the timeline, fix line breaks, realign to the audio, and rebuild captions with your own settings.",
            "" to "Timeline पर words और captions की timing बदलिए, line breaks ठीक कीजिए, audio से realign कीजिए, और अपनी settings से captions फिर से बनाइए।", true),
        Row("", "Captions",
            "Switch templates mid video" to "Give your hook, your body and your call to action their own caption look in one video.",
            "Video के बीच में template बदलिए" to "एक ही video में hook, body और call to action, तीनों को अपना अलग caption look दीजिए।", true),
        Row("", "Captions",
            "Caption motion and typography" to "Design how your captions move and how they look: animations, the spoken word highlight, fonts, colour, effects and keyframes.",
            "Caption की motion और typography" to "Captions कैसे चलें और कैसे दिखें, ये design कीजिए: animations, बोले जा रहे शब्द का highlight, fonts, colour, effects और keyframes।", true),
        Row("", "Captions",
            "Placement and behind the speaker" to "Put captions exactly where they work: presets, dragging, one caption at a time, the safe area, and text tucked behind you.",
            "Placement और speaker के पीछे captions" to "Captions ठीक वहाँ रखिए जहाँ वो काम करें: presets, drag, हर caption अलग से, safe area, और आपके पीछे छिपा text।", true),
        Row("", "Motion graphics",
            "Graphics in one click" to "Let Rentaro find the graphic moments in your talk, place a graphic on each, then swap or remove any of them.",
            "" to "Rentaro को आपकी बातों में graphic moments ढूँढने दीजिए, हर एक पर graphic लगने दीजिए, फिर जो चाहें बदलिए या हटाइए।", false),
        Row("", "Motion graphics",
            "The graphics library" to "Find the right graphic among a thousand, fill it from your words, and shape it in the Inspector: size, place, timing, animation and mask.",
            "Graphics library" to "हज़ार में से सही graphic ढूँढिए, उसे अपने शब्दों से भरिए, और Inspector में shape दीजिए: size, जगह, timing, animation और mask।", false),
        Row("", "Motion graphics",
            "Titles and text layers" to "Add text, write your hook, place and style it in one tap, animate it, time it, and give every text the same look.",
            "Titles और text layers" to "Text जोड़िए, अपना hook लिखिए, एक tap में place और style कीजिए, animate और time कीजिए, और हर text को एक ही look दीजिए।", false),
        Row("", "Motion graphics",
            "Keyframes and the graph" to "Animate a text and the video itself with keyframes, jump between them, shape the motion with the keyframe graph, and punch in on a key line.",
            "Keyframes और graph" to "Keyframes से text और video दोनों को animate कीजिए, उनके बीच jump कीजिए, keyframe graph से motion को shape दीजिए, और key line पर punch in कीजिए।", false),
        Row("", "Motion graphics",
            "Layers, groups and adjustment layers" to "Stack graphics in rows, change their order, select and group several, duplicate and paste, then grade a stretch of your video with an adjustment layer.",
            "Layers, groups और adjustment layers" to "Graphics को rows में stack कीजिए, उनका order बदलिए, कई select करके group कीजिए, duplicate और paste कीजिए, फिर adjustment layer से video का एक हिस्सा grade कीजिए।", false),
        Row("", "Video & audio",
            "B roll and picture in picture" to "Import clips and photos, cut away full screen, add a picture in picture bubble and keep it all linked to your words.",
            "B roll और picture in picture" to "Clips और photos import कीजिए, full screen cutaway दीजिए, picture in picture bubble जोड़िए, और सब कुछ अपने शब्दों से linked रखिए।", false),
        Row("", "Video & audio",
            "Masking, background removal and chroma key" to "Frame your shot with masks, animate an iris open, key out a colour, and cut yourself out onto any backdrop.",
            "Masking, background removal और chroma key" to "Masks से अपना shot frame कीजिए, iris खुलने का animation बनाइए, कोई colour key out कीजिए, और खुद को cut out करके किसी भी backdrop पर रखिए।", false),
        Row("", "Video & audio",
            "Retouch, relight and colour" to "Smooth skin, add light after the shoot, match colours to a picture and grade with HSL, curves and colour wheels.",
            "Retouch, relight और colour" to "Skin smooth कीजिए, shoot के बाद light जोड़िए, किसी picture से colours match कीजिए, और HSL, curves और colour wheels से grade कीजिए।", false),
        Row("", "Video & audio",
            "Speed, stabilize and reframe" to "Speed ramps, slow motion and freeze frames, then the AI camera tools: stabilize, reframe, tracking and moves that follow you.",
            "Speed, stabilize और reframe" to "Speed ramps, slow motion और freeze frames, फिर AI camera tools: stabilize, reframe, tracking, और आपके साथ चलने वाले moves।", false),
        Row("", "Video & audio",
            "Sound design" to "Sound effects on the beat and on words, music that ducks under your voice, a cleaner voice, and voiceovers from text.",
            "Sound design" to "Beat और शब्दों पर sound effects, आपकी आवाज़ के नीचे दबने वाला music, साफ़ आवाज़, और text से voiceovers।", false),
        Row("", "",
            "AI Edits and Director's notes" to "One click edits your whole video: hook title, zooms, B roll, animated moments, music and sound. Then direct it in your own words.",
            "AI Edits और Director's notes" to "एक click में पूरा video edit: hook title, zooms, B roll, animated moments, music और sound। फिर अपने शब्दों में उसे direct कीजिए।", true),
        Row("", "",
            "Spatial looks and 3D camera tracking" to "Put your words in the room: Spatial looks that move with your camera, 3D camera tracking and surfaces marked by hand.",
            "Spatial looks और 3D camera tracking" to "अपने शब्दों को कमरे में रखिए: camera के साथ चलने वाले Spatial looks, 3D camera tracking और हाथ से mark किए surfaces।", true),
        Row("", "",
            "AI hook and translation" to "Let AI rewrite your opening, put its on screen text up as a title, and translate every caption in one click.",
            "AI hook और translation" to "AI से अपनी opening दोबारा लिखवाइए, उसका on screen text title की तरह लगाइए, और एक click में हर caption translate कीजिए।", false),
        Row("", "Finish",
            "Export like a pro" to "Pick the quality, frame rate, file size and shape, export in the cloud, and grab your subtitles file.",
            "" to "Quality, frame rate, file size और shape चुनिए, cloud में export कीजिए, और अपनी subtitles file ले लीजिए।", false),
        Row("", "Finish",
            "Shortcuts for speed" to "Every shortcut that matters, pressed live: play, step, split, trim, copy, group, zoom, markers and more.",
            "" to "हर ज़रूरी shortcut, live दबाकर: play, step, split, trim, copy, group, zoom, markers और भी बहुत कुछ।", false),
        Row("", "Finish",
            "Rentaro for Business and the API" to "Run your team on one credit wallet: the rate card, top ups with a GST invoice, members, API keys, webhooks, usage and the API docs.",
            "Rentaro for Business और API" to "पूरी team एक credit wallet पर: rate card, GST invoice के साथ top up, members, API keys, webhooks, usage और API docs।", true),
    )

    /** Lessons numbered from 1 in row order. */
    val LESSONS: List<Lesson> = ROWS.mapIndexed { i, row ->
        Lesson(
            id = row.id,
            order = i + 1,
            level = row.level,
            title = mapOf("" to row.en.first, "" to row.hi.first),
            summary = mapOf("" to row.en.second, "" to row.hi.second),
            isNew = row.isNew,
        )
    }

    /**
     * Formats seconds as m:ss, or h:mm:ss once an hour is reached, and returns an empty string for
     * null, NaN, infinite or negative input. For example, 3725.9 gives h=1, m=2, r=5, which prints
     * "1:02:05", while 65 prints "1:05".
     */
    fun clock(sec: Double?): String {
        if (sec == null || !sec.isFinite() || sec < 0) return ""
        // toInt truncates the fraction, so 59.9 seconds shows as "0:59", not "1:00".
        val s = sec.toInt()
        val h = s / 3600
        val m = s % 3600 / 60
        val r = s % 60
        // Minutes are padded to two digits only when an hour part precedes them.
        return if (h > 0) "$h:${m.toString().padStart(2, '0')}:${r.toString().padStart(2, '0')}"
        else "$m:${r.toString().padStart(2, '0')}"
    }

    /**
     * Matches the chosen language, the fallback language and the level names.
     * A term like "4", "l4" or "lesson4" selects lesson 4.
     */
    fun search(q: String, lang: String): List<Lesson> {
        // The query is lowercased and trimmed, then split into terms, and empty pieces are
        // dropped.
        val terms = q.lowercase().trim().split(Regex("")).filter { it.isNotEmpty() }
        // A blank query returns the whole catalogue unfiltered.
        if (terms.isEmpty()) return LESSONS
        // A lesson is kept only when every term matches it, so the terms combine as AND.
        return LESSONS.filter { l ->
            val hay = listOf(
                l.title[lang], l.summary[lang], l.title[""], l.summary[""],
                LEVEL_LABELS[lang]?.get(l.level), l.level,
            ).joinToString(" ").lowercase()
            // A term that fits the lesson-number pattern is tested only against order, never as
            // text. For example, "lesson07" captures "7" and matches only lesson 7. Any other term
            // is a substring test against the joined, lowercased text.
            terms.all { t ->
                val deep = Regex("""^(?:l|lesson)?0*(\d+)$""").find(t)
                // groupValues[1] holds the digits after leading zeros are stripped, so "l04" and
                // "4" select the same lesson.
                if (deep != null) l.order == deep.groupValues[1].toInt() else hay.contains(t)
            }
        }
    }

    // ── progress persistence ──────────────────────────────────────────
    class Progress(ctx: Context) {
        /**
         * One private file holds the "watched" set, the "lang" key and one "pos:<id>" string per
         * opened lesson.
         */
        private val prefs = ctx.getSharedPreferences("rentaro_academy", Context.MODE_PRIVATE)

        /**
         * Falls back to an empty set when nothing has been stored yet.
         */
        fun watched(): Set<String> = prefs.getStringSet("watched", emptySet()) ?: emptySet()
        /**
         * Writes a new set made from watched() plus id instead of changing the set it reads; apply
         * writes asynchronously.
         */
        fun markWatched(id: String) { prefs.edit().putStringSet("watched", watched() + id).apply() }
        /**
         * A stored language is dropped unless it is still listed in LANGS.
         */
        fun lang(): String = prefs.getString("lang", null)?.takeIf { it in LANGS } ?: ""
        fun saveLang(l: String) { prefs.edit().putString("lang", l).apply() }

        /** (time, duration, savedAt) for any lesson ever opened. */
        fun position(id: String): Triple<Double, Double, Long>? =
            prefs.getString("pos:$id", null)?.split(*charArrayOf())
                ?.runCatching { Triple(get(0).toDouble(), get(1).toDouble(), get(2).toLong()) }?.getOrNull()
                ?.takeIf { it.second > 0 }

        /**
         * Stores the time, duration and current wall-clock millis, joined by "|". position reads
         * this back, and resumeTarget orders lessons by the third part.
         */
        fun savePosition(id: String, t: Double, d: Double) {
            prefs.edit().putString("pos:$id", "$t|$d|${System.currentTimeMillis()}").apply()
        }

        /** Fraction watched, or null once it no longer counts as a resume point (start, finished, or never opened). */
        fun partial(id: String): Double? {
            // A lesson with no readable saved position, or with a duration of zero or less, has no
            // partial progress.
            val p = position(id) ?: return null
            // Excludes watched lessons, positions under RESUME_MIN_S, and positions at or past
            // WATCHED_AT of the duration. The comparisons are negated, so NaN values are excluded
            // too. With a duration of 200, the cutoff is 180: a time of 120 passes, but 3 or 185
            // do not.
            if (id in watched() || !(p.first >= RESUME_MIN_S) || !(p.first < p.second * WATCHED_AT)) return null
            // The result therefore lies between RESUME_MIN_S/duration and WATCHED_AT; 120 of 200
            // gives 0.6.
            return p.first / p.second
        }

        /** "Continue where you left off": the lesson touched most recently, if it is mid-way through. */
        fun resumeTarget(): String? =
            LESSONS.mapNotNull { l -> position(l.id)?.let { l.id to it.third } }
                .filter { partial(it.first) != null }
                .maxByOrNull { it.second }?.first
    }

    /**
     * Seconds a lesson must have played before its position counts as a resume point.
     */
    const val RESUME_MIN_S = 5.0
    /**
     * Fraction of the duration at or beyond which a saved position no longer counts as a resume
     * point.
     */
    const val WATCHED_AT = 0.9

    // ── manifest ──────────────────────────────────────────────────────
    data class Variant(val duration: Double, val video: String, val thumb: String?)

    /**
     * One lesson's manifest record. duration, video and thumb are each optional, and phone is set
     * only when the portrait cut has both a positive duration and a video path.
     */
    data class Entry(
        val id: String,
        val duration: Double?,
        val video: String?,
        val thumb: String?,
        val phone: Variant?,
    )

    /** Per-language cache of loaded manifests; null when loading failed. */
    private val manifests = HashMap<String, Map<String, Entry>?>()

    /**
     * http or https URLs are kept as they are, matched case-insensitively. Anything else is
     * appended to BASE, so "clips/a.mp4" becomes "$BASE/clips/a.mp4".
     */
    fun absolute(p: String): String =
        if (Regex("""^https?://""", RegexOption.IGNORE_CASE).containsMatchIn(p)) p
        else "$BASE/${p.trimStart(*charArrayOf())}"

    /**
     * Accepts only JSON string primitives, trimmed; numbers, objects and blank strings yield null.
     */
    private fun stringField(o: JsonObject, k: String): String? =
        (o[k] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * doubleOrNull parses the primitive's content, so quoted numbers are accepted too. Zero,
     * negative and infinite values yield null, which makes a zero duration count as missing.
     */
    private fun doubleField(o: JsonObject, k: String): Double? =
        (o[k] as? JsonPrimitive)?.doubleOrNull?.takeIf { it.isFinite() && it > 0 }

    /** Crash-safe: a malformed manifest yields an empty map. */
    fun parseManifest(text: String): Map<String, Entry> {
        // Parse failures return an empty map instead of throwing.
        val root = runCatching { Net.json.parseToJsonElement(text) }.getOrNull() ?: return emptyMap()
        // The root may be a bare array of lessons or an object whose "lessons" field is that
        // array; anything else gives an empty map.
        val lessons = when (root) {
            is JsonArray -> root
            is JsonObject -> root["lessons"] as? JsonArray ?: return emptyMap()
            else -> return emptyMap()
        }
        // Keyed by the uppercased id, which is also what media looks up with Lesson.id.
        val map = mutableMapOf<String, Entry>()
        for (el in lessons) {
            // Elements that are not objects are skipped.
            val o = el as? JsonObject ?: continue
            // Elements without a usable id string are skipped.
            val id = stringField(o, "")?.uppercase() ?: continue
            // The portrait variant is dropped entirely if its duration or video is missing; its
            // thumb is optional.
            val phone = (o["phone"] as? JsonObject)?.let {
                val d = doubleField(it, "duration") ?: return@let null
                val v = stringField(it, "video") ?: return@let null
                Variant(d, v, stringField(it, "thumb"))
            }
            // If an id appears twice, the later element replaces the earlier one.
            map[id] = Entry(id, doubleField(o, "duration"), stringField(o, "video"), stringField(o, "thumb"), phone)
        }
        // Ids are the keys, and every entry is stored whether or not it has a duration.
        return map
    }

    /**
     * Runs on the IO dispatcher and returns the cached result for this language, loading it on
     * first use.
     */
    suspend fun manifest(lang: String): Map<String, Entry>? = withContext(Dispatchers.IO) {
        // containsKey, not a null check, is used, so a cached failure (null) is returned too and
        // is not retried while this object lives.
        synchronized(manifests) { if (manifests.containsKey(lang)) return@withContext manifests[lang] }
        val loaded = runCatching {
            // FORCE_NETWORK bypasses the HTTP cache, so the in-memory map is the only cache for
            // manifests.
            val req = Request.Builder()
                .url("$BASE/manifest.$lang.json")
                .cacheControl(CacheControl.FORCE_NETWORK)
                .build()
            // A response that is not successful gives null, and use closes the response.
            // Exceptions from the call or the parse are caught by runCatching and also give null.
            Net.http.newCall(req).execute().use { r -> if (r.isSuccessful) parseManifest(r.body.string()) else null }
        }.getOrNull()
        // Stores the result, null included, so later calls take the cached path above.
        synchronized(manifests) { manifests[lang] = loaded }
        loaded
    }

    /**
     * Resolved playable state for a lesson. The poster falls back to the fallback language's manifest entry;
     * [phone] prefers the portrait cut when the manifest has one.
     */
    data class Media(val status: Status, val duration: Double?, val video: String?, val thumb: String?, val portrait: Boolean)
    /**
     * LOADING: this language's manifest is not yet in the map. READY: a duration is known. SOON:
     * the manifest is in the map but gives this lesson no duration.
     */
    enum class Status { LOADING, READY, SOON }

    /**
     * Works only from the manifest map it is given, usually a snapshot of what manifest has
     * loaded; it performs no I/O itself.
     */
    fun media(l: Lesson, lang: String, manifests: Map<String, Map<String, Entry>?>, phone: Boolean = true): Media {
        // A language whose load failed maps to null but still counts as ready, so its lessons
        // resolve to SOON rather than LOADING.
        val manifestReady = manifests.containsKey(lang)
        val manifest = manifests[lang]?.get(l.id)
        // When the chosen language has no entry for this lesson, the fallback language's entry is
        // consulted, but only to choose a poster.
        val anyManifest = manifest ?: if (lang != "") manifests[""]?.get(l.id) else null

        // Poster order: this language's manifest thumb, else the conventional thumb path for this
        // language; then the fallback entry's thumb, else the fallback language's thumb path;
        // otherwise no poster.
        val poster = when {
            manifest != null -> manifest.thumb?.let { absolute(it) } ?: l.thumb(lang)
            anyManifest != null -> anyManifest.thumb?.let { absolute(it) } ?: l.thumb("")
            else -> null
        }

        // While loading, a poster can still be shown if the fallback manifest is already present.
        if (!manifestReady) return Media(Status.LOADING, null, null, poster, false)

        // The portrait cut comes only from this language's entry, never from the fallback.
        val v = manifest?.phone
        if (phone && v != null) {
            // Its own thumb wins; otherwise the poster chosen above is used.
            return Media(Status.READY, v.duration, absolute(v.video), v.thumb?.let { absolute(it) } ?: poster, true)
        }
        // A landscape entry is playable only with a positive duration; its video falls back to the
        // lesson's conventional path.
        if (manifest?.duration != null) {
            return Media(Status.READY, manifest.duration, manifest.video?.let { absolute(it) } ?: l.video(lang), poster, false)
        }
        // A ready manifest that lacks this lesson, or lacks its duration, gives SOON with the
        // poster only.
        return Media(Status.SOON, null, null, poster, false)
    }
}
