package com.rentaro.render.ai

import android.graphics.Bitmap
import android.util.Log
import com.rentaro.core.ai.Body
import com.rentaro.core.ai.Faces
import com.rentaro.core.ai.MakeupData
import com.rentaro.core.ai.MakeupDraw
import com.rentaro.core.ai.Poses
import com.rentaro.core.ai.Relight
import com.rentaro.core.ai.Reshape
import com.rentaro.core.ai.Retouch
import java.nio.ByteBuffer
import java.nio.FloatBuffer
import kotlin.math.roundToInt

/** Builds the AI effect texture for one source frame. */
class AiPass(
    private val faces: () -> Faces.Pack,
    private val poses: () -> Poses.Pack,
    private val out: AiCompose,
) {
    private var gridTex = 0

    // result of the CPU body pass: the warp grid (byte or float form), its size, and the skin region with its box
    private class BodyWork(val grid: ByteBuffer?, val gridF: FloatBuffer?, val gw: Int, val gh: Int,
                           val region: Bitmap?, val box: DoubleArray?)

    private fun source(
        src: Int, w: Int, h: Int, r: Double,
        aw: Int, ah: Int, pick: SourceFx.Pick,
    ) {
        val (s45w, s45h) = sz(w, r, h, 0.45)
        val (s50w, s50h) = sz(w, r, h, 0.5)
        val (s25w, s25h) = sz(w, r, h, 0.25)
        /**
         * This is the same size as s50. It stays at 0.5 even when maskHalf shrinks the skin masks,
         * so the person mask and light use it directly.
         */
        val (mw0, mh0) = sz(w, r, h, 0.5)
        val beauty = pick.beauty
        // faces are only needed for a retouch or an active relight
        val faceFp: List<Faces.Face> = if (beauty == null && !Relight.on(pick.rig)) emptyList()
            else Faces.facesAt(faces(), pick.srcMs).take(5)

        // --- reshape: the warp steps for every face; the faces are then warped along the full chain
        val shapeSteps = if (beauty != null && faceFp.isNotEmpty()) Reshape.faceSteps(faceFp, w, h) { Reshape.of(beauty, it.id) } else emptyList()
        /**
         * Everything after this point (masks, region, makeup) uses the warped face positions, not
         * the detected ones.
         */
        val faceList = if (shapeSteps.isNotEmpty()) faceFp.map { f -> Reshape.warpFace(f, shapeSteps, w, h) } else faceFp

        val up = faceList.map { Retouch.uniforms(beauty, it.id) }
        val up0 = Retouch.uniforms(beauty)
        // any face smoothing / a detail effect this frame?
        val smooth = arr(up, "smooth")
        val needsSmooth = faceList.isNotEmpty() && smooth.any { it > 0f }
        val detailKeys = listOf("darkCircles", "smileLines", "brightEye", "teeth", "even", "dewrinkle", "blemishes")
        val needsDetail = faceList.isNotEmpty() && detailKeys.any { k -> arr(up, k).any { it > 0f } }
        // skin tone: a named preset with a degree above zero, unless skin is switched off
        val tone = beauty?.tone?.let { t -> Retouch.TONES.firstOrNull { it.id == t.id } }
        val hasTone = tone != null && (beauty?.tone?.degree ?: 0f) > 0f && beauty?.off?.get("skin") != true
        val teeth = up0["whitening"] ?: 0f
        /**
         * Bit 4 of AiSpeed.diag switches skin clearing off. Bit 0x80, tested further down,
         * switches the refinement pass off.
         */
        val skinClear = if ((AiSpeed.diag and 4) == 0) up0["clear"] ?: 0f else 0f

        val lv = Relight.lightsAt(pick.rig, pick.tSec)
        val needsLight = lv.isNotEmpty()
        val cut = pick.cutout
        // the person segmentation feeds only the light mask and the cutout
        val personMask = if (!needsLight && cut == null) -1 else sec("person") { personSeg(pick) }
        /**
         * This logs at most twice per instance.
         */
        if (logged < 2 && Log.isLoggable("RentaroAiPass", Log.DEBUG)) {
            logged++; Log.d("RentaroAiPass", "src=${pick.srcMs} faces=${faceList.size} smooth=$needsSmooth detail=$needsDetail lit=$needsLight cut=${cut != null} person=$personMask")
        }

        // --- global masks
        val (mw, mh) = if (AiSpeed.maskHalf) sz(w, r, h, 0.25) else mw0 to mh0
        val bodyVals = Body.of(beauty)
        val bodyOn = bodyVals != null && ((bodyVals["bodySmooth"] ?: 0f) > 0f || (bodyVals["bodyBrighten"] ?: 0f) > 0f)
        val needsMasks = needsSmooth || needsDetail || teeth > 0f || hasTone || skinClear > 0f
        val skinMoved = if (needsMasks) maskPair(mw, mh) else null
        /**
         * mA and mB must exist even when no masks are drawn, because skin clearing, body skin and
         * light all read mA. When maskPair gives no targets, they are allocated here instead.
         */
        val mA = skinMoved?.first?.first ?: tgt("mA", mw, mh)
        val mB = skinMoved?.first?.second ?: tgt("mB", mw, mh)
        val mC0 = tgt("mC", mw, mh, false)
        if (needsMasks || needsLight || bodyOn) {
            val maskStill = masksStill(faceList, mw, mh, w, needsMasks, needsLight, skinMoved != null)
            if (!maskStill) sec("masks") { drawMasks(faceList, mA, mB, mC0, mw, mh, needsMasks, needsLight, skinMoved) }
        }

        // --- reshape grid, sampled by the final composite
        var fGw = 0; var fGh = 0; var fSp = 0f
        if (shapeSteps.isNotEmpty()) {
            fSp = (6.0 * r).toFloat()
            // Worked example: with r = 1 the spacing is 6 px, so a 1080-wide frame gets 180 + 2 =
            // 182 columns. The extra two cover the remainder and the far edge.
            fGw = (w / fSp).toInt() + 2; fGh = (h / fSp).toInt() + 2
            val gb = uploadGrid(shapeSteps, fGw, fGh, fSp.toDouble())
            out.grid = gridTex
            out.warp[0] = fGw.toFloat(); out.warp[1] = fGh.toFloat(); out.warp[2] = fSp
            for (bi in 0..3) out.warpBox[bi] = gb[bi].toFloat()
            out.srcSize[0] = w.toFloat(); out.srcSize[1] = h.toFloat()
            out.flags = out.flags or 64
        }

        // --- the beauty region: union of the padded face boxes, clamped to the frame
        var x0 = Double.MAX_VALUE; var y0 = Double.MAX_VALUE
        var x1 = -Double.MAX_VALUE; var y1 = -Double.MAX_VALUE
        for (face in faceList) {
            val geo = Faces.geo(face, w.toDouble(), h.toDouble())
            val box = Faces.box(face)
            val pad = geo.w * 0.6 + 64.0 * r
            x0 = minOf(x0, box[0] * w - pad)
            y0 = minOf(y0, box[1] * h - pad)
            x1 = maxOf(x1, (box[0] + box[2]) * w + pad)
            // The box reaches further down than up: 0.9 of the face height is added below it, on
            // top of the padding.
            y1 = maxOf(y1, (box[1] + box[3]) * h + geo.h * 0.9 + pad)
        }
        /**
         * With no faces, the bounds start inverted and clamp to x0 = w, x1 = 0 (and likewise for
         * y), so regionGood below is false.
         */
        x0 = x0.coerceIn(0.0, w.toDouble())
        x1 = x1.coerceIn(0.0, w.toDouble())
        y0 = y0.coerceIn(0.0, h.toDouble())
        y1 = y1.coerceIn(0.0, h.toDouble())
        val regionGood = faceList.isNotEmpty() && x1 > x0 && y1 > y0
        val rtInvInA = floatArrayOf(1f / aw, 1f / ah)
        // the refinement textures are capped at 640 px on the long side
        val rtScale = maxOf(1.0, maxOf(w, h) / 640.0)
        val rtW = maxOf(2, (w / rtScale).roundToInt())
        val rtH = maxOf(2, (h / rtScale).roundToInt())
        val rtInvTexA = floatArrayOf(1f / rtW, 1f / rtH)   // steps inside the rt base copy
        val cIn = regionGood && (needsSmooth || needsDetail || teeth > 0f || hasTone) && (AiSpeed.diag and 0x80) == 0
        if (cIn) {
            val s0 = tgt("s0", rtW, rtH)            // pristine beauty snapshot
            sec("rt.base") { drawBase(rtW, rtH, shapeSteps, s0, src, x0, w, x1, y1, h, y0, fGw, fGh, fSp, rtInvTexA) }
            // sF carries each pass's output into the next one. s0 stays untouched so later passes
            // and the composite can still read the base.
            var sF = s0.tex
            if (needsSmooth) sec("rt.smooth") { sF = drawSmooth(s45w, s45h, sF, rtW, rtH, x0, w, x1, y1, h, y0, rtInvInA, mA, s0, mC0, smooth) }
            if (needsDetail || teeth > 0f || hasTone) sec("rt.detail") { sF = drawDetail(s50w, s50h, needsDetail, sF, rtW, rtH, x0, w, x1, y1, h, y0, rtInvInA, s0, mA, mB, mC0, aw, teeth, hasTone, tone, beauty, up) }
            unscissor()                             // restore the full-frame viewport
            // The y entries are flipped (1 − y/h), so the box is in bottom-origin texture space
            // rather than top-down pixels.
            out.fx = sF; out.s0 = s0.tex; out.fxBox[0] = (x0/w).toFloat(); out.fxBox[1] = (1.0-y1/h).toFloat(); out.fxBox[2] = (x1/w).toFloat(); out.fxBox[3] = (1.0-y0/h).toFloat()
            out.flags = out.flags or 128                  // the frame samples the refined texture + pristine s0 base
        }

        // --- skin clearing, folded into the compose pass
        if (beauty != null && skinClear > 0f) {
            out.clear = skinClear
            out.clearD[0] = (1.3695 / aw).toFloat(); out.clearD[1] = (1.3695 / ah).toFloat()
            out.skin = mA.tex
            if (regionGood) {
                out.skinBox[0] = (x0/w).toFloat(); out.skinBox[1] = (1.0-y1/h).toFloat(); out.skinBox[2] = (x1/w).toFloat(); out.skinBox[3] = (1.0-y0/h).toFloat()
            } else { out.skinBox[0] = 2f; out.skinBox[1] = 2f; out.skinBox[2] = -1f; out.skinBox[3] = -1f }  // empty box: refine nothing
            out.flags = out.flags or 256
        }

        // --- makeup: only faces that have at least one layer
        if (beauty != null && faceList.isNotEmpty()) {
            val faceMk = faceList.map { MakeupDraw.Paint(it, MakeupData.layers(MakeupData.of(beauty, it.id))) }
            val hasMk = faceMk.filter { it.layers.isNotEmpty() }
            if (hasMk.isNotEmpty()) sec("makeup") { drawMakeup(hasMk, w, h, beauty, pick) }
        }

        // --- body (pose)
        if (bodyVals != null) {
            val poseF = Poses.at(poses(), bodyTime(pick.srcMs))
            if (poseF != null) {
                // Slider values are divided by 100, so 100 becomes 1.0.
                val bs = (bodyVals["bodySmooth"] ?: 0f) / 100f; val bb = (bodyVals["bodyBrighten"] ?: 0f) / 100f
                // body work (CPU grid + skin tone-ref) at half-res
                val s2w = maxOf(2, (aw * 0.5).roundToInt()); val s2h = maxOf(2, (ah * 0.5).roundToInt())
                val bk = BodyKey(poseF, bodyVals, w, h, bodyOn, s2w, s2h, bodyFloat())
                val work = sec("body.cpu") { bodyCpu(bk) }
                if (bodyOn && work.region != null && work.box != null) sec("body.skin") { drawBodySkin(src, aw, ah, work, bs, bb, mA) }
                if (work.grid != null || work.gridF != null) sec("body") { drawBody(work, w, h) }
                // The work buffers are released only after both draws have read them.
                bodyRecycle(work)
                bodyAheadFor(pick.srcMs, bodyVals, w, h, bodyOn, s2w, s2h)
            }
        }

        // --- relight + cutout: both read the person mask
        val minSide = minOf(w, h).toFloat()
        var personTex = -1
        /**
         * If there is no mask, personTex stays -1 and drawLight receives it as is.
         */
        if (personMask != -1) sec("person.mask") { personTex = drawPersonMask(mw0, mh0, personMask, minSide, w, h) }
        if (needsLight) sec("light") { drawLight(s25w, s25h, personTex, mA, lv, w, h, mw0, mh0, mC0, pick) }
        if (cut != null && personMask != -1) {
            sec("cut") { drawCut(cut, personTex, mw0, mh0, personMask, minSide, w, h) }
        }
    }

    private var logged = 0
}
