package com.rentaro.app

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

/** MainActivity as the launcher starts it, and one of its DEV hooks. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<RentaroApp>()

    @Test fun thePlainStartShowsTheSignInScreen() {
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java).setAction(Intent.ACTION_MAIN)).use {
            rule.waitForIdle()
            assertTrue(rule.onAllNodesWithText("Email address").fetchSemanticsNodes().isNotEmpty())
        }
    }

    @Test fun theWmTileHookWritesItsPng() {
        val out = File(app.getExternalFilesDir(null), "lp/t1.png")
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java).putExtra("wmTile", "t1")).use {
            val end = System.currentTimeMillis() + 20_000
            while (!out.exists() && System.currentTimeMillis() < end) { ShadowLooper.idleMainLooper(); Thread.sleep(50) }
            assertTrue(out.length() > 0)
        }
    }
}
