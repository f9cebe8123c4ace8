/*
 * Builds a project from a video in the app's "demo" folder, optionally adding a transcript and
 * captions parsed from an SRT file there, and shows EditorScreen for it in a Presentation window
 * given a home-made lifecycle, saved-state and ViewModel owner. One coroutine on the activity's
 * lifecycle scope then waits for a controller, changes its fields and the StyleDebug overrides in
 * a fixed order, and pauses after each change so the screen can redraw before the next capture.
 * Captures come from an ImageReader that backs the virtual display. The display, presentation and
 * reader are released at the end, or early if no controller appears.
 */
package com.rentaro.app.ui.editor.style

import android.app.Presentation
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.media.ImageReader
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeViewModelStoreOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import com.rentaro.app.AppGraph
import com.rentaro.app.ui.RentaroTheme
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.EditorScreen
import com.rentaro.app.ui.editor.Mode
import com.rentaro.app.ui.editor.SmallSheet
import com.rentaro.app.ui.editor.StyleTab
import com.rentaro.app.ui.editor.Tool
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Debug: renders the editor onto a 1080x2400 virtual display, drives its panels
 * through the most recently created EditorController, and saves a PNG of each
 * state into the app's "shots" folder.
 */
object StyleShots {
    fun run(act: ComponentActivity, graph: AppGraph, video: String, srt: String?) {
        act.lifecycleScope.launch {
            val dir = File(act.getExternalFilesDir(null), "demo")
            val outDir = File(act.getExternalFilesDir(null), "shots").apply { mkdirs() }

            // The value is a var because the SRT branch replaces it with the saved copy, and
            // EditorScreen is composed with whichever version is current.
            var project = graph.projects.create(android.net.Uri.fromFile(File(dir, video)))
            // If the SRT file is missing, nothing is added and the project keeps no transcript or
            // captions.
            srt?.let { v -> File(dir, v).takeIf { it.exists() }?.let {
                val tr = com.rentaro.core.srt.Srt.parse(it.readText())
                val (t, caps) = com.rentaro.core.srt.Srt.toTranscript(tr)
                project = graph.projects.save(project.copy(transcript = t, captions = caps))
            } }

            val w = 1080; val h = 2400
            // With maxImages 3, acquireLatestImage can drop stale frames. Each image must be
            // closed, or the reader runs out of buffers.
            val reader = ImageReader.newInstance(w, h, PixelFormat.RGBA_8888, 3)
            // The arguments are name, width, height, densityDpi (420), the reader's surface as the
            // render target, and no flags.
            val vd = act.getSystemService(DisplayManager::class.java)!!.createVirtualDisplay(
                "rentaro-style-shots", w, h, 420, reader.surface, 0
            )
            val presentation = Presentation(act, vd.display)
            val owner = Owner()
            // The view is built on presentation.context so its resources and metrics come from the
            // virtual display.
            val composeView = androidx.compose.ui.platform.ComposeView(presentation.context)
            composeView.setContent {
                androidx.compose.runtime.CompositionLocalProvider(
                    LocalActivityResultRegistryOwner provides act,
                    LocalOnBackPressedDispatcherOwner provides act
                ) { RentaroTheme { EditorScreen(graph, project, onBack = {}) } }
            }
            presentation.setContentView(composeView)
            // A Presentation window has no activity-backed owners, so all three view-tree owners
            // are set here. This must happen before show() attaches the window, since ComposeView
            // needs a lifecycle owner when it attaches.
            presentation.window?.decorView?.let {
                it.setViewTreeLifecycleOwner(owner)
                it.setViewTreeSavedStateRegistryOwner(owner)
                it.setViewTreeViewModelStoreOwner(owner)
            }
            presentation.show()

            var c: EditorController? = null
            // Polls up to 60 times, 250 ms apart, for about 15 s in all. Once a controller is
            // found, the remaining passes skip the delay.
            repeat(60) { if (c == null) { delay(250); c = EditorController.last } }
            val ctl = c ?: run { Log.e("StyleShots", "no editor"); presentation.dismiss(); vd.release(); reader.close(); return@launch }
            // Gives the editor time to finish its first layout; the single seek then puts every
            // later shot at the same playback position.
            delay(2500)
            ctl.seek(2200L)

            // waits, then grabs the latest frame (retrying up to 20 times) and saves it cropped to 1080x2400
            suspend fun shot(name: String, delayMs: Long = 1400) {
                delay(delayMs)
                var img = reader.acquireLatestImage()
                var tries = 0
                while (img == null) {
                    // After 20 failed retries, about 2 s beyond delayMs, this shot is skipped and
                    // the run goes on to the next state.
                    if (tries++ >= 20) { Log.e("StyleShots", "no frame for $name"); return }
                    delay(100)
                    img = reader.acquireLatestImage()
                }
                val plane = img.planes[0]
                // Rows can be padded, so the bitmap width is the row length in pixels. For
                // example, rowStride 4352 with 4-byte pixels gives width 1088, which makes the
                // buffer size match copyPixelsFromBuffer; the crop below trims this back to 1080
                // columns.
                val full = Bitmap.createBitmap(plane.rowStride / plane.pixelStride, 2400, Bitmap.Config.ARGB_8888)
                full.copyPixelsFromBuffer(plane.buffer)
                // Closing the image after the copy returns its buffer to the reader's pool of 3.
                img.close()
                FileOutputStream(File(outDir, "$name.png")).use {
                    Bitmap.createBitmap(full, 0, 0, 1080, 2400).compress(Bitmap.CompressFormat.PNG, 100, it)
                }
                Log.i("StyleShots", "saved $name")
            }

            // Clears the sheet, mode, selection and StyleDebug overrides but leaves openTool and
            // styleTab unchanged, so later steps set those themselves.
            fun reset(ctl: EditorController) {
                ctl.smallSheet = null; ctl.mode = Mode.NONE
                ctl.selection = com.rentaro.app.ui.editor.Selection.None
                StyleDebug.openSections = emptySet(); StyleDebug.scrollPx = -1
            }

            // 14 — main editor, no sheet
            shot("14_main")
            // 16 — STYLE sheet, then its tabs
            ctl.openTool = Tool.STYLE; ctl.styleTab = StyleTab.TEMPLATES
            delay(2500)
            shot("16_sheet_style", delayMs = 2500)
            ctl.styleTab = StyleTab.TEXT
            shot("16_style_text_basic")
            // expand each section one at a time
            val sections = listOf(
                "Transform" to 700, "Gradient" to 700, "Stroke" to 700,
                "Background" to 700, "Shadow" to 700, "Glow" to 700,
                "Spacing" to 700, "Emphasised words" to 700, "Layout" to 700
            )
            // Each pair is a section title and the scroll offset passed to StyleDebug.scrollPx.
            // Before each shot, the tab switches away from TEXT and back with pauses, and
            // scrollToSection is bumped so its value differs on every pass.
            for ((name, scroll) in sections) {
                StyleDebug.openSections = setOf(name)
                StyleDebug.scrollPx = scroll
                ctl.styleTab = StyleTab.ANIMATION; delay(300)
                ctl.styleTab = StyleTab.TEXT; delay(700)
                StyleDebug.scrollToSection++
                delay(200)
                shot("16_style_text_more_" + name.lowercase().replace(' ', '_'))
            }
            // Turns the overrides off again, and sets scrollToSection back to 0, so the ANIMATION
            // and PROJECT shots show default state.
            StyleDebug.openSections = emptySet(); StyleDebug.scrollPx = -1; StyleDebug.scrollToSection = 0
            ctl.styleTab = StyleTab.ANIMATION
            shot("16_style_animation")
            ctl.styleTab = StyleTab.PROJECT
            shot("16_style_project")
            // 27 — style sheet with the first line selected
            ctl.selection = com.rentaro.app.ui.editor.Selection.Lines(setOf(0))
            ctl.styleTab = StyleTab.TEXT
            shot("27_caption_style_selected")
            reset(ctl)
            // 15 — captions sheet, defaults / settings open / line selected
            ctl.openTool = Tool.CAPTIONS
            shot("15_sheet_captions")
            // The captions tool is closed and reopened 400 ms apart so the sheet shows again after
            // the settings flag is set.
            StyleDebug.captionSettingsOpen = true; ctl.openTool = null; delay(400); ctl.openTool = Tool.CAPTIONS
            shot("15_sheet_captions_settings_open")
            StyleDebug.captionSettingsOpen = false
            ctl.selection = com.rentaro.app.ui.editor.Selection.Lines(setOf(0))
            shot("15_sheet_captions_selected")
            reset(ctl)
            // 23 — POSITION mode
            ctl.openTool = null; ctl.mode = Mode.POSITION
            shot("23_mode_position")
            // 31/30 — word selected: size sheet, then style TEXT tab
            reset(ctl)
            // Takes the third word of the second caption. If either is missing, both word-level
            // shots are skipped.
            val word = ctl.project.captions.getOrNull(1)?.wordIds?.getOrNull(2)
            if (word != null) {
                ctl.selection = com.rentaro.app.ui.editor.Selection.Word(word)
                ctl.smallSheet = SmallSheet.WORD_SIZE; shot("31_word_size_sheet")
                ctl.smallSheet = null
                ctl.openTool = Tool.STYLE; ctl.styleTab = StyleTab.TEXT; shot("30_word_style_text")
            }
            reset(ctl)
            ctl.openTool = null
            Log.i("StyleShots", "DONE")
            // The presentation is dismissed first, then the display that draws into the reader's
            // surface is released, and then the reader is closed.
            presentation.dismiss(); vd.release(); reader.close()
        }
    }

    /**
     * Stands in for an activity's owners for the presentation's view tree. Its lifecycle is set to
     * RESUMED at construction and never changes, so the composition stays active for the whole
     * run, and it keeps a single ViewModelStore for the session.
     */
    private class Owner : androidx.lifecycle.LifecycleOwner,
        androidx.savedstate.SavedStateRegistryOwner,
        androidx.lifecycle.ViewModelStoreOwner {
        private val reg = androidx.lifecycle.LifecycleRegistry(this)
        private val ssr = androidx.savedstate.SavedStateRegistryController.create(this)
        private val store = androidx.lifecycle.ViewModelStore()
        /**
         * performRestore runs while the lifecycle is still INITIALIZED, which the saved-state
         * controller requires. It restores from an empty Bundle, so there is no earlier state.
         */
        init { ssr.performRestore(android.os.Bundle()); reg.currentState = androidx.lifecycle.Lifecycle.State.RESUMED }
        override val lifecycle: Lifecycle get() = reg
        override val savedStateRegistry get() = ssr.savedStateRegistry
        override val viewModelStore get() = store
    }
}
