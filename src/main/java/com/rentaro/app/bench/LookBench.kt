package com.rentaro.app.bench

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import com.rentaro.core.model.CaptionStyle
import com.rentaro.core.model.ResolvedLine
import com.rentaro.core.model.TWord
import com.rentaro.render.FrameRenderer
import com.rentaro.render.LayerStack
import com.rentaro.render.captions.CaptionTemplates
import com.rentaro.render.captions.PersonMask
import com.rentaro.render.captions.TwoPlaneRenderer
import com.rentaro.render.captions.looks.AllLooks
import com.rentaro.render.captions.looks.CleanLookLayer
import com.rentaro.render.captions.looks.LookCatalogue
import com.rentaro.render.captions.looks.LookPanels
import com.rentaro.render.captions.looks.dom.DomPainter
import com.rentaro.render.gpu.BehindSubject
import com.rentaro.render.gpu.MaskUploads
import com.rentaro.render.gpu.PersonSplit
import com.rentaro.render.gpu.SubjectMask
import com.rentaro.render.matte.MaskPack
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * Builds the caption render chain for one look benchmark run from a
 * `<codec>:<look>` mode string. The codec part's suffix picks the variant
 * (`whole`, `rgba`, `sync`, `gpu`, `flat`, `nomask`, `nogrid`, `two`, `old`,
 * `fused`); a `tpl2` prefix turns on subject masks (`<clip>.pack`,
 * `masks.pack`, or a generated synthetic subject).
 */
object LookBench {

    /** Render passes in draw order, plus the clean-look layer and mask counter when present. */
    class Built(
        val passes: List<FrameRenderer>,
        val look: CleanLookLayer?,
        val mask: Counted?,
        val maskName: String,
    )

    /**
     * Wire the render chain for one run. The composite passes are returned
     * in draw order, and each pass computes its own frame key.
     */
    @Throws(IOException::class)
    fun build(
        context: Context,
        dir: File,
        clip: String,
        mode: String,
        durationMs: Long,
        w: Int = 1080,
        h: Int = 1920,
    ): Built {
        /**
         * Flags test only the text before the first colon. For example, "tpl2rgba:neon" sets rgba
         * and tpl2 and gives the look "neon". With no colon, both the codec head and `lookName`
         * are the whole mode.
         */
        val whole = mode.substringBefore(':').endsWith("whole")
        val rgba = mode.substringBefore(':').endsWith("rgba")
        /**
         * This switch is global and outlives the call. It is off only for the `whole` and `rgba`
         * variants.
         */
        MaskUploads.packed = !whole && !rgba
        val sync = mode.substringBefore(':').endsWith("sync")
        val gpu = mode.substringBefore(':').endsWith("gpu")
        val flat = mode.substringBefore(':').endsWith("flat")
        val nomask = mode.substringBefore(':').endsWith("nomask")
        val nogrid = mode.substringBefore(':').endsWith("nogrid")
        val tpl2 = mode.startsWith("tpl2")
        val lookName = mode.substringAfter(':')
        /**
         * For example, clip "run.mp4" becomes "run.pack". A clip with no dot keeps its whole name,
         * so "run" also becomes "run.pack".
         */
        val packName = clip.substringBeforeLast('.') + ".pack"
        val maskFile = listOf(File(dir, packName), File(dir, "masks.pack"))
        /**
         * The clip's own pack wins over the shared `masks.pack`.
         */
        val masks = maskFile.firstOrNull { it.exists() }
        /**
         * Without `tpl2`, no mask is used even if pack files exist. With `tpl2` and no file found,
         * a synthetic pack is written here, which can throw `IOException`.
         */
        val maskSrc = if (tpl2) masks ?: synthetic(dir, durationMs) else null

        /**
         * A pack that fails to open becomes null, so the run goes on without masks. `maskName`
         * still reports that file's name.
         */
        val pack = maskSrc?.let { runCatching { MaskPack.open(it) }.getOrNull() }
        val counted = pack?.let { Counted(it) }
        val lines = Bench.fakeWords(durationMs).chunked(3).mapIndexed { li, line ->
            ResolvedLine(
                li,
                line.mapIndexed { wi, x ->
                    TWord("w${li}_$wi", x.text, x.startMs, x.endMs, wi == 1 && li % 3 == 0)
                },
                LookPanels.songBehind(lookName),
            )
        }
        val style = CaptionStyle(templateId = lookName)
        /**
         * Shadow caching is global and is turned off for the `sync` and `gpu` variants.
         */
        DomPainter.cacheShadows = !sync && !gpu
        /**
         * The clean-look path needs both `sync` and a catalogue code for the look. Otherwise the
         * template layer is used.
         */
        val renderer: FrameRenderer = if (sync && LookCatalogue.codeOf(lookName) != null) {
            // An empty template layer is built and discarded before the clean look.
            CaptionTemplates.layer(context, emptyList(), CaptionStyle(), w, h)
            val look = AllLooks.cleanLookFor(LookCatalogue.codeOf(lookName)!!)
            CleanLookLayer(
                look = look,
                lines = lines,
                style = style,
                width = w,
                height = h,
                mask = pack as PersonMask?,
                ahead = false,
            )
        } else {
            // With `nogrid`, the template layer gets no mask. The opened pack still feeds the
            // plane passes below.
            CaptionTemplates.layer(context, lines, style, w, h, (if (nogrid) null else pack) as PersonMask?)
        }
        val codecHead = mode.substringBefore(':')
        // 1 = draw the behind plane under the subject mask, 0 = person split.
        val behind = if (codecHead.endsWith("two") || codecHead.endsWith("old") || whole || rgba) 1 else 0
        /**
         * This global setting is 2 for the `old` variant and 8 for every other.
         */
        CleanLookLayer.keepBehind = if (codecHead.endsWith("old")) 2 else 8
        PersonSplit.setFused(codecHead.endsWith("fused"))
        DomPainter.resetShadowPictures()
        val dodge = behind != 0
        /**
         * Planes are split only when a mask opened, the renderer has two planes, and `flat` is
         * off. `nomask` keeps the behind plane unmasked, `dodge` masks it with `BehindSubject`,
         * and otherwise `PersonSplit` joins both planes in one pass.
         */
        val tunnel: List<FrameRenderer> = if (counted != null && renderer is TwoPlaneRenderer && !flat) {
            if (nomask) {
                listOf<FrameRenderer>(
                    Plane(renderer, behind = true, whole = whole),
                    LayerStack(listOf(Plane(renderer, behind = false, whole = whole))),
                )
            } else if (dodge) {
                listOf<FrameRenderer>(
                    BehindSubject(Plane(renderer, behind = true, whole = whole), counted),
                    LayerStack(listOf(Plane(renderer, behind = false, whole = whole))),
                )
            } else {
                listOf<FrameRenderer>(
                    PersonSplit(
                        Plane(renderer, behind = true, whole = whole),
                        counted,
                        LayerStack(listOf(Plane(renderer, behind = false, whole = whole))),
                    )
                )
            }
        } else {
            listOf(renderer)
        }
        /**
         * The look is null unless the chosen renderer is a `CleanLookLayer`. The name is "none"
         * when no mask source was picked.
         */
        return Built(tunnel, renderer as? CleanLookLayer, counted, maskSrc?.name ?: "none")
    }

    /** Wraps a mask pack and counts bitmap decodes and their total time. */
    class Counted(private val p: MaskPack) : SubjectMask, PersonMask, Closeable {
        /**
         * Atomic counters keep totals right if `bitmap` is called from several threads.
         */
        val decodes = AtomicInteger()
        val decodeNs = AtomicLong()

        override fun bitmap(index: Int): Bitmap? {
            // A null result is still timed and counted, but a thrown decode is not.
            val start = System.nanoTime()
            val bitmap = p.bitmap(index)
            decodes.incrementAndGet()
            decodeNs.addAndGet(System.nanoTime() - start)
            return bitmap
        }

        /**
         * `maxOf` avoids dividing by zero. For example, 4 decodes taking 10,000,000 ns in total
         * read "masks=4 (2.5 ms each)".
         */
        val line: String
            get() = "masks=%d (%.1f ms each)".format(
                decodes.get(),
                decodeNs.get() / 1e6 / maxOf(1, decodes.get()),
            )

        /**
         * Whoever holds the `Built` result owns this and must close it to release the pack.
         */
        override fun close() {
            p.close()
        }

        override val aspect: Float get() = p.aspect
        override val version: Long get() = p.version
        override fun indexAt(timeUs: Long): Int = p.indexAt(timeUs)
        override fun liveAt(timeUs: Long): Boolean = p.liveAt(timeUs)
        override fun placeAt(timeUs: Long, outW: Int, outH: Int, m: FloatArray, rect: FloatArray): Boolean =
            p.placeAt(timeUs, outW, outH, m, rect)
    }

    /**
     * Exposes one side of a `TwoPlaneRenderer` as its own `FrameRenderer` pass.
     */
    private class Plane(
        private val r: TwoPlaneRenderer,
        private val behind: Boolean,
        private val whole: Boolean = false,
    ) : FrameRenderer {
        override fun draw(canvas: Canvas, timeUs: Long) {
            if (behind) r.drawBehind(canvas, timeUs) else r.drawFront(canvas, timeUs)
        }
        /**
         * With `whole`, both planes share the combined key and so change together. Otherwise each
         * plane reports its own key.
         */
        override fun frameKey(timeUs: Long): Long =
            if (whole) r.frameKey(timeUs) else if (behind) r.behindKey(timeUs) else r.frontKey(timeUs)
    }

    /** Writes (or reuses) a mask pack with one static head-and-torso silhouette for every frame. */
    @Throws(IOException::class)
    private fun synthetic(dir: File, durationMs: Long): File {
        val file = File(dir, "synthetic.pack")
        val w = 304; val h = 540; val eW = 1080; val eH = 1920
        // Thirty frames per second plus two spare frames. For example, 10,000 ms gives 302 frames.
        val n = (durationMs / 1000.0 * 30).toInt() + 2
        // An existing pack is reused only if it opens and covers the requested duration. Any
        // failure to open regenerates it.
        if (file.exists() && file.length() > 0 && file.lastModified() > 0) {
            val ok = runCatching { MaskPack.open(file).use { it.durationMs >= durationMs } }.getOrDefault(false)
            if (ok) return file
        }
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFFFFF.toInt() }
        // Shapes are fractions of the mask size: a head oval, a neck bar, and a torso whose bottom
        // at 1.1h runs off the edge.
        c.drawOval(RectF(0.32f * w, 0.16f * h, 0.68f * w, 0.42f * h), paint)
        c.drawRect(0.44f * w, 0.4f * h, 0.56f * w, 0.5f * h, paint)
        c.drawRoundRect(RectF(0.1f * w, 0.48f * h, 0.9f * w, 1.1f * h), 0.2f * w, 0.2f * w, paint)
        val out = ByteArrayOutputStream()
        // One PNG is encoded once and written for every frame, so each header entry carries the
        // same length.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out)
        val png = out.toByteArray()
        bmp.recycle()
        // The header declares 304x540 masks for a 1080x1920 source.
        val header = """{"v":2,"kind":"masks","fps":30,"width":$w,"height":$h,"srcWidth":$eW,"srcHeight":$eH,"durationMs":$durationMs,"frames":[""" +
            (0 until n).joinToString(",") { """{"idx":$it,"len":${png.size}}""" } + "]}"
        val hb = header.toByteArray(Charsets.UTF_8)
        RandomAccessFile(file, "rw").use { f ->
            f.setLength(0)
            // Little-endian header length, then the header, then one PNG per frame.
            f.write(byteArrayOf((hb.size and 0xff).toByte(), (hb.size shr 8 and 0xff).toByte(), (hb.size shr 16 and 0xff).toByte(), (hb.size shr 24 and 0xff).toByte()))
            f.write(hb)
            repeat(n) { f.write(png) }
        }
        return file
    }
}
