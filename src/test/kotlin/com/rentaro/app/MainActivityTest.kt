/*
 * Launches MainActivity with the Intents a device would send (plain MAIN, a shared video, auth
 * callback, recovery and referral links) and follows the UI to the expected screen. Accounts are
 * created on the StandInServer through AuthRepository before launch, and `shows` waits for
 * on-screen text. Passing app.graph.auth to `account` starts the app signed in; the default builds
 * a separate repository whose session the app does not share. Every instance gets its own email,
 * so signUp never meets an address already registered.
 */
package com.rentaro.app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.rentaro.app.ai.SmallClip
import com.rentaro.app.data.auth.AuthRepository
import com.rentaro.app.ui.editor.EditorRule
import com.rentaro.core.edit.CaptionEdits
import com.rentaro.core.model.Transcript
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import standin.StandInServer
import java.io.File
import java.time.Instant

/** MainActivity as the launcher starts it: its routes, and one of its DEV hooks. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class MainActivityTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<RentaroApp>()
    /**
     * Kept as a field so tests can reach `server.accounts`.
     */
    private val server = StandInServer.start()
    /**
     * nanoTime gives each test instance an address not yet signed up.
     */
    private val email = "ma${System.nanoTime()}@mail.example"

    /**
     * setClass makes any Intent explicit and keeps its action, data and extras.
     */
    private fun start(intent: Intent = Intent(Intent.ACTION_MAIN)) =
        ActivityScenario.launch<MainActivity>(intent.setClass(app, MainActivity::class.java))

    private fun shows(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** The stand-in's account for [email], onboarded already (no first-run question over the dashboard). */
    private fun account(signIn: AuthRepository? = null): AuthRepository {
        val auth = signIn ?: AuthRepository(app)
        runBlocking { auth.signUp(email, "secret-7") }
        // The `!!` fails if signUp made no row for [email].
        server.accounts.rowByEmail(email)!!.onboardedAt = Instant.now().toString()
        return auth
    }

    /** A sign-in link as the provider hands it back, for a session the app has not seen. */
    private fun callback(extra: String = "") = account().session.value!!.let {
        // The tokens ride in the fragment; [extra] is appended, e.g. "&type=recovery" gives
        // "...expires_in=3600&type=recovery".
        Uri.parse("rentaro://auth-callback#access_token=${it.accessToken}&refresh_token=${it.refreshToken}&expires_in=3600$extra")
    }

    @Test fun thePlainStartShowsTheSignInScreen() {
        start().use {
            rule.waitForIdle()
            // A one-off check after idling, with no polling.
            assertTrue(rule.onAllNodesWithText("Email address").fetchSemanticsNodes().isNotEmpty())
        }
    }

    @Test fun signingInReachesTheDashboard() {
        // The account exists, but the app's own repository holds no session, so the launch opens
        // on sign-in.
        runBlocking { account().signOut() }
        start().use {
            shows("Email address")
            rule.onAllNodes(hasSetTextAction())[0].performTextInput(email)
            rule.onAllNodes(hasSetTextAction())[1].performTextInput("secret-7")
            // More than one node shows "Sign in"; the click goes to the second.
            rule.onAllNodesWithText("Sign in")[1].performClick()
            shows("Add a video")
        }
    }

    @Test fun aSharedVideoIsHeldOnTheDashboardWithoutAProject() {
        account(app.graph.auth)
        // 64 zero bytes, not a playable video: only the dashboard holding the share is checked.
        val clip = File(app.cacheDir, "beach.mp4").apply { writeBytes(ByteArray(64)) }
        val send = Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(clip))
        start(send).use {
            shows("Make captions")
            shows("Add a video")
            // Sharing alone must not create a project.
            assertEquals(emptyList<Any>(), app.graph.projects.projects.value)
        }
    }

    @Test fun aProjectOnTheDashboardOpensInTheEditor() {
        account(app.graph.auth)
        val picked = SmallClip.at(File(app.cacheDir, "talk.mp4"))
        // A real clip also goes under filesDir/projects, at the path this test expects for the
        // project's source file.
        SmallClip.at(File(app.filesDir, "projects/f_64_talk.mp4/source.mp4"))
        val p = runBlocking {
            val made = app.graph.projects.create(Uri.fromFile(picked))
            app.graph.projects.save(CaptionEdits.rebreak(made.copy(transcript = Transcript(EditorRule.WORDS)), 3))
        }
        start().use {
            shows(p.title)
            // The caption words appear only in the editor, not on the dashboard card.
            assertTrue(rule.onAllNodesWithText("friends.", substring = true).fetchSemanticsNodes().isEmpty())
            rule.onNodeWithText(p.title).performClick()
            shows("friends.")
        }
    }

    @Test fun theAuthCallbackLinkSignsInTheRunningApp() {
        // The provider's page hands the link back to the running (singleTask) activity.
        Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup().use { running ->
            shows("Email address")
            // newIntent delivers the link to the running Activity instead of starting another.
            running.newIntent(Intent(Intent.ACTION_VIEW, callback()))
            shows("Add a video")
            // The app's own repository now holds the session carried by the link.
            assertEquals(email, app.graph.auth.session.value?.email)
        }
    }

    @Test fun aRecoveryLinkOpensTheResetPasswordScreen() {
        start(Intent(Intent.ACTION_VIEW, callback("&type=recovery"))).use {
            shows("Choose a new password")
            rule.onAllNodes(hasSetTextAction())[0].performTextInput("new-secret-8")
            rule.onAllNodes(hasSetTextAction())[1].performTextInput("new-secret-8")
            rule.onNodeWithText("Update Password").performClick()
            shows("Password updated")
        }
        // A fresh repository signing in with the new password shows the change took effect on the
        // server.
        val again = AuthRepository(app)
        runBlocking { again.signIn(email, "new-secret-8") }
        assertEquals(email, again.session.value?.email)
    }

    @Test fun aReferralLinkKeepsItsCode() {
        start(Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/?ref=Friend_7"))).use {
            // The code is saved lowercased: "Friend_7" becomes "friend_7".
            assertEquals("friend_7", app.graph.onboarding.savedRef())
        }
    }

    @Test fun theSiteNoticeHookShowsItsNotice() {
        start(Intent(Intent.ACTION_MAIN).putExtra("siteNotice", "Maintenance tonight at 22:00")).use {
            shows("Maintenance tonight at 22:00")
        }
    }

    @Test fun billingHistoryOpensTheAccountOnItsTab() {
        account(app.graph.auth)
        start().use {
            shows("Add a video")
            rule.onNodeWithText("Settings").performClick()
            rule.onNodeWithText("Billing history").performClick()
            shows("No purchases yet.")
        }
    }

    @Test fun theWmTileHookWritesItsPng() {
        val out = File(app.getExternalFilesDir(null), "lp/t1.png")
        start(Intent().putExtra("wmTile", "t1")).use {
            val end = System.currentTimeMillis() + 20_000
            // Manual polling for up to 20 s, because the hook writes lp/t1.png off the main
            // thread.
            while (out.length() == 0L && System.currentTimeMillis() < end) { ShadowLooper.idleMainLooper(); Thread.sleep(50) }
            assertTrue(out.length() > 0)
        }
    }
}
