package com.rentaro.render.captions.looks.lark

import com.rentaro.render.captions.looks.contract.CleanWord
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The picks and plan cycle a Lark beat is laid from. */
class LarkRulesTest {
    private fun words(vararg t: String, marks: Map<Int, Int> = emptyMap(), keys: Map<Int, Int> = emptyMap()) =
        t.mapIndexed { i, s -> CleanWord("w$i", s, start = i * 0.4, end = i * 0.4 + 0.35, userMark = marks[i] ?: 0, keyMark = keys[i] ?: 0) }

    @Test fun bigAndMidPicks() {
        // Marked words lead: a user mark 2 outranks a key mark 2, and a run holds at most two words.
        val marked = words("we", "built", "this", "whole", "thing", "together", marks = mapOf(3 to 2, 4 to 2, 5 to 2), keys = mapOf(1 to 2))
        assertEquals(listOf("w3", "w4"), pickBig(marked))
        // Unmarked: a word closing the thought outranks a longer one mid-sentence.
        val plain = words("the", "extraordinary", "view", "was", "free.")
        assertEquals(listOf("w4"), pickBig(plain))
        // Mid: the next word after the last big one that is not a function word, within two slots.
        assertEquals("w3", pickMid(words("we", "built", "the", "garden"), listOf("w1")))
        assertNull(pickMid(words("we", "built", "it", "and", "garden"), listOf("w1")))
    }

    @Test fun devanagariFunctionWordsKeepTheirVowelSigns() {
        // "भी" ends in a vowel sign; it is still a function word, so the mid skips it.
        assertEquals("w3", pickMid(words("हम", "जीते", "भी", "घर"), listOf("w1")))
    }

    @Test fun planCycleSidesAndRooms() {
        // L03 cycles ledger, flush, ledger, flush, zigzag, ledger:right on L01's left side.
        assertEquals(PlanForResult("ledger", "left"), planFor(L03, 0))
        assertEquals(PlanForResult("ledger", "right"), planFor(L03, 5))
        // flush swaps sides on every other pass through the cycle.
        assertEquals(PlanForResult("flush", "left"), planFor(L03, 1))
        assertEquals(PlanForResult("flush", "right"), planFor(L03, 7))
        // Rooms wrap both ways.
        assertEquals("halo", roomFor(L01, -1))
        assertEquals("tower", roomFor(L01, 6))
    }
}
