package com.rentaro.core.srt

import com.rentaro.core.model.CaptionLine
import com.rentaro.core.model.CaptionStyle
import com.rentaro.core.model.Project
import com.rentaro.core.model.SfxInstance
import com.rentaro.core.model.TWord
import com.rentaro.core.model.Timeline
import com.rentaro.core.model.Transcript

/** Subtitle import: parse cues, fit them to the video, and turn them into words and caption lines. */
object SubtitleImport {
    private val TIMING_LINE = Regex("")
    private val ENTITIES = mapOf(
        "" to "&", "" to "<", "" to ">", "quot" to "\"", "apos" to "'", "" to " ",
    )
    private val EDGE_PUNCT = Regex("")

    // Per-word floor in a cue; dropped when the cue is too short to give every word this much.
    private const val MIN_WORD_MS = 80L
    private const val TIME = ""
    private const val WS = ""

    data class Cue(val startMs: Long, val endMs: Long, val text: String)

    data class Imported(
        val words: List<TWord>,
        val lines: List<CaptionLine>,
        val cueOf: List<Int>,
        val cues: List<Cue>,
        val transcript: String,
    )

    /** Drop cues starting at or after the video's end and clip the rest to it. */
    fun cuesWithinVideo(cues: List<Cue>, durationMs: Long): List<Cue> {
        if (durationMs <= 0) return cues
        return cues.filter { it.startMs < durationMs }
            .map { if (it.endMs > durationMs) it.copy(endMs = durationMs) else it }
    }

    /** A token as shown on screen: the [EDGE_PUNCT] matches removed. */
    fun displayToken(token: String): String = token.replace(EDGE_PUNCT, "")

    /** Strip formatting from one cue line and decode its character entities.
     *  Numeric entities (`#NNNN` / `#xHHHH`) decode up to 0x10FFFF; unknown names
     *  and out-of-range codes leave the raw text intact. */
    fun cleanCueLine(line: String): String {
        var s = line.replace(Regex(""), "")
        s = s.replace(Regex(""), "")
        s = s.replace(Regex(""), "")
        s = s.replace(Regex("")) { m ->
            val body = m.groupValues[1]
            when {
                body.startsWith("#") -> {
                    val hex = body.length > 1 && (body[1] == 'x' || body[1] == 'X')
                    val digits = if (hex) body.substring(2) else body.substring(1)
                    val code = if (hex) digits.toIntOrNull(16) else digits.toIntOrNull()
                    if (code == null || code < 0 || code > 0x10FFFF) m.value else String(Character.toChars(code))
                }
                else -> ENTITIES[body.lowercase()] ?: m.value
            }
        }
        s = s.replace(Regex(""), "")
        return s.replace(Regex(""), " ").trim()
    }

    /** Parse subtitle text into plain display cues, sorted by start, with empty
     *  or overlapping spans repaired.
     *
     *  A cue's text may wrap over several lines. A line matching the index
     *  pattern is taken as the next cue's number only when a timing line
     *  follows it; otherwise it is kept as text. */
    fun parseSubtitles(input: String): List<Cue> {
        val lines = input.removePrefix("")
            .replace(Regex("""\r\n?"""), "\n")
            .split('\n')
        val cues = mutableListOf<MutableCue>()
        var i = 0
        while (i < lines.size) {
            val m = TIMING_LINE.find(lines[i])
            if (m == null) { i++; continue }
            val g = m.groupValues
            fun t(h: String, mn: String, s: String, ms: String): Long =
                (h.ifEmpty { "0" }.toLong() * 3600 + mn.toLong() * 60 + s.toLong()) * 1000 +
                    if (ms.isNotEmpty()) Math.round("0.$ms".toDouble() * 1000) else 0L
            val start = t(g[1], g[2], g[3], g[4])
            val end = t(g[5], g[6], g[7], g[8])
            val body = mutableListOf<String>()
            i++
            while (i < lines.size && lines[i].isNotBlank()) {
                val line = lines[i]
                if (TIMING_LINE.containsMatchIn(line)) { i--; break } // the outer loop reads this timing line next
                if (!line.matches(Regex(""))) {
                    body.add(cleanCueLine(line))
                } else {
                    val atNewCue = i + 1 < lines.size && TIMING_LINE.containsMatchIn(lines[i + 1])
                    if (!atNewCue) body.add(cleanCueLine(line))
                    else { i--; break } // stop here; the outer loop reads this as the next cue index
                }
                i++
            }
            i++
            val text = body.filter { it.isNotEmpty() }.joinToString(" ").replace(Regex(""), " ").trim()
            if (text.isNotEmpty()) cues.add(MutableCue(start, end, text))
        }
        cues.sortBy { it.startMs }
        for (j in cues.indices) {
            val c = cues[j]
            if (c.endMs <= c.startMs) c.endMs = c.startMs + maxOf(500, c.text.split(' ').size * 300L)
            cues.getOrNull(j + 1)?.let { next ->
                if (c.endMs > next.startMs) c.endMs = maxOf(c.startMs + 1, next.startMs)
            }
        }
        return cues.map { Cue(it.startMs, it.endMs, it.text) }
    }

    /** Spread a cue's words over its own [startMs,endMs) by weight, giving each
     *  at least MIN_WORD_MS when the cue is long enough. */
    fun spreadInCue(weights: List<Int>, startMs: Long, endMs: Long): List<Pair<Long, Long>> {
        val n = weights.size
        if (n == 0) return emptyList()
        val span = maxOf(n.toLong(), endMs - startMs)
        val floor = if (span >= n * MIN_WORD_MS) MIN_WORD_MS else 0L
        val distributable = (span - n * floor).toDouble()
        val total = weights.sum().takeIf { it > 0 } ?: n
        val out = ArrayList<Pair<Long, Long>>(n)
        var acc = 0.0
        for (i in 0 until n) {
            val s = startMs + Math.round(acc)
            acc += floor + (if (weights[i] == 0) 1 else weights[i]).toDouble() / total * distributable
            val e = if (i == n - 1) startMs + span else startMs + Math.round(acc)
            out.add(s to maxOf(s + 1, e))
        }
        return out
    }

    /** Build words + one caption line per cue. */
    fun cuesToWords(cuesIn: List<Cue>): Imported {
        val words = mutableListOf<TWord>()
        val lines = mutableListOf<CaptionLine>()
        val cueOf = mutableListOf<Int>()
        val cues = mutableListOf<Cue>()
        for (cue in cuesIn) {
            val toks = cue.text.split(Regex("")).map(::displayToken).filter { it.isNotEmpty() }
            if (toks.isEmpty()) continue
            val ci = cues.size
            cues.add(cue)
            val weights = toks.map { maxOf(2, it.codePointCount(0, it.length)) }
            val spans = spreadInCue(weights, cue.startMs, cue.endMs)
            val lineIds = mutableListOf<String>()
            toks.forEachIndexed { i, text ->
                val id = (words.size + 1).toString()
                words.add(TWord(id, text, spans[i].first, spans[i].second))
                lineIds.add(id)
                cueOf.add(ci)
            }
            lines.add(CaptionLine(lineIds))
        }
        return Imported(words, lines, cueOf, cues, cues.joinToString(" ") { it.text })
    }

    /** Parse subtitle text, keep the cues inside the video, and build words from them. */
    fun read(text: String, durationMs: Long): Imported =
        cuesToWords(cuesWithinVideo(parseSubtitles(text), durationMs))

    /** Number of cues in the text that carry at least one word. */
    fun captionCount(text: String): Int = cuesToWords(parseSubtitles(text)).cues.size

    /** Replace the live captions wholesale. */
    fun replaceCaptions(
        p: Project,
        words: List<TWord>,
        lines: List<CaptionLine>,
    ): Project {
        val base = dropOldCaptionState(p)
        return base.copy(
            transcript = Transcript(words, null),
            captions = lines,
        )
    }

    /** Forget the old captions' per-line and per-word style edits and the SFX
     *  tied to words: they are keyed by ids that this import renumbers, so they
     *  would migrate onto unrelated new words. */
    fun dropOldCaptionState(p: Project): Project {
        val style = p.style
        val liveSfx = p.timeline.sfx.filter { it.wordId == null }
        if (style.lines.isEmpty() && style.words.isEmpty() &&
            liveSfx.size == p.timeline.sfx.size
        ) return p
        return p.copy(
            style = style.copy(lines = emptyMap(), words = emptyMap()),
            timeline = p.timeline.copy(sfx = liveSfx),
        )
    }

    // ---- Wording shown around the import ----
    const val FAILED = "We couldn\u2019t import that file. Try again."
    const val NONE_INSIDE = "None of the captions in that file fall inside this video."

    fun confirmText(have: Int, cues: Int, fileName: String): String =
        "Replace your $have captions with the $cues" +
            "" + fileName + "? You can undo this."

    fun timingNote(cues: Int): String = "Timing $cues captions to your audio\u2026"

    fun doneNote(cues: Int, aligned: Int, attempted: Boolean, fileName: String): String {
        if (!attempted) {
            return "Imported $cues captions from $fileName, with the file\u2019s timing."
        }
        val lead = if (aligned == cues) "All of them are" else "$aligned of them are"
        val tail = if (aligned < cues) "; the rest keep the file\u2019s timing (marked, use Re-align)" else ""
        return "Imported $cues captions from $fileName. $lead timed to your audio$tail."
    }
}
