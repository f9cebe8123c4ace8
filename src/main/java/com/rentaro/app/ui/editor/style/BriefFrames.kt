/*
 * Renders each frame in the JSON array to a PNG in out. The frame's words and options build a
 * CaptionStyle, and a caption layer draws the full 1080x1920 canvas at the frame's time. A tile
 * around the caption's vertical position is then cut out over a two-color gradient and saved.
 */
package com.rentaro.app.ui.editor.style

import android.graphics.Bitmap
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import androidx.activity.ComponentActivity
import com.rentaro.core.model.CaptionStyle
import com.rentaro.core.model.TWord
import com.rentaro.core.model.parseHex
import java.io.File
import org.json.JSONArray

internal fun writeBriefFrames(frames: JSONArray, act: ComponentActivity, out: File) {
    // The try wraps each iteration, so a missing key or bad value in one frame logs that frame's
    // index and the loop goes on to the next frame.
    for (i in 0 until frames.length()) try {
        val f = frames.getJSONObject(i)
        val t = f.getString("template")
        val warr = f.getJSONArray("words")
        // Each word is an array read by position, indices 0 to 3. Index 4 is optional and, when
        // missing or empty, becomes f<i>w<k>, e.g. f2w0.
        val words = List(warr.length()) { k -> val w = warr.getJSONArray(k); TWord(w.optString(4).ifEmpty { "f${i}w$k" }, w.getString(0), w.getLong(1), w.getLong(2), w.optBoolean(3, false)) }
        val base = CaptionStyle(
            templateId = t,
            yPercent = f.optDouble("y", 50.0).toFloat(),
            sizeScale = f.optDouble("scale", 1.0).toFloat(),
            widthPercent = f.optDouble("width", 84.0).toFloat(),
            xPercent = 50f,
        )
        val slots = base.slots.with(t, BriefShotsRun.slotsOf(f.optJSONObject("slots")))
        val style = base.copy(
            textColor = f.optString("text").ifEmpty { null }?.let(::parseHex),
            accentColor = f.optString("accent").ifEmpty { null }?.let(::parseHex),
            slots = slots,
        )
        val layer = com.rentaro.render.captions.CaptionTemplates.layer(act, listOf(com.rentaro.core.model.ResolvedLine(0, words)), style, 1080, 1920)
        val s = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        // Time t is in seconds and is turned into milliseconds, e.g. 1.25 gives 1250.
        layer.draw(android.graphics.Canvas(s), (f.getDouble("t") * 1000).toLong())
        val c = f.optDouble("y", 50.0)
        val lw = f.optDouble("lw", 270.0); val lh = f.optDouble("lh", 300.0)
        // Crop a full-width tile (height from the lh/lw ratio) around the caption position and
        // paint it over a vertical gradient background.
        val tileH = minOf((1080.0 * lh / lw).toInt(), 1920)
        // This equals (1920 - tileH) * y / 100, so y 0 aligns the tile to the top and y 100 to the
        // bottom. With the defaults, tileH is 1080*300/270 = 1200, and y 50 gives 360.
        val slotY = (1920.0 * c / 100.0 - tileH.toDouble() * c / 100.0).toInt().coerceIn(0, 1920 - tileH)
        val out2 = Bitmap.createBitmap(1080, tileH, Bitmap.Config.ARGB_8888)
        val cv0 = android.graphics.Canvas(out2)
        val g0 = parseHex(f.optString("bg0", "#3a3226")) ?: 0xFF3A3226.toInt()
        val g1 = parseHex(f.optString("bg1", "#141418")) ?: 0xFF141418.toInt()
        cv0.drawRect(0f, 0f, 1080f, tileH.toFloat(), Paint().apply { shader = LinearGradient(0f, 0f, 0f, tileH.toFloat(), g0, g1, Shader.TileMode.CLAMP) })
        // Drawing the full frame at -slotY puts rows slotY to slotY+tileH into the tile.
        cv0.drawBitmap(s, 0f, -slotY.toFloat(), null)
        s.recycle()
        java.io.FileOutputStream(java.io.File(out, "style3_" + f.getString("name") + ".png")).use { out2.compress(Bitmap.CompressFormat.PNG, 100, it) }
        android.util.Log.i("Style3Shots", "saved frame " + f.getString("name"))
    } catch (ti: Throwable) { android.util.Log.e("Style3Shots", "frame $i", ti) }
}
