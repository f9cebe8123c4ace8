/*
 * Runs Bench end to end on a small clip in the bench folder. A scan mode adds one timing line to
 * results.txt and logs done last, while a missing source only logs its absolute path and runs no
 * mode.
 */
package com.rentaro.app.bench

import android.app.Application
import com.rentaro.app.ai.SmallClip
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BenchTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun aScanModeOnASmallClipAddsItsResultLine() = runBlocking {
        SmallClip.at(File(Bench.benchDir(app), "clip.mp4"))
        // Writes the face and pose model files at their listed byte sizes before the scan mode
        // runs.
        SmallClip.models(app)
        val log = mutableListOf<String>()
        Bench.run(app, "clip.mp4", listOf("scan_r1"), log::add)
        val scan = File(Bench.benchDir(app), "results.txt").readLines().single()
        assertTrue(scan, scan.startsWith("clip.mp4 scan_r1: ") && " ms for " in scan)
        assertEquals("done", log.last())
    }

    @Test fun aMissingSourceRunsNothing() = runBlocking {
        val log = mutableListOf<String>()
        Bench.run(app, "gone.mp4", listOf("scan_r1"), log::add)
        assertEquals(listOf("missing ${File(Bench.benchDir(app), "gone.mp4").absolutePath}"), log)
    }
}
