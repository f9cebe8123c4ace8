/*
 * Reads a JSON brief from the app's external "demo" folder and writes screenshots and timing
 * reports to "shots". The optional "frames" list is handled first, on a background dispatcher. If
 * there are no "panels" and no "tiles", the run ends there. Otherwise it creates a project,
 * optionally fills its transcript from an SRT file, and hosts the editor in a Presentation whose
 * ComposeView renders into an ImageReader surface. The run waits for EditorController.last, then
 * swaps the view's content once per panel and once for the tile pass. The display, reader and
 * Presentation are released in a finally block.
 */
package com.rentaro.app.ui.editor.style

import android.app.Presentation
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PixelFormat
import android.graphics.Rect
import android.hardware.display.DisplayManager
import android.media.Image
import android.media.ImageReader
import android.net.Uri
import android.util.Log
import android.view.Choreographer
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeViewModelStoreOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import com.rentaro.app.AppGraph
import com.rentaro.app.ui.RentaroTheme
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.EditorScreen
import com.rentaro.app.ui.editor.StyleTab
import com.rentaro.app.ui.editor.Tool
import com.rentaro.core.model.Project
import com.rentaro.core.srt.Srt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import com.rentaro.core.model.TextOverrides

/**
 * Screenshots from a brief. Drives the real editor inside a Presentation on a virtual display
 * and captures its frames through an ImageReader. Panels come from the spec's `panels`
 * list, one shot per entry. Optional `tiles`: open Style→Templates, capture the screen and
 * log the tile preview cache and scroll frame timings.
 */
class BriefShotsRun(
    private val act: ComponentActivity,
    private val spec: String,
    private val graph: AppGraph,
    private val video: String,
    private val srt: String?,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The whole run happens in this call. Panels use the controller found during startup, so panel
     * shots can only start once the editor has composed at least once.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        val demo = File(act.getExternalFilesDir(null), "demo")
        val out = File(act.getExternalFilesDir(null), "shots").apply { mkdirs() }
        // A missing spec file or malformed JSON throws here, before any display is created.
        val cfg = JSONObject(File(demo, spec).readText())
        cfg.optJSONArray("frames")?.let { frames ->
            withContext(Dispatchers.Default) { writeBriefFrames(frames, act, out) }
        }

        val panels = cfg.optJSONArray("panels") ?: JSONArray()
        // Frames from the "frames" list have already been written at this point, so a brief
        // holding only "frames" still produces output.
        if (panels.length() == 0 && !cfg.has("tiles")) {
            Log.i("Style3Shots", "DONE")
            return
        }
        // Create single project
        var project = graph.projects.create(Uri.fromFile(File(demo, video)))
        // Inject SRT if present
        srt?.let { srtName ->
            File(demo, srtName).takeIf { it.exists() }?.let { srtFile ->
                val (transcript, captions) = Srt.toTranscript(Srt.parse(srtFile.readText()))
                // The project is reassigned to the saved copy, so the EditorScreen created below
                // starts with the transcript and captions.
                project = graph.projects.save(project.copy(transcript = transcript, captions = captions))
            }
        }

        // 1080×2400 at 420 dpi gives a density of 420/160 = 2.625, the same density
        // TemplateSettingsSheet forces. With two buffers, acquireLatestImage returns the newest
        // frame and drops older ones.
        val reader = ImageReader.newInstance(1080, 2400, PixelFormat.RGBA_8888, 2)
        val dpm = act.getSystemService(DisplayManager::class.java)!!
        val vd = dpm.createVirtualDisplay("studio-style3-shots", 1080, 2400, 420, reader.surface, 0)
        val pres = Presentation(act, vd.display)
        try {
        val po = StyleShotsOwner()
        // Hands the activity's result-registry and back-press owners to content shown
        // inside the Presentation.
        val content: @Composable (@Composable () -> Unit) -> Unit = { inner ->
            CompositionLocalProvider(
                LocalActivityResultRegistryOwner provides act,
                LocalOnBackPressedDispatcherOwner provides act,
            ) { inner() }
        }
        val compose = ComposeView(pres.context, null, 0).apply {
            setContent {
                content {
                    RentaroTheme {
                        EditorScreen(graph, project, {})
                    }
                }
            }
        }
        // ComposeView needs a ViewTreeLifecycleOwner when it is attached, so the owners are set on
        // the decor view before show() attaches it.
        pres.setContentView(compose)
        val root = pres.window?.decorView
        if (root != null) {
            root.setViewTreeLifecycleOwner(po)
            root.setViewTreeSavedStateRegistryOwner(po)
            root.setViewTreeViewModelStoreOwner(po)
        }
        pres.show()

        // Wait for the editor to publish its controller
        var ctrl: EditorController? = null
        // The loop always counts to 60, but it only sleeps while ctrl is still null. The longest
        // wait is therefore 60 × 250 ms = 15 s, and the remaining iterations finish at once after
        // the controller appears.
        var retries = 0
        while (retries < 60) {
            if (ctrl == null) {
                delay(250)
                ctrl = EditorController.last
            }
            retries++
        }
        val controller = ctrl
        if (controller == null) {
            Log.e("Style3Shots", "no editor")
            // Returning here still runs the finally block, but it skips the closing "DONE" log.
            return
        }
        // Gives the editor time to settle after the controller appears.
        delay(1500)

        // One shot per panel: apply template + slots, then scroll through the settings sheet
        for (i in 0 until panels.length()) {
            val panel = panels.getJSONObject(i)
            val tpl = panel.getString("template")
            val slots = slotsOf(panel.optJSONObject("slots"))
            // Each panel starts from the project as left by the previous edit, and applyTemplate
            // resets the text overrides.
            controller.edit { proj -> applyTemplate(proj, tpl, slots) }
            val scroll = ScrollState(0)
            // The editor is replaced by the settings sheet alone. The sheet applies RentaroTheme
            // itself.
            compose.setContent {
                content {
                    TemplateSettingsSheet(scroll, controller)
                }
            }
            // ScrollState.maxValue is only known after layout, so the wait has to come before
            // total is computed.
            delay(2500)
            // total is the visible height plus the scroll range. For example, maxValue 3000 gives
            // total 5400. Stitching then goes: target 0 draws rows 0–2400, target 2400 draws rows
            // 2400–4800, and target min(4800, 3000) = 3000 gives skip 1800, drawing source rows
            // 1800–2400 at 4800–5400.
            val total = scroll.maxValue + 2400
            val bitmap = Bitmap.createBitmap(1080, total, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            var renderY = 0
            while (renderY < total) {
                val scrollTarget = minOf(renderY, scroll.maxValue)
                scroll.scrollTo(scrollTarget)
                // The delay lets the scrolled layout reach the virtual display before a frame is
                // read.
                delay(900)
                var image: Image? = reader.acquireLatestImage()
                var frameRetries = 0
                while (image == null && frameRetries++ < 30) {
                    delay(100)
                    image = reader.acquireLatestImage()
                }
                // If no frame arrives within about 3 s, stitching stops. The unfilled rows stay
                // transparent and are trimmed by the crop below.
                if (image == null) break
                val plane = image.planes[0]
                // A row can hold padding, so the frame is rowStride/pixelStride pixels wide to
                // match the buffer size copyPixelsFromBuffer expects. The source Rect then keeps
                // only the first 1080 columns.
                val frameBitmap = Bitmap.createBitmap(plane.rowStride / plane.pixelStride, 2400, Bitmap.Config.ARGB_8888)
                frameBitmap.copyPixelsFromBuffer(plane.buffer)
                image.close()
                // Rows above the requested offset are already on the canvas when the
                // scroll was clamped at its maximum.
                val skip = renderY - scrollTarget
                canvas.drawBitmap(
                    frameBitmap, Rect(0, skip, 1080, 2400), Rect(0, renderY, 1080, renderY + 2400 - skip),
                    null
                )
                frameBitmap.recycle()
                renderY += 2400 - skip
            }
            // Crop to the last row holding any non-transparent pixel
            val row = IntArray(1080)
            // After the scan, lastRow is the largest y that has any pixel with non-zero alpha. The
            // break only leaves the column loop. If every row is transparent, lastRow stays 0 and
            // a 1-pixel-high image is written.
            var lastRow = 0
            for (y in 0 until total) {
                bitmap.getPixels(row, 0, 1080, 0, y, 1080, 1)
                for (x in 0 until 1080) {
                    if (row[x] ushr 24 != 0) {
                        lastRow = y
                        break
                    }
                }
            }
            // getString throws if a panel has no "name". The name also forms the output file name.
            FileOutputStream(File(out, "style3_${panel.getString("name")}.png")).use { fos ->
                Bitmap.createBitmap(bitmap, 0, 0, 1080, (lastRow + 1).coerceAtLeast(1))
                    .compress(Bitmap.CompressFormat.PNG, 100, fos)
            }
            bitmap.recycle()
            Log.i("Style3Shots", "saved panel ${panel.getString("name")}")
        }

        // Tile-hero pass if specified
        cfg.optJSONObject("tiles")?.let { tile ->
            val tpl = tile.optString("template", "rentaro_glow")
            val prefs = act.getSharedPreferences("rentaro_tour", 0)
            prefs.edit().putBoolean("rentaro_tour_seen_editor_mobile", true).apply()
            // Unlike applyTemplate, this keeps the existing slot values and only switches the
            // template and clears the text overrides.
            controller.edit { proj -> applyTileTemplate(proj, tpl) }
            // The full editor is composed again from the controller's current project, so the tile
            // pass sees the panel edits made above.
            compose.setContent {
                content {
                    RentaroTheme {
                        EditorScreen(graph, controller.project, {})
                    }
                }
            }
            delay(4000)
            // Recomposing EditorScreen may publish a new controller. If none appears, the one from
            // startup is used.
            val editor = EditorController.last ?: controller
            editor.openTool = Tool.STYLE
            editor.styleTab = StyleTab.TEMPLATES
            // The default wait is 10 s after switching the tab, before any capture.
            val wait = tile.optLong("waitMs", 10000)
            delay(wait)

            // Two captures 700 ms apart are saved as style3_tiles_0.png and style3_tiles_1.png. A
            // capture is skipped silently if no frame arrives within about 3 s.
            for (k in 0 until 2) {
                var image: Image? = reader.acquireLatestImage()
                var frameRetries = 0
                while (image == null && frameRetries++ < 30) {
                    delay(100)
                    image = reader.acquireLatestImage()
                }
                if (image != null) {
                    val plane = image.planes[0]
                    val frameBitmap = Bitmap.createBitmap(plane.rowStride / plane.pixelStride, 2400, Bitmap.Config.ARGB_8888)
                    frameBitmap.copyPixelsFromBuffer(plane.buffer)
                    image.close()
                    FileOutputStream(File(out, "style3_tiles_$k.png")).use { fos ->
                        Bitmap.createBitmap(frameBitmap, 0, 0, 1080, 2400)
                            .compress(Bitmap.CompressFormat.PNG, 100, fos)
                    }
                }
                delay(700)
            }

            val cacheDir = File(act.cacheDir, "tile_previews")
            // The filters keep only regular files, so the directory entries from walk() are not
            // counted.
            val bytes = cacheDir.walk().filter { it.isFile }.sumOf { it.length() }
            val files = cacheDir.walk().count { it.isFile }
            val report = "tile cache: $bytes bytes in $files files\n" + TilePreviews.events.joinToString("\n")
            Log.i("Style3Shots", report)
            File(out, "style3_tiles.txt").writeText(report)

            // Record frame intervals while the templates grid scrolls
            val frameNanos = ArrayList<Long>()
            var lastFrame = 0L
            var sampling = true
            // The callback re-posts itself while sampling is true. Its first call only records a
            // timestamp, so n frames give n−1 intervals.
            val cb = object : Choreographer.FrameCallback {
                override fun doFrame(frameTimeNanos: Long) {
                    if (lastFrame != 0L) frameNanos.add(frameTimeNanos - lastFrame)
                    lastFrame = frameTimeNanos
                    if (sampling) Choreographer.getInstance().postFrameCallback(this)
                }
            }
            Choreographer.getInstance().postFrameCallback(cb)
            val scrolls = tile.optInt("scrolls", 12)
            for (s in 0 until scrolls) {
                // With the default 12 scrolls, eight steps of 1400 px add up to 11200 px. The four
                // steps of −2800 px then return the same 11200 px.
                StyleDebug.scrollByPx = if (s < 8) 1400 else -2800
                StyleDebug.scrollByReq++
                delay(650)
            }
            // A callback already posted can still run once more and add one interval after this
            // point.
            sampling = false
            val ms = frameNanos.map { it / 1e6 }.sorted()
            if (ms.isNotEmpty()) {
                File(out, "style3_scroll.txt").writeText(
                    "frames=${ms.size} p50=${ms[ms.size / 2]} p95=${ms[ms.size * 95 / 100]} max=${ms.last()}"
                )
            }
            if (ms.isNotEmpty()) {
                Log.i(
                    "Style3Shots",
                    "scroll frames=${ms.size} p50=%.1f p95=%.1f max=%.1f over16.7=%d over33=%d".format(
                        ms[ms.size / 2],
                        ms[ms.size * 95 / 100],
                        ms.last(),
                        ms.count { it > 16.7 },
                        ms.count { it > 33.4 },
                    )
                )
            }
        }

        } finally {
            // The Presentation is dismissed before the virtual display it draws on is released,
            // and the reader behind that display is closed last.
            pres.dismiss()
            vd.release()
            reader.close()
        }
        Log.i("Style3Shots", "DONE")
    }

    companion object {
        /**
         * A LinkedHashMap keeps the keys in the order the JSONObject iterates them. Every value is
         * turned into text with toString(), so a number 12 becomes "12" and a nested object
         * becomes its JSON text.
         */
        internal fun slotsOf(o: JSONObject?): Map<String, String> {
            if (o == null) return emptyMap()
            val m = LinkedHashMap<String, String>()
            val keys = o.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                m[k] = o.get(k).toString()
            }
            return m
        }

        /**
         * The panel's slots are passed to slots.with together with the template id. The text
         * overrides are replaced with a fresh TextOverrides().
         */
        private fun applyTemplate(proj: Project, tpl: String, slots: Map<String, String>): Project {
            val st = proj.style
            return proj.copy(
                style = st.copy(
                    templateId = tpl,
                    slots = proj.style.slots.with(tpl, slots),
                    text = TextOverrides(),
                )
            )
        }

        private fun applyTileTemplate(proj: Project, tpl: String): Project {
            val st = proj.style
            return proj.copy(style = st.copy(templateId = tpl, text = TextOverrides()))
        }
    }
}

/**
 * The forced density uses fontScale 1, so the sheet's text size does not depend on the device font
 * setting. 411 dp × 2.625 comes to about 1079 px.
 */
@Composable
private fun TemplateSettingsSheet(scroll: ScrollState, controller: EditorController) {
    RentaroTheme {
        // 411dp at density 2.625 fills the 1080 px wide virtual display.
        CompositionLocalProvider(LocalDensity provides Density(2.625f, 1f)) {
            Column(
                Modifier.width(411.dp).verticalScroll(scroll).background(W.styleSheet)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // remember has no key, so the StyleBind built on first composition is kept across
                // recompositions of this sheet.
                val bind = remember { StyleBind(controller) }
                Section("Template settings", true, {}) {
                    TemplateSettings.Panel(bind)
                }
            }
        }
    }
}
