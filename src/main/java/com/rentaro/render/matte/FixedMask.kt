package com.rentaro.render.matte

import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode

import com.rentaro.core.model.CutoutFixes
import com.rentaro.core.model.CutoutStroke
import com.rentaro.core.model.FaceTrack
import com.rentaro.render.captions.PersonMask
import com.rentaro.render.gpu.SubjectMask

import kotlin.math.max

/**
 * Wraps a [MaskPack] with the editor's cutout fixes.
 *
 * For each pack frame it resolves the fixes live at that frame's original-video time
 * ([CutoutFixes.at]) and paints them over the decoded matte with [paint]. Frames with
 * no live fixes return the pack's own bitmap untouched.
 *
 * [extra] = additional strokes painted ON TOP of the committed [strokes].
 */
class FixedMask(
    val pack: MaskPack,
    val strokes: List<CutoutStroke>,
    extra: List<CutoutStroke> = emptyList(),
) : SubjectMask, PersonMask {

    /**
     * Order is kept: committed strokes first, then extra, so extra strokes are painted over the
     * committed ones.
     */
    private val all = strokes + extra
    private val face: FaceTrack? = pack.faceTrack
    /**
     * Derived from the combined stroke list's hash, so wrappers holding equal stroke lists report
     * the same version.
     */
    override val version: Long = all.hashCode().toLong()
    override val aspect: Float get() = pack.aspect
    override fun indexAt(timeUs: Long): Int = pack.indexAt(timeUs)
    override fun liveAt(timeUs: Long): Boolean = pack.liveAt(timeUs)

    override fun bitmap(index: Int): Bitmap? {
        val src = pack.bitmap(index) ?: return null
        // Fixes are resolved at the stored frame's source time in milliseconds, not at the
        // requested playback time.
        val on = CutoutFixes.at(all, pack.timeMsOf(index))
        if (on.isEmpty()) return src   // untouched frame — the pack's own bitmap, no work
        // Canvas needs a mutable bitmap. Otherwise a mutable ARGB_8888 copy is painted and the
        // decoded source is recycled, so callers only ever get the returned bitmap.
        val out = if (src.isMutable && src.config == Bitmap.Config.ARGB_8888) src
                  else src.copy(Bitmap.Config.ARGB_8888, true).also { src.recycle() }
        paint(Canvas(out), on, pack.timeMsOf(index), face, out.width, out.height)
        return out
    }

    companion object {
        /** Wrap [pack] with [strokes]; returns the pack untouched when there are none. */
        fun of(pack: MaskPack, strokes: List<CutoutStroke>): SubjectMask =
            if (strokes.isEmpty()) pack else FixedMask(pack, strokes)

        /** Paint the strokes [on] over a raw matte bitmap at [tMs]: "remove" strokes cut
         * the matte away, the others add to it. */
        fun paint(c: Canvas, on: List<CutoutStroke>, tMs: Double, face: FaceTrack?, w: Int, h: Int) {
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            val keep = PorterDuffXfermode(PorterDuff.Mode.SRC_OVER)
            val cut = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
            for (s in on) {
                val (pts, r) = CutoutFixes.geometryAt(s, tMs, face)
                // pts is a flat x,y list in 0..1 units; with fewer than one point there is nothing
                // to draw.
                if (pts.size < 2) continue
                // Both axes use w, so a stroke stays round on non-square frames. Example: r=0.02
                // at w=1080 gives 21.6 px.
                val rPx = max(0.5f, r * w)  // radius is width-relative → square px
                paint.reset()
                paint.isAntiAlias = true
                paint.color = Color.WHITE       // only its alpha matters for DST_OUT
                paint.xfermode = if (s.mode == "remove") cut else keep
                // Soft edge of 22% of the radius (21.6 px gives about 4.75 px), with a floor so
                // tiny strokes still feather.
                paint.maskFilter = BlurMaskFilter(max(0.4f, rPx * 0.22f), BlurMaskFilter.Blur.NORMAL)
                // A single point is drawn as a filled dot rather than a zero-length path.
                if (pts.size == 2) {
                    paint.style = Paint.Style.FILL
                    c.drawCircle(pts[0] * w, pts[1] * h, rPx, paint)
                } else {
                    paint.style = Paint.Style.STROKE
                    paint.strokeWidth = rPx * 2f   // diameter
                    paint.strokeCap = Paint.Cap.ROUND
                    paint.strokeJoin = Paint.Join.ROUND
                    // Quadratic smoothing: segments join at midpoints with the stored
                    // raw points as control points, so no corner shows at each sample.
                    val n = pts.size / 2
                    val path = Path().apply { moveTo(pts[0] * w, pts[1] * h) }
                    // Skipped when there are only two points, which leaves a straight line from
                    // first to last.
                    for (i in 1 until n - 1) {
                        val cx = pts[2 * i] * w
                        val cy = pts[2 * i + 1] * h
                        path.quadTo(cx, cy, (cx + pts[2 * i + 2] * w) / 2f, (cy + pts[2 * i + 3] * h) / 2f)
                    }
                    // Closes the path from the last midpoint to the final raw point, so the stroke
                    // ends exactly where it was drawn.
                    path.lineTo(pts[2 * (n - 1)] * w, pts[2 * (n - 1) + 1] * h)
                    c.drawPath(path, paint)
                }
            }
        }
    }
}
