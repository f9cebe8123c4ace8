/*
 * Checks that CreditsStore reads a user's credits from that user's account row on StandInServer.
 * It marks itself loaded only after the first refresh and keeps the last credits when a refresh
 * gets nothing.
 */
package com.rentaro.app.data.account

import android.app.Application
import com.rentaro.app.data.auth.AuthRepository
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
class CreditsStoreTest {
    private val server = StandInServer.start()
    private val app = RuntimeEnvironment.getApplication()

    @Test fun creditsComeFromTheSignedInUsersRow() = runBlocking {
        val auth = AuthRepository(app)
        auth.signUp("cara@mail.example", "secret-3")
        // Two watermark credits and 45 stt seconds set on the row, to be read back as
        // watermarkFree and sttSecondsUsed.
        server.accounts.rowByEmail("cara@mail.example")!!.apply { wmCredits = 2; sttSecondsUsed = 45 }
        val store = CreditsStore(auth, app)
        assertFalse(store.loaded.value)

        val c = store.refresh()!!
        assertEquals("free", c.plan)
        assertEquals(45, c.sttSecondsUsed)
        assertTrue(c.watermarkFree) // the two watermark credits
        assertEquals(c, store.credits.value)
        assertTrue(store.loaded.value)
        // AccountRepository built over the same auth reads the same plan.
        assertEquals("free", AccountRepository(auth, app).plan().id)

        // Signed out, the row can't be read: nothing new, and the last credits stay shown.
        auth.signOut()
        assertNull(store.refresh())
        assertEquals(c, store.credits.value)
    }
}
