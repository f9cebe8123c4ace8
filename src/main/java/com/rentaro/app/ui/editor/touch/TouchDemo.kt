package com.rentaro.app.ui.editor.touch

import android.content.Intent
import android.os.SystemClock
import android.util.Log
import android.view.MotionEvent
import android.view.View
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import com.rentaro.app.ui.editor.EditorController
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.delay

/**
 * DEV hook: `-e touchDemo "<step>,<step>,..."` logs the editor's touch handling (tag RentaroTouch) and
 * plays taps on the preview: `tap x y` (window px), `spot <name>` (the centre of a [spot]ted view),
 * `word <n>` (the n-th drawn word), `seek <ms>`, `wait <ms>`. `-e touchLog 1` logs without steps.
 */
object TouchDemo {
    @Volatile var demo: String? = null
    @Volatile var log = false
    private val spots = ConcurrentHashMap<String, Rect>()

    fun read(intent: Intent) {
        demo = intent.getStringExtra("touchDemo")
        log = demo != null || intent.getStringExtra("touchLog") != null
    }

    /** [ms] as seconds with milliseconds, for the log. */
    fun t(ms: Long): String = "%d.%03ds".format(ms / 1000, ms % 1000)

    /** Records where [m]'s view lies on screen under [name], while logging. */
    fun spot(m: Modifier, name: String): Modifier =
        if (!log) m else m.onGloballyPositioned { spots[name] = it.boundsInWindow() }

    /** Logs each drawn word of the frame in window px (the preview is [width] px wide at [origin]). */
    fun where(ctl: EditorController, touch: CaptionTouch, origin: Offset, width: Float) {
        val k = width / ctl.outWidth.coerceAtLeast(1)
        val hits = runCatching { touch.hits() }.getOrElse { emptyList() }
        Log.i("RentaroTouch", "at ${t(ctl.positionMs)}: ${hits.size} words drawn")
        for (h in hits) Log.i("RentaroTouch", "  word ${h.id} at ${(origin.x + h.cx * k).toInt()} ${(origin.y + h.cy * k).toInt()}")
    }

    suspend fun run(ctl: EditorController, touch: CaptionTouch, view: View, origin: () -> Offset, width: () -> Float) {
        if (!log) return
        runAfterDelay(ctl, width, touch, origin)
        val cmds = demo ?: return
        demo = null
        for (step in cmds.split(',').map { it.trim() }.filter { it.isNotEmpty() }) {
            val a = step.split(' ').filter { it.isNotEmpty() }
            Log.i("RentaroTouch", "demo: $step")
            when (a[0]) {
                "tap" -> tap(view, a[1].toFloat(), a[2].toFloat())
                "spot" -> spots[a.drop(1).joinToString(" ")]?.center?.let { tap(view, it.x, it.y) }
                "word" -> {
                    val k = width() / ctl.outWidth.coerceAtLeast(1)
                    touch.hits().getOrNull(a[1].toInt())?.let { tap(view, origin().x + it.cx * k, origin().y + it.cy * k) }
                }
                "seek" -> ctl.seek(a[1].toLong())
                "wait" -> delay(a[1].toLong())
            }
            delay(600)
        }
    }

    /** A finger down and up at window px ([x], [y]) on the root view. */
    private fun tap(view: View, x: Float, y: Float) {
        val root = view.rootView
        val loc = IntArray(2).also { root.getLocationInWindow(it) }
        val t0 = SystemClock.uptimeMillis()
        for ((action, at) in listOf(MotionEvent.ACTION_DOWN to t0, MotionEvent.ACTION_UP to t0 + 60)) {
            val e = MotionEvent.obtain(t0, at, action, x - loc[0], y - loc[1], 0)
            root.dispatchTouchEvent(e)
            e.recycle()
        }
    }
}
