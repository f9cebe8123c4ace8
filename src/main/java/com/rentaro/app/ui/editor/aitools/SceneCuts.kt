/*
 * Samples a main clip's span as small still frames and reduces each one to a colour histogram.
 * ShotChanges then compares these frames to find cut times.
 */
package com.rentaro.app.ui.editor.aitools

import android.media.MediaMetadataRetriever
import java.io.File

import com.rentaro.core.edit.ShotChanges
import com.rentaro.core.model.MainClip

/** Cuts in [c]'s span. */
internal fun shotCuts(
    frames: List<ShotChanges.Frame>,
    c: MainClip,
    mode: ShotChanges.Mode,
): List<Long> = ShotChanges.find(frames, c.inMs, c.outMs, mode)

/** [c]'s span of [src] read as frames every [ShotChanges.STEP_MS], each with its colour histogram;
 *  frames the decoder cannot give are left out. */
internal fun framesOf(src: File, c: MainClip): List<ShotChanges.Frame> {
    val r = MediaMetadataRetriever()
    return try {
        r.setDataSource(src.path)
        // The retriever takes microseconds, hence ms * 1000; each frame is scaled to 64×36 pixels.
        ShotChanges.sampleTimes(c.inMs, c.outMs, ShotChanges.STEP_MS).mapNotNull { ms ->
            val bmp = r.getScaledFrameAtTime(ms * 1000L, MediaMetadataRetriever.OPTION_CLOSEST, 64, 36) ?: return@mapNotNull null
            val px = IntArray(bmp.width * bmp.height)
            bmp.getPixels(px, 0, bmp.width, 0, 0, bmp.width, bmp.height)
            val rgba = ByteArray(px.size * 4)
            for (i in px.indices) {
                // Splits each ARGB pixel into red, green and blue bytes; the fourth byte of each
                // group stays zero.
                rgba[i * 4] = (px[i] shr 16).toByte(); rgba[i * 4 + 1] = (px[i] shr 8).toByte(); rgba[i * 4 + 2] = px[i].toByte()
            }
            ShotChanges.Frame(ms.toDouble(), ShotChanges.hist(rgba, bmp.width, bmp.height))
        }
    } catch (e: Exception) {
        // Any failure gives no frames at all.
        emptyList()
    } finally {
        r.release()
    }
}
