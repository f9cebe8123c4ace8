package com.rentaro.app.ui.editor.graphics

import android.util.Log
import com.rentaro.app.ai.FaceScan
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.core.ai.Faces
import com.rentaro.render.ai.SourceFx
import java.io.File
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Points are read as x, y pairs; head bounds are clamped to 0..1.
 */
class FacePlaces(private val ctl: EditorController) {
    companion object {
        private const val TAG = "RentaroFaces"

        /** Upper bound for one face scan in [lookAt]; when it runs out the scan result is dropped. */
        @Volatile var lookTimeoutMs: Long = 15_000

        /** Box around all the given faces, widened to take in hair; null if no face has an area. */
        fun headOf(faces: List<FloatArray>): Head? {
            var any = false; var l = 1.0; var r = 0.0; var t = 1.0; var b = 0.0
            for (f in faces) {
                // Bounds start inverted so the first point sets them; an empty array stays
                // inverted and is skipped below.
                var fl = 1.0; var fr = 0.0; var ft = 1.0; var fb = 0.0
                var i = 0; while (i + 1 < f.size) {
                    fl = min(fl, f[i].toDouble()); fr = max(fr, f[i].toDouble())
                    ft = min(ft, f[i + 1].toDouble()); fb = max(fb, f[i + 1].toDouble()); i += 2
                }
                if (fr <= fl || fb <= ft) continue
                val h = fb - ft; val pad = (fr - fl) * 0.2
                // Example: x 0.4–0.6, y 0.3–0.5 widens to x 0.36–0.64, y 0.2–0.54.
                fl -= pad; fr += pad; ft -= h * 0.5; fb += h * 0.2   // extra room above the face for the hair
                if (!any) { any = true; l = fl; r = fr; t = ft; b = fb }
                else { l = min(l, fl); r = max(r, fr); t = min(t, ft); b = max(b, fb) }
            }
            // Clamped to the frame, so a box near an edge comes out smaller.
            return if (!any) null else Head(max(0.0, l), min(1.0, r), max(0.0, t), min(1.0, b))
        }
    }

    /** Faces found by the last [lookAt]; cleared at the start of each look. */
    private var scan: Faces.Pack? = null

    /** Faces saved for the project's source, read once; null if missing or unreadable. */
    private val retouch: Faces.Pack? by lazy {
        // Any read or decode failure, not only a missing file, leaves this null.
        try {
            SourceFx.facesFile(ctl.project)
                .takeIf { it.exists() }
                ?.let { f -> f.inputStream().use(Faces::decode) }
        } catch (e: Throwable) { null }
    }

    /** True when the output has the source's aspect ratio, so face coordinates map onto it. */
    private fun sameShape(): Boolean {
        val p = ctl.project
        // The checks guard both divisions; 1080x1920 against 720x1280 matches exactly.
        return p.width > 0 && p.height > 0 && ctl.outHeight > 0 &&
            abs(ctl.outWidth.toDouble() / ctl.outHeight - p.width.toDouble() / p.height) <= 0.02
    }

    /** Scans the given source times that the saved faces don't cover (at most 48) and keeps the result in [scan]. */
    suspend fun lookAt(times: List<Long>) {
        // Cleared before the early returns so an old result never outlives a new look.
        scan = null
        if (!sameShape()) return
        val p = ctl.project
        // Out-of-range times and times inside a saved span, ends included, are not rescanned.
        val gaps = times.filter { it in 0 until p.durationMs && retouch?.spans?.any { s -> it >= s[0] && it <= s[1] } != true }
        // The cap keeps the earliest 48 distinct times; later ones go unscanned.
        val places = gaps.distinct().sorted().take(48)
        if (places.isEmpty()) return
        // A failed or timed-out scan leaves no result.
        val found = withTimeoutOrNull(lookTimeoutMs) {
            runCatching {
                withContext(Dispatchers.Default) {
                    FaceScan.scanTimes(ctl.context, File(p.sourcePath), places.map { it.toDouble() },
                        500.0, 480, p.width, p.height)
                }
            }.getOrElse { Log.d(TAG, "the look at the faces failed: ${it.message}"); null }
        }
        scan = found
        Log.d(TAG, "looked at ${places.size} frames: ${found?.frames?.count { it.faces.isNotEmpty() } ?: "none"} with a face")
    }

    /** Horizontal span covered by faces between [srcMs] and [endMs], padded by a fifth of each face, or null. */
    fun faceSpanNear(srcMs: Long, endMs: Long): Pair<Double, Double>? {
        val retouch = retouch
        val scan = scan
        // Reads as (both packs null) or shape mismatch.
        if (retouch == null && scan == null || !sameShape()) return null
        var up = 1.0; var down = 0.0
        for (i in 0 until 7) {
            // Seven evenly spaced samples, both ends included: 0..600 gives 0, 100, …, 600.
            val t = srcMs + (endMs - srcMs) * i / 6.0
            // Saved faces win over scanned ones at each sample.
            val face = Faces.facesAt(retouch, t, 400.0).firstOrNull()
                ?: Faces.facesAt(scan, t, 600.0).firstOrNull() ?: continue
            var lo = 1.0; var hi = 0.0
            var k = 0
            // Only even indices, the x values, are read.
            while (k < face.p.size) { lo = min(lo, face.p[k].toDouble()); hi = max(hi, face.p[k].toDouble()); k += 2 }
            val pad = (hi - lo) * 0.2
            up = min(up, lo - pad); down = max(down, hi + pad)
        }
        // No face at any sample leaves down at or below up.
        return if (down > up) max(0.0, up) to min(1.0, down) else null
    }

    /** Result of [headNear]; [head] is null when the covered frames show no face. */
    class Looked(val head: Head?)
    class Head(val left: Double, val right: Double, val top: Double, val bottom: Double)

    /** Head box from faces at five times between [srcMs] and [endMs]; null when no pack covers any of them. */
    fun headNear(srcMs: Long, endMs: Long): Looked? {
        if (!sameShape()) return null
        val boxes = ArrayList<FloatArray>()
        var knows = false
        for (i in 0 until 5) {
            val t = srcMs + (endMs - srcMs) * i / 4.0
            // The saved pack is tried first; a face there skips the scan.
            val pair = listOf(retouch to 400.0, scan to 600.0)
            for ((pack, stale) in pair) {
                if (pack == null) continue
                val spans = pack.spans ?: continue
                if (spans.none { t >= it[0] && t <= it[1] }) continue
                val f = Faces.facesAt(pack, t, stale).firstOrNull()
                if (f != null) { boxes.add(f.p); knows = true; break }
                knows = true   // covered, but no face there
            }
        }
        /**
         * null means no pack covered these times; covered but faceless gives Looked(null).
         */
        if (!knows) return null
        return Looked(headOf(boxes))
    }
}
