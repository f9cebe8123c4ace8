package com.rentaro.app.ui.editor.graphics

import android.os.Build
import android.util.Base64
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.render.graphics.paint.Painter
import com.rentaro.render.graphics.text.TextKit
import java.io.ByteArrayOutputStream

class GraphicsApi(private val controller: EditorController, private val editor: GraphicsEditor) {

    /** Rasterizes [svg] into a WebP data URI, or null if rendering fails. [d] is the
     *  width/height aspect: the long edge is [size], the short edge is scaled by the
     *  aspect but never below 64. */
    private fun svgPicture(svg: String, d: Double, size: Int = 1024): String? {
        // With size 1024, d = 0.5 gives 512×1024 and d = 2 gives 1024×512; d = 0.01 would give 10,
        // raised to 64.
        val w = if (d >= 1) size else kotlin.math.max(64, Math.round(size.toDouble() * d).toInt())
        val h = if (d >= 1) kotlin.math.max(64, Math.round(size.toDouble() / d).toInt()) else size
        val patched = svg.replaceFirst("<svg ", "<svg width=\"$w\" height=\"$h\" ")
        // URLEncoder turns spaces into "+", which a data URI reads literally, so they become %20.
        val dataUri = "data:image/svg+xml;charset=utf-8," +
            java.net.URLEncoder.encode(patched, "UTF-8").replace("+", "%20")
        val painter = Painter(TextKit(editor.engine.fonts), editor.engine.images)
        val bmp = runCatching { painter.pictureOf(dataUri, 1f) }.getOrNull() ?: return null
        // Ensures the output is exactly w×h even if the painter returns another size.
        val finalBmp = if (bmp.width == w && bmp.height == h) bmp else android.graphics.Bitmap.createScaledBitmap(bmp, w, h, true)
        // WEBP is deprecated from API 30, where WEBP_LOSSY replaces it.
        val fmt = if (Build.VERSION.SDK_INT >= 30) android.graphics.Bitmap.CompressFormat.WEBP_LOSSY
                  else @Suppress("DEPRECATION") android.graphics.Bitmap.CompressFormat.WEBP
        return ByteArrayOutputStream().also { finalBmp.compress(fmt, 92, it) }.toByteArray()
            .let { "data:image/webp;base64," + Base64.encodeToString(it, Base64.NO_WRAP) }
    }

    /** The ids an edit applies to: just [id], or with [all] up to 30 visible graphics
     *  that are not the media layer, in sorted order. */
    fun editTargets(id: String, all: Boolean): List<String> = if (!all) listOf(id)
        else controller.project.graphics.filter { it.templateId != "media_layer" && it.hidden != true }
            .sortedBy { it.zn }.map { it.id }.take(30)

}
