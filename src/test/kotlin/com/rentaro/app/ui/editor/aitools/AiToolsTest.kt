/*
 * Tests the editor's AI tools sheet under Robolectric. Each test builds an EditorController over a
 * project from EditorRule, then either mounts AiToolsSheet on it or calls the controller's aiTools
 * directly. It opens a tool's card with focus and waits for the sheet to scroll there, then clicks
 * through Compose semantics and checks the project, the sheet's message and undo. Controller jobs
 * run on Dispatchers.Main, so waitFor has to pump the main looper and the Compose clock before
 * their results show. shaky feeds decoded frames to the shadow media retriever so stabilizing has
 * motion to measure.
 */
package com.rentaro.app.ui.editor.aitools

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import com.rentaro.app.ai.VideoAi
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.EditorRule
import com.rentaro.app.ui.editor.aitools.video.VideoCards
import com.rentaro.app.ui.editor.aitools.video.trackPickDrag
import com.rentaro.app.ui.editor.sheets.AiToolsSheet
import com.rentaro.core.ai.Retouch
import com.rentaro.core.model.AudioItem
import com.rentaro.core.model.Beauty
import com.rentaro.core.model.ClipAi
import com.rentaro.core.model.ClipLink
import com.rentaro.core.model.MainClip
import com.rentaro.core.model.Project
import com.rentaro.core.model.SoundChain
import com.rentaro.core.model.SoundStep
import com.rentaro.core.model.TWord
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import standin.StandInServer
import java.io.File
import java.time.Duration

/**
 * Native graphics mode makes Bitmap calls such as setPixel and eraseColor work on real pixel
 * memory, which shaky needs for its frames.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class AiToolsTest {
    private val editor = EditorRule()
    /**
     * Only the rule chain is a JUnit rule; the Compose rule is read through editor.compose and not
     * registered separately.
     */
    @get:Rule val chain = editor.chain
    private val rule get() = editor.compose
    private val server = StandInServer.start()

    /** The AI tools sheet as the editor's sheet stack mounts it, over the editor's controller on [p];
     *  the controller's jobs run on the main thread, as under the editor screen. */
    private fun tools(p: Project = editor.project()): EditorController {
        // A new controller per call, so state from one test never carries into another.
        val ctl = controller(p)
        rule.setContent { AiToolsSheet(ctl) }
        // The first composition has to finish before card() asks the sheet to focus a tool.
        rule.waitForIdle()
        return ctl
    }

    /**
     * SupervisorJob keeps one failing job from cancelling the scope and its other jobs.
     * Dispatchers.Main here is Robolectric's main looper, so jobs only move forward when waitFor
     * idles it.
     */
    private fun controller(p: Project) =
        EditorController(editor.graph, p, CoroutineScope(SupervisorJob() + Dispatchers.Main), editor.app)

    /** Opens a tool's card the way the tool chips do: the sheet scrolls to it. */
    private fun card(ctl: EditorController, id: String, name: String) {
        ctl.aiTools.focus(id)
        // The card counts as open once its title is in the tree and scrollTo is back to null,
        // which this helper takes as the sheet having used up the scroll request.
        waitFor { rule.onAllNodesWithText(name).fetchSemanticsNodes().isNotEmpty() && ctl.aiTools.scrollTo == null }
    }

    /** Runs the main looper (and its clock) until [what] holds: jobs resume there from other threads. */
    private fun waitFor(ms: Long = 20_000, what: () -> Boolean) {
        // The deadline uses wall-clock time (20 s by default); check throws
        // IllegalStateException("timed out") once it passes.
        val end = System.currentTimeMillis() + ms
        while (!what()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Each round gives 20 ms of looper time and 20 ms of Compose clock, then sleeps 10 ms
            // of real time so work on other threads can post back to the main thread.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            rule.mainClock.advanceTimeBy(20)
            Thread.sleep(10)
        }
        // After the condition holds, the composition is brought up to date with the state that
        // satisfied it.
        rule.waitForIdle()
    }

    @Test fun translatingTheCaptionsThroughTheServiceRetimesEveryLineAsNewWords() {
        val ctl = tools()
        val before = ctl.project.captions
        card(ctl, "translate", "Translate captions")
        rule.onNodeWithText("Translate").performScrollTo().performClick()
        // A non-null message marks the translate job as finished, whether it succeeded or failed.
        waitFor { ctl.aiTools.message != null }
        rule.onNodeWithText("Captions in English. Undo brings the old ones back.").assertExists()
        // Each line comes back from the service and is laid over the line's time as fresh words.
        val lines = ctl.project.captions
        assertEquals(listOf("Hello there friends.", "See you soon."),
            lines.map { l -> l.wordIds.joinToString(" ") { id -> ctl.words.first { it.id == id }.text } })
        // The words in EditorRule's take have ids beginning with "w", so no such id being left
        // shows every caption line now points at newly made words.
        assertTrue(lines.flatMap { it.wordIds }.none { id -> id.startsWith("w") })
        // The last new word ends 30 ms before the sixth original word (index 5) ends.
        assertEquals(EditorRule.WORDS[5].endMs - 30, ctl.words.last().endMs)
        // A single undo brings back a captions list equal to the one captured before translating.
        ctl.undo()
        assertEquals(before, ctl.project.captions)
    }

    @Test fun aFailedTranslationSaysWhyAndLeavesTheCaptions() {
        val ctl = tools()
        val before = ctl.project.captions
        // The fake answers every call with status 503 and no body. It is a shared field, so the
        // finally block clears it even if the wait times out, keeping it out of other tests.
        TranslateApi.fake = { _, _ -> 503 to null }
        try {
            card(ctl, "translate", "Translate captions")
            rule.onNodeWithText("Translate").performScrollTo().performClick()
            waitFor { ctl.aiTools.message != null }
        } finally { TranslateApi.fake = null }
        assertTrue(ctl.aiTools.message!!.error)
        rule.onNodeWithText("Translation is not available right now. Your captions are unchanged; try again later.").assertExists()
        assertEquals(before, ctl.project.captions)
    }

    @Test fun stabilizingAShakyClipPutsACameraPathOnIt() {
        val p = editor.project()
        // The frames have to be registered for the source path before the controller and sheet are
        // built over it.
        shaky(File(p.sourcePath))
        val ctl = tools(p)
        card(ctl, "stabilize", "Stabilize")
        // "Stabilize" is both the card title and its button; the last match is the button.
        rule.onAllNodesWithText("Stabilize").onLast().performScrollTo().performClick()
        // Waiting for busy alone is not enough, because the message is set as the job finishes.
        waitFor { ctl.aiTools.busy == null && ctl.aiTools.message != null }
        assertEquals("Stabilized (recommended).", ctl.aiTools.message!!.text)
        val cam = ctl.track.clips.single().ai!!.cam!!
        assertEquals("stabilize", cam.kind)
        // The picture jumps sideways every frame; the path follows the jumps to undo them.
        assertNotEquals(0.0, cam.raw!!.x.maxOf { kotlin.math.abs(it) }, 1e-6)
        // Turning the tool off clears the clip's cam entirely rather than leaving an empty path.
        rule.onNodeWithText("Turn off").performScrollTo().performClick()
        rule.waitForIdle()
        assertNull(ctl.track.clips.single().ai?.cam)
    }

    @Test fun cuttingTheFillersAndRepeatsShortensTheTake() {
        // Six words over 0-990 ms, ids w0 to w5: "um" fills 120-400 ms and "ship" is said twice
        // back to back (520-700, 720-900).
        val words = listOf(Triple("So", 0L, 100L), Triple("um", 120L, 400L), Triple("we", 420L, 500L),
            Triple("ship", 520L, 700L), Triple("ship", 720L, 900L), Triple("today", 910L, 990L))
            .mapIndexed { i, (w, a, b) -> TWord("w$i", w, a, b) }
        val ctl = tools(editor.project(words))
        card(ctl, "fillers", "Remove filler words")
        // One "um" and one word said twice.
        rule.onAllNodesWithText(" (1)").assertCountEquals(2)
        rule.onNodeWithText("Hesitation").performScrollTo().performClick()
        rule.waitForIdle()
        val noUm = ctl.outDurationMs
        // Cutting "um" sets fillerCut and brings the output under the take's original 1000 ms.
        assertTrue("$noUm", ctl.project.tools.fillerCut && noUm < 1000)
        rule.onNodeWithText("Repetition").performScrollTo().performClick()
        rule.waitForIdle()
        // Adding the repetition cut has to shorten the output further than the filler cut alone
        // did.
        assertTrue("${ctl.outDurationMs} < $noUm", ctl.project.tools.repeatCut && ctl.outDurationMs < noUm)
    }

    @Test fun videoCardsSayWhyTheyCannotApply() {
        // With the source gone the picture tools need a picture and the motion tools a video.
        val p = editor.project()
        // Cards are built from a controller whose source path points at no file, keyed by id so
        // each can be looked up.
        val cards = VideoTools.cards(controller(p.copy(sourcePath = "/gone.mp4")).aiTools).associateBy { it.id }
        assertEquals(12, cards.size)
        assertEquals("Works on a video clip", cards.getValue("stabilize").disabled)
        assertEquals("Works on a video or photo clip", cards.getValue("auto_adjust").disabled)
        // No card is shown as on, and none offers an on/off switch, while its source is missing.
        assertTrue(cards.values.none { it.on || it.onOff != null })
        // With the source there, only the colour match still wants a second clip.
        assertEquals(listOf("color_match" to "Needs a second clip to match"),
            VideoTools.cards(controller(p).aiTools).filter { it.disabled != null }.map { it.id to it.disabled })
    }

    @Test fun aRetouchWithEveryValueOffIsNotListedAsApplied() {
        val clip = MainClip("c1", inMs = 0, outMs = 1000, ai = ClipAi(beauty = Beauty()))
        assertEquals(emptySet<String>(), VideoCards.smartOn(clip))
        // Retouch.AUTO counts as applied, while a Beauty() with every value off does not.
        assertEquals(setOf("Retouch"), VideoCards.smartOn(clip.copy(ai = ClipAi(beauty = Retouch.AUTO))))
    }

    @Test fun oneToolRunsAtATimeAndAnUnexpectedFailureIsNamed() {
        val t = tools().aiTools
        var second = false
        // Job "a" holds the busy slot for 200 ms and then throws. Job "b" is submitted while "a"
        // is still running.
        t.job("a") { delay(200); throw IllegalStateException("broke") }
        t.job("b") { second = true; "b" }
        waitFor { t.busy == null }
        // "b" never ran, because it was submitted while "a" was busy.
        assertEquals(false, second)
        // The message takes the failing job's id and the exception's text, and it is flagged as an
        // error.
        assertEquals(listOf("a", "broke", "true"), listOf(t.message!!.id, t.message!!.text, "${t.message!!.error}"))
    }

    @Test fun aClipsSoundStepIsReadFromItsLinkedProcessedSound() {
        val ctl = controller(editor.project())
        val clip = ctl.track.clips.single()
        // As processing leaves it: the chain on the linked processed item, none on the clip.
        val chain = SoundChain(listOf(SoundStep("reduce_noise", "auto")), clip.inMs, clip.outMs)
        // The processed item is linked to the clip at the clip's inMs and carries the chain, which
        // is what soundChain() has to find.
        ctl.track.editTimeline { tl ->
            tl.copy(audio = tl.audio + AudioItem("a1", "main", 0, 1000, link = ClipLink(clip.id, clip.inMs),
                processed = "reduce_noise", sound = chain))
        }
        assertEquals(chain, ctl.aiTools.soundChain())
        assertTrue(ctl.aiTools.soundOn("reduce_noise"))
    }

    @Test fun aDragInCustomModeDrawsTheTrackingBox() {
        val ai = VideoAi.of(controller(editor.project()))
        // Custom mode with no selection yet, so the drag is what creates sel.
        ai.trackPick = VideoAi.TrackPick("c1", "custom", 0.0, emptyList(), null)
        val cur = mutableStateOf(ai.trackPick!!)
        val drag = mutableStateOf<Pair<Offset, Offset>?>(null)
        rule.setContent {
            Box(Modifier.fillMaxSize().testTag("pick").pointerInput(Unit) {
                // The mapper divides pixel offsets by 1000 to get fractions of the frame.
                awaitEachGesture { trackPickDrag({ o -> o.x / 1000.0 to o.y / 1000.0 }, ai, cur, drag) }
            })
        }
        rule.onNodeWithTag("pick").performTouchInput { swipe(Offset(20f, 20f), Offset(150f, 120f)) }
        rule.waitForIdle()
        val box = ai.trackPick!!.sel!!
        // From (20, 20) to (150, 120) gives x = y = 20/1000 = 0.02, w = 130/1000 = 0.13 and h =
        // 100/1000 = 0.10, each rounded to two decimals.
        assertEquals(listOf(0.02, 0.02, 0.13, 0.1), listOf(box.x, box.y, box.w, box.h).map { Math.round(it * 100) / 100.0 })
    }

    /** Frames at the width and times stabilizing samples, the picture jumping 6 px sideways every other frame. */
    private fun shaky(file: File) {
        val ds = DataSource.toDataSource(file.path)
        // Times 0, 66, ... 858 ms (924 is past 920), giving 14 frames; withIndex numbers them so
        // every other frame is shifted.
        for ((i, t) in (0..920 step 66).withIndex()) {
            val bmp = Bitmap.createBitmap(256, 192, Bitmap.Config.ARGB_8888)
            bmp.eraseColor(Color.DKGRAY)
            // The block's left edge is 100 on even frames and 106 on odd ones.
            val x0 = 100 + (if (i % 2 == 0) 0 else 6)
            // A 40x50 white block on dark grey, so the only thing that changes between frames is
            // the sideways jump.
            for (x in x0 until x0 + 40) for (y in 70 until 120) bmp.setPixel(x, y, Color.WHITE)
            // Frame times are given in microseconds (t * 1000), at the same 256x192 size as the
            // bitmap.
            ShadowMediaMetadataRetriever.addScaledFrame(ds, t * 1000L, 256, 192, bmp)
        }
    }
}
