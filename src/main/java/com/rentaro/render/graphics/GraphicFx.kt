package com.rentaro.render.graphics

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.BlendMode
import android.graphics.Camera
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.RenderEffect
import android.graphics.RenderNode
import android.graphics.RuntimeShader
import android.graphics.Shader
import android.os.Build
import androidx.annotation.RequiresApi
import com.rentaro.core.model.AnimPose
import com.rentaro.core.model.Anims
import com.rentaro.core.model.GraphicsInstance
import com.rentaro.core.model.Keyframe
import com.rentaro.core.model.LookKeys
import com.rentaro.core.model.LookSettings
import com.rentaro.core.model.Looks
import com.rentaro.core.model.MaskSettings
import com.rentaro.render.edit.ClipEffect
import com.rentaro.render.edit.GradeParams
import com.rentaro.render.edit.LookBitmap
import java.nio.ByteBuffer
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * The graphic-clip colour + motion pass:
 *   • POSE (dx/dy, px/py pivot, rot/rx/ry, scale/sx/sy, cover, opacity, blur,
 *     clip/crop, brightness, hue),
 *   • LOOK — on API 33+ an AGSL shader built from [GradeParams] (the look-LUT rides the
 *     shader), below that a colour matrix on the layer,
 *   • MASK (a feathered alpha matte drawn onto the layer via DST_IN),
 * inside a save layer; on hardware-accelerated API 31+ canvases the blur and the look
 * shader run through a RenderNode. Derived bitmaps and looks are cached per id and dropped
 * via [keepOnly].
 */
class GraphicFx {

    /** The sampled effects of one element. Null pose/mask/look = no such effect.
     *  [key] hashes all three; [pictureKey] hashes the pose with several channels reset to
     *  neutral values, plus the mask. */
    class At(
        val pose: AnimPose?,
        val mask: MaskSettings?,
        val look: LookSettings?,
    ) {
        /**
         * A 64-bit FNV-style mix. An absent effect contributes nothing, so only present effects
         * shape the key.
         */
        val key: Long = run {
            var h = 1469598103934665603L
            fun mix(i: Int) {
                h = (h xor i.toLong()) * 1099511628211L
            }
            pose?.let { mix(it.hashCode()) }
            mask?.let { mix(it.hashCode()) }
            look?.let { mix(it.hashCode()) }
            h
        }
        val pictureKey: Long = run {
            var h = 1469598103934665603L
            fun mix(i: Int) {
                h = (h xor i.toLong()) * 1099511628211L
            }
            // Components 11 and 14 are reset to 1.0 and components 15, 17, 18 and 19 to 0.0, so
            // poses differing only in those channels share a picture key. The look is left out
            // entirely.
            pose?.let { p ->
                mix(
                    p.copy(
                        p.component1(), p.component2(), p.component3(), p.component4(), p.component5(),
                        p.component6(), p.component7(), p.component8(), p.component9(), p.component10(),
                        1.0, p.component12(), p.component13(), 1.0, 0.0,
                        p.component16(), 0.0, 0.0, 0.0, p.component20(),
                    ).hashCode()
                )
            }
            mask?.let { mix(it.hashCode()) }
            h
        }
    }

    private class MaskPic(val key: Int, val bmp: Bitmap)

    /** Cached per-look result: the GPU look RenderEffect (API 33+; null = neutral look),
     *  and the colour matrix for the layer's filter, used when the effect can't run. */
    private class LookFx(val key: Int, val effect: Any?, val matrix: ColorMatrix?)
    private val masks = HashMap<String, MaskPic>()
    private val looks = HashMap<String, LookFx>()

    fun keepOnly(ids: Set<String>) {
        /**
         * Cached masks and looks for ids outside the set are released.
         */
        masks.keys.retainAll(ids); looks.keys.retainAll(ids)
    }

    /**
     * The camera and matrices are reused across draws, so draws on one instance must not overlap.
     */
    private val camera = Camera(); private val m3 = Matrix()
    private val maskPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        .apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN) }
    private val poseM = Matrix()

    /**
     * Draws an animated element with its graphic-clip effects baked in. The pose transform
     * applies around [content]; alpha/blend/colour/blur/clip/mask go into a save layer.
     */
    fun draw(
        c: Canvas, id: String, fx: At, w: Float, h: Float, devScale: Float,
        /** The frame's nominal height; the blur radius is authored relative to it. */
        frameH: Float,
        alpha: Float, blend: BlendMode?, plane: Boolean = false, content: (Canvas) -> Unit,
    ) {
        fx.pose?.let { pose(c, it, w, h) }
        // Plane space: no alpha or colour effects — only the pose transform.
        val a = if (plane) 1f else ((fx.pose?.opacity?.toFloat() ?: 1f) * alpha).coerceIn(0f, 1f)
        val look = if (plane) null else fx.look?.let { lookOf(id, it) }
        // A copy, so the postConcat below never alters the cached LookFx matrix.
        var matrix = look?.takeIf { it.effect == null || Build.VERSION.SDK_INT < 31 || !c.isHardwareAccelerated }
            ?.matrix?.let { ColorMatrix(it) }
        // brightness/hue live on AnimPose → fold them into the colour filter
        if (!plane && fx.pose != null &&
            (abs(fx.pose.bright - 1.0) > 0.002 || abs(fx.pose.hue) > 0.5)
        ) {
            val pc = ColorMatrix()
            if (abs(fx.pose.bright - 1.0) > 0.002) {
                val v = fx.pose.bright.toFloat(); pc.setScale(v, v, v, 1f)
            }
            if (abs(fx.pose.hue) > 0.5) pc.postConcat(ColorMatrix(LookBitmap.hueMatrix(fx.pose.hue).toColorMatrix20()))
            if (matrix == null) matrix = ColorMatrix()
            // The colour order is look, then brightness, then hue.
            matrix.postConcat(pc)
        }
        // Blur radius in content units, from the frame height.
        val blurContent = fx.pose?.let { ((it.blur + it.bx * 0.5) * frameH / 1000.0).toFloat() } ?: 0f
        // Layer bounds padded by the larger side so posed and blurred content isn't cut off.
        val bleed = max(w, h)
        val rect = RectF(-bleed, -bleed, w + bleed, h + bleed)
        val paint = Paint()
        // Alpha 0.5 maps to 128.
        paint.alpha = (a * 255).roundToInt()
        // Paint.blendMode needs API 29. Below that the blend is ignored.
        if (blend != null && !plane && Build.VERSION.SDK_INT >= 29) paint.blendMode = blend
        if (matrix != null) paint.colorFilter = ColorMatrixColorFilter(matrix)
        val layer = c.saveLayer(rect, paint)
        // Insets are percentages per edge. l = 10 on w = 200 puts the left edge at 20.
        fx.pose?.clip?.let { k ->
            c.clipRect(
                (k.l / 100.0 * w).toFloat(), (k.t / 100.0 * h).toFloat(),
                (w - k.r / 100.0 * w).toFloat(), (h - k.b / 100.0 * h).toFloat(),
            )
            k.circle?.let { circle ->
                // Radius as a percentage of the box diagonal over √2 (the side on a square box).
                val rad = circle / 100.0 * hypot(w.toDouble(), h.toDouble()).toFloat() /
                    sqrt(2.0)
                c.clipPath(Path().apply {
                    addCircle(w / 2f, h / 2f, rad.toFloat(), Path.Direction.CW)
                })
            }
        }
        val personality = look?.effect
        // Uses the same 0.3 threshold as effectNode, so a blur at or below it never forces a
        // RenderNode.
        if ((personality != null || blurContent > 0.3f) && Build.VERSION.SDK_INT >= 31 && c.isHardwareAccelerated) {
            // One RenderNode carries blur and/or the look shader, chained with
            // createChainEffect (a second setRenderEffect would replace the first).
            effectNode(c, w, h, devScale, personality, blurContent, content)
        } else {
            content(c)
        }
        // Drawn after the content but inside the layer, so DST_IN scales this element's alpha
        // alone before the layer composites.
        fx.mask?.let { mask -> c.drawBitmap(maskOf(id, mask, w / h), null, RectF(0f, 0f, w, h), maskPaint) }
        // Restoring composites the layer with the paint's alpha, blend mode and colour filter.
        c.restoreToCount(layer)
    }

    private fun pose(c: Canvas, p: AnimPose, w: Float, h: Float) {
        poseM.reset()
        poseInto(poseM, p, w, h)
        c.concat(poseM)
    }

    /**
     * The pose transform as a preConcat chain onto [m] — position → pivot → rotation (z, then
     * the optional rx/ry 3D about the pivot) → un-pivot → cover × scale, in content pixels.
     */
    fun poseInto(m: Matrix, p: AnimPose, w: Float, h: Float) {
        // preConcat means the last call acts first on content points. Each point is centred (-w/2,
        // -h/2), scaled, un-pivoted, rotated, re-pivoted, then moved to the centre plus dx/dy.
        m.preTranslate(w / 2 + ((p.dx / 100.0) * w).toFloat(), h / 2 + ((p.dy / 100.0) * h).toFloat())
        // The pivot (px/py) only matters when the element rotates — otherwise skip the
        // around-pivot round trip.
        val pivot = (p.px != 0.0 || p.py != 0.0) && (p.rot != 0.0 || p.rx != 0.0 || p.ry != 0.0)
        if (pivot) m.preTranslate(((p.px / 100.0) * w).toFloat(), ((p.py / 100.0) * h).toFloat())
        if (p.rot != 0.0) m.preRotate(p.rot.toFloat())                               // + is clockwise on screen (y-down)
        if (p.rx != 0.0 || p.ry != 0.0) {
            // Camera location is in inches at 72 px each. A 720 px side puts the eye at z = -40,
            // so the perspective strength follows element size.
            camera.save(); camera.setLocation(0f, 0f, -max(w, h) * 4f / 72f)
            camera.rotateX(-p.rx.toFloat()); camera.rotateY(p.ry.toFloat())
            camera.getMatrix(m3); camera.restore(); m.preConcat(m3)
        }
        if (pivot) m.preTranslate(((-p.px / 100.0) * w).toFloat(), ((-p.py / 100.0) * h).toFloat())
        val k = p.scale * p.cover
        m.preScale((k * p.sx).toFloat(), (k * p.sy).toFloat())
        m.preTranslate(-w / 2, -h / 2)                                               // pivot at the element centre
    }

    /**
     * Records [content] into a RenderNode at device resolution, padded by the blur spread,
     * with the blur and/or the look effect [layer] applied, and composites it back scaled
     * down. Falls back to drawing [content] directly when the node would be empty or too large.
     */
    private fun effectNode(
        c: Canvas, w: Float, h: Float, devScale: Float, layer: Any?,
        layerBlurPx: Float, content: (Canvas) -> Unit,
    ) {
        // Floors the scale so the 1/s composite scale never divides by zero.
        val s = devScale.coerceAtLeast(0.01f)
        // Pad the capture by 2× the blur radius so the blur finds transparency beyond the content.
        val bleed = ceil(2f * layerBlurPx).toInt()
        val iw = ceil(w * s).toInt() + 2 * bleed
        val ih = ceil(h * s).toInt() + 2 * bleed
        // Here the blur and look shader are dropped, not approximated. Content is drawn plain into
        // the layer.
        if (iw <= 0 || ih <= 0 || iw > 8192 || ih > 8192) {
            content(c)
            return
        }
        val node = RenderNode("graphic-fx")
        node.setPosition(0, 0, iw, ih)
        var effect = layer as? RenderEffect
        if (layerBlurPx > 0.3f) {
            // createBlurEffect takes sigma; the authored radius maps to sigma = r / 0.57735
            val r = layerBlurPx / 0.57735f
            val blur = RenderEffect.createBlurEffect(r, r, Shader.TileMode.DECAL)
            // createChainEffect(outer, inner) feeds inner into outer, so the look runs on the
            // sharp content first and the blur follows.
            effect = if (effect != null) RenderEffect.createChainEffect(blur, effect) else blur
        }
        node.setRenderEffect(effect)
        val rc = node.beginRecording(iw, ih)
        val pad = bleed.toFloat()
        // The pad is applied before the scale, so the bleed is in device pixels. With w = 100, s =
        // 2 and blur 6: bleed 12 and iw = 200 + 24 = 224.
        rc.translate(pad, pad)
        rc.scale(s, s)
        content(rc)
        node.endRecording()
        // Composite the recording shifted out by the padding, back at canvas scale.
        val save = c.save()
        // The translate runs in the scaled (device) space, so -pad device px undoes the
        // recording's pad offset and the node's origin lands on the content origin.
        c.scale(1f / s, 1f / s)
        c.translate(-pad, -pad)
        c.drawRenderNode(node)
        c.restoreToCount(save)
    }

    private fun maskOf(id: String, m: MaskSettings, aspect: Float): Bitmap {
        val img = 256
        // The longer side is 256 px and the shorter is at least 8. Aspect 2 gives 256×128, aspect
        // 0.5 gives 128×256.
        val iw = if (aspect >= 1f) img else max(8, (img * aspect).roundToInt())
        val ih = if (aspect >= 1f) max(8, (img / aspect).roundToInt()) else img
        // Aspect is folded in at 0.001 resolution, so resizing the box rebuilds the bitmap.
        val key = m.hashCode() * 31 + (aspect * 1000).roundToInt()
        masks[id]?.takeIf { it.key == key }?.let { return it.bmp }
        val px = IntArray(iw * ih)
        for (y in 0 until ih) {
            for (x in 0 until iw) {
                val a = maskAlpha(m, (x + 0.5) / iw, (y + 0.5) / ih, aspect.toDouble())
                // White RGB with the matte in alpha. DST_IN only reads the source alpha.
                px[y * iw + x] = ((a * 255 + 0.5).toInt().coerceIn(0, 255) shl 24) or 0xffffff
            }
        }
        val b = Bitmap.createBitmap(px, iw, ih, Bitmap.Config.ARGB_8888)
        masks[id] = MaskPic(key, b); return b
    }

    /** The look applied per draw — GPU shader on API 33+, colour matrix below. Cache keyed
     *  on the look's hash, rebuilt only when the look changes. */
    private fun lookOf(id: String, look: LookSettings): LookFx {
        val key = look.hashCode()
        looks[id]?.takeIf { it.key == key }?.let { return it }
        val g = GradeParams(look)
        val fx = if (Build.VERSION.SDK_INT >= 33) LookFx(key, shaderEffect(g), lookMatrix(look, g))
        else LookFx(key, null, lookMatrix(look, g))
        looks[id] = fx
        return fx
    }

    /** The AGSL look shader built from [GradeParams], with the look-LUT as an input shader.
     *  Null for a neutral look. */
    @RequiresApi(33)
    private fun shaderEffect(g: GradeParams): RenderEffect? {
        // A neutral look caches a LookFx with a null effect, so draw skips the RenderNode unless
        // blur needs it.
        if (g.lut == null && abs(g.sat - 1f) < 0.002f && g.bands == 0) return null
        val shader = RuntimeShader(AGSL)
        // The shader declares the lut input, so a bitmap is bound even when lutOn is 0.
        // copyPixelsFromBuffer needs at least 256 × 4 bytes.
        val lutMap = Bitmap.createBitmap(256, 1, Bitmap.Config.ARGB_8888).apply { g.lut?.let { copyPixelsFromBuffer(ByteBuffer.wrap(it)) } }
        shader.setInputShader("lut", BitmapShader(lutMap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP))
        shader.setFloatUniform("lutOn", if (g.lut != null) 1f else 0f)
        shader.setFloatUniform("sat", g.sat)
        shader.setFloatUniform("bands", g.bands.toFloat())
        shader.setFloatUniform("bA", g.bandA); shader.setFloatUniform("bB", g.bandB); shader.setFloatUniform("bAdj", g.bandAdj)
        return RenderEffect.createRuntimeShaderEffect(shader, "content")
    }

    /** The pre-33 look: a least-squares per-channel line baked into a colour matrix
     *  + saturation matrix, as the layer's filter. */
    private fun lookMatrix(look: LookSettings, g: GradeParams): ColorMatrix? {
        // Each channel's tone curve is sampled at 33 points for the line fit.
        val t = Looks.toneTables(look, 33)
        if (t == null && abs(g.sat - 1f) < 0.002f) return null
        val cm = ColorMatrix()
        if (t != null) {
            // An identity table y = x fits a = 1, b = 0. The offset is scaled by 255 because
            // matrix offsets are in 0..255 units.
            val (ar, br) = toneFit(t[0]); val (ag, bg) = toneFit(t[1]); val (ab, bb) = toneFit(t[2])
            // result = a·channel + b (per channel)
            val curve = floatArrayOf(
                ar, 0f, 0f, 0f, 255f * br,
                0f, ag, 0f, 0f, 255f * bg,
                0f, 0f, ab, 0f, 255f * bb,
                0f, 0f, 0f, 1f, 0f,
            )
            cm.set(curve)
        }
        if (abs(g.sat - 1f) >= 0.002f) {
            // postConcat applies the saturation after the tone line.
            val s = LookBitmap.satMatrix(g.sat)
            cm.postConcat(ColorMatrix(floatArrayOf(
                s[0], s[1], s[2], 0f, 0f,
                s[3], s[4], s[5], 0f, 0f,
                s[6], s[7], s[8], 0f, 0f,
                0f, 0f, 0f, 1f, 0f,
            )))
        }
        return cm
    }

    private fun FloatArray.toColorMatrix20() = floatArrayOf(
        this[0], this[1], this[2], 0f, 0f,
        this[3], this[4], this[5], 0f, 0f,
        this[6], this[7], this[8], 0f, 0f,
        0f, 0f, 0f, 1f, 0f,
    )

    companion object {
        // The look shader body.
        private const val AGSL = """
uniform shader content;
uniform shader lut;
uniform float lutOn;
uniform float sat;
uniform float bands;
uniform float4 bA[8];
uniform float4 bB[8];
uniform float4 bAdj[8];
float3 hueRot(float3 c, float deg) {
  float a = radians(deg);
  float cs = cos(a); float sn = sin(a);
  float3x3 m = float3x3(
    0.213 + cs*0.787 - sn*0.213, 0.213 - cs*0.213 + sn*0.143, 0.213 - cs*0.213 - sn*0.787,
    0.715 - cs*0.715 - sn*0.715, 0.715 + cs*0.285 + sn*0.140, 0.715 - cs*0.715 + sn*0.715,
    0.072 - cs*0.072 + sn*0.928, 0.072 - cs*0.072 - sn*0.283, 0.072 + cs*0.928 + sn*0.072);
  return m * c;
}
float3 satur(float3 c, float s) {
  float3x3 m = float3x3(
    0.213 + 0.787*s, 0.213 - 0.213*s, 0.213 - 0.213*s,
    0.715 - 0.715*s, 0.715 + 0.285*s, 0.715 - 0.715*s,
    0.072 - 0.072*s, 0.072 - 0.072*s, 0.072 + 0.928*s);
  return m * c;
}
half4 main(float2 p) {
  half4 src = content.eval(p);
  if (src.a <= 0.0) return src;
  float3 c = clamp(float3(src.rgb) / float(src.a), 0.0, 1.0);
  if (lutOn > 0.5) {
    c = float3(lut.eval(float2(c.r * 255.0 + 0.5, 0.5)).r, lut.eval(float2(c.g * 255.0 + 0.5, 0.5)).g, lut.eval(float2(c.b * 255.0 + 0.5, 0.5)).b);
  }
  if (abs(sat - 1.0) > 0.002) c = clamp(satur(c, sat), 0.0, 1.0);
  for (int i = 0; i < 8; i++) {
    if (float(i) >= bands) break;
    float a1 = clamp(dot(bA[i].xyz, c), 0.0, 1.0);
    float a2 = clamp(dot(bB[i].xyz, c), 0.0, 1.0);
    float m = a1 * a2;
    float3 adj = c;
    if (abs(bAdj[i].x) > 0.001) adj = clamp(hueRot(adj, bAdj[i].x), 0.0, 1.0);
    if (abs(bAdj[i].y - 1.0) > 0.001) adj = clamp(satur(adj, bAdj[i].y), 0.0, 1.0);
    adj = clamp(adj * bAdj[i].z + bAdj[i].w, 0.0, 1.0);
    c = mix(c, adj, m);
  }
  return half4(half3(c) * src.a, src.a);
}
"""

        /** Keyframe channels that animate the look. */
        private val LOOK_PROPS: Set<String> = Looks.ADJUSTMENTS.toSet() + setOf("cv_amt")

        /**
         * Samples [g]'s pose, look and mask at time [local]. A resting pose and an empty look
         * count as absent; null when nothing applies.
         */
        fun at(g: GraphicsInstance, local: Long): At? {
            if (g.anim == null && g.mask == null && g.look == null) return null
            // A resting pose counts as no pose, so a static element avoids the transform and layer
            // work.
            val pose = g.anim?.let { Anims.poseAt(it, local.toDouble(), g.durationMs.toDouble()) }?.takeUnless { it.isRest }
            val look = g.look?.let { look ->
                val kk = g.kf?.filterKeys { it in LOOK_PROPS || it.startsWith("hsl_") || it.startsWith("wh_") }
                val keys = if (kk.isNullOrEmpty()) null else kk.mapValues { (_, v) ->
                    v.map { Keyframe(it.t, it.v, it.e) }
                }
                if (keys != null) ClipEffect.lookAt(look, keys, local) else look
            }?.takeUnless { it.isEmpty }
            val mask = g.mask?.let { mask ->
                val kk = g.kf?.filterKeys { it in LookKeys.MASK_PROPS }
                val keys = if (kk.isNullOrEmpty()) null else kk.mapValues { (_, v) ->
                    v.map { Keyframe(it.t, it.v, it.e) }
                }
                if (keys != null) LookKeys.maskAt(mask, keys, local) else mask
            }
            // Null when every effect is absent or neutral, so callers can skip draw.
            return if (pose != null || mask != null || look != null) At(pose, mask, look) else null
        }

        /**
         * Mask opacity at normalized point ([u], [v]) of a box with the given [aspect]:
         * a signed distance to the shape, smoothstepped over the feather width.
         */
        fun maskAlpha(m: MaskSettings, u: Double, v: Double, aspect: Double): Double {
            val kind = when (m.shape) {
                "circle" -> 3
                "linear" -> 1
                "mirror" -> 2
                "rect" -> 4
                "star" -> 6
                "heart" -> 5
                else -> 0
            }
            // Unknown shapes leave the element fully visible, before invert is applied.
            if (kind == 0) return 1.0
            // x is scaled by the aspect so distances are isotropic in the box's real proportions.
            val cx = m.x / 100.0 * aspect
            val cy = m.y / 100.0
            val ang = -m.rot * PI / 180.0
            val dx = u * aspect - cx
            val dy = v - cy
            // point in the mask's rotated frame
            val rx = cos(ang) * dx - sin(ang) * dy
            val ry = sin(ang) * dx + cos(ang) * dy
            val hw = m.w / 100.0 * aspect * 0.5
            val hh = m.h / 100.0 * 0.5
            // Feather 50 at aspect ≥ 1 gives 0.06. Zero feather still keeps a 0.0015 edge so t
            // never divides by zero.
            val feather = max(0.0015, m.feather / 100.0 * 0.12 * min(aspect, 1.0))
            val r = min(hw, hh)
            val dist = when (kind) {
                1 -> -ry
                2 -> abs(ry) - hh
                // Ellipse distance is approximated by scaling the normalised radius by the smaller
                // half-size.
                3 -> (hypot(rx / max(hw, 0.0001), ry / max(hh, 0.0001)) - 1.0) * r
                4 -> {
                    // rounded rectangle
                    val corner = m.round / 100.0 * r
                    val qx = abs(rx) - hw + corner
                    val qy = abs(ry) - hh + corner
                    hypot(max(qx, 0.0), max(qy, 0.0)) + min(max(qx, qy), 0.0) - corner
                }
                5 -> {
                    // heart curve (x² + y² - k)³ - x²y³
                    val hx = rx / max(hw, 0.0001)
                    val hy = -ry / max(hh, 0.0001) + 0.25
                    val x2 = hx * hx
                    val q = hy * hy + x2 - 0.55
                    // Negative inside the heart curve. The 1.6 factor and the scale by r bring it
                    // into the same units as the feather.
                    1.6 * ((q * q * q - x2 * hy * hy * hy) * r)
                }
                else -> {
                    // five-pointed star: radius modulated by the angle within each point's sector
                    val nx = rx / max(hw, 0.0001)
                    val ny = ry / max(hh, 0.0001)
                    // The angle is wrapped into a ±π/5 sector around the nearest point and
                    // stretched ×2.5 to ±π/2. The radius is 1.0 at a tip and 0.45 midway between
                    // tips.
                    val sector = (((atan2(nx, -ny) + 0.6283185307179586) % 1.2566370614359172 +
                        1.2566370614359172) % 1.2566370614359172 - 0.6283185307179586) * 2.5
                    val radius = abs(cos(sector)).pow(6.0) * 0.55 + 0.45
                    (hypot(nx, ny) - radius) * r
                }
            }
            // Smoothstep across ±feather: dist = -feather gives alpha 1, dist = 0 gives 0.5 and
            // dist = +feather gives 0. Negative distances are inside the shape.
            val t = ((dist + feather) / (feather * 2.0)).coerceIn(0.0, 1.0)
            val alpha = 1.0 - t * t * (3.0 - 2.0 * t)
            return if (m.invert) 1.0 - alpha else alpha
        }

        /** Closed-form least-squares line (slope to intercept) through a tone table sampled on [0,1]. */
        fun toneFit(t: FloatArray): Pair<Float, Float> {
            var sx = 0.0; var sy = 0.0; var sxx = 0.0; var sxy = 0.0
            val n = t.size
            for (i in 0 until n) {
                val x = i.toDouble() / (n - 1); val y = t[i].toDouble()
                sx += x; sy += y; sxx += x * x; sxy += x * y
            }
            // If the x spread is degenerate the slope falls back to 1. The table [0, 0.5, 1] fits
            // a = 1, b = 0.
            val d = sxx * n - sx * sx
            val a = if (abs(d) < 1e-9) 1.0 else (sxy * n - sx * sy) / d
            return a.toFloat() to ((sy - sx * a) / n).toFloat()
        }
    }
}
