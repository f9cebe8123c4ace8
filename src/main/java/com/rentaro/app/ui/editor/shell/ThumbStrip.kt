package com.rentaro.app.ui.editor.shell

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * One thumbnail per second of [source] (at most 900), cached as JPEGs in
 * [dir] and held in memory for the timeline strip. [version] bumps with every
 * published frame; [aspect] is the width/height of the last frame, 9:16 until
 * the first one lands.
 */
class ThumbStrip internal constructor(
    private val source: File,
    private val dir: File,
    private val durationMs: Long,
) {
    private val mem = HashMap<Int, ImageBitmap>()
    var version by mutableIntStateOf(0)
        private set
    var aspect = 0.5625f
        private set

    /**
     * A negative second reads second 0. Past the end it reads the last second that build decodes,
     * so 1500 ms gives second 1.
     */
    fun get(sec: Int): ImageBitmap? =
        // Outside the decoded range fall back to the second clamped into the
        // media's duration.
        mem[sec] ?: mem[sec.coerceIn(0, (((durationMs + 999) / 1000).toInt().coerceAtMost(900) - 1).coerceAtLeast(0))]

    suspend fun build(heightPx: Int) = withContext(Dispatchers.IO) {
        dir.mkdirs()
        // Rounds up, so 1500 ms gives 2 seconds. The count is capped at 900.
        val seconds = ((durationMs + 999) / 1000).toInt().coerceAtMost(900)
        val mmr = MediaMetadataRetriever()
        try {
            mmr.setDataSource(source.absolutePath)
            for (sec in 0 until seconds) {
                // Files are keyed only by second, so a cached file is reused whatever heightPx a
                // later build asks for.
                val f = File(dir, "t$sec.jpg")
                val bmp = when {
                    // A frame already cached on disk is decoded from there
                    // instead of seeking the source.
                    f.exists() -> BitmapFactory.decodeFile(f.absolutePath)
                    else -> {
                        val b = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
                            // Seeks 100 ms past each second mark. The frame is scaled to fit
                            // within heightPx * 2 by heightPx, keeping its aspect ratio.
                            mmr.getScaledFrameAtTime(sec * 1_000_000L + 100_000L,
                                MediaMetadataRetriever.OPTION_CLOSEST_SYNC, heightPx * 2, heightPx)
                        else mmr.getFrameAtTime(sec * 1_000_000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                        b?.let {
                            // A failed disk write is swallowed; the frame is still published from
                            // memory.
                            if (runCatching { FileOutputStream(f).use { s -> it.compress(Bitmap.CompressFormat.JPEG, 70, s) } }
                                    .getOrDefault(false) != true) f.delete()
                        }
                        b
                    }
                }
                // Published on Main, where the strip reads the map and version.
                if (bmp != null) withContext(Dispatchers.Main) {
                    // The height check keeps a zero-height frame from dividing by zero.
                    if (bmp.height > 0) aspect = bmp.width.toFloat() / bmp.height
                    mem[sec] = bmp.asImageBitmap()
                    version++
                }
            }
        } catch (e: Exception) {
            // An unreadable source or a failed frame ends the strip; frames
            // already published stay.
        } finally { mmr.release() }
    }
}
