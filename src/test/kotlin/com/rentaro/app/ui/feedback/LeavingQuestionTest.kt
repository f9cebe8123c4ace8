/*
 * Checks when LeavingQuestion offers its reason choices, using a StandInServer and an AppGraph
 * built on the Robolectric application. Each test signs up a distinct email, marks that account
 * row as onboarded on the server, refreshes credits, and turns LeavingDemo on before composing.
 * The @After hook turns the demo off and clears its sent list, because that state lives on the
 * LeavingDemo object and would carry into later tests.
 */
package com.rentaro.app.ui.feedback

import android.app.Application
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.rentaro.app.AppGraph
import com.rentaro.app.data.feedback.LeavingDemo
import com.rentaro.app.ui.ScreenRule
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w411dp-h1400dp")
class LeavingQuestionTest {
    private val screen = ScreenRule()
    @get:Rule val chain = screen.chain
    private val rule = screen.compose
    private val server = StandInServer.start()
    private val graph = AppGraph(RuntimeEnvironment.getApplication())

    @After fun demoOff() { LeavingDemo.on = false; LeavingDemo.sent.clear() }

    @Test fun anOnboardedFreeUserAnswersTheLeavingQuestion() {
        // nanoTime makes each email distinct, so rowByEmail finds only this test's account.
        val email = "hal${System.nanoTime()}@mail.example"
        runBlocking { graph.auth.signUp(email, "secret-7") }
        // The onboarded time is written straight to the server's row, and the refresh that follows
        // reloads credits before the screen reads them.
        server.accounts.rowByEmail(email)!!.onboardedAt = Instant.now().toString()
        runBlocking { graph.credits.refresh() }
        // The stand-in server has no ended orders to ask about; the demo question stands in.
        LeavingDemo.on = true
        rule.setContent { LeavingQuestion(graph, onDashboard = false) }
        // Polls for up to 10 s until the option has been composed.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Too expensive for me").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Too expensive for me").performClick()
        rule.onNodeWithText("Send").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Thank you").fetchSemanticsNodes().isNotEmpty() }
        // Exactly one payload was sent, and it carries the reason code "price" for the chosen
        // option.
        assertTrue(LeavingDemo.sent.single().contains("\"reason\":\"price\""))
    }

    @Test fun noQuestionOnTheAccountScreen() {
        val email = "ida${System.nanoTime()}@mail.example"
        runBlocking { graph.auth.signUp(email, "secret-8") }
        server.accounts.rowByEmail(email)!!.onboardedAt = Instant.now().toString()
        runBlocking { graph.credits.refresh() }
        LeavingDemo.on = true
        rule.setContent { LeavingQuestion(graph, onDashboard = true) }
        // Moves the test clock on 6 s, so a question that appears after a delay would have had
        // time to show before the check.
        rule.mainClock.advanceTimeBy(6_000)
        rule.waitForIdle()
        assertTrue(rule.onAllNodesWithText("Too expensive for me").fetchSemanticsNodes().isEmpty())
    }
}
