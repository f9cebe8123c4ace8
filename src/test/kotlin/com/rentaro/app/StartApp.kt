package com.rentaro.app

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.media.MediaFormat
import android.net.Uri
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.WindowManagerGlobal
import androidx.activity.ComponentDialog
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.semantics.ScrollAxisRange
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.unit.toSize
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.util.ReflectionHelpers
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
 * -Dstart.steps="type:LABEL=TEXT|click:TEXT[#N]|scroll:TEXT[#N]|tap:X,Y|swipe:X1,Y1,X2,Y2|pick:FILE|mail|back|wait:MS"
 *                                              (#N: the Nth node showing TEXT; see README)
 * -Dstart.out=DIR                              PNGs of the window after each step, the app's external files in DIR/files (target/start)
 * -Dstart.qualifiers=Q                         the device (default: a phone's window, w400dp-h860dp)
 * -Dstart.bound=S                              seconds a step or the close may take before the run ends (180)
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp", shadows = [StartMedia.DeviceExtractor::class, StartMedia.DeviceRetriever::class, StartMedia.DeviceCodec::class])
@RunWith(RobolectricTestRunner::class)
class StartApp {
    // Effects run on a standard test dispatcher, driven from the main thread: after a withContext the
    // app's coroutines resume there, as on a device.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val rule = createEmptyComposeRule(StandardTestDispatcher())

    private val out = File(System.getProperty("start.out") ?: "target/start").apply { mkdirs() }
    private var shot = 0
    private var logged = 0
    private var activity: MainActivity? = null
    private val services = HashMap<String, Service>()
    private var startId = 0
    private var answered: ShadowActivity.PermissionsRequest? = null
    private val bound = (System.getProperty("start.bound")?.toLong() ?: 180) * 1000

    @Test fun start() {
        System.getProperty("start.qualifiers")?.let { RuntimeEnvironment.setQualifiers(it) }
        val server = StandInServer.start()
        // The device's decoder for raw PCM sound passes the samples through.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_RAW, ShadowMediaCodec.CodecConfig(1 shl 16, 1 shl 16) { i, o -> o.put(i) })
        val app = ApplicationProvider.getApplicationContext<RentaroApp>()
        // What the app wrote to its external files (the hooks' PNGs and logs), beside the window's PNGs.
        val copy = { app.getExternalFilesDir(null)?.copyRecursively(File(out, "files"), overwrite = true) }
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
        val scenario = bounded("start", copy) {
            ActivityScenario.launch<MainActivity>(intent).also { scenario ->
                if (runCatching { scenario.onActivity { activity = it } }.isFailure) println("== the app finished its Activity")
                settle(1500)
                capture("start")
            }
        }
        for (step in prop("start.steps").split('|').filter { it.isNotBlank() }) {
            if (gone()) break
            val verb = step.substringBefore(':')
            val arg = step.substringAfter(':', "")
            val act = activity!!
            bounded("step $step", copy) {
                when (verb) {
                    "type" -> {
                        val (label, text) = arg.split('=', limit = 2)
                        val node = rule.onAllNodes(hasSetTextAction() and hasText(label, substring = true))[0]
                        node.performTextReplacement(text)
                    }
                    "click" -> nth(arg).performClick()
                    "scroll" -> scrollTo(arg)
                    "tap", "swipe" -> {
                        val p = arg.split(',').map { it.trim().toFloat() }
                        finger(p[0], p[1], p.getOrElse(2) { p[0] }, p.getOrElse(3) { p[1] }, if (verb == "tap") 0 else 12)
                    }
                    "pick" -> {
                        val asked = generateSequence { shadowOf(act).nextStartedActivityForResult }.lastOrNull()
                            ?: error("pick: the app asked for nothing")
                        val picked = Intent().setData(StartPicker.hand(File(arg))).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        shadowOf(act).callOnActivityResult(asked.requestCode, Activity.RESULT_OK, picked)
                    }
                    "mail" -> InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(
                        act, Intent(Intent.ACTION_VIEW, Uri.parse(server.accounts.lastMail ?: error("mail: no mail was sent"))),
                    )
                    "back" -> {
                        // The back key goes to the top window: an open popup or dialog closes before the Activity hears it.
                        val top = windows().last()
                        val dialog = runCatching { ReflectionHelpers.getField<Window>(top, "mWindow").callback }.getOrNull()
                        when {
                            top === act.window.decorView -> act.onBackPressedDispatcher.onBackPressed()
                            dialog is ComponentDialog -> dialog.onBackPressedDispatcher.onBackPressed()
                            else -> for (a in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) top.dispatchKeyEvent(KeyEvent(a, KeyEvent.KEYCODE_BACK))
                        }
                    }
                    "wait" -> settle(arg.toLong())
                    else -> error("unknown step: $step")
                }
                settle(if (verb == "wait") 0 else 800)
                capture(step)
            }
        }
        copy()
        bounded("close", copy) { scenario.close() }
        copy()
    }

    /**
     * Runs [block] on this thread while a watchdog waits [bound]; past it the run prints what did not
     * return and where this thread stands, copies the app's files and ends the JVM (nothing can stop the thread).
     */
    private fun <T> bounded(what: String, copy: () -> Any?, block: () -> T): T {
        val main = Thread.currentThread()
        val dog = Thread {
            try { Thread.sleep(bound) } catch (e: InterruptedException) { return@Thread }
            println("== $what did not return within ${bound / 1000} s; the run ends here. The main thread is at:\n  " +
                main.stackTrace.filterNot { it.className.startsWith("java.lang.invoke") }.take(8).joinToString("\n  "))
            runCatching(copy)
            System.out.flush()
            Thread.sleep(1500) // surefire's channel passes the lines on
            Runtime.getRuntime().halt(1)
        }.apply { isDaemon = true; start() }
        try { return block() } finally { dog.interrupt() }
    }

    /** A finger on the top window from (x1, y1) to (x2, y2) in window pixels, moving over [moves] frames. */
    private fun finger(x1: Float, y1: Float, x2: Float, y2: Float, moves: Int) {
        val top = windows().last()
        val at = IntArray(2).also { top.getLocationOnScreen(it) }
        val down = SystemClock.uptimeMillis()
        fun send(action: Int, t: Long, f: Float) =
            MotionEvent.obtain(down, t, action, x1 + (x2 - x1) * f - at[0], y1 + (y2 - y1) * f - at[1], 0).also { top.dispatchTouchEvent(it) }.recycle()
        send(MotionEvent.ACTION_DOWN, down, 0f)
        for (i in 1..moves) { settle(0); send(MotionEvent.ACTION_MOVE, down + 16L * i, i.toFloat() / moves) }
        send(MotionEvent.ACTION_UP, down + 16L * moves + 50, 1f)
    }

    private fun prop(name: String) = System.getProperty(name).orEmpty()

    /** The node showing TEXT; TEXT#N (N digits) is the Nth such node. */
    private fun nth(arg: String): SemanticsNodeInteraction {
        val n = arg.substringAfterLast('#', "").takeIf { it.isNotEmpty() && it.all(Char::isDigit) }
        val text = if (n == null) arg else arg.substringBeforeLast('#')
        // Nodes laid out with a size, in the unmerged tree (merging a large screen's semantics for every node takes minutes).
        val shown = SemanticsMatcher("has a size") { it.size.width > 0 && it.size.height > 0 }
        return rule.onAllNodes(hasText(text, substring = true) and shown, useUnmergedTree = true)[(n?.toInt() ?: 1) - 1]
    }

    private fun find(arg: String) = runCatching { nth(arg).fetchSemanticsNode() }.getOrNull()

    /**
     * Brings TEXT into the visible part of every scrolling container holding it, innermost first: the
     * part not clipped by an outer one nor covered by what is drawn after it (a bar below a sheet). One
     * not yet composed (a lazy list's or grid's later items) is first scrolled to. (performScrollTo
     * never ends here: the scroll it asks for runs on the effect dispatcher, which only [settle] moves.)
     */
    private fun scrollTo(arg: String) {
        if (find(arg) == null) search(arg)
        for (i in 1..12) {
            val node = find(arg) ?: error("scroll: $arg went away")
            val b = Rect(node.positionInRoot, node.size.toSize()) // boundsInRoot is clipped to what shows
            val chain = generateSequence(node.parent) { it.parent }.toList()
            val window = Rect(Offset.Zero, chain.last().size.toSize())
            fun delta(lo: Float, hi: Float, vlo: Float, vhi: Float) = if (lo < vlo) lo - vlo else if (hi > vhi) minOf(hi - vhi, lo - vlo) else 0f
            fun can(n: SemanticsNode, axis: SemanticsPropertyKey<ScrollAxisRange>, d: Float) =
                n.config.getOrNull(axis)?.let { if (d > 0) it.value() < it.maxValue() else d < 0 && it.value() > 0 } == true
            val move = chain.filter { SemanticsActions.ScrollBy in it.config }.firstNotNullOfOrNull { box ->
                var v = box.boundsInRoot.intersect(window)
                // What is drawn after the box and its ancestors, over its top or bottom edge, hides that part.
                generateSequence(box) { it.parent }.zipWithNext().flatMap { (c, p) -> p.children.dropWhile { it.id != c.id }.drop(1) }
                    .map { it.boundsInRoot }.filter { it.overlaps(v) }.forEach { r ->
                        if (r.top > v.top && r.bottom >= v.bottom) v = v.copy(bottom = r.top)
                        else if (r.top <= v.top && r.bottom < v.bottom) v = v.copy(top = r.bottom)
                    }
                if (v.width <= 0f || v.height <= 0f) return@firstNotNullOfOrNull null
                val dx = delta(b.left, b.right, v.left, v.right)
                val dy = delta(b.top, b.bottom, v.top, v.bottom)
                val x = if (can(box, SemanticsProperties.HorizontalScrollAxisRange, dx)) dx else 0f
                val y = if (can(box, SemanticsProperties.VerticalScrollAxisRange, dy)) dy else 0f
                if (x != 0f || y != 0f) Triple(box, x, y) else null
            } ?: return
            rule.runOnUiThread { move.first.config[SemanticsActions.ScrollBy].action!!(move.second, move.third) }
            settle(300)
        }
    }

    /** Steps each scrolling container (lists and grids, then rows) forward, then back, until TEXT is composed. */
    private fun search(arg: String) {
        val boxes = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.ScrollBy), useUnmergedTree = true)
            .fetchSemanticsNodes().sortedBy { SemanticsProperties.VerticalScrollAxisRange !in it.config }
        for (id in boxes.map { it.id }) for (sign in listOf(1f, -1f)) for (i in 1..40) {
            val box = rule.onAllNodes(SemanticsMatcher("node $id") { it.id == id }, useUnmergedTree = true).fetchSemanticsNodes().firstOrNull() ?: break
            val vertical = SemanticsProperties.VerticalScrollAxisRange in box.config
            val range = box.config.getOrNull(if (vertical) SemanticsProperties.VerticalScrollAxisRange else SemanticsProperties.HorizontalScrollAxisRange)
            val before = range?.value?.invoke()
            val d = sign * 0.8f * (if (vertical) box.size.height else box.size.width)
            rule.runOnUiThread { box.config[SemanticsActions.ScrollBy].action!!(if (vertical) 0f else d, if (vertical) d else 0f) }
            settle(300)
            if (find(arg) != null) return
            if (range?.value?.invoke() == before) break
        }
        error("scroll: $arg is in nothing that scrolls")
    }

    /** True once the app has finished its Activity; the run ends there with what it captured. */
    private fun gone(): Boolean = activity.let { it == null || it.isFinishing || it.isDestroyed }.also {
        if (it && activity != null) { println("== the app finished its Activity"); activity = null }
    }

    /** Lets the app's threads run for [ms] (the stand-in answers on real sockets) while the main looper's and Compose's clocks move with the time waited. */
    private fun settle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        do {
            ShadowLooper.shadowMainLooper().idleFor(20, TimeUnit.MILLISECONDS)
            rule.mainClock.advanceTimeBy(20)
            device()
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
        if (!gone()) rule.waitForIdle()
    }

    /**
     * The device's part of what the app asks: each Activity or Intent it starts is printed, each service
     * it starts is created and started (Robolectric only records them), a permission it asks for is granted.
     */
    private fun device() {
        val app = shadowOf(ApplicationProvider.getApplicationContext<RentaroApp>())
        generateSequence { app.nextStartedActivity }.forEach { println("== started activity: $it") }
        generateSequence { app.nextStartedService }.forEach { intent ->
            println("== started service: $intent " + intent.extras?.let { e -> e.keySet().associateWith { e.get(it) } })
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(intent.component!!.className) as Class<Service>
            val service = services.getOrPut(cls.name) { Robolectric.buildService(cls, intent).create().get() }
            service.onStartCommand(intent, 0, ++startId)
        }
        services.entries.removeAll { (_, s) -> shadowOf(s).isStoppedBySelf.also { if (it) s.onDestroy() } }
        val act = activity ?: return
        val asked = shadowOf(act).lastRequestedPermission ?: return
        if (asked === answered) return
        answered = asked
        println("== permission granted: ${asked.requestedPermissions.joinToString()}")
        app.grantPermissions(*asked.requestedPermissions)
        act.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
    }

    /** The app's windows in the order they were added: the Activity's, then dialogs and popups. */
    private fun windows(): List<View> =
        (ReflectionHelpers.getField<List<View>>(WindowManagerGlobal.getInstance(), "mViews")).toList()
            .filter { it.isShown && it.width > 0 && it.height > 0 }

    /** Writes every window of the app as one PNG and prints the log lines since the last step. */
    private fun capture(step: String) {
        if (!gone()) {
            val all = windows()
            val root = all.first()
            val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp)
            val at = IntArray(2)
            for (w in all) {
                val lp = w.layoutParams as? WindowManager.LayoutParams
                if (w !== root && lp != null && lp.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) {
                    canvas.drawColor(Color.argb((lp.dimAmount * 255).toInt(), 0, 0, 0))
                }
                w.getLocationOnScreen(at)
                canvas.save(); canvas.translate(at[0].toFloat(), at[1].toFloat()); w.draw(canvas); canvas.restore()
            }
            val file = File(out, "%02d-%s.png".format(shot++, step.replace(Regex("[^A-Za-z0-9]+"), "_").take(40)))
            file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("== step: $step -> ${file.path}")
        }
        val logs = ShadowLog.getLogs()
        logs.drop(logged).forEach { println("log ${it.tag}: ${it.msg}" + (it.throwable?.let { t -> " ($t)" } ?: "")) }
        logged = logs.size
    }
}
