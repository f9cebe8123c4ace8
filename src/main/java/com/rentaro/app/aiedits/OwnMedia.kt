/*
 * Turns a user's chosen media into a small JSON concept, either from an existing project clip or
 * from a picker Uri. Both paths grab a frame (the first one for video), shrink it with smallJpeg,
 * and record a generated id, a label and a size. Videos also get a clip block holding their
 * duration and in/out points. Any exception, or a missing frame, makes the result null through
 * runCatching.
 */
package com.rentaro.app.aiedits

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import com.rentaro.app.ui.editor.aiedit.smallJpeg
import com.rentaro.core.model.MediaAsset
import com.rentaro.core.model.Project
import org.json.JSONObject
import java.io.File
import java.util.UUID

/**
 * "Kendi dosyam" köprüsü: seçilen dosyayı/kareyi küçük JSON konsepti olarak
 * hazırlar. Video/klip için tam kare açıklaması DEĞİL — süre+başlık+küçük kare.
 * Hata / desteklenmeyen biçim → null.
 */
object OwnMedia {

    // Yeni klibin varsayılan süresi ve bir klibin en uzun süresi (sn).
    const val NEW_CLIP_SEC = 6.0
    const val CLIP_MAX_SEC = 12.0

    /**
     * Seçili mevcut klip → anchor'lı tercih konsepti (kare = klibin ilk karesi).
     */
    fun fromClip(a: MediaAsset, pin: String?, role: String?): JSONObject? = runCatching {
        val r = MediaMetadataRetriever()
        // The finally block releases the retriever even when the early return@runCatching below
        // exits.
        val (frame, secs) = try {
            r.setDataSource(a.path)
            val f = r.getFrameAtTime(0) ?: return@runCatching null
            // Milliseconds become seconds; for example, 4500 ms gives 4.5.
            var d = a.durationMs / 1000.0
            // Varlıkta süre yoksa dosyanın kendi süresine düş
            if (d <= 0) d = (r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLong() ?: 0L) / 1000.0
            f to d
        } finally { r.release() }
        // A clip whose duration is still zero or negative yields no concept.
        if (secs <= 0) return@runCatching null
        // The asset's own width and height win over the thumbnail's size when they are positive.
        val (src, fw, fh) = smallJpeg(frame)
        // The id is "c", then the current millis in base 36, then 4 hex characters of a UUID. The
        // label turns each run of underscores or dashes into one space. outPoint is min(secs, 6),
        // so a 4.5 s clip keeps 4.5 and a 20 s clip gets 6.
        JSONObject().put("id", "c" + System.currentTimeMillis().toString(36) +
                UUID.randomUUID().toString().replace("-", "").take(4))
            .put("label", a.name.replace(Regex("[_-]+"), " ").take(60))
            .put("src", src)
            .put("w", if (a.width > 0) a.width else fw)
            .put("h", if (a.height > 0) a.height else fh)
            .put("clip", JSONObject().put("mediaId", a.id).put("duration", secs)
                .put("inPoint", 0.0).put("outPoint", minOf(secs, NEW_CLIP_SEC)))
            .put("file", a.path)
            .also { if (pin != null) it.put("pin", pin); if (role != null) it.put("role", role) }
    }.getOrNull()

    /**
     * SAF picker Uri (foto/video) → konsept. Video projenin yanındaki "own"
     * klasörüne kopyalanır; CLIP_MAX_SEC'ten uzunsa outPoint oraya kısılır.
     */
    fun fromUri(context: Context, p: Project, uri: Uri, pin: String?, role: String?): JSONObject? = runCatching {
        val cr: ContentResolver = context.contentResolver
        // An unknown type gives an empty string, which sends the Uri down the image branch.
        val mime = cr.getType(uri) ?: ""
        val base = cr.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
        // The display name loses its extension; with no name, the label is "photo".
        val label = base?.substringBeforeLast('.')?.take(60) ?: "photo"
        val id = "p" + UUID.randomUUID().toString().replace("-", "").take(12)
        val out = JSONObject().put("id", id).put("label", label)
        if (mime.startsWith("video/")) {
            // Copies go into an "own" folder beside the project's source file, named after the
            // concept id.
            val dir = File(File(p.sourcePath).parentFile, "own").apply { mkdirs() }
            val file = File(dir, "$id.mp4")
            // When no input stream is returned, nothing is copied.
            cr.openInputStream(uri)?.use { input -> file.outputStream().use { input.copyTo(it) } }
            val mr = MediaMetadataRetriever()
            val (secs, frame) = try {
                mr.setDataSource(file.path)
                // Unlike fromClip, a zero duration is not rejected here.
                val s = (mr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLong() ?: 0L) / 1000.0
                val f = mr.getFrameAtTime(0) ?: return@runCatching null
                s to f
            } finally { mr.release() }
            val (src, fw, fh) = smallJpeg(frame)
            // outPoint is written only past CLIP_MAX_SEC; a 30 s video gets 12, while an 8 s video
            // gets no outPoint key.
            out.put("src", src).put("w", fw).put("h", fh)
                .put("clip", JSONObject().put("mediaId", "m_$id").put("duration", secs)
                    .put("inPoint", 0.0)
                    .apply { if (secs > CLIP_MAX_SEC) put("outPoint", CLIP_MAX_SEC) })
                .put("file", file.path)
        } else {
            // ImageDecoder is used from API 28 on, and BitmapFactory is used below that.
            val bmp: Bitmap = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                ImageDecoder.decodeBitmap(ImageDecoder.createSource(cr, uri)) { d, _, _ ->
                    d.allocator = ImageDecoder.ALLOCATOR_SOFTWARE   // yazılım belleğinde çöz
                }
            } else {
                // A null stream throws at !!, and runCatching turns that into null.
                cr.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) }
            }
            val (src, fw, fh) = smallJpeg(bmp)
            out.put("src", src).put("w", fw).put("h", fh)
        }
        // pin and role are added only when they are non-null, just as in fromClip.
        out.also { if (pin != null) it.put("pin", pin); if (role != null) it.put("role", role) }
    }.getOrNull()
}
