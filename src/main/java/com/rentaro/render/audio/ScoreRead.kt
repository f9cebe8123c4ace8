package com.rentaro.render.audio

import android.content.Context
import android.os.SystemClock
import com.rentaro.core.model.Tempo
import org.json.JSONArray
import org.json.JSONObject

/**
 * Scores a picked song: decode → resample → [Tempo.read], giving a
 * reading with tempo, beats, drop and loudness.
 */
object ScoreRead {
    /** Last read's [locate source, decode, resample+read] cost in ms. */
    val lastMs = LongArray(3)

    /**
     * Locate → decode → resample → [Tempo.read]. Null when the
     * source can't be found or won't decode, or the read throws.
     */
    fun read(context: Context, url: String): Tempo.Reading? {
        val t0 = SystemClock.elapsedRealtime()
        val file = SoundFiles.score(context, url) ?: return null
        val t1 = SystemClock.elapsedRealtime()
        val (channels, rate) = Pcm.decodeFloats(file) ?: return null
        // A zero rate or an empty first channel gives null before any resampling.
        if (rate <= 0 || channels.isEmpty() || channels[0].isEmpty()) return null
        val t2 = SystemClock.elapsedRealtime()
        // An exception from resample or read gives null, and the timings are still recorded.
        val reading = runCatching {
            val play = channels.map { Tempo.resample(it, rate) }
            Tempo.read(play, 22050)
        }.getOrNull()
        // An early null return leaves the previous timings in place.
        lastMs[0] = t1 - t0; lastMs[1] = t2 - t1
        lastMs[2] = SystemClock.elapsedRealtime() - t2
        return reading
    }

    /** The reading as JSON: sec, bpm, beats, drop and lufs. */
    fun json(r: Tempo.Reading): JSONObject = JSONObject()
        .put("sec", r.sec).put("bpm", r.bpm)
        .put("beats", JSONArray().apply { r.beats.forEach { put(it.toDouble()) } })
        .put("drop", r.drop).put("lufs", r.lufs)

    /**
     * Attaches `directed.score.reading` in place (best-effort) and
     * returns true when this call did the work. A failed read strips
     * the score block.
     */
    fun readInto(
        context: Context,
        directed: JSONObject,
        onStep: (String) -> Unit = {},
    ): Boolean {
        val score = directed.optJSONObject("score") ?: return false
        val src = score.optString("src")
        // && binds first, so this returns false when src is empty or a non-null reading already
        // exists. A JSON null reading counts as absent.
        if (src.isEmpty() || score.has("reading") && !score.isNull("reading")) return false
        onStep("AI edit: scoring your music…")
        val reading = read(context, src)
        if (reading != null) score.put("reading", json(reading))
        else directed.remove("score")
        // Returns true even when the read failed.
        return true
    }
}
