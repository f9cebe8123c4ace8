/*
 * Drives SubscriptionScreen in a Compose rule against StandInServer, signed in as a new user. It
 * covers the account and plan tabs, coupon codes on the plans view, a refused cancel, the
 * halted-renewal banner's layout and the invite link. Two tests sign out and feed credits in
 * through demo instead, so the screen shows a subscription the server can't cancel.
 */
package com.rentaro.app.ui.account

import android.app.Application
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.rentaro.app.AppGraph
import com.rentaro.app.ui.ScreenRule
import com.rentaro.core.plan.UserCredits
import java.time.Instant
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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

    /**
     * nanoTime gives each instance a new address, so the sign-up in init never meets one already
     * registered.
     */
    private val email = "gil${System.nanoTime()}@mail.example"

    init { runBlocking { graph.auth.signUp(email, "secret-6") } }

    /**
     * Waits up to 10 s for any node whose text contains the given text.
     */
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

    @Test fun aCodeFromTheSettingLowersThePriceAndAnUnknownOneIsRefused() {
        // Sets the single code WELCOME20 with the number 20, which the price below shows as 20%
        // off. It is cleared in finally so later tests see no codes.
        System.setProperty("standin.coupons", "WELCOME20:20")
        try {
            rule.setContent { SubscriptionScreen(graph, kind = "plans", onClose = {}) }
            shows("Have a code?")
            rule.onNodeWithText("Have a code?").performClick()
            // The first node that takes text input is the code field.
            rule.onAllNodes(hasSetTextAction())[0].performTextInput("NOPE10")
            rule.onNodeWithText("Apply").performClick()
            shows("That code is not valid.")
            rule.onAllNodes(hasSetTextAction())[0].performTextClearance()
            rule.onAllNodes(hasSetTextAction())[0].performTextInput("WELCOME20")
            // After applying, 349 × 0.8 = 279.2 is the price waited for.
            rule.onNodeWithText("Apply").performClick()
            // Starter's ₹349 month, 20% off.
            shows("₹279.2")
        } finally {
            System.clearProperty("standin.coupons")
        }
    }

    @Test fun aRefusedCancelShowsWhyAndThePlanStays() {
        // Signed out, so the credits shown come only from demo below, and cancelling finds no
        // subscription on the server.
        runBlocking { graph.auth.signOut() }
        val row = buildJsonObject {
            put("plan", "editor"); put("plan_source", "subscription")
            put("rzp_subscription_id", "sub_1"); put("sub_status", "active")
        }
        graph.credits.demo(UserCredits.fromRow(row, System.currentTimeMillis()))
        rule.setContent { SubscriptionScreen(graph, kind = "payment", onClose = {}) }
        shows("No questions asked.")
        // More than one node carries the text Cancel subscription; the second is clicked.
        rule.onAllNodesWithText("Cancel subscription")[1].performClick()
        rule.onNodeWithText("Yes, cancel").performClick()
        shows("There is no subscription to cancel.")
        // After the refusal the confirmation stays open, and the demo credits keep status active.
        rule.onNodeWithText("Yes, cancel").assertExists()
        assertEquals("active", graph.credits.credits.value?.subStatus)
    }

    @Test fun aHaltedRenewalsBannerSetsItsLinesOneUnderAnother() {
        runBlocking { graph.auth.signOut() }
        val row = buildJsonObject {
            put("plan", "editor"); put("plan_source", "subscription")
            put("rzp_subscription_id", "sub_1"); put("sub_status", "halted")
            // Expiry three days ahead, 3 × 86,400 s, so the banner has time left to report.
            put("plan_expires_at", Instant.now().plusSeconds(3 * 86_400L).toString())
        }
        graph.credits.demo(UserCredits.fromRow(row, System.currentTimeMillis()))
        rule.setContent { SubscriptionScreen(graph, kind = null, onClose = {}) }
        shows("Autopay needs attention")
        val head = rule.onNodeWithText("Autopay needs attention").getBoundsInRoot()
        val text = rule.onNodeWithText("You still have", substring = true).getBoundsInRoot()
        // The body's top at or below the title's bottom means the lines are stacked, not set side
        // by side.
        assertTrue(text.top >= head.bottom)
    }

    @Test fun theInviteCardShowsTheUsersLink() {
        rule.setContent { SubscriptionScreen(graph, kind = null, onClose = {}) }
        shows("Get my invite link")
        rule.onNodeWithText("Get my invite link").performClick()
        // The link ends with the first 8 characters of the account row's id.
        shows("https://app-site.example/invite/" + server.accounts.rowByEmail(email)!!.id.take(8))
    }
}
