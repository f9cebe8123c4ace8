package com.rentaro.core.srt

import com.rentaro.core.model.CaptionLine
import com.rentaro.core.model.ResolvedLine
import com.rentaro.core.model.TWord
import com.rentaro.core.model.Transcript
import kotlin.math.max

/**
 * SRT import and export. Imported cues become synthesized words spread across
 * each cue, weighted by word length.
 */
object Srt {

    /** Serialize resolved lines to SRT, one cue per line. */
    fun write(lines: List<ResolvedLine>): String = buildString {
        lines.forEachIndexed { i, ln ->
            append(i + 1).append('\n')
            append(stamp(ln.startMs)).append(" --> ").append(stamp(max(ln.endMs, ln.startMs + 1)))
                .append('\n')
            append(ln.words.joinToString(" ") { it.text })
            append("\n\n")
        }
    }

    /** A parsed SRT cue. */
    data class Cue(val startMs: Long, val endMs: Long, val text: String)

    /**
     * Parse SRT text into cues sorted by start. Blocks without a timing line,
     * with empty text or with a non-positive length are skipped.
     */
    fun parse(text: String): List<Cue> {
        val norm = text.removePrefix("").replace("\r\n", "\n").replace('\r', '\n')
        val out = mutableListOf<Cue>()
        val regex = Regex("")
        for (block in norm.split(Regex(""))) {
            val lines = block.trim().split(*charArrayOf())
            val ti = lines.indexOfFirst { regex.containsMatchIn(it) }
            if (ti < 0) continue
            val m = regex.find(lines[ti])!!.groupValues
            val s = ms(m[1], m[2], m[3], m[4])
            val e = ms(m[5], m[6], m[7], m[8])
            val body = lines.drop(ti + 1).joinToString(" ")
                .replace(Regex(""), "").replace(Regex(""), "").replace(Regex(""), " ").trim()
            if (body.isEmpty() || e <= s) continue
            out += Cue(s, e, body)
        }
        return out.sortedBy { it.startMs }
    }

    /**
     * Turn cues into a Transcript of synthesized words, spread across each cue
     * weighted by length, plus one CaptionLine per cue with words.
     */
    fun toTranscript(cues: List<Cue>): Pair<Transcript, List<CaptionLine>> {
        val words = mutableListOf<TWord>()
        val lines = mutableListOf<CaptionLine>()
        var wi = 0
        for (cue in cues) {
            val toks = cue.text.split(*charArrayOf()).filter { it.isNotEmpty() }
            if (toks.isEmpty()) continue
            // Length-weighted distribution: each word weighs its length + 1
            val wts = toks.map { it.length + 1.0 }
            val total = wts.sum()
            val ids = mutableListOf<String>()
            var acc = 0.0
            for ((i, tok) in toks.withIndex()) {
                val a = cue.startMs + ((cue.endMs - cue.startMs) * (acc / total)).toLong()
                acc += wts[i]
                val b = cue.startMs + ((cue.endMs - cue.startMs) * (acc / total)).toLong()
                words += TWord(id = "${wi++}", text = tok, startMs = a, endMs = max(b, a + 1))
                ids += "${wi - 1}"
            }
            lines += CaptionLine(ids)
        }
        return Transcript(words) to lines
    }

    private fun ms(h: String, m: String, s: String, frac: String): Long =
        ((((h.removeSuffix(":").toLongOrNull() ?: 0L) * 60 + m.toLong()) * 60 + s.toLong()) * 1000) +
            frac.padEnd(3, '0').take(3).toLong()

    private fun stamp(ms: Long): String =
        "".format(
            ms / 3_600_000, ms / 60_000 % 60, ms / 1_000 % 60, ms % 1000,
        )
}
