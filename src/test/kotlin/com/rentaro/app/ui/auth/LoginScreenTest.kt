/*
 * Drives LoginScreen with a real AuthRepository while StandInServer runs, covering sign-in, a
 * refused password, sign-up, the reset link and the refusal of a throwaway address, plus
 * validateSignupEmail called directly. Every screen test types through type, which finds fields by
 * their set-text action, so the email field must come first on screen and the password second.
 * Results are read from auth.session or from the server's accounts table. Each wait gives up after
 * ten seconds.
 */
package com.rentaro.app.ui.auth

import android.app.Application
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.rentaro.app.data.auth.AuthRepository
import com.rentaro.app.ui.ScreenRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w411dp-h1400dp")
class LoginScreenTest {
    private val screen = ScreenRule()
    @get:Rule val chain = screen.chain
    private val rule = screen.compose
    /**
     * Started for each test instance; its accounts table is where the sign-up tests look for a
     * row.
     */
    private val server = StandInServer.start()
    private val auth = AuthRepository(RuntimeEnvironment.getApplication())
    /**
     * nanoTime gives each test instance its own address, so sign-ups in different tests don't land
     * on one account.
     */
    private val email = "ui${System.nanoTime()}@mail.example"
    /**
     * Same unique local part, on a domain that the sign-up check treats as disposable.
     */
    private val throwaway = "ui${System.nanoTime()}@mailinator.com"

    private fun type(email: String, password: String?) {
        // Index 0 is the email field; the second field is typed only when a password is given,
        // because the reset form asks for the email alone.
        rule.onAllNodes(hasSetTextAction())[0].performTextInput(email)
        if (password != null) rule.onAllNodes(hasSetTextAction())[1].performTextInput(password)
    }

    /**
     * waitUntil throws if the condition is still false after ten seconds, which fails the test.
     */
    private fun waitFor(what: () -> Boolean) = rule.waitUntil(10_000) { what() }

    @Test fun signInWithEmailAndPassword() {
        // The account is made and then signed out before the screen is shown, so any session seen
        // afterwards can only come from the screen's own sign-in.
        runBlocking { auth.signUp(email, "secret-3"); auth.signOut() }
        rule.setContent { LoginScreen(auth) }
        type(email, "secret-3")
        // The label appears on two nodes, and the second match is the one that submits.
        rule.onAllNodesWithText("Sign in")[1].performClick()
        waitFor { auth.session.value != null }
        assertEquals(email, auth.session.value?.email)
    }

    @Test fun aWrongPasswordShowsTheServersReason() {
        runBlocking { auth.signUp(email, "secret-3"); auth.signOut() }
        rule.setContent { LoginScreen(auth) }
        type(email, "not-the-password")
        rule.onAllNodesWithText("Sign in")[1].performClick()
        // The reason shown is the server's error text, so the wait is on that exact string.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Invalid login credentials").fetchSemanticsNodes().isNotEmpty() }
        assertNull(auth.session.value)
    }

    @Test fun signUpMakesTheAccount() {
        rule.setContent { LoginScreen(auth) }
        // Switches the form to sign-up; the same label then appears twice, and [1] submits it.
        rule.onNodeWithText("Create account").performClick()
        type(email, "secret-4")
        rule.onAllNodesWithText("Create account")[1].performClick()
        waitFor { auth.session.value != null }
        // Checks the server side: a row must exist for the address, not only a local session.
        assertNotNull(server.accounts.rowByEmail(email))
    }

    @Test fun aResetLinkIsSent() {
        rule.setContent { LoginScreen(auth) }
        rule.onNodeWithText("Forgot password?").performClick()
        type(email, null)
        rule.onNodeWithText("Send reset link").performClick()
        // The test passes once the confirmation shows; nothing else is asserted.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("a reset link is on its way", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun aThrowawayAddressIsRefusedBeforeSignUp() {
        rule.setContent { LoginScreen(auth) }
        rule.onNodeWithText("Create account").performClick()
        type(throwaway, "secret-5")
        rule.onAllNodesWithText("Create account")[1].performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("permanent email address", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // The refusal comes before any request, so the server holds no row for the address.
        assertNull(server.accounts.rowByEmail(throwaway))
    }

    @Test fun signUpEmailRules() {
        assertEquals("Please enter a valid email address.", validateSignupEmail("no-at-sign"))
        // Spaces and capitals don't get a disposable domain through: a non-null result is an error
        // message.
        assertNotNull(validateSignupEmail(" Guy@YOPMAIL.com "))
        assertNull(validateSignupEmail("guy@mail.example"))
    }
}
