/*
 * Paints the watermark tile pattern over a plain green 360x640 frame, then counts white, dark and
 * untouched green pixels to confirm stroked text was drawn with gaps between the tiles.
 */
package com.rentaro.render.watermark

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = android.app.Application::class)
class WatermarkRendererTest {
    @Test
    fun `the tile pattern is drawn over the frame, white text in a black stroke`() {
        val frame = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888)
        // A mid green background lets untouched pixels be told apart from white fill and dark
        // stroke.
        frame.eraseColor(Color.rgb(0, 120, 0))
        val stroke = WatermarkRenderer(360, 640).drawTileForCheck(Canvas(frame))
        // The returned stroke width is 6% of the 27px tile text size: 27 × 0.06 = 1.62.
        assertEquals(1.62f, stroke, 0.01f)   // 6% of the 27 px tile text
        val px = IntArray(360 * 640).also { frame.getPixels(it, 0, 360, 0, 0, 360, 640) }
        val white = px.count { Color.red(it) > 200 && Color.green(it) > 200 && Color.blue(it) > 200 }
        val dark = px.count { Color.green(it) < 40 }
        // Over a third of the frame has to keep its original green for the tiles to count as
        // spaced out.
        val green = px.count { Color.green(it) in 100..140 && Color.red(it) < 20 }
        assertTrue("tile text drawn: $white", white > 2_000)
        assertTrue("text stroked: $dark", dark > 100)
        assertTrue("frame shows between the tiles: $green", green > px.size / 3)
    }
}
