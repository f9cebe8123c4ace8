package com.rentaro.app.ai

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.io.File

/** A one-second 4:3 clip as the platform's retriever reports it: grey for its first half, white
 *  after (one change of shot), decodable at the scans' 15 frames a second and widths. */
object SmallClip {
    fun at(file: File): File {
        file.parentFile?.mkdirs(); file.writeBytes(ByteArray(64))
        val path = file.path
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000")
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640")
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "480")
        for (t in FrameSampler.times(0, 960, 1000.0 / 15)) for (w in listOf(320, 480, 640)) {
            val bmp = Bitmap.createBitmap(w, w * 3 / 4, Bitmap.Config.ARGB_8888)
            bmp.eraseColor(if (t < 500) 0xFF404040.toInt() else 0xFFFFFFFF.toInt())
            ShadowMediaMetadataRetriever.addScaledFrame(DataSource.toDataSource(path), Math.round(t * 1000), w, w * 3 / 4, bmp)
        }
        return file
    }

    /** The finders' model files as a download would leave them (the stand-in reads none). */
    fun models(context: Context) {
        for (m in listOf(Vision.FACE, Vision.POSE)) File(context.filesDir, "models/${m.file}")
            .apply { parentFile?.mkdirs() }.writeBytes(ByteArray(m.bytes.toInt()))
    }
}
