/*
 * Draws one clip frame into the output in a single full-screen quad pass with one OpenGL ES
 * program, which carries the animation effects, the look's filters, the mask, a framed box and the
 * AI stages, then puts the result over a canvas or leaves it with straight alpha. Each program is
 * compiled lazily per AI flag mask and kept in `programs`, and `locs` holds the uniform location
 * cache for each one. A [draw] first selects and uses the program for its mask, then sets the
 * samplers, lets Media3 upload the attributes and sampler uniforms, sets every other uniform with
 * raw GLES calls, and issues the draw. One LUT texture serves every program and is uploaded again
 * only when a different array arrives. [release] frees the programs, the LUT texture and the AI
 * resources.
 */
package com.rentaro.render.edit

import android.graphics.Color
import android.opengl.GLES20.*
import androidx.media3.common.VideoFrameProcessingException
import androidx.media3.common.util.GlProgram
import androidx.media3.common.util.GlUtil
import com.rentaro.core.model.LookSettings
import com.rentaro.render.ai.AiCompose
import com.rentaro.render.ai.AiGrade
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import kotlin.math.min

/**
 * One OpenGL program for a clip's whole picture work in one pass: the animation frame, the look's filters,
 * the mask, the picture in picture's frame, the AI stages and the canvas under the picture.
 *
 * Every filter's code lives in the fragment shader under a #define, and one program is compiled (and its
 * uniform locations cached) per combination of enabled filters and AI stages.
 */
class GradeProgram(val features: Features = Features.ALL) {
    // one program per combination of AI stage flags (the filters' #defines are this instance's)
    private val programs = HashMap<Int, GlProgram>()
    /**
     * Entries here are created in programFor together with the program for the same mask, so
     * `locs.getValue(flags)` right after `programFor(flags)` always finds a map.
     */
    private val locs = HashMap<Int, HashMap<String, Int>>() // uniform locations, by program

    /** The program of the current [draw]. */
    private var program: GlProgram = programFor(0)

    /**
     * getOrPut compiles a mask's program only on its first request. The fragment source is built
     * as extensions, precision, this instance's feature #defines, the mask's AI #defines and then
     * FRAGMENT, so every #ifdef in FRAGMENT sees them. GLSL ES requires #extension directives to
     * come before any other code, which is why the extensions come first.
     */
    private fun programFor(mask: Int): GlProgram = programs.getOrPut(mask) {
        // The empty location map is created inside the getOrPut block, so it comes into being
        // exactly when its program does.
        locs[mask] = HashMap()
        // The quad's corner positions are buffered once at compile time. Media3's normalized
        // bounds are the four corners of the -1..1 square, and [draw] re-uploads them through
        // bindAttributesAndUniforms.
        GlProgram(VERTEX, AiCompose.extensions(mask) + "precision highp float;\n" + features.defines() + AiCompose.defines(mask) + FRAGMENT)
            .apply { setBufferAttribute("aFramePosition", GlUtil.getNormalizedCoordinateBounds(), GlUtil.HOMOGENEOUS_COORDINATE_VECTOR_SIZE) }
    }

    // the current program's uniform locations, each looked up once
    private var loc = locs.getValue(0)
    /**
     * A uniform that a compiled variant lacks gets location -1, and GL ignores glUniform calls at
     * -1. That lets [draw] set every uniform whatever the #defines are. The -1 is cached as well,
     * so a missing name is only looked up once per program. `loc` must always belong to `program`,
     * because locations from one program mean nothing in another.
     */
    private fun u(name: String): Int = loc.getOrPut(name) { program.getUniformLocation(name) }

    /**
     * Compared by identity (===), not by contents: a new array with the same bytes is uploaded
     * again, and an array changed in place after its upload is not.
     */
    private var lutKey: ByteArray? = null
    /**
     * -1 means no texture has been generated yet; [release] puts it back to -1.
     */
    private var lutTex = -1

    /** The AI stages' samplers and uniforms. */
    val ai = AiGrade()

    /** The canvas under the picture: its mode, colour and blur. */
    class Canvas(
        val mode: Int, val r: Float = 0f, val g: Float = 0f, val b: Float = 0f,
        val blur: Float = 40f,
    )

    /** Which filters this program carries (#defines). */
    data class Features(
        val lut: Boolean = false, val sat: Boolean = false, val bands: Boolean = false,
        val sharpen: Boolean = false,
        val clarity: Boolean = false, val vignette: Boolean = false, val grain: Boolean = false,
        val anim: Boolean = false, val mask: Boolean = false, val canvasBlur: Boolean = false,
        val ai: Boolean = false, val alpha: Boolean = false, val frame: Boolean = false,
        /** Rounds the output to 8 bits a channel. */
        val q8: Boolean = false,
    ) {
        // Each flag is ORed, so the sum carries every filter that either side carries; for example
        // `Features(lut = true) + Features(mask = true)` has both.
        operator fun plus(o: Features) = Features(
            lut || o.lut, sat || o.sat, bands || o.bands, sharpen || o.sharpen,
            clarity || o.clarity, vignette || o.vignette, grain || o.grain, anim || o.anim, mask || o.mask,
            canvasBlur || o.canvasBlur, ai || o.ai, alpha || o.alpha, frame || o.frame, q8 || o.q8,
        )

        // Only the presence of a name matters, because the shader tests them with #ifdef; a false
        // flag simply leaves its code out of the compiled program.
        fun defines(): String = buildString {
            if (lut) append("#define F_LUT 1\n")
            if (sat) append("#define F_SAT 1\n")
            if (bands) append("#define F_BANDS 1\n")
            if (sharpen) append("#define F_SHARPEN 1\n")
            if (clarity) append("#define F_CLARITY 1\n")
            if (vignette) append("#define F_VIG 1\n")
            if (grain) append("#define F_GRAIN 1\n")
            if (anim) append("#define F_ANIM 1\n")
            if (mask) append("#define F_MASK 1\n")
            if (canvasBlur) append("#define F_CANVASBLUR 1\n")
            if (ai) append("#define F_AI 1\n")
            // an AI output, or a picture that asks for it, keeps the source's own alpha
            if (alpha || ai) append("#define F_ALPHA 1\n")
            // F_FRAME adds the box fit, the crop's rounded clip, the border, and the card and
            // shadow drawn under a transparent output.
            if (frame) append("#define F_FRAME 1\n")
            // F_Q8 rounds each output channel to the nearest 1/255 after the final colour is
            // chosen. For example, 0.5 becomes floor(128)/255.
            if (q8) append("#define F_Q8 1\n")
        }

        companion object {
            /**
             * ALL turns on every flag except frame and q8, so the default instance compiles no
             * F_FRAME or F_Q8 code.
             */
            val ALL = Features(lut = true, sat = true, bands = true, sharpen = true, clarity = true, vignette = true, grain = true, anim = true, mask = true, canvasBlur = true, ai = true, alpha = true)

            /** The set a clip really needs, off its look (and whether it is the keyed one). */
            fun of(look: LookSettings?, keyed: Boolean): Features {
                // A keyed clip gets all seven look filters whatever its look's values are; anim,
                // mask, canvasBlur, ai, alpha, frame and q8 stay off.
                if (keyed) return Features(lut = true, sat = true, bands = true, sharpen = true, clarity = true, vignette = true, grain = true)
                // With no look every flag is false, and defines() yields an empty string.
                if (look == null) return Features()
                val g = GradeParams(look)
                // The saturation threshold of 0.002 is the same one the shader uses (abs(uSat -
                // 1.0) > 0.002). For example, sat 1.001 neither compiles F_SAT nor would be
                // applied by it.
                return Features(
                    lut = g.lut != null,
                    sat = abs(g.sat - 1f) > 0.002f,
                    bands = g.bands > 0,
                    sharpen = g.sharpen > 0f,
                    clarity = g.clarity > 0f,
                    vignette = g.vignette > 0f,
                    grain = g.grain > 0f,
                )
            }
        }
    }

    /**
     * Sets F_FRAME's uniforms in the box's pixels, with y pointing down. With no pip, the crop is
     * zero, the radius and border are 0, and the shadow and card are off, so only the fit changes
     * the picture.
     */
    private fun frameUniforms(f: ClipFrame) {
        val pip = f.pip
        // the box in px, and a thousandth of its width for the border and the shadow
        val frameW = f.picW.toFloat().coerceAtLeast(1f)
        // Both sides are kept at 1 px or more, so the box size and the scale derived from it are
        // never zero or negative.
        val frameH = f.picH.toFloat().coerceAtLeast(1f)
        // Border and shadow sizes are given against the design width and scale with the box: a box
        // twice as wide gets a border twice as many px wide.
        val pictureMil = frameW / PipFrame.DESIGN_W
        // The shader maps box uv to picture uv as 0.5 + (suv - 0.5) * uFit.xy. For example, uFit.x
        // = 2 sends box x 0.25..0.75 to picture 0..1. When z > 0.5, points that fall outside the
        // picture get zero picture alpha.
        glUniform3f(u("uFit"), f.fit[0], f.fit[1], f.fit[2])
        glUniform2f(u("uFrameSize"), frameW, frameH)
        // The order is left, top, right, bottom, as shares of the box cut away; all zeros keep the
        // whole box.
        val crop = pip?.crop ?: floatArrayOf(0f, 0f, 0f, 0f)
        glUniform4f(u("uCropI"), crop[0], crop[1], crop[2], crop[3])
        // The corner radius is a percentage of the shorter side of what the crop leaves. For
        // example, a 400x300 box with 0.1 cut from left and right leaves 320x300, and radius 20
        // gives 0.2 * 300 = 60 px. The shader further limits it to half of each side.
        val radiusPx = min(frameW * (1f - crop[0] - crop[2]), frameH * (1f - crop[1] - crop[3])) * (pip?.radius ?: 0f) / 100f
        // The booleans travel as 1 or 0 floats, because the shader compares them with > 0.5.
        glUniform4f(u("uFrame"), radiusPx, (pip?.border ?: 0f) * pictureMil, if (pip?.shadow == true) 1f else 0f, if (pip?.card == true) 1f else 0f)
        val c = pip?.borderColor ?: Color.WHITE
        // Takes the red, green and blue bytes of the ARGB int and drops alpha; Color.WHITE gives
        // (1, 1, 1).
        glUniform3f(u("uBorderC"), (c shr 16 and 0xff) / 255f, (c shr 8 and 0xff) / 255f, (c and 0xff) / 255f)
        // The shadow's downward offset and its gaussian sigma scale like the border, while the
        // card's corner radius is a share of the box's width.
        glUniform3f(u("uShade"), PipFrame.SHADOW_DY * pictureMil, PipFrame.SHADOW_SIGMA * pictureMil, frameW * PipFrame.CARD_RADIUS)
    }

    /**
     * Draws [f] from the input texture into an [outW]x[outH] output with [grade]'s look, the clip's mask and
     * [canvas] under it. [fillInv] maps the output's px to the blurred fill's (null: the picture's own
     * inverse). [lookOnly] writes only the graded picture, opaque. [aiFrame] and [fx] add the AI stages.
     */
    fun draw(
        inputTexId: Int, outW: Int, outH: Int, inW: Int, inH: Int, f: ClipFrame,
        grade: GradeParams, canvas: Canvas, timeMs: Double, fillInv: FloatArray?, lookOnly: Boolean = false,
        aiFrame: AiGrade.Frame? = null, fx: AiCompose? = null,
    ) {
        // GL errors from Media3's helpers are rethrown as VideoFrameProcessingException, the type
        // Media3's frame processing reports.
        try {
        // only the stages this clip carries get compiled in
        val b0 = f.box
        // The flag union picks the program. Two draws with the same mask share one compiled
        // program and its location cache.
        var flags = (aiFrame?.mask ?: 0) or (fx?.flags ?: 0)
        // a box that doesn't cover the whole picture needs its own stage
        if (b0[0] > 0f || b0[1] > 0f || b0[2] < 1f || b0[3] < 1f) flags = flags or 0x20
        // the key map only with the key
        if (flags and 8 == 0) flags = flags and 0x10.inv()
        // A mask seen for the first time is compiled here, inside the draw call.
        this.program = programFor(flags)
        // program and loc are switched together, so u() looks names up in the program that is
        // about to run.
        this.loc = locs.getValue(flags)
        // The program must be in use before the raw glUniform calls below, because they apply to
        // the current program.
        program.use()
        // the samplers first; Media3 uploads them with the attributes
        program.setSamplerTexIdUniform("uTexSampler", inputTexId, 0)
        // The LUT sampler exists only when F_LUT is compiled in. Without a look LUT the identity
        // table is bound, so the sampler still has a complete texture, while uLutOn = 0 skips the
        // lookup.
        if (features.lut) {
            // The identity table stays one array object, so frames without a LUT never upload
            // again.
            bindLut(grade.lut ?: IDENTITY_LUT)
            // Unit 1 is the unit bindLut uploads on; the input stays on unit 0.
            program.setSamplerTexIdUniform("uLut", lutTex, 1)
        }
        // The AI and fx samplers are set before bindAttributesAndUniforms, along with the input
        // and the LUT.
        ai.bindSamplers(program, aiFrame, flags)
        fx?.bindSamplers(program, flags)
        program.bindAttributesAndUniforms()
        // The shader builds the output pixel from vTexCoord with y flipped, so px counts rows
        // downward from the top.
        glUniform2f(u("uOut"), outW.toFloat(), outH.toFloat())
        // This is one input texel in texture coordinates, with zero sizes raised to 1. Sharpen
        // reads 2.3 texels away, clarity reads a ring of 48 texels times 0.6 or 1.0, and denoise
        // reads at this step times its spread.
        glUniform2f(u("uInPx"), 1f / inW.coerceAtLeast(1), 1f / inH.coerceAtLeast(1))
        // A 3x3 matrix, column-major (transpose false), that takes an output pixel to the
        // picture's uv in homogeneous form. The shader divides by z and treats z < 0, or uv
        // outside 0..1, as outside the picture.
        glUniformMatrix3fv(u("uInv"), 1, false, f.inv, 0)
        // The crop is left, top, right, bottom shares of the source. st() maps picture uv into the
        // kept region with y flipped for the texture. For example, with crop (0.1, 0, 0.1, 0),
        // uv.x 0 reads 0.1 and uv.x 0.5 reads 0.1 + 0.5 * 0.8 = 0.5.
        glUniform4f(u("uCrop"), f.crop[0], f.crop[1], f.crop[2], f.crop[3])
        // Opacity multiplies the final alpha, along with the inside test, the reveal, the mask and
        // the picture's alpha.
        glUniform1f(u("uOpacity"), f.opacity)
        // The shader multiplies the colour by this only when it differs from 1 by more than 0.002.
        glUniform1f(u("uBright"), f.bright)
        // The hue rotation is in degrees and is applied only when its magnitude is over 0.5.
        glUniform1f(u("uHue"), f.hue)
        // When positive, red is read this far to the right in uv and blue the same distance to the
        // left.
        glUniform1f(u("uSplit"), f.split)
        // The cell size in uv; when positive, the sample point snaps to cell centres, so 0.1 gives
        // a 10x10 grid.
        glUniform1f(u("uPix"), f.pix)
        // the animation's blur, scaled by the output's height and the picture's width
        glUniform1f(u("uBlur"), f.blur * outH / 1000f / f.picW.coerceAtLeast(1.0).toFloat())
        // The reveal insets are turned from percentages into shares in the order top, right,
        // bottom, left. The shader keeps uv.y in [t, 1 - b] and uv.x in [l, 1 - r]; for example, t
        // = 25 hides everything above 0.25.
        glUniform4f(u("uReveal"), ((f.reveal?.t ?: 0.0) / 100.0).toFloat(), ((f.reveal?.r ?: 0.0) / 100.0).toFloat(), ((f.reveal?.b ?: 0.0) / 100.0).toFloat(), ((f.reveal?.l ?: 0.0) / 100.0).toFloat())
        // -1 turns the circle test off, since the shader checks >= 0. Otherwise the radius is this
        // share times the diagonal / √2: 100 reaches past the corners, which lie half a diagonal
        // out, and about 71 just touches them.
        glUniform1f(u("uRevealCircle"), f.reveal?.circle?.let { it / 100.0 }?.toFloat() ?: -1f)
        // The picture's size in px gives the aspect for the mask and the circle reveal.
        glUniform2f(u("uPic"), f.picW.toFloat(), f.picH.toFloat())
        // the picture frame's own shape and shading (F_FRAME only)
        if (features.frame) frameUniforms(f)
        // the mask's shape as the shader's code (0: none)
        val m = f.mask
        // The shader picks the shape by thresholds (< 1.5, < 2.5, and so on). A null or unknown
        // name gives 0, and maskAlpha then returns 1, leaving the picture unmasked.
        val shape = when (m?.shape) {
            "linear" -> 1f
            "mirror" -> 2f
            "circle" -> 3f
            "rect" -> 4f
            "heart" -> 5f
            "star" -> 6f
            else -> 0f
        }
        // With no mask, the centre defaults to 50 %, 50 %. Percentages become 0..1, and the
        // rotation stays in degrees; the shader rotates by its negative.
        glUniform4f(u("uMask"), shape, (m?.x ?: 50f) / 100f, (m?.y ?: 50f) / 100f, m?.rot ?: 0f)
        // Width and height default to 60 %. The shader scales the feather by 0.12 * min(aspect,
        // 1), with a floor of 0.0015. round is the rect's corner radius as a share of its smaller
        // half-size.
        glUniform4f(u("uMask2"), (m?.w ?: 60f) / 100f, (m?.h ?: 60f) / 100f, (m?.feather ?: 0f) / 100f, (m?.round ?: 0f) / 100f)
        // Inverting flips the mask alpha to 1 - a after feathering.
        glUniform1f(u("uMaskInvert"), if (m?.invert == true) 1f else 0f)
        // The shader reads the mode from w. Values of -1 or below leave straight-alpha output,
        // over the card and shadows when F_FRAME is compiled. Values of 1 or above draw a blurred
        // fill when F_CANVASBLUR is compiled. Otherwise the colour is mixed over rgb with alpha 1.
        glUniform4f(u("uCanvas"), canvas.r, canvas.g, canvas.b, canvas.mode.toFloat())
        // the Blur canvas's radius
        glUniform1f(u("uCanvasBlur"), canvas.blur)
        // Maps output px to the fill's uv, which is clamped to 0..1. The blur takes 16 taps on a
        // spiral of radius uCanvasBlur * 0.0009, so blur 40 reaches 0.036 of the texture.
        glUniformMatrix3fv(u("uFillInv"), 1, false, fillInv ?: f.inv, 0)
        // Look-only output returns opaque, graded colour before any alpha or canvas is applied.
        glUniform1f(u("uLookOnly"), if (lookOnly) 1f else 0f)
        // the look
        glUniform1f(u("uLutOn"), if (grade.lut != null) 1f else 0f)
        // The saturation matrix mixes each channel with the weighted luma, so 0 gives grey and 1
        // leaves the colour as it is.
        glUniform1f(u("uSat"), grade.sat)
        // The distance from the centre is scaled so the corner is 1. Darkening starts at 0.45 and
        // reaches the full uVig at 1, so with uVig 1 the corners go black and the centre is
        // untouched.
        glUniform1f(u("uVig"), grade.vignette)
        // Grain is hash noise per 1.5 px cell, overlay-blended and mixed in by uGrain.
        glUniform1f(u("uGrain"), grade.grain)
        // Unsharp masking computes c * (1 + s) - blur * s. For example, s 0.5, c 0.6 and blur 0.5
        // give 0.9 - 0.25 = 0.65.
        glUniform1f(u("uSharpen"), grade.sharpen)
        // Clarity uses the same form as sharpen but with a 12-tap ring, so it lifts larger-scale
        // contrast.
        glUniform1f(u("uClarity"), grade.clarity)
        // The time is a whole step, so timeMs 120 and 149 both give 2, while 150 gives 3. The
        // shader adds step * 17 to the cell before hashing.
        glUniform1f(u("uTime"), (timeMs / 50).toInt().toFloat()) // the grain changes every 50 ms
        // The shader's loop stops at uBands and never goes past 8, so bands beyond eight are
        // ignored.
        glUniform1f(u("uBands"), grade.bands.toFloat())
        // Eight vec4s are read from each array, so each must hold at least 32 floats. A band's
        // weight is clamp(dot(A.xyz, c)) * clamp(dot(B.xyz, c)), and only xyz of A and B is used.
        glUniform4fv(u("uBA"), 8, grade.bandA, 0)
        glUniform4fv(u("uBB"), 8, grade.bandB, 0)
        // Per band, x is the hue in degrees, y the saturation, z the gain and w the offset. The
        // adjusted colour is mixed in by the band's weight.
        glUniform4fv(u("uBAdj"), 8, grade.bandAdj, 0)
        // the AI stages' uniforms; the denoise spread grows with its amount, scaled like uBlur and by the input's width
        ai.bindUniforms(::u, aiFrame, flags, b0,
            (0.6f + 1.4f * (aiFrame?.denoise ?: 0f)) * outH / 1000f * inW / f.picW.coerceAtLeast(1.0).toFloat())
        // the fx stages' uniforms, with the crop's share of the source
        fx?.bindUniforms(::u, flags, floatArrayOf(1f - f.crop[0] - f.crop[2], 1f - f.crop[1] - f.crop[3]))
        // Two triangles cover the viewport. Media3's homogeneous vector size is 4, which matches
        // the four corners.
        glDrawArrays(GL_TRIANGLE_STRIP, 0, GlUtil.HOMOGENEOUS_COORDINATE_VECTOR_SIZE) // the quad's four corners
        // The sampler and LUT binding switch texture units, so unit 0 is made active again for the
        // GL code that follows.
        glActiveTexture(GL_TEXTURE0) // back to unit 0
        } catch (e: GlUtil.GlException) {
            throw VideoFrameProcessingException(e)
        }
    }

    // the LUT's texture, uploaded again only for another LUT array
    private fun bindLut(lut: ByteArray) {
        // One texture is generated lazily and reused for every LUT, frame and program until
        // [release].
        if (lutTex == -1) {
            val t = IntArray(1)
            glGenTextures(1, t, 0)
            lutTex = t[0]
        }
        // one upload per LUT (identity while the look has none)
        if (lutKey === lut) return
        // The key is set before the upload, so the next draw with the same array returns early.
        lutKey = lut
        // This binding is only for the upload; the draw binds the texture itself through
        // setSamplerTexIdUniform on unit 1.
        glActiveTexture(GL_TEXTURE1)
        glBindTexture(GL_TEXTURE_2D, lutTex)
        // The shader reads at (v * 255 + 0.5) / 256, which is each 8-bit value's own texel centre.
        // Linear filtering therefore blends neighbouring entries only for values that fall between
        // them.
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR)
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR)
        // Clamping keeps the first and last texels from blending with the opposite end.
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE)
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE)
        // GL uploads from a direct buffer; its position is reset to 0 so that the upload reads
        // from the first byte.
        val tex = ByteBuffer.allocateDirect(lut.size).order(ByteOrder.nativeOrder()).put(lut)
        (tex as Buffer).position(0)
        // The table must hold 256 * 4 bytes. The shader takes the red output from the red
        // channel's texel, the green from green and the blue from blue, so texel i holds what each
        // channel value i becomes.
        glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA, 256, 1, 0, GL_RGBA, GL_UNSIGNED_BYTE, tex)
        // Put back to unit 0, as draw expects.
        glActiveTexture(GL_TEXTURE0)
    }

    /** Deletes the programs and the textures. */
    fun release() {
        // Each program's deletion is tried on its own, so a GL error on one does not stop the rest
        // from being deleted.
        for (p in programs.values) try {
            p.delete()
        } catch (_: GlUtil.GlException) {
        }
        // With both maps cleared, the next programFor for any mask compiles again and makes a
        // fresh location map.
        programs.clear()
        locs.clear()
        ai.release()
        // Resetting to -1 and clearing the key makes the next bindLut generate a new texture and
        // upload to it.
        if (lutTex != -1) glDeleteTextures(1, intArrayOf(lutTex), 0)
        lutTex = -1
        lutKey = null
    }

    /**
     * The vertex shader passes the quad through, mapping -1..1 to a vTexCoord of 0..1. The
     * fragment shader's main sends output px through uInv to picture uv. It then moves the sample
     * point for pixelation, the frame fit, body shape and warp, reads the source, and runs the
     * retouch stages, split and blur, denoise, sharpen, clarity, light, clear, the AI tables and
     * the grade, then flicker, key, brightness and hue, vignette and grain. Alpha is the product
     * of the inside test, reveal, opacity, mask, picture alpha or frame clip, key, cut and box.
     */
    companion object {
        /** The full-screen quad. */
        const val VERTEX = """
attribute vec4 aFramePosition;
varying highp vec2 vTexCoord;
void main() {
  gl_Position = aFramePosition;
  vTexCoord = aFramePosition.xy * 0.5 + 0.5;
}
"""

        /** The identity table (256 texels, r = g = b = their index, alpha 255). */
        private val IDENTITY_LUT = ByteArray(256 * 4) { i -> if (i % 4 == 3) 255.toByte() else (i / 4).toByte() }

        /** The fragment shader, every filter and AI stage under its #define. */
        const val FRAGMENT = """
uniform sampler2D uTexSampler;
uniform sampler2D uLut;
uniform vec2 uOut;
uniform vec2 uInPx;
uniform mat3 uInv;
uniform mat3 uFillInv;
uniform vec4 uCrop;
uniform float uOpacity;
#ifdef F_FRAME
// audit 1120b gap 2: a picture in picture's frame (PipFrame), in its box's px (y down)
uniform vec3 uFit;      // box uv -> picture uv scale (x, y), 1 = the whole picture (letterboxed)
uniform vec2 uFrameSize; // the box, px
uniform vec4 uCropI;    // left, top, right, bottom cut away (shares of the box)
uniform vec4 uFrame;    // corners px, border px, shadow on, card on
uniform vec3 uBorderC;
uniform vec3 uShade;    // shadow: down px, sigma px; the card's corners px
float rrect(vec2 p, vec2 hs, float r) { vec2 q = abs(p) - hs + r; return length(max(q, 0.0)) + min(max(q.x, q.y), 0.0) - r; }
vec2 erf2(vec2 x) { vec2 s = sign(x); vec2 a = abs(x); vec2 t = 1.0 + (0.278393 + (0.230389 + 0.078108 * (a * a)) * a) * a; t *= t; return s - s / (t * t); }
// a rectangle [lo, hi] blurred by a gaussian of [sg] px, at p
float gaussRect(vec2 p, vec2 lo, vec2 hi, float sg) { vec2 k = vec2(0.70710678 / max(sg, 0.001)); vec2 e = 0.5 * (erf2((p - lo) * k) - erf2((p - hi) * k)); return max(e.x, 0.0) * max(e.y, 0.0); }
// what lies under the picture: the dark card (with its shadow) and the picture's own shadow, premultiplied
vec4 frameUnder(vec2 buv) {
  vec2 bp = buv * uFrameSize;
  vec2 off = vec2(0.0, uShade.x);
  vec4 un = vec4(0.0);
  if (uFrame.w > 0.5) {
    un = vec4(0.0, 0.0, 0.0, 0.45 * gaussRect(bp - off, vec2(0.0), uFrameSize, uShade.y));
    float ca = 0.82 * clamp(0.5 - rrect(bp - uFrameSize * 0.5, uFrameSize * 0.5, uShade.z), 0.0, 1.0);
    un = vec4(vec3(12.0, 12.0, 15.0) / 255.0 * ca, ca) + un * (1.0 - ca);
  }
  if (uFrame.z > 0.5) {
    vec2 lo = uCropI.xy * uFrameSize; vec2 hi = (1.0 - uCropI.zw) * uFrameSize;
    // (the whole picture, no border: the shadow under the picture itself, not its empty sides)
    if (uFit.z > 0.5 && uFrame.y <= 0.0) { lo = max(lo, (0.5 - 0.5 / uFit.xy) * uFrameSize); hi = min(hi, (0.5 + 0.5 / uFit.xy) * uFrameSize); }
    float sa = 0.45 * gaussRect(bp - off, lo, hi, uShade.y);
    un = vec4(0.0, 0.0, 0.0, sa) + un * (1.0 - sa);
  }
  return un * uOpacity;
}
#endif
uniform float uBright;
uniform float uHue;
uniform float uSplit;
uniform float uPix;
uniform float uBlur;
uniform vec4 uReveal;
uniform float uRevealCircle;
uniform vec2 uPic;
uniform vec4 uMask;
uniform vec4 uMask2;
uniform float uMaskInvert;
uniform vec4 uCanvas;
uniform float uCanvasBlur;
uniform float uLookOnly;
uniform float uLutOn;
uniform float uSat;
uniform float uVig;
uniform float uGrain;
uniform float uSharpen;
uniform float uClarity;
uniform float uTime;
uniform float uBands;
uniform vec4 uBA[8];
uniform vec4 uBB[8];
uniform vec4 uBAdj[8];
varying highp vec2 vTexCoord;

vec3 hueRotate(vec3 c, float deg) {
  float a = radians(deg);
  float cs = cos(a); float sn = sin(a);
  mat3 m = mat3(
    0.213 + cs*0.787 - sn*0.213, 0.213 - cs*0.213 + sn*0.143, 0.213 - cs*0.213 - sn*0.787,
    0.715 - cs*0.715 - sn*0.715, 0.715 + cs*0.285 + sn*0.140, 0.715 - cs*0.715 + sn*0.715,
    0.072 - cs*0.072 + sn*0.928, 0.072 - cs*0.072 - sn*0.283, 0.072 + cs*0.928 + sn*0.072);
  return m * c;
}
vec3 saturate(vec3 c, float s) {
  mat3 m = mat3(
    0.213 + 0.787*s, 0.213 - 0.213*s, 0.213 - 0.213*s,
    0.715 - 0.715*s, 0.715 + 0.285*s, 0.715 - 0.715*s,
    0.072 - 0.072*s, 0.072 - 0.072*s, 0.072 + 0.928*s);
  return m * c;
}
float hash(vec2 p) { return fract(sin(dot(p, vec2(12.9898, 78.233))) * 43758.5453); }
vec2 st(vec2 uv) {
  return vec2(uCrop.x + uv.x * (1.0 - uCrop.x - uCrop.z), 1.0 - (uCrop.y + uv.y * (1.0 - uCrop.y - uCrop.w)));
}
vec3 tex(vec2 uv) { return texture2D(uTexSampler, st(uv)).rgb; }

#ifdef AI_STAGES
uniform sampler2D uAiLut;
uniform vec4 uAiFlags;
uniform vec4 uAiMats;
uniform mediump mat3 uAiWb;
uniform mediump mat3 uAiCSat;
uniform mediump mat3 uAiMatch;
uniform mediump vec3 uAiMatchOff;
mediump vec3 aiTable(mediump vec3 c, float row) {
  return vec3(texture2D(uAiLut, vec2((c.r * 255.0 + 0.5) / 256.0, row)).r,
              texture2D(uAiLut, vec2((c.g * 255.0 + 0.5) / 256.0, row)).g,
              texture2D(uAiLut, vec2((c.b * 255.0 + 0.5) / 256.0, row)).b);
}
// Adjust's automatic stages, in their order: Color correction (table, white balance, saturation), Color match, Auto adjust
mediump vec3 aiStages(mediump vec3 c) {
  if (uAiFlags.x > 0.5) c = aiTable(c, 0.25);
  if (uAiMats.x > 0.5) c = clamp(uAiWb * c, 0.0, 1.0);
  if (uAiMats.y > 0.5) c = clamp(uAiCSat * c, 0.0, 1.0);
  if (uAiMats.z > 0.5) c = clamp(uAiMatch * c + uAiMatchOff, 0.0, 1.0);
  if (uAiFlags.y > 0.5) c = aiTable(c, 0.75);
  return c;
}
#endif
#ifdef AI_DENOISE
uniform vec4 uDenoise;
// Reduce image noise: a small blur kept where the picture is flat (it differs little from its blur). The site's 3x3
// binomial at a spacing of sigma * sqrt(2) as four filtered taps on the diagonals at sigma: the same spread, half the reads.
vec3 aiDenoise(vec3 c, vec2 suv) {
  vec2 e = uInPx * uDenoise.y;
  vec3 bl = (tex(suv + e) + tex(suv - e) + tex(suv + vec2(e.x, -e.y)) + tex(suv + vec2(-e.x, e.y))) * 0.25;
  float d = abs(dot(c - bl, vec3(0.2126, 0.7152, 0.0722)));
  return mix(c, bl, clamp(uDenoise.z - uDenoise.w * d, 0.0, 1.0));
}
#endif
#ifdef AI_FLICK
uniform sampler2D uFlick;
uniform vec2 uAiFlick;
uniform float uFlickGain;
mediump vec3 aiLin(mediump vec3 c) { return mix(c / 12.92, pow((c + 0.055) / 1.055, vec3(2.4)), step(0.04045, c)); }
mediump vec3 aiSrgb(mediump vec3 c) { return mix(c * 12.92, 1.055 * pow(c, vec3(1.0 / 2.4)) - 0.055, step(0.0031308, c)); }
// Remove flicker: the old whole-frame brightness, or the gains image multiplied in linear light
mediump vec3 aiFlicker(mediump vec3 c, vec2 uv) {
  if (uAiFlick.y > 0.5) c = clamp(c * uFlickGain, 0.0, 1.0);
  if (uAiFlick.x > 0.5) c = clamp(aiSrgb(clamp(aiLin(c) * texture2D(uFlick, uv).r * 2.0, 0.0, 1.0)), 0.0, 1.0);
  return c;
}
#endif
#ifdef AI_KEY
uniform vec4 uKey;
uniform vec3 uKeyCo;
uniform vec4 uKeyFeather;
uniform mat3 uKeySpill;
// Chroma key: the key's alpha (its chroma outrunning the brightness), Shadow kept, the contrast step
mediump float aiKeyA(mediump vec3 c) {
  float a = clamp(dot(c, uKeyCo) + 1.0, 0.0, 1.0);
  if (uKey.z > 0.5) a = max(a, clamp(-10.0 * max(c.r, max(c.g, c.b)) + uKey.y * 10.0, 0.0, 1.0));
  return clamp(a * 1.25 - 0.25, 0.0, 1.0);
}
#ifdef AI_KEYMAP
uniform sampler2D uAiKeyMap;
#endif
// Feather edge: the alpha's blur re-contrasted and held between its local least and most (worked out at the working
// size beforehand, AiPass), mixed by the amount with this pixel's own alpha
float aiKeyAlpha(vec3 c, vec2 tc) {
  float a1 = aiKeyA(c);
#ifdef AI_KEYMAP
  float ap = texture2D(uAiKeyMap, tc).r;
  return mix(min(a1, ap), ap, uKeyFeather.z);
#else
  return a1;
#endif
}
#endif
#ifdef AI_BOX
uniform vec4 uBox;
#endif


#ifdef AI_WARP
uniform sampler2D uAiGrid;
uniform vec4 uAiWarp;
uniform vec4 uAiWarpBox;
uniform vec2 uAiSrc;
vec2 aiOff(vec2 ij) {
  vec4 t = texture2D(uAiGrid, (ij + 0.5) / uAiWarp.xy);
  return vec2(t.r * 255.0 * 256.0 + t.g * 255.0, t.b * 255.0 * 256.0 + t.a * 255.0) / 128.0 - 256.0;
}
// Retouch's reshape: where this point of the picture is read from (the offsets grid, in the source's px, rows down)
vec2 aiWarp(vec2 suv) {
  vec2 sc = vec2(1.0 - uCrop.x - uCrop.z, 1.0 - uCrop.y - uCrop.w);
  vec2 p0 = (uCrop.xy + suv * sc) * uAiSrc;
  if (p0.x < uAiWarpBox.x || p0.y < uAiWarpBox.y || p0.x > uAiWarpBox.z || p0.y > uAiWarpBox.w) return suv;
  vec2 g = clamp(p0 / uAiWarp.z, vec2(0.0), uAiWarp.xy - 1.001);
  vec2 i0 = floor(g); vec2 f = g - i0;
  vec2 d = mix(mix(aiOff(i0), aiOff(i0 + vec2(1.0, 0.0)), f.x), mix(aiOff(i0 + vec2(0.0, 1.0)), aiOff(i0 + vec2(1.0, 1.0)), f.x), f.y);
  return ((p0 + d) / uAiSrc - uCrop.xy) / sc;
}
#endif
#ifdef AI_FX
uniform sampler2D uAiFx;
uniform sampler2D uAiS0;
uniform vec4 uAiFxBox;
// Retouch in the faces' region: its result at the working size, with the finer detail of the picture itself put back
// as far as the retouch kept detail there (its alpha)
vec3 aiFx(vec3 c, vec2 tc, out float keep) {
  keep = 1.0;
  if (tc.x < uAiFxBox.x || tc.y < uAiFxBox.y || tc.x > uAiFxBox.z || tc.y > uAiFxBox.w) return c;
  vec4 r = texture2D(uAiFx, tc);
  vec3 s0 = texture2D(uAiS0, tc).rgb;
  keep = r.a;
  return clamp(r.rgb + r.a * (c - s0), 0.0, 1.0);
}
#endif
#if defined(AI_CLEAR) || defined(AI_BODYSKIN)
uniform sampler2D uAiSkin;
#endif
#ifdef AI_CLEAR
uniform vec3 uAiClear;
uniform vec4 uAiSkinBox;
// Clear: a high-pass on green (its 3x3 ring as four filtered taps on the diagonals, the same spread), compressed,
// less on the face's skin, none of the detail the retouch smoothed away
vec3 aiClear(vec3 c, float g0, vec2 suv, vec2 tc, float keep) {
  vec2 d = uAiClear.yz;
  float m = 0.04 * g0 + 0.24 * (tex(suv + d).g + tex(suv - d).g + tex(suv + vec2(d.x, -d.y)).g + tex(suv + vec2(-d.x, d.y)).g);
  float g = (g0 - m) * keep;
  float grad = 2.5 * log(1.0 + 85.0 * abs(g)) / 85.0 * sign(g);
  float gao = abs(g) > 2.5 / 255.0 ? 1.0 : 0.3;
  vec3 sharp = clamp(c + 1.35 * gao * grad, 0.0, 1.0);
  float skin = (tc.x < uAiSkinBox.x || tc.y < uAiSkinBox.y || tc.x > uAiSkinBox.z || tc.y > uAiSkinBox.w) ? 0.0 : texture2D(uAiSkin, tc).g;
  return mix(c, sharp, uAiClear.x * (1.0 - 0.4 * skin));
}
#endif
#ifdef AI_LIGHT
uniform sampler2D uAiLight;
uniform sampler2D uAiSpec;
uniform vec2 uAiLightK;
// Relight: the light and the highlights worked out at the masks' size (AiPass), on this pixel's colour
mediump vec3 aiLight(mediump vec3 src, vec2 tc) {
  mediump vec3 light = texture2D(uAiLight, tc).rgb * uAiLightK.x;
  mediump vec3 spec = texture2D(uAiSpec, tc).rgb * uAiLightK.x;
  mediump vec3 base = clamp(src * uAiLightK.y, 0.0, 1.0);
  mediump vec3 added = src * light + spec;
  mediump vec3 room = 1.0 - base;
  return clamp(base + added * room / (room + added + 1e-4), 0.0, 1.0);
}
#endif
#ifdef AI_BODY
uniform sampler2D uAiBody;
uniform vec4 uAiBodyG;
uniform float uAiBodyHalf;
vec2 aiBodyOff(vec2 ij) {
  vec4 t = texture2D(uAiBody, (ij + 0.5) / uAiBodyG.xy);
  return vec2(t.r * 255.0 * 256.0 + t.g * 255.0, t.b * 255.0 * 256.0 + t.a * 255.0) / 32.0 - 1024.0;
}
// aivideo2: Body's shape (the site's BODY pass, last of its processing): where this point of the picture reads the
// processed picture, the grid's points over the whole source frame (px, rows down), bilinear between them
vec2 aiBody(vec2 suv) {
  vec2 sc = vec2(1.0 - uCrop.x - uCrop.z, 1.0 - uCrop.y - uCrop.w);
  vec2 f0 = uCrop.xy + suv * sc;
  // (the site's form: the move in fractions of the frame, one bilinear read by the GPU)
  if (uAiBodyHalf > 0.5) return ((f0 + texture2D(uAiBody, (f0 * (uAiBodyG.xy - 1.0) + 0.5) / uAiBodyG.xy).rg) - uCrop.xy) / sc;
  vec2 p0 = f0 * uAiBodyG.zw;
  vec2 g = clamp(p0 / uAiBodyG.zw * (uAiBodyG.xy - 1.0), vec2(0.0), uAiBodyG.xy - 1.001);
  vec2 i0 = floor(g); vec2 f = g - i0;
  vec2 d = mix(mix(aiBodyOff(i0), aiBodyOff(i0 + vec2(1.0, 0.0)), f.x), mix(aiBodyOff(i0 + vec2(0.0, 1.0)), aiBodyOff(i0 + vec2(1.0, 1.0)), f.x), f.y);
  return ((p0 + d) / uAiBodyG.zw - uCrop.xy) / sc;
}
#endif
#ifdef AI_BODYSKIN
uniform sampler2D uAiBodySkin;
uniform vec2 uAiBodySk;
uniform vec4 uAiBodySkBox;
// aivideo2: Body skin (the site's BODY_SKIN): Smooth toward the soft copy where the edges allow, Brighten lifts, on the
// skin's own colours inside the body's region, the face's own skin left to the face's items
vec3 aiBodySkin(vec3 c, vec2 tc) {
  // (outside the box the region paints nothing: nothing to do)
  if (tc.x < uAiBodySkBox.x || tc.y < uAiBodySkBox.y || tc.x > uAiBodySkBox.z || tc.y > uAiBodySkBox.w) return c;
  vec4 bb = texture2D(uAiBodySkin, tc);
  vec4 K = vec4(0.0, -1.0 / 3.0, 2.0 / 3.0, -1.0);
  vec4 p = mix(vec4(c.bg, K.wz), vec4(c.gb, K.xy), step(c.b, c.g));
  vec4 q = mix(vec4(p.xyw, c.r), vec4(c.r, p.yzx), step(p.x, c.r));
  float dd = q.x - min(q.w, q.y);
  vec3 h = vec3(abs(q.z + (q.w - q.y) / (6.0 * dd + 1e-10)), dd / (q.x + 1e-10), q.x);
  float skin = (1.0 - smoothstep(0.08, 0.12, h.x) * smoothstep(0.91, 0.87, h.x)) * smoothstep(0.26, 0.34, h.z) * smoothstep(0.06, 0.14, h.y);
  float m = bb.a * skin * (1.0 - texture2D(uAiSkin, tc).g);
  float keep = 1.0 - smoothstep(0.04, 0.14, length(c - bb.rgb));
  c = mix(c, bb.rgb, uAiBodySk.x * 0.85 * m * keep);
  c += (1.0 - c) * c * (0.55 * uAiBodySk.y * m);
  return clamp(c, 0.0, 1.0);
}
#endif
#ifdef AI_MAKEUP
uniform samplerExternalOES uAiMk;
uniform mat4 uAiMkM;
uniform vec4 uAiMkBox;
uniform vec4 uAiMkCell[5];
uniform vec2 uAiMkBuf;
uniform vec4 uAiMkUse;
uniform float uAiMkTone;
// a cell's colour at q (the faces' box, 0..1, rows down), un-premultiplied (the site's layers are uploaded straight)
vec4 aiMkAt(vec4 cell, vec2 q) {
  vec2 p = cell.xy + clamp(q * cell.zw, vec2(0.5), cell.zw - 0.5);
  vec4 v = texture2D(uAiMk, (uAiMkM * vec4(p.x / uAiMkBuf.x, 1.0 - p.y / uAiMkBuf.y, 0.0, 1.0)).xy);
  return v.a > 0.0 ? vec4(v.rgb / v.a, v.a) : vec4(0.0);
}
float aiMkLum(vec3 c) { return dot(c, vec3(0.3, 0.59, 0.11)); }
vec3 aiMkClip(vec3 c) {
  float l = aiMkLum(c);
  float n = min(min(c.r, c.g), c.b);
  float x = max(max(c.r, c.g), c.b);
  if (n < 0.0) c = l + (c - l) * l / max(l - n, 1e-4);
  if (x > 1.0) c = l + (c - l) * (1.0 - l) / max(x - l, 1e-4);
  return c;
}
vec3 aiMkSetLum(vec3 c, float l) { return aiMkClip(c + (l - aiMkLum(c))); }
float aiMkSoft(float b, float s) {
  float d = b < 0.25 ? ((16.0 * b - 12.0) * b + 4.0) * b : sqrt(b);
  return s < 0.5 ? b - (1.0 - 2.0 * s) * b * (1.0 - b) : b + (2.0 * s - 1.0) * (d - b);
}
// aivideo2: Makeup (the site's MAKEUP pass), in its order of blends: contour (soft light), the multiplied parts, eye
// colour, the coloured lipsticks, the screened sheen and catch lights, the highlights (colour dodge in a warm white)
vec3 aiMakeup(vec3 c, vec2 tc) {
  if (tc.x < uAiMkBox.x || tc.y < uAiMkBox.y || tc.x > uAiMkBox.z || tc.y > uAiMkBox.w) return c;
  vec2 q = vec2((tc.x - uAiMkBox.x) / (uAiMkBox.z - uAiMkBox.x), (uAiMkBox.w - tc.y) / (uAiMkBox.w - uAiMkBox.y));
  vec3 tone = vec3(0.0);
  if (uAiMkTone > 0.5) {
    vec4 tv = aiMkAt(uAiMkCell[4], q);
    tone = tv.rgb * tv.a;
    float g = 0.5 + 0.45 * (tone.g - tone.r);
    c = vec3(aiMkSoft(c.r, g), aiMkSoft(c.g, g), aiMkSoft(c.b, g));
  }
  if (uAiMkUse.x > 0.5) { vec4 m = aiMkAt(uAiMkCell[0], q); c = mix(c, c * m.rgb, m.a); }
  if (uAiMkUse.w > 0.5) { vec4 n = aiMkAt(uAiMkCell[1], q); c = mix(c, aiMkSetLum(n.rgb, mix(aiMkLum(c), aiMkLum(n.rgb), 0.45)), n.a); }
  if (uAiMkUse.y > 0.5) { vec4 k = aiMkAt(uAiMkCell[2], q); c = mix(c, aiMkSetLum(k.rgb, aiMkLum(c)), k.a); }
  if (uAiMkUse.z > 0.5) { vec4 sc = aiMkAt(uAiMkCell[3], q); c = mix(c, 1.0 - (1.0 - c) * (1.0 - sc.rgb), sc.a); }
  if (uAiMkTone > 0.5) {
    vec3 hl = vec3(1.0, 0.867, 0.753) * tone.b * 0.35;
    c = min(vec3(1.0), c / max(vec3(1e-3), 1.0 - hl));
  }
  return clamp(c, 0.0, 1.0);
}
#endif
#ifdef AI_CUT
uniform sampler2D uAiCut;
uniform float uAiCutRev;
// Remove background: the person's alpha (or its reverse)
float aiCut(vec2 tc) { float k = texture2D(uAiCut, tc).r; return uAiCutRev > 0.5 ? 1.0 - k : k; }
#endif


#ifdef F_MASK
float maskAlpha(vec2 uv) {
  float shape = uMask.x;
  if (shape < 0.5) return 1.0;
  float aspect = uPic.x / max(1.0, uPic.y);
  // the picture in mask units: 100*aspect wide, 100 high
  vec2 p = vec2(uv.x * aspect, uv.y);
  vec2 c = vec2(uMask.y * aspect, uMask.z);
  float r = radians(-uMask.w);
  vec2 d = p - c;
  d = vec2(cos(r) * d.x - sin(r) * d.y, sin(r) * d.x + cos(r) * d.y);
  vec2 rad = vec2(uMask2.x * aspect, uMask2.y) * 0.5;
  float feather = max(0.0015, uMask2.z * 0.12 * min(aspect, 1.0));
  float sd;
  if (shape < 1.5) sd = -d.y;
  else if (shape < 2.5) sd = abs(d.y) - rad.y;
  else if (shape < 3.5) { vec2 q = d / max(rad, vec2(0.0001)); sd = (length(q) - 1.0) * min(rad.x, rad.y); }
  else if (shape < 4.5) { float rr = uMask2.w * min(rad.x, rad.y); vec2 q = abs(d) - rad + rr; sd = length(max(q, 0.0)) + min(max(q.x, q.y), 0.0) - rr; }
  else if (shape < 5.5) {
    vec2 q = d / max(rad, vec2(0.0001)); q.y = -q.y; q.y += 0.25;
    float a = q.x * q.x + q.y * q.y - 0.55; sd = (a * a * a - q.x * q.x * q.y * q.y * q.y) * min(rad.x, rad.y) * 1.6;
  } else {
    vec2 q = d / max(rad, vec2(0.0001));
    float ang = atan(q.x, -q.y); float seg = 6.2831853 / 5.0;
    float k = mod(ang + seg * 0.5, seg) - seg * 0.5;
    float rr = mix(0.45, 1.0, pow(abs(cos(k * 2.5)), 6.0));
    sd = (length(q) - rr) * min(rad.x, rad.y);
  }
  float a = 1.0 - smoothstep(-feather, feather, sd);
  if (uMaskInvert > 0.5) a = 1.0 - a;
  return a;
}
#endif

vec3 grade(vec3 c, vec2 px) {
#ifdef F_LUT
  if (uLutOn > 0.5) {
    c = vec3(texture2D(uLut, vec2((c.r * 255.0 + 0.5) / 256.0, 0.5)).r,
             texture2D(uLut, vec2((c.g * 255.0 + 0.5) / 256.0, 0.5)).g,
             texture2D(uLut, vec2((c.b * 255.0 + 0.5) / 256.0, 0.5)).b);
  }
#endif
#ifdef F_SAT
  if (abs(uSat - 1.0) > 0.002) c = clamp(saturate(c, uSat), 0.0, 1.0);
#endif
#ifdef F_BANDS
  for (int i = 0; i < 8; i++) {
    if (float(i) >= uBands) break;
    float a1 = clamp(dot(uBA[i].xyz, c), 0.0, 1.0);
    float a2 = clamp(dot(uBB[i].xyz, c), 0.0, 1.0);
    float m = a1 * a2;
    vec3 adj = c;
    if (abs(uBAdj[i].x) > 0.001) adj = clamp(hueRotate(adj, uBAdj[i].x), 0.0, 1.0);
    if (abs(uBAdj[i].y - 1.0) > 0.001) adj = clamp(saturate(adj, uBAdj[i].y), 0.0, 1.0);
    adj = clamp(adj * uBAdj[i].z + uBAdj[i].w, 0.0, 1.0);
    c = mix(c, adj, m);
  }
#endif
  return c;
}

void main() {
  vec2 px = vec2(vTexCoord.x * uOut.x, (1.0 - vTexCoord.y) * uOut.y);
  vec3 q = uInv * vec3(px, 1.0);
  vec2 uv = q.xy / q.z;
  float inside = step(0.0, q.z) * step(0.0, uv.x) * step(uv.x, 1.0) * step(0.0, uv.y) * step(uv.y, 1.0);
  vec2 suv = uv;
#ifdef F_ANIM
  // a reveal (an animation's inset or circle), in the picture's own box
  float rev = step(uReveal.x, uv.y) * step(uv.y, 1.0 - uReveal.z) * step(uReveal.w, uv.x) * step(uv.x, 1.0 - uReveal.y);
  if (uRevealCircle >= 0.0) {
    vec2 d = (uv - 0.5) * uPic;
    rev *= step(length(d), uRevealCircle * length(uPic) / 1.41421356);
  }
  if (uPix > 0.0) suv = (floor(uv / uPix) + 0.5) * uPix;
#else
  float rev = 1.0;
#endif
#ifdef F_FRAME
  // audit 1120b gap 2: the picture filling its box, or whole in it (outside it, nothing)
  suv = 0.5 + (suv - 0.5) * uFit.xy;
  float pinside = uFit.z > 0.5 ? step(0.0, suv.x) * step(suv.x, 1.0) * step(0.0, suv.y) * step(suv.y, 1.0) : 1.0;
#endif
#ifdef AI_BODY
  suv = aiBody(suv); // aivideo2: Body's shape moves the whole processed picture
#endif
#ifdef AI_WARP
  suv = aiWarp(suv);
#endif
  vec4 src4 = texture2D(uTexSampler, st(suv));
  vec3 c = src4.rgb;
#if defined(AI_FX) || defined(AI_CLEAR)
  float aiKeep = 1.0; float aiG0 = c.g;
#endif
#ifdef AI_FX
  c = aiFx(c, st(suv), aiKeep);
#endif
#ifdef AI_BODYSKIN
  c = aiBodySkin(c, st(suv)); // aivideo2
#endif
#ifdef AI_MAKEUP
  c = aiMakeup(c, st(suv)); // aivideo2: over the retouched skin, before the light
#endif
#ifdef F_ANIM
  if (uSplit > 0.0) { c.r = tex(suv + vec2(uSplit, 0.0)).r; c.b = tex(suv - vec2(uSplit, 0.0)).b; }
  if (uBlur > 0.001) {
    vec3 acc = c; float n = 1.0;
    for (int i = 0; i < 12; i++) {
      float a = float(i) * 0.5235988; float r = uBlur * (0.5 + 0.5 * mod(float(i), 2.0));
      acc += tex(suv + vec2(cos(a), sin(a)) * r); n += 1.0;
    }
    c = acc / n;
  }
#endif
#ifdef AI_DENOISE
  c = aiDenoise(c, suv);
#endif
#ifdef F_SHARPEN
  if (uSharpen > 0.0) {
    vec2 e = vec2(uInPx.x, uInPx.y) * 2.3;
    vec3 bl = (tex(suv + vec2(e.x, 0.0)) + tex(suv - vec2(e.x, 0.0)) + tex(suv + vec2(0.0, e.y)) + tex(suv - vec2(0.0, e.y))) * 0.25;
    c = clamp(c * (1.0 + uSharpen) - bl * uSharpen, 0.0, 1.0);
  }
#endif
#ifdef F_CLARITY
  if (uClarity > 0.0) {
    vec3 bl = vec3(0.0);
    for (int i = 0; i < 12; i++) {
      float a = float(i) * 0.5235988 + 0.26;
      bl += tex(suv + vec2(cos(a), sin(a)) * vec2(uInPx.x, uInPx.y) * 48.0 * (0.6 + 0.4 * mod(float(i), 2.0)));
    }
    bl /= 12.0;
    c = clamp(c * (1.0 + uClarity) - bl * uClarity, 0.0, 1.0);
  }
#endif
  float ka = 1.0;
#ifdef AI_LIGHT
  c = aiLight(c, st(suv));
#endif
#ifdef AI_CLEAR
  c = aiClear(c, aiG0, suv, st(suv), aiKeep);
#endif
#ifdef AI_STAGES
  c = aiStages(c);
#endif
  c = grade(c, px);
#ifdef AI_FLICK
  c = aiFlicker(c, uv);
#endif
#ifdef AI_KEY
  ka = aiKeyAlpha(c, st(suv)); c = clamp(uKeySpill * c, 0.0, 1.0);
#endif
#ifdef F_ANIM
  if (abs(uBright - 1.0) > 0.002) c = clamp(c * uBright, 0.0, 1.0);
  if (abs(uHue) > 0.5) c = clamp(hueRotate(c, uHue), 0.0, 1.0);
#endif
  // the look's layers: vignette (radial, farthest corner, from 45%), grain (overlay)
  vec2 pc = uv;
#ifdef F_VIG
  if (uVig > 0.0) {
    vec2 d = (pc - 0.5) / 0.70710678;
    float v = clamp((length(d) - 0.45) / 0.55, 0.0, 1.0);
    c = mix(c, vec3(0.0), v * uVig);
  }
#endif
#ifdef F_GRAIN
  if (uGrain > 0.0) {
    float n = hash(floor(px / 1.5) + uTime * 17.0);
    vec3 o = mix(2.0 * c * n, 1.0 - 2.0 * (1.0 - c) * (1.0 - n), step(0.5, c));
    c = mix(c, o, uGrain);
  }
#endif
  float a = inside * rev * uOpacity;
#ifdef F_MASK
  a *= maskAlpha(uv);
#endif
  float pictA = 1.0;
#ifdef F_ALPHA
  pictA = src4.a; // the picture's own alpha (a picture in picture)
#endif
#ifdef F_FRAME
  // audit 1120b gap 2: what the crop leaves, its corners round, the border on its edge (over the picture's empty sides too)
  {
    pictA *= pinside;
    vec2 bp = uv * uFrameSize;
    vec2 lo = uCropI.xy * uFrameSize; vec2 hi = (1.0 - uCropI.zw) * uFrameSize;
    vec2 hs = max((hi - lo) * 0.5, vec2(0.0)); vec2 cc = (lo + hi) * 0.5;
    float rr = min(uFrame.x, min(hs.x, hs.y));
    float clipA = clamp(0.5 - rrect(bp - cc, hs, rr), 0.0, 1.0);
    float bm = 0.0;
    if (uFrame.y > 0.0) bm = clamp(0.5 + rrect(bp - cc, max(hs - uFrame.y, vec2(0.0)), max(0.0, rr - uFrame.y)), 0.0, 1.0);
    c = mix(c, uBorderC, bm);
    a *= clipA * (pictA + bm * (1.0 - pictA));
  }
#else
  a *= pictA;
#endif
  // feat/ai-video: the key's alpha, Remove background's and Auto reframe's box
  a *= ka;
#ifdef AI_CUT
  a *= aiCut(st(suv));
#endif
#ifdef AI_BOX
  a *= step(uBox.x, uv.x) * step(uv.x, uBox.z) * step(uBox.y, uv.y) * step(uv.y, uBox.w);
#endif
  if (uLookOnly > 0.5) { gl_FragColor = vec4(c, 1.0); return; }
  vec3 bg = uCanvas.rgb;
#ifdef F_CANVASBLUR
  if (uCanvas.w > 0.5) {
    vec3 fq = uFillInv * vec3(px, 1.0);
    vec2 fuv = clamp(fq.xy / fq.z, 0.0, 1.0);
    vec3 acc = vec3(0.0);
    float rad = uCanvasBlur * 0.0009;
    for (int i = 0; i < 16; i++) {
      float ang = float(i) * 2.399963; float rr = rad * sqrt((float(i) + 0.5) / 16.0);
      acc += tex(clamp(fuv + vec2(cos(ang), sin(ang)) * rr, 0.0, 1.0));
    }
    bg = acc / 16.0;
  }
#endif
  // (a picture in picture: straight alpha, as Media3's compositor blends with SRC_ALPHA, ONE_MINUS_SRC_ALPHA)
#ifdef F_FRAME
  // audit 1120b gap 2: over the card and the shadows (straight alpha out, as the compositor takes it)
  if (uCanvas.w < -0.5) {
    vec4 un = frameUnder(uv);
    float oa = a + un.a * (1.0 - a);
    gl_FragColor = vec4((c * a + un.rgb * (1.0 - a)) / max(oa, 1e-5), oa);
  }
#else
  if (uCanvas.w < -0.5) gl_FragColor = vec4(c, a);
#endif
  else gl_FragColor = vec4(mix(bg, c, a), 1.0);
#ifdef F_Q8
  gl_FragColor = floor(clamp(gl_FragColor, 0.0, 1.0) * 255.0 + 0.5) / 255.0;
#endif
}
"""
    }
}
