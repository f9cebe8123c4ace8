package com.rentaro.core.sfx

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

/**
 * Viral sound-design engine: picks empty-space and intensity moments in a
 * transcript where viral sound effects can be placed, and splits censored spans
 * into repeating beeps. Shelves, phrase lists and tuning values are read from the
 * bundled /sfx/viral.json resource.
 */
object ViralSounds {
    data class Row(val id: String, val gain: Double)

    /** One transcribed word as this engine reads it. */
    data class VWord(val id: String, val text: String, val startMs: Long, val endMs: Long, val emph: Double)

    /** One candidate viralMoments found — i, score, role, scheduled at
     *  (absolute ms), durMs (null = the shelf entry's natural length, a number =
     *  gap-fitted length, set by the gasp, hmm and sting branches). */
    data class ViralMoment(val i: Int, val score: Double, val role: String, val at: Long, val durMs: Long? = null)

    /** One censor beep piece — i is the index of the word it is tagged with. */
    data class Beep(val i: Int, val at: Long, val durMs: Long)

    // Gap kept between speech and a gap-fitted effect.
    private const val GAP_MS = 60L

    private val ROOT: JsonObject by lazy {
        // A missing resource throws on first use of any value read from it.
        val txt = ViralSounds::class.java.getResourceAsStream("/sfx/viral.json")!!
            .bufferedReader(Charsets.UTF_8).use { it.readText() }
        Json.parseToJsonElement(txt) as JsonObject
    }

    private fun rowsOf(a: JsonArray): List<Row> = a.map {
        val arr = it.jsonArray
        Row(arr[0].jsonPrimitive.content, arr[1].jsonPrimitive.double)
    }

    val SHELF: Map<String, List<Row>> by lazy {
        (ROOT["shelf"] as JsonObject).mapValues { (_, v) -> rowsOf(v.jsonArray) }
    }
    val BOOM_LAYER: Row by lazy { rowsOf(JsonArray(listOf(ROOT["boomLayer"]!!)))[0] }
    val CENSOR_BEEP: String by lazy { ROOT["censorBeep"]!!.jsonPrimitive.content }
    val CENSOR_PIECE_MS: Long by lazy { ROOT["censorPieceMs"]!!.jsonPrimitive.long }
    val CENSOR_GAIN: Double by lazy { ROOT["censorGain"]!!.jsonPrimitive.double }

    private fun phrasesOf(key: String): List<List<String>> =
        ROOT[key]!!.jsonArray.map { e ->
            e.jsonPrimitive.content.split(Regex("[\\s\\u00A0\\u1680\\u2000-\\u200A\\u2028\\u2029\\u202F\\u205F\\u3000\\uFEFF]+"))
                .map { SoundCues.normToken(it).t }
        }

    private val WRONG: List<List<String>> by lazy { phrasesOf("wrong") }
    private val SHOCK: List<List<String>> by lazy { phrasesOf("shock") }

    private val NEGATION: Set<String> by lazy {
        ROOT["negation"]!!.jsonArray.map { SoundCues.normToken(it.jsonPrimitive.content).t }.toHashSet()
    }

    private fun matchAt(toks: List<String>, i: Int, list: List<List<String>>): Int {
        for (p in list) {
            // An empty phrase would match at every index.
            if (p.isEmpty()) continue
            // getOrNull makes a phrase running past the last token fail instead of throwing; the
            // first matching phrase in list order wins, not the longest.
            if (p.indices.all { toks.getOrNull(i + it) == p[it] }) return p.size
        }
        return 0
    }

    /** True when the [aMs, bMs] window is free of speech: only empty space is
     *  safe to fill. */
    private fun inPause(words: List<VWord>, aMs: Long, bMs: Long): Boolean {
        if (words.isEmpty()) return true
        // Words may intrude up to 30 ms into either edge of the window, so a word ending at aMs +
        // 30 still leaves it free.
        return words.none { it.startMs < bMs - 30L && it.endMs > aMs + 30L }
    }

    /** Rank empty-space/intensity candidates. Roles:
     *  viral_wrong (wrong phrase, skipped next to a negation),
     *  viral_gasp (shock phrase, fired into a pause within two seconds of it),
     *  viral_hmm (question, fired into the pause before it), viral_stop (stop cue),
     *  viral_boom (punch cue of weight 1 or more), viral_sting (line end followed
     *  by a pause of at least 700 ms). */
    fun viralMoments(
        words: List<VWord>,
        cues: List<SoundCues.CueHit?>,
        lineEnds: Set<Int>,
        durationMs: Long,
    ): List<ViralMoment> {
        val toks = words.map { SoundCues.normToken(it.text).t }
        val out = ArrayList<ViralMoment>()
        val gaspHitMs = SfxLibrary.hitMs("crowd_gasp").toLong()
        val gaspMax = SfxLibrary.entry("crowd_gasp")!!.maxMs.toLong()
        val hmmHitMs = SfxLibrary.hitMs("hmm_thinking").toLong()
        val hmmMax = SfxLibrary.entry("hmm_thinking")!!.maxMs.toLong()

        for (i in words.indices) {
            val prevTok = toks.getOrNull(i - 1) ?: ""
            val nextTok = toks.getOrNull(i + 1) ?: ""
            // Negation is checked only beside the match's first word.
            val neg = NEGATION.contains(prevTok) || NEGATION.contains(nextTok)
            if (matchAt(toks, i, WRONG) > 0 && !neg) {
                out += ViralMoment(i, 2.4 + words[i].emph * 0.3, "viral_wrong", words[i].startMs)
            }
            val shock = matchAt(toks, i, SHOCK)
            if (shock > 0) {
                var j = i + shock - 1
                // Starting at the phrase's last word, each following gap is tried until a word
                // ends 2000 ms or more after the phrase began; only the first gap that fits gets a
                // gasp.
                while (j < words.size && words[j].endMs - words[i].startMs < 2000) {
                    val winA = words[j].endMs + GAP_MS
                    val winB = nextStart(words, durationMs, j) - GAP_MS
                    // A word ending at 1000 and the next starting at 1700 give a 1060..1640 window
                    // of 580 ms, which passes the 450 ms floor.
                    val len = minOf(gaspMax, winB - winA)
                    if (len >= 450 && inPause(words, winA, winA + len)) {
                        out += ViralMoment(j, 2.3, "viral_gasp", winA + gaspHitMs, len)
                        break
                    }
                    j++
                }
            }
        }

        for (i in words.indices) {
            // cues is indexed in step with words, so it must be at least as long.
            val h = cues[i] ?: continue
            if (h.cls == "question" && i > 0) {
                // The hmm sits in the silence before the question word with 80 ms kept on each
                // side, tagged with the previous word, hence i > 0.
                val winA = words[i - 1].endMs + 80
                val winB = words[i].startMs - 80
                val len = minOf(hmmMax, winB - winA)
                if (len >= 380 && inPause(words, winA, winA + len)) {
                    out += ViralMoment(i - 1, 2.2, "viral_hmm", winA + hmmHitMs, len)
                }
            }
            if (h.cls == "stop") out += ViralMoment(i, h.weight + 1.0, "viral_stop", words[i].startMs)
            if (h.cls == "punch" && h.weight >= 1.0) {
                // A punch may target another word, and that index must lie within words.
                val tidx = h.target ?: i
                out += ViralMoment(
                    tidx,
                    h.weight + 0.8 + words[tidx].emph * 0.3,
                    "viral_boom",
                    words[tidx].startMs,
                )
            }
        }

        for (li in lineEnds) {
            val w = words.getOrNull(li) ?: continue
            val gap = nextStart(words, durationMs, li) - w.endMs
            if (gap < 700) continue
            var started = li
            // Walks back to the word after the previous line end, or to 0, so seg is the whole
            // line.
            while (started > 0 && !lineEnds.contains(started - 1)) started--
            val seg = words.subList(started, li + 1)
            val lastCh = w.text.trim().lastOrNull()
            val exclaim = lastCh == '!' || lastCh == '?' || lastCh == '\u0964'
            val score = 1.5 +
                (if (seg.any { it.emph > 0.0 }) 0.6 else 0.0) +
                (if (exclaim) 0.2 else 0.0) +
                (if (seg.size <= 6) 0.3 else 0.0) +
                (
                    if (cues.subList(started, li + 1).any {
                            it != null && (it.cls == "punch" || it.cls == "money" || it.cls == "stop")
                        }
                    ) {
                        0.4
                    } else {
                        0.0
                    }
                    ) +
                minOf(0.5, (gap - 700) / 1000.0 * 0.5) -
                (if (li == words.size - 1) 0.3 else 0.0)
            out += ViralMoment(
                li,
                score,
                "viral_sting",
                w.endMs + 200,
                nextStart(words, durationMs, li) - GAP_MS - (w.endMs + 50),
            )
        }
        // Moments are unsorted, and one word can carry several roles.
        return out
    }

    private fun nextStart(words: List<VWord>, durationMs: Long, i: Int): Long =
        if (i + 1 < words.size) words[i + 1].startMs else durationMs

    /** Repeating beeps across each censored [start, end] span. Pieces are clipped
     *  to the span and tagged with the word covering them (or the last word
     *  before, or the first word). */
    fun censorBeeps(words: List<VWord>, bleeps: List<Pair<Long, Long>>): List<Beep> {
        val out = ArrayList<Beep>()
        val hitMs = SfxLibrary.hitMs(CENSOR_BEEP).toLong()
        val maxMs = SfxLibrary.entry(CENSOR_BEEP)!!.maxMs.toLong()
        for ((ba, bb) in bleeps) {
            // Empty or reversed spans produce no beeps.
            if (bb <= ba) continue
            var t = ba
            // A piece starts every CENSOR_PIECE_MS while more than 30 ms of span remain; with 200
            // ms pieces, span 1000..1500 gives pieces at 1000, 1200 and 1400, lasting at most 500,
            // 300 and 100 ms.
            while (t < bb - 30L) {
                var idx =
                    words.indexOfFirst { it.startMs <= t + 1L && it.endMs > t }
                if (idx < 0) idx = words.indexOfFirst { it.startMs > t }.let { if (it < 0) words.lastIndex else maxOf(0, it - 1) }
                out += Beep(maxOf(0, idx), t + hitMs, minOf(maxMs, bb - t))
                t += CENSOR_PIECE_MS
            }
        }
        return out
    }

    /** True while [ms] sits inside a bleep span, with 50 ms of slack on each side. */
    fun inBleep(bleeps: List<Pair<Long, Long>>, ms: Long): Boolean =
        bleeps.any { (a, b) -> ms >= a - 50L && ms <= b + 50L }
}
