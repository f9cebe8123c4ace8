/*
 * Checks that a local export of a source file that does not exist fails with media3's
 * ExportException and deletes whatever sat at the output path. The export runs on a worker thread
 * through runBlocking while the test thread pumps Robolectric's main looper, so the export's
 * main-thread work gets to run.
 */
package com.rentaro.render.export

import android.app.Application
import android.net.Uri
import android.os.Looper
import androidx.media3.transformer.ExportException
import androidx.test.core.app.ApplicationProvider
import com.rentaro.render.watermark.WatermarkRenderer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.time.Duration
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LocalExporterTest {
    @Test
    fun `an export of an unreadable clip ends in an ExportException and leaves no file`() {
        val ctx = ApplicationProvider.getApplicationContext<Application>()
        // A stale file is written first so its removal can be asserted.
        val out = File(ctx.cacheDir, "out/export.mp4").apply { parentFile?.mkdirs(); writeText("stale") }
        val src = File(ctx.cacheDir, "missing.mp4")
        val req = LocalExporter.Request(Uri.fromFile(src), out, 360, 640, layers = listOf(WatermarkRenderer(360, 640)),
            layerPath = LocalExporter.LayerPath.MEDIA3_BITMAP)
        // The export runs on the main thread (Transformer is main-thread API); the test thread drives the main looper.
        val job = Executors.newSingleThreadExecutor().submit<Throwable?> {
            // Any throwable is returned rather than thrown, so the assertion can report what it
            // was.
            try { runBlocking { LocalExporter(ctx).export(req) }; null } catch (t: Throwable) { t }
        }
        val looper = shadowOf(Looper.getMainLooper())
        val until = System.currentTimeMillis() + 60_000
        // Pumping stops after 60 s; if the job is still running then, the get below times out and
        // fails the test.
        while (!job.isDone && System.currentTimeMillis() < until) { looper.idleFor(Duration.ofMillis(20)); Thread.sleep(5) }
        val failure = job.get(1, TimeUnit.SECONDS)
        assertTrue("failed with $failure", failure is ExportException)
        assertFalse("the stale output was removed", out.exists())
    }
}
