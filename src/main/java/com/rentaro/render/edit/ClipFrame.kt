/*
 * Holds the per-frame placement and effect state of one layer and computes it. compute merges the
 * authored transform, keyframes, an optional camera pose and the animation pose into one 4x4
 * matrix, reduces it to a 3x3 projective map, and stores it in fwd with its inverse in inv.
 * project, mul3 and inv3 are the row-major 3x3 helpers that compute uses. Each call to compute
 * overwrites out, so one ClipFrame can be reused across frames.
 */
package com.rentaro.render.edit

import com.rentaro.core.ai.ClipFixes
import com.rentaro.core.model.Anims
import com.rentaro.core.model.CamPath
import com.rentaro.core.model.ClipTransform
import com.rentaro.core.model.ItemAnimations
import com.rentaro.core.model.Keyframe
import com.rentaro.core.model.Kf
import com.rentaro.core.model.LookSettings
import com.rentaro.core.model.MaskSettings
import com.rentaro.core.model.Reveal
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/** The export-side mutable transform for one layer, recomputed per frame. */
class ClipFrame {
    /**
     * Crop insets as fractions of the source image, copied from the effective transform on every
     * compute.
     */
    var crop: FloatArray = floatArrayOf(0f,0f,0f,0f)   // content-space l,t,r,b
    /**
     * Left, top, right, bottom of the visible region in the picture's 0..1 space; the full square
     * unless a camera box applies.
     */
    var box: FloatArray = floatArrayOf(0f,0f,1f,1f)    // content-UV box in output frame
    var fit: FloatArray = floatArrayOf(1f,1f,0f)       // per-axis fit scale, third entry 1 = contain
    var opacity: Float = 1f
    var bright: Float = 1f
    var hue: Float = 0f
    var split: Float = 0f
    var pix: Float = 0f      // pixelate
    var blur: Float = 0f
    /**
     * Inverse of fwd, transposed into column-major floats; fwd takes unit content coordinates u, v
     * in 0..1.
     */
    val inv: FloatArray = FloatArray(9)       // output px -> content px (column-major)
    val fwd: DoubleArray = DoubleArray(9)     // content px -> output px
    /**
     * Picture size in output px before animation scale and cover, set by both compute paths.
     */
    var picW: Double = 0.0
    var picH: Double = 0.0
    var reveal: Reveal? = null
    var mask: MaskSettings? = null
    var look: LookSettings? = null
    var pip: PipFrame? = null

    /**
     * x and y are percent of output size, w is percent of output width, and shape is a
     * width/height ratio used only inside 0.05..20.
     */
    data class Box(val x: Float, val y: Float, val w: Float, val rot: Float, val opacity: Float, val shape: Float? = null, val contain: Boolean = false)

    companion object {
        /**
         * Keyframe channels dropped when a footage window decides placement.
         */
        private val PLACEMENT_KEYS = setOf("x", "y", "scale", "rot", "w")

        fun compute(
            out: ClipFrame, w: Int, h: Int, iw: Int, ih: Int, tx: ClipTransform?,
            kf: Map<String, List<Keyframe>>?, tLocalMs: Double, lenMs: Double, anim: ItemAnimations?,
            look: LookSettings?, mask: MaskSettings?, box: Box? = null, cam: CamPath? = null,
            srcMs: Double = 0.0, footWin: FloatArray? = null,
        ) {
            // A footage window (x, y, w, h in 0..1) re-places the clip so that window fills the output;
            // authored placement keyframes are ignored in that case.
            if (footWin != null && box == null) {
                // Clamped so a zero-size window cannot divide by zero.
                val winW = max(0.0001, footWin[2].toDouble())
                val winH = max(0.0001, footWin[3].toDouble())
                // Offset in percent that centres the window. Example: window x 0, width 0.5 gives
                // centre 0.25 and cx = (0.5 - 0.25) / 0.5 * 100 = 50.
                val cx = ((0.5 - (footWin[0] + winW / 2.0)) / winW * 100.0).toFloat()
                val cy = ((0.5 - (footWin[1] + winH / 2.0)) / winH * 100.0).toFloat()
                val rest = kf?.filterKeys { it !in PLACEMENT_KEYS }
                // The nested call passes no box and no footage window, so it runs the normal path
                // once. It fills opacity, effects, mask and look; its fwd, inv, picW and picH are
                // then overwritten below.
                compute(out, w, h, iw, ih,
                    ClipTransform(x = cx, y = cy, opacity = tx?.opacity ?: 1f, fill = true), rest,
                    tLocalMs, lenMs, null, look, mask)
                val dw = w.toDouble()
                val sw = dw / winW
                val dh = h.toDouble()
                val sh = dh / winH
                // Scales the unit square to sw by sh px and centres it with the cx, cy offset.
                // Example: w = 1000, winW = 0.5, cx = 50 gives sw = 2000 and x offset 500 + 500 -
                // 1000 = 0, so window u 0..0.5 lands on px 0..1000.
                val m = doubleArrayOf(sw, 0.0, dw / 2.0 + cx / 100.0 * dw - sw / 2.0, 0.0, sh,
                    dh / 2.0 + cy / 100.0 * dh - sh / 2.0, 0.0, 0.0, 1.0)
                m.copyInto(out.fwd, 0, 0, 9)
                val mi = inv3(m)
                for (i in 0..2) for (j in 0..2) out.inv[j*3+i] = mi[i*3+j].toFloat()
                out.picW = sw
                out.picH = sh
                return
            }
            // Keyframes are sampled at whole milliseconds.
            val t = tLocalMs.toLong()
            val base = tx ?: ClipTransform()
            // A camera pose is only used without a box. It receives the keyframed scale and
            // rotation at this time.
            val pose = if (cam != null && box == null) {
                ClipFixes.camPose(cam, srcMs, w.toDouble() / h.coerceAtLeast(1), tx,
                    Kf.at(kf?.get("scale"), t, base.scale).toDouble(),
                    Kf.at(kf?.get("rot"), t, base.rot).toDouble())
            } else null
            // A camera box replaces the authored crop; the camera may also turn fill off.
            val noCrop = if (pose?.box != null) base.copy(crop = null) else base
            val tr = if (pose != null && pose.fillOff) noCrop.copy(fill = false) else noCrop
            val crop = tr.crop
            val cl = crop?.l ?: 0f
            val ct = crop?.t ?: 0f
            val cr = crop?.r ?: 0f
            val cb = crop?.b ?: 0f
            // Cropped without a box: the picture keeps the full image aspect and the crop lands in the unit map.
            val cropped = box == null && crop != null && !crop.isNone()
            // When cropped, the picture keeps the full image aspect. Otherwise the aspect is that
            // of the cropped area. Clamping to 0.01 avoids zero or negative sizes.
            val aspect = if (cropped) max(0.01, iw.toDouble()) / max(0.01, ih.toDouble())
                else max(0.01, iw * (1.0 - cl - cr)) / max(0.01, ih * (1.0 - ct - cb))
            // Camera offsets add to the keyframed x, y and rotation, and multiply the scale.
            val x = Kf.at(kf?.get("x"), t, box?.x ?: tr.x) + (pose?.dx?.toFloat() ?: 0f)
            val y = (pose?.dy?.toFloat() ?: 0f) + Kf.at(kf?.get("y"), t, box?.y ?: tr.y)
            val scale = Kf.at(kf?.get("scale"), t, tr.scale) * (pose?.scale?.toFloat() ?: 1f)
            val rot = Kf.at(kf?.get("rot"), t, box?.rot ?: tr.rot) + (pose?.rot?.toFloat() ?: 0f)
            val opacity = Kf.at(kf?.get("opacity"), t, box?.opacity ?: tr.opacity)
            out.fit = floatArrayOf(1f, 1f, 0f)
            val pw: Double
            val ph: Double
            if (box != null) {
                // The box width is a percent of the output width; the height follows from the
                // shape aspect.
                pw = w * Kf.at(kf?.get("w"), t, box.w) / 100.0
                val shapeAspect = box.shape?.toDouble()?.takeIf { it > 0.05 && it < 20.0 } ?: aspect
                ph = pw / shapeAspect
                if (abs(shapeAspect - aspect) > 1e-6) {
                    // Without contain, one fit axis shrinks below 1 and the third entry stays 0.
                    // With contain, one axis grows above 1 and the third entry is 1. Example:
                    // image aspect 2 in a square shape gives (0.5, 1, 0) or (1, 2, 1).
                    out.fit = if (!box.contain) {
                        if (aspect > shapeAspect) floatArrayOf((shapeAspect / aspect).toFloat(), 1f, 0f)
                        else floatArrayOf(1f, (aspect / shapeAspect).toFloat(), 0f)
                    } else {
                        if (aspect > shapeAspect) floatArrayOf(1f, (aspect / shapeAspect).toFloat(), 1f)
                        else floatArrayOf((shapeAspect / aspect).toFloat(), 1f, 1f)
                    }
                }
            } else {
                // Fill covers the output and no fill fits inside it. Example: a 1920x1080 output
                // with a square image gives 1920 with fill and 1080 without.
                pw = if (tr.fill) max(w.toDouble(), h * aspect) else min(w.toDouble(), h * aspect)
                ph = pw / aspect
            }
            val ap = Anims.poseAt(anim, tLocalMs, lenMs)
            // The animation cover factor applies only when the picture already covers the output
            // within 1 px, and is never below 1.
            val cover = if (box == null && pw >= w - 1 && ph >= h - 1) max(1.0, ap.cover) else 1.0
            val px: Double
            val py: Double
            // Box positions are measured from the output's top-left; other positions are offsets
            // from the centre.
            if (box != null) {
                px = w * x / 100.0
                py = h * y / 100.0
            } else {
                px = w / 2.0 + w * x / 100.0
                py = h / 2.0 + h * y / 100.0
            }
            val sx = if (tr.flipX) -1.0 else 1.0
            val sy = if (tr.flipY) -1.0 else 1.0
            // Placement order is translate, then rotate, then scale, with flips as negative scale.
            val placed = M4.translate(px, py).times(M4.rotZ(rot.toDouble()))
                .times(M4.scale(scale * sx, scale * sy))
            // Perspective is added only when there is a 3D tilt; its distance scales with height,
            // giving 2400 at h = 1000. The animation offset is a percent of the picture size.
            var m = (if (ap.rx != 0.0 || ap.ry != 0.0) placed.times(M4.perspective(2400.0 * max(0.01, h / 1000.0))) else placed)
                .times(M4.translate(ap.dx / 100.0 * pw, ap.dy / 100.0 * ph))
            // Rotate about the animation pivot only when there is both a pivot and a rotation.
            val pivot = !((ap.px == 0.0 && ap.py == 0.0) || (ap.rot == 0.0 && ap.rx == 0.0 && ap.ry == 0.0))
            if (pivot) m = m.times(M4.translate(ap.px / 100.0 * pw, ap.py / 100.0 * ph))
            if (ap.rot != 0.0) m = m.times(M4.rotZ(ap.rot))
            if (ap.rx != 0.0) m = m.times(M4.rotX(ap.rx))
            if (ap.ry != 0.0) m = m.times(M4.rotY(ap.ry))
            // Tilt and rotation turn about the pivot. Scale and cover are applied last, about the
            // picture centre.
            val full = (if (pivot) m.times(M4.translate(-ap.px / 100.0 * pw, -ap.py / 100.0 * ph)) else m)
                .times(M4.scale(ap.scale * ap.sx * cover, ap.scale * ap.sy * cover))
            val a = full.a
            // 4x4 -> 3x3 projective map of the z = 0 plane
            val affine = doubleArrayOf(a[0], a[1], a[3], a[4], a[5], a[7], a[12], a[13], a[15])
            // unit content square -> picture px, centred on the origin
            val unit = if (cropped) doubleArrayOf(
                (1f - cl - cr) * pw, 0.0, -pw / 2.0 + cl * pw,
                0.0, (1f - ct - cb) * ph, -ph / 2.0 + ct * ph,
                0.0, 0.0, 1.0)
            else doubleArrayOf(pw, 0.0, -pw / 2.0, 0.0, ph, -ph / 2.0, 0.0, 0.0, 1.0)
            // The unit map is applied first, then placement.
            val fwdM = mul3(affine, unit)
            fwdM.copyInto(out.fwd, 0, 0, 9)
            val invM = inv3(fwdM)
            for (i in 0..2) for (j in 0..2) out.inv[j*3+i] = invM[i*3+j].toFloat()
            out.crop = floatArrayOf(cl, ct, cr, cb)
            // Authored opacity times animation opacity, clamped to 0..1.
            out.opacity = (opacity * ap.opacity).toFloat().coerceIn(0f, 1f)
            out.bright = ap.bright.toFloat()
            out.hue = ap.hue.toFloat()
            val hScale = h / 1000.0
            // Split and pixelate are scaled by output height over 1000, then made a fraction of
            // picture width. Example: h = 1000, pw = 500, split 10 gives 0.02.
            out.split = (ap.split * max(0.01, hScale) / max(1.0, pw)).toFloat()
            // Pixelate amounts of 0.5 or less turn the effect off.
            out.pix = if (ap.pix > 0.5) (ap.pix * max(0.01, hScale) / max(1.0, pw)).toFloat() else 0f
            // Half of bx is added to the blur.
            out.blur = ap.blur.toFloat() + ap.bx.toFloat() * 0.5f
            out.reveal = ap.clip
            out.mask = mask
            out.look = look
            out.picW = pw
            out.picH = ph
            val camBox = pose?.box
            // Converts the camera insets into picture space and returns early, so the default box
            // below is skipped. Example: pw = 2w gives fx = 2 and ox = -0.5, so a left inset of
            // 0.25 becomes 0.375.
            if (camBox != null && pw > 0.0 && ph > 0.0) {
                // camera box (output-frame insets) expressed in the picture's 0..1 space
                val fx = pw / w
                val fy = ph / h.toDouble()
                val ox = 0.5 - fx / 2.0
                val oy = 0.5 - fy / 2.0
                out.box = floatArrayOf(((camBox[0] - ox) / fx).toFloat(), ((camBox[1] - oy) / fy).toFloat(),
                    ((1.0 - camBox[2] - ox) / fx).toFloat(), ((1.0 - camBox[3] - oy) / fy).toFloat())
                return
            }
            // Without a camera box the whole picture is visible.
            out.box = floatArrayOf(0f, 0f, 1f, 1f)
        }

        /**
         * Applies the row-major map with a homogeneous divide; a zero wv gives infinite or NaN
         * results.
         */
        fun project(fwd: DoubleArray, u: Double, v: Double): Pair<Double, Double> {
            val x = fwd[0]*u + fwd[1]*v + fwd[2]; val y = fwd[3]*u + fwd[4]*v + fwd[5]; val wv = fwd[6]*u + fwd[7]*v + fwd[8]
            return (x / wv) to (y / wv)
        }

        /**
         * Row-major product a·b, so b acts on a point first.
         */
        fun mul3(a: DoubleArray, b: DoubleArray): DoubleArray {
            val r = DoubleArray(9)
            for (i in 0..2) for (j in 0..2) {
                var s = 0.0
                for (k in 0..2) s += a[i*3+k] * b[k*3+j]
                r[i*3+j] = s
            }
            return r
        }

        /**
         * Inverse by cofactors over the determinant.
         */
        fun inv3(m: DoubleArray): DoubleArray {
            val a = m[0]; val b = m[1]; val c = m[2]
            val d = m[3]; val e = m[4]; val f = m[5]
            val g = m[6]; val h = m[7]; val i = m[8]
            val A = (e*i) - (f*h)
            val B = -((d*i) - (f*g))
            val C = (d*h) - (e*g)
            val det = a*A + b*B + c*C
            // For a near-singular matrix, the returned map sends every point to (-1, -1).
            if (abs(det) < 1e-12) return doubleArrayOf(0.0,0.0,-1.0, 0.0,0.0,-1.0, 0.0,0.0,1.0)
            val inv = 1.0 / det
            return doubleArrayOf(
                (e*i - f*h)*inv, -(b*i - c*h)*inv,  (b*f - c*e)*inv,
                B*inv,          (a*i - c*g)*inv,  -(a*f - c*d)*inv,
                C*inv,         -(a*h - b*g)*inv,   (a*e - b*d)*inv
            )
        }

    }
}
