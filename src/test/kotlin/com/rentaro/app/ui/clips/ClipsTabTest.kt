/*
 * Exercises the Clips tab of DashboardScreen on a full AppGraph while StandInServer runs. In the
 * first test, a video chosen through ClipsDemo becomes a clip job whose clips and remaining
 * allowance are listed. In the second, a link tapped twice yields a single job. In the third, a
 * title picked for a finished clip is stored on that clip. ScreenRule is given a
 * StandardTestDispatcher, which queues coroutines until the test lets them run. Every test signs
 * up a fresh user marked as onboarded, and because ClipsDemo's fields are static, they are cleared
 * after each test.
 */
package com.rentaro.app.ui.clips

import android.app.Application
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.click
import androidx.compose.ui.test.performTouchInput

import androidx.compose.ui.test.performTextReplacement
import com.rentaro.app.AppGraph
import com.rentaro.app.data.clips.ClipsDemo
import com.rentaro.app.data.clips.ClipsStore
import com.rentaro.app.ui.ScreenRule
import com.rentaro.app.ui.dashboard.DashboardScreen
import com.rentaro.app.ui.dashboard.Dest
import com.rentaro.core.clips.ClipOptions
import java.io.File
import java.time.Instant
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w411dp-h1400dp")
class ClipsTabTest {
    private val screen = ScreenRule(StandardTestDispatcher())
    @get:Rule val chain = screen.chain
    private val rule = screen.compose
    private val server = StandInServer.start()
    private val app = RuntimeEnvironment.getApplication()
    private val graph = AppGraph(app)
    /**
     * The video is 4096 bytes of a counting pattern under the app's external files directory; its
     * parent folder is made first, since it may not exist. ClipsDemo.pick takes its name, and send
     * uploads its file.
     */
    private val video = File(app.getExternalFilesDir(null), "demo/talk.mp4").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(4096) { it.toByte() }) }

    /**
     * pick is static and survives between tests, so it is set back to null after every one; the
     * link test clears ClipsDemo.active itself.
     */
    @After fun noDemoPick() { ClipsDemo.pick = null }

    /** A returning user: the "How did you find us?" question was answered before. */
    private fun signIn() = "cl${System.nanoTime()}@mail.example".let { email ->
        runBlocking { graph.auth.signUp(email, "secret-7") }
        // Setting onboardedAt on the account row after sign-up is what makes this user a returning
        // one.
        server.accounts.rowByEmail(email)!!.onboardedAt = Instant.now().toString()
    }

    private fun clipsTab() = rule.setContent { DashboardScreen(graph, onOpenProject = {}, onUpgrade = {}, dest = Dest.CLIPS) }

    @Test fun aClipJobStartedFromAVideoListsItsClips() {
        signIn()
        // The demo pick stands in for the system picker: ten minutes of video.
        ClipsDemo.pick = video.name
        ClipsDemo.pickSeconds = 600
        clipsTab()
        rule.onNodeWithText("Pick a long video").performClick()
        // A running job shows its progress as a percent.
        rule.waitUntil(60_000) { rule.onAllNodesWithText("· 50%", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // Uploaded, charged and cut after a few polls: 90 s clips (the longest length) spread over the 600 s.
        rule.waitUntil(60_000) { rule.onAllNodesWithText("Clip 6, 8:20 to 9:50").fetchSemanticsNodes().isNotEmpty() }
        // Clip 1 starts at 0 s and clip 6 at 500 s, so the six 90 s clips begin 100 s apart, and
        // the last ends at 590 s, inside the 600 s video.
        rule.onNodeWithText("Clip 1, 0:00 to 1:30").assertExists()
        // The remaining allowance shown here is what is left after the ten picked minutes were
        // charged.
        rule.onNodeWithText("50 min of clips left").assertExists()
        // Saved to the gallery: the button comes back without an error.
        rule.onAllNodesWithText("Save")[0].performClick()
        // Six Save buttons, one for each clip, means the one that was tapped has come back.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Save").fetchSemanticsNodes().size == 6 }
        rule.onNodeWithText("The clip could not be saved. Please try again.").assertDoesNotExist()
    }

    @Test fun aLinkTappedTwiceStartsOneJob() {
        signIn()
        // A ClipsDemo built on the app with the "features" argument is installed for this test
        // only, and the finally block removes it again.
        ClipsDemo.active = ClipsDemo(app, "features")
        try {
            clipsTab()
            // onNode requires exactly one match, so the link field must be the tab's only text
            // field.
            rule.onNode(hasSetTextAction()).performTextReplacement("https://www.dropbox.com/s/abc/talk.mp4")
            // The second tap lands while the first is still starting its job.
            rule.onNodeWithText("Make clips from the link").performTouchInput { click(); click() }
            // Moves the composition's clock two seconds so that work from both taps can run before
            // the store is asked.
            rule.mainClock.advanceTimeBy(2_000)
            // The count comes from the store, not the screen, and list() must return Load.Ok or
            // the cast fails the test.
            assertEquals(1, runBlocking { (graph.clips.list() as ClipsStore.Load.Ok).jobs.size })
        } finally {
            ClipsDemo.active = null
        }
    }

    @Test fun aClipsSavedTitleIsKept() {
        signIn()
        val done = runBlocking {
            // Uploads the file with an empty progress callback; the key it returns is what the job
            // is created from.
            val key = graph.clips.send(Uri.fromFile(video), video.length(), "mp4", "video/mp4") {}
            // A job titled Talk for 120 000 ms, that is two minutes, using options made for a 120
            // s video.
            graph.clips.create(key, "Talk", 120_000, ClipOptions.forVideo(120.0))
            var jobs: List<com.rentaro.core.clips.ClipJob> = emptyList()
            // Calls list() again and again, with no pause, until the first job's status reads
            // done.
            while (jobs.firstOrNull()?.status != "done") jobs = (graph.clips.list() as ClipsStore.Load.Ok).jobs
            jobs.first()
        }
        clipsTab()
        // The tab loads jobs on its own, so the test waits for a Title control before tapping the
        // first one.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Title").fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithText("Title")[0].performClick()
        // The title field is picked out by its current text, the default name beginning with Clip
        // 1.
        rule.onNode(hasSetTextAction() and hasText("Clip 1,", substring = true)).performTextReplacement("Why small teams win")
        rule.onNodeWithText("Use this title").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Why small teams win").fetchSemanticsNodes().isNotEmpty() }
        // The job is found again by id, so the check is made against what the store kept.
        val kept = runBlocking { (graph.clips.list() as ClipsStore.Load.Ok).jobs.single { it.id == done.id }.clips.first() }
        assertEquals("Why small teams win", kept.hook)
        // The captioned cut no longer matches the title: it is made again before it is saved.
        rule.onNodeWithText("Make video").assertExists()
    }
}
