package com.rentaro.render.captions.looks.wren

import com.rentaro.render.captions.looks.contract.CleanWord
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** How Wren cuts a talk into paragraphs, picks its big runs and stacks the words around them. */
class WrenRulesTest {
    /** Words 0.4 s apart, a second after the word at [pauseAt]; speaker "b" from [speakerFrom] on. */
    private fun talk(text: String, pauseAt: Int = -1, marks: Map<Int, Int> = emptyMap(), speakerFrom: Int = Int.MAX_VALUE): List<TalkWord> {
        var t = 0.0
        return cleanWords(text.split(" ").mapIndexed { i, s ->
            CleanWord("w$i", s, start = t, end = t + 0.35, userMark = marks[i] ?: 0, speaker = if (i >= speakerFrom) "b" else "a")
                .also { t += if (i == pauseAt) 1.0 else 0.4 }
        })
    }
    private fun texts(ps: List<Paragraph>) = ps.map { p -> p.words.joinToString(" ") { it.text } }

    @Test fun paragraphsCutAtSentenceEndsPausesSpeakersAndTheCeiling() {
        assertEquals(listOf("We bought land.", "Then we waited", "prices doubled", "you see"),
            texts(cutParagraphs(talk("We bought land. Then we waited prices doubled you see", pauseAt = 5, speakerFrom = 8), null)))
        // Twelve words with no break: the ceiling of ten cuts, the rest runs on.
        val long = talk("one two three four five six seven eight nine ten eleven twelve")
        assertEquals(listOf(10, 2), cutParagraphs(long, null).map { it.words.size })
        assertEquals(listOf(4, 4, 4), cutParagraphs(long, null, CutOptions(4.0)).map { it.words.size })
    }

    @Test fun bigRunsAndTheStacksAroundThem() {
        // Unmarked: the closing word outscores the rest; function words never go big.
        assertEquals(listOf(listOf(3)), pickBigRuns(Paragraph(talk("Make every caption count"), 0)))
        // A mark outranks every automatic pick.
        assertEquals(listOf(listOf(1)), pickBigRuns(Paragraph(talk("Make every caption count", marks = mapOf(1 to 1)), 0)))
        // A count takes its unit word along as one run.
        assertEquals(listOf(listOf(2, 3)), pickBigRuns(Paragraph(talk("it took 3 months to sell"), 0)))

        val para = Paragraph(talk("we spent 3 months building the garden and the rooftop pool"), 0)
        val runs = pickBigRuns(para)
        val stacks = cutStacks(para, runs)
        // The stacks cover the paragraph in order, none over five words, each run inside one stack.
        assertEquals(para.words.map { it.id }, stacks.flatMap { s -> s.words.map { it.id } })
        assertTrue(stacks.all { it.words.size <= STACK_MAX_WORDS })
        for (r in runs) assertTrue(stacks.any { s -> r.all { i -> s.words.any { it.id == para.words[i].id } } })
    }
}
