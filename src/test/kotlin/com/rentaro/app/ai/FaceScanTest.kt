package com.rentaro.app.ai

import android.app.Application
import com.rentaro.core.ai.Faces
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import standin.StandInServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FaceScanTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun aFaceScanOfTheSourceFollowsEveryFrameAndFindsTheChangeOfShot() = runBlocking {
        val clip = SmallClip.at(File(app.cacheDir, "clip.mp4"))
        // The finders' models come down from the asset hosts' stand-in, each of the size Vision checks.
        StandInServer.start()
        val pack = File(app.filesDir, "faces.pack")
        FaceScan.scanSource(app, clip, listOf(longArrayOf(0, 960)), emptyList(), pack, File(app.filesDir, "poses.pack")) { _, _ -> }
        val read = pack.inputStream().use { Faces.decode(it) }!!
        // Of the 15 frames a second, the finder (which sees no one) and the tracker look at every
        // third, both frames either side of the change of shot, and the last.
        assertEquals(listOf<Long>(0, 200, 400, 467, 533, 600, 800, 933), read.frames.map { it.t })
        assertTrue(read.frames.all { it.faces.isEmpty() })
        assertEquals(listOf(0L to 960L), read.spans.map { it[0] to it[1] })
        // The cut lies between the last grey frame and the first white one.
        val cut = read.cuts.single()
        assertTrue("${cut.before}..${cut.after}", cut.before < 500 && cut.after > 500)
    }

    @Test fun framesAreSampledOverTheSpanAndTheSizeIsUpright() {
        assertEquals(listOf(0.0, 400.0, 800.0), FrameSampler.times(0, 1000, 400.0))
        // A step that can't advance, or an end before the start, gives the start alone.
        assertEquals(listOf(200.0), FrameSampler.times(200, 100, 50.0))
        assertEquals(listOf(0.0), FrameSampler.times(0, 100, 0.0))
        val turned = File(app.cacheDir, "turned.mp4").apply { writeBytes(ByteArray(8)) }.path
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(turned, android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1920")
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(turned, android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1080")
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(turned, android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90")
        assertEquals(1080 to 1920, ScanFrames.uprightSize(turned))
    }
}
