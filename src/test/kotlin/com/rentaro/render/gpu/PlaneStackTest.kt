/*
 * Checks how LayerStack turns its layers into the planes the GPU compositor uploads. Two fake
 * layers write into the shared order list: Flat draws to one canvas under a fixed key, Own hands
 * over planes of its own, so the list shows which draws ran and in what order.
 */
package com.rentaro.render.gpu

import android.graphics.Canvas
import com.rentaro.render.FrameRenderer
import com.rentaro.render.LayerStack
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The planes the GPU compositor uploads for a stack of layers (no GL needed to form them). */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PlaneStackTest {
    private val order = ArrayList<String>()

    private inner class Flat(val name: String, val key: Long = 7) : FrameRenderer {
        override fun draw(canvas: Canvas, timeUs: Long) { order += name }
        override fun frameKey(timeUs: Long) = key
    }

    private inner class Own(val planes: List<Plane>) : FrameRenderer {
        override fun draw(canvas: Canvas, timeUs: Long) {}
        override fun planesAt(timeUs: Long) = planes
    }

    /**
     * Plane takes a key, a blend mode and the draw call; a key of -1 marks an empty plane.
     */
    private fun plane(name: String, key: Long, blend: Int = 0) = Plane(key, blend, { order += name })

    @Test fun `plain neighbours merge into one plane drawn bottom up, a blended plane stands alone and empty ones drop`() {
        val stack = LayerStack(listOf(Flat("base"), Own(listOf(plane("a", 1), plane("gone", -1), plane("screen", 2, blend = 3))), Flat("top")))
        val planes = stack.planesAt(0)!!
        // base merges with a (both blend 0), gone drops on its key of -1, screen stands alone, and
        // top starts a new plane after it.
        assertEquals(listOf(0, 3, 0), planes.map { it.blend })
        planes.forEach { it.draw(Canvas()) }
        assertEquals(listOf("base", "a", "screen", "top"), order)
        // The merged key mixes base's 7 with a's 1 in drawing order.
        assertEquals(Plane.mix(7, 1), planes[0].key)
        assertNotEquals("the key follows the order", Plane.mix(1, 7), planes[0].key)
        assertEquals("an always-fresh plane keeps the merge fresh", Long.MIN_VALUE + 1, Plane.mix(Long.MIN_VALUE + 1, 5))
        assertNull("layers without planes of their own draw as one picture", LayerStack(listOf(Flat("x"))).planesAt(0))
    }
}
