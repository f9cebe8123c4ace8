package com.rentaro.app.ui.editor.graphics

import android.util.Log
import android.view.View
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import com.rentaro.app.ui.editor.EditorController
import java.util.Locale
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlinx.coroutines.delay

/**
 * Selection diagnostic: 700 ms after a selection, log where the selected
 * sticker sits, its footprint and its centre and frame on screen. Only when
 * [GfxDemo.log] is on. While the sticker has no box yet, it retries up to 50
 * times every 100 ms before reporting it as not drawn.
 */
internal suspend fun logSelectedGraphic(
    ge: GraphicsEditor,
    fw: Float,
    fh: Float,
    ctl: EditorController,
    hostView: View,
    winAt: MutableState<Offset>,
) {
    val id = ge.selectedId ?: return
    if (!GfxDemo.log) return
    delay(700L)
    var fs = boxOf(ge, fw, fh, ctl, id)
    repeat(50) {
        if (fs != null) return@repeat
        delay(100L)
        fs = boxOf(ge, fw, fh, ctl, id)
    }
    val g = ge.graphics.firstOrNull { it.id == id } ?: return
    // A val copy of the retried box lets the null check smart-cast it.
    val b = fs
    if (b == null) {
        Log.i("StickerGfx", "selected $id: not drawn")
        return
    }
    // b[4] is used as degrees. The rotated box covers |w·cosθ|+|h·sinθ| by |w·sinθ|+|h·cosθ| on
    // screen, so 200 by 100 at 90° spans 100 by 200.
    val rot = Math.toRadians(b[4].toDouble())
    val cs = Math.abs(b[2] * cos(rot)) + Math.abs(b[3] * sin(rot))
    val sn = Math.abs(b[2] * sin(rot)) + Math.abs(b[3] * cos(rot))
    // Halved and given as a percent of the frame, so 100 px across in a 1000 px frame logs 5.00.
    val halfW = cs / fw * 50.0
    val halfH = sn / fh * 50.0
    val centre = toScreen(hostView, winAt, Offset(b[0], b[1]))
    val tl = toScreen(hostView, winAt, Offset.Zero)
    Log.i(
        "StickerGfx",
        "selected $id at ${g.box.xPercent} ${g.box.yPercent} " +
            "half ${"%.2f".format(Locale.US, halfW)} ${"%.2f".format(Locale.US, halfH)} " +
            "centre ${centre.x.roundToInt()} ${centre.y.roundToInt()} " +
            "frame ${tl.x.roundToInt()} ${tl.y.roundToInt()} " +
            "${fw.roundToInt()} ${fh.roundToInt()}",
    )
}
