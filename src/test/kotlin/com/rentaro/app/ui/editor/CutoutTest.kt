package com.rentaro.app.ui.editor

import android.graphics.Color
import android.os.Looper
import com.rentaro.render.matte.MaskPack
import java.io.File
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** A caption put behind the person asks the cloud for the cut-out, as the captions sheet does. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class CutoutTest {
    private val editor = EditorRule()
    @get:Rule val chain = editor.chain

    @Test fun theCloudJobReturnsItsMask() {
        editor.signIn("cut${System.nanoTime()}@mail.example")
        val p = editor.project()
        // The clip's proxy, kept from an earlier attempt, is sent as it is.
        File(File(p.sourcePath).parentFile, "matte_proxy.mp4").writeBytes(ByteArray(4096) { 1 })
        val ctl = EditorController(editor.graph, p, CoroutineScope(SupervisorJob() + Dispatchers.Main), editor.app)
        ctl.toggleBehind(listOf(0))
        val end = System.currentTimeMillis() + 20_000
        while (ctl.project.matte?.packFile == null) {
            check(System.currentTimeMillis() < end) { "no mask: ${ctl.cutout}" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
        MaskPack.open(File(ctl.project.matte!!.packFile!!)).use { m ->
            // A mask a frame for the clip's second at the pack's rate; the person stands in the middle.
            assertEquals(15, m.liveFrames())
            val b = m.bitmap(m.indexAt(500_000))!!
            assertEquals(Color.WHITE, b.getPixel(b.width / 2, b.height / 2))
            assertEquals(0, Color.alpha(b.getPixel(2, 2)))
        }
    }

    private fun MaskPack.liveFrames() = (0 until 1000 step 10).map { indexAt(it * 1000L) }.filter { it >= 0 }.distinct().size
}
