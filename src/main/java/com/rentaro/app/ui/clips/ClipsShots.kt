package com.rentaro.app.ui.clips

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.PixelCopy
import android.view.View
import android.view.inspector.WindowInspector
import androidx.compose.runtime.mutableStateOf
import java.io.File
import kotlin.coroutines.resume
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine

/** Debug hooks and screenshot helpers for the Clips screen. */
internal object ClipsShots {
    @Volatile var autoSave: Boolean = false

    @Volatile var layoutPreset: String? = null

    @Volatile var readyOpen: Boolean = false

    /** Backed by Compose state so the UI recomposes when it changes. */
    private val titleOpenState = mutableStateOf<String?>(null)
    var titleOpen: String?
        get() = titleOpenState.value
        set(v) { titleOpenState.value = v }

    @Volatile var steps: String? = null

    /** Description of the layout last chosen for the title editor's buttons. */
    @Volatile var titleButtons: String = "not laid out"

    /**
     * Copies the activity window into [bmp] with PixelCopy. Retries up to [tries] times,
     * 500 ms apart, while the decor view is missing, detached or not visible.
     * Returns whether the copy succeeded, or null if it could never be attempted.
     */
    internal suspend fun copyWindow(act: Activity, bmp: Bitmap, tries: Int = 8): Boolean? {
        repeat(tries) {
            val dv = act.window.peekDecorView()
            if (dv != null && dv.isAttachedToWindow && dv.windowVisibility == View.VISIBLE) {
                try {
                    // Because repeat is inline, this return exits copyWindow itself, not just this
                    // attempt; the result is true only on PixelCopy.SUCCESS.
                    return suspendCancellableCoroutine { cont ->
                        PixelCopy.request(act.window, bmp, { r -> cont.resume(r == PixelCopy.SUCCESS) }, Handler(Looper.getMainLooper()))
                    }
                } catch (e: IllegalArgumentException) {} // no surface yet; retry after the delay
            }
            // This also runs after a request that threw, so with the default 8 tries the wait tops
            // out near 4 seconds before null.
            delay(500)
        }
        return null
    }

    /** Waits [wait] ms, then saves the window as shots/clips_<name>.png in the app's external files dir. */
    suspend fun shot(act: Activity, name: String, wait: Long = 1200) {
        delay(wait)
        val dv = act.window.decorView
        // createBitmap rejects a zero width or height, so a window that is not laid out is skipped
        // before anything is allocated.
        if (dv.width <= 0 || dv.height <= 0) { Log.i("RentaroClips", "shot skipped: no surface (clips_$name, not laid out)"); return }
        val bmp = Bitmap.createBitmap(dv.width, dv.height, Bitmap.Config.ARGB_8888)
        val ok = copyWindow(act, bmp)
        // The bitmap is recycled on every path that returns after allocating it.
        if (ok == null) { Log.i("RentaroClips", "shot skipped: no surface (clips_$name)"); bmp.recycle(); return }
        // On API 29+, draw the process's other visible windows (dialogs, popups) on top of the
        // copied decor, offset by their screen position; failures are ignored.
        if (ok && Build.VERSION.SDK_INT >= 29) runCatching {
            val decorLoc = IntArray(2).also { dv.getLocationOnScreen(it) }
            val canvas = Canvas(bmp)
            for (win in WindowInspector.getGlobalWindowViews()) {
                // The decor is skipped because PixelCopy already captured it; drawing it here
                // would paint it twice.
                if (win === dv || !win.isAttachedToWindow || win.visibility != View.VISIBLE ||
                    win.width <= 0 || win.height <= 0) continue
                val loc = IntArray(2).also { win.getLocationOnScreen(it) }
                canvas.save()
                canvas.translate((loc[0] - decorLoc[0]).toFloat(), (loc[1] - decorLoc[1]).toFloat())
                win.draw(canvas)
                canvas.restore()
            }
        }
        val dir = File(act.getExternalFilesDir(null), "shots").apply { mkdirs() }
        // Only a successful copy is written, replacing any earlier file with the same name; a
        // failed copy is still logged with ok=false.
        if (ok) File(dir, "clips_$name.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        Log.i("RentaroClips", "shot clips_$name ok=$ok")
        bmp.recycle()
    }
}
