/*
 * Fills a shared Compose map with template preview images on demand. loadTemplateThumb returns
 * early for ids already in the map. Otherwise it renders off the main thread through templateThumb
 * and stores the bitmap under the template id, so composables reading the map pick it up.
 */
package com.rentaro.app.ui.editor

import com.rentaro.render.captions.CaptionTemplates
import com.rentaro.core.model.TWord
import com.rentaro.core.model.ResolvedLine
import com.rentaro.core.model.CaptionStyle
import androidx.compose.ui.graphics.asImageBitmap
import android.graphics.Canvas
import android.graphics.Bitmap
import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.ImageBitmap
import com.rentaro.render.captions.TemplateInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadTemplateThumb(
    thumbs: SnapshotStateMap<String, ImageBitmap>,
    t: TemplateInfo,
    context: Context,
) {
    if (thumbs.containsKey(t.id)) return
    // Rendering runs on Dispatchers.Default, and the map is written after withContext returns to
    // the caller's context.
    thumbs[t.id] = withContext(Dispatchers.Default) { templateThumb(context, t.id) }
}

/** A small still of template [id]: a sample caption drawn by the template on a dark frame. */
internal fun templateThumb(context: Context, id: String): ImageBitmap {
    val w = 320
    val h = 200
    // The sample words follow each other with no gaps, because each word's end equals the next
    // word's start.
    val words = listOf(TWord("t1", "Your", 0, 400), TWord("t2", "captions", 400, 900), TWord("t3", "here", 900, 1400))
    val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bmp)
    canvas.drawColor(0xFF1E2230.toInt())
    // A template that can't draw leaves the plain frame.
    runCatching {
        // The single sample line has index 0 and uses a style that sets only the template id,
        // drawn at the bitmap's own 320 by 200 size.
        CaptionTemplates.layer(context, listOf(ResolvedLine(0, words)), CaptionStyle(templateId = id), w, h).draw(canvas, 1_000_000L)
    }
    return bmp.asImageBitmap()
}
