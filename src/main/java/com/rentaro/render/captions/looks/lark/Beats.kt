package com.rentaro.render.captions.looks.lark

import com.rentaro.render.captions.looks.contract.CleanWord
import com.rentaro.render.captions.looks.contract.DrawInput

const val BEAT_OUT_S = 0.2
const val EXIT_S = 0.0
const val HOLD_S = 0.6               // how long a beat stays after its last word ends
private const val SHORT_LEAD = 3      // a beat opening with at most this many words may take its thought with it
private const val MIN_SEEN_S = 0.25   // every word is readable at least this long while current
const val MAX_WORDS = 8              // most words in one beat
private const val PAUSE_S = 0.65

/**
 * Clean word list: text is trimmed, words with a non-finite start or blank text are dropped,
 * a non-finite or early end is clamped to the start. Returns words SORTED by start.
 */
fun cleanWords(words: List<CleanWord>?): List<CleanWord> {
    if (words == null) return emptyList()
    return words.mapNotNull { word ->
        val start = word.start
        val end = word.end
        if (!start.isFinite()) return@mapNotNull null
        val text = word.text.trim()
        if (text.isEmpty()) return@mapNotNull null
        word.copy(text = text, start = start, end = if (end.isFinite() && end >= start) end else start)
    }.sortedWith { a, b -> if (a.start < b.start) -1 else if (a.start > b.start) 1 else 0 }
}

/** How long the natural sentence starting at `from` runs: until a pause, a speaker change or a
 * word that closes the thought (that word included). */
private fun sentenceLength(words: List<CleanWord>, from: Int): Int {
    var count = 0
    var i = from
    while (i < words.size) {
        if (i > from && (words[i].start - words[i - 1].end >= PAUSE_S ||
                    words[i].speaker != words[i - 1].speaker)) break
        count++
        if (closesThought(words[i].text)) break
        i++
    }
    return count
}

/**
 * CUT PARAGRAPHS — word lists only. Words owned by a user's own caption form one paragraph
 * per caption. The remaining words are cut on pauses, speaker changes, the word limit and
 * closed thoughts; a short lead may keep its thought with it when the whole sentence fits.
 */
fun cutParagraphs(words: List<CleanWord>, input: DrawInput? = null): List<List<CleanWord>> {
    val own = HashMap<String, Int>()
    val ownIds = ArrayList<List<String>>()
    for (caption in input?.captions.orEmpty()) {
        if (!caption.own || caption.ids.isEmpty()) continue
        val id = ownIds.size
        ownIds.add(caption.ids)
        for (wordId in caption.ids) {
            // When captions share a word id, the first caption listed keeps that word.
            if (!own.containsKey(wordId)) own[wordId] = id
        }
    }
    val out = ArrayList<List<CleanWord>>()
    var cur = ArrayList<CleanWord>()
    var pendingBoundary = false
    // Starts true so a short lead at the very start counts as following a hard break.
    var pendingHard = true
    fun flush(hard: Boolean) {
        if (cur.isNotEmpty()) {
            out.add(cur)
        }
        cur = ArrayList()
        pendingBoundary = false
        pendingHard = hard
    }
    val placedOwn = HashSet<Int>()
    for (i in words.indices) {
        val word = words[i]
        val owned = own[word.id]
        if (owned != null) {
            // A caption's whole paragraph is emitted where its earliest word falls, so its later
            // words are skipped here.
            if (placedOwn.contains(owned)) continue
            placedOwn.add(owned)
            // The open paragraph is closed first so caption words never mix with cut words.
            flush(true)
            val idSet = ownIds[owned].toHashSet()
            out.add(words.filter { idSet.contains(it.id) && own[it.id] == owned })
            continue
        }
        if (cur.isNotEmpty()) {
            val prev = cur.last()
            val pause = word.start - prev.end >= PAUSE_S
            val speakerShift = (word.speaker ?: "") != (prev.speaker ?: "")
            var breakBefore = pause || speakerShift || cur.size >= MAX_WORDS
            if (!breakBefore && pendingBoundary) {
                // For example, a two-word lead that closes a thought, followed by a five-word
                // sentence, stays joined because 2 + 5 <= 8.
                val nothingFollows = pendingHard && cur.size <= SHORT_LEAD &&
                        cur.size + sentenceLength(words, i) <= MAX_WORDS
                breakBefore = !nothingFollows
            }
            if (breakBefore) {
                val hard = pause || speakerShift || pendingBoundary
                // Only the word-limit break reaches here. Requiring cur.size > 1 means moving the
                // last word never leaves the flushed beat empty.
                if (!hard && cur.size > 1 && isFunctionWord(prev.text)) {
                    // never strand a function word as a beat's last word: push it with the next
                    cur.removeAt(cur.size - 1)
                    flush(false)
                    cur.add(prev)
                } else {
                    flush(hard)
                }
            }
        }
        cur.add(word)
        pendingBoundary = closesThought(word.text)
    }
    flush(true)
    return out
}

internal fun makeBeats(input: DrawInput): List<Beat> {
    val words = cleanWords(input.words)
    val paragraphs = cutParagraphs(words, input)

    // every beat records whether any word carries a user mark
    val hasMarks = words.any { it.userMark == 1 || it.userMark == 2 }
    // list[0] always exists because flush skips empty lists and a caption paragraph holds at least
    // the word that triggered it.
    val beats = paragraphs.mapIndexed { i, list ->
        Beat(i, userMarked = hasMarks, words = list, open = list[0].start, close = 0.0)
    }
    for (beat in beats) {
        // The tail is the word ending last, which need not be the final word.
        val tail = beat.words.maxBy { it.end }
        val spoken = beat.words.fold(Double.NEGATIVE_INFINITY) { acc, w -> maxOf(acc, w.start) }
        // cut short at the next beat's opening, but every word stays readable for MIN_SEEN_S
        var end = tail.end + HOLD_S
        val next = beats.getOrNull(beat.index + 1)
        if (next != null && next.open < end) end = next.open
        // For example, with a last end of 2.0, the next beat opening at 2.3 and the latest start
        // at 2.2, close is max(2.3, 2.45) = 2.45, so beats may overlap.
        beat.close = maxOf(end, maxOf(spoken + MIN_SEEN_S, beat.open + MIN_SEEN_S))
    }
    return beats
}

/** Beats for the input, memoised on it. */
internal fun beatsFor(input: DrawInput): List<Beat> =
    input.memoised("lark:beats") { makeBeats(input) }!!
