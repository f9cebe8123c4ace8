package com.rentaro.render.captions.looks.kit

import com.rentaro.render.captions.looks.contract.CleanWord
import com.rentaro.render.captions.looks.contract.DrawInput
import com.rentaro.render.captions.looks.contract.ShownGroup
import com.rentaro.render.captions.looks.contract.UserCaption

/** Each family's split rule and clock; an unknown family falls back to "tamarind". */
val FAMILY_DEFAULTS: Map<String, FamilyDefault> = mapOf(
    "tamarind" to FamilyDefault(rule = CAPTION_RULE, times = CAPTION_TIMES),
    "monsoon" to FamilyDefault(rule = PARAGRAPH_RULE, times = PARAGRAPH_TIMES),
)

/** The words in time order, ties kept in the order given. Words without a finite start
 *  are dropped; a word whose end is not finite or lies before its start ends at its start. */
private fun ordered(words: List<CleanWord>): List<CleanWord> =
    words
        .withIndex()
        .filter { !it.value.start.isNaN() && !it.value.start.isInfinite() }
        .sortedWith { a, b ->
            val d = a.value.start - b.value.start
            // Compare by sign rather than by the difference turned to Int, which would make starts
            // 0.3 apart count as a tie. Equal starts fall back to the input index, so ties keep
            // the given order.
            when {
                d > 0 -> 1
                d < 0 -> -1
                else -> a.index - b.index
            }
        }
        .map { (_, w) ->
            if (w.end.isNaN() || w.end.isInfinite() || w.end < w.start) w.copy(end = w.start) else w
        }

/**
 * The input's words split into timed spans with their words, big-word picks, caption, cut
 * and own flag. The result is memoised on the family, rule, clock, pick options, language
 * and the captions' own flags and ids.
 */
fun layTalk(input: DrawInput, family: String, opts: TalkOpts = TalkOpts()): List<TalkSpan> {
    val fd = FAMILY_DEFAULTS[family] ?: FAMILY_DEFAULTS.getValue("tamarind")
    val rule = opts.rule ?: fd.rule
    val times = opts.times ?: fd.times
    val pick = opts.pick
    val lang = input.lang.orEmpty()
    val captions = input.captions.orEmpty().map { cap -> listOf(cap.own, cap.ids) }
    val key = listOf(family, rule, times, pick, lang, captions)
    return input.memoised("kit:layTalk:$key") {
        val clean = ordered(input.words)
        val groups = splitTalk(clean, rule, input.captions, input.lang)
        // Twice the word count stays under the default 0.75 load factor, so filling the map never
        // rehashes. A repeated id keeps the later word.
        val byId = HashMap<String, CleanWord>(clean.size shl 1)
        for (w in clean) byId[w.id] = w
        val timed = timeSpans(groups, byId, times)
        val usedCaption = HashMap<String, UserCaption>()
        // Where two captions share an id, the later caption wins.
        for (cap in (input.captions ?: emptyList()))
            for (id in cap.ids) usedCaption[id] = cap
        val groupOf = HashMap<String, WordGroup>()
        // Groups are looked up by their first id. A span whose first id starts no group gets cut
        // "end" and own false.
        for (g in groups) groupOf[g.ids[0]] = g
        val po = pick ?: PickOpts()
        // The pick language falls back to the input's language only when the pick options set
        // none.
        val pickOpts = po.copy(lang = po.lang ?: input.lang)
        timed.mapIndexed { i, s ->
            val ws = s.ids.mapNotNull { byId[it] }
            val g = groupOf[s.ids[0]]
            TalkSpan(
                ids = s.ids, start = s.start, end = s.end,
                open = s.open, leave = s.leave, close = s.close,
                index = i,
                words = ws,
                picks = pickBigWords(ws, pickOpts),
                caption = usedCaption[s.ids[0]],
                cut = g?.cut ?: "end",
                own = g?.own ?: false,
            )
        }
    }!!
}

/** The span that holds time [t], or null where none does. */
fun <S : TimedSpanLike> spanAt(spans: List<S>, t: Double): S? {
    // A negative index means no span holds t.
    val i = spanIndexAt(spans, t)
    return if (i >= 0) spans[i] else null
}

/** The spans of [layTalk], each as a shown group from its open to its close. */
fun shownGroups(
    input: DrawInput,
    family: String,
    opts: TalkOpts = TalkOpts(),
): List<ShownGroup> =
    layTalk(input, family, opts).map { s -> ShownGroup(ids = s.ids, open = s.open, close = s.close) }
