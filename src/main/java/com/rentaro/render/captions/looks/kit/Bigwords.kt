package com.rentaro.render.captions.looks.kit

import com.rentaro.render.captions.looks.contract.CleanWord

private val STARTS_UPPER = Regex("^\\p{Lu}")
private val ENDS_SENTENCE = Regex("[.!?][\"')\\]]*\\z")  // sentence-ending punctuation, optionally followed by closers
private val ENDS_CLAUSE = Regex("[.!?,;:।][\"')\\]]*\\z")  // a clause end

/**
 * USER marks outrank keyword marks; within each source, mark 2 beats mark 1.
 * Unmarked words have no rank.
 */
private fun markRank(w: CleanWord): BigMarkRank? {
    if (w.userMark == 2) return BigMarkRank("user", 40.0)
    if (w.userMark == 1) return BigMarkRank("user", 30.0)
    if (w.keyMark == 2) return BigMarkRank("keyword", 20.0)
    if (w.keyMark == 1) return BigMarkRank("keyword", 10.0)
    return null
}

/** Auto line score: numbers that count beat numbers that date. */
private fun autoScore(words: List<CleanWord>, i: Int, figureAt: Map<Int, Figure>, hinglish: Boolean): Double {
    val w = words[i]
    val fig = figureAt[i]
    if (fig != null) {
        // A two-word money figure scores 6.0 + 2*0.1 = 6.2, and this bonus caps at 6.3.
        return if (fig.kind == "money" || fig.kind == "percent" || fig.kind == "size") 6.0 + minOf(fig.ids.size, 3) * 0.1
        else if (fig.kind == "year") 2.0
        else if (fig.spoken) 1.0
        else 4.0  // other written figures
    }
    if (isSmallWord(w.text, WordClassOpts(hinglish = hinglish))) return Double.NEGATIVE_INFINITY
    // Length is capped at 10, so at most 3.0; a bare six-character word scores 1.8.
    var score = minOf(codePointLength(bare(w.text)), 10) * 0.3
    val prev = words.getOrNull(i - 1)
    if (prev != null && STARTS_UPPER.containsMatchIn(w.text) && !ENDS_SENTENCE.containsMatchIn(prev.text)) score += 1.5
    if (ENDS_CLAUSE.containsMatchIn(w.text)) score += 1.0
    return score
}

/**
 * The beat words for a line. Marks first: take marked runs (up to `maxRun` words of the same mark
 * source, or a whole figure), rank by strength, keep up to `max`. Without marks, unless `o.auto` is
 * false, the line's strongest words by autoScore — money/percent/size figures jump the queue.
 */
fun pickBigWords(words: List<CleanWord>, o: PickOpts = PickOpts()): List<BigPick> {
    val max = o.max ?: 2
    val maxRun = o.maxRun ?: 3
    // An empty line or a non-positive max yields no picks.
    if (words.isEmpty() || max <= 0) return emptyList()

    val hinglish = looksHinglish(words.map { it.text }, o.lang)
    val figures = if (o.joinFigures == false) emptyList() else findFigures(words, hinglish)
    val figureAt = HashMap<Int, Figure>()
    // Where figures overlap, the later one in the list owns the shared indices.
    figures.forEach { f -> for (i in f.from..f.to) figureAt[i] = f }

    // ── 1) Marked runs. ──
    val runs = ArrayList<BigPick>()
    var i = 0
    while (i < words.size) {
        val mr = markRank(words[i])
        if (mr == null) { i++; continue }
        val fig = figureAt[i]
        var end = i
        if (fig != null) {
            // A marked word inside a figure takes the whole figure, back to its first word.
            i = fig.from
            end = fig.to
        } else {
            var j = i
            while (j + 1 < words.size && j - i + 1 < maxRun) {
                val n = markRank(words[j + 1])
                // Runs never mix user and keyword marks and never swallow a figure word.
                if (n == null || n.source != mr.source || figureAt.containsKey(j + 1)) break
                j += 1
                end = j
            }
        }
        var score = 0.0
        // A run scores as its strongest mark, and unmarked words inside a figure add nothing.
        for (k in i..end) score = maxOf(score, markRank(words[k])?.rank ?: 0.0)
        runs.add(BigPick(ids = (i..end).map { words[it].id }, from = i, to = end, source = mr.source, score = score, figure = fig))
        i = end + 1
    }
    // Any marked run, even a single one, disables the auto fallback.
    if (runs.isNotEmpty()) {
        return runs.sortedWith(Comparator { a, b ->
            val p = if (a.source == b.source) 0 else if (a.source == "user") -1 else 1
            // User runs always outrank keyword runs, then higher score wins, then the earlier
            // position.
            if (p != 0) p else (b.score - a.score).sgn().let { if (it != 0) it else a.from - b.from }
        }).take(max).sortedBy { it.from }
    }

    // ── 2) Auto-fallback. ──
    if (o.auto == false) return emptyList()
    val cands = ArrayList<BigPick>()
    i = 0
    while (i < words.size) {
        val fig = figureAt[i]
        val score = autoScore(words, i, figureAt, hinglish)
        if (score != Double.NEGATIVE_INFINITY) {
            if (fig != null) {
                cands.add(BigPick(ids = (fig.from..fig.to).map { words[it].id }, from = fig.from, to = fig.to, source = "auto", score = score, figure = fig))
                // A figure counts as one candidate, so its remaining words are skipped.
                i = fig.to + 1; continue
            }
            cands.add(BigPick(ids = listOf(words[i].id), from = i, to = i, source = "auto", score = score, figure = null))
        }
        i++
    }
    return cands.sortedWith(Comparator { a, b -> (b.score - a.score).sgn().let { if (it != 0) it else a.from - b.from } })
        .take(max).sortedBy { it.from }
}

/**
 * Takes the sign of the difference so a gap like 0.1 doesn't truncate to a tie.
 */
private fun Double.sgn(): Int = if (this > 0) 1 else if (this < 0) -1 else 0

fun inPicks(picks: List<BigPick>, id: String): BigPick? = picks.firstOrNull { id in it.ids }
