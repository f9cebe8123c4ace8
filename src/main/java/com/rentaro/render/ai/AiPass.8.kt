package com.rentaro.render.ai

import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLUtils
import com.rentaro.core.ai.ClipFixes
import com.rentaro.core.ai.Faces
import com.rentaro.core.ai.Reshape
import com.rentaro.core.model.Cutout
import com.rentaro.render.gpu.SubjectMask
import java.nio.ByteBuffer
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class AiPass {

    private val masks: SubjectMask?
    private var maskKey: String? = null
    private var maskFaces: List<Faces.Face>? = null
    private var personIdx = -1
    private var personSlot = 0
    var masksDrawn = 0; private set
    var masksKept = 0; private set   // frames where the still subject re-used the previous mask

    private val gl = FxGl()
    private val faces: () -> Faces.Pack

    // person-mask texture: two slots, uploaded only when the needed frame changes.
    private val personTexs = IntArray(2) { -1 }
    private val personSize = Array(2) { intArrayOf(1, 1) }      // size of each slot, for sub-image updates
    private val out: AiCompose

    // decodes mask frames ahead of the GL thread; null when there is none
    private val maskWorker: ExecutorService?

    // mask frames being decoded ahead, by frame index
    private val pending = HashMap<Int, Future<Bitmap?>>()

    private var gridTex = 0   // current warp-grid texture: RGBA, 16-bit x/y offsets
    private val gridTexs = IntArray(2) { -1 }
    private var gridSlot = 0
    private var gridBuf: ByteBuffer? = null   // reused across frames while the grid size stays the same

    private val gridSize = Array(2) { intArrayOf(1, 1) }

    /** grows or shrinks the cutout by its reach, then feathers its edge, and hands the result to [out]. */
    private fun cutoutEdges(
        c: Cutout, cutTex: Int, w: Int, h: Int,
        personTex: Int, shortPx: Float, srcW: Int, srcH: Int,
    ) {
        val (reach, feather) = ClipFixes.cutoutParams(c)
        var cur = cutTex
        // A positive reach keeps the maximum alpha over 24 samples on two rings, which grows the
        // cutout. A negative reach keeps the minimum, which shrinks it.
        if (Math.abs(reach) >= 1e-5) {
            var o = tgt("p1", w, h, keep = true)
            gl.pass(prog("grow", "\nprecision mediump float;\nvarying highp vec2 vUv;\n\nuniform sampler2D uPerson; uniform vec2 uShort; uniform float uReach;\nfloat m(highp vec2 uv) { uv = clamp(uv, 0.0, 1.0); return texture2D(uPerson, vec2(uv.x, 1.0 - uv.y)).a; }\nvoid main() {\n  float a = m(vUv);\n  if (abs(uReach) > 1e-6) {\n    for (int r = 1; r <= 2; r++) for (int i = 0; i < 12; i++) {\n      float t = float(i) / 12.0 * 6.28318;\n      vec2 off = vec2(cos(t), sin(t)) * uShort * abs(uReach) * float(r) / 2.0;\n      float v = m(vUv + off);\n      a = uReach > 0.0 ? max(a, v) : min(a, v);\n    }\n  }\n  gl_FragColor = vec4(a);\n}"),
                o.fbo, w, h, listOf("uPerson" to personTex)) { p ->
                GLES20.glUniform2f(p.u("uShort"), shortPx / srcW, shortPx / srcH)
                GLES20.glUniform1f(p.u("uReach"), reach.toFloat())
            }; cur = o.tex
        }
        if (feather > 1e-5) {
            // Separable: rows, then columns. halfFloat where available, so a softened silhouette
            // never shows 8-bit steps.
            var o = tgt(if (halfFloat()) "pRowsH" else "pRows", w, h, half = halfFloat())
            // The row pass blurs alpha raised to 1.4 and the column pass takes the 1/1.4 root.
            // Nine Gaussian taps sit half a step apart.
            gl.pass(prog("featherH", "\nprecision mediump float;\nvarying highp vec2 vUv;\n\nuniform sampler2D uGrown; uniform vec2 uShort; uniform float uFeather;\nfloat grown(highp vec2 uv) { return texture2D(uGrown, clamp(uv, 0.0, 1.0)).r; }\nvoid main() {\n  float s = 0.0; float w = 0.0;\n  for (int i = -4; i <= 4; i++) {\n    float d = float(i) * 0.5;\n    float g = exp(-0.5 * d * d);\n    s += g * pow(grown(vUv + vec2(d, 0.0) * uShort * uFeather), 1.4); w += g;\n  }\n  gl_FragColor = vec4(s / w);\n}"),
                o.fbo, w, h, listOf("uGrown" to cur)) { p ->
                GLES20.glUniform2f(p.u("uShort"), shortPx / srcW, shortPx / srcH)
                GLES20.glUniform1f(p.u("uFeather"), feather.toFloat())
            }
            // cell keeps the row result while o is reused for the column target.
            val cell = o; o = tgt("p2", w, h, keep = true)
            gl.pass(prog("featherV", "\nprecision mediump float;\nvarying highp vec2 vUv;\n\nuniform sampler2D uRows; uniform vec2 uShort; uniform float uFeather;\nvoid main() {\n  float s = 0.0; float w = 0.0;\n  for (int j = -4; j <= 4; j++) {\n    float d = float(j) * 0.5;\n    float g = exp(-0.5 * d * d);\n    s += g * texture2D(uRows, clamp(vUv + vec2(0.0, d) * uShort * uFeather, 0.0, 1.0)).r; w += g;\n  }\n  gl_FragColor = vec4(pow(s / w, 1.0 / 1.4));\n}"),
                o.fbo, w, h, listOf("uRows" to cell.tex)) { p ->
                GLES20.glUniform2f(p.u("uShort"), shortPx / srcW, shortPx / srcH)
                GLES20.glUniform1f(p.u("uFeather"), feather.toFloat())
            }; cur = o.tex
        }
        out.cut = cur
        out.cutReverse = c.reverse
        out.flags = out.flags or 0x400
    }

    private fun personAt(srcMs: Double): Int {
        val s = masks ?: return -1
        val idx = s.indexAt((srcMs * 1000.0).toLong()); if (idx < 0) return -1
        if (idx != personIdx || personTexs[personSlot] == -1) {
            // Waits on a prefetched decode if there is one, otherwise decodes on this thread. A
            // null bitmap yields -1.
            val bm = pending.remove(idx)?.get() ?: s.bitmap(idx) ?: return -1
            // Uploads into the other slot, so the texture returned for the previous frame is left
            // untouched.
            personSlot = 1 - personSlot
            if (personTexs[personSlot] == -1) personTexs[personSlot] = gl.texture(1, 1)
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, personTexs[personSlot])
            // sub-update when the size matches; reallocate the texture otherwise.
            val sz = personSize[personSlot]
            if (sz[0] == bm.width && sz[1] == bm.height) GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, bm)
            else { GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bm, 0); sz[0] = bm.width; sz[1] = bm.height }
            personIdx = idx
        }
        // Runs even when the frame is unchanged, so the window follows idx.
        ahead(s, idx)                                   // prefetch the next frames off the GL thread
        return personTexs[personSlot]
    }

    /** decode a few mask frames ahead on the worker so the GL thread need not wait for them. */
    private fun ahead(s: SubjectMask, idx: Int) {
        val w = maskWorker ?: return
        // cancel prefetches outside the next three frames
        for (k in pending.keys.filter { it <= idx || it > idx + 3 }) pending.remove(k)?.cancel(false)
        for (k in idx + 1..idx + 3) if (!pending.containsKey(k)) pending[k] = w.submit<Bitmap?> { s.bitmap(k) }
    }

    // ── warp grid ──

    /** builds the displacement grid of [steps] (gw × gh nodes, [sp] apart) and uploads it;
     *  returns the bounds the steps can reach: [minX, minY, maxX, maxY]. */
    private fun uploadGrid(steps: List<Reshape.Step>, gw: Int, gh: Int, sp: Double): DoubleArray {
        // Four bytes per node. The buffer is reused only when the node count is exactly the same.
        val byteSize = (gw * gh) shl 2
        val buf = gridBuf.let { if (it != null && it.capacity() == byteSize) it else ByteBuffer.allocateDirect(byteSize).also { b -> gridBuf = b } }
        var mnx = Double.MAX_VALUE; var mny = Double.MAX_VALUE
        var mxx = -Double.MAX_VALUE; var mxy = -Double.MAX_VALUE
        for (s in steps) {
            // A step can move pixels up to its radius plus its drag length from the anchor.
            val c = s.r + hypot(s.bx - s.ax, s.by - s.ay)   // reach of the step around its anchor
            mnx = min(mnx, s.ax - c); mny = min(mny, s.ay - c)
            mxx = max(mxx, s.ax + c); mxy = max(mxy, s.ay + c)
        }
        // 16-bit offsets, 128 per pixel around a bias of 256 px: 32768 means no displacement
        for (y in 0 until gh) for (x in 0 until gw) {
            val px = x * sp; val py = y * sp
            val gx: Int
            val gy: Int
            // Nodes outside every step's reach skip sampling and get no displacement. With no
            // steps the bounds stay inverted, so every node gets 32768.
            if (px in mnx..mxx && py in mny..mxy) {
                val warped = Reshape.sampleAt(steps, px, py)
                // Encodes the offset as (d + 256) * 128. For example, d = 0 gives 32768 and d =
                // +1.5 px gives 32960. Offsets beyond about ±256 px are clamped to 0..65535.
                gx = ((warped[0] - px + 256.0) * 128.0).roundToInt().coerceIn(0, 65535)
                gy = ((warped[1] - py + 256.0) * 128.0).roundToInt().coerceIn(0, 65535)
            } else { gx = 32768; gy = 32768 }
            val i0 = (y * gw + x) shl 2
            // Each channel pair holds one value, high byte first.
            buf.put(i0,     (gx shr 8).toByte()); buf.put(i0 + 1, (gx and 255).toByte())
            buf.put(i0 + 2, (gy shr 8).toByte()); buf.put(i0 + 3, (gy and 255).toByte())
        }
        buf.position(0)
        gridSlot = 1 - gridSlot
        if (gridTexs[gridSlot] == -1) gridTexs[gridSlot] = gl.texture(1, 1, false)
        // sub-upload when the slot already holds a grid of this size
        val sz = gridSize[gridSlot]
        gl.upload(gridTexs[gridSlot], gw, gh, buf, sz[0] == gw && sz[1] == gh)
        sz[0] = gw; sz[1] = gh; gridTex = gridTexs[gridSlot]
        return doubleArrayOf(mnx, mny, mxx, mxy)
    }

    /**
     * Reuses the previous masks when the subject is still: same size/mode key, same face ids and
     * point counts, and every point within the reuse tolerance of where it was.
     */
    private fun masksStill(
        faces: List<Faces.Face>, mw: Int, mh: Int, w: Int,
        full: Boolean, dome: Boolean, pair: Boolean,
    ): Boolean {
        // AiSpeed.diag is part of the key, so changing it forces new masks.
        val key = "$mw:$mh:$full:$dome:$pair:${AiSpeed.diag}"
        val prev = maskFaces
        // Scales the tolerance from mask pixels to output pixels. For example, mw = 480 and w =
        // 1920 give four times maskReusePx. The coercion keeps a zero mask width from dividing by
        // zero.
        val tol = AiSpeed.maskReusePx * w / mw.coerceAtLeast(1)
        val could = AiSpeed.maskReuse && prev != null && key == maskKey && prev.size == faces.size
        if (could) {
            var same = true
            loop@ for (i in faces.indices) {
                val a = prev!![i]; val b = faces[i]
                if (a.id != b.id || a.p.size != b.p.size) { same = false; break@loop }
                // The negated comparison also treats a NaN difference as movement.
                for (k in a.p.indices) if (!(abs(a.p[k] - b.p[k]) <= tol)) { same = false; break@loop }
            }
            if (same) { masksKept++; return true }
        }
        // A miss makes this frame the new reference. Later frames are compared with the last drawn
        // faces, so slow drift still forces a redraw once it passes the tolerance.
        maskFaces = faces; maskKey = key; masksDrawn++
        return false
    }

}
