package com.rentaro.render.captions.looks.lark

import com.rentaro.render.captions.looks.contract.CleanWord
import kotlin.math.max
import kotlin.math.min

// ── Pick ──
// Chooses which words of a caption line are big and which one is mid.

/** Most words the marked path makes big. */
const val MAX_BIG = 2

// User marks lead (2 over 1), key marks come next when keys is on, then
// figures; anything else scores 0.
private fun markScore(w: CleanWord, keys: Boolean): Int =
    if (w.userMark == 2) 100
    else if (keys && w.keyMark == 2) 80
    else if (w.userMark == 1) 60
    else if (keys && w.keyMark == 1) 50
    else if (isFigure(w.text)) 40
    else 0

private fun keyOf(w: CleanWord): Int =
    if (w.keyMark == 2) 2 else if (w.keyMark == 1) 1 else 0

// Function words score low, longer words higher (length counts up to 9).
// A word that closes a thought gets +12, which outranks length; one that
// closes a phrase gets +3.
private fun ownScore(w: CleanWord): Int {
    var sc = (if (isFunctionWord(w.text)) 0 else 10) + min(9, bare(w.text).length)
    if (closesThought(w.text)) sc += 12; else if (closesPhrase(w.text)) sc += 3
    return sc
}

/** The big tier. Marked words form runs of up to two adjacent words; the
 * strongest runs (ties to the earlier one) are kept up to MAX_BIG words.
 * Never-marked lines fall back to the best own-score word, and mark-less
 * romanized Hindi goes to pickHinglish. Returns word ids in slot order. */
fun pickBig(words: List<CleanWord>, keys: Boolean = true): List<String> {
    if (words.isEmpty()) return emptyList()
    val marks = words.map { markScore(it, keys) }
    if (marks.any { it > 0 }) {
        val runs = mutableListOf<Run>()
        var i = 0
        while (i < words.size) {
            // A zero-score word ends any run in progress.
            if (marks[i] == 0) { i++; continue }
            val r = Run(mutableListOf(words[i].id), marks[i], i); i++
            while (i < words.size && marks[i] != 0 && r.ids.size < MAX_BIG) {
                r.ids.add(words[i].id); r.score = max(r.score, marks[i]); i++
            }
            runs.add(r)
        }
        // Strongest run first; equal scores go to the earlier start.
        runs.sortWith { a, b -> if (b.score != a.score) b.score - a.score else a.first - b.first }
        val chosen = mutableListOf<Run>()
        var taken = 0
        for (r in runs) {
            // A run that doesn't fit is skipped, so a later one-word run can still fill the last
            // slot.
            if (taken + r.ids.size <= MAX_BIG) { chosen.add(r); taken += r.ids.size }
            if (taken >= MAX_BIG) break
        }
        // Back to slot order for the caller.
        chosen.sortBy { it.first }
        return chosen.flatMap { it.ids }
    }

    val texts = words.map { it.text }
    if (isRomanHindi(texts)) return pickHinglish(words)
    var best = -1
    var bestKey = -1
    var bestIdx = 0
    for ((i, w) in words.withIndex()) {
        val o = ownScore(w); val k = keyOf(w)
        // Equal own scores go to the later word when its key mark is not lower.
        if (o > best || (o == best && k >= bestKey)) { best = o; bestKey = k; bestIdx = i }
    }
    return listOf(words[bestIdx].id)
}

// mid: the first word after the last big word, within two slots, that is
// neither big nor a function word; for romanized Hindi just the next word
// if it isn't big.
fun pickMid(words: List<CleanWord>, big: List<String>): String? {
    if (big.isEmpty()) return null
    // Slot of the rightmost big word.
    val bigLast = big.maxOf { id -> words.indexOfFirst { it.id == id } }
    val texts = words.map { it.text }
    return if (isRomanHindi(texts)) {
        words.getOrNull(bigLast + 1)?.takeIf { it.id !in big }?.id
    } else {
        // Looks at most two slots on; if the last big word ends the line the range is empty and
        // the result is null.
        val upper = min(words.size - 1, bigLast + 2)
        (bigLast + 1..upper).firstOrNull {
            words[it].id !in big && !isFunctionWord(words[it].text)
        }?.let { words[it].id }
    }
}

// Romanized Hindi: the first candidate in the first half (plus the word
// after it if that one qualifies too) and the first candidate in the
// second half; with none, the best own-score word.
private fun pickHinglish(words: List<CleanWord>): List<String> {
    // Odd lengths give the middle word to the first half: 5 words make indices 0 to 2.
    val firstHalfLimit = (words.size + 1) / 2
    val out = mutableListOf<String>()
    words.indices.firstOrNull { it < firstHalfLimit && hinglishCandidate(words[it]) }?.let { first ->
        out.add(words[first].id)
        words.getOrNull(first + 1)
            ?.takeIf { hinglishCandidate(it) }
            ?.let { out.add(it.id) }
    }
    words.indices.firstOrNull {
        // The follower added above may sit in the second half, so it is excluded here.
        it >= firstHalfLimit && words[it].id !in out && hinglishCandidate(words[it])
    }
        ?.let { out.add(words[it].id) }
    if (out.isNotEmpty()) return out

    var bestIdx = 0
    var best = -1
    for ((i, w) in words.withIndex()) {
        val o = ownScore(w)
        // With >=, the last of equally scored words wins.
        if (o >= best) { best = o; bestIdx = i }
    }
    return listOf(words[bestIdx].id)
}

private fun hinglishCandidate(w: CleanWord): Boolean =
    !isFunctionWord(w.text) && bare(w.text).replace(Regex("['’]"), "").length >= 4
