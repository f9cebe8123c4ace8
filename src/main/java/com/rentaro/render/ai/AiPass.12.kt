package com.rentaro.render.ai

import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLES30
import android.opengl.GLUtils
import android.util.Log
import com.rentaro.core.model.Beauty
import com.rentaro.render.matte.MaskPack
import java.nio.ByteBuffer
import java.nio.FloatBuffer
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.roundToInt

class AiPass {
  private val gl = FxGl()
  private val out = AiCompose()
  private val P = HashMap<String, FxGl.Prog>()
  private val T = HashMap<String, FxGl.Target>()
  private val personTexs = intArrayOf(-1, -1)
  private val owned: MaskPack? = null
  private val maskWorker: ExecutorService? = null
  private val pending = HashMap<Int, Future<Bitmap>>()
  private var masksDrawn = 0
  private var masksKept = 0
  private var mrt: Pair<FxGl.Target, FxGl.Target>? = null
  private var gridTex = -1
  private val gridTexs = intArrayOf(-1, -1)

  // Body grid and region texture ping-pong: each upload goes to the other slot,
  // with the size last uploaded there.
  private var bodySlot = 1
  private val bodyTexs = intArrayOf(-1, -1)
  private val bodySize = arrayOf(intArrayOf(0, 0), intArrayOf(0, 0))
  private var regionSlot = 1
  private val regionTexs = intArrayOf(-1, -1)
  private val regionSizes = arrayOf(intArrayOf(0, 0), intArrayOf(0, 0))
  private val bodyBmps = ConcurrentLinkedQueue<Bitmap>()

  private fun bodyGrid(work: BodyWork, w: Int, h: Int) {
    val gw = work.gw
    val gh = work.gh
    // Flip before use, so this frame writes the slot the previous frame did not and leaves that
    // texture untouched; starting at 1 sends the first upload to slot 0.
    bodySlot = 1 - bodySlot
    val half = work.gridF != null   // a float grid uploads as a half-float RG texture
    // Made at 1×1; the zero size in bodySize forces a full allocation on the first upload.
    if (bodyTexs[bodySlot] == -1) bodyTexs[bodySlot] = gl.texture(1, 1, half)
    val sz = bodySize[bodySlot]
    if (half) {
      GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
      GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, bodyTexs[bodySlot])
      // RG float rows are 8·gw bytes, always a multiple of 4.
      GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 4)
      // Same size as last upload to this slot updates in place; otherwise it reallocates as RG16F.
      if (sz[0] == gw && sz[1] == gh) GLES20.glTexSubImage2D(
        GLES20.GL_TEXTURE_2D, 0, 0, 0, gw, gh, GLES30.GL_RG, GLES20.GL_FLOAT, work.gridF!!)
      else GLES30.glTexImage2D(
        GLES20.GL_TEXTURE_2D, 0, GLES30.GL_RG16F, gw, gh, 0, GLES30.GL_RG, GLES20.GL_FLOAT, work.gridF!!)
    } else gl.upload(bodyTexs[bodySlot], gw, gh, work.grid!!, sz[0] == gw && sz[1] == gh)
    // Recorded after the upload, so the next use of this slot decides between update and
    // reallocation.
    sz[0] = gw; sz[1] = gh
    out.body = bodyTexs[bodySlot]; out.bodyHalf = half
    out.bodyG[0] = gw; out.bodyG[1] = gh
    out.bodyG[2] = w; out.bodyG[3] = h
    // OR keeps flag bits set by other passes.
    out.flags = out.flags or 0x1000
  }

  // Body skin smoothing: a box blur of the source inside the body box, kept only
  // where the region bitmap's alpha covers it.
  private fun bodySkin(
    src: Int,
    aw: Int,
    ah: Int,
    work: BodyWork,
    smooth: Float,
    bright: Float,
    faceSkin: Int,
  ) {
    // Half-size targets; the passes are scissored to the body box.
    val qw = maxOf(2, (aw * 0.5).roundToInt())
    val qh = maxOf(2, (ah * 0.5).roundToInt())
    val gbd = work.box!!
    val region = work.region!!

    // Scissor to the box b in a w×h target (y flipped), padded by m pixels.
    fun scissorBox(b: DoubleArray, w: Int, h: Int, m: Int) {
      // Example: b = [10.3, 20.5, 50.2, 60.7], h 100, m 2 gives x 8..53 and y 37..82, since GL
      // rows count from the bottom.
      val x0 = (b[0].toInt() - m).coerceAtLeast(0)
      val x1 = (ceil(b[2]).toInt() + m).coerceAtMost(w)
      val y0 = (h - ceil(b[3]).toInt() - m).coerceAtLeast(0)
      val y1 = (h - b[1].toInt() + m).coerceAtMost(h)
      GLES20.glEnable(GLES20.GL_SCISSOR_TEST)
      GLES20.glScissor(x0, y0, (x1 - x0).coerceAtLeast(0), (y1 - y0).coerceAtLeast(0))
    }

    val bq0 = tgt("bq0", qw, qh)
    val bq1 = tgt("bq1", qw, qh)
    // The wide margin keeps blur taps inside written pixels: each pass reaches ±4.4 texels, ±8.8
    // over two rounds. The scissor stays on for the box passes.
    scissorBox(gbd, qw, qh, 26)
    gl.pass(
      prog(
        "down",
        "\nprecision mediump float;\nvarying highp vec2 vUv;\n\n" +
          "uniform sampler2D uTex; uniform vec2 uPx;\n" +
          "void main() {\n" +
          "  vec2 d = uPx * 0.5;\n" +
          "  gl_FragColor = 0.25 * (texture2D(uTex, vUv + vec2(-d.x, -d.y)) + " +
          "texture2D(uTex, vUv + vec2(d.x, -d.y)) + texture2D(uTex, vUv + vec2(-d.x, d.y)) + " +
          "texture2D(uTex, vUv + vec2(d.x, d.y)));\n}",
      ),
      bq0.fbo,
      qw,
      qh,
      listOf("uTex" to src)
    ) { it.u("uPx").let { l -> GLES20.glUniform2f(l, 1f / aw, 1f / ah) } }
    val bbox =
      "\nprecision mediump float;\nvarying highp vec2 vUv;\n\n" +
        "uniform sampler2D uTex; uniform vec2 uDir;\n" +
        "void main() {\n" +
        "  vec3 s = vec3(0.0);\n" +
        "  for (int i = -2; i <= 2; i++) s += texture2D(uTex, vUv + uDir * float(i)).rgb;\n" +
        "  gl_FragColor = vec4(s / 5.0, 1.0);\n}"
    // Two rounds of vertical then horizontal; the result ends in bq0, which the mix reads.
    for (p in 0 until 2) {
      gl.pass(
        prog("box", bbox),
        bq1.fbo,
        qw,
        qh,
        listOf("uTex" to bq0.tex)
      ) { it.u("uDir").let { l -> GLES20.glUniform2f(l, 0f, 2.2f / qh) } }
      gl.pass(
        prog("box", bbox),
        bq0.fbo,
        qw,
        qh,
        listOf("uTex" to bq1.tex)
      ) { it.u("uDir").let { l -> GLES20.glUniform2f(l, 2.2f / qw, 0f) } }
    }
    // Region texture: ping-pong uploads like the body grid.
    regionSlot = 1 - regionSlot
    if (regionTexs[regionSlot] == -1) regionTexs[regionSlot] = gl.texture(1, 1)
    GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, regionTexs[regionSlot])
    val rs = regionSizes[regionSlot]
    // Same size reuses the texture; otherwise it reallocates and records the size.
    if (rs[0] == region.width && rs[1] == region.height) GLUtils.texSubImage2D(
      GLES20.GL_TEXTURE_2D, 0, 0, 0, region) else {
      GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, region, 0); rs[0] = region.width; rs[1] = region.height
    }
    // Blurred color with the region's alpha (region rows flipped), scissored to the box.
    val sk = tgt("bsk", qw, qh)
    // Narrower margin: this pass reads no neighbours.
    scissorBox(gbd, qw, qh, 2)
    gl.pass(
      prog(
        "bodyMix",
        "\nprecision mediump float;\nvarying vec2 vUv;\nuniform sampler2D uTex;\n" +
          "uniform sampler2D uRegion;\nvoid main() { gl_FragColor = vec4(" +
          "texture2D(uTex, vUv).rgb, texture2D(uRegion, vec2(vUv.x, 1.0 - vUv.y)).a); }\n",
      ),
      sk.fbo,
      qw,
      qh,
      listOf("uTex" to bq0.tex, "uRegion" to regionTexs[regionSlot])
    ) {}
    // Later passes must not be clipped to the box.
    GLES20.glDisable(GLES20.GL_SCISSOR_TEST)
    out.bodySkin = sk.tex
    // Smoothing and brightening strengths for the compositor.
    out.bodySk[0] = smooth
    out.bodySk[1] = bright
    // Normalized box UV, v flipped.
    out.bodySkBox[0] = (gbd[0] / qw).toFloat()
    // Example: box top 10, bottom 40, qh 100 gives v 0.6..0.9.
    out.bodySkBox[1] = (1.0 - gbd[3] / qh).toFloat()
    out.bodySkBox[2] = (gbd[2] / qw).toFloat()
    out.bodySkBox[3] = (1.0 - gbd[1] / qh).toFloat()
    out.skin = faceSkin
    out.flags = out.flags or 0x2000
  }

  // Makeup atlas ring and the atlas last used.
  private var mkRing: Array<MakeupAtlas>? = null
  private var mkUsed: MakeupAtlas? = null

  fun release() {
    if (AiSpeed.maskReuse) Log.i("RentaroAiPass", "face masks: drawn $masksDrawn, kept $masksKept")
    mkRing?.forEach { it.release() }
    mkRing = null
    mkUsed = null
    for (tex in bodyTexs) {
      if (tex != -1) GLES20.glDeleteTextures(1, intArrayOf(tex), 0)
    }
    bodyTexs[0] = -1
    bodyTexs[1] = -1
    for (tex in regionTexs) if (tex != -1) GLES20.glDeleteTextures(1, intArrayOf(tex), 0)
    regionTexs[0] = -1
    regionTexs[1] = -1
    // cancel(false) leaves running prep tasks to finish.
    bodyAhead.values.forEach { it.cancel(false) }
    bodyAhead.clear()
    // Only a lane that was made is shut down.
    if (bodyLaneMade) {
      getBodyLane().shutdownNow()
    }
    // Recycle the queued prep Bitmaps.
    while (true) {
      (bodyBmps.poll() ?: break).recycle()
    }
    maskWorker?.shutdownNow()
    // A failing close does not stop the rest of release.
    runCatching { owned?.close() }
    T.values.forEach { gl.free(it) }
    T.clear()
    P.values.forEach { GLES20.glDeleteProgram(it.id) }
    P.clear()
    pending.values.forEach { it.cancel(false) }
    pending.clear()
    for (tex in personTexs) if (tex != -1) GLES20.glDeleteTextures(1, intArrayOf(tex), 0)
    personTexs[0] = -1
    personTexs[1] = -1
    for (tex in gridTexs) if (tex != -1) GLES20.glDeleteTextures(1, intArrayOf(tex), 0)
    gridTexs[0] = -1
    gridTexs[1] = -1
    gridTex = -1
    mrt?.let {
      gl.free(it.first)
      gl.free(it.second)
    }
    mrt = null
    // Last, after every target and texture it made is freed.
    gl.release()
  }

  // Body prep work queued ahead, keyed by pose and settings.
  private val bodyAhead = LinkedHashMap<BodyKey, Future<BodyWork>>()
  private var bodyLaneMade = false

  companion object

  // Makeup atlas cache key: the same pack object, source times within 2 ms.
  private class MkKey(val pack: Any?, val srcMs: Double, val beauty: Beauty, val w: Int, val h: Int) {
    override fun equals(other: Any?): Boolean =
      other is MkKey && other.pack === pack && abs(other.srcMs - srcMs) <= 2.0 &&
        other.w == w && other.h == h && other.beauty == beauty

    /**
     * Hashes only w and h: equals lets srcMs differ by up to 2 ms and compares pack by identity,
     * so neither can feed the hash without splitting equal keys.
     */
    override fun hashCode(): Int = w * 31 + h
  }

  // Body prep cache key: pose, values, sizes and gates.
  private class BodyKey(
    val pose: FloatArray,
    val vals: Map<String, Float>,
    val w: Int,
    val h: Int,
    val skin: Boolean,
    val bw: Int,
    val bh: Int,
    val float: Boolean
  ) {
    override fun equals(other: Any?): Boolean =
      other is BodyKey && other.w == w && other.h == h && other.skin == skin &&
        other.bw == bw && other.bh == bh && other.float == float && other.vals == vals &&
        other.pose.contentEquals(pose)

    /**
     * Uses only pose contents and w, both compared exactly in equals, so equal keys always hash
     * alike.
     */
    override fun hashCode(): Int = pose.contentHashCode() * 31 + w
  }

  // Prepared body work: a byte or float grid, the region bitmap and its box.
  private class BodyWork(
    val grid: ByteBuffer?, val gridF: FloatBuffer?,
    val gw: Int, val gh: Int, val region: Bitmap?, val box: DoubleArray?,
  )
}
