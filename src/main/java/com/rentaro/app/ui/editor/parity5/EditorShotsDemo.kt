package com.rentaro.app.ui.editor.parity5

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.Log
import com.rentaro.app.AppGraph
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.LaneMode
import com.rentaro.app.ui.editor.Tool
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * DEV hook: `-e p5Shots "<step>,<step>,..."` walks the editor and saves screenshots to
 * <external files>/p5/<name>.png, logging to RentaroP5. Steps: `wait <ms>`, `seek <ms>`,
 * `tool <TOOL>|none`, `lane lines|words`, `shot <name>`, `parts` (the first graphic's parts),
 * `figure` (loads the mg_figure template), `fonts` (the downloaded font files, by name).
 */
object EditorShotsDemo {
    @Volatile var shots: String? = null

    suspend fun run(act: Activity, graph: AppGraph, ctl: EditorController) {
        val script = shots ?: return
        shots = null
        val out = File(act.getExternalFilesDir(null), "p5").apply { mkdirs() }
        delay(2500)
        for (step in script.split(',').map { it.trim() }.filter { it.isNotEmpty() }) {
            val a = step.split(' ').filter { it.isNotEmpty() }
            Log.i("RentaroP5", "step: $step")
            runCatching {
                when (a[0]) {
                    "wait" -> delay(a[1].toLong())
                    "seek" -> ctl.seek(a[1].toLong())
                    "tool" -> ctl.openTool = if (a[1] == "none") null else Tool.valueOf(a[1].uppercase())
                    "lane" -> LaneSwitch.switchTo(ctl, if (a[1] == "words") LaneMode.WORDS else LaneMode.LINES)
                    "shot" -> shot(act, File(out, "${a[1]}.png"))
                    "parts" -> ctl.project.graphics.firstOrNull()?.let { Log.i("RentaroP5", partsList(ctl.graphics, it)) }
                    "figure" -> Log.i("RentaroP5", "mg_figure: ${loadMgFigure(ctl.graphics)}")
                    "fonts" -> File(act.filesDir, "fonts").listFiles()?.sortedWith(FilesByName<File>())
                        ?.forEach { Log.i("RentaroP5", "font ${it.name} ${it.length()} bytes") }
                    else -> Log.w("RentaroP5", "unknown step: $step")
                }
            }.onFailure { Log.w("RentaroP5", "step failed: $step", it) }
        }
        Log.i("RentaroP5", "done")
    }

    /** The activity's window as drawn now, saved as a PNG. */
    private suspend fun shot(act: Activity, file: File) {
        delay(700)
        val v = act.window.decorView
        if (v.width <= 0 || v.height <= 0) return
        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        withContext(Dispatchers.IO) { file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        Log.i("RentaroP5", "saved ${file.name}")
    }
}
