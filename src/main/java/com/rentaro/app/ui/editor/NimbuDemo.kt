package com.rentaro.app.ui.editor

import android.app.Activity
import android.graphics.Bitmap
import android.util.Log
import com.rentaro.app.export.ExportCenter
import com.rentaro.app.ui.clips.ClipsShots
import com.rentaro.app.ui.editor.style.StyleBind
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.delay

/**
 * Demo runner driven by [moments]: a comma-separated list of seek points in ms plus an
 * optional `tpl=<id>` entry. It applies the template, saves a window screenshot at each
 * seek point, then runs a 1080 export and copies the result next to the screenshots.
 * When [moments] is null, [run] does nothing.
 */
object NimbuDemo {

    private const val TAG = "RentaroNimbu"

    @Volatile var moments: String? = null

    suspend fun run(act: Activity, ctl: EditorController) {
        val spec = moments ?: return
        // Cleared before any waiting, so a later call does nothing unless moments is set again.
        moments = null
        val outDir = File(act.getExternalFilesDir(null), "shots").apply { mkdirs() }

        delay(3500L)

        // Pick the template from the `tpl=` entry, defaulting to "nimbu".
        val parts = spec.split(',').map { it.trim() }
        val wantTpl = parts.firstOrNull { it.startsWith("tpl=") }?.removePrefix("tpl=") ?: "nimbu"
        val bind = StyleBind(ctl)
        bind.template(wantTpl)
        delay(2000L)
        // Log which template got picked and its box.
        val picked = ctl.project.style
        Log.i(TAG,
            "picked ${picked.templateId}: box ${picked.xPercent} / ${picked.yPercent} / ${picked.widthPercent}")
        // Only entries that parse as a Long become seek points. The tpl entry and any other text
        // are skipped.
        val seeks = parts.mapNotNull { it.toLongOrNull() }
        for (atMs in seeks) {
            ctl.seek(atMs)
            delay(2500L)
            // Shoot the window and save it under the picked template's name.
            val dv = act.window.decorView
            // createBitmap throws on a zero size, so nothing is shot until the decor view has been
            // laid out.
            if (dv.width > 0 && dv.height > 0) {
                val bmp = Bitmap.createBitmap(dv.width, dv.height, Bitmap.Config.ARGB_8888)
                val ok = ClipsShots.copyWindow(act, bmp)
                // Only a true result writes a PNG. The bitmap is recycled either way.
                if (ok == true) {
                    FileOutputStream(File(outDir, "${wantTpl}_${atMs}.png")).use {
                        bmp.compress(Bitmap.CompressFormat.PNG, 100, it)
                    }
                    Log.i(TAG, "preview at ${atMs} ms saved")
                }
                bmp.recycle()
            }
        }

        // One 1080 export, copied out next to the screenshots.
        ctl.saveNow()
        // The state is snapshotted first so a Done left over from an earlier export, the same
        // object, is not taken as this one.
        val beforeExport = ExportCenter.state.value
        ctl.startExport(1080)
        // 600 polls, 500 ms apart, give 300 s.
        repeat(600) { // ≤ 300 s
            val now = ExportCenter.state.value
            if (now !== beforeExport && now is ExportCenter.State.Done &&
                now.projectId == ctl.projectId
            ) {
                val dst = File(outDir, "${wantTpl}_export.mp4")
                // A copy failure is only logged, so the stats below are still reported.
                runCatching {
                    val direct = now.result.output.takeIf { it.exists() }
                    if (direct != null) direct.copyTo(dst, overwrite = true)
                    else
                        now.galleryUri?.let { act.contentResolver.openInputStream(it) }
                            ?.use { ins -> FileOutputStream(dst).use { ins.copyTo(it) } }
                }.onFailure { Log.w(TAG, "export copy failed", it) }
                val r = now.result
                Log.i(
                    TAG,
                    ("export done: ${dst.length()} bytes, media ${r.mediaDurationMs} ms in " +
                        "${r.wallMs} ms (%.2fx), overlay redraws ${r.overlayRedraws} of " +
                        "${r.overlayFrames} frames, draw ${r.overlayDrawMs} ms")
                        .format(r.mediaDurationMs.toDouble() / r.wallMs.coerceAtLeast(1L))
                )
                return
            }
            if (now is ExportCenter.State.Failed && now.projectId == ctl.projectId) {
                Log.w(TAG, "export failed: ${now.message}")
                return
            }
            delay(500L)
        }
        Log.w(TAG, "export: no answer in 300 s")
    }
}
