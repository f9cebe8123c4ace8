package com.rentaro.render.captions.looks

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.RectF
import androidx.test.core.app.ApplicationProvider
import com.rentaro.core.model.CaptionStyle
import com.rentaro.core.model.ResolvedLine
import com.rentaro.core.model.TWord
import com.rentaro.render.captions.CaptionTemplates

/** A caption drawn as the editor draws it: the look picked by its catalogue name, one frame into a bitmap. */
class LookShot(val layer: CleanLookLayer, val bitmap: Bitmap) {
    /** Opaque pixels inside [r]. */
    fun inkIn(r: RectF): Int = count { x, y -> r.contains(x + 0.5f, y + 0.5f) }

    /** Opaque pixels outside every one of [rs]. */
    fun inkOutside(rs: List<RectF>): Int = count { x, y -> rs.none { it.contains(x + 0.5f, y + 0.5f) } }

    fun ink(): Int = count { _, _ -> true }

    private fun count(where: (Int, Int) -> Boolean): Int {
        var n = 0
        for (y in 0 until bitmap.height) for (x in 0 until bitmap.width)
            if (Color.alpha(bitmap.getPixel(x, y)) > 128 && where(x, y)) n++
        return n
    }
}

val SAMPLE_WORDS = listOf(TWord("w1", "Money", 0, 400), TWord("w2", "grows", 400, 800), TWord("w3", "fast", 800, 1300))

fun shoot(lookName: String, timeUs: Long, width: Int = 540, height: Int = 960): LookShot {
    val id = LookCatalogue.LIVE.first { it.name == lookName }.id
    val layer = CaptionTemplates.layer(ApplicationProvider.getApplicationContext(),
        listOf(ResolvedLine(0, SAMPLE_WORDS)), CaptionStyle(templateId = id), width, height)
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    layer.draw(Canvas(bitmap), timeUs)
    return LookShot(layer as CleanLookLayer, bitmap)
}
