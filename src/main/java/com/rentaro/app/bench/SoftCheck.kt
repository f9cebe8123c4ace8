package com.rentaro.app.bench

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.media.ImageReader
import android.os.SystemClock
import android.util.Log

import com.rentaro.core.model.Project
import com.rentaro.core.model.outputSize
import com.rentaro.core.model.resolvedLines
import com.rentaro.render.FrameRenderer
import com.rentaro.render.ScaledRenderer
import com.rentaro.render.captions.CaptionTemplates

import java.io.File
import java.nio.ByteBuffer
import java.util.Locale
import kotlin.math.abs
import kotlin.math.log10

/**
 * Does a template draw the SAME when it is painted in software as it does on the GPU?
 *
 * We cannot compare a live canvas against itself. We can compare two PICTURES of the same
 * frame: render it once as a hardware canvas, once as a software canvas, onto two
 * ImageReader buffers, and diff them. Pixel for pixel on the SAME device, so no
 * cross-device chroma noise — only genuine renderer differences.
 */
object SoftCheck {

    class Diff(
        val max: Int,
        val mean: Double,
        /** Pixels whose worst channel differs by more than 8 (≈3%) — "different", not "rounding". */
        val over8: Int,
        val psnr: Double,
        /** Pixels drawn at all in either render (ignores the transparent background). */
        val drawn: Int,
        /** Grayscale heat map of the difference, scaled ×8 so 32 and above is white. */
        val map: Bitmap,
    )

    fun run(context: Context, p: Project, templates: List<String>, timesMs: List<Long>) {
        val (outW, outH) = p.outputSize()
        // Render at the 720 size; layers built for the full output are scaled down to it.
        val (vw, vh) = p.outputSize(720)
        /**
         * The divisor is kept at least 1, so a zero width cannot divide by zero. For example, 720
         * / 1920 gives a scale of 0.375.
         */
        val scale = vw.toFloat() / outW.coerceAtLeast(1)
        val dir = File(context.getExternalFilesDir(null), "softcheck").apply { mkdirs() }
        val lines = p.resolvedLines()

        for (t in templates) {
            // A template whose layer fails to build is logged and skipped, so one bad template
            // does not end the run.
            val base = runCatching { CaptionTemplates.layer(context, lines, p.style.copy(t), outW, outH) }
                .getOrNull()
            if (base == null) {
                Log.i(TAG, "softcheck $t: no layer")
                continue
            }
            // Scale the full-size layer down to the render size.
            val layer = if (scale < 0.999f) ScaledRenderer(base, scale) else base
            val soft = layer.softOk()

            timesMs.forEachIndexed { i, tMs ->
                val us = tMs * 1000L
                val key = layer.frameKey(us)
                if (key == -1L) {
                    // Nothing draws at this time, so there is nothing to compare.
                    Log.i(TAG, "softcheck $t t=$tMs ms: nothing drawn here")
                    return@forEachIndexed
                }
                val hw = render(layer, vw, vh, us, soft = false)
                // A software draw that throws shows up as a missing picture, not a crash.
                val sw = runCatching { render(layer, vw, vh, us, soft = true) }.getOrNull()
                if (hw == null || sw == null) {
                    Log.i(TAG, "softcheck $t t=$tMs ms: a picture did not arrive (hw ${hw != null}, sw ${sw != null})")
                    return@forEachIndexed
                }
                val d = compare(hw, sw)
                val how = if (soft) "in software" else "on the GPU"
                Log.i(
                    TAG,
                    "softcheck $t t=$tMs ms softOk=$soft (the preview draws it $how): " +
                        "max ${d.max}, mean ${"%.4f".format(Locale.ROOT, d.mean)}, " +
                        "pixels off >8: ${d.over8} of ${vw * vh}, " +
                        "PSNR ${if (d.psnr.isInfinite()) "inf (identical)" else "%.1f".format(Locale.ROOT, d.psnr)} dB, " +
                        "drawn pixels ${d.drawn}",
                )
                if (i == 0) { // Save pictures only for the first time of each template.
                    save(hw, File(dir, "${t}_${tMs}_hw.png"))
                    save(sw, File(dir, "${t}_${tMs}_sw.png"))
                    save(d.map, File(dir, "${t}_${tMs}_diff8.png"))
                }
                hw.recycle(); sw.recycle(); d.map.recycle()
            }
        }
        Log.i(TAG, "softcheck done (${dir.path})")
    }

    /** Draw [us] into an ImageReader buffer, by hardware or software, and read it back; null if it never arrives. */
    private fun render(layer: FrameRenderer, w: Int, h: Int, us: Long, soft: Boolean): Bitmap? {
        val ir = ImageReader.newInstance(w, h, PixelFormat.RGBA_8888, 2)
        val surface = ir.surface
        try {
            val c = if (soft) surface.lockCanvas(null) else surface.lockHardwareCanvas()
            try {
                // A freshly locked buffer is not guaranteed clear.
                c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                layer.draw(c, us)
            } finally {
                // Posting in finally hands the buffer back even if the layer's draw throws.
                surface.unlockCanvasAndPost(c)
            }
            // The image arrives asynchronously; wait up to 4 s for it.
            val deadline = SystemClock.uptimeMillis() + 4000
            // acquireLatestImage returns null until the posted buffer reaches the reader, so poll
            // every 15 ms until the deadline.
            var img = ir.acquireLatestImage()
            while (img == null) {
                if (SystemClock.uptimeMillis() >= deadline) return null
                Thread.sleep(15)
                img = ir.acquireLatestImage()
            }
            val plane = img.planes[0]
            // Rows are padded; [w] is what we draw, so copy into a tight w×h bitmap.
            val padded = Bitmap.createBitmap(plane.rowStride / plane.pixelStride, h, Bitmap.Config.ARGB_8888)
            padded.copyPixelsFromBuffer(plane.buffer)
            img.close()
            val out = Bitmap.createBitmap(padded, 0, 0, w, h)
            // createBitmap can hand back the source itself when the crop covers all of it, so only
            // a separate copy lets the padded one be recycled.
            if (out !== padded) padded.recycle()
            return out
        } finally {
            surface.release()
            ir.close()
        }
    }

    fun compare(a: Bitmap, b: Bitmap): Diff {
        val n = a.width * a.height
        // Assumes b has the same size and config as a. ARGB_8888 copies out as 4 bytes per pixel
        // with alpha last, which the alpha index below relies on.
        val pa = ByteBuffer.allocate(n * 4).also { a.copyPixelsToBuffer(it) }.array()
        val pb = ByteBuffer.allocate(n * 4).also { b.copyPixelsToBuffer(it) }.array()
        var max = 0
        var over8 = 0
        var sum = 0L
        var sumSq = 0.0
        var drawn = 0
        val map = IntArray(n)
        for (i in 0 until n) {
            var worst = 0
            for (c in 0 until 4) {
                val k = (i shl 2) + c
                // The mask turns signed bytes into 0..255 before subtracting.
                val d = abs((pa[k].toInt() and 0xFF) - (pb[k].toInt() and 0xFF))
                sum += d
                sumSq += d.toDouble() * d
                if (d > worst) worst = d
            }
            if (worst > max) max = worst
            if (worst > 8) over8++
            val alpha = (i shl 2) + 3
            if ((pa[alpha].toInt() and 0xFF) != 0 || (pb[alpha].toInt() and 0xFF) != 0) drawn++
            // Heat map: differences are scaled ×8, so faint disagreement still shows.
            val g = (worst * 8).coerceAtMost(255)
            map[i] = Color.argb(255, g, g, g)
        }
        // Averaged over all 4 channels of every pixel, transparent background included. For
        // example, an MSE of 1 gives 10·log10(65025) ≈ 48.1 dB.
        val mse = sumSq / (4.0 * n)
        val psnr = if (mse == 0.0) Double.POSITIVE_INFINITY else 10.0 * log10(255.0 * 255.0 / mse)
        return Diff(max, sum / (4.0 * n), over8, psnr, drawn,
            Bitmap.createBitmap(map, a.width, a.height, Bitmap.Config.ARGB_8888))
    }

    private fun save(b: Bitmap, f: File) {
        f.outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private const val TAG = "RentaroTouch"
}
