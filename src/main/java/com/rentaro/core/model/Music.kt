package com.rentaro.core.model

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlin.math.min

/**
 * The music beside the voice: the library beds, which one a project plays, the AI edit's
 * cues and score, and the bed's gain curve over the output (fades, ducking under speech, cues).
 * Times here are output seconds.
 */
object Music {

    /** A library track; its audio is `music/<id>.m4a` on the asset origin. */
    class Bed(val id: String, val name: String, val label: String, val mood: String)

    /** A cue of the AI edit's music plan: from [at] to [until] (the end when null). [cue] is
     *  "stop" (silent), "duck" (low) or "lift" (up, not ducked under speech). */
    class Cue(val at: Double, val cue: String, val until: Double?)

    /** A scored track: [src] is read from [from] s on when the output reaches [start] s. */
    class Score(val src: String, val from: Double, val start: Double)

    val BEDS = listOf(
        Bed("bright_shoes", "Bright Shoes", "Bright Shoes · upbeat", "bright"),
        Bed("slow_tide", "Slow Tide", "Slow Tide · calm", "calm"),
        Bed("night_drive", "Night Drive", "Night Drive · driving", "driving"),
        Bed("warm_porch", "Warm Porch", "Warm Porch · acoustic", "warm"),
    )

    fun bed(id: String): Bed? = BEDS.firstOrNull { it.id == id }

    fun findBed(id: String): Bed? = bed(id)

    /** The bed a look plays when the engine named none; the same look always gets the same bed. */
    fun pickAutoBed(look: String): Bed? = BEDS[Math.floorMod(look.hashCode(), BEDS.size)]

    /** What "auto" plays: only AI-edit looks carry music, the engine's bed first. */
    fun autoBed(p: Project): Bed? {
        val look = aiEditLookOf(p.style.templateId) ?: return null
        return p.aiEdit.bed?.let { bed(it) } ?: pickAutoBed(look)
    }

    /** The bed the project plays: none for "off", [autoBed] for "auto", else the picked bed. */
    fun chosenBed(p: Project): Bed? = when (val c = p.timeline.musicChoice) {
        "off" -> null
        "auto" -> autoBed(p)
        else -> bed(c)
    }

    private val json = Json { ignoreUnknownKeys = true }

    private fun JsonObject.num(k: String): Double? = (this[k] as? JsonPrimitive)?.takeIf { !it.isString }?.doubleOrNull
    private fun JsonObject.str(k: String): String? = (this[k] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

    /** The plan's cues ({at, cue, until}) in time order; malformed entries are dropped. */
    fun cuesOf(cues: String?): List<Cue> {
        val arr = runCatching { cues?.let { json.parseToJsonElement(it) as? JsonArray } }.getOrNull() ?: return emptyList()
        return arr.mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            val at = o.num("at")?.takeIf { it.isFinite() && it >= 0 } ?: return@mapNotNull null
            Cue(at, o.str("cue") ?: return@mapNotNull null, o.num("until")?.takeIf { it > at })
        }.sortedBy { it.at }
    }

    /** The plan's track ({src or url, from, start}); null without a source. */
    fun scoreOf(score: String?): Score? {
        val o = runCatching { score?.let { json.parseToJsonElement(it) as? JsonObject } }.getOrNull() ?: return null
        val src = (o.str("src") ?: o.str("url"))?.takeIf { it.isNotBlank() } ?: return null
        return Score(src, maxOf(0.0, o.num("from") ?: 0.0), maxOf(0.0, o.num("start") ?: 0.0))
    }

    /** A library bed under an AI-edit look of at least 6 s, with its closing card kept, loops
     *  from 2 s into the song; a score never loops. */
    fun loops(aiEditLook: Boolean, closing: Boolean?, durSec: Double, score: Score?): Boolean =
        score == null && aiEditLook && closing != false && durSec >= 6.0

    /** Speech spans for the bed: pauses under [JOIN_SEC] are bridged so the music doesn't pump
     *  between sentences. Spans come sorted. */
    fun speechSpans(spans: List<Pair<Double, Double>>): List<Pair<Double, Double>> {
        val out = ArrayList<Pair<Double, Double>>()
        for (s in spans) {
            val last = out.lastOrNull()
            if (last != null && s.first - last.second < JOIN_SEC) out[out.size - 1] = last.first to maxOf(last.second, s.second)
            else out += s
        }
        return out
    }

    private const val JOIN_SEC = 1.0
    private const val DUCK = 0.5
    private const val ATTACK_SEC = 0.25
    private const val RELEASE_SEC = 0.6
    private const val FADE_IN_SEC = 1.0
    private const val FADE_OUT_SEC = 1.5
    private const val CUE_RAMP_SEC = 0.15

    /**
     * The bed's gain at output second [t]: [gain], faded in at the start (a loop is already
     * playing, so it fades in faster) and out over the last 1.5 s, halved under speech, and shaped
     * by the cue covering [t].
     */
    fun gainAt(
        gain: Float, speech: List<Pair<Double, Double>>, t: Double, durSec: Double,
        cues: List<Cue>, loop: Boolean, score: Score?,
    ): Double {
        var g = gain.toDouble()
        val fadeIn = if (loop) 0.3 else FADE_IN_SEC
        val start = score?.let { maxOf(0.0, it.start - it.from) } ?: 0.0
        if (t < start) return 0.0
        g *= min(1.0, (t - start) / fadeIn)
        g *= ((durSec - t) / FADE_OUT_SEC).coerceIn(0.0, 1.0)
        val cue = cues.lastOrNull { t >= it.at && t < (it.until ?: durSec) }
        val edge = cue?.let { min((t - it.at) / CUE_RAMP_SEC, 1.0) } ?: 1.0
        when (cue?.cue) {
            "stop" -> return g * (1 - edge)
            "duck" -> return g * (1 - edge * (1 - 0.3))
            "lift" -> return g * (1 + 0.4 * edge)
        }
        return g * (1 - (1 - DUCK) * duckDepth(speech, t))
    }

    /** 0..1: 1 inside a speech span, ramping up over [ATTACK_SEC] before it and down over
     *  [RELEASE_SEC] after it. */
    private fun duckDepth(spans: List<Pair<Double, Double>>, t: Double): Double {
        var d = 0.0
        for (s in spans) {
            if (s.first - ATTACK_SEC > t) break
            d = maxOf(d, when {
                t < s.first -> 1 - (s.first - t) / ATTACK_SEC
                t <= s.second -> 1.0
                else -> 1 - (t - s.second) / RELEASE_SEC
            }.coerceIn(0.0, 1.0))
        }
        return d
    }
}
