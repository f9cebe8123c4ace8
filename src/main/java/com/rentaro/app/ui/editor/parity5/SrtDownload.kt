/*
 * Writes the file on the IO dispatcher, turns it into a content URI through FileProvider, and
 * launches a chooser that grants read access to it. On success it logs the size and returns the
 * file name. Any failure other than cancellation is logged and toasted, and null is returned.
 */
package com.rentaro.app.ui.editor.parity5

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.Toast
import androidx.core.content.FileProvider
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.core.edit.EditorShell
import com.rentaro.core.srt.Srt
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Writes the captions as an SRT into the cache directory and hands the file to the system
 * share sheet.
 */
object SrtDownload {
    /** Exports and opens the share sheet; returns the file's name, or null on failure (after a toast). */
    suspend fun share(context: Context, ctl: EditorController): String? =
        try {
            val file = withContext(Dispatchers.IO) {
                // The name comes from the project title, so a second export of the same project
                // overwrites the earlier file.
                val f = File(context.cacheDir, EditorShell.srtFileName(ctl.project.title))
                f.writeText(Srt.write(ctl.lines))
                f
            }
            // getUriForFile throws if no provider with this authority covers the cache directory,
            // and that lands in the catch below.
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
            val intent =
                Intent(Intent.ACTION_SEND)
                    .setType("application/x-subrip")
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // A non-Activity context has no task to start into, so only then is
            // FLAG_ACTIVITY_NEW_TASK added; 0 adds nothing.
            context.startActivity(
                Intent.createChooser(intent, "Save or share the SRT").addFlags(if (context is Activity) 0 else Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            Log.i("RentaroP5", "srt: ${file.name} (${file.length()} bytes) to the share sheet")
            file.name
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the calling coroutine is not turned into a toast and a
            // null result.
            throw e
        } catch (t: Throwable) {
            Log.w("RentaroP5", "srt: could not be written", t)
            Toast.makeText(context, "The SRT could not be saved. Please try again.", Toast.LENGTH_SHORT).show()
            null
        }
}
