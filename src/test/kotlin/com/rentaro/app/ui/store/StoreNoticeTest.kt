/*
 * Checks that StoreNotice shows its update card when PrefsUpdateMemory already records a newer
 * build, and that "Not now" hides the card and stores the dismissal. The memory is seeded before
 * composition with a check time of now and a latest build code. A second PrefsUpdateMemory built
 * afterwards reads dismissedCode, which shows that the dismissal reached storage and was not only
 * held in the composable.
 */
package com.rentaro.app.ui.store

import android.app.Application
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.rentaro.app.data.update.PrefsUpdateMemory
import com.rentaro.app.ui.ScreenRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w411dp-h900dp")
class StoreNoticeTest {
    private val screen = ScreenRule()
    @get:Rule val chain = screen.chain
    private val rule = screen.compose

    @Test fun aNewerBuildShowsTheCardAndNotNowPutsItAway() {
        // Today's check already found build 9; this app is build 8.
        val memory = PrefsUpdateMemory(RuntimeEnvironment.getApplication())
        // A check time of now marks the stored result as current for this run.
        memory.lastCheckMs = System.currentTimeMillis()
        memory.latestCode = 9L
        rule.setContent { Box(Modifier.fillMaxSize()) { StoreNotice() } }
        // Waits up to 5 s for the card to appear.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("A new version of Rentaro is out.").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Not now").performClick()
        rule.waitForIdle()
        assertTrue(rule.onAllNodesWithText("A new version of Rentaro is out.").fetchSemanticsNodes().isEmpty())
        // A new instance reads what "Not now" wrote: the build code that was dismissed.
        assertEquals(9L, PrefsUpdateMemory(RuntimeEnvironment.getApplication()).dismissedCode)
    }
}
