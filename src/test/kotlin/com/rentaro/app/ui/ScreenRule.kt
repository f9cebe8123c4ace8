package com.rentaro.app.ui

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.rules.ActivityScenarioRule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/**
 * A Compose rule on a plain ComponentActivity for the screens that MainActivity hosts: the app's
 * manifest names only MainActivity, so the host activity is registered with the package manager
 * first. Use as `@get:Rule val chain = screenRule.chain` and drive `screenRule.compose`.
 * [effects] runs the screen's coroutines (e.g. a StandardTestDispatcher, so that after a withContext
 * they resume on the main thread, as on a device).
 */
@OptIn(ExperimentalTestApi::class)
class ScreenRule(effects: CoroutineContext = EmptyCoroutineContext) {
    val compose: AndroidComposeTestRule<ActivityScenarioRule<ComponentActivity>, ComponentActivity> =
        createAndroidComposeRule<ComponentActivity>(effects)
    private val register = object : ExternalResource() {
        override fun before() {
            val app = RuntimeEnvironment.getApplication()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }
    val chain: TestRule = RuleChain.outerRule(register).around(compose)
}
