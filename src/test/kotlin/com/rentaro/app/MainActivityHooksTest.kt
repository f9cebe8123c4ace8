/*
 * Starts MainActivity under Robolectric with string extras that switch on its DEV hooks, then
 * polls until the hook shows a text, logs a line or writes a file under the external files dir.
 * Each test first places its input there, a small clip via SmallClip.at or a written brief, and
 * the hooks are given only a file name. `with` opens the scenario and closes it once the check
 * returns. `until` does the waiting: it moves the main looper and Compose's clock by hand while
 * the app's background threads get real time to finish.
 */
package com.rentaro.app

import android.content.ComponentName
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.rentaro.app.ai.SmallClip
import com.rentaro.app.bench.EditBenchService
import com.rentaro.app.data.clips.ClipsDemo
import com.rentaro.app.data.feedback.LeavingDemo
import com.rentaro.app.ui.editorscreens.EditorScreensFlags
import com.rentaro.app.ui.paywall.VideoPackDemo
import com.rentaro.app.ui.store.StoreDev
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import standin.StandInServer
import java.io.File
import java.util.concurrent.TimeUnit

/** MainActivity's DEV hooks, each started by the launcher's Intent with the extras it reads. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class MainActivityHooksTest {
    /**
     * No content is set on this rule; its finders query whatever the launched MainActivity
     * composed.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<RentaroApp>()
    /**
     * The `!!` makes a test fail here if there is no external files dir; every clip, result and
     * shot path below resolves under it.
     */
    private val files get() = app.getExternalFilesDir(null)!!
    /**
     * JUnit makes a new instance for each test, so this runs before every test.
     */
    init { StandInServer.start() }

    /** The hooks' switches outlive the Activity: off again for the tests that follow. */
    @After fun switchOff() {
        LeavingDemo.on = false; ClipsDemo.active = null; EditorScreensFlags.demo = false
        StoreDev.updateDemo = null; VideoPackDemo.arm = null
    }

    /**
     * Only String extras go in; a Boolean extra such as "fg" is added by the caller afterwards.
     */
    private fun intent(vararg extras: Pair<String, String>) =
        Intent(app, MainActivity::class.java).apply { extras.forEach { (k, v) -> putExtra(k, v) } }

    /**
     * `use` closes the scenario even when [check] throws, so each launch ends before the next one
     * starts; the check's value is returned.
     */
    private fun <T> with(vararg extras: Pair<String, String>, check: () -> T): T =
        ActivityScenario.launch<MainActivity>(intent(*extras)).use { check() }

    /** Turns the main looper and Compose's clock while the app's own threads run, until [done] holds. */
    private fun until(what: String = "", ms: Long = 30_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        // runCatching turns a throwing [done] into false, so a lookup that fails before the screen
        // exists keeps polling.
        while (!runCatching(done).getOrDefault(false)) {
            // The deadline is checked before each round; past 30_000 ms the IllegalStateException
            // names [what], e.g. "timed out: login".
            check(System.currentTimeMillis() < end) { "timed out: $what" }
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            rule.mainClock.advanceTimeBy(100)
            // Real sleep so the app's threads can progress between the simulated 100 ms steps.
            Thread.sleep(30)
        }
    }

    /**
     * A substring match with no assertion: an empty node list just means not shown yet.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * ShadowLog keeps all of the test's logs, so a line logged before polling starts still counts.
     */
    private fun logged(tag: String, text: String) = ShadowLog.getLogsForTag(tag).any { text in it.msg }
    /**
     * The folder decides which hook finds "clip.mp4": demo for the screen, video, shot and export
     * hooks, bench for the bench.
     */
    private fun clip(folder: String) = SmallClip.at(File(files, "$folder/clip.mp4"))

    /**
     * Each pair is a fresh launch, and the screen name also labels the timeout.
     */
    @Test fun demoScreenMountsEachScreenItNames() {
        clip("demo")
        listOf(
            "login" to "Forgot password?", "reset" to "Choose a new password", "expired" to "Link expired",
            "projects" to "Upgrade Now", "tutorial" to "Pauses और filler words", "settings" to "Sign out",
            "menu" to "Sign out", "help" to "GETTING STARTED", "clips" to "min of clips left",
            "onboarding" to "How did you find us?", "account" to "Current Plan", "plans" to "Have a code?",
            "payment" to "No payment method on file", "history" to "Could not load billing history",
            "prepare" to "Make captions", "picked" to "clip", "shared" to "Add a video", "leaving" to "One tap is enough.",
        ).forEach { (which, text) -> with("demoScreen" to which) { until(which) { shown(text) } } }
    }

    @Test fun demoVideoOpensTheEditorOnTheClip() {
        clip("demo")
        with("demoVideo" to "clip.mp4") { until { shown("Caption settings") } }
    }

    @Test fun benchRunsItsModesOnScreenAndWritesTheirResults() {
        clip("bench"); SmallClip.models(app)
        val results = File(files, "bench/results.txt")
        with("bench" to "clip.mp4", "modes" to "scan_r1") {
            // A finished run writes a line starting with the file name and the mode, e.g.
            // "clip.mp4 scan_r1: ".
            until { results.exists() && results.readText().startsWith("clip.mp4 scan_r1: ") }
            assertTrue(shown("Export bench"))
        }
    }

    @Test fun benchInTheForegroundRunsInEditBenchService() {
        clip("bench"); SmallClip.models(app)
        // With "fg" set to true the Activity finishes right in create and hands the bench to a
        // service.
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent("bench" to "clip.mp4", "modes" to "scan_r1")
            .putExtra("fg", true)).create().get()
        assertTrue(activity.isFinishing)
        // Robolectric only records the started service; the test creates it and delivers the start
        // command itself.
        val started = shadowOf(app).nextStartedService
        assertEquals(ComponentName(app, EditBenchService::class.java), started.component)
        Robolectric.buildService(EditBenchService::class.java, started).create().startCommand(0, 1)
        val results = File(files, "bench/results.txt")
        // No Activity is running now; `until` still turns the main looper for the service.
        until { results.exists() && results.readText().startsWith("clip.mp4 scan_r1: ") }
    }

    @Test fun style3ShotsWritesTheBriefsFrames() {
        // One frame named "one"; the hook writes its PNG as shots/style3_ plus the frame name.
        File(files, "demo/brief.json").apply { parentFile?.mkdirs() }.writeText(
            """{"frames":[{"name":"one","template":"clean","t":0.5,"words":[["Hello",0,900],["world",300,900]]}]}""",
        )
        with("style3Shots" to "brief.json") { until { logged("Style3Shots", "DONE") } }
        // Checked after the scenario has closed, so the file outlives the Activity.
        assertTrue(File(files, "shots/style3_one.png").length() > 0)
    }

    @Test fun roomShotsMountsTheEditorOnTheClipAndLogs() {
        clip("demo")
        with("roomShots" to "clip.mp4") { until { logged("RentaroRoom", "preview:") } }
        // Besides logging, the hook writes lp/log.txt, whose project line is checked here.
        assertTrue(File(files, "lp/log.txt").readText().contains("project: clip.mp4, 0 captions from no subtitles"))
    }

    /** As far as the host goes: acquireLatestImage never returns on Robolectric's ImageReader, so the first shot
     *  is never saved here. The hook gets as far as the editor on its virtual display. */
    @Test fun styleShotsMountsTheEditorOnItsDisplay() {
        clip("demo")
        with("styleShots" to "clip.mp4") { until { shown("Caption settings") } }
    }

    @Test fun storeDevShowsTheUpdateCard() {
        with("updateDemo" to "card") { until { shown("A new version of Rentaro is out.") } }
    }

    @Test fun exportDemoShowsTheFailedExport() {
        clip("demo")
        // Two hooks together: demoVideo opens the editor, and exportDemo forces the failed-export
        // state.
        with("demoVideo" to "clip.mp4", "exportDemo" to "failed") { until { shown("The video encoder stopped at 0:12") } }
    }

    @Test fun packArmPutsThePacksNoteOnTheMinutesPaywall() {
        clip("demo")
        with("demoVideo" to "clip.mp4", "demoOpen" to "minutes", "packArm" to "pack") {
            until { shown("You've used all 2m of caption minutes in your free plan this month.") }
            // Asserted inside `with` so the log is read while the Activity is still running.
            assertTrue(logged("RentaroVideoPack", "arm=pack"))
        }
    }
}
