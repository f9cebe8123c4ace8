package com.rentaro.app.ui.account

import android.app.Application
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.rentaro.app.AppGraph
import com.rentaro.app.ui.ScreenRule
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w411dp-h2400dp")
class SubscriptionScreenTest {
    private val screen = ScreenRule()
    @get:Rule val chain = screen.chain
    private val rule = screen.compose
    private val server = StandInServer.start()
    private val graph = AppGraph(RuntimeEnvironment.getApplication())

    init { runBlocking { graph.auth.signUp("gil${System.nanoTime()}@mail.example", "secret-6") } }

    private fun shows(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test fun theAccountShowsThePlanThenItsPlansAndHistoryTabs() {
        rule.setContent { SubscriptionScreen(graph, kind = null, onClose = {}) }
        shows("Current Plan")
        rule.onNodeWithText("Plans & Upgrades").performClick()
        shows("twice the minutes")
        rule.onAllNodesWithText("Billing History")[0].performClick()
        shows("No purchases yet.")
    }

    @Test fun aCouponTheBillingStandInRefusesSaysSo() {
        rule.setContent { SubscriptionScreen(graph, kind = "plans", onClose = {}) }
        shows("Have a code?")
        rule.onNodeWithText("Have a code?").performClick()
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("NOPE10")
        rule.onNodeWithText("Apply").performClick()
        shows("That code is not valid.")
    }
}
