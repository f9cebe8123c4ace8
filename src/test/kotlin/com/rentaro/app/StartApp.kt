package com.rentaro.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.MediaFormat
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaCodec
import standin.StandInServer
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.test.StandardTestDispatcher

/**
 * The start command (README, "Run the app"): starts the program the way Android would, under
 * Robolectric. Not a test: surefire runs it only when named (-Dtest=StartApp).
 *
 * -Dstart.action, -Dstart.data, -Dstart.type   the launch Intent (default: MAIN/LAUNCHER)
 * -Dstart.stream=FILE                          EXTRA_STREAM, a file copied into the app's cache
 * -Dstart.extras="k=v;k:b=true;k:i=3"          string, boolean and int extras
 * -Dstart.files="SRC=DEST;..."                 copied into the external files dir first (demo/x.mp4)
 * -Dstart.steps="type:LABEL=TEXT|click:TEXT[#N]|back|wait:MS"   (#N: the Nth node showing TEXT)
 * -Dstart.out=DIR                              PNGs of the window after each step, the app's external files in DIR/files (target/start)
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [StartMedia.DeviceExtractor::class, StartMedia.DeviceRetriever::class])
@RunWith(RobolectricTestRunner::class)
class StartApp {
    // Effects run on a standard test dispatcher, driven from the main thread: after a withContext the
    // app's coroutines resume there, as on a device.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val rule = createEmptyComposeRule(StandardTestDispatcher())

    private val out = File(System.getProperty("start.out") ?: "target/start").apply { mkdirs() }
    private var shot = 0
    private var logged = 0

    @Test fun start() {
        StandInServer.start()
        // The device's decoder for raw PCM sound passes the samples through.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_RAW, ShadowMediaCodec.CodecConfig(1 shl 16, 1 shl 16) { i, o -> o.put(i) })
        val app = ApplicationProvider.getApplicationContext<RentaroApp>()
        prop("start.files").split(';').filter { it.contains('=') }.forEach { pair ->
            val (src, dest) = pair.split('=', limit = 2)
            File(src).copyTo(File(app.getExternalFilesDir(null), dest), overwrite = true)
        }
        val intent = Intent(app, MainActivity::class.java)
            .setAction(System.getProperty("start.action") ?: Intent.ACTION_MAIN)
        System.getProperty("start.data")?.let { intent.data = Uri.parse(it) }
        System.getProperty("start.type")?.let { if (intent.data != null) intent.setDataAndType(intent.data, it) else intent.type = it }
        System.getProperty("start.stream")?.let { path ->
            val copy = File(app.cacheDir, File(path).name).also { File(path).copyTo(it, overwrite = true) }
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(copy))
        }
        prop("start.extras").split(';').filter { it.contains('=') }.forEach { pair ->
            val (key, value) = pair.split('=', limit = 2)
            when {
                key.endsWith(":b") -> intent.putExtra(key.dropLast(2), value.toBoolean())
                key.endsWith(":i") -> intent.putExtra(key.dropLast(2), value.toInt())
                else -> intent.putExtra(key, value)
            }
        }
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            settle(1500)
            capture(scenario, "start")
            prop("start.steps").split('|').filter { it.isNotBlank() }.forEach { step ->
                val verb = step.substringBefore(':')
                val arg = step.substringAfter(':', "")
                when (verb) {
                    "type" -> {
                        val (label, text) = arg.split('=', limit = 2)
                        val node = rule.onAllNodes(hasSetTextAction() and hasText(label, substring = true))[0]
                        node.performTextReplacement(text)
                    }
                    "click" -> rule.onAllNodesWithText(arg.substringBefore('#'), substring = true)
                        .get(arg.substringAfter('#', "1").toInt() - 1).performClick()
                    "back" -> scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                    "wait" -> settle(arg.toLong())
                    else -> error("unknown step: $step")
                }
                settle(if (verb == "wait") 0 else 800)
                capture(scenario, step)
            }
        }
        // What the app wrote to its external files (the hooks' PNGs and logs), beside the window's PNGs.
        app.getExternalFilesDir(null)?.copyRecursively(File(out, "files"), overwrite = true)
    }

    private fun prop(name: String) = System.getProperty(name).orEmpty()

    /** Lets the app's threads run for [ms] (the stand-in answers on real sockets) while the main looper's and Compose's clocks move with the time waited. */
    private fun settle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        do {
            ShadowLooper.shadowMainLooper().idleFor(20, TimeUnit.MILLISECONDS)
            rule.mainClock.advanceTimeBy(20)
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
        rule.waitForIdle()
    }

    /** Writes the window as a PNG and prints the log lines since the last step. */
    private fun capture(scenario: ActivityScenario<MainActivity>, step: String) {
        scenario.onActivity { activity ->
            val root = activity.window.decorView
            val bmp = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bmp))
            val file = File(out, "%02d-%s.png".format(shot++, step.replace(Regex("[^A-Za-z0-9]+"), "_").take(40)))
            file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("== step: $step -> ${file.path}")
        }
        val logs = ShadowLog.getLogs()
        logs.drop(logged).forEach { println("log ${it.tag}: ${it.msg}" + (it.throwable?.let { t -> " ($t)" } ?: "")) }
        logged = logs.size
    }
}
