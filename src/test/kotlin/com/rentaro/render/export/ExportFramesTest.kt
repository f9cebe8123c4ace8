/*
 * Checks the export's two frame gates: FastCanvasOverlay, which turns a FrameRenderer into bitmaps
 * reused while frameKey holds and draws the next picture ahead on a worker thread, and
 * EvenFrameDrop, whose GL program passes frames onto a 30 fps grid and drops the rest. Each test
 * drives the code straight from the test thread and counts what reaches the renderer or the
 * listeners.
 */
package com.rentaro.render.export

import android.app.Application
import android.graphics.Canvas
import android.graphics.Color
import androidx.media3.common.GlTextureInfo
import androidx.media3.effect.DefaultGlObjectsProvider
import androidx.media3.effect.GlShaderProgram
import com.rentaro.render.FastCanvasOverlay
import com.rentaro.render.FrameRenderer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** How frames pass the export's CPU overlay path and its frame-rate cap. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExportFramesTest {
    @Test fun `the CPU overlay draws the next picture ahead on its worker and keeps the shown one while its key holds`() {
        val drawn = ArrayList<String>()
        val layer = object : FrameRenderer {
            // Keys change every 100 ms and turn to -1 from 0.5 s on, which the overlay answers
            // with an empty picture.
            override fun frameKey(timeUs: Long) = if (timeUs >= 500_000) -1L else timeUs / 100_000
            override fun draw(canvas: Canvas, timeUs: Long) {
                synchronized(drawn) { drawn += "$timeUs ${Thread.currentThread().name}" }
                canvas.drawColor(if (timeUs < 100_000) Color.RED else Color.GREEN)
            }
        }
        val overlay = FastCanvasOverlay(layer, 8, 8)
        val main = Thread.currentThread().name
        assertEquals(Color.RED, overlay.getBitmap(0).getPixel(4, 4))
        assertEquals(Color.RED, overlay.getBitmap(50_000).getPixel(4, 4))        // same key: not drawn again
        assertEquals(Color.GREEN, overlay.getBitmap(100_000).getPixel(4, 4))     // drawn ahead at the 50 ms step
        assertEquals(0, overlay.getBitmap(600_000).getPixel(4, 4))                // nothing to draw: cleared
        // Only two draws reach the renderer: 0 on the calling thread and 100 000 on the overlay's
        // worker, whose picture is then handed out at 100 000.
        assertEquals(listOf("0 $main", "100000 rentaro-overlay-ahead"), drawn)
        // Four frames were asked for; three changed the picture, counting the clear at 600 000,
        // and only the 50 000 one reused the shown picture.
        assertEquals(4, overlay.frames); assertEquals(3, overlay.redraws)
        overlay.release()
    }

    @Test fun `the frame-rate cap keeps frames on a fixed grid, takes slightly early ones and starts afresh after a flush`() {
        val kept = ArrayList<Long>(); var dropped = 0; var asked = 0
        // At 30 fps the slots are 33 333 µs apart, counted from the first frame kept.
        val cap = EvenFrameDrop(30f).toGlShaderProgram(RuntimeEnvironment.getApplication(), false).apply {
            setInputListener(object : GlShaderProgram.InputListener {
                override fun onInputFrameProcessed(inputTexture: GlTextureInfo) { dropped++ }
                override fun onReadyToAcceptInputFrame() { asked++ }
            })
            setOutputListener(object : GlShaderProgram.OutputListener {
                override fun onOutputFrameAvailable(outputTexture: GlTextureInfo, presentationTimeUs: Long) { kept += presentationTimeUs }
            })
        }
        asked = 0   // the program asks for its first frame when the listener is set
        val gl = DefaultGlObjectsProvider()
        val tex = GlTextureInfo(1, -1, -1, 8, 8)
        for (i in 0 until 6) cap.queueInputFrame(gl, tex, 1_000_000L + i * 16_667)   // 60 fps in
        cap.queueInputFrame(gl, tex, 1_000_000L + 3 * 33_333 - 3_000)                // 3 ms early for its slot
        // Of the six 60 fps frames, 1 016 667, 1 050 001 and 1 083 335 fall short of the slots at
        // 1 033 333, 1 066 666 and 1 099 999 and are dropped; 1 096 999 is only 3 ms early for 1
        // 099 999 and is kept with its own time.
        assertEquals(listOf(1_000_000L, 1_033_334L, 1_066_668L, 1_096_999L), kept)
        assertEquals(3, dropped); assertEquals("each dropped frame asks for the next", 3, asked)
        // After the flush, 5 000, far behind the old grid, is still kept and becomes the new
        // anchor.
        cap.flush(); kept.clear()
        cap.queueInputFrame(gl, tex, 5_000L)
        assertEquals("a flush anchors a new grid", listOf(5_000L), kept)
    }

    @Test fun `after a gap in the input the frame-rate cap still keeps no more than its rate`() {
        val kept = ArrayList<Long>()
        val cap = EvenFrameDrop(30f).toGlShaderProgram(RuntimeEnvironment.getApplication(), false).apply {
            // An empty listener keeps the interface's default callbacks; this test only counts
            // kept frames.
            setInputListener(object : GlShaderProgram.InputListener {})
            setOutputListener(object : GlShaderProgram.OutputListener {
                override fun onOutputFrameAvailable(outputTexture: GlTextureInfo, presentationTimeUs: Long) { kept += presentationTimeUs }
            })
        }
        val gl = DefaultGlObjectsProvider()
        val tex = GlTextureInfo(1, -1, -1, 8, 8)
        cap.queueInputFrame(gl, tex, 0L)
        for (i in 0 until 6) cap.queueInputFrame(gl, tex, 1_000_000L + i * 16_667)   // 60 fps in, after a 1 s gap
        // The gap leaves no backlog of missed slots: the six frames spread over 83 ms after it
        // still give three, one per slot, as at a steady rate.
        assertEquals(listOf(0L, 1_000_000L, 1_033_334L, 1_066_668L), kept)
    }
}
