package com.rentaro.render.ai

import android.graphics.Bitmap
import android.opengl.GLES20
import android.util.Log
import com.rentaro.core.ai.ClipFixes
import com.rentaro.core.ai.Faces
import com.rentaro.core.ai.Poses
import com.rentaro.render.gpu.SubjectMask
import com.rentaro.render.matte.MaskPack
import java.io.File
import java.nio.ByteBuffer
import java.nio.FloatBuffer
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * AI-driven passes (key map, source effects, masks, light maps) prepared on the GL thread
 * before compositing; the result is handed out as an [AiCompose].
 */
class AiPass(src: AiSource?) {

    private class BodyWork(
        val grid: ByteBuffer,
        val gridF: FloatBuffer,
        val gw: Int,
        val gh: Int,
        val region: Bitmap,
        val box: DoubleArray,
    )

    private val gl = FxGl()

    /**
     * Without a source, each call yields an empty pack.
     */
    private val faces: () -> Faces.Pack = src?.faces ?: { Faces.Pack() }
    private val poses: () -> Poses.Pack = src?.poses ?: { Poses.Pack() }

    /**
     * Programs are keyed by name only, so a different source under a name already compiled is
     * ignored; a compile that throws stores nothing.
     */
    private val P = HashMap<String, FxGl.Prog>()
    private val T = HashMap<String, FxGl.Target>()

    // Person textures, two slots.
    private val personTexs = IntArray(2) { -1 }
    private val personSize = Array(2) { IntArray(2) }   // per-slot w/h
    private var personIdx = -1

    // The subject matte: the caller's own, or one opened from the person file when none is given.
    private val owned = if (src?.person == null) src?.personFile?.let {
        runCatching { MaskPack.open(File(it)) }.getOrNull()
    } else null
    /**
     * The file is opened only when no matte object is given; an open that throws leaves masks
     * null, and then no mask worker is started.
     */
    private val masks: SubjectMask? = src?.person ?: owned
    // Mask decoding runs on two worker threads, only when there is a matte.
    private val maskWorker = if (masks != null) Executors.newFixedThreadPool(2) { r -> Thread(r, "rentaro-fx-mask") } else null
    private val pending = HashMap<Int, Future<Bitmap>>()

    // The prepared pass, reused across frames.
    private val out = AiCompose()

    // One-off capability gates for the dev switches — see [AiSpeed]. Probed on use, remembered.
    private var maskABok = true
    private var mrtOk = true

    private var gridTex = -1                 // the mask grid texture
    private val gridTexs = IntArray(2) { -1 }
    private val gridSize = Array(2) { IntArray(2) }
    private var maskKey = ""
    private var regionSlot = 0
    private var gridBuf: ByteBuffer? = null
    private val bodyBufs = ConcurrentLinkedQueue<ByteBuffer>()   // body-mask grids the workers filled
    private var mkLast = Double.NaN          // when the makeup frames were last cropped
    private var half: Boolean? = null        // half-float targets, when the GPU allows them
    private var r8: Boolean? = null          // one-channel targets, when the GPU allows them

    private val bodyLane: ExecutorService by lazy {
        // Set on first use of the lazy executor, so the flag can be read without creating the
        // thread.
        bodyLaneMade = true
        Executors.newSingleThreadExecutor()
    }
    private val bodyAhead = LinkedHashMap<BodyKey, Future<BodyWork>>()
    private var bodyLast = Double.NaN
    private val bodyBmps = ConcurrentLinkedQueue<Bitmap>()
    private val bodyTexs = IntArray(2) { -1 }
    private val bodySize = Array(2) { IntArray(2) }
    private val regionTexs = IntArray(2) { -1 }
    private val regionSizes = Array(2) { IntArray(2) }

    private var bodyF: Boolean? = null
    private var bodyLaneMade = false
    private var bodySlot = 0
    private var gridSlot = 0
    private var logged = 0
    private var maskAB: Pair<FxGl.Target, FxGl.Target>? = null
    private var maskFaces: List<Faces.Face>? = null
    private var masksDrawn = 0
    private var masksKept = 0
    private var mkRing: Array<MakeupAtlas?>? = null
    private var mkUsed: MakeupAtlas? = null
    private var mrt: Pair<FxGl.Target, FxGl.Target>? = null
    private var personSlot = 0
    private var timer: GpuTimer? = null

    // Timed section when pass timing is off.
    private fun <T> sec(name: String, b: () -> T): T {
        val t = timer
        // Without a timer, sec and pt both just run the block; with one, exactly one of them times
        // it, depending on AiSpeed.passTimes.
        return if (t != null && !AiSpeed.passTimes) t.section(name, b) else b()
    }

    // Timed section when pass timing is on.
    private fun <T> pt(name: String, b: () -> T): T {
        val t = timer
        return if (t != null && AiSpeed.passTimes) t.section(name, b) else b()
    }

    /** Two face-mask targets drawn in one pass; null where that path is off or unavailable. */
    private fun maskPair(mw: Int, mh: Int): Pair<Pair<FxGl.Target, FxGl.Target>, FxGl.Prog>? {
        if (!(AiSpeed.masksTogether && !AiSpeed.masksTwoPasses && maskABok)) return null
        val ver = GLES20.glGetString(GLES20.GL_VERSION) ?: ""
        if (!ver.startsWith("OpenGL ES 3")) { maskABok = false; return null }
        val p = runCatching {
            // The Ns variant is used only when rtMerged and rtMaskNs are both on.
            if (AiSpeed.rtMerged && AiSpeed.rtMaskNs) prog("faceMask2Ns", SourceFxShaders.FACE_MASK2_NS)
            else prog("faceMask2", SourceFxShaders.FACE_MASK2)
        }.getOrNull()
        if (p == null) {
            Log.w(TAG, "face masks: two draws (the two-target program failed)")
            // Pending GL errors are drained so a failed compile cannot turn a later glGetError
            // check, such as the framebuffer probes, into a false failure.
            maskABok = false; while (GLES20.glGetError() != GLES20.GL_NO_ERROR) {}; return null
        }
        val old = maskAB
        // The first target's size stands for both; a matching pair is reused, otherwise both are
        // freed and remade.
        if (old != null && old.first.w == mw && old.first.h == mh) return old to p
        if (old != null) { gl.free(old.first); gl.free(old.second) }
        val pair = gl.target2(mw, mh, false)
        maskAB = pair
        // An allocation failure, like a failed compile or a version below GLES 3, turns this path
        // off for good, and later calls return null at once.
        if (pair == null) { maskABok = false; return null }
        return pair to p
    }

    // Programs are compiled once per name; escaped line breaks are flattened first.
    private fun prog(name: String, src: String): FxGl.Prog =
        P.getOrPut(name) { gl.program(src.replace("\\\n", " ")) }

    // Named render target, reallocated when the size changes; one-channel when asked for and supported.
    private fun tgt(name: String, tw: Int, th: Int, linear: Boolean = true, halfFloat: Boolean = false, oneChannel: Boolean = false): FxGl.Target {
        val old = T[name]
        // The cache key is the name and size only, so asking for the same name and size with a
        // different halfFloat or oneChannel flag returns the old format.
        if (old != null && old.w == tw && old.h == th) return old
        gl.free(old)
        val r8 = oneChannel && r8()
        // Half float wins when both are asked for; a one-channel request on a GPU that fails the
        // probe gets an ordinary target.
        val t = when {
            halfFloat -> gl.targetHalf(tw, th)
            r8 -> gl.targetR8(tw, th)
            else -> gl.target(tw, th, linear)
        }
        T[name] = t; return t
    }

    // Does the GPU render into one-channel 8-bit targets? Needs GLES 3 and a complete test framebuffer.
    private fun r8(): Boolean {
        r8?.let { return it }
        val s = GLES20.glGetString(GLES20.GL_VERSION) ?: ""
        var ok = s.startsWith("OpenGL ES 3")
        if (ok) ok = runCatching {
            val t = gl.targetR8(4, 4)
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, t.fbo)
            val status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER)
            gl.free(t)
            status == GLES20.GL_FRAMEBUFFER_COMPLETE && GLES20.glGetError() == GLES20.GL_NO_ERROR
        }.getOrDefault(false)
        // Errors are drained on both outcomes so a failed probe leaves nothing for later checks;
        // the first answer holds for the life of this object.
        while (GLES20.glGetError() != GLES20.GL_NO_ERROR) {}
        r8 = ok
        return ok
    }

    /** Light and specular maps in one draw with two targets; null where GLSL ES 3.00 or the targets aren't available. */
    private fun twoTargets(mw: Int, mh: Int, hf: Boolean): Pair<Pair<FxGl.Target, FxGl.Target>, FxGl.Prog>? {
        if (!mrtOk) return null
        val ver = GLES20.glGetString(GLES20.GL_VERSION) ?: ""
        if (!ver.startsWith("OpenGL ES 3")) { mrtOk = false; return null }
        // With MRT defined, doL and doS both stay true, so one draw fills oLight and oSpec.
        // height() reads r as the high byte and g as the low byte of a 16-bit value, so r = g =
        // 1.0 gives 65535 / 65535 = 1.0, or 1.1 after scaling; b holds the blend weight M.
        val ok = runCatching { prog("lightMap2", """#version 300 es
precision highp float;
#define MRT 1
#define texture2D texture
in vec2 vUv;
layout(location = 0) out vec4 oLight;
layout(location = 1) out vec4 oSpec;

uniform sampler2D uSurf;
uniform float uAspect; uniform vec2 uHpx; uniform int uN; uniform float uWhich; uniform float uScale;
uniform vec3 uLpos[8]; uniform vec3 uLcol[8]; uniform vec4 uLpar[8]; uniform float uLspec[8];
float height(vec2 uv) { vec4 s = texture2D(uSurf, uv); return (s.r * 255.0 * 256.0 + s.g * 255.0) / 65535.0 * 1.1; }
void main() {
  float M = texture2D(uSurf, vUv).b;
  float hx = (height(vUv + vec2(uHpx.x, 0.0)) - height(vUv - vec2(uHpx.x, 0.0))) / (2.0 * uHpx.x * uAspect);
  float hy = (height(vUv - vec2(0.0, uHpx.y)) - height(vUv + vec2(0.0, uHpx.y))) / (2.0 * uHpx.y);
  vec3 Np = normalize(vec3(-hx * 0.06, -hy * 0.06, 1.0));
  vec3 N = normalize(mix(vec3(0.0, 0.0, 1.0), Np, M));
  vec3 P = vec3(vUv.x * uAspect, 1.0 - vUv.y, height(vUv) * 0.15 * M);
  vec3 light = vec3(0.0); vec3 spec = vec3(0.0);
  bool doL = true; bool doS = true;
#ifndef MRT
  doL = uWhich < 0.5; doS = !doL;
#endif
  for (int i = 0; i < 8; i++) {
    if (i >= uN) break;
    vec4 par = uLpar[i];
    vec3 lp = uLpos[i];
    vec3 L; float att = 1.0;
    if (par.x > 0.5) L = normalize(vec3(lp.xy - vec2(0.5 * uAspect, 0.5), lp.z));
    else {
      L = normalize(lp - P);
      float d = length(lp.xy - P.xy) / (0.05 + par.w * 0.55);
      att = 1.0 / ((1.0 + d * d) * (1.0 + d * d));
    }
    float w = par.y < 0.5 ? M : par.y < 1.5 ? 1.0 - M : 1.0;
    if (doL) {
      float diff = max(dot(N, L), 0.0);
      light += uLcol[i] * par.z * 2.0 * diff * att * w;
    }
    if (doS) {
      vec3 Hh = normalize(L + vec3(0.0, 0.0, 1.0));
      spec += uLcol[i] * pow(max(dot(N, Hh), 0.0), 48.0) * uLspec[i] * par.z * att * M * 0.35 * w;
      vec2 sideN = N.xy / max(length(N.xy), 1e-4);
      vec2 toL = lp.xy - P.xy; toL /= max(length(toL), 1e-4);
      float edge = clamp((1.0 - N.z) * 6.0, 0.0, 1.0);
      float low = clamp(1.0 - lp.z / 0.7, 0.0, 1.0);
      spec += uLcol[i] * edge * max(dot(sideN, toL), 0.0) * low * (0.3 + uLspec[i]) * par.z * att * M * w * 1.4;
    }
  }
#ifdef MRT
  oLight = vec4(light / uScale, 1.0);
  oSpec = vec4(spec / uScale, 1.0);
#else
  gl_FragColor = vec4((uWhich < 0.5 ? light : spec) / uScale, 1.0);
#endif
}""") }.getOrNull()
        if (ok == null) {
            if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "light maps: one draw each (no GLSL ES 3.00 here)")
            mrtOk = false; while (GLES20.glGetError() != GLES20.GL_NO_ERROR) {}; return null
        }
        val old = mrt
        if (old != null && old.first.w == mw && old.first.h == mh) return old to ok
        if (old != null) { gl.free(old.first); gl.free(old.second) }
        val pair = gl.target2(mw, mh, hf)
        mrt = pair
        // A failed allocation turns the two-target path off for good, so later frames draw the
        // light and specular maps one at a time.
        if (pair == null) { mrtOk = false; return null }
        if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "light maps: one draw, two targets " + mw + "x" + mh + (if (hf) " (half floats)" else ""))
        return pair to ok
    }

    /** Half-float targets allowed on THIS gpu? Extension text is the first check, a complete test framebuffer the proof. */
    private fun halfFloat(): Boolean {
        half?.let { return it }
        val ver = GLES20.glGetString(GLES20.GL_VERSION) ?: ""
        val ext = GLES20.glGetString(GLES20.GL_EXTENSIONS) ?: ""
        // Extension text alone is not enough; GLES 3 and one of the extensions must both be
        // present before the 4x4 test framebuffer decides.
        var ok = ver.startsWith("OpenGL ES 3") &&
            (ext.contains("GL_EXT_color_buffer_half_float") || ext.contains("GL_EXT_color_buffer_float"))
        if (ok) {
            ok = runCatching {
                val t = gl.targetHalf(4, 4)                    // smallest test target
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, t.fbo)
                val status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER)
                gl.free(t)
                status == GLES20.GL_FRAMEBUFFER_COMPLETE && GLES20.glGetError() == GLES20.GL_NO_ERROR
            }.getOrDefault(false)
        }
        // Drained on both outcomes so a failed probe leaves no error behind; the answer is kept
        // from here on.
        while (GLES20.glGetError() != GLES20.GL_NO_ERROR) {}
        half = ok
        return ok
    }

    /** Prepare one pass. Returns null when there is no source pick and no key, or nothing was drawn. */
    fun prepare(src: Int, w: Int, h: Int, k: SourceFx.Pick?, kp: ClipFixes.KeyParams?, sc: FloatArray, timer: GpuTimer? = null): AiCompose? {
        // Flags are cleared on every call so a flag left from the previous frame cannot make this
        // one return a pass.
        this.timer = timer; out.flags = 0
        // An edge of 0.001 or less counts as no key.
        val keyOn = kp != null && kp.edge > 0.001
        if (k == null && !keyOn) return null
        val longEdge = w.coerceAtLeast(h).toDouble()
        // Work size: the long edge is capped at 1280.
        val scale = max(1.0, longEdge / 1280.0)
        // A 4000x3000 frame gives scale 3.125 and a 1280x960 work size; frames whose long edge is
        // 1280 or less keep their size, and neither side drops below 2.
        val aw = max(2, (w / scale).roundToInt()); val ah = max(2, (h / scale).roundToInt())
        // Key first, then the source pass.
        if (keyOn) sec("key") { keyMap(src, aw, ah, kp!!, sc) }
        if (k != null) source(src, w, h, scale, aw, ah, k)
        if (out.flags == 0) return null
        return out
    }

    companion object {
        const val MK_DEPTH = 2
        const val TAG = "RentaroAiPass"
        /** Work resolution for the long edge. */
        const val WORK_LONG = 640.0
    }
}
