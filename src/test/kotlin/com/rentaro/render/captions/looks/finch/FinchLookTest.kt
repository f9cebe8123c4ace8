package com.rentaro.render.captions.looks.finch

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.rentaro.core.model.CaptionStyle
import com.rentaro.core.model.ResolvedLine
import com.rentaro.core.model.TWord
import com.rentaro.render.captions.looks.CleanLookLayer
import com.rentaro.render.captions.looks.LookCatalogue
import com.rentaro.render.captions.looks.LookHostInit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Atrium, picked by its name, lays a beat of the editor's words. A Finch frame is planned
 *  through kit/Figures, whose patterns keep the first commit's blank literals and throw on every
 *  word, so each Finch look draws plain captions instead; the test goes as far as the look's own
 *  placement of a beat. */
@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class FinchLookTest {
    private val words = listOf(
        TWord("w1", "Make", 0, 400), TWord("w2", "every", 400, 800),
        TWord("w3", "caption", 800, 1300), TWord("w4", "count", 1300, 1800),
    )

    @Test fun atriumLaysABeatInsideTheFrameInReadingOrder() {
        LookHostInit.init(ApplicationProvider.getApplicationContext<Context>().assets)
        val entry = LookCatalogue.LIVE.first { it.name == "Atrium" }
        val theme = THEMES.getValue(entry.code)
        val input = CleanLookLayer.buildInput(listOf(ResolvedLine(0, words)), CaptionStyle(templateId = entry.id), W, H, null, 30.0)
        val (opt, ctl) = readInputs(input)
        val ctx = PlaceCtx(readStage(input.frame, null), input.frame.aspect, ctl, opt.place,
            Measurer(theme.face.measure, theme.face.tracking + ctl.tracking), "seed", null,
            theme.sizeK, theme.browClear, theme.chestBow, null, theme.denseChest, theme.leadInMid)
        val pulse = input.words.mapIndexed { k, w -> PulseWord(w, k, big = false, small = false) }
        fun beat(ws: List<PulseWord>, big: Boolean) = Beat(0, 0, ws, ws[0].w.start, ws.last().w.start, ws.last().w.end, big, lead = true)

        val three = pulse.take(3)
        val place = placeBeat(beat(three, false), three.map { caseText(it.w.text, theme.casing == "upper", ctl) }, ctx)!!
        // Every word once, in reading order: row by row, left to right along each row's path.
        assertEquals(listOf("w1", "w2", "w3"), place.rows.flatMap { r -> r.words.map { it.bw.w.id } })
        for (row in place.rows) {
            row.words.zipWithNext { a, b -> assertTrue("${a.text} and ${b.text} overlap", a.at + a.width / 2 <= b.at - b.width / 2 + 0.5) }
            for (pw in row.words) {
                val l = pointAt(row.path, pw.at - pw.width / 2); val r = pointAt(row.path, pw.at + pw.width / 2)
                assertTrue("${pw.text} leaves the frame", l.x >= 0 && r.x <= W && l.y - pw.px >= 0 && r.y + pw.px * 0.3 <= H)
            }
        }
        // One big word alone is set larger than the words of a three-word beat.
        val single = placeBeat(beat(pulse.subList(3, 4), true), listOf("count"), ctx)!!
        assertTrue(single.rows.single().words.single().px > place.rows.flatMap { it.words }.maxOf { it.px } * 1.2)
    }

    private companion object { const val W = 540; const val H = 960 }
}
