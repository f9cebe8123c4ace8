/*
 * Turns loosely typed JSON from the clip service into ClipJob and ClipItem values, and builds
 * display strings from them. list calls job for each entry, and job calls clip for each clip, so
 * the same lenient field readers apply at every level. A missing or mistyped field becomes a
 * default or null, and only a job without a string id is discarded. The remaining functions format
 * file names, dates and a one-line job summary.
 */
package com.rentaro.core.clips

import java.text.Normalizer
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull

/** Decoders and formatting helpers for clip jobs. Fields are read leniently: a malformed
 *  field is dropped rather than failing the whole payload. */
object ClipJobs {

    /** Progress stages in pipeline order, each with its display label. */
    val STAGES: List<Pair<String, String>> = listOf(
        "queued" to "Waiting for a free machine",
        "download" to "Reading your video",
        "transcribe" to "Writing down every word",
        "curate" to "Finding the moments",
        "cut" to "Cutting the clips",
        "style" to "Captions and framing",
        "render" to "Finishing each clip",
        "upload" to "Saving your clips",
        "done" to "Ready",
    )

    /**
     * Only string primitives count, so a numeric id such as 5 reads as null.
     */
    private fun JsonObject.s(k: String): String? = (this[k] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull
    /**
     * Only unquoted primitives count, so "12.5" given as a string reads as null.
     */
    private fun JsonObject.d(k: String): Double? = (this[k] as? JsonPrimitive)?.takeIf { !it.isString }?.doubleOrNull

    /**
     * Returns null for a null object or one without a string id, which is how list drops such
     * entries.
     */
    fun job(o: JsonObject?): ClipJob? {
        if (o == null) return null
        val id = o.s("id") ?: return null
        val prog = o["progress"] as? JsonObject
        // pct is clamped to [0, 1], so 1.4 becomes 1.0. Clips are sorted by rank, and a negative
        // ahead count becomes null.
        return ClipJob(
            id = id,
            status = o.s("status") ?: "queued",
            name = o.s("name") ?: "Your video",
            sourceSeconds = o.d("sourceSeconds") ?: 0.0,
            chargedSeconds = o.d("chargedSeconds") ?: 0.0,
            options = ClipOptions.fromJson(o["options"] as? JsonObject),
            stage = prog?.s("stage") ?: "queued",
            pct = (prog?.d("pct") ?: 0.0).coerceIn(0.0, 1.0),
            note = prog?.s("note"),
            clips = (o["clips"] as? JsonArray)
                ?.mapIndexedNotNull { i, e -> clip(e as? JsonObject, i) }
                ?.sortedBy { it.rank }
                ?: emptyList(),
            error = o.s("error"),
            createdAt = o.s("createdAt").orEmpty(),
            finishedAt = o.s("finishedAt"),
            byLink = (o["byLink"] as? JsonPrimitive)?.booleanOrNull == true,
            ahead = o.d("ahead")?.toInt()?.takeIf { it >= 0 },
        )
    }

    /**
     * index only supplies the fallback id, so index 0 gives "c1". A missing rank becomes 99, which
     * sorts after ranked clips. base and download fall back to the video URL. hookOptions keeps at
     * most 6 non-blank strings, each cut to 60 characters.
     */
    fun clip(o: JsonObject?, index: Int = 0): ClipItem? {
        if (o == null) return null
        // A missing urls object is treated as empty, so every URL field reads null.
        val urls = o["urls"] as? JsonObject ?: JsonObject(emptyMap())
        val video = urls.s("video")
        return ClipItem(
            id = o.s("id") ?: "c${index + 1}",
            rank = o.d("rank")?.toInt() ?: 99,
            title = o.s("title") ?: "Clip",
            hook = o.s("hook"),
            caption = o.s("caption"),
            hashtags = (o["hashtags"] as? JsonArray)
                ?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
                ?: emptyList(),
            start = o.d("start") ?: 0.0,
            end = o.d("end") ?: 0.0,
            duration = o.d("duration") ?: 0.0,
            score = o.d("score")?.let { Math.round(it).toInt() },
            scores = o.clipNums("scores"),
            why = o.s("why"),
            width = o.d("width")?.toInt(),
            height = o.d("height")?.toInt(),
            stranger = o.clipNums("stranger"),
            layout = FrameBoxes.sanitize((o["layout"] as? JsonObject)?.get("panes")),
            edit = (o["edit"] as? JsonObject) ?: JsonObject(emptyMap()),
            graphics = o["graphics"] as? JsonArray,
            language = o.s("language"),
            urls = ClipItem.Urls(
                video = video,
                base = urls.s("base") ?: video,
                poster = urls.s("poster"),
                download = urls.s("download") ?: video,
                source = urls.s("source"),
            ),
            relayout = (o["relayout"] as? JsonPrimitive)?.booleanOrNull == true,
            rendering = (o["rendering"] as? JsonPrimitive)?.booleanOrNull == true,
            hookOptions = (o["hookOptions"] as? JsonArray)
                ?.mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.contentOrNull
                    ?.takeIf { t -> t.isNotBlank() }?.take(60) }
                ?.take(6)
                ?: emptyList(),
            hookStyle = o.s("hookStyle")?.takeIf { HookStyles.isStyle(it) },
        )
    }

    /**
     * Keeps only numeric entries, so {"a":1,"b":"x"} gives {a=1.0}.
     */
    private fun JsonObject.clipNums(key: String): Map<String, Double> =
        (this[key] as? JsonObject)?.entries
            ?.mapNotNull { (k, v) -> (v as? JsonPrimitive)?.takeIf { !it.isString }?.doubleOrNull?.let { k to it } }
            ?.toMap()
            ?: emptyMap()

    /** Parses the job list and the remaining balance in seconds. */
    fun list(o: JsonObject?): Pair<List<ClipJob>, Double?> {
        // Entries that are not objects or lack an id are skipped.
        val jobs = (o?.get("jobs") as? JsonArray)?.mapNotNull { job(it as? JsonObject) } ?: emptyList()
        // Unlike d, this reads content through doubleOrNull, so a quoted "30" still parses as
        // 30.0.
        val seconds = ((o?.get("balance") as? JsonObject)?.get("seconds") as? JsonPrimitive)?.doubleOrNull
        return jobs to seconds
    }

    /** Readable file name from the title: symbols stripped, whitespace collapsed,
     *  at most 60 characters, followed by the clip id. */
    fun fileName(title: String, id: String): String {
        // NFKD splits accented letters into a base letter plus a combining mark, and the filter
        // then removes the mark, so "Café!" becomes "Cafe".
        val normalized = Normalizer.normalize(title, Normalizer.Form.NFKD)
            .replace(Regex("[^\\p{L}\\p{N} ]+"), "")
            .replace(Regex("\\s+"), " ").trim().take(60)
        // A title with nothing left falls back to "Clip", giving for example "Clip c1.mp4".
        return "${normalized.ifEmpty { "Clip" }} $id.mp4"
    }

    /** Local date and time such as "8 Jul, 3:05 pm"; empty if the timestamp can't be parsed. */
    fun dateLabel(iso: String): String = try {
        // OffsetDateTime.parse needs an explicit offset, so a timestamp without one throws and
        // yields "".
        val d = OffsetDateTime.parse(iso).atZoneSameInstant(ZoneId.systemDefault())
        DateTimeFormatter.ofPattern("d MMM, h:mm a", Locale.forLanguageTag("en-IN")).format(d)
    } catch (_: Throwable) { "" }

    /** Summary line for a job: date, length looked in, and clip count once done. */
    fun jobLine(j: ClipJob): String {
        val n = j.clips.size
        // A positive chargedSeconds wins over sourceSeconds. When the length is unknown, the
        // wording depends on whether the job is still active.
        val length = when {
            j.lengthUnknown -> if (j.active) "reading the link" else "by link"
            else -> "${ClipTime.minutesLabel(if (j.chargedSeconds > 0) j.chargedSeconds
                else j.sourceSeconds)} looked in"
        }
        // The clip count appears only for status "done". It is plural except for exactly one, so 0
        // gives "0 clips".
        return "${dateLabel(j.createdAt)} · $length" +
            if (j.status == "done") " · $n clip${if (n == 1) "" else "s"}" else ""
    }
}
