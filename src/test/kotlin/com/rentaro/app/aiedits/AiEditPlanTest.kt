/*
 * Checks the AI-edit flow of AiEditRuns on one fixed project: the ask built for the engine from a
 * reading, the plan that ensure makes and the layer that paints it, and how a turn's state is
 * written back. Each test starts from the same 24-word transcript, whose word lengths decide the
 * emphasised word.
 */
package com.rentaro.app.aiedits

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import com.rentaro.core.model.AiEdit
import com.rentaro.core.model.CaptionStyle
import com.rentaro.core.model.Project
import com.rentaro.core.model.TWord
import com.rentaro.core.model.Transcript
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AiEditPlanTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Word i has id wi, text wordi and runs from i*400 to i*400+300 ms, so w23 ends at 9500 ms,
     * inside the 10_000 ms project; word0 to word9 have five letters and word10 onward six, which
     * makes w10 the first longest word.
     */
    private val words = (0 until 24).map { TWord("w$it", "word$it", it * 400L, it * 400L + 300) }
    private val project = Project("p1", "take", 0, 0, "/nowhere.mp4", 10_000, 1080, 1920,
        transcript = Transcript(words), style = CaptionStyle(templateId = "ae_chamak"),
        aiEdit = AiEdit(photos = JSONArray().put(JSONObject().put("id", "a").put("pin", "w3"))
            .put(JSONObject().put("id", "b")).toString()))

    @Test fun aReadingRidesInTheEnginesAskOnlyWhileTheWordsItReadAreUnchanged() {
        val read = AiEditDemo.reading(project, "1, x, 99", null)
        val ask = AiEditRuns.ask(app, read, "chamak")
        assertEquals(2, ask.getJSONObject("analysis").getJSONObject("emphasis").getInt("w1"))
        assertFalse(ask.getBoolean("analysisFailed"))
        assertEquals("b", ask.getJSONObject("own").getJSONArray("photos").getJSONObject(1).getString("id"))
        // Changing the text of word 5 alone is enough for the reading's analysis to be dropped
        // from the ask and reported as failed.
        val edited = read.copy(transcript = Transcript(words.mapIndexed { i, w -> if (i == 5) w.copy(text = "other") else w }))
        val stale = AiEditRuns.ask(app, edited, "chamak")
        assertTrue(stale.isNull("analysis"))
        assertTrue(stale.getBoolean("analysisFailed"))
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun anEditIsPlannedFromTheWordsAndPaintedOverTheCaption() {
        val planned = AiEditRuns.ensure(app, project)!!
        // One sentence, emphasised on its (first) longest word.
        val scenes = JSONObject(planned.render).getJSONObject("plan").getJSONArray("scenes")
        assertEquals(listOf(1, "w10"), listOf(scenes.length(), scenes.getJSONObject(0).getString("emphasis")))
        val bmp = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888)
        // As microseconds, 4_100_000 is 4100 ms, inside w10's span of 4000 to 4300 ms.
        AiEditRuns.layer(app, project, 360, 640, null)!!.draw(Canvas(bmp), 4_100_000L)
        // The caption's words in the lower part of the frame, the emphasised one in the accent.
        val lower = (0 until 360).flatMap { x -> (440 until 640).map { y -> bmp.getPixel(x, y) } }
        // The rows from 440 to 639 across all 360 columns hold 72,000 pixels. More than 20 must be
        // in the accent colour and more than 20 white, since -1 is opaque white as an ARGB int.
        assertTrue(lower.count { it == 0xFFFFD400.toInt() } > 20)
        assertTrue(lower.count { it == -1 } > 20)
        // A new ARGB_8888 bitmap starts fully transparent, so opaque black in the upper frame
        // means the layer fills the whole frame, not only the caption.
        assertEquals(0xFF000000.toInt(), bmp.getPixel(180, 100))
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aWordHiddenAfterPlanningIsLeftOutOfTheNextPlan() {
        val p = project.copy(id = "p2")
        // Planned once with w10 visible, so the second ensure must act on the changed transcript
        // rather than build a first plan.
        AiEditRuns.ensure(app, p)!!
        // The first longest word is hidden, so the emphasis moves on to the next one.
        val hidden = p.copy(transcript = Transcript(words.map { if (it.id == "w10") it.copy(hidden = true) else it }))
        val scenes = JSONObject(AiEditRuns.ensure(app, hidden)!!.render).getJSONObject("plan").getJSONArray("scenes")
        assertEquals("w11", scenes.getJSONObject(0).getString("emphasis"))
    }

    @Test fun aPlannedTurnsStateIsSavedUnderItsLookUnlessTheEngineKeptIt() {
        val turn = AiEditRuns.Planned("chamak", "k", "{}", """{"edits":{}}""", kept = false, error = null)
        val saved = AiEditRuns.withState(project, turn)
        assertEquals("""{"edits":{}}""", saved.aiEdit.looks["chamak"])
        // Saving a state the project already holds returns the very same project, and a turn the
        // engine kept leaves the project untouched.
        assertSame(saved, AiEditRuns.withState(saved, turn))
        assertSame(project, AiEditRuns.withState(project, AiEditRuns.Planned("chamak", "k", "{}", "{}", kept = true, error = null)))
    }
}
