/*
 * Checks how the editor's render path maps edit time onto source time for layers over a cut main
 * track, and how a still picture takes a colour look on the CPU. The first test wraps a recording
 * renderer with EditRender.onEditClock and reads back the times it was asked to draw; the second
 * reads pixels from LookBitmap's result and from the source it was given.
 */
package com.rentaro.render.edit

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import com.rentaro.app.render.EditRender
import com.rentaro.core.model.LookSettings
import com.rentaro.core.model.MainClip
import com.rentaro.core.model.Project
import com.rentaro.core.model.Timeline
import com.rentaro.render.FrameRenderer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditRenderTest {
    /**
     * Records each time it is asked to draw, so the test sees the source times the wrapper passes
     * on.
     */
    private class Seen : FrameRenderer {
        val drawn = ArrayList<Long>()
        override fun draw(canvas: Canvas, timeUs: Long) { drawn += timeUs }
    }

    private fun project(vararg clips: MainClip) =
        Project("p", "take", 0, 0, "/nowhere.mp4", 5_000, 1080, 1920, timeline = Timeline(clips = clips.toList()))

    @Test fun `layers over a cut main track are drawn at source time, and not over a freeze`() {
        val seen = Seen()
        // On the edit clock a plays 0–1 s, the freeze f 1–2 s and c 2–3 s; edit 2.5 s is 0.5 s
        // into c, whose source starts at 3 s, so the layer is drawn at 3.5 s.
        val layer = EditRender.onEditClock(project(MainClip("a", inMs = 0, outMs = 1000),
            MainClip("f", freezeAt = 500, inMs = 0, outMs = 1000), MainClip("c", inMs = 3000, outMs = 4000)), seen)
        val canvas = Canvas(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888))
        for (t in listOf(500_000L, 1_500_000L, 2_500_000L)) layer.draw(canvas, t)
        assertEquals(listOf(500_000L, 3_500_000L), seen.drawn)
        // The freeze answers -1 as its frame key, matching the draw that never reached the layer
        // at 1.5 s.
        assertEquals(-1L, layer.frameKey(1_500_000L))
        assertEquals(3_500_000L, layer.frameKey(2_500_000L))
        assertSame("an untouched track plays at source time", seen, EditRender.onEditClock(project(MainClip("a", inMs = 0, outMs = 5000)), seen))
    }

    @Test fun `a still takes its look on the CPU, no saturation greys it, a vignette darkens only the corners`() {
        val src = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        val grey = LookBitmap.apply(src, LookSettings(adj = mapOf("saturation" to -100f, "vignette" to 100f)))
        val mid = grey.getPixel(20, 20)
        assertEquals(255, Color.alpha(mid))
        assertEquals(Color.red(mid), Color.green(mid)); assertEquals(Color.green(mid), Color.blue(mid))
        // The corner's red must fall under a third of the centre's, so the vignette's darkening is
        // measured against the middle of the same picture.
        assertTrue("corner ${Color.red(grey.getPixel(0, 0))} vs centre ${Color.red(mid)}", Color.red(grey.getPixel(0, 0)) < Color.red(mid) / 3)
        assertEquals("the source is left as it was", Color.RED, src.getPixel(20, 20))
        // Null settings give back the source colour unchanged.
        assertEquals(Color.RED, LookBitmap.apply(src, null).getPixel(20, 20))
    }
}
