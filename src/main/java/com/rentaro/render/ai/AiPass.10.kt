package com.rentaro.render.ai

import android.opengl.GLES20
import com.rentaro.core.ai.Faces
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

// This file shows part 10 of 12 of the AiPass class. This part holds the mask-drawing passes and
// the uniform upload helpers for face shapes, with the helpers that compute box and centroid data.
// Used here, declared in other parts:
//   private fun <T> pt(name: String, b: () -> T): T
class AiPass {
    companion object {
        // Binds [target] and clears it the first time it is drawn to; with a [prog], clearing [first]
        // also marks [second] as cleared.
        private fun clearOnce(
            cleared: HashSet<Int>,
            prog: FxGl.Prog?,
            first: FxGl.Target,
            second: FxGl.Target,
            target: FxGl.Target
        ): Unit {
            // Binding happens on every call, so [target] is bound on return even when it was
            // cleared earlier.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, target.fbo)
            if (cleared.add(target.fbo)) {
                // Clearing [first] with a program also records [second] as cleared without
                // clearing it, so a later clearOnce or clearRest skips [second].
                if (prog != null && target === first) {
                    cleared.add(second.fbo)
                }
                GLES20.glViewport(0, 0, target.w, target.h)
                // glClear obeys the scissor box and the color mask, so scissor is switched off and
                // all channels are unmasked for a full clear. Scissor is restored afterwards.
                val scissor = GLES20.glIsEnabled(GLES20.GL_SCISSOR_TEST)
                val blend = GLES20.glIsEnabled(GLES20.GL_BLEND)
                if (scissor) {
                    GLES20.glDisable(GLES20.GL_SCISSOR_TEST)
                }
                GLES20.glColorMask(true, true, true, true)
                GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f)
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
                if (scissor) {
                    GLES20.glEnable(GLES20.GL_SCISSOR_TEST)
                }
                if (blend) {
                    GLES20.glEnable(GLES20.GL_BLEND)
                }
            }
        }

        // Clears each of the three targets that has not been cleared yet.
        private fun clearRest(
            first: FxGl.Target,
            second: FxGl.Target,
            third: FxGl.Target,
            cleared: HashSet<Int>,
            pass: AiPass,
            prog: FxGl.Prog?
        ) {
            // Order matters: once first is cleared with a program, second is already recorded and
            // skipped.
            for (target in listOf(first, second, third)) {
                if (!cleared.contains(target.fbo)) {
                    pass.pt("mk.clear") { clearOnce(cleared, prog, first, second, target) }
                }
            }
        }
    }

    private val gl = FxGl()

    private fun gateUniforms(p: FxGl.Prog, s: Faces.Shapes) {
        // Uploads the polygon's centroid (z is its distance to the nearest edge less 0.01, or -1 when
        // it lies outside the polygon) and the polygon's bounding box.
        fun put(pts: DoubleArray, count: Int, inName: String, boxName: String): Unit {
            val n = min(count, pts.size / 2)
            // Fewer than three points make no polygon. z = -1 marks the centroid as outside, and
            // the ±1e9 box covers any coordinate.
            if (n < 3) {
                GLES20.glUniform3f(p.u(inName), 0.0f, 0.0f, -1.0f)
                GLES20.glUniform4f(p.u(boxName), -1e9f, -1e9f, 1e9f, 1e9f)
                return
            }
            var maxX = -Double.MAX_VALUE
            var sumX = 0.0
            var sumY = 0.0
            var minX = Double.MAX_VALUE
            var maxY = -Double.MAX_VALUE
            var minY = Double.MAX_VALUE
            for (k in 0 until n) {
                val at = k shl 1
                val x = pts[at]
                val y = pts[at + 1]
                sumY += y
                minX = min(minX, x)
                minY = min(minY, y)
                maxX = max(maxX, x)
                maxY = max(maxY, y)
                sumX += x
            }
            val cx = sumX / n
            val cy = sumY / n
            var dist = Double.MAX_VALUE
            var inside = false
            for (k in 0 until n) {
                // The previous vertex wraps, so vertex 0 pairs with vertex n-1 and closes the
                // polygon.
                val prev = (k + n - 1) % n
                val at = k shl 1
                val x0 = pts[at]
                val y0 = pts[at + 1]
                val prevAt = prev shl 1
                val x1 = pts[prevAt]
                val y1 = pts[prevAt + 1]
                val ex = x1 - x0
                val ey = y1 - y0
                val dx = cx - x0
                val dy = cy - y0
                // t projects the centroid onto the edge and is clamped to the segment. The
                // max(..., 1e-9) keeps a zero-length edge from repeated points from dividing by
                // zero.
                val t = ((dx * ex + dy * ey) / max(ex * ex + ey * ey, 1e-9)).coerceIn(0.0, 1.0)
                val qx = dx - ex * t
                val qy = dy - t * ey
                dist = min(dist, sqrt(qx * qx + qy * qy))
                // Even-odd ray test along a horizontal ray to the right of the centroid. The first
                // condition means y0 and y1 straddle cy, so ey is never zero in the division.
                if ((y0 > cy) != (y1 > cy) && cx < ex * dy / ey + x0) {
                    inside = !inside
                }
            }
            // z is the inside margin: a centroid 5 units from the nearest edge gives 4.99.
            GLES20.glUniform3f(p.u(inName), cx.toFloat(), cy.toFloat(), if (inside) (dist - 0.01).toFloat() else -1.0f)
            GLES20.glUniform4f(p.u(boxName), minX.toFloat(), minY.toFloat(), maxX.toFloat(), maxY.toFloat())
        }
        // The caps match the uniform arrays: 18 vec4 slots hold 36 points.
        put((s.polys[0]) as DoubleArray, 36, "uOvIn", "uOvBox")
        put((s.polys[9]) as DoubleArray, 23, "uNkIn", "uNkBox")
    }

    private fun sdfUniforms(p: FxGl.Prog, s: Faces.Shapes, w: Double, h: Double, range: Float): Unit {
        GLES20.glUniform2f(p.u("uSize"), w.toFloat(), h.toFloat())
        GLES20.glUniform1f(p.u("uRange"), range)
        // 18 vec4 slots carry 36 oval points and 12 slots carry 24 neck points. Longer polygons
        // are cut.
        GLES20.glUniform4fv(p.u("uOval"), 18, pack4(s.polys[0], 18), 0)
        GLES20.glUniform4fv(p.u("uNeck"), 12, pack4(s.polys[9], 12), 0)
        GLES20.glUniform2f(p.u("uC"), s.geo.cx.toFloat(), s.geo.cy.toFloat())
    }

    // Writes the bounding box of the points, scaled by [k] around [c] when given, into o[at..at+3].
    private fun box(pts: DoubleArray, c: Pair<Float, Float>?, k: Double, o: FloatArray, at: Int) {
        // With no points the box stays inverted (min = MAX_VALUE, max = -MAX_VALUE).
        val n = pts.size / 2
        var minX = Double.MAX_VALUE
        var maxY = -Double.MAX_VALUE
        var minY = Double.MAX_VALUE
        var maxX = -Double.MAX_VALUE
        for (i in 0 until n) {
            val idx = i shl 1
            var x = pts[idx]
            var y = pts[idx + 1]
            if (c != null) {
                // Scales about [c]. With c = (10, 10) and k = 1.6, x = 15 becomes 18.
                x = c.first.toDouble() + (x - c.first.toDouble()) * k
                y = c.second.toDouble() + (y - c.second.toDouble()) * k
            }
            minX = min(minX, x)
            minY = min(minY, y)
            maxX = max(maxX, x)
            maxY = max(maxY, y)
        }
        o[at] = minX.toFloat()
        o[at + 1] = minY.toFloat()
        o[at + 2] = maxX.toFloat()
        o[at + 3] = maxY.toFloat()
    }

    // Copies the points into a float array of [slots] vec4 slots, cut or zero-padded to fit.
    private fun pack4(pts: DoubleArray, slots: Int): FloatArray {
        // Each vec4 slot holds two x,y points. An empty input yields all zeros.
        val size = slots shl 2
        val out = FloatArray(size)
        val count = min(pts.size, size)
        for (i in 0 until count) {
            out[i] = pts[i].toFloat()
        }
        return out
    }

    private fun centroid(pts: DoubleArray): Pair<Float, Float> {
        val n = pts.size / 2
        var sumX = 0.0
        var sumY = 0.0
        for (i in 0 until n) {
            val at = i shl 1
            sumX += pts[at]
            sumY += pts[at + 1]
        }
        // An empty array gives 0/0, so both coordinates are NaN.
        return (sumX / n).toFloat() to (sumY / n).toFloat()
    }

    private fun faceUniforms(p: FxGl.Prog, s: Faces.Shapes, w: Double, h: Double, which: Int): Unit {
        GLES20.glUniform2f(p.u("uSize"), w.toFloat(), h.toFloat())
        GLES20.glUniform1f(p.u("uWhich"), which.toFloat())
        val polys = s.polys
        val eyeR = polys[14]
        val eyeL = polys[15]
        GLES20.glUniform4fv(p.u("uOval"), 18, pack4(polys[0], 18), 0)
        GLES20.glUniform4fv(p.u("uEyeR"), 8, pack4(eyeR, 8), 0)
        GLES20.glUniform4fv(p.u("uEyeL"), 8, pack4(eyeL, 8), 0)
        val browR = rawPts(Faces.BROW_R, s, w, h)
        val browL = rawPts(Faces.BROW_L, s, w, h)
        GLES20.glUniform4fv(p.u("uBrowR"), 5, pack4(browR, 5), 0)
        GLES20.glUniform4fv(p.u("uBrowL"), 5, pack4(browL, 5), 0)
        val lipsOut = rawPts(Faces.LIPS_OUT, s, w, h)
        val lipsIn = rawPts(Faces.LIPS_IN, s, w, h)
        GLES20.glUniform4fv(p.u("uLipsO"), 10, pack4(lipsOut, 10), 0)
        GLES20.glUniform4fv(p.u("uLipsI"), 10, pack4(lipsIn, 10), 0)
        GLES20.glUniform4fv(p.u("uNeck"), 12, pack4(polys[9], 12), 0)
        GLES20.glUniform4fv(p.u("uUnderR"), 9, pack4(polys[10], 9), 0)
        GLES20.glUniform4fv(p.u("uUnderL"), 9, pack4(polys[11], 9), 0)
        val (eyeRx, eyeRy) = centroid(eyeR)
        val (eyeLx, eyeLy) = centroid(eyeL)
        val (browRx, browRy) = centroid(browR)
        val (browLx, browLy) = centroid(browL)
        val (lipsOutX, lipsOutY) = centroid(lipsOut)
        val (lipsInX, lipsInY) = centroid(lipsIn)
        // Ten vec4 boxes in this order: eye R and eye L scaled 1.6, brow R and brow L scaled 1.15,
        // outer lips scaled 1.06, under-eye R and L, unscaled eye R and L, and inner lips shrunk
        // to 0.96.
        val bb = FloatArray(40)
        box(eyeR, eyeRx to eyeRy, 1.6, bb, 0)
        box(eyeL, eyeLx to eyeLy, 1.6, bb, 4)
        box(browR, browRx to browRy, 1.15, bb, 8)
        box(browL, browLx to browLy, 1.15, bb, 12)
        box(lipsOut, lipsOutX to lipsOutY, 1.06, bb, 16)
        box(polys[10], null, 1.0, bb, 20)
        box(polys[11], null, 1.0, bb, 24)
        box(eyeR, null, 1.0, bb, 28)
        box(eyeL, null, 1.0, bb, 32)
        box(lipsIn, lipsInX to lipsInY, 0.96, bb, 36)
        GLES20.glUniform4fv(p.u("uBb"), 10, bb, 0)
        val cent = p.u("uCent")
        val cx = s.geo.cx.toFloat()
        val cy = s.geo.cy.toFloat()
        // Four vec4: six x,y centroids, then the face centre, then zero padding.
        GLES20.glUniform4fv(
            cent, 4,
            floatArrayOf(
                eyeRx, eyeRy, eyeLx, eyeLy, browRx, browRy, browLx, browLy,
                lipsOutX, lipsOutY, lipsInX, lipsInY, cx, cy, 0.0f, 0.0f
            ),
            0
        )
        // Nostril centres with an ellipse size relative to the face width.
        val nost = FloatArray(8)
        for ((i, nostril) in listOf(polys[6], polys[7]).withIndex()) {
            val (nx, ny) = centroid(nostril)
            val at = i shl 2
            nost[at] = nx
            nost[at + 1] = ny
            // The ellipse radii follow face width. A width of 200 gives 9 by 6.
            nost[at + 2] = (s.geo.w * 0.045).toFloat()
            nost[at + 3] = (s.geo.w * 0.03).toFloat()
        }
        GLES20.glUniform4fv(p.u("uNost"), 2, nost, 0)
        val foldA = FloatArray(8)
        val foldN = FloatArray(8)
        // Each fold gives its first four values to uFoldA and the next four to uFoldN. The arrays
        // hold two folds, so a third fold would index past the end.
        for ((i, fold) in s.folds.withIndex()) {
            for (j in 0 until 4) {
                foldA[(i shl 2) + j] = fold[j].toFloat()
            }
            for (j in 0 until 4) {
                foldN[(i shl 2) + j] = fold[j + 4].toFloat()
            }
        }
        GLES20.glUniform4fv(p.u("uFoldA"), 2, foldA, 0)
        GLES20.glUniform4fv(p.u("uFoldN"), 2, foldN, 0)
        val sigma = s.sigma
        GLES20.glUniform4fv(
            p.u("uSig"), 4,
            floatArrayOf(
                sigma[0].toFloat(), sigma[1].toFloat(), sigma[8].toFloat(), sigma[9].toFloat(),
                sigma[10].toFloat(), sigma[12].toFloat(), sigma[14].toFloat(), sigma[16].toFloat(),
                0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f
            ),
            0
        )
        GLES20.glUniform1f(p.u("uOpen"), if (s.mouthOpen) 1.0f else 0.0f)
    }

    // Landmark points for the given indices, scaled to pixel size.
    private fun rawPts(idx: IntArray, s: Faces.Shapes, w: Double, h: Double): DoubleArray {
        val face = s.face
        val size = idx.size shl 1
        val out = DoubleArray(size)
        for (i in 0 until size) {
            val point = idx[i / 2]
            // face.p interleaves x,y pairs. Landmark 5 reads p[10] * w and p[11] * h.
            out[i] = if (i % 2 == 0) face.p[point shl 1] * w else face.p[(point shl 1) + 1] * h
        }
        return out
    }

    private fun cUniforms(p: FxGl.Prog, s: Faces.Shapes, w: Double, h: Double, which: Int, idx: Float): Unit {
        val geo = s.geo
        GLES20.glUniform2f(p.u("uSize"), w.toFloat(), h.toFloat())
        GLES20.glUniform1f(p.u("uWhich"), which.toFloat())
        GLES20.glUniform1f(p.u("uIdx"), idx)
        GLES20.glUniform4fv(p.u("uOval"), 18, pack4(s.polys[0], 18), 0)
        // Only slots 12–13 are filled, with the face centre, in the same place faceUniforms puts
        // it.
        GLES20.glUniform4fv(
            p.u("uCent"), 4,
            floatArrayOf(
                0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f,
                geo.cx.toFloat(), geo.cy.toFloat(), 0.0f, 0.0f
            ),
            0
        )
        GLES20.glUniform4f(
            p.u("uDome"), geo.cx.toFloat(), geo.cy.toFloat(), (geo.w * 0.52).toFloat(),
            (geo.h * 0.55).toFloat()
        )
        GLES20.glUniform4f(p.u("uNose"), s.nose[0].toFloat(), s.nose[1].toFloat(), s.nose[2].toFloat(), 0.0f)
        // The neck ellipse sits 0.75 h below the face centre. h = 400 moves it down by 300.
        GLES20.glUniform4f(
            p.u("uNeckE"), geo.cx.toFloat(), (geo.cy + geo.h * 0.75).toFloat(),
            (geo.w * 0.45).toFloat(), (geo.h * 0.45).toFloat()
        )
    }

    private fun drawMasksLambda10(pass: AiPass, prog: FxGl.Prog, target: FxGl.Target, outW: Int, outH: Int, shapes: Faces.Shapes, w: Double, h: Double, range: Float) = pass.gl.pass(prog, target.fbo, outW, outH, kotlin.collections.emptyList()) { p: FxGl.Prog -> pass.sdfUniforms(p, shapes, w, h, range) }

    /**
     * [target] is passed as first, so [other] is recorded as cleared as well.
     */
    private fun drawMasksLambda11(target: FxGl.Target, pass: AiPass, prog: FxGl.Prog, outW: Int, outH: Int, sdf: FxGl.Target, cleared: HashSet<Int>, other: FxGl.Target, shapes: Faces.Shapes, w: Double, h: Double, zoomed: Boolean, sdfKx: Float, sdfKy: Float) = clearOnce(cleared, prog, target, other, target).also { pass.gl.pass(prog, target.fbo, outW, outH, listOf(Pair("uSdf", sdf.tex)), false, fun (p: FxGl.Prog) { pass.faceUniforms(p, shapes, w, h, 0); if (zoomed) { pass.gateUniforms(p, shapes) }; GLES20.glUniform2f(p.u("uSdfK"), sdfKx, sdfKy); GLES20.glUniform1f(p.u("uOnlySkin"), 0.0f) }) }

    /**
     * uOnlySkin is 1 unless [fullFace] is set.
     */
    private fun drawMasksLambda12(target: FxGl.Target, pass: AiPass, prog: FxGl.Prog, outW: Int, outH: Int, sdf: FxGl.Target, cleared: HashSet<Int>, clearProg: FxGl.Prog?, first: FxGl.Target, second: FxGl.Target, shapes: Faces.Shapes, w: Double, h: Double, rgb: Int, zoomed: Boolean, sdfKx: Float, sdfKy: Float, fullFace: Boolean) = clearOnce(cleared, clearProg, first, second, target).also { pass.gl.pass(prog, target.fbo, outW, outH, listOf(Pair("uSdf", sdf.tex)), false, fun (p: FxGl.Prog) { pass.faceUniforms(p, shapes, w, h, rgb); if (zoomed) { pass.gateUniforms(p, shapes) }; GLES20.glUniform2f(p.u("uSdfK"), sdfKx, sdfKy); GLES20.glUniform1f(p.u("uOnlySkin"), (if (fullFace) 0.0f else 1.0f)) }) }

    /**
     * clearOnce runs first because it sets the color mask back to all channels. The oval pass then
     * writes only red with uIdx = (rgb + 1) / 8, for example rgb 3 gives 0.5. The neck pass writes
     * only green and blue.
     */
    private fun drawMasksLambda13(target: FxGl.Target, doubleOvalMask: Boolean, pass: AiPass, prog: FxGl.Prog, outW: Int, outH: Int, sdf: FxGl.Target, doubleOvalNeck: Boolean, cleared: HashSet<Int>, clearProg: FxGl.Prog?, first: FxGl.Target, second: FxGl.Target, shapes: Faces.Shapes, w: Double, h: Double, rgb: Int, sdfKx: Float, sdfKy: Float, zoomed: Boolean) = clearOnce(cleared, clearProg, first, second, target).also { if (doubleOvalMask) { GLES20.glColorMask(true, false, false, false); pass.gl.pass(prog, target.fbo, outW, outH, listOf(Pair("uSdf", sdf.tex)), false, fun (p: FxGl.Prog) { pass.cUniforms(p, shapes, w, h, 0, ((rgb + 1) / 8.0f)); GLES20.glUniform2f(p.u("uSdfK"), sdfKx, sdfKy); if (zoomed) { pass.gateUniforms(p, shapes) } }) }; if (doubleOvalNeck) { GLES20.glColorMask(false, true, true, false); GLES20.glEnable(3042); pass.gl.pass(prog, target.fbo, outW, outH, kotlin.collections.emptyList(), false, fun (p: FxGl.Prog) { pass.cUniforms(p, shapes, w, h, 1, 0.0f) }) } }
}
