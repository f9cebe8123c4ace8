/*
 * Renders one line of two timed words with WordPopRenderer into a 400x200 bitmap and checks which
 * word is drawn yellow, when frameKey stays constant, and that nothing is drawn after the last
 * word ends.
 */
package com.rentaro.render.templates

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import com.rentaro.core.model.LineChunk
import com.rentaro.core.model.Word
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WordPopRendererTest {
    /**
     * Draw and key times are a thousand times these word times: "there" spans 500..1500 here, and
     * 500_000..1_500_000 when drawn.
     */
    private val pop = WordPopRenderer(listOf(LineChunk(listOf(Word("hi", 0, 500), Word("there", 500, 1500)))), 400, 200)

    /**
     * Counts pixels in the given columns that are strongly red and green with little blue, which
     * is how yellow text is told apart.
     */
    private fun yellowIn(b: Bitmap, xs: IntRange) = xs.sumOf { x ->
        (0 until b.height).count { y -> b.getPixel(x, y).let { Color.red(it) > 200 && Color.green(it) > 180 && Color.blue(it) < 80 } }
    }

    @Test fun `the word being said is drawn yellow, and the frame key holds once its pop is over`() {
        val b = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888)
        // 1_000_000 falls inside "there", which is drawn to the right of centre.
        pop.draw(Canvas(b), 1_000_000)
        assertTrue("THERE (right of centre) is yellow", yellowIn(b, 200 until 400) > 50)
        assertEquals("HI stays white", 0, yellowIn(b, 0 until 150))
        // Equal keys once the pop has ended show the frame can be reused; during the pop, keys
        // differ.
        assertEquals(pop.frameKey(1_000_000), pop.frameKey(1_400_000))
        assertNotEquals("the pop moves the key", pop.frameKey(600_000), pop.frameKey(700_000))
        assertEquals("past the last word nothing is drawn", -1L, pop.frameKey(1_600_000))
        val after = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888)
        pop.draw(Canvas(after), 1_600_000)
        assertTrue(after.sameAs(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888)))
    }
}
