/*
 * Builds a project from a video in the app's external "demo" folder, optionally fills its
 * transcript and captions from a subtitle file, and renders the editor off-screen. A virtual
 * display writes frames into an ImageReader, and a Presentation on that display hosts the editor's
 * Compose view. The shooter callback handed to RoomDemo grabs a fresh frame, crops it and writes
 * it as a PNG under "lp". The `shooting` flag is shared between that callback and the reader's
 * drain thread, so the two don't both take the same frames. After showing the Presentation, the
 * code waits for an EditorController and then runs any pending demo script against it.
 */
package com.rentaro.app.ui.editor.room

import android.app.Presentation
import android.graphics.Bitmap
import android.hardware.display.DisplayManager
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeViewModelStoreOwner
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import com.rentaro.app.AppGraph
import com.rentaro.app.ui.RentaroTheme
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.EditorScreen
import com.rentaro.core.srt.Srt
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Headless screenshot runner: draws the [EditorScreen] into a Presentation on a virtual display
 * backed by an [android.media.ImageReader] and saves captured frames as PNG files.
 */
object RoomShots {
    /**
     * Written by the shooter coroutine and read on the drain thread, hence volatile; while it is
     * true the drain listener leaves frames in the reader for the shooter.
     */
    @Volatile private var shooting = false

    fun run(act: ComponentActivity, graph: AppGraph, video: String, srt: String?) {
        act.lifecycleScope.launch {
            val srcDir = File(act.getExternalFilesDir(null), "demo")
            val outDir = File(act.getExternalFilesDir(null), "lp").apply { mkdirs() }
            val log = File(outDir, "log.txt").apply { writeText("") }
            RoomDemo.logFile = log

            var project = graph.projects.create(Uri.fromFile(File(srcDir, video)))
            if (srt != null) {
                val f = File(srcDir, srt)
                if (f.exists()) {
                    // The subtitle file only takes effect when it exists; a missing file leaves
                    // the project saved without captions.
                    val (transcript, words) = Srt.toTranscript(Srt.parse(f.readText()))
                    project = graph.projects.save(project.copy(transcript = transcript, captions = words))
                }
            }
            RoomDemo.note("project: $video, ${project.captions.size} captions from ${srt ?: "no subtitles"}")

            // Holds up to three frames, sized to match the virtual display created below.
            val reader = android.media.ImageReader.newInstance(
                1080, 2400,
                android.graphics.PixelFormat.RGBA_8888, 3,
            )
            val drainThread = android.os.HandlerThread("rentaro-room-drain").apply { start() }
            // Taking and closing the latest image on each arrival stops stale frames from piling
            // up in the reader's three slots between shots.
            reader.setOnImageAvailableListener({ r ->
                // Drain passively — close the newest frame unless a capture is taking it.
                if (!shooting) runCatching { r.acquireLatestImage()?.close() }
            }, android.os.Handler(drainThread.looper))
            val dm = act.getSystemService(DisplayManager::class.java)!!
            // Density 420 dpi and no flags; the reader's surface is the display's only output.
            val display = dm.createVirtualDisplay(
                "rentaro-room-shots", 1080, 2400, 420, reader.surface, 0,
            )
            val pres = Presentation(act, display.display)
            val owner = Owner()
            val view = ComposeView(pres.context).apply {
                setContent {
                    CompositionLocalProvider(
                        LocalActivityResultRegistryOwner provides act,
                        LocalOnBackPressedDispatcherOwner provides act,
                    ) {
                        RentaroTheme {
                            EditorScreen(graph, project) {}
                        }
                    }
                }
            }
            pres.setContentView(view)
            view.viewTreeObserver.addOnDrawListener { RoomDemo.uiDraws.incrementAndGet() }
            // The Presentation supplies no lifecycle, saved-state or ViewModel owners, so the
            // always-resumed Owner is installed on the decor view before show() attaches the
            // Compose content.
            pres.window?.decorView?.let {
                it.setViewTreeLifecycleOwner(owner)
                it.setViewTreeSavedStateRegistryOwner(owner)
                it.setViewTreeViewModelStoreOwner(owner)
            }

            var last: Bitmap? = null
            // Each shot waits about 1.6 s in fixed delays, plus up to 15 retries of 100 ms (1.5 s)
            // if no frame is ready yet. If every try fails, the bitmap from the previous shot is
            // saved under the new name; the "no frame" note appears only when no shot has ever
            // succeeded.
            RoomDemo.shooter = render@{ name ->
                shooting = true
                delay(900)
                // Stale frames sit in the buffer: pop them, force-invalidate, take the fresh one.
                reader.acquireLatestImage()?.close()
                view.invalidate()
                delay(700)
                var img = reader.acquireLatestImage()
                var tries = 0
                while (img == null && tries < 15) { delay(100); img = reader.acquireLatestImage(); tries++ }
                img?.let { im ->
                    val plane = im.planes[0]
                    // Rows can be padded: a rowStride of 4352 bytes at 4 bytes per pixel gives a
                    // 1088-px-wide bitmap, which is then cropped to 1080.
                    val full = Bitmap.createBitmap(
                        plane.rowStride / plane.pixelStride, 2400, Bitmap.Config.ARGB_8888,
                    )
                    full.copyPixelsFromBuffer(plane.buffer)
                    im.close()
                    last = Bitmap.createBitmap(full, 0, 0, 1080, 2400)
                }
                // Cleared before the PNG write so draining resumes while the file is written on
                // the IO dispatcher.
                shooting = false
                val bmp = last ?: run { RoomDemo.note("no frame for $name"); return@render }
                withContext(Dispatchers.IO) {
                    File(outDir, "$name.png").outputStream().use {
                        bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it)
                    }
                }
                RoomDemo.note("saved $name")
            }
            RoomDemo.onDone = {
                runCatching { pres.dismiss() }
                display.release()
                reader.close()
                drainThread.quitSafely()
                android.util.Log.i("RentaroRoom", "shots done")
            }

            // Take over the pending demo script and clear it.
            val demoScript = RoomDemo.demo
            RoomDemo.demo = null
            // Only dismisses the Presentation; the display, reader and drain thread stay alive
            // until onDone runs.
            RoomDemo.onHide = {
                runCatching { pres.dismiss() }
                RoomDemo.note("editor hidden")
            }
            pres.show()

            // Wait for the editor controller to become available.
            var ed: EditorController? = null
            var tries = 0
            // Polls for up to 80 × 250 ms, about 20 s.
            while (ed == null && tries++ < 80) { delay(250); ed = EditorController.last }
            // On timeout this performs the same teardown as onDone, but without the log line.
            val c = ed ?: run {
                RoomDemo.note("no editor")
                runCatching { pres.dismiss() }
                display.release()
                reader.close()
                drainThread.quitSafely()
                return@launch
            }

            // With no pending script the editor stays on the virtual display until onDone or
            // onHide is called.
            val demo = demoScript ?: return@launch
            RoomDemo.runSteps(c, demo)
        }
    }

    /** Minimal always-resumed owner for the Presentation's view tree. */
    private class Owner : LifecycleOwner, SavedStateRegistryOwner, ViewModelStoreOwner {
        private val reg = LifecycleRegistry(this)
        private val ssr = SavedStateRegistryController.create(this)
        override val viewModelStore = ViewModelStore()

        init {
            // The restore has to happen while the lifecycle is still INITIALIZED, so it must come
            // before the move to RESUMED.
            ssr.performRestore(Bundle())
            reg.currentState = Lifecycle.State.RESUMED
        }

        override val lifecycle: Lifecycle
            get() = reg

        override val savedStateRegistry: SavedStateRegistry
            get() = ssr.savedStateRegistry
    }
}
