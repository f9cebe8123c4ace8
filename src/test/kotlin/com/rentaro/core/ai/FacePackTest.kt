package com.rentaro.core.ai

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The face pack the scans fill span by span: what is left to scan, merging a rescan, the file form. */
class FacePackTest {
    private fun face(id: Int, x: Float) = Faces.Face(id, FloatArray(956) { if (it % 2 == 0) x else 0.25f })

    @Test
    fun `rescans fill only the gaps and replace what they cover`() {
        val old = Faces.Pack(1080, 1920, listOf(longArrayOf(0, 1000)),
            listOf(Faces.Frame(0, listOf(face(1, 0.1f))), Faces.Frame(900, listOf(face(1, 0.2f)))),
            listOf(Faces.Cut(400.0, 433.0, 420)), cutsKnown = true)
        // 0..1000 is scanned, so only 1000..3000 is left; a 20 ms sliver is not worth a scan.
        assertEquals(listOf(1000L to 3000L), Faces.unscanned(old, 500, 3000).map { it[0] to it[1] })
        assertTrue(Faces.unscanned(old, 990, 1020).isEmpty())

        val add = Faces.Pack(1080, 1920, listOf(longArrayOf(800, 2000)),
            listOf(Faces.Frame(1500, listOf(face(2, 0.5f)))), listOf(Faces.Cut(1200.0, 1233.0, 1210)), cutsKnown = true)
        val merged = Faces.merge(old, add)
        assertEquals(listOf(0L to 2000L), merged.spans.map { it[0] to it[1] })
        // The old frame at 900 lies in the rescanned range and goes; the cut at 420 stays.
        assertEquals(listOf(0L, 1500L), merged.frames.map { it.t })
        assertEquals(listOf(420L, 1210L), merged.cuts.map { it.look })
        assertTrue(merged.cutsKnown)
        assertFalse(Faces.merge(old, Faces.Pack(0, 0, listOf(longArrayOf(800, 2000)), emptyList())).cutsKnown)

        val back = Faces.decode(Faces.encode(merged).inputStream())!!
        assertEquals(merged.frames.map { it.t }, back.frames.map { it.t })
        assertEquals(0.5f, back.frames[1].faces[0].p[0], 1e-4f)
        assertEquals(listOf(420L, 1210L), back.cuts.map { it.look })
        assertEquals(1080, back.w)
    }
}
