package com.rentaro.render.graphics.paint

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.BlendMode
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Picture
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.RenderEffect
import android.graphics.Shader
import android.os.Build

import com.rentaro.render.graphics.css.Css
import com.rentaro.render.graphics.layout.Box

/**
 * Paints the laid-out box tree onto a [Canvas].
 */
class Painter(
    private val images: Images,
    private val fonts: Fonts,
    private val base: String?,
    svgPictures: MutableMap<String, Picture>? = null,
    private var deviceScale: Float = 1f,
) {
    // Called with each url() mask bitmap, its tile rect and whether the mask is no-repeat.
    private var onPictureMask: ((b: Box, bitmap: Bitmap, rect: RectF, noRepeat: Boolean) -> Unit)? = null
    private val svg = SvgPainter(images, fonts, base, svgPictures, deviceScale)
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)

    /** Chains the CSS `filter` list into one [RenderEffect]; null below API 31 or when nothing applies. */
    private fun effectOf(filters: List<Css.Filter>, b: Box): RenderEffect? {
        var effect: RenderEffect? = null
        // Below API 31 RenderEffect does not exist, so filters are ignored and null is returned.
        if (Build.VERSION.SDK_INT >= 31 && filters.isNotEmpty()) {
            val fontSize = b.s.fontSize
            for (filter in filters) {
                effect = when (filter) {
                    is Css.Blur -> {
                        val r = filter.r.resolve(0f, fontSize)
                        // Radii of 0.5 or less are skipped, so they add no blur pass.
                        if (r <= 0.5f) continue
                        val radius = fxRadius(r)
                        // Passing the previous effect as input applies filters in list order, left
                        // to right.
                        if (effect == null) RenderEffect.createBlurEffect(radius, radius, Shader.TileMode.DECAL)
                        else RenderEffect.createBlurEffect(radius, radius, effect, Shader.TileMode.DECAL)
                    }
                    is Css.DropShadow -> {
                        val color = filter.color ?: b.s.color
                        // The blur length is halved before it becomes a radius, so 8px becomes 4
                        // before fxRadius.
                        val blur = filter.blur.resolve(0f, fontSize) / 2f
                        // Tint the source to the shadow colour, offset and blur it, then draw the source over it.
                        val tinted = if (effect == null) {
                            RenderEffect.createColorFilterEffect(PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN))
                        } else {
                            RenderEffect.createColorFilterEffect(PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN), effect)
                        }
                        var shadow = RenderEffect.createOffsetEffect(
                            filter.x.resolve(0f, fontSize), filter.y.resolve(0f, fontSize), tinted)
                        if (blur > 0f) {
                            val radius = fxRadius(blur)
                            shadow = RenderEffect.createBlurEffect(radius, radius, shadow, Shader.TileMode.DECAL)
                        }
                        // With no earlier filter, a zero offset effect stands in for the
                        // unfiltered source. The source is then drawn over the shadow.
                        val source = effect ?: RenderEffect.createOffsetEffect(0f, 0f)
                        RenderEffect.createBlendModeEffect(shadow, source, BlendMode.SRC_OVER)
                    }
                    is Css.ColorFn -> {
                        val colorFilter = ColorMatrixColorFilter(colorMatrix(filter.name, filter.amount))
                        if (effect == null) RenderEffect.createColorFilterEffect(colorFilter)
                        else RenderEffect.createColorFilterEffect(colorFilter, effect)
                    }
                    is Css.UrlFilter -> {
                        val urlEffect = svg.htmlFilter(filter.id, RectF(b.x, b.y, b.x + b.w, b.y + b.h),
                            b.s.color, fontSize) ?: continue
                        // The chain runs the earlier filters first and this url filter last. A url
                        // that resolves to nothing is skipped.
                        if (effect != null) RenderEffect.createChainEffect(urlEffect, effect) else urlEffect
                    }
                }
            }
        }
        return effect
    }

    /** Colour matrix for a CSS colour filter function [name] with argument [a0]; identity when unknown. */
    fun colorMatrix(name: String, a0: Float): ColorMatrix {
        val matrix = ColorMatrix()
        when (name) {
            "saturate" -> matrix.setSaturation(a0)
            "opacity" -> matrix.setScale(1f, 1f, 1f, a0.coerceIn(0f, 1f))
            "invert" -> {
                val amount = a0.coerceIn(0f, 1f)
                // Invert maps each channel c to c*(1-2a)+255a, so a=1 gives 255-c and a=0.5
                // flattens every channel to 127.5; alpha is left unchanged.
                val scale = 1f - 2f * amount
                val offset = 255f * amount
                matrix.set(floatArrayOf(
                    scale, 0f, 0f, 0f, offset,
                    0f, scale, 0f, 0f, offset,
                    0f, 0f, scale, 0f, offset,
                    0f, 0f, 0f, 1f, 0f))
            }
            "grayscale" -> matrix.setSaturation(1f - a0.coerceIn(0f, 1f))
            "contrast" -> {
                // Contrast scales around the midpoint, which stays fixed: with a0=2 the offset is
                // -127.5, so 127.5*2-127.5=127.5. The amount is not clamped.
                val offset = (1f - a0) * 127.5f
                matrix.set(floatArrayOf(
                    a0, 0f, 0f, 0f, offset,
                    0f, a0, 0f, 0f, offset,
                    0f, 0f, a0, 0f, offset,
                    0f, 0f, 0f, 1f, 0f))
            }
            "sepia" -> {
                // At inv=1 (amount 0) the matrix is the identity, for example 0.607+0.393=1 and
                // 0.769-0.769=0. At inv=0 it is the full sepia matrix.
                val inv = 1f - a0.coerceIn(0f, 1f)
                matrix.set(floatArrayOf(
                    0.607f * inv + 0.393f, 0.769f - 0.769f * inv, 0.189f - 0.189f * inv, 0f, 0f,
                    0.349f - 0.349f * inv, 0.314f * inv + 0.686f, 0.168f - 0.168f * inv, 0f, 0f,
                    0.272f - 0.272f * inv, 0.534f - 0.534f * inv, inv * 0.869f + 0.131f, 0f, 0f,
                    0f, 0f, 0f, 1f, 0f))
            }
            "hue-rotate" -> {
                // At 0 degrees, cos=1 and sin=0, which reduces every row to the identity.
                val rad = Math.toRadians(a0.toDouble())
                val cos = Math.cos(rad).toFloat()
                val sin = Math.sin(rad).toFloat()
                val g = 0.715f - 0.715f * cos
                val gs = 0.715f * sin
                val bl = 0.072f - 0.072f * cos
                val r = 0.213f - 0.213f * cos
                matrix.set(floatArrayOf(
                    0.787f * cos + 0.213f - 0.213f * sin, g - gs, bl + 0.928f * sin, 0f, 0f,
                    r + 0.143f * sin, 0.285f * cos + 0.715f + 0.14f * sin, bl - 0.283f * sin, 0f, 0f,
                    r - 0.787f * sin, g + gs, cos * 0.928f + 0.072f + sin * 0.072f, 0f, 0f,
                    0f, 0f, 0f, 1f, 0f))
            }
            "brightness" -> matrix.setScale(a0, a0, a0, 1f)
        }
        return matrix
    }

    /** Maps a CSS `mix-blend-mode` keyword to a [BlendMode]; null for `normal`, unknown values or below API 29. */
    private fun blendOf(v: String?): BlendMode? {
        // Returns null below API 29 because BlendMode is unavailable there; callers then keep
        // normal blending.
        if (v == null || v == "normal" || Build.VERSION.SDK_INT < 29) return null
        return when (v) {
            "luminosity" -> BlendMode.LUMINOSITY
            "hard-light" -> BlendMode.HARD_LIGHT
            "darken" -> BlendMode.DARKEN
            "soft-light" -> BlendMode.SOFT_LIGHT
            "plus-lighter" -> BlendMode.PLUS
            "overlay" -> BlendMode.OVERLAY
            "screen" -> BlendMode.SCREEN
            "saturation" -> BlendMode.SATURATION
            "color-dodge" -> BlendMode.COLOR_DODGE
            "hue" -> BlendMode.HUE
            "color" -> BlendMode.COLOR
            "lighten" -> BlendMode.LIGHTEN
            "multiply" -> BlendMode.MULTIPLY
            "color-burn" -> BlendMode.COLOR_BURN
            "exclusion" -> BlendMode.EXCLUSION
            "difference" -> BlendMode.DIFFERENCE
            else -> null
        }
    }

    /** Applies `mask-image`: keeps only the parts of the box covered by the mask's alpha (DST_IN). */
    private fun paintMask(c: Canvas, b: Box) {
        val s = b.s
        val mask = s.mask ?: return
        val layers = Css.background(mask)
        val area = RectF(b.x, b.y, b.x + b.w, b.y + b.h)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
        // The first layer that carries an image is the mask.
        val image = layers.firstOrNull { it.image != null }?.image ?: return
        val maskSize = s.maskSize
        if (image is Css.Url) {
            val bitmap: Bitmap
            val intrinsicW: Float
            val intrinsicH: Float
            val svgText = images.svgOf(image.url)
            if (svgText != null) {
                val tile = svg.tileOf(image.url, svgText, deviceScale) ?: return
                bitmap = tile.first
                intrinsicW = tile.second
                intrinsicH = tile.third
            } else {
                bitmap = images.get(image.url) ?: return
                intrinsicW = bitmap.width.toFloat()
                intrinsicH = bitmap.height.toFloat()
            }
            // Without a mask size, the tile takes its intrinsic size at the area's top-left
            // corner.
            val tile = tileRect(maskSize, area, b, intrinsicW, intrinsicH)
                ?: RectF(area.left, area.top, area.left + intrinsicW, area.top + intrinsicH)
            val (posX, posY) = Css.position(s.maskPosition?.let { Css.tokens(it) } ?: listOf("0%", "0%"))
            // A zero percentage resolves as a plain offset against the area. Any other percentage
            // aligns the tile, so 50% of an area 200 wide with a 100 wide tile gives 50.
            val offX = if (posX.pct == 0f) {
                posX.resolve(area.width(), s.fontSize)
            } else {
                (area.width() - tile.width()) * posX.pct / 100f + posX.px
            }
            val offY = if (posY.pct == 0f) {
                posY.resolve(area.height(), s.fontSize)
            } else {
                (area.height() - tile.height()) * posY.pct / 100f + posY.px
            }
            tile.offset(offX, offY)
            val noRepeat = (s.maskRepeat ?: "repeat").startsWith("no-repeat")
            onPictureMask?.invoke(b, bitmap, tile, noRepeat)
            // DECAL is transparent outside the bitmap, so DST_IN erases everything past a
            // no-repeat tile.
            val mode = if (noRepeat) Shader.TileMode.DECAL else Shader.TileMode.REPEAT
            val shader = BitmapShader(bitmap, mode, mode)
            val matrix = Matrix()
            // The bitmap is scaled to the tile, not drawn at pixel size. An SVG tile rasterised at
            // deviceScale is therefore drawn back at its intrinsic size.
            matrix.setScale(tile.width() / bitmap.width, tile.height() / bitmap.height)
            matrix.postTranslate(tile.left, tile.top)
            shader.setLocalMatrix(matrix)
            paint.isFilterBitmap = true
            paint.shader = shader
            c.drawRect(area, paint)
            return
        }
        val tile = tileRect(maskSize, area, b) ?: area
        val shader = Shaders.shader(image, tile, s.fontSize) ?: return
        // With no mask-size, the default is no-repeat; with one, it is repeat.
        val repeat = s.maskRepeat ?: if (maskSize == null) "no-repeat" else "repeat"
        if (!repeat.startsWith("no-repeat") && maskSize != null) {
            paint.shader = tileShader(image, s.fontSize, shader, tile) ?: shader
            c.drawRect(area, paint)
            return
        }
        paint.shader = shader
        c.drawRect(area, paint)
        if (!tile.contains(area)) {
            // Outside a single non-repeating tile the mask is empty: clear it.
            val clear = Paint()
            clear.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
            c.save()
            // Clipping out the tile limits CLEAR to the area the single tile leaves uncovered.
            c.clipOutRect(tile)
            c.drawRect(area, clear)
            c.restore()
        }
    }

    /**
     * Paints the background colour and image layers, clipped to [outer] (rounded by [rr] when given).
     * Image layers are painted last-to-first over the padding box.
     */
    private fun paintBackground(c: Canvas, b: Box, outer: RectF, rr: FloatArray?, alphaMul: Float) {
        val s = b.s
        val hasImage = s.bg.any { it.image != null }
        // With no colour and no image layer, nothing is drawn and the canvas is not clipped.
        if (s.bgColor == null && !hasImage) return
        // Restoring to this count undoes the clip even if layer painting leaves saves behind.
        val save = c.save()
        if (rr != null) {
            c.clipPath(rrectPath(outer, rr))
        } else {
            c.clipRect(outer)
        }
        s.bgColor?.let { color ->
            if (Css.alphaOf(color) > 0) {
                // fill is shared across calls, so reset clears any leftover shader or xfermode.
                fill.reset()
                fill.isAntiAlias = true
                fill.color = color
                // Setting color also sets alpha, so alpha is overwritten afterwards. For example,
                // 200 with alphaMul 0.5 gives 100.
                fill.alpha = (Css.alphaOf(color) * alphaMul).toInt()
                c.drawRect(outer, fill)
            }
        }
        val sizes = s.bgSize?.let { Css.splitTop(it) }
        val positions = s.bgPosition?.let { Css.splitTop(it) }
        val repeats = s.bgRepeat?.let { Css.splitTop(it) }
        // withIndex runs before filtering, so i stays the layer's declared index for the size,
        // position and repeat lists. Reversing paints the first declared layer last, so it ends up
        // on top.
        val layers = s.bg.withIndex().filter { it.value.image != null }.reversed()
        val paddingBox = RectF(b.paddingBoxX(), b.paddingBoxY(),
            b.paddingBoxX() + b.paddingBoxW(), b.paddingBoxY() + b.paddingBoxH())
        for ((i, layer) in layers) {
            // The index wraps around the list, so with 3 layers and 2 sizes, layer 2 uses
            // sizes[0].
            val size = layer.size ?: sizes?.get(i % sizes.size)
            val position = layer.position ?: positions?.get(i % positions.size)
            val repeat = layer.repeat ?: repeats?.get(i % repeats.size) ?: "repeat"
            paintImageLayer(c, b, layer.image!!, paddingBox, outer, size, position, repeat, alphaMul)
        }
        c.restoreToCount(save)
    }
}
