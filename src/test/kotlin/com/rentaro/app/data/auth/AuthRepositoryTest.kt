/*
 * Exercises AuthRepository against StandInServer: sign-up, sign-out and sign-in through the
 * session state, and a session read back by a fresh repository. It also covers a refused password
 * reported on the events flow and an OAuth callback link that carries an error.
 */
package com.rentaro.app.data.auth

import android.app.Application
import android.net.Uri
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AuthRepositoryTest {
    private val server = StandInServer.start()
    private val app = RuntimeEnvironment.getApplication()

    @Test fun signUpThenSignInGivesASessionThatSurvivesARestart() = runBlocking {
        val auth = AuthRepository(app)
        assertTrue(auth.signUp("ana@mail.example", "secret-1"))
        auth.signOut()
        assertNull(auth.session.value)

        auth.signIn("ana@mail.example", "secret-1")
        val s = auth.session.value!!
        assertEquals("ana@mail.example", s.email)
        assertEquals(s.accessToken, auth.accessToken())
        // A new repository (the next start of the app) reads the kept session.
        assertEquals(s, AuthRepository(app).session.value)
    }

    @Test fun aWrongPasswordIsRefusedAndLeavesNoSession() = runBlocking {
        val auth = AuthRepository(app)
        auth.signUp("ben@mail.example", "secret-2")
        auth.signOut()
        // Started undispatched, the collector is already waiting on events.first() before signIn
        // runs, so an event emitted without replay can't be missed.
        val event = async(start = CoroutineStart.UNDISPATCHED) { auth.events.first() }
        auth.signIn("ben@mail.example", "wrong-password")
        assertEquals(AuthRepository.AuthEvent.Failed("Invalid login credentials"), event.await())
        assertNull(auth.session.value)
        // With no session, accessToken throws rather than returning a token.
        assertFalse(runCatching { auth.accessToken() }.isSuccess)
    }

    @Test fun aLinksErrorReadsItsPlusSignsAsSpaces() = runBlocking {
        val link = Uri.parse("rentaro://auth-callback#error=unsupported_provider&error_description=Sign-in+with+google+is+not+available+here")
        // The error sits in the link's fragment after #. completeOAuth throws with
        // error_description as the message, each + turned into a space.
        val e = runCatching { AuthRepository(app).completeOAuth(link) }.exceptionOrNull()
        assertEquals("Sign-in with google is not available here", e?.message)
    }
}
