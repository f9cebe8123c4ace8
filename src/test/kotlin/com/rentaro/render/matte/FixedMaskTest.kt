/*
 * Builds binary mask packs in the cache directory and reads them back with MaskPack.open, then
 * checks how FixedMask paints cutout strokes over a pack's mattes at given times. It also checks
 * the pack's nearest-frame lookup and its refusal of a wrong version or a truncated file. Each
 * pack is a small header, a JSON manifest and PNG mattes stored in manifest order.
 */
package com.rentaro.render.matte

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import com.rentaro.core.model.CutoutStroke
import java.io.ByteArrayOutputStream
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FixedMaskTest {
    private val dir = RuntimeEnvironment.getApplication().cacheDir

    /** A v2 mask pack of 40x40 mattes at 30 fps: [frames] maps a source frame number to its matte colour. */
    private fun pack(frames: Map<Int, Int>, face: JSONObject? = null, manifest: (JSONObject) -> Unit = {}): File {
        // Each matte is a 40x40 PNG filled with one colour, kept in the same order as the
        // manifest's frame list.
        val images = frames.values.map { c ->
            ByteArrayOutputStream().also { Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(c) }
                .compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        }
        // Each frame entry pairs a source frame number with its PNG's byte length, so a reader can
        // split the images that follow the manifest.
        val man = JSONObject().put("v", 2).put("kind", "masks").put("fps", 30).put("width", 40).put("height", 40)
            .put("srcWidth", 1080).put("srcHeight", 1920).put("durationMs", 1000)
            .put("frames", JSONArray(frames.keys.mapIndexed { i, idx -> JSONObject().put("idx", idx).put("len", images[i].size) }))
            .put("faceTrack", face).also(manifest).toString().toByteArray()
        val bytes = ByteArrayOutputStream().apply {
            // The header is the manifest length as four little-endian bytes, with only the low two
            // ever set. For example, 300 bytes is 0x12C and is written as 0x2C, 0x01, 0, 0. The
            // manifest comes next, then the PNGs back to back.
            write(byteArrayOf(man.size.toByte(), (man.size shr 8).toByte(), 0, 0)); write(man); images.forEach(::write)
        }.toByteArray()
        // nanoTime keeps each built pack in its own file.
        return File(dir, "pack${System.nanoTime()}.bin").apply { writeBytes(bytes) }
    }

    @Test fun `cutout fixes are painted over the pack's matte at their frames, keep strokes following the face`() {
        // Two face samples: between the first and the second, cx and headTop both move by 0.5.
        val face = JSONObject().put("t", JSONArray(listOf(0, 500))).put("cx", JSONArray(listOf(0.25, 0.75)))
            .put("headTop", JSONArray(listOf(0.25, 0.75))).put("faceTop", JSONArray(listOf(0.3, 0.8)))
            .put("faceBottom", JSONArray(listOf(0.5, 1.0)))
        // At 30 fps, source frame 15 falls at 500 ms, and its matte is fully transparent.
        val pack = MaskPack.open(pack(mapOf(0 to Color.WHITE, 15 to Color.TRANSPARENT), face))
        val mask = FixedMask.of(pack, listOf(
            CutoutStroke("cut", "remove", 0.0, 100.0, listOf(0.5f, 0.5f), 0.1f),
            CutoutStroke("add", "keep", 0.0, 600.0, listOf(0.25f, 0.25f), 0.1f),
        ))
        // The remove stroke at (0.5, 0.5) with radius 0.1 clears around pixel (20, 20) of the
        // white frame-0 matte, while (35, 5) stays opaque.
        val first = mask.bitmap(mask.indexAt(0))!!
        assertEquals("cut away", 0, Color.alpha(first.getPixel(20, 20)))
        assertEquals(255, Color.alpha(first.getPixel(35, 5)))
        // 500_000 maps to frame 15, whose matte is transparent. The keep stroke drawn at (0.25,
        // 0.25) is shifted by the face's 0.5 move in x and y to about (0.75, 0.75), which is pixel
        // (30, 30) in a 40px matte.
        val later = mask.bitmap(mask.indexAt(500_000))!!
        assertEquals("the keep stroke moved with the face", 255, Color.alpha(later.getPixel(30, 30)))
        assertEquals(0, Color.alpha(later.getPixel(10, 10)))
        // With no strokes there is nothing to paint, and the pack itself comes back.
        assertSame(pack, FixedMask.of(pack, emptyList()))
    }

    @Test fun `a pack answers only within one source frame and refuses a bad header`() {
        val pack = MaskPack.open(pack(mapOf(0 to Color.WHITE, 15 to Color.WHITE)))
        // 533_333 at 30 fps is source frame 16, one away from the stored frame 15 at index 1;
        // anything further than one frame gives -1.
        assertEquals(1, pack.indexAt(533_333))      // frame 16 is one from 15
        assertEquals(-1, pack.indexAt(250_000))     // frame 8 is seven from either
        // The aspect comes from srcWidth/srcHeight, 1080/1920 = 9/16, not from the 40x40 mattes.
        assertEquals(0, pack.indexAt(0)); assertEquals(9f / 16f, pack.aspect)
        assertTrue(pack.faceTrack == null)
        assertThrows(IllegalArgumentException::class.java) { MaskPack.open(pack(mapOf(0 to Color.WHITE)) { it.put("v", 1) }) }
        // Dropping the last 10 bytes leaves the final PNG shorter than the length the manifest
        // gives it.
        val cut = pack(mapOf(0 to Color.WHITE)).apply { writeBytes(readBytes().copyOf(length().toInt() - 10)) }
        assertThrows(IllegalArgumentException::class.java) { MaskPack.open(cut) }
    }
}
