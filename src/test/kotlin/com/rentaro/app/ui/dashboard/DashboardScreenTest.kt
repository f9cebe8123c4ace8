package com.rentaro.app.ui.dashboard

import android.app.Application
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.rentaro.app.AppGraph
import com.rentaro.app.ui.ScreenRule
import com.rentaro.core.model.Project
import com.rentaro.core.plan.PlanCountdown
import com.rentaro.core.plan.Tiers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import standin.StandInServer
import java.time.Instant

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w411dp-h1400dp")
class DashboardScreenTest {
    private val screen = ScreenRule()
    @get:Rule val chain = screen.chain
    private val rule = screen.compose
    private val server = StandInServer.start()
    private val graph = AppGraph(RuntimeEnvironment.getApplication())

    @Test fun theProjectsListShowsTheProjectsAndOpensOne() {
        val email = "jo${System.nanoTime()}@mail.example"
        runBlocking {
            graph.auth.signUp(email, "secret-9")
            val now = System.currentTimeMillis()
            graph.projects.save(Project("p-beach", "Beach day", now, now, "/missing.mp4", 12_000L, 1080, 1920))
        }
        // A returning user: the "How did you find us?" question was answered before.
        server.accounts.rowByEmail(email)!!.onboardedAt = Instant.now().toString()
        var opened: Project? = null
        rule.setContent { DashboardScreen(graph, onOpenProject = { opened = it }, onUpgrade = {}) }
        rule.waitUntil(10_000) { rule.onAllNodesWithText("FREE").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Beach day").performClick()
        assertEquals("p-beach", opened?.id)
    }

    @Test fun aTourReplayedFromSettingsShowsItsFirstStep() {
        rule.setContent { DashboardScreen(graph, onOpenProject = {}, onUpgrade = {}, dest = Dest.SETTINGS) }
        rule.onNodeWithText("Replay the tour").performClick()
        // Its first step points at "Add a video", on the Projects tab.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Start with a video").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun aTappedLessonOpensInTheLessonPlayer() {
        rule.setContent { DashboardScreen(graph, onOpenProject = {}, onUpgrade = {}, dest = Dest.TUTORIAL) }
        // The course's titles are read under the blank language key, which the Hindi one holds.
        rule.onNodeWithText("आपकी पहली captioned reel").performClick()
        rule.onNodeWithText("Lesson 01").assertExists()
        // The player reads the lesson from the manifest: its blank id is in no entry, so it is not out yet.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Coming soon").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun aCopyIsTitledAfterItsOriginalAndSharesItsVideo() = runBlocking {
        val now = System.currentTimeMillis()
        val beach = graph.projects.save(Project("p-beach", "Beach day", now, now, "/missing.mp4", 12_000L, 1080, 1920))
        assertNull(duplicate(graph, beach))
        val first = graph.projects.projects.value.single { it.id != beach.id }
        assertNull(duplicate(graph, first))
        val second = graph.projects.projects.value.single { it.id != beach.id && it.id != first.id }
        assertEquals(listOf("Beach day (copy)", "Beach day (copy 2)"), listOf(first.title, second.title))
        // A copy of a copy still points at the first video, whose unlocks it shares.
        assertEquals(listOf("p-beach", "p-beach"), listOf(first.origin.copyOf, second.origin.copyOf))
    }

    @Test fun planLabels() {
        assertEquals("Editor", Tiers.name("editor"))
        assertEquals("Free", Tiers.name("gold"))
        val now = Instant.parse("2026-03-01T00:00:00Z").toEpochMilli()
        fun at(hours: Long) = Instant.ofEpochMilli(now + hours * 3_600_000).toString()
        // A paid plan counts down to its renewal first, then to its end; days round up.
        assertEquals("Renews in 2 days", PlanCountdown.of(true, at(36), at(240), null, now)!!.label)
        assertEquals("1 day left", PlanCountdown.of(true, at(-1), at(1), null, now)!!.label)
        // A free plan shows only its allowance reset, never below 0 days.
        assertEquals("Allowance resets in 0 days", PlanCountdown.of(false, at(36), at(36), now - 5_000, now)!!.label)
        assertNull(PlanCountdown.of(false, at(36), null, null, now))
    }
}
