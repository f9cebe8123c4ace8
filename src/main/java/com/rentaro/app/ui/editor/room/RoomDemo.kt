package com.rentaro.app.ui.editor.room

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.rentaro.app.ui.editor.EditorController
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.delay

/**
 * DEV hook for the room: `-e roomDemo "<step>,<step>,..."` runs steps on the editor and logs to
 * [logFile] (lp/log.txt) and logcat (RentaroRoom). Steps: `wait <ms>`, `seek <ms>`, `look <id>`,
 * `room on|off`, `measure`, `again`, `mark x1 y1 … x4 y4` (opens the marker with those corners),
 * `shot <name>`, `count <ms>` (draw passes and traced regions over that time), `blank`, `stacks`,
 * `hide`. [shooter], [onDone] and [onHide] are set by the runner that hosts the editor.
 */
object RoomDemo {
    @Volatile var demo: String? = null
    @Volatile var logFile: File? = null
    val uiDraws = AtomicInteger()
    @Volatile var counting = false
    private val regions = ConcurrentHashMap<String, AtomicInteger>()
    var blankUi by mutableStateOf(false)
    var markerAsk by mutableIntStateOf(0)
    var markerCorners by mutableStateOf<List<Double>?>(null)
    @Volatile var surfaceY = 0f
    @Volatile var shooter: (suspend (String) -> Unit)? = null
    @Volatile var onDone: (() -> Unit)? = null
    @Volatile var onHide: (() -> Unit)? = null

    /** A line for the demo log and logcat. */
    fun note(s: String) {
        Log.i("RentaroRoom", s)
        logFile?.let { f -> synchronized(this) { runCatching { f.appendText("${System.currentTimeMillis()} $s\n") } } }
    }

    /** A note only while a demo is on. */
    fun trace(s: String) { if (logFile != null) note(s) }

    /** Counts one pass through a traced region while [counting]. */
    fun region(name: String) { regions.getOrPut(name) { AtomicInteger() }.incrementAndGet() }

    /** Notes the stacks of the threads that were started without a name of their own. */
    fun unnamedStacks() {
        for ((t, stack) in Thread.getAllStackTraces()) {
            if (!t.name.startsWith("Thread-")) continue
            note("thread ${t.name} (${t.state}):" + stack.take(12).joinToString("") { "\n    at $it" })
        }
    }

    /** Runs the pending script once, if any. */
    suspend fun run(ctl: EditorController) {
        val script = demo ?: return
        demo = null
        runSteps(ctl, script)
    }

    suspend fun runSteps(ctl: EditorController, script: String) {
        delay(1500)
        for (step in script.split(',').map { it.trim() }.filter { it.isNotEmpty() }) {
            val a = step.split(' ').filter { it.isNotEmpty() }
            note("step: $step")
            try { when (a[0]) {
                "wait" -> delay(a[1].toLong())
                "seek" -> ctl.seek(a[1].toLong())
                "look" -> ctl.edit { it.copy(style = it.style.copy(templateId = a[1])) }
                "room" -> RoomRuns.followOn(ctl, a.getOrNull(1) != "off")
                "measure" -> RoomRuns.measure(ctl)
                "again" -> RoomRuns.again(ctl)
                "mark" -> { markerCorners = a.drop(1).map { it.toDouble() }; markerAsk++ }
                "shot" -> shooter?.invoke(a[1])
                "count" -> {
                    regions.clear(); val d0 = uiDraws.get(); counting = true
                    delay(a[1].toLong())
                    counting = false
                    note("draws ${uiDraws.get() - d0} in ${a[1]} ms; " +
                        regions.entries.sortedBy { it.key }.joinToString { "${it.key} ${it.value.get()}" })
                }
                "blank" -> blankUi = true
                "stacks" -> unnamedStacks()
                "hide" -> onHide?.invoke()
                else -> note("unknown step: $step")
            }
            } catch (e: IndexOutOfBoundsException) { note("bad step: $step")
            } catch (e: NumberFormatException) { note("bad step: $step") }
        }
        note("done")
        onDone?.invoke()
    }
}
