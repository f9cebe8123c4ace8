/*
 * Prepares the GPU plates that compositing reads for one source frame: a key alpha map, a refined
 * face region with its pristine base, a reshape warp grid, face masks, makeup, body maps, light
 * maps and a feathered cutout. prepare() sizes the work, runs keyMap() and then source(), which
 * pulls faces and poses through the source lambdas and runs each stage only when its inputs are
 * active. Every stage writes texture ids and parameters into one reused AiCompose and sets a flag
 * bit, so only bits set during the call mark valid fields. Programs and targets are cached by
 * name, uploads alternate between two texture slots, and worker threads prepare mask bitmaps and
 * body work ahead; release() frees all of it.
 */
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
import com.rentaro.core.ai.Body
import com.rentaro.core.ai.MakeupData
import com.rentaro.core.ai.MakeupDraw
import com.rentaro.core.ai.Relight
import com.rentaro.core.ai.Reshape
import com.rentaro.core.ai.Retouch
import com.rentaro.core.model.Beauty
import kotlin.jvm.internal.Ref
import kotlin.math.ceil
import kotlin.Lazy
import android.opengl.GLUtils
import com.rentaro.core.model.Cutout
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.sqrt
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.RectF
import java.nio.ByteOrder
import java.util.concurrent.Callable
import android.opengl.GLES30
import java.util.HashMap
import java.util.LinkedHashMap

/**
 * AI-driven passes (key map, source effects, masks, light maps) prepared on the GL thread
 * before compositing; the result is handed out as an [AiCompose].
 */
class AiPass(src: AiSource?) {



    /**
     * Every program, render target, pass and texture upload below goes through this one instance;
     * release() calls its release() last, after freeing the targets and programs made through it.
     */
    private val gl = FxGl()

    /**
     * Without a source, each call yields no pack.
     */
    private val faces: () -> Faces.Pack? = src?.faces ?: { null }
    /**
     * Poses for the body stage; with no source this returns null, so Poses.at finds no pose and
     * both the body grid and the body skin are skipped.
     */
    private val poses: () -> Poses.Pack? = src?.poses ?: { null }

    /**
     * Program cache keyed by name: the first source compiled under a name is kept, so callers that
     * share a name such as "down", "box" or "edge" must pass identical shader text, or the later
     * text is never compiled.
     */
    private val P = HashMap<String, FxGl.Prog>()
    /**
     * Render-target cache keyed by name. tgt() frees and reallocates a name whose size changes, so
     * one name used at two sizes within a frame is rebuilt on every use.
     */
    private val T = HashMap<String, FxGl.Target>()

    // Person textures, two slots.
    private val personTexs = IntArray(2) { -1 }
    /**
     * Size last uploaded into each person slot; a match lets personAt() use texSubImage2D instead
     * of reallocating the texture storage.
     */
    private val personSize = Array(2) { IntArray(2) }   // per-slot w/h
    /**
     * Mask frame index held in personTexs[personSlot]; starting at -1 forces the first lookup to
     * upload.
     */
    private var personIdx = -1

    // The subject matte: the caller's own, or one opened from the person file when none is given.
    private val owned = if (src?.person == null) src?.personFile?.let {
        // A file that fails to open leaves this null, so personAt() returns -1 and relight and
        // cutout run without a person mask.
        runCatching { MaskPack.open(File(it)) }.getOrNull()
    } else null
    /**
     * The caller's matte wins; a matte opened here is the only one release() closes.
     */
    private val masks: SubjectMask? = src?.person ?: owned
    // Mask decoding runs on two worker threads, only when there is a matte.
    private val maskWorker = if (masks != null) Executors.newFixedThreadPool(2) { r -> Thread(r, "rentaro-fx-mask") } else null
    /**
     * Prefetched mask bitmaps keyed by frame index. ahead() keeps only the next three indices;
     * personAt() removes the entry it needs and waits on it.
     */
    private val pending = HashMap<Int, Future<Bitmap>>()

    // The prepared pass, reused across frames.
    private val out = AiCompose()

    // One-off capability gates for the dev switches — see [AiSpeed]. Probed on use, remembered.
    private var maskABok = true
    /**
     * Once false, twoTargets() returns null for the life of this pass and the light and specular
     * maps are drawn in two separate passes.
     */
    private var mrtOk = true

    /**
     * Texture of the grid slot written by the latest uploadGrid(); baseStage() samples it and it
     * is handed out as out.grid.
     */
    private var gridTex = -1                 // the mask grid texture
    /**
     * Two grid textures used alternately, with gridSize recording the node count last uploaded
     * into each, so a grid of the same size takes a sub-upload.
     */
    private val gridTexs = IntArray(2) { -1 }
    private val gridSize = Array(2) { IntArray(2) }
    /**
     * Key of the last redrawn mask set; masksStill() reuses masks only when the new key matches
     * it.
     */
    private var maskKey = ""
    /**
     * Which of the two region textures bodySkin() wrote last; it is flipped before each upload.
     */
    private var regionSlot = 0
    /**
     * Direct buffer reused by uploadGrid() while the grid byte size stays the same.
     */
    private var gridBuf: ByteBuffer? = null
    /**
     * Pool of grid buffers returned by bodyRecycle(); concurrent because bodyWork() polls it on
     * the body lane while the GL side adds to it.
     */
    private val bodyBufs = ConcurrentLinkedQueue<ByteBuffer>()   // body-mask grids the workers filled
    /**
     * Source time of the previous makeup call; NaN makes the first frame step NaN, which fails the
     * 1..200 ms range, so nothing is warmed ahead on the first call.
     */
    private var mkLast = Double.NaN          // when the makeup frames were last cropped
    /**
     * Both probes stay null until first asked, then hold the cached answer for the rest of this
     * pass.
     */
    private var half: Boolean? = null        // half-float targets, when the GPU allows them
    private var r8: Boolean? = null          // one-channel targets, when the GPU allows them

    /**
     * Created on first use only, from bodyAheadFor(); bodyLaneMade lets release() shut it down
     * without the lazy access creating a thread just to stop it.
     */
    private val bodyLane: ExecutorService by lazy {
        bodyLaneMade = true
        Executors.newSingleThreadExecutor()
    }
    /**
     * Body work queued ahead, keyed by BodyKey, whose equality compares pose contents, so a later
     * frame with an equal key finds the queued result.
     */
    private val bodyAhead = LinkedHashMap<BodyKey, Future<BodyWork>>()
    /**
     * Source time of the last body call; NaN keeps the first call from queuing work ahead.
     */
    private var bodyLast = Double.NaN
    /**
     * Pool of region bitmaps, at most six, shared between the body lane and the GL side.
     */
    private val bodyBmps = ConcurrentLinkedQueue<Bitmap>()
    /**
     * Two body grid textures used alternately, with bodySize recording the size in each;
     * regionTexs and regionSizes do the same for the body region bitmap.
     */
    private val bodyTexs = IntArray(2) { -1 }
    private val bodySize = Array(2) { IntArray(2) }
    private val regionTexs = IntArray(2) { -1 }
    private val regionSizes = Array(2) { IntArray(2) }

    /**
     * Cached answer of bodyFloat(); null until first asked.
     */
    private var bodyF: Boolean? = null
    private var bodyLaneMade = false
    /**
     * Alternation index for bodyTexs, flipped by bodyGrid() before each upload.
     */
    private var bodySlot = 0
    private var gridSlot = 0
    /**
     * Counts the debug lines written by source(); only the first two calls log.
     */
    private var logged = 0
    /**
     * The two-target face mask pair from maskPair(), kept while the mask size is unchanged.
     */
    private var maskAB: Pair<FxGl.Target, FxGl.Target>? = null
    /**
     * Faces the current masks were drawn from; masksStill() compares new faces against these.
     */
    private var maskFaces: List<Faces.Face>? = null
    /**
     * Counters of redrawn and reused mask sets, logged by release() when reuse is on.
     */
    private var masksDrawn = 0
    private var masksKept = 0
    /**
     * Three makeup atlases, created on the first makeup() call.
     */
    private var mkRing: Array<MakeupAtlas>? = null
    /**
     * Atlas whose texture was handed out last; mkFree() never picks it, so the texture being shown
     * is not redrawn underneath.
     */
    private var mkUsed: MakeupAtlas? = null
    /**
     * Light and specular target pair from twoTargets(), kept while the size is unchanged.
     */
    private var mrt: Pair<FxGl.Target, FxGl.Target>? = null
    private var personSlot = 0
    /**
     * Timer passed to the latest prepare(); sec() and pt() time through it when it is set.
     */
    private var timer: GpuTimer? = null

    // Timed section when pass timing is off.
    private fun <T> sec(name: String, b: () -> T): T {
        val t = timer
        // With passTimes off only these coarse sections go to the timer; with it on only the pt()
        // sections do, so the two never nest in one timing run.
        return if (t != null && !AiSpeed.passTimes) t.section(name, b) else b()
    }

    // Timed section when pass timing is on.
    private fun <T> pt(name: String, b: () -> T): T {
        val t = timer
        // pt() wraps single GL passes inside the coarser sec() sections, so turning passTimes on
        // trades the section totals for per-pass times.
        return if (t != null && AiSpeed.passTimes) t.section(name, b) else b()
    }

    /** Two face-mask targets drawn in one pass; null where that path is off or unavailable. */
    private fun maskPair(mw: Int, mh: Int): Pair<Pair<FxGl.Target, FxGl.Target>, FxGl.Prog>? {
        // The merged A-and-B mask path needs masksTogether on, masksTwoPasses off and no earlier
        // failure recorded in maskABok.
        if (!(AiSpeed.masksTogether && !AiSpeed.masksTwoPasses && maskABok)) return null
        val ver = GLES20.glGetString(GLES20.GL_VERSION) ?: ""
        // GL_VERSION on an ES 3 context begins with "OpenGL ES 3"; any other version turns the
        // path off for good.
        if (!ver.startsWith("OpenGL ES 3")) { maskABok = false; return null }
        // The Ns variant is picked only when both rtMerged and rtMaskNs are on; a compile failure
        // is caught and becomes null.
        val p = runCatching {
            if (AiSpeed.rtMerged && AiSpeed.rtMaskNs) prog("faceMask2Ns", SourceFxShaders.FACE_MASK2_NS)
            else prog("faceMask2", SourceFxShaders.FACE_MASK2)
        }.getOrNull()
        if (p == null) {
            Log.w(TAG, "face masks: two draws (the two-target program failed)")
            // The GL error queue is drained so the failed compile's error does not show up in a
            // later glGetError() check, such as the ones r8() and halfFloat() make.
            maskABok = false; while (GLES20.glGetError() != GLES20.GL_NO_ERROR) {}; return null
        }
        val old = maskAB
        // Only the first target's size is compared; both come from one target2() call at the same
        // size.
        if (old != null && old.first.w == mw && old.first.h == mh) return old to p
        if (old != null) { gl.free(old.first); gl.free(old.second) }
        // target2() can return null; the path is then disabled and source() falls back to the
        // separate targets mA and mB.
        val pair = gl.target2(mw, mh, false)
        maskAB = pair
        if (pair == null) { maskABok = false; return null }
        return pair to p
    }

    // Programs are compiled once per name; escaped line breaks are flattened first.
    private fun prog(name: String, src: String): FxGl.Prog =
        P.getOrPut(name) { gl.program(src.replace("\\\n", " ")) }

    // Named render target, reallocated when the size changes; one-channel when asked for and supported.
    private fun tgt(name: String, tw: Int, th: Int, linear: Boolean = true, halfFloat: Boolean = false, oneChannel: Boolean = false): FxGl.Target {
        val old = T[name]
        // Same name and size: the cached target is returned as is, with whatever content it still
        // holds.
        if (old != null && old.w == tw && old.h == th) return old
        // The old target, if any, is freed before the new allocation; an unknown name passes null.
        gl.free(old)
        // The one-channel probe runs only when a caller asks for it, so it is never run for
        // targets that do not use it.
        val r8 = oneChannel && r8()
        // Half-float takes precedence over one-channel, which takes precedence over the plain
        // target with the given filtering.
        val t = when {
            halfFloat -> gl.targetHalf(tw, th)
            r8 -> gl.targetR8(tw, th)
            else -> gl.target(tw, th, linear)
        }
        T[name] = t; return t
    }

    // Does the GPU render into one-channel 8-bit targets? Needs GLES 3 and a complete test framebuffer.
    private fun r8(): Boolean {
        // Probed once; later calls return the cached answer.
        r8?.let { return it }
        val s = GLES20.glGetString(GLES20.GL_VERSION) ?: ""
        var ok = s.startsWith("OpenGL ES 3")
        // A 4×4 test target is made, bound and checked for completeness, then freed; an exception
        // or a GL error counts as unsupported.
        if (ok) ok = runCatching {
            val t = gl.targetR8(4, 4)
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, t.fbo)
            val status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER)
            gl.free(t)
            status == GLES20.GL_FRAMEBUFFER_COMPLETE && GLES20.glGetError() == GLES20.GL_NO_ERROR
        }.getOrDefault(false)
        // Errors left by the probe are drained whether it passed or not, so they are not seen by a
        // later check.
        while (GLES20.glGetError() != GLES20.GL_NO_ERROR) {}
        r8 = ok
        return ok
    }

    /** Light and specular maps in one draw with two targets; null where GLSL ES 3.00 or the targets aren't available. */
    private fun twoTargets(mw: Int, mh: Int, hf: Boolean): Pair<Pair<FxGl.Target, FxGl.Target>, FxGl.Prog>? {
        // A recorded failure returns before touching GL.
        if (!mrtOk) return null
        val ver = GLES20.glGetString(GLES20.GL_VERSION) ?: ""
        if (!ver.startsWith("OpenGL ES 3")) { mrtOk = false; return null }
        // The same light-map body as lightMapBody under a GLSL ES 3.00 header with MRT defined, so
        // one draw writes light to location 0 and specular to location 1; texture2D is mapped to
        // texture for that version.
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
        // A compile failure leaves mrtOk false for good, drains the GL errors it caused and lets
        // sourcePass() take the two-pass path.
        if (ok == null) {
            if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "light maps: one draw each (no GLSL ES 3.00 here)")
            mrtOk = false; while (GLES20.glGetError() != GLES20.GL_NO_ERROR) {}; return null
        }
        val old = mrt
        // Reused when the first target of the kept pair has the wanted size.
        if (old != null && old.first.w == mw && old.first.h == mh) return old to ok
        if (old != null) { gl.free(old.first); gl.free(old.second) }
        // hf asks target2() for half-float attachments, matching the choice halfFloat() made for
        // the single-target path.
        val pair = gl.target2(mw, mh, hf)
        mrt = pair
        if (pair == null) { mrtOk = false; return null }
        if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "light maps: one draw, two targets " + mw + "x" + mh + (if (hf) " (half floats)" else ""))
        return pair to ok
    }

    /** Half-float targets allowed on THIS gpu? Extension text is the first check, a complete test framebuffer the proof. */
    private fun halfFloat(): Boolean {
        half?.let { return it }
        val ver = GLES20.glGetString(GLES20.GL_VERSION) ?: ""
        val ext = GLES20.glGetString(GLES20.GL_EXTENSIONS) ?: ""
        // Both GLES 3 and a colour-buffer float extension name are required before the framebuffer
        // test is tried.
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
        // Drains errors from the probe, whether it passed or not.
        while (GLES20.glGetError() != GLES20.GL_NO_ERROR) {}
        half = ok
        return ok
    }

    /** Prepare one pass. Returns null when there is no source pick and no key, or nothing was drawn. */
    internal fun prepare(src: Int, w: Int, h: Int, k: SourceFx.Pick?, kp: ClipFixes.KeyParams?, sc: FloatArray, timer: GpuTimer? = null): AiCompose? {
        // The AiCompose is reused, so only the flags are reset: fields from earlier frames keep
        // their old values, and only the bits set during this call mark which are valid.
        this.timer = timer; out.flags = 0
        // An edge of 0.001 or less counts as no key.
        val keyOn = kp != null && kp.edge > 0.001
        // Nothing to draw: neither a source pick nor an active key.
        if (k == null && !keyOn) return null
        val longEdge = w.coerceAtLeast(h).toDouble()
        // Work size: the long edge is capped at 1280.
        val scale = max(1.0, longEdge / 1280.0)
        // For 3840×2160 the scale is 3.0 and the work size 1280×720; for 1920×1080 a scale of 1.5
        // also gives 1280×720; for 1280×720 and smaller the scale stays 1.0 and the work size
        // equals the frame.
        val aw = max(2, (w / scale).roundToInt()); val ah = max(2, (h / scale).roundToInt())
        // Key first, then the source pass.
        if (keyOn) sec("key") { keyMap(src, aw, ah, kp!!, sc) }
        // source() receives the full frame size and the scale, so its stages can size their own
        // targets from the work size.
        if (k != null) source(src, w, h, scale, aw, ah, k)
        // Null when no stage set a flag, so a pick with nothing active yields no compose.
        if (out.flags == 0) return null
        return out
    }

    companion object {
        const val MK_DEPTH = 2
        const val TAG = "RentaroAiPass"
        /** Work resolution for the long edge. */
        const val WORK_LONG = 640.0
    
        /**
         * Single-target light-map shader: uWhich 0 writes diffuse light and 1 writes specular,
         * each divided by uScale. Height is decoded from red and green as a 16-bit value over
         * 65535, times 1.1, undoing the surface pass's packing; normals come from central
         * differences and are blended toward flat by the mask M in blue. Point lights fall off as
         * 1/(1+d²)², so d = 1 gives 0.25; par.y selects weight M, 1−M or 1; par.x above 0.5 makes
         * a light directional without falloff.
         */
        private const val lightMapBody = """
precision highp float;
varying vec2 vUv;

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
}"""
    
        // Binds [target] and clears it the first time it is drawn to; with a [prog], clearing [first]
        // also marks [second] as cleared.
        private fun clearOnce(
            cleared: HashSet<Int>,
            prog: FxGl.Prog?,
            first: FxGl.Target,
            second: FxGl.Target,
            target: FxGl.Target
        ): Unit {
            // The target is bound every time, even when already cleared, so the draw that follows
            // goes to it.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, target.fbo)
            // HashSet.add() returns false for an fbo already cleared in this drawMasks() call,
            // which skips the clear.
            if (cleared.add(target.fbo)) {
                // With a merged two-target program, clearing the first target also records the
                // second as cleared, so clearRest() will not clear it on its own later.
                if (prog != null && target === first) {
                    cleared.add(second.fbo)
                }
                GLES20.glViewport(0, 0, target.w, target.h)
                // Scissor is switched off around the clear so the whole target is cleared rather
                // than only the current face box, then switched back on.
                val scissor = GLES20.glIsEnabled(GLES20.GL_SCISSOR_TEST)
                val blend = GLES20.glIsEnabled(GLES20.GL_BLEND)
                if (scissor) {
                    GLES20.glDisable(GLES20.GL_SCISSOR_TEST)
                }
                // All four channels are enabled because maskCPass() leaves the colour mask limited
                // to some channels.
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
            // Called at the start when masks are not drawn together, on the early return, and at
            // the end of drawMasks(), so a target that no face drew into is still cleared for this
            // call.
            for (target in listOf(first, second, third)) {
                if (!cleared.contains(target.fbo)) {
                    pass.pt("mk.clear") { clearOnce(cleared, prog, first, second, target) }
                }
            }
        }
    
    }

    // Builds the key map: a dark-key alpha pass, then a feathered 8-direction
    // smoothing pass clamped to the local min/max. Runs at half size when the
    // reach is at least 3 pixels.
    private fun keyMap(
        srcTex: Int,
        baseWPx: Int,
        baseHPx: Int,
        params: com.rentaro.core.ai.ClipFixes.KeyParams,
        planeUvSz: FloatArray,
    ) {
        var kw = baseWPx
        var kh = baseHPx
        // Reach is turned into pixels through planeUvSz: rx 0.004, planeUvSz[0] 1 and kw 1280 give
        // 5.12 px, which halves the map to 640 wide; the UV-based reach uniform keeps the same
        // reach in UV terms.
        if (maxOf(params.rx * planeUvSz[0] * kw, params.ry * planeUvSz[1] * kh) >= 3.0) {
            kw = max(2, kw / 2)
            kh = max(2, kh / 2)
        }
        // Alpha target, one-channel when r8() allows it; the next pass reads only its red channel.
        val alphaT = tgt("keyA", kw, kh, oneChannel = true)
        // First pass: alpha is 1 + dot(colour, key coefficients) clamped to 0..1, raised by a
        // darkness term when the shadow gate uKey.z is on, then stretched by a·1.25−0.25, so 0.2
        // maps to 0 and 0.6 to 0.5.
        gl.pass(
            prog(
                "keyAlpha",
                "\nprecision mediump float;\nvarying highp vec2 vUv;\n\nuniform sampler2D uTex; uniform vec4 uKey; uniform vec3 uKeyCo;\nvoid main() {\n  vec3 c = texture2D(uTex, vUv).rgb;\n  float a = clamp(dot(c, uKeyCo) + 1.0, 0.0, 1.0);\n  if (uKey.z > 0.5) a = max(a, clamp(-10.0 * max(c.r, max(c.g, c.b)) + uKey.y * 10.0, 0.0, 1.0));\n  gl_FragColor = vec4(clamp(a * 1.25 - 0.25, 0.0, 1.0));\n}",
            ),
            alphaT.fbo, kw, kh, listOf("uTex" to srcTex),
        ) {
            val k = it.u("uKey")
            // uKey packs 1, the shadow threshold, the shadow gate (on above 0.001) and the edge;
            // the shader reads the threshold and the gate.
            GLES20.glUniform4f(
                k, 1f, params.shadowThr.toFloat(), if (params.shadow > 0.001) 1f else 0f,
                params.edge.toFloat(),
            )
            val co = it.u("uKeyCo")
            GLES20.glUniform3f(co, params.co[0].toFloat(), params.co[1].toFloat(), params.co[2].toFloat())
        }
        val mapT = tgt("key", kw, kh, oneChannel = true)
        // Second pass: the centre plus eight directions at half and full reach are averaged with
        // fixed weights, put through the line x + y·(m − x) with x = featherT and y =
        // featherSlope, then clamped into the min and max of the samples. featherT 0.5, slope 2
        // and mean 0.7 give 0.9, which is then limited to the highest sample seen.
        gl.pass(
            prog(
                "keyMap",
                "\nprecision mediump float;\nvarying highp vec2 vUv;\n\nuniform sampler2D uA; uniform vec4 uKeyFeather; uniform vec2 uKeyReach;\nvec2 dir(int i) {\n  if (i == 0) return vec2(1.0, 0.0); if (i == 1) return vec2(0.70710678, 0.70710678); if (i == 2) return vec2(0.0, 1.0);\n  if (i == 3) return vec2(-0.70710678, 0.70710678); if (i == 4) return vec2(-1.0, 0.0); if (i == 5) return vec2(-0.70710678, -0.70710678);\n  if (i == 6) return vec2(0.0, -1.0); return vec2(0.70710678, -0.70710678);\n}\nvoid main() {\n  float a1 = texture2D(uA, vUv).r;\n  float s = a1; float ws = 1.0; float lo = a1; float hi = a1;\n  for (int i = 0; i < 8; i++) {\n    vec2 d = dir(i) * uKeyReach;\n    float v1 = texture2D(uA, vUv + d * 0.5).r;\n    float v2 = texture2D(uA, vUv + d).r;\n    s += v1 * 0.60653066 + v2 * 0.13533528; ws += 0.60653066 + 0.13533528;\n    lo = min(lo, min(v1, v2)); hi = max(hi, max(v1, v2));\n  }\n  float m = s / ws;\n  float cc = clamp(uKeyFeather.y * m + uKeyFeather.x - uKeyFeather.x * uKeyFeather.y, 0.0, 1.0);\n  gl_FragColor = vec4(min(max(cc, lo), hi));\n}",
            ),
            mapT.fbo, kw, kh, listOf("uA" to alphaT.tex),
        ) {
            val f = it.u("uKeyFeather")
            GLES20.glUniform4f(
                f, params.featherT.toFloat(), params.featherSlope.toFloat(),
                params.featherMix.toFloat(), 0f,
            )
            // Reach in UV units, so the same value spans half as many texels when the map was
            // halved above.
            val r = it.u("uKeyReach")
            GLES20.glUniform2f(
                r, (params.rx * planeUvSz[0]).toFloat(), (params.ry * planeUvSz[1]).toFloat(),
            )
        }
        // Flag 0x10 marks keyMap as valid.
        out.keyMap = mapT.tex
        out.flags = out.flags or 0x10
    }

    /** Scales a source size by mediaMul / mediaDiv, at least 2 pixels per side. */
    private fun sourceSz(srcW: Int, mediaDiv: Double, srcH: Int, mediaMul: Double): Pair<Int, Int> {
        // A 3840-wide source with mediaDiv 3.0 and mediaMul 0.5 gives 640; mediaMul 0.25 gives
        // 320.
        val srcWPx = max(2, (srcW / mediaDiv * mediaMul).roundToInt())
        val srcHPx = max(2, (srcH / mediaDiv * mediaMul).roundToInt())
        return srcWPx to srcHPx
    }

    // result of the CPU body pass: the warp grid (byte or float form), its size, and the skin region with its box


    private fun source(
        src: Int, w: Int, h: Int, r: Double,
        aw: Int, ah: Int, pick: SourceFx.Pick,
    ) {
        // With r the work scale, these are fractions of the work size: at 1920×1080 (r 1.5) the
        // 0.45, 0.5 and 0.25 sizes are 576×324, 640×360 and 320×180; mw0×mh0 equals the 0.5 size
        // and sizes the full masks.
        val (s45w, s45h) = sourceSz(w, r, h, 0.45)
        val (s50w, s50h) = sourceSz(w, r, h, 0.5)
        val (s25w, s25h) = sourceSz(w, r, h, 0.25)
        val (mw0, mh0) = sourceSz(w, r, h, 0.5)
        val beauty = pick.beauty
        // faces are only needed for a retouch or an active relight
        val faceFp: List<Faces.Face> = if (beauty == null && !Relight.on(pick.rig)) emptyList()
            else Faces.facesAt(faces(), pick.srcMs).take(5)

        // --- reshape: the warp steps for every face; the faces are then warped along the full chain
        val shapeSteps = if (beauty != null && faceFp.isNotEmpty()) Reshape.faceSteps(faceFp, w.toDouble(), h.toDouble()) { Retouch.shape(beauty, it.id) } else emptyList()
        // Faces are moved along the warp chain so masks, boxes and makeup line up with the
        // reshaped image; without steps the unwarped faces are used.
        val faceList = if (shapeSteps.isNotEmpty()) faceFp.map { f -> Reshape.warpFace(f, shapeSteps, w.toDouble(), h.toDouble()) } else faceFp

        // Per-face retouch values in face order; the shaders index these by the face slot decoded
        // from mask C.
        val up = faceList.map { Retouch.uniforms(beauty, it.id) }
        // Frame-wide values without a face id, read for whitening and skin clear.
        val up0 = Retouch.uniforms(beauty)
        // any face smoothing / a detail effect this frame?
        val smooth = sourceArr(up, "smooth")
        // Smoothing runs only when some face slot among the first five has a positive value.
        val needsSmooth = faceList.isNotEmpty() && smooth.any { it > 0f }
        val detailKeys = listOf("darkCircles", "smileLines", "brightEye", "teeth", "even", "dewrinkle", "blemishes")
        // Detail runs when any of these seven keys is positive for any face slot.
        val needsDetail = faceList.isNotEmpty() && detailKeys.any { k -> sourceArr(up, k).any { it > 0f } }
        // skin tone: a named preset with a degree above zero, unless skin is switched off
        val tone = beauty?.tone?.let { t -> Retouch.TONES.firstOrNull { it.id == t.id } }
        // Tone needs a known preset, a degree above zero and skin not switched off in beauty.off.
        val hasTone = tone != null && (beauty?.tone?.degree ?: 0f) > 0f && beauty?.off?.get("skin") != true
        // The frame-wide whitening value; it reaches the detail pass as uWhite.
        val teeth = up0["whitening"] ?: 0f
        // Diagnostic bit 4 forces the skin clear to 0.
        val skinClear = if ((AiSpeed.diag and 4) == 0) up0["clear"] ?: 0f else 0f

        val lv = Relight.lightsAt(pick.rig, pick.tSec)
        // Relight is active when the rig yields at least one live light at this time.
        val needsLight = lv.isNotEmpty()
        val cut = pick.cutout
        // the person segmentation feeds only the light mask and the cutout
        val personMask = if (!needsLight && cut == null) -1 else sec("person") { personMaskFor(this, pick) }
        // Only the first two calls log, and only when DEBUG logging is on for the tag.
        if (logged < 2 && Log.isLoggable("RentaroAiPass", Log.DEBUG)) {
            logged++; Log.d("RentaroAiPass", "src=${pick.srcMs} faces=${faceList.size} smooth=$needsSmooth detail=$needsDetail lit=$needsLight cut=${cut != null} person=$personMask")
        }

        // --- global masks
        val (mw, mh) = if (AiSpeed.maskHalf) sourceSz(w, r, h, 0.25) else mw0 to mh0
        val bodyVals = Body.of(beauty)
        // Body masks are wanted only when smoothing or brightening is positive; the pose grid can
        // still run without them.
        val bodyOn = bodyVals != null && ((bodyVals["bodySmooth"] ?: 0f) > 0f || (bodyVals["bodyBrighten"] ?: 0f) > 0f)
        // Face masks are needed by smoothing, detail, whitening, tone and skin clear; relight asks
        // for them separately through needsLight.
        val needsMasks = needsSmooth || needsDetail || teeth > 0f || hasTone || skinClear > 0f
        // The merged pair is tried only when face masks are needed; with it, A and B are its two
        // targets, otherwise the cached mA and mB.
        val skinMoved = if (needsMasks) maskPair(mw, mh) else null
        val mA = skinMoved?.first?.first ?: tgt("mA", mw, mh)
        val mB = skinMoved?.first?.second ?: tgt("mB", mw, mh)
        // C is made without linear filtering: its red channel holds a face index the shaders round
        // with floor(r·8+0.5)−1, and a value interpolated between two indices would name the wrong
        // face.
        val mC0 = tgt("mC", mw, mh, false)
        if (needsMasks || needsLight || bodyOn) {
            // When the faces barely moved and the mode key is unchanged, the previous frame's
            // masks are kept and drawMasks() is skipped.
            val maskStill = masksStill(faceList, mw, mh, w, needsMasks, needsLight, skinMoved != null)
            // want covers masks or light; full draws B and C's index channel for retouch; dome
            // draws C's light channels.
            if (!maskStill) sec("masks") { drawMasks(faceList, mA, mB, mC0, mw, mh, needsMasks || needsLight, needsMasks, needsLight, skinMoved?.second) }
        }

        // --- reshape grid, sampled by the final composite
        var fGw = 0; var fGh = 0; var fSp = 0f
        if (shapeSteps.isNotEmpty()) {
            // Grid nodes sit 6 work pixels apart in source pixels: r 1.5 gives 9 px, so a
            // 1920×1080 frame gets 215×122 nodes, the +2 covering the right and bottom edges.
            fSp = (6.0 * r).toFloat()
            fGw = (w / fSp).toInt() + 2; fGh = (h / fSp).toInt() + 2
            // uploadGrid() also returns the area the steps can move, stored as warpBox.
            val gb = uploadGrid(shapeSteps, fGw, fGh, fSp.toDouble())
            out.grid = gridTex
            out.warp[0] = fGw.toFloat(); out.warp[1] = fGh.toFloat(); out.warp[2] = fSp
            for (bi in 0..3) out.warpBox[bi] = gb[bi].toFloat()
            out.srcSize[0] = w.toFloat(); out.srcSize[1] = h.toFloat()
            // Flag 64 marks the reshape grid as valid.
            out.flags = out.flags or 64
        }

        // --- the beauty region: union of the padded face boxes, clamped to the frame
        var x0 = Double.MAX_VALUE; var y0 = Double.MAX_VALUE
        var x1 = -Double.MAX_VALUE; var y1 = -Double.MAX_VALUE
        for (face in faceList) {
            val geo = Faces.geo(face, w.toDouble(), h.toDouble())
            val box = Faces.box(face)
            // Each face box is padded by 0.6 face widths plus 64 work pixels; a 200-px-wide face
            // at r 1.5 gets 120 + 96 = 216 px.
            val pad = geo.w * 0.6 + 64.0 * r
            x0 = minOf(x0, box[0] * w - pad)
            y0 = minOf(y0, box[1] * h - pad)
            x1 = maxOf(x1, (box[0] + box[2]) * w + pad)
            // The bottom reaches a further 0.9 face heights down to take in the neck.
            y1 = maxOf(y1, (box[1] + box[3]) * h + geo.h * 0.9 + pad)
        }
        // With no faces x0 stays at MAX_VALUE and x1 at −MAX_VALUE, which clamp to w and 0, so
        // regionGood below is false.
        x0 = x0.coerceIn(0.0, w.toDouble())
        x1 = x1.coerceIn(0.0, w.toDouble())
        y0 = y0.coerceIn(0.0, h.toDouble())
        y1 = y1.coerceIn(0.0, h.toDouble())
        val regionGood = faceList.isNotEmpty() && x1 > x0 && y1 > y0
        // Texel step at work size, used by the smoothing and detail passes.
        val rtInvInA = floatArrayOf(1f / aw, 1f / ah)
        // the refinement textures are capped at 640 px on the long side
        val rtScale = maxOf(1.0, maxOf(w, h) / 640.0)
        // The rt base is capped at 640 on the long side: 1920×1080 gives scale 3 and 640×360.
        val rtW = maxOf(2, (w / rtScale).roundToInt())
        val rtH = maxOf(2, (h / rtScale).roundToInt())
        val rtInvTexA = floatArrayOf(1f / rtW, 1f / rtH)   // steps inside the rt base copy
        // The stage functions take bounds and sizes as Ref holders; these wrap plain values.
        fun dRef(v: Double) = Ref.DoubleRef().also { it.element = v }
        fun iRef(v: Int) = Ref.IntRef().also { it.element = v }
        // The stage passes take the region's bounds as x0, width, x1 and y0, height, y1.
        fun drawBase(rw: Int, rh: Int, steps: List<Reshape.Step>, s0: FxGl.Target, srcTex: Int,
                     bx0: Double, bw: Int, bx1: Double, by1: Double, bh: Int, by0: Double,
                     gw: Int, gh: Int, sp: Float, px: FloatArray) =
            baseStage(this, rw, rh, steps, s0, srcTex, dRef(bx0), bw, dRef(bx1), dRef(by0), bh, dRef(by1),
                iRef(gw), iRef(gh), Ref.FloatRef().also { it.element = sp }, px)
        fun drawSmooth(sw: Int, sh: Int, tex: Int, rw: Int, rh: Int,
                       bx0: Double, bw: Int, bx1: Double, by1: Double, bh: Int, by0: Double,
                       px: FloatArray, mask: FxGl.Target, s0: FxGl.Target, ref: FxGl.Target, args: FloatArray): Int {
            // smoothStage() replaces the holder's texture with its result, which this returns.
            val t = iRef(tex)
            smoothStage(sw, sh, this, t, rw, rh, dRef(bx0), bw, dRef(bx1), dRef(by0), bh, dRef(by1), px, mask, s0, ref, args)
            return t.element
        }
        fun drawDetail(dw: Int, dh: Int, boxes: Boolean, tex: Int, rw: Int, rh: Int,
                       bx0: Double, bw: Int, bx1: Double, by1: Double, bh: Int, by0: Double,
                       px: FloatArray, s0: FxGl.Target, a: FxGl.Target, b: FxGl.Target, c: FxGl.Target,
                       size: Int, amount: Float, soft: Boolean, tone: Retouch.Tone?, beauty: Beauty?, faces: List<*>): Int {
            val t = iRef(tex)
            retouchStage(dw, dh, this, boxes, t, rw, rh, dRef(bx0), bw, dRef(bx1), dRef(by0), bh, dRef(by1),
                px, s0, a, b, c, size, amount, soft, tone, beauty, faces)
            return t.element
        }
        fun drawPersonMask(pw: Int, ph: Int, mask: Int, radius: Float, rw: Int, rh: Int): Int {
            val grown = iRef(mask)
            growPass(pw, ph, mask, grown, radius, rw, rh)
            return grown.element
        }
        fun drawLight(lw: Int, lh: Int, person: Int, maskA: FxGl.Target, lights: List<Relight.LiveLight>,
                      sw: Int, sh: Int, pw: Int, ph: Int, maskC: FxGl.Target, p: SourceFx.Pick) =
            sourcePass(lw, lh, iRef(person), maskA, lights, sw, sh, pw, ph, maskC, p)
        // Diagnostic bit 0x80 turns the whole refinement stage off.
        val cIn = regionGood && (needsSmooth || needsDetail || teeth > 0f || hasTone) && (AiSpeed.diag and 0x80) == 0
        if (cIn) {
            val s0 = tgt("s0", rtW, rtH)            // pristine beauty snapshot
            // The base copies the frame at rt size, warped through the grid when there are steps,
            // and stays untouched as the pristine reference.
            sec("rt.base") { drawBase(rtW, rtH, shapeSteps, s0, src, x0, w, x1, y1, h, y0, fGw, fGh, fSp, rtInvTexA) }
            var sF = s0.tex
            // Each stage takes the previous result and returns the texture it wrote, so sF ends as
            // the output of the last one run.
            if (needsSmooth) sec("rt.smooth") { sF = drawSmooth(s45w, s45h, sF, rtW, rtH, x0, w, x1, y1, h, y0, rtInvInA, mA, s0, mC0, smooth) }
            // Detail gets the work width aw, which scales its smile-line threshold.
            if (needsDetail || teeth > 0f || hasTone) sec("rt.detail") { sF = drawDetail(s50w, s50h, needsDetail, sF, rtW, rtH, x0, w, x1, y1, h, y0, rtInvInA, s0, mA, mB, mC0, aw, teeth, hasTone, tone, beauty, up) }
            unscissor()                             // restore the full-frame viewport
            // fxBox stores the region in UV with v flipped: y1 becomes the lower edge 1 − y1/h.
            out.fx = sF; out.s0 = s0.tex; out.fxBox[0] = (x0/w).toFloat(); out.fxBox[1] = (1.0-y1/h).toFloat(); out.fxBox[2] = (x1/w).toFloat(); out.fxBox[3] = (1.0-y0/h).toFloat()
            // Flag 128 marks fx and s0 as valid.
            out.flags = out.flags or 128                  // the frame samples the refined texture + pristine s0 base
        }

        // --- skin clearing, folded into the compose pass
        if (beauty != null && skinClear > 0f) {
            out.clear = skinClear
            // Offsets are given per work texel, so a wider work size gives a smaller UV step.
            out.clearD[0] = (1.3695 / aw).toFloat(); out.clearD[1] = (1.3695 / ah).toFloat()
            // The skin texture handed out is mask A.
            out.skin = mA.tex
            if (regionGood) {
                out.skinBox[0] = (x0/w).toFloat(); out.skinBox[1] = (1.0-y1/h).toFloat(); out.skinBox[2] = (x1/w).toFloat(); out.skinBox[3] = (1.0-y0/h).toFloat()
            } else { out.skinBox[0] = 2f; out.skinBox[1] = 2f; out.skinBox[2] = -1f; out.skinBox[3] = -1f }  // empty box: refine nothing
            // Flag 256 marks the skin clear fields as valid.
            out.flags = out.flags or 256
        }

        // --- makeup: only faces that have at least one layer
        if (beauty != null && faceList.isNotEmpty()) {
            // Faces without any makeup layer are filtered out; the stage runs only when at least
            // one face has a layer.
            val faceMk = faceList.map { MakeupDraw.Paint(it, MakeupData.layers(MakeupData.of(beauty, it.id))) }
            val hasMk = faceMk.filter { it.layers.isNotEmpty() }
            if (hasMk.isNotEmpty()) sec("makeup") { makeupStage(this, hasMk, w, h, beauty, pick) }
        }

        // --- body (pose)
        if (bodyVals != null) {
            // Pose time is rounded to 1/20 ms by bodyTime(), so keys queued ahead from predicted
            // times can match.
            val poseF = Poses.at(poses(), bodyTime(pick.srcMs))
            if (poseF != null) {
                // Body values are percentages; 50 becomes 0.5.
                val bs = (bodyVals["bodySmooth"] ?: 0f) / 100f; val bb = (bodyVals["bodyBrighten"] ?: 0f) / 100f
                // body work (CPU grid + skin tone-ref) at half-res
                val s2w = maxOf(2, (aw * 0.5).roundToInt()); val s2h = maxOf(2, (ah * 0.5).roundToInt())
                val bk = BodyKey(poseF, bodyVals, w, h, bodyOn, s2w, s2h, bodyFloat())
                // Takes work prepared ahead on the body lane when its key matches, otherwise
                // builds it now on this thread.
                val work = sec("body.cpu") { bodyWorkFor(this, bk) }
                if (bodyOn && work.region != null && work.box != null) sec("body.skin") { bodySkinPass(src, aw, ah, work, bs, bb, mA) }
                if (work.grid != null || work.gridF != null) sec("body") { bodyGridPass(work, w, h) }
                // The grid and region have been handed to GL above, so their buffers go back to
                // the pools here.
                bodyRecycle(work)
                // Runs after bodyTake() removed this frame's entry; queued entries not among the
                // next two predicted frames are dropped.
                bodyAheadFor(pick.srcMs, bodyVals, w, h, bodyOn, s2w, s2h)
            }
        }

        // --- relight + cutout: both read the person mask
        val minSide = minOf(w, h).toFloat()
        var personTex = -1
        // Copies the person alpha into the one-channel target p0 at full mask size, which relight
        // and cutout both read.
        if (personMask != -1) sec("person.mask") { personTex = drawPersonMask(mw0, mh0, personMask, minSide, w, h) }
        if (needsLight) sec("light") { drawLight(s25w, s25h, personTex, mA, lv, w, h, mw0, mh0, mC0, pick) }
        // The cutout needs a person mask; without one no cut flag is set.
        if (cut != null && personMask != -1) {
            sec("cut") { cutoutEdges(cut, personTex, mw0, mh0, personMask, minSide, w, h) }
        }
    }

    private fun faceShape(beauty: Beauty, face: Faces.Face): Map<String, Float> {
        return Retouch.shape(beauty, face.id)
    }

    /** Values of one shape key for the first 5 entries, missing → 0. */
    private fun sourceArr(list: List<Map<String, Float>>, g: String): FloatArray =
        FloatArray(5) { list.getOrNull(it)?.get(g) ?: 0f }

    /**
     * Delegates to personAt() with the pick's source time.
     */
    private fun personMaskFor(pass: AiPass, pick: SourceFx.Pick): Int = pass.personAt(pick.srcMs)

    private fun maskStage(
        pass: AiPass,
        list: List<Faces.Face>,
        target: FxGl.Target,
        target1: FxGl.Target,
        target2: FxGl.Target,
        srcW: Int,
        srcH: Int,
        hasMakeup: Boolean,
        hasLive: Boolean,
        triBright: Pair<FxGl.Prog, FxGl.Prog>?
    ) {
        // Diagnostic bit 2 turns want off; the pair's second program is handed on as the merged
        // A-and-B program.
        pass.drawMasks(list, target, target1, target2, srcW, srcH, (AiSpeed.diag and 2) == 0, hasMakeup, hasLive, triBright?.second)
    }

    /** Scissor to the box [x0,x1]×[y0,y1] (top-left source coords) scaled to the target
     *  size and padded by [pad], in bottom-left GL coords. */
    private inline fun sourceScissor(
        x0: Ref.DoubleRef,
        srcW: Int,
        x1: Ref.DoubleRef,
        y0: Ref.DoubleRef,
        srcH: Int,
        y1: Ref.DoubleRef,
        dstW: Int,
        dstH: Int,
        pad: Int = 0
    ) {
        // Left edges round down and right edges up before padding, so the box never shrinks: x0
        // 300 and x1 900 in a 1920 source drawn at 640 with pad 64 give l 36 and r 364.
        val l = ((x0.element * dstW / srcW).toInt() - pad).coerceAtLeast(0)
        val r = (ceil(x1.element * dstW / srcW).toInt() + pad).coerceAtMost(dstW)
        // Top-left source rows are flipped to GL's bottom-left origin: y1 900 of 1080 into 360
        // rows with pad 64 gives 360 − 300 − 64 = −4, clamped to 0.
        val b = (dstH - ceil(y1.element * dstH / srcH).toInt() - pad).coerceAtLeast(0)
        val t = (dstH - (y0.element * dstH / srcH).toInt() + pad).coerceAtMost(dstH)
        // The scissor test stays on after return; unscissor() or a later scissor call must follow.
        GLES20.glEnable(GLES20.GL_SCISSOR_TEST)
        // Diagnostic bit 0x40: scissor to a single pixel.
        if (AiSpeed.diag and 0x40 != 0) GLES20.glScissor(0, 0, 1, 1)
        else GLES20.glScissor(l, b, max(0, r - l), max(0, t - b))
    }

    /**
     * Turns off the scissor test that sourceScissor() leaves on.
     */
    private fun unscissor() = GLES20.glDisable(GLES20.GL_SCISSOR_TEST)

    /** Base pass: warps the source through the deform grid while downsampling it, or only
     *  downsamples when the list is empty. */
    private fun baseStage(
        pass: AiPass,
        srcW: Int,
        srcH: Int,
        list: List<Any>,
        target: FxGl.Target,
        srcTex: Int,
        x0: Ref.DoubleRef,
        srcW1: Int,
        x1: Ref.DoubleRef,
        y0: Ref.DoubleRef,
        srcH1: Int,
        y1: Ref.DoubleRef,
        hw: Ref.IntRef,
        hh: Ref.IntRef,
        sp: Ref.FloatRef,
        px: FloatArray
    ) {
        pass.pt("rt.base") {
            // Scissored to the face region scaled to rt size, with 64 texels of margin.
            sourceScissor(x0, srcW1, x1, y0, srcH1, y1, srcW, srcH, pad = 64)
            if (list.isNotEmpty()) {
                // Grid offsets decode as the 16-bit value/128 − 256 pixels, the inverse of
                // uploadGrid()'s encoding, so a stored 32768 decodes to 0. The four nearest nodes
                // are interpolated bilinearly, the source is sampled at the moved point, and four
                // taps at ± half a texel average it while downsampling.
                val p = pass.prog(
                    "warpDown",
                    """
precision highp float;
varying vec2 vUv;

uniform sampler2D uSrc; uniform sampler2D uGrid; uniform vec2 uSize; uniform vec2 uGsize; uniform float uSp; uniform vec2 uPx;
vec2 off(vec2 ij) {
  vec4 t = texture2D(uGrid, (ij + 0.5) / uGsize);
  return vec2(t.r * 255.0 * 256.0 + t.g * 255.0, t.b * 255.0 * 256.0 + t.a * 255.0) / 128.0 - 256.0;
}
void main() {
  vec2 p0 = vec2(vUv.x, 1.0 - vUv.y) * uSize;
  vec2 g = clamp(p0 / uSp, vec2(0.0), uGsize - 1.001);
  vec2 i0 = floor(g); vec2 f = g - i0;
  vec2 d = mix(mix(off(i0), off(i0 + vec2(1.0, 0.0)), f.x), mix(off(i0 + vec2(0.0, 1.0)), off(i0 + vec2(1.0, 1.0)), f.x), f.y);
  vec2 q = p0 + d;
  vec2 t = vec2(q.x / uSize.x, 1.0 - q.y / uSize.y);
  vec2 e = uPx * 0.5;
  gl_FragColor = 0.25 * (texture2D(uSrc, t + vec2(-e.x, -e.y)) + texture2D(uSrc, t + vec2(e.x, -e.y)) + texture2D(uSrc, t + vec2(-e.x, e.y)) + texture2D(uSrc, t + vec2(e.x, e.y)));
}"""
                )
                pass.gl.pass(p, target.fbo, srcW, srcH, listOf("uSrc" to srcTex, "uGrid" to pass.gridTex)) {
                    // uSize is the source frame size, uGsize the node count and uSp the node
                    // spacing, all in source pixels.
                    GLES20.glUniform2f(it.u("uSize"), srcW1.toFloat(), srcH1.toFloat())
                    GLES20.glUniform2f(it.u("uGsize"), hw.element.toFloat(), hh.element.toFloat())
                    GLES20.glUniform1f(it.u("uSp"), sp.element)
                    GLES20.glUniform2f(it.u("uPx"), px[0], px[1])
                }
            } else {
                val p = pass.prog(
                    "down",
                    """
precision mediump float;
varying highp vec2 vUv;

uniform sampler2D uTex; uniform vec2 uPx;
void main() {
  vec2 d = uPx * 0.5;
  gl_FragColor = 0.25 * (texture2D(uTex, vUv + vec2(-d.x, -d.y)) + texture2D(uTex, vUv + vec2(d.x, -d.y)) + texture2D(uTex, vUv + vec2(-d.x, d.y)) + texture2D(uTex, vUv + vec2(d.x, d.y)));
}"""
                )
                // Without steps only the four-tap downsample runs.
                pass.gl.pass(p, target.fbo, srcW, srcH, listOf("uTex" to srcTex)) { GLES20.glUniform2f(it.u("uPx"), px[0], px[1]) }
            }
        }
    }

    /** First of the shared targets f0..f2 whose texture is neither [target]'s nor in [iss]. */
    private fun sourceNext(
        pass: AiPass,
        mw: Int,
        mh: Int,
        target: FxGl.Target,
        vararg iss: Int
    ): FxGl.Target {
        // Callers exclude at most two of f0..f2, so one is always free; the error is reached only
        // when all three are excluded.
        for (k in 0..2) {
            val x = pass.tgt("f$k", mw, mh)
            if (x.tex !in iss && x.tex != target.tex) return x
        }
        error("no free target")
    }

    /** Retouch chain: edge-aware blur, spot, rings and smoothing; the result's texture
     *  becomes the new [srcTex]. */
    private fun smoothStage(
        srcW: Int,
        srcH: Int,
        pass: AiPass,
        srcTex: Ref.IntRef,
        w: Int,
        h: Int,
        x0: Ref.DoubleRef,
        srcW1: Int,
        x1: Ref.DoubleRef,
        y0: Ref.DoubleRef,
        srcH1: Int,
        y1: Ref.DoubleRef,
        px: FloatArray,
        maskTarget: FxGl.Target,
        srcTarget: FxGl.Target,
        refTarget: FxGl.Target,
        smoothArgs: FloatArray
    ) {
        // Merged half mode makes the edge targets half size and the ring targets a quarter;
        // otherwise full and half: srcW 576 gives 288 and 144, or 576 and 288.
        val r = AiSpeed.rtMerged && AiSpeed.rtHalf
        val hw = if (r) max(2, srcW / 2) else srcW
        val hh = if (r) max(2, srcH / 2) else srcH
        // Created only when the approx path is off.
        val l = lazy { pass.tgt("l0", hw, hh) }
        val t2 = pass.tgt("t1", hw, hh)
        val t3 = pass.tgt("t2", hw, hh)
        val dw = max(2, if (r) srcW / 4 else srcW / 2)
        val dh = max(2, if (r) srcH / 4 else srcH / 2)
        val b1 = lazy { pass.tgt("l1", dw, dh) }
        val b2 = pass.tgt("b3", dw, dh)
        val b3 = pass.tgt("b4", dw, dh)
        // The margin shrinks with the halved targets, 12 against 24 texels.
        sourceScissor(x0, srcW1, x1, y0, srcH1, y1, hw, hh, pad = if (r) 12 else 24)
        val approx = AiSpeed.rtMerged && AiSpeed.rtApprox
        // In approx mode the edge blur reads the input directly instead of a downsampled copy.
        val lumTex = if (approx) srcTex.element else {
            val tex = halfTarget(l).tex
            pass.pt("rt.l0") { halfDownPass(pass, hw, hh, srcTex, l, px, r) }
            tex
        }
        // Horizontal edge-stopping blur into t2, then vertical into t3 with uVar on, which writes
        // a detail measure into alpha for smoothPass().
        pass.pt("rt.edgeH") { horizontalEdgePass(pass, t2, hw, hh, lumTex, maskTarget, srcW) }
        pass.pt("rt.edgeV") { edgePass(pass, t3, hw, hh, t2, lumTex, maskTarget, srcH) }
        // back is a full rt-size f target other than the input and s0; spotPass() writes into it.
        val back = sourceNext(pass, w, h, srcTarget, srcTex.element)
        sourceScissor(x0, srcW1, x1, y0, srcH1, y1, w, h)
        // Spots darker than the blurred layer are lifted inside mask A's skin.
        pass.pt("rt.spot") { spotPass(pass, back, w, h, srcTex, t3, maskTarget) }
        sourceScissor(x0, srcW1, x1, y0, srcH1, y1, dw, dh, pad = if (r) 7 else 14)
        // Outside approx, back is downsampled into b1 for the ring blurs; in approx the strong
        // ring reads back directly.
        if (!approx) {
            pass.pt("rt.l1") { downPass(pass, dw, dh, back, b1, px, r) }
        }
        // Strong then soft range-limited ring blurs give two smoothness levels, b2 and b3.
        pass.pt("rt.ring1") { ringStrong(pass, b2, dw, dh, approx, back, b1, srcW) }
        pass.pt("rt.ring2") { ringSoft(pass, b3, dw, dh, b2, srcW) }
        // The result target excludes both the input and back, which smoothPass() still reads.
        val smoothTarget = sourceNext(pass, w, h, srcTarget, srcTex.element, back.tex)
        sourceScissor(x0, srcW1, x1, y0, srcH1, y1, w, h)
        pass.pt("rt.smooth") {
            smoothPass(
                pass,
                smoothTarget,
                w,
                h,
                srcTex,
                back,
                b2,
                b3,
                t3,
                maskTarget,
                refTarget,
                smoothArgs
            )
        }
        // The holder now names smoothTarget, which the next stage takes as input.
        srcTex.element = smoothTarget.tex
    }

    /**
     * Reading the value forces the lazy target into being.
     */
    private fun halfTarget(l: Lazy<FxGl.Target>): FxGl.Target {
        return l.value
    }

    private fun blurTmpTarget(l: Lazy<FxGl.Target>): FxGl.Target {
        return l.value
    }

    private fun halfDownPass(
        pass: AiPass,
        hw: Int,
        hh: Int,
        srcTex: Ref.IntRef,
        l: Lazy<FxGl.Target>,
        off: FloatArray,
        r: Boolean
    ) {
        // In half mode the tap offset doubles, so the four taps follow the larger step of the
        // smaller target.
        pass.gl.pass(
            pass.prog(
                "down",
                """
precision mediump float;
varying highp vec2 vUv;

uniform sampler2D uTex; uniform vec2 uPx;
void main() {
  vec2 d = uPx * 0.5;
  gl_FragColor = 0.25 * (texture2D(uTex, vUv + vec2(-d.x, -d.y)) + texture2D(uTex, vUv + vec2(d.x, -d.y)) + texture2D(uTex, vUv + vec2(-d.x, d.y)) + texture2D(uTex, vUv + vec2(d.x, d.y)));
}"""
            ),
            halfTarget(l).fbo, hw, hh, listOf("uTex" to srcTex.element)
        ) { GLES20.glUniform2f(it.u("uPx"), off[0] * (if (r) 2 else 1), off[1] * (if (r) 2 else 1)) }
    }

    private fun horizontalEdgePass(
        pass: AiPass,
        t2: FxGl.Target,
        w: Int,
        h: Int,
        srcTex: Int,
        t3: FxGl.Target,
        srcW: Int
    ) {
        // Edge-stopping blur: nine taps along uDir with fixed weights, each reduced by its colour
        // distance from the centre; the blur is kept only where mask A times the skin gate exceeds
        // 0.1. With uVar on, alpha holds min(1, ((orig.g − result.g)·7.07)²), otherwise 1.
        pass.gl.pass(
            pass.prog(
                "edge",
                """
precision mediump float;
varying highp vec2 vUv;

vec3 rgb2hsv(vec3 c) {
  vec4 K = vec4(0.0, -1.0 / 3.0, 2.0 / 3.0, -1.0);
  vec4 p = mix(vec4(c.bg, K.wz), vec4(c.gb, K.xy), step(c.b, c.g));
  vec4 q = mix(vec4(p.xyw, c.r), vec4(c.r, p.yzx), step(p.x, c.r));
  float d = q.x - min(q.w, q.y);
  return vec3(abs(q.z + (q.w - q.y) / (6.0 * d + 1e-4)), d / (q.x + 1e-4), q.x);
}
vec3 hsv2rgb(vec3 c) {
  vec3 p = abs(fract(c.xxx + vec3(1.0, 2.0 / 3.0, 1.0 / 3.0)) * 6.0 - 3.0);
  return c.z * mix(vec3(1.0), clamp(p - 1.0, 0.0, 1.0), c.y);
}
float skinGate(vec3 c) {
  vec3 h = rgb2hsv(c);
  float hue = 1.0 - smoothstep(0.09, 0.12, h.x) * (1.0 - smoothstep(0.86, 0.9, h.x));
  return hue * smoothstep(0.2, 0.23, h.z);
}
float luma(vec3 c) { return dot(c, vec3(0.299, 0.587, 0.114)); }
vec3 liftLut(vec3 c) { return 1.0 - pow(1.0 - c, vec3(1.12)); }
int faceIdx(sampler2D m, highp vec2 uv) { return int(floor(texture2D(m, uv).r * 8.0 + 0.5)) - 1; }

uniform sampler2D uTex; uniform sampler2D uOrig; uniform sampler2D uMaskA; uniform vec2 uDir; uniform float uVar;
float W(int i) { return i == 0 ? 0.18 : i == 1 ? 0.15 : i == 2 ? 0.12 : i == 3 ? 0.09 : 0.05; }
void main() {
  vec4 c0 = texture2D(uTex, vUv);
  float area = texture2D(uMaskA, vUv).r * skinGate(texture2D(uOrig, vUv).rgb);
  vec3 sum = c0.rgb * W(0); float ws = W(0);
  for (int i = 1; i < 5; i++) {
    for (int s = -1; s <= 1; s += 2) {
      vec3 c = texture2D(uTex, vUv + uDir * float(i * s)).rgb;
      float w = W(i) * (1.0 - min(1.0, 5.2486 * length(c - c0.rgb)));
      sum += c * w; ws += w;
    }
  }
  vec3 m = sum / max(ws, 1e-4);
  vec3 r = area > 0.1 ? mix(c0.rgb, m, smoothstep(0.4, 0.5, ws)) : c0.rgb;
  float a = 1.0;
  if (uVar > 0.5) { float g = texture2D(uOrig, vUv).g; float dd = (g - r.g) * 7.07; a = min(1.0, dd * dd); }
  gl_FragColor = vec4(r, a);
}"""
            ),
            t2.fbo, w, h, listOf("uTex" to srcTex, "uOrig" to srcTex, "uMaskA" to t3.tex)
        ) { GLES20.glUniform2f(it.u("uDir"), 2.5f / srcW, 0f); GLES20.glUniform1f(it.u("uVar"), 0f) }
    }

    private fun edgePass(
        pass: AiPass,
        out: FxGl.Target,
        w: Int, h: Int,
        src: FxGl.Target,
        origTex: Int,
        maskTarget: FxGl.Target,
        size: Int,
    ) {
        pass.gl.pass(
            pass.prog("edge", """
precision mediump float;
varying highp vec2 vUv;

vec3 rgb2hsv(vec3 c) {
  vec4 K = vec4(0.0, -1.0 / 3.0, 2.0 / 3.0, -1.0);
  vec4 p = mix(vec4(c.bg, K.wz), vec4(c.gb, K.xy), step(c.b, c.g));
  vec4 q = mix(vec4(p.xyw, c.r), vec4(c.r, p.yzx), step(p.x, c.r));
  float d = q.x - min(q.w, q.y);
  return vec3(abs(q.z + (q.w - q.y) / (6.0 * d + 1e-4)), d / (q.x + 1e-4), q.x);
}
vec3 hsv2rgb(vec3 c) {
  vec3 p = abs(fract(c.xxx + vec3(1.0, 2.0 / 3.0, 1.0 / 3.0)) * 6.0 - 3.0);
  return c.z * mix(vec3(1.0), clamp(p - 1.0, 0.0, 1.0), c.y);
}
float skinGate(vec3 c) {
  vec3 h = rgb2hsv(c);
  float hue = 1.0 - smoothstep(0.09, 0.12, h.x) * (1.0 - smoothstep(0.86, 0.9, h.x));
  return hue * smoothstep(0.2, 0.23, h.z);
}
float luma(vec3 c) { return dot(c, vec3(0.299, 0.587, 0.114)); }
vec3 liftLut(vec3 c) { return 1.0 - pow(1.0 - c, vec3(1.12)); }
int faceIdx(sampler2D m, highp vec2 uv) { return int(floor(texture2D(m, uv).r * 8.0 + 0.5)) - 1; }

uniform sampler2D uTex; uniform sampler2D uOrig; uniform sampler2D uMaskA; uniform vec2 uDir; uniform float uVar;
float W(int i) { return i == 0 ? 0.18 : i == 1 ? 0.15 : i == 2 ? 0.12 : i == 3 ? 0.09 : 0.05; }
void main() {
  vec4 c0 = texture2D(uTex, vUv);
  float area = texture2D(uMaskA, vUv).r * skinGate(texture2D(uOrig, vUv).rgb);
  vec3 sum = c0.rgb * W(0); float ws = W(0);
  for (int i = 1; i < 5; i++) {
    for (int s = -1; s <= 1; s += 2) {
      vec3 c = texture2D(uTex, vUv + uDir * float(i * s)).rgb;
      float w = W(i) * (1.0 - min(1.0, 5.2486 * length(c - c0.rgb)));
      sum += c * w; ws += w;
    }
  }
  vec3 m = sum / max(ws, 1e-4);
  vec3 r = area > 0.1 ? mix(c0.rgb, m, smoothstep(0.4, 0.5, ws)) : c0.rgb;
  float a = 1.0;
  if (uVar > 0.5) { float g = texture2D(uOrig, vUv).g; float dd = (g - r.g) * 7.07; a = min(1.0, dd * dd); }
  gl_FragColor = vec4(r, a);
}"""),
            out.fbo, w, h,
            listOf("uTex" to src.tex, "uOrig" to origTex, "uMaskA" to maskTarget.tex),
        ) {
            // Vertical direction at 2.5 texels of the given height, with uVar on.
            GLES20.glUniform2f(it.u("uDir"), 0f, 2.5f / size)
            GLES20.glUniform1f(it.u("uVar"), 1f)
        }
    }

    private fun spotPass(
        pass: AiPass,
        out: FxGl.Target,
        w: Int, h: Int,
        tex: Ref.IntRef,
        blur: FxGl.Target,
        maskTarget: FxGl.Target,
    ) {
        // c grows as the pixel's green falls below its blur; between 0.5 and 5 the lift grows
        // linearly, so c 2 gives 0.533 times the skin area, and outside that range nothing
        // changes.
        pass.gl.pass(
            pass.prog("spot", """
precision mediump float;
varying highp vec2 vUv;

vec3 rgb2hsv(vec3 c) {
  vec4 K = vec4(0.0, -1.0 / 3.0, 2.0 / 3.0, -1.0);
  vec4 p = mix(vec4(c.bg, K.wz), vec4(c.gb, K.xy), step(c.b, c.g));
  vec4 q = mix(vec4(p.xyw, c.r), vec4(c.r, p.yzx), step(p.x, c.r));
  float d = q.x - min(q.w, q.y);
  return vec3(abs(q.z + (q.w - q.y) / (6.0 * d + 1e-4)), d / (q.x + 1e-4), q.x);
}
vec3 hsv2rgb(vec3 c) {
  vec3 p = abs(fract(c.xxx + vec3(1.0, 2.0 / 3.0, 1.0 / 3.0)) * 6.0 - 3.0);
  return c.z * mix(vec3(1.0), clamp(p - 1.0, 0.0, 1.0), c.y);
}
float skinGate(vec3 c) {
  vec3 h = rgb2hsv(c);
  float hue = 1.0 - smoothstep(0.09, 0.12, h.x) * (1.0 - smoothstep(0.86, 0.9, h.x));
  return hue * smoothstep(0.2, 0.23, h.z);
}
float luma(vec3 c) { return dot(c, vec3(0.299, 0.587, 0.114)); }
vec3 liftLut(vec3 c) { return 1.0 - pow(1.0 - c, vec3(1.12)); }
int faceIdx(sampler2D m, highp vec2 uv) { return int(floor(texture2D(m, uv).r * 8.0 + 0.5)) - 1; }

uniform sampler2D uSrc; uniform sampler2D uBlur; uniform sampler2D uMaskA;
void main() {
  vec3 s = texture2D(uSrc, vUv).rgb;
  vec3 b = texture2D(uBlur, vUv).rgb;
  float area = texture2D(uMaskA, vUv).r * skinGate(s);
  float c = 28.87 * max(b.g - s.g, 0.0);
  float k = (c > 0.5 && c < 5.0) ? area * (0.0889 * c + 0.355) : 0.0;
  gl_FragColor = vec4(mix(s, liftLut(s), k), 1.0);
}"""),
            out.fbo, w, h,
            listOf("uSrc" to tex.element, "uBlur" to blur.tex, "uMaskA" to maskTarget.tex),
        ) {}
    }

    private fun downPass(
        pass: AiPass,
        w: Int, h: Int,
        src: FxGl.Target,
        dst: Lazy<FxGl.Target>,
        gains: FloatArray,
        boxes: Boolean,
    ) {
        pass.gl.pass(
            pass.prog("down", """
precision mediump float;
varying highp vec2 vUv;

uniform sampler2D uTex; uniform vec2 uPx;
void main() {
  vec2 d = uPx * 0.5;
  gl_FragColor = 0.25 * (texture2D(uTex, vUv + vec2(-d.x, -d.y)) + texture2D(uTex, vUv + vec2(d.x, -d.y)) + texture2D(uTex, vUv + vec2(-d.x, d.y)) + texture2D(uTex, vUv + vec2(d.x, d.y)));
}"""),
            dst.value.fbo, w, h,
            listOf("uTex" to src.tex),
        ) {
            // Tap spacing is 4 texels of the passed step in half mode and 2 otherwise.
            GLES20.glUniform2f(
                it.u("uPx"),
                gains[0] * (if (boxes) 4f else 2f),
                gains[1] * (if (boxes) 4f else 2f),
            )
        }
    }

    private fun ringStrong(
        pass: AiPass,
        out: FxGl.Target,
        w: Int, h: Int,
        merged: Boolean,
        mergedSrc: FxGl.Target,
        lazySrc: Lazy<FxGl.Target>,
        scale: Int,
    ) {
        // Twelve directions at three radii give 36 samples plus the centre, each weighted 1 −
        // min(1, dg²·uK) on its green difference: with uK 50 a difference of 0.1 gets 0.5 and
        // about 0.14 or more gets 0.
        pass.gl.pass(
            pass.prog("ring", """
precision mediump float;
varying highp vec2 vUv;

uniform sampler2D uTex; uniform vec2 uPx; uniform float uK; uniform float uScale;
vec2 D(int i) {
  if (i == 0) return vec2(5.0, 0.0); if (i == 1) return vec2(4.0, 3.0); if (i == 2) return vec2(3.0, 4.0); if (i == 3) return vec2(0.0, 5.0);
  if (i == 4) return vec2(-3.0, 4.0); if (i == 5) return vec2(-4.0, 3.0); if (i == 6) return vec2(-5.0, 0.0); if (i == 7) return vec2(-4.0, -3.0);
  if (i == 8) return vec2(-3.0, -4.0); if (i == 9) return vec2(0.0, -5.0); if (i == 10) return vec2(3.0, -4.0); return vec2(4.0, -3.0);
}
void main() {
  vec3 c0 = texture2D(uTex, vUv).rgb;
  vec3 sum = c0; float ws = 1.0;
  for (int r = 0; r < 3; r++) {
    float R = r == 0 ? 0.6 : r == 1 ? 1.2 : 4.0;
    for (int i = 0; i < 12; i++) {
      vec3 c = texture2D(uTex, vUv + D(i) * R * uScale * uPx).rgb;
      float dg = c.g - c0.g;
      float w = 1.0 - min(1.0, dg * dg * uK);
      sum += c * w; ws += w;
    }
  }
  gl_FragColor = vec4(sum / ws, 1.0);
}"""),
            out.fbo, w, h,
            listOf("uTex" to if (merged) mergedSrc.tex else lazySrc.value.tex),
        ) {
            GLES20.glUniform2f(it.u("uPx"), 1f / w, 1f / h)
            GLES20.glUniform1f(it.u("uK"), 50f)
            // uScale is w·0.45 over the passed size, so the ring radius follows the ratio of this
            // target to that size.
            GLES20.glUniform1f(it.u("uScale"), w * 0.45f / scale)
        }
    }

    private fun ringSoft(
        pass: AiPass,
        out: FxGl.Target,
        w: Int, h: Int,
        src: FxGl.Target,
        scale: Int,
    ) {
        pass.gl.pass(
            pass.prog("ring", """
precision mediump float;
varying highp vec2 vUv;

uniform sampler2D uTex; uniform vec2 uPx; uniform float uK; uniform float uScale;
vec2 D(int i) {
  if (i == 0) return vec2(5.0, 0.0); if (i == 1) return vec2(4.0, 3.0); if (i == 2) return vec2(3.0, 4.0); if (i == 3) return vec2(0.0, 5.0);
  if (i == 4) return vec2(-3.0, 4.0); if (i == 5) return vec2(-4.0, 3.0); if (i == 6) return vec2(-5.0, 0.0); if (i == 7) return vec2(-4.0, -3.0);
  if (i == 8) return vec2(-3.0, -4.0); if (i == 9) return vec2(0.0, -5.0); if (i == 10) return vec2(3.0, -4.0); return vec2(4.0, -3.0);
}
void main() {
  vec3 c0 = texture2D(uTex, vUv).rgb;
  vec3 sum = c0; float ws = 1.0;
  for (int r = 0; r < 3; r++) {
    float R = r == 0 ? 0.6 : r == 1 ? 1.2 : 4.0;
    for (int i = 0; i < 12; i++) {
      vec3 c = texture2D(uTex, vUv + D(i) * R * uScale * uPx).rgb;
      float dg = c.g - c0.g;
      float w = 1.0 - min(1.0, dg * dg * uK);
      sum += c * w; ws += w;
    }
  }
  gl_FragColor = vec4(sum / ws, 1.0);
}"""),
            out.fbo, w, h,
            listOf("uTex" to src.tex),
        ) {
            GLES20.glUniform2f(it.u("uPx"), 1f / w, 1f / h)
            // uK 25 loosens the cut: a green difference of 0.1 keeps 0.75 of its weight.
            GLES20.glUniform1f(it.u("uK"), 25f)
            GLES20.glUniform1f(it.u("uScale"), w * 0.45f / scale)
        }
    }

    private fun smoothPass(
        pass: AiPass,
        out: FxGl.Target,
        w: Int, h: Int,
        tex: Ref.IntRef,
        pre: FxGl.Target,
        b3: FxGl.Target,
        b4: FxGl.Target,
        varT: FxGl.Target,
        maskA: FxGl.Target,
        maskC: FxGl.Target,
        gains: FloatArray,
    ) {
        // Only pixels whose face slot from mask C has a positive value change. b4 plus the detail
        // pre − b3 evens the skin, and b4 itself is mixed in by s: intensity 0.3 gives s 0.3 and
        // blend t 0.5, intensity 0.8 gives s 0.5 and t 1.0. kMin lowers the effect where the
        // detail alpha is high (v 0.5 halves it), and output alpha is 1 − t·s·area.
        pass.gl.pass(
            pass.prog("smooth", """
precision mediump float;
varying highp vec2 vUv;

vec3 rgb2hsv(vec3 c) {
  vec4 K = vec4(0.0, -1.0 / 3.0, 2.0 / 3.0, -1.0);
  vec4 p = mix(vec4(c.bg, K.wz), vec4(c.gb, K.xy), step(c.b, c.g));
  vec4 q = mix(vec4(p.xyw, c.r), vec4(c.r, p.yzx), step(p.x, c.r));
  float d = q.x - min(q.w, q.y);
  return vec3(abs(q.z + (q.w - q.y) / (6.0 * d + 1e-4)), d / (q.x + 1e-4), q.x);
}
vec3 hsv2rgb(vec3 c) {
  vec3 p = abs(fract(c.xxx + vec3(1.0, 2.0 / 3.0, 1.0 / 3.0)) * 6.0 - 3.0);
  return c.z * mix(vec3(1.0), clamp(p - 1.0, 0.0, 1.0), c.y);
}
float skinGate(vec3 c) {
  vec3 h = rgb2hsv(c);
  float hue = 1.0 - smoothstep(0.09, 0.12, h.x) * (1.0 - smoothstep(0.86, 0.9, h.x));
  return hue * smoothstep(0.2, 0.23, h.z);
}
float luma(vec3 c) { return dot(c, vec3(0.299, 0.587, 0.114)); }
vec3 liftLut(vec3 c) { return 1.0 - pow(1.0 - c, vec3(1.12)); }
int faceIdx(sampler2D m, highp vec2 uv) { return int(floor(texture2D(m, uv).r * 8.0 + 0.5)) - 1; }

uniform sampler2D uSrc; uniform sampler2D uPre; uniform sampler2D uB3; uniform sampler2D uB4; uniform sampler2D uVarT;
uniform sampler2D uMaskA; uniform sampler2D uMaskC; uniform float uI[5];
void main() {
  vec3 orig = texture2D(uSrc, vUv).rgb;
  int idx = faceIdx(uMaskC, vUv);
  float I = 0.0;
  for (int i = 0; i < 5; i++) if (i == idx) I = uI[i];
  if (I <= 0.0) { gl_FragColor = vec4(orig, 1.0); return; }
  vec3 pre = texture2D(uPre, vUv).rgb; vec3 b3 = texture2D(uB3, vUv).rgb; vec3 b4 = texture2D(uB4, vUv).rgb;
  float v = texture2D(uVarT, vUv).a;
  float kMin = 1.0 - v / (v + 0.5);
  float area = texture2D(uMaskA, vUv).r * skinGate(orig) * kMin;
  vec3 even = clamp(b4 + (pre - b3), 0.0, 1.0);
  vec3 r = mix(pre, even, area);
  float s = I < 0.6 ? 0.3 : I - 0.3;
  r = mix(r, b4, s * area);
  float t = I < 0.6 ? 1.67 * I : 1.0;
  // (alpha: the share of the finest detail kept, b4 holding none of it, for the clip pass to put back)
  gl_FragColor = vec4(mix(orig, r, t), 1.0 - t * s * area);
}"""),
            out.fbo, w, h,
            listOf(
                "uSrc" to tex.element, "uPre" to pre.tex, "uB3" to b3.tex, "uB4" to b4.tex, "uVarT" to varT.tex,
                "uMaskA" to maskA.tex, "uMaskC" to maskC.tex,
            ),
        ) { GLES20.glUniform1fv(it.u("uI"), 5, gains, 0) }
    }

    internal fun retouchStage(
        w: Int, h: Int,
        pass: AiPass,
        boxes: Boolean,
        srcTex: Ref.IntRef,
        outW: Int, outH: Int,
        clipX: Ref.DoubleRef,
        clipPad: Int,
        clipY: Ref.DoubleRef,
        clipW: Ref.DoubleRef,
        clipLimit: Int,
        clipH: Ref.DoubleRef,
        gains: FloatArray,
        base: FxGl.Target,
        detailA: FxGl.Target,
        detailB: FxGl.Target,
        detailC: FxGl.Target,
        size: Int,
        amount: Float,
        soft: Boolean,
        tone: Retouch.Tone?,
        beauty: Beauty?,
        faces: List<*>,
    ) {
        // Half-resolution box targets; the h* targets are only created when the fallback path reads them
        val halfW = maxOf(2, w / 2)
        // Half-size targets for the blurred bands b1 and b2.
        val halfH = maxOf(2, h / 2)
        val b1 = pass.tgt("b1", halfW, halfH)
        val b2 = pass.tgt("b2", halfW, halfH)
        // Scratch targets created only when the separable boxBlur() path reads them.
        val h0 = lazy { pass.tgt("h0", halfW, halfH) }
        val h1 = lazy { pass.tgt("h1", halfW, halfH) }
        val h2 = lazy { pass.tgt("h2", halfW, halfH) }
        // The blurred bands are built only when detail is on; otherwise detailPass() reads the
        // input in their place.
        if (boxes) {
            // Merged mode blurs in two 5×5 passes; otherwise five passes: a downsample and four
            // separable 5-tap boxes.
            if (AiSpeed.rtMerged) {
                pass.pt("rt.boxes") {
                    box2Blur(halfW, halfH, pass, b1, srcTex, b2, clipX, clipPad, clipY, clipW, clipLimit, clipH, w, h, gains)
                }
            } else {
                pass.pt("rt.boxes") {
                    boxBlur(
                        halfW, halfH, pass, srcTex, b1, b2, clipX, clipPad, clipY, clipW, clipLimit, clipH,
                        h0, gains, h1, h, w, h2,
                    )
                }
            }
        }
        // next differs from the input and from base, so detailPass() can read the input while
        // writing.
        val next = sourceNext(pass, outW, outH, base, srcTex.element)
        // The clip arguments arrive in sourceScissor() order: x0, source width, x1, y0, source
        // height, y1.
        sourceScissor(clipX, clipPad, clipY, clipW, clipLimit, clipH, outW, outH)
        pass.pt("rt.detail") {
            // faces holds the per-face value maps built by source().
            @Suppress("UNCHECKED_CAST")
            detailPass(
                pass, next, outW, outH, srcTex, boxes, b1, b2, detailA, detailB, detailC,
                gains, size, amount, soft, tone, beauty, faces as List<Map<String, Float>>,
            )
        }
        srcTex.element = next.tex
    }

    // Blurs the scissored region in two steps: a 5x5 box over a 2x2 downsample into [tmpTgt],
    // then a wider 5x5 box of that into [outTgt].
    private fun box2Blur(
        w: Int, h: Int, pass: AiPass, tmpTgt: FxGl.Target, tex: Ref.IntRef, outTgt: FxGl.Target,
        rx: Ref.DoubleRef, x0: Int, ry: Ref.DoubleRef, rw: Ref.DoubleRef, y0: Int, rh: Ref.DoubleRef,
        spanA: Int, spanB: Int, texel: FloatArray
    ) {
        // The bands are computed at half size with 14 texels of scissor margin.
        sourceScissor(rx, x0, ry, rw, y0, rh, w, h, 14)
        // Each of the 25 taps is itself a four-tap downsample, so one pixel costs 100 fetches; the
        // step is 4.2 over the span.
        pass.gl.pass(
            pass.prog(
                "box2down",
                """
precision mediump float;
varying highp vec2 vUv;

uniform sampler2D uTex; uniform vec2 uDir; uniform vec2 uPx;
vec3 down(highp vec2 p) {
  vec2 d = uPx * 0.5;
  return 0.25 * (texture2D(uTex, p + vec2(-d.x, -d.y)).rgb + texture2D(uTex, p + vec2(d.x, -d.y)).rgb + texture2D(uTex, p + vec2(-d.x, d.y)).rgb + texture2D(uTex, p + vec2(d.x, d.y)).rgb);
}
void main() {
  highp vec3 s = vec3(0.0);
  for (int i = -2; i <= 2; i++) for (int j = -2; j <= 2; j++) s += down(vUv + uDir * vec2(float(j), float(i)));
  gl_FragColor = vec4(s / 25.0, 1.0);
}"""
            ),
            tmpTgt.fbo, w, h, listOf("uTex" to tex.element)
        ) {
            GLES20.glUniform2f(it.u("uDir"), 4.2f / spanA, 4.2f / spanB)
            GLES20.glUniform2f(it.u("uPx"), texel[0] * 2f, texel[1] * 2f)
        }
        pass.gl.pass(
            pass.prog(
                "box2",
                """
precision mediump float;
varying highp vec2 vUv;

uniform sampler2D uTex; uniform vec2 uDir;
void main() {
  highp vec3 s = vec3(0.0);
  for (int i = -2; i <= 2; i++) for (int j = -2; j <= 2; j++) s += texture2D(uTex, vUv + uDir * vec2(float(j), float(i))).rgb;
  gl_FragColor = vec4(s / 25.0, 1.0);
}"""
            ),
            outTgt.fbo, w, h, listOf("uTex" to tmpTgt.tex)
        ) {
            // The second box uses twice the step, 8.4, so b2 is the wider band.
            GLES20.glUniform2f(it.u("uDir"), 8.4f / spanA, 8.4f / spanB)
        }
    }

    // Downsamples the scissored region, then runs separable 5-tap box blurs at a near and a far
    // radius into [nearTgt] and [farTgt].
    private fun boxBlur(
        w: Int, h: Int, pass: AiPass, tex: Ref.IntRef, nearTgt: FxGl.Target, farTgt: FxGl.Target,
        rx: Ref.DoubleRef, x0: Int, ry: Ref.DoubleRef, rw: Ref.DoubleRef, y0: Int, rh: Ref.DoubleRef,
        halfLazy: Lazy<FxGl.Target>, texel: FloatArray, nearTmpLazy: Lazy<FxGl.Target>,
        spanA: Int, spanB: Int, farTmpLazy: Lazy<FxGl.Target>
    ) {
        // Downsample into h0, then vertical and horizontal 5-tap boxes at step 4.2 into b1, then
        // at 8.4 from b1 into b2.
        sourceScissor(rx, x0, ry, rw, y0, rh, w, h, 14)
        pass.gl.pass(
            pass.prog(
                "down",
                """
precision mediump float;
varying highp vec2 vUv;

uniform sampler2D uTex; uniform vec2 uPx;
void main() {
  vec2 d = uPx * 0.5;
  gl_FragColor = 0.25 * (texture2D(uTex, vUv + vec2(-d.x, -d.y)) + texture2D(uTex, vUv + vec2(d.x, -d.y)) + texture2D(uTex, vUv + vec2(-d.x, d.y)) + texture2D(uTex, vUv + vec2(d.x, d.y)));
}"""
            ),
            halfTarget(halfLazy).fbo, w, h, listOf("uTex" to tex.element)
        ) {
            GLES20.glUniform2f(it.u("uPx"), texel[0] * 2f, texel[1] * 2f)
        }
        pass.gl.pass(
            pass.prog(
                "box",
                """
precision mediump float;
varying highp vec2 vUv;

uniform sampler2D uTex; uniform vec2 uDir;
void main() {
  vec3 s = vec3(0.0);
  for (int i = -2; i <= 2; i++) s += texture2D(uTex, vUv + uDir * float(i)).rgb;
  gl_FragColor = vec4(s / 5.0, 1.0);
}"""
            ),
            blurTmpTarget(nearTmpLazy).fbo, w, h, listOf("uTex" to halfTarget(halfLazy).tex)
        ) {
            // spanA is the height and spanB the width here, so vertical steps divide by the
            // height.
            GLES20.glUniform2f(it.u("uDir"), 0f, 4.2f / spanA)
        }
        pass.gl.pass(
            pass.prog(
                "box",
                """
precision mediump float;
varying highp vec2 vUv;

uniform sampler2D uTex; uniform vec2 uDir;
void main() {
  vec3 s = vec3(0.0);
  for (int i = -2; i <= 2; i++) s += texture2D(uTex, vUv + uDir * float(i)).rgb;
  gl_FragColor = vec4(s / 5.0, 1.0);
}"""
            ),
            nearTgt.fbo, w, h, listOf("uTex" to blurTmpTarget(nearTmpLazy).tex)
        ) {
            GLES20.glUniform2f(it.u("uDir"), 4.2f / spanB, 0f)
        }
        pass.gl.pass(
            pass.prog(
                "box",
                """
precision mediump float;
varying highp vec2 vUv;

uniform sampler2D uTex; uniform vec2 uDir;
void main() {
  vec3 s = vec3(0.0);
  for (int i = -2; i <= 2; i++) s += texture2D(uTex, vUv + uDir * float(i)).rgb;
  gl_FragColor = vec4(s / 5.0, 1.0);
}"""
            ),
            blurTmpTarget(farTmpLazy).fbo, w, h, listOf("uTex" to nearTgt.tex)
        ) {
            GLES20.glUniform2f(it.u("uDir"), 0f, 8.4f / spanA)
        }
        pass.gl.pass(
            pass.prog(
                "box",
                """
precision mediump float;
varying highp vec2 vUv;

uniform sampler2D uTex; uniform vec2 uDir;
void main() {
  vec3 s = vec3(0.0);
  for (int i = -2; i <= 2; i++) s += texture2D(uTex, vUv + uDir * float(i)).rgb;
  gl_FragColor = vec4(s / 5.0, 1.0);
}"""
            ),
            farTgt.fbo, w, h, listOf("uTex" to blurTmpTarget(farTmpLazy).tex)
        ) {
            GLES20.glUniform2f(it.u("uDir"), 8.4f / spanB, 0f)
        }
    }

    // Per-face retouch (dark circles, smile lines, eyes, teeth, evenness, wrinkles, blemishes)
    // plus skin whitening and tone, driven by the face masks and the blurred layers.
    private fun detailPass(
        pass: AiPass, tgtA: FxGl.Target, w: Int, h: Int, tex: Ref.IntRef, dual: Boolean,
        b1Tgt: FxGl.Target, b2Tgt: FxGl.Target, maskATgt: FxGl.Target,
        maskBTgt: FxGl.Target, maskCTgt: FxGl.Target, texel: FloatArray,
        width: Int, white: Float, toneOn: Boolean, tone: Retouch.Tone?,
        beauty: Beauty?, list: List<Map<String, Float>>
    ) {
        // The face comes from mask C's index, and each retouch reads its own mask channel: A.b
        // dark circles, B.r smile lines, A.r evenness, wrinkles and blemishes, B.g eyes, B.b
        // teeth, A.g skin. lowSwap replaces the band b1 by b2 while keeping detail above b1.
        // Whitening and tone apply wherever there is skin, inside a face slot or not, and alpha
        // passes through from the input.
        pass.gl.pass(
            pass.prog(
                "detail",
                """
precision mediump float;
varying highp vec2 vUv;

vec3 rgb2hsv(vec3 c) {
  vec4 K = vec4(0.0, -1.0 / 3.0, 2.0 / 3.0, -1.0);
  vec4 p = mix(vec4(c.bg, K.wz), vec4(c.gb, K.xy), step(c.b, c.g));
  vec4 q = mix(vec4(p.xyw, c.r), vec4(c.r, p.yzx), step(p.x, c.r));
  float d = q.x - min(q.w, q.y);
  return vec3(abs(q.z + (q.w - q.y) / (6.0 * d + 1e-4)), d / (q.x + 1e-4), q.x);
}
vec3 hsv2rgb(vec3 c) {
  vec3 p = abs(fract(c.xxx + vec3(1.0, 2.0 / 3.0, 1.0 / 3.0)) * 6.0 - 3.0);
  return c.z * mix(vec3(1.0), clamp(p - 1.0, 0.0, 1.0), c.y);
}
float skinGate(vec3 c) {
  vec3 h = rgb2hsv(c);
  float hue = 1.0 - smoothstep(0.09, 0.12, h.x) * (1.0 - smoothstep(0.86, 0.9, h.x));
  return hue * smoothstep(0.2, 0.23, h.z);
}
float luma(vec3 c) { return dot(c, vec3(0.299, 0.587, 0.114)); }
vec3 liftLut(vec3 c) { return 1.0 - pow(1.0 - c, vec3(1.12)); }
int faceIdx(sampler2D m, highp vec2 uv) { return int(floor(texture2D(m, uv).r * 8.0 + 0.5)) - 1; }

uniform sampler2D uTex; uniform sampler2D uB1; uniform sampler2D uB2; uniform sampler2D uMaskA; uniform sampler2D uMaskB; uniform sampler2D uMaskC;
uniform vec2 uPx; uniform float uWidth;
uniform float uDark[5]; uniform float uSmile[5]; uniform float uEye[5]; uniform float uTeeth[5];
uniform float uEven[5]; uniform float uDewr[5]; uniform float uBlem[5];
uniform float uWhite; uniform float uToneOn; uniform vec3 uTone; uniform float uToneCool; uniform float uDegree; uniform float uWarm;
vec3 teethLut(vec3 c) {
  float l = luma(c);
  vec3 d = mix(c, vec3(l), 0.8);
  float k = 0.14 + 0.48 * pow(clamp((l - 0.45) / 0.33, 0.0, 1.0), 1.5);
  return d + (1.0 - d) * k;
}
vec3 whiteLut(vec3 c) { vec3 r = 1.0 - pow(1.0 - c, vec3(1.25)); r.b += 0.025 * (1.0 - r.b); return r; }
vec3 toned(vec3 c) {
  vec3 h = rgb2hsv(c);
  h.x = fract(h.x + uTone.y / 360.0);
  h.y = clamp(h.y * (1.0 + uTone.z), 0.0, 1.0);
  vec3 r = hsv2rgb(h);
  r = clamp(r + uTone.x * (1.0 - 0.35 * abs(2.0 * luma(r) - 1.0)), 0.0, 1.0);
  if (uToneCool > 0.0) r = mix(r, r * vec3(0.97, 1.0, 1.04), uToneCool);
  return r;
}
void main() {
  vec4 s4 = texture2D(uTex, vUv);
  vec3 s = s4.rgb;
  vec4 A = texture2D(uMaskA, vUv); vec4 B = texture2D(uMaskB, vUv);
  int idx = faceIdx(uMaskC, vUv);
  vec3 b1 = texture2D(uB1, vUv).rgb; vec3 b2 = texture2D(uB2, vUv).rgb;
  float gate = skinGate(s);
  vec3 r = s;
  if (idx >= 0) {
    float dI = 0.0; float sI = 0.0; float eI = 0.0; float wI = 0.0; float bI = 0.0; float yI = 0.0; float tI = 0.0;
    for (int i = 0; i < 5; i++) if (i == idx) { dI = uDark[i]; sI = uSmile[i]; eI = uEven[i]; wI = uDewr[i]; bI = uBlem[i]; yI = uEye[i]; tI = uTeeth[i]; }
    vec3 lowSwap = clamp(b2 + (r - b1), 0.0, 1.0);
    if (dI > 0.0 && A.b > 0.0) {
      float diff = clamp(15.0 * (lowSwap.r - r.r) + 1.0, 0.0, 1.0);
      vec3 n = mix(lowSwap, liftLut(lowSwap), 0.4 * A.b);
      r = mix(r, n, dI * A.b * diff);
    }
    if (sI > 0.0 && B.r > 0.0) {
      float diff = clamp(5.0 * max(1.0, 1080.0 / uWidth) * (lowSwap.r - r.r) + 1.0, 0.0, 1.0);
      vec3 n = mix(lowSwap, liftLut(lowSwap), 0.4 * B.r);
      r = mix(r, n, sI * B.r * diff);
    }
    if (eI > 0.0) r = mix(r, clamp(b2 + (r - b1) * 0.85, 0.0, 1.0), eI * 0.75 * A.r * gate);
    if (wI > 0.0) { vec3 up = r + max(b1 - r, vec3(0.0)) * 0.85; r = mix(r, up, wI * A.r * gate); }
    if (bI > 0.0) {
      float spot = clamp((luma(b1) - luma(r) - 0.025) * 14.0, 0.0, 1.0);
      r = mix(r, clamp(b1 + (r - b1) * 0.25, 0.0, 1.0), bI * spot * A.r * gate);
    }
    if (yI > 0.0 && B.g > 0.0) {
      vec3 m = vec3(0.0);
      for (int i = -2; i <= 2; i++) for (int j = -2; j <= 2; j++) m += texture2D(uTex, vUv + vec2(float(i) * 2.2, float(j) * 2.6) * uPx).rgb;
      m /= 25.0;
      vec3 boosted = clamp(m + 3.0 * (r - m), 0.0, 1.0);
      r = mix(r, max(r, boosted), yI * B.g * 0.5);
    }
    if (tI > 0.0 && B.b > 0.0) {
      vec3 hv = rgb2hsv(r);
      float yellow = smoothstep(0.04, 0.07, hv.x) * (1.0 - smoothstep(0.17, 0.22, hv.x));
      float teeth = smoothstep(0.38, 0.55, luma(r)) * max(1.0 - smoothstep(0.12, 0.3, hv.y), yellow * (1.0 - smoothstep(0.35, 0.55, hv.y)));
      r = mix(r, mix(r, teethLut(r), min(1.0, B.b * teeth * 1.4)), tI);
    }
  }
  float skin = A.g * gate;
  if (uWhite > 0.0) r = mix(r, mix(r, whiteLut(r), uWhite), skin);
  if (uToneOn > 0.5) {
    vec3 t = mix(r, toned(r), skin);
    r = mix(r, t, uDegree);
    float w = 2.0 * uWarm * (uWarm < 0.0 ? 0.2 : 0.3);
    vec3 warmed = w > 0.0 ? r * vec3(1.0 + 0.10 * w, 1.0 + 0.03 * w, 1.0 - 0.10 * w) : r * vec3(1.0 + 0.10 * w, 1.0, 1.0 - 0.12 * w);
    r = mix(r, clamp(warmed, 0.0, 1.0), min(1.0, abs(w) * 4.0) * skin);
  }
  gl_FragColor = vec4(r, s4.a);
}"""
            ),
            tgtA.fbo, w, h, listOf(
                "uTex" to tex.element, "uB1" to (if (dual) b1Tgt.tex else tex.element), "uB2" to (if (dual) b2Tgt.tex else tex.element), "uMaskA" to maskATgt.tex,
                "uMaskB" to maskBTgt.tex, "uMaskC" to maskCTgt.tex
            )
        ) {
            GLES20.glUniform2f(it.u("uPx"), texel[0], texel[1])
            // The smile-line threshold scales by max(1, 1080/width): width 640 gives 5·1.69, width
            // 1280 gives 5.
            GLES20.glUniform1f(it.u("uWidth"), width.toFloat())
            // Five-entry arrays from sourceArr(); missing faces and keys are 0 and leave their
            // pixels unchanged.
            GLES20.glUniform1fv(it.u("uDark"), 5, sourceArr(list, "darkCircles"), 0)
            GLES20.glUniform1fv(it.u("uSmile"), 5, sourceArr(list, "smileLines"), 0)
            GLES20.glUniform1fv(it.u("uEye"), 5, sourceArr(list, "brightEye"), 0)
            GLES20.glUniform1fv(it.u("uTeeth"), 5, sourceArr(list, "teeth"), 0)
            GLES20.glUniform1fv(it.u("uEven"), 5, sourceArr(list, "even"), 0)
            GLES20.glUniform1fv(it.u("uDewr"), 5, sourceArr(list, "dewrinkle"), 0)
            GLES20.glUniform1fv(it.u("uBlem"), 5, sourceArr(list, "blemishes"), 0)
            GLES20.glUniform1f(it.u("uWhite"), white)
            GLES20.glUniform1f(it.u("uToneOn"), if (toneOn) 1f else 0f)
            GLES20.glUniform3f(it.u("uTone"), (tone?.dL ?: 0.0).toFloat(), (tone?.dH ?: 0.0).toFloat(), (tone?.dS ?: 0.0).toFloat())
            GLES20.glUniform1f(it.u("uToneCool"), (tone?.cool ?: 0.0).toFloat())
            // Degree and warmth are percentages; warmth 50 gives uWarm 0.5 and a shader warm
            // factor of 2·0.5·0.3 = 0.3.
            GLES20.glUniform1f(it.u("uDegree"), (beauty?.tone?.degree ?: 0f) / 100f)
            GLES20.glUniform1f(it.u("uWarm"), (beauty?.tone?.warmth ?: 0f) / 100f)
        }
    }

    private fun makeupStage(pass: AiPass, list: List<MakeupDraw.Paint>, w: Int, h: Int, beauty: Beauty, pick: SourceFx.Pick) {
        pass.makeup(list, w, h, beauty, pick.srcMs)
    }

    private fun bodyWorkFor(pass: AiPass, key: BodyKey): BodyWork = pass.bodyTake(key)





    private fun bodySkinPass(src: Int, aw: Int, ah: Int, work: BodyWork, smooth: Float, bright: Float,
                             face: FxGl.Target) {
        bodySkin(src, aw, ah, work, smooth, bright, face.tex)
    }

    private fun bodyGridPass(work: BodyWork, w: Int, h: Int) {
        bodyGrid(work, w, h)
    }

    // Renders the person alpha into "p0" and hands its texture back through [grown].
    private fun growPass(w: Int, h: Int, personTex: Int, grown: Ref.IntRef, radius: Float, refW: Int, refH: Int) {
        // p0 is one-channel where supported; its red carries the alpha.
        val p = tgt("p0", w, h, oneChannel = true)
        // The shader reads alpha with v flipped; uReach 0 skips the neighbour rings, so the pass
        // is a flipped copy of the person alpha.
        gl.pass(prog("grow", """
precision mediump float;
varying highp vec2 vUv;

uniform sampler2D uPerson; uniform vec2 uShort; uniform float uReach;
float m(highp vec2 uv) { uv = clamp(uv, 0.0, 1.0); return texture2D(uPerson, vec2(uv.x, 1.0 - uv.y)).a; }
void main() {
  float a = m(vUv);
  if (abs(uReach) > 1e-6) {
    for (int r = 1; r <= 2; r++) for (int i = 0; i < 12; i++) {
      float t = float(i) / 12.0 * 6.28318;
      vec2 off = vec2(cos(t), sin(t)) * uShort * abs(uReach) * float(r) / 2.0;
      float v = m(vUv + off);
      a = uReach > 0.0 ? max(a, v) : min(a, v);
    }
  }
  gl_FragColor = vec4(a);
}"""), p.fbo, w, h,
            listOf("uPerson" to personTex)) {
                GLES20.glUniform2f(it.u("uShort"), radius / refW, radius / refH)
                GLES20.glUniform1f(it.u("uReach"), 0f)
            }
        // The caller gets p0's texture back through the holder.
        grown.element = p.tex
    }

    private fun sourcePass(w: Int, h: Int, person: Ref.IntRef, maskA: FxGl.Target, lights: List<Relight.LiveLight>,
                           srcW: Int, srcH: Int, lw: Int, lh: Int, maskC: FxGl.Target, pick: SourceFx.Pick) {
        // q0..q2 hold the relief at the light size: q0 the source, q1 and q2 the ping-pong blur.
        val q0 = tgt("q0", w, h)
        val q1 = tgt("q1", w, h)
        val q2 = tgt("q2", w, h)
        // -1 means personAt() had no mask; mask A is then bound in its place and uHasPerson zeroes
        // its part.
        val hasPerson = person.element != -1

        // Relief source: the person mask when available, combined with the green channel of mask A.
        gl.pass(prog("personH", """
precision mediump float;
varying highp vec2 vUv;

uniform sampler2D uPerson; uniform sampler2D uMaskA; uniform float uHasPerson;
void main() { gl_FragColor = vec4(max(uHasPerson > 0.5 ? texture2D(uPerson, vUv).r : 0.0, texture2D(uMaskA, vUv).g), 0.0, 0.0, 1.0); }"""), q0.fbo, w, h,
            listOf("uPerson" to (if (hasPerson) person.element else maskA.tex), "uMaskA" to maskA.tex)) {
                GLES20.glUniform1f(it.u("uHasPerson"), if (hasPerson) 1f else 0f)
            }
        // Separable 5-tap box blur, run twice in each direction; the result ends in q2.
        val boxSrc = """
precision mediump float;
varying highp vec2 vUv;

uniform sampler2D uTex; uniform vec2 uDir;
void main() {
  vec3 s = vec3(0.0);
  for (int i = -2; i <= 2; i++) s += texture2D(uTex, vUv + uDir * float(i)).rgb;
  gl_FragColor = vec4(s / 5.0, 1.0);
}"""
        // Four 5-tap box passes, vertical then horizontal twice, each step 3 texels, smooth the
        // relief into q2.
        gl.pass(prog("box", boxSrc), q1.fbo, w, h, listOf("uTex" to q0.tex)) {
            GLES20.glUniform2f(it.u("uDir"), 0f, 3f / h) }
        gl.pass(prog("box", boxSrc), q2.fbo, w, h, listOf("uTex" to q1.tex)) {
            GLES20.glUniform2f(it.u("uDir"), 3f / w, 0f) }
        gl.pass(prog("box", boxSrc), q1.fbo, w, h, listOf("uTex" to q2.tex)) {
            GLES20.glUniform2f(it.u("uDir"), 0f, 3f / h) }
        gl.pass(prog("box", boxSrc), q2.fbo, w, h, listOf("uTex" to q1.tex)) {
            GLES20.glUniform2f(it.u("uDir"), 3f / w, 0f) }

        // Up to 8 lights packed into the uniform arrays of the light-map shader.
        val nLit = minOf(8, lights.size)
        // Arrays sized for eight lights: three floats for position and colour, four for
        // parameters, one for highlights.
        val lpos = FloatArray(24); val lcol = FloatArray(24)
        val lpar = FloatArray(32); val lspec = FloatArray(8)
        val sU = srcW.toFloat() / srcH
        // x is scaled by the aspect ratio to match the shader's P.x = u·uAspect; z is distance·1.2
        // + 0.05, so distance 0 still sits above the surface. lpar holds directional, object
        // selector, intensity and radius.
        lights.take(nLit).forEachIndexed { i, ll ->
            lpos[3 * i] = (ll.x * sU).toFloat(); lpos[3 * i + 1] = ll.y.toFloat()
            lpos[3 * i + 2] = (ll.distance * 1.2 + 0.05).toFloat()
            lcol[3 * i] = ll.color[0].toFloat(); lcol[3 * i + 1] = ll.color[1].toFloat(); lcol[3 * i + 2] = ll.color[2].toFloat()
            lpar[4 * i] = if (ll.directional) 1f else 0f; lpar[4 * i + 1] = ll.obj.toFloat()
            lpar[4 * i + 2] = ll.intensity.toFloat(); lpar[4 * i + 3] = ll.radius.toFloat()
            lspec[i] = ll.highlights.toFloat()
        }
        val half = halfFloat()
        // 8-bit targets cannot hold values above 1, so light is stored divided by 4: light 2.0 is
        // stored as 0.5, and out.lightScale tells the reader to multiply it back.
        val specScale = if (half) 1f else 4f
        fun lightUniforms(prog: FxGl.Prog, which: Int) {
            GLES20.glUniform1f(prog.u("uAspect"), sU)
            GLES20.glUniform2f(prog.u("uHpx"), 1f / w, 1f / h)
            GLES20.glUniform1i(prog.u("uN"), nLit)
            GLES20.glUniform1f(prog.u("uWhich"), which.toFloat())
            GLES20.glUniform1f(prog.u("uScale"), specScale)
            GLES20.glUniform3fv(prog.u("uLpos"), 8, lpos, 0)
            GLES20.glUniform3fv(prog.u("uLcol"), 8, lcol, 0)
            GLES20.glUniform4fv(prog.u("uLpar"), 8, lpar, 0)
            GLES20.glUniform1fv(prog.u("uLspec"), 8, lspec, 0)
        }
        // These lazy targets are created only on the two-pass path.
        val lightT by lazy { tgt(if (half) "lmH" else "lm", lw, lh, halfFloat = half) }
        val specT by lazy { tgt(if (half) "lsH" else "ls", lw, lh, halfFloat = half) }

        // Surface: 16-bit height packed into red/green, the mask into blue.
        val surf = tgt("surf", lw, lh, false)
        // Height is 0.6 of the blurred relief plus C's green and blue, packed as 16 bits into red
        // and green after dividing by 1.1: h 0.55 gives v 32768, red 128/255 and green 0. Blue
        // holds the mask M.
        gl.pass(prog("surface", """
precision highp float;
varying vec2 vUv;

uniform sampler2D uPerson; uniform sampler2D uH; uniform sampler2D uMaskA; uniform sampler2D uMaskC; uniform float uHasPerson;
void main() {
  vec4 c = texture2D(uMaskC, vUv);
  float h = texture2D(uH, vUv).r * 0.6 + c.g * 0.35 + c.b * 0.12;
  float v = floor(clamp(h / 1.1, 0.0, 1.0) * 65535.0 + 0.5);
  float hi = floor(v / 256.0);
  float M = max(uHasPerson > 0.5 ? texture2D(uPerson, vUv).r : 0.0, texture2D(uMaskA, vUv).g);
  gl_FragColor = vec4(hi / 255.0, (v - hi * 256.0) / 255.0, M, 1.0);
}"""), surf.fbo, lw, lh,
            listOf("uPerson" to (if (hasPerson) person.element else maskA.tex), "uH" to q2.tex,
                "uMaskA" to maskA.tex, "uMaskC" to maskC.tex)) {
                GLES20.glUniform1f(it.u("uHasPerson"), if (hasPerson) 1f else 0f)
            }

        // The merged program renders both maps in one draw into the pair's two targets.
        val mrt = twoTargets(lw, lh, half)
        if (mrt != null) {
            gl.pass(mrt.second, mrt.first.first.fbo, lw, lh, listOf("uSurf" to surf.tex)) { lightUniforms(it, 0) }
            out.light = mrt.first.first.tex
            out.spec = mrt.first.second.tex
        } else {
            // Without a two-target program, light and specular are rendered in separate passes.
            for ((which, target) in listOf(0 to lightT, 1 to specT)) {
                // Light goes to lightT with which 0 and specular to specT with which 1, both
                // through the shared lightMapBody program.
                gl.pass(prog("lightMap", lightMapBody), target.fbo, lw, lh, listOf("uSurf" to surf.tex)) {
                    lightUniforms(it, which)
                }
            }
        }
        // On the merged path the pair's textures were already handed out above.
        if (mrt == null) {
            out.light = lightT.tex
            out.spec = specT.tex
        }
        out.lightScale = specScale
        // Albedo follows rig brightness: +50 gives 1.4, and values below −118.75 clamp to 0.05.
        out.albedo = maxOf(0.05f, 1f + (pick.rig?.brightness ?: 0f) / 100f * 0.8f)
        // Flag 0x200 marks light, spec, lightScale and albedo.
        out.flags = out.flags or 0x200
    }

    /** grows or shrinks the cutout by its reach, then feathers its edge, and hands the result to [out]. */
    private fun cutoutEdges(
        c: Cutout, cutTex: Int, w: Int, h: Int,
        personTex: Int, shortPx: Float, srcW: Int, srcH: Int,
    ) {
        // The sign of reach chooses dilate or erode; magnitudes under 1e-5 skip that pass.
        val (reach, feather) = ClipFixes.cutoutParams(c)
        var cur = cutTex
        if (Math.abs(reach) >= 1e-5) {
            var o = tgt("p1", w, h, oneChannel = true)
            // Two rings of twelve samples at half and full reach; positive reach keeps the
            // maximum, negative the minimum. Reach is in short-side units through uShort, so it is
            // the same fraction of the frame at any size.
            gl.pass(prog("grow", "\nprecision mediump float;\nvarying highp vec2 vUv;\n\nuniform sampler2D uPerson; uniform vec2 uShort; uniform float uReach;\nfloat m(highp vec2 uv) { uv = clamp(uv, 0.0, 1.0); return texture2D(uPerson, vec2(uv.x, 1.0 - uv.y)).a; }\nvoid main() {\n  float a = m(vUv);\n  if (abs(uReach) > 1e-6) {\n    for (int r = 1; r <= 2; r++) for (int i = 0; i < 12; i++) {\n      float t = float(i) / 12.0 * 6.28318;\n      vec2 off = vec2(cos(t), sin(t)) * uShort * abs(uReach) * float(r) / 2.0;\n      float v = m(vUv + off);\n      a = uReach > 0.0 ? max(a, v) : min(a, v);\n    }\n  }\n  gl_FragColor = vec4(a);\n}"),
                o.fbo, w, h, listOf("uPerson" to personTex)) { p ->
                GLES20.glUniform2f(p.u("uShort"), shortPx / srcW, shortPx / srcH)
                GLES20.glUniform1f(p.u("uReach"), reach.toFloat())
            }; cur = o.tex
        }
        // Feather of 1e-5 or less leaves the grown or raw mask as is.
        if (feather > 1e-5) {
            // Separable: rows, then columns. halfFloat where available, so a softened silhouette
            // never shows 8-bit steps.
            var o = tgt(if (halfFloat()) "pRowsH" else "pRows", w, h, halfFloat = halfFloat())
            // Nine Gaussian taps half a step apart, each raised to the power 1.4 before averaging;
            // the vertical pass takes the 1/1.4 power of its sum, so fully opaque and empty areas
            // still come out as 1 and 0.
            gl.pass(prog("featherH", "\nprecision mediump float;\nvarying highp vec2 vUv;\n\nuniform sampler2D uGrown; uniform vec2 uShort; uniform float uFeather;\nfloat grown(highp vec2 uv) { return texture2D(uGrown, clamp(uv, 0.0, 1.0)).r; }\nvoid main() {\n  float s = 0.0; float w = 0.0;\n  for (int i = -4; i <= 4; i++) {\n    float d = float(i) * 0.5;\n    float g = exp(-0.5 * d * d);\n    s += g * pow(grown(vUv + vec2(d, 0.0) * uShort * uFeather), 1.4); w += g;\n  }\n  gl_FragColor = vec4(s / w);\n}"),
                o.fbo, w, h, listOf("uGrown" to cur)) { p ->
                GLES20.glUniform2f(p.u("uShort"), shortPx / srcW, shortPx / srcH)
                GLES20.glUniform1f(p.u("uFeather"), feather.toFloat())
            }
            // The rows target is kept as cell while o is reassigned to the one-channel columns
            // target p2.
            val cell = o; o = tgt("p2", w, h, oneChannel = true)
            gl.pass(prog("featherV", "\nprecision mediump float;\nvarying highp vec2 vUv;\n\nuniform sampler2D uRows; uniform vec2 uShort; uniform float uFeather;\nvoid main() {\n  float s = 0.0; float w = 0.0;\n  for (int j = -4; j <= 4; j++) {\n    float d = float(j) * 0.5;\n    float g = exp(-0.5 * d * d);\n    s += g * texture2D(uRows, clamp(vUv + vec2(0.0, d) * uShort * uFeather, 0.0, 1.0)).r; w += g;\n  }\n  gl_FragColor = vec4(pow(s / w, 1.0 / 1.4));\n}"),
                o.fbo, w, h, listOf("uRows" to cell.tex)) { p ->
                GLES20.glUniform2f(p.u("uShort"), shortPx / srcW, shortPx / srcH)
                GLES20.glUniform1f(p.u("uFeather"), feather.toFloat())
            }; cur = o.tex
        }
        // cur is the raw mask, the grown one or the feathered one, whichever step ran last.
        out.cut = cur
        out.cutReverse = c.reverse
        // Flag 0x400 marks cut and cutReverse.
        out.flags = out.flags or 0x400
    }

    private fun personAt(srcMs: Double): Int {
        val s = masks ?: return -1
        // Source time is passed to indexAt() multiplied by 1000; a negative index means no mask
        // frame covers this time.
        val idx = s.indexAt((srcMs * 1000.0).toLong()); if (idx < 0) return -1
        // A new index, or an empty slot, triggers an upload; the same index reuses the texture
        // already uploaded.
        if (idx != personIdx || personTexs[personSlot] == -1) {
            // A prefetched bitmap is taken and waited for; otherwise it is decoded here. A null
            // bitmap returns -1 before the slot changes.
            val bm = pending.remove(idx)?.get() ?: s.bitmap(idx) ?: return -1
            // The slot flips before the write, so the texture handed out for the previous index is
            // not overwritten.
            personSlot = 1 - personSlot
            // A 1×1 texture is made once per slot; texImage2D below gives it the bitmap's size.
            if (personTexs[personSlot] == -1) personTexs[personSlot] = gl.texture(1, 1)
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, personTexs[personSlot])
            // sub-update when the size matches; reallocate the texture otherwise.
            val sz = personSize[personSlot]
            if (sz[0] == bm.width && sz[1] == bm.height) GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, bm)
            else { GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bm, 0); sz[0] = bm.width; sz[1] = bm.height }
            personIdx = idx
        }
        // Prefetch runs on every call, even when nothing was uploaded.
        ahead(s, idx)                                   // prefetch the next frames off the GL thread
        return personTexs[personSlot]
    }

    /** decode a few mask frames ahead on the worker so the GL thread need not wait for them. */
    private fun ahead(s: SubjectMask, idx: Int) {
        val w = maskWorker ?: return
        // cancel prefetches outside the next three frames
        for (k in pending.keys.filter { it <= idx || it > idx + 3 }) pending.remove(k)?.cancel(false)
        @Suppress("UNCHECKED_CAST")
        for (k in idx + 1..idx + 3) if (!pending.containsKey(k)) pending[k] = w.submit<Bitmap?> { s.bitmap(k) } as Future<Bitmap>
    }

    // ── warp grid ──

    /** builds the displacement grid of [steps] (gw × gh nodes, [sp] apart) and uploads it;
     *  returns the bounds the steps can reach: [minX, minY, maxX, maxY]. */
    private fun uploadGrid(steps: List<Reshape.Step>, gw: Int, gh: Int, sp: Double): DoubleArray {
        // Four bytes per node: two for x, two for y.
        val byteSize = (gw * gh) shl 2
        val buf = gridBuf.let { if (it != null && it.capacity() == byteSize) it else ByteBuffer.allocateDirect(byteSize).also { b -> gridBuf = b } }
        var mnx = Double.MAX_VALUE; var mny = Double.MAX_VALUE
        var mxx = -Double.MAX_VALUE; var mxy = -Double.MAX_VALUE
        for (s in steps) {
            // A step can move points within its radius plus the length of its move around its
            // anchor.
            val c = s.r + hypot(s.bx - s.ax, s.by - s.ay)   // reach of the step around its anchor
            mnx = min(mnx, s.ax - c); mny = min(mny, s.ay - c)
            mxx = max(mxx, s.ax + c); mxy = max(mxy, s.ay + c)
        }
        // 16-bit offsets, 128 per pixel around a bias of 256 px: 32768 means no displacement
        for (y in 0 until gh) for (x in 0 until gw) {
            val px = x * sp; val py = y * sp
            val gx: Int
            val gy: Int
            // Nodes outside every step's reach skip Reshape.sampleAt() and store the no-move
            // value.
            if (px in mnx..mxx && py in mny..mxy) {
                val warped = Reshape.sampleAt(steps, px, py)
                // An x move of +3.5 px stores (3.5 + 256)·128 = 33216; moves from −256 up to just
                // under +256 px fit, and larger ones are clamped.
                gx = ((warped[0] - px + 256.0) * 128.0).roundToInt().coerceIn(0, 65535)
                gy = ((warped[1] - py + 256.0) * 128.0).roundToInt().coerceIn(0, 65535)
            } else { gx = 32768; gy = 32768 }
            val i0 = (y * gw + x) shl 2
            // High byte first, so the shader's r·255·256 + g·255 restores the value.
            buf.put(i0,     (gx shr 8).toByte()); buf.put(i0 + 1, (gx and 255).toByte())
            buf.put(i0 + 2, (gy shr 8).toByte()); buf.put(i0 + 3, (gy and 255).toByte())
        }
        // Position reset so the upload reads from the start; the writes above used absolute
        // indices.
        buf.position(0)
        // Alternating slots leave the grid handed out last untouched while the new one is written.
        gridSlot = 1 - gridSlot
        if (gridTexs[gridSlot] == -1) gridTexs[gridSlot] = gl.texture(1, 1, false)
        // sub-upload when the slot already holds a grid of this size
        val sz = gridSize[gridSlot]
        // The last argument asks for a sub-upload when the slot already holds a grid of this size.
        gl.upload(gridTexs[gridSlot], gw, gh, buf, sz[0] == gw && sz[1] == gh)
        sz[0] = gw; sz[1] = gh; gridTex = gridTexs[gridSlot]
        // With no steps the bounds stay at ±MAX_VALUE; source() calls this only when there are
        // steps.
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
        // The key includes the diagnostic bits, so toggling one forces a redraw.
        val key = "$mw:$mh:$full:$dome:$pair:${AiSpeed.diag}"
        val prev = maskFaces
        // Tolerance in source pixels: maskReusePx 2 at mask width 640 for a 1920 frame gives 6 px.
        val tol = AiSpeed.maskReusePx * w / mw.coerceAtLeast(1)
        val could = AiSpeed.maskReuse && prev != null && key == maskKey && prev.size == faces.size
        if (could) {
            var same = true
            loop@ for (i in faces.indices) {
                val a = prev!![i]; val b = faces[i]
                // Face ids and landmark counts must match slot by slot.
                if (a.id != b.id || a.p.size != b.p.size) { same = false; break@loop }
                // Both coordinates are scaled by the width; the negated test also fails on NaN,
                // forcing a redraw.
                for (k in a.p.indices) if (!(abs(a.p[k] - b.p[k]) * w <= tol)) { same = false; break@loop }
            }
            // On reuse maskFaces and maskKey stay those of the last drawn set, so slow drift adds
            // up until it passes the tolerance.
            if (same) { masksKept++; return true }
        }
        // A redraw records this frame's faces and key as the new reference.
        maskFaces = faces; maskKey = key; masksDrawn++
        return false
    }

    /** The face mask passes: a quarter-size distance target for the oval and the neck, then
     * the masks A and B and the centre mask C into the three targets, each pass scissored to
     * its face's box. Not wanted, or with no faces, only clearRest runs. B is drawn with
     * [full], C with [full] or [dome]; [both], when given with [full], draws A and B in one pass. */
    private fun drawMasks(
        faces: List<Faces.Face>, A: FxGl.Target, B: FxGl.Target, C: FxGl.Target,
        mw: Int, mh: Int, want: Boolean, full: Boolean, dome: Boolean, both: FxGl.Prog?,
    ) {
        // Tracks which fbos were cleared during this call only.
        val cleared = HashSet<Int>()
        // Without masksTogether all three targets are cleared before any face is drawn.
        if (!AiSpeed.masksTogether) clearRest(A, B, C, cleared, this, both)
        // Nothing wanted or no faces: the targets are cleared so earlier masks do not linger.
        if (!want || faces.isEmpty()) {
            clearRest(A, B, C, cleared, this, both); return
        }
        val mwD = mw.toDouble(); val mhD = mh.toDouble()
        val useNs = AiSpeed.rtMerged && AiSpeed.rtMaskNs
        // diagnostics bit 0: a constant mask in place of the face mask
        val pA = if ((AiSpeed.diag and 1) != 0) prog("faceConst",
            "\nprecision highp float;\nvarying vec2 vUv;\n" +
            "\nuniform float uWhich;\nvoid main() { gl_FragColor = uWhich < 0.5 ? vec4(1.0, 1.0, 0.0, 1.0) : vec4(0.0, 0.0, 0.0, 1.0); }")
        else if (useNs) prog("faceMaskNs", SourceFxShaders.FACE_MASK_NS) else prog("faceMask", SourceFxShaders.FACE_MASK)
        // C uses the Ns variant under the same switches as A.
        val pC = if (useNs) prog("faceCNs", SourceFxShaders.FACE_C_NS) else prog("faceC", SourceFxShaders.FACE_C)
        // Signed distances to the 36-point oval, the 23-point neck and the oval grown 1.12 about
        // the face centre: the nearest-edge distance, its sign flipped by a crossing test. Each
        // maps through d/(2·range) + 0.5, so an edge reads 0.5 and one range away reads 0 or 1.
        val pSdf = prog("faceSdf", """
precision highp float;
varying vec2 vUv;

uniform vec2 uSize; uniform float uRange; uniform vec2 uC;
uniform vec4 uOval[18]; uniform vec4 uNeck[12];
#define PT(ARR, J) (mod(float(J), 2.0) < 0.5 ? ARR[(J) / 2].xy : ARR[(J) / 2].zw)
#define SDPOLY(ARR, N, P, OUT) { \
  float dd = 1e12; float sg = 1.0; vec2 pv = PT(ARR, N - 1); \
  for (int j = 0; j < N; j++) { \
    vec2 cv = PT(ARR, j); vec2 e = pv - cv; vec2 w = P - cv; \
    vec2 b = w - e * clamp(dot(w, e) / max(dot(e, e), 1e-9), 0.0, 1.0); dd = min(dd, dot(b, b)); \
    bool c1 = P.y >= cv.y; bool c2 = P.y < pv.y; bool c3 = e.x * w.y > e.y * w.x; \
    if ((c1 && c2 && c3) || (!c1 && !c2 && !c3)) sg = -sg; \
    pv = cv; } \
  OUT = sg * sqrt(dd); }
void main() {
  vec2 p = vec2(vUv.x * uSize.x, (1.0 - vUv.y) * uSize.y);
  float so; SDPOLY(uOval, 36, p, so)
  float sn; SDPOLY(uNeck, 23, p, sn)
  // (the index's oval: grown 1.12 about the face's centre, its distance in the grown space)
  vec2 q = uC + (p - uC) / 1.12; float si; SDPOLY(uOval, 36, q, si)
  gl_FragColor = vec4(clamp(vec3(so, sn, si * 1.12) / (2.0 * uRange) + 0.5, 0.0, 1.0), 1.0);
}""")
        // Quarter size rounded up: 640 gives 160, 641 gives 161.
        val sw = maxOf(2, (mw + 3) / 4); val sh = maxOf(2, (mh + 3) / 4)
        val sdfT = tgt("sdf", sw, sh)
        // The slot, the face's place in the list, becomes its index in mask C.
        faces.forEachIndexed { slot, f ->
            val s = Faces.shapes(f, mwD, mhD)
            // the face's screen rect, grown by half the face width and reaching
            // 0.9 face heights further down for the neck
            val b = Faces.box(f)
            val sg = s.geo
            val half = sg.w * 0.5
            val bx0 = ((b[0] * mwD - half).toInt()).coerceIn(0, mw)
            val bx1 = (((b[0] + b[2]) * mwD + half).toInt()).coerceIn(0, mw)
            val by0 = ((b[1] * mhD - half).toInt()).coerceIn(0, mh)
            // For a face box from 0.4 to 0.6 of a 640-wide mask and face width 128, bx0 is 256 −
            // 64 = 192 and bx1 384 + 64 = 448.
            val by1 = (((b[1] + b[3]) * mhD + sg.h * 0.9 + half).toInt()).coerceIn(0, mh)
            // A face clamped to nothing is skipped.
            if (bx1 <= bx0 || by1 <= by0) return@forEachIndexed
            GLES20.glEnable(GLES20.GL_SCISSOR_TEST)
            // Range of the distance encoding: 0.75 face widths plus 16 px.
            val pad = (sg.w * 0.75 + 16.0).toFloat()
            // the sdf target is quarter size: the box scaled down, with a few texels' margin
            val sx0 = (bx0 / 4 - 2).coerceAtLeast(0)
            val sy0 = ((mh - by1) / 4 - 2).coerceAtLeast(0)
            GLES20.glScissor(sx0, sy0, (bx1 - bx0) / 4 + 5, (by1 - by0) / 4 + 5)
            // With the Ns programs no distance field is drawn; the target still goes to them as
            // uSdf.
            if (!useNs) pt("mk.sdf") { sdfPass(this, pSdf, sdfT, sw, sh, s, mwD, mhD, pad) }
            // diagnostics: bit 6 scissors to one pixel, bit 3 to the whole target
            if ((AiSpeed.diag and 64) != 0) GLES20.glScissor(0, 0, 1, 1)
            else if ((AiSpeed.diag and 8) != 0) GLES20.glScissor(0, 0, mw, mh)
            else GLES20.glScissor(bx0, mh - by1, bx1 - bx0, by1 - by0)
            GLES20.glEnable(GLES20.GL_BLEND)
            // src + dst·(1 − src) joins overlapping faces without passing 1: 0.6 over 0.5 gives
            // 0.8.
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_COLOR)
            // Mask 640 over quarter 160 gives 6, plus 2·pad/255; with pad 166 that is 7.30, times
            // 1.12 gives 8.18.
            val blur = (1.12 * (1.5 * mwD / sw + 2.0f * pad / 255.0)).toFloat()
            // with the merged program, A and B are drawn in one pass
            if (full && both != null) {
                // With full and a merged program, A and B are drawn in one pass; useNs decides
                // whether the gate uniforms are uploaded.
                pt("mk.AB") { maskABPass(A, this, both, mw, mh, sdfT, cleared, B, s, mwD, mhD, useNs, pad, blur) }
            } else {
                val squares = ArrayList<Pair<Int, FxGl.Target>>()
                squares += 0 to A
                // B is drawn only when full; onlySkin is set when not full.
                if (full) squares += 1 to B
                squares.forEach { (r, dst) -> pt(if (r == 0) "mk.A" else "mk.B") {
                    maskAOrBPass(dst, this, pA, mw, mh, sdfT, cleared, both, A, B, s, mwD, mhD, r, useNs, pad, blur, full) } }
            }
            GLES20.glDisable(GLES20.GL_BLEND)
            // C's index channel needs full, its light channels dome.
            if (full || dome) pt("mk.C") {
                maskCPass(C, full, this, pC, mw, mh, sdfT, dome, cleared, both, A, B, s, mwD, mhD, slot, pad, blur, useNs) }
            // Colour mask, blend and scissor are restored after each face, since maskCPass()
            // narrows the colour mask.
            GLES20.glColorMask(true, true, true, true)
            GLES20.glDisable(GLES20.GL_BLEND)
            GLES20.glDisable(GLES20.GL_SCISSOR_TEST)
        }
        // Clears any target that no face reached.
        clearRest(A, B, C, cleared, this, both)
    }

    private fun gateUniforms(p: FxGl.Prog, s: Faces.Shapes) {
        // Uploads the polygon's centroid (z is its distance to the nearest edge less 0.01, or -1 when
        // it lies outside the polygon) and the polygon's bounding box.
        fun put(pts: DoubleArray, count: Int, inName: String, boxName: String): Unit {
            // Fewer than three points give the −1 sentinel and an all-covering box.
            val n = min(count, pts.size / 2)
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
            // The centroid is the vertex average, not the area centroid.
            val cx = sumX / n
            val cy = sumY / n
            var dist = Double.MAX_VALUE
            var inside = false
            for (k in 0 until n) {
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
                // Nearest distance from the centroid to each edge, the projection clamped to the
                // segment.
                val t = ((dx * ex + dy * ey) / max(ex * ex + ey * ey, 1e-9)).coerceIn(0.0, 1.0)
                val qx = dx - ex * t
                val qy = dy - t * ey
                dist = min(dist, sqrt(qx * qx + qy * qy))
                // Crossing test on a ray from the centroid toward +x; an odd count means inside.
                if ((y0 > cy) != (y1 > cy) && cx < ex * dy / ey + x0) {
                    inside = !inside
                }
            }
            GLES20.glUniform3f(p.u(inName), cx.toFloat(), cy.toFloat(), if (inside) (dist - 0.01).toFloat() else -1.0f)
            GLES20.glUniform4f(p.u(boxName), minX.toFloat(), minY.toFloat(), maxX.toFloat(), maxY.toFloat())
        }
        // The oval is polygon 0 with 36 points and the neck polygon 9 with 23, the counts the
        // distance shader reads.
        put((s.polys[0]) as DoubleArray, 36, "uOvIn", "uOvBox")
        put((s.polys[9]) as DoubleArray, 23, "uNkIn", "uNkBox")
    }

    internal fun sdfUniforms(p: FxGl.Prog, s: Faces.Shapes, w: Double, h: Double, range: Float): Unit {
        GLES20.glUniform2f(p.u("uSize"), w.toFloat(), h.toFloat())
        GLES20.glUniform1f(p.u("uRange"), range)
        // 18 vec4 slots hold 36 points.
        GLES20.glUniform4fv(p.u("uOval"), 18, pack4(s.polys[0], 18), 0)
        GLES20.glUniform4fv(p.u("uNeck"), 12, pack4(s.polys[9], 12), 0)
        GLES20.glUniform2f(p.u("uC"), s.geo.cx.toFloat(), s.geo.cy.toFloat())
    }

    // Writes the bounding box of the points, scaled by [k] around [c] when given, into o[at..at+3].
    private fun box(pts: DoubleArray, c: Pair<Float, Float>?, k: Double, o: FloatArray, at: Int) {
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
                // Scaling by k about c: a point 10 px right of the centre moves to 16 px with k
                // 1.6.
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
        val size = slots shl 2
        val out = FloatArray(size)
        // Extra points are cut and missing ones stay 0; 23 neck points fill 46 of 48 floats.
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
        // An empty array divides 0 by 0 and gives NaN.
        return (sumX / n).toFloat() to (sumY / n).toFloat()
    }

    private fun faceUniforms(p: FxGl.Prog, s: Faces.Shapes, w: Double, h: Double, which: Int): Unit {
        GLES20.glUniform2f(p.u("uSize"), w.toFloat(), h.toFloat())
        GLES20.glUniform1f(p.u("uWhich"), which.toFloat())
        val polys = s.polys
        // Polygons 14 and 15 are the eyes; brows and lips are taken from raw landmarks below.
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
        // Ten boxes of four floats, in order: both eyes grown 1.6, both brows 1.15, outer lips
        // 1.06, polygons 10 and 11 unscaled, both eyes unscaled, inner lips shrunk to 0.96.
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
        // Six centroids plus the face centre fill seven of the eight vec2 slots; the last is zero.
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
            // Ellipse radii are 0.045 and 0.03 face widths; a 200-px face gives 9 by 6.
            nost[at + 2] = (s.geo.w * 0.045).toFloat()
            nost[at + 3] = (s.geo.w * 0.03).toFloat()
        }
        GLES20.glUniform4fv(p.u("uNost"), 2, nost, 0)
        val foldA = FloatArray(8)
        val foldN = FloatArray(8)
        // Each fold holds eight values: the first four go to uFoldA, the rest to uFoldN, two folds
        // per array.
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
        // Sigma entries 0, 1, 8, 9, 10, 12, 14 and 16 fill the first two vec4s; the other two are
        // zero.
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
            // Landmarks are normalized x,y pairs; index 3 reads p[6]·w and p[7]·h.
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
        // Only the fourth uCent slot, the face centre, is set; the other centroids are zero here.
        GLES20.glUniform4fv(
            p.u("uCent"), 4,
            floatArrayOf(
                0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f,
                geo.cx.toFloat(), geo.cy.toFloat(), 0.0f, 0.0f
            ),
            0
        )
        // Dome ellipse: centred on the face, 0.52 face widths by 0.55 face heights.
        GLES20.glUniform4f(
            p.u("uDome"), geo.cx.toFloat(), geo.cy.toFloat(), (geo.w * 0.52).toFloat(),
            (geo.h * 0.55).toFloat()
        )
        GLES20.glUniform4f(p.u("uNose"), s.nose[0].toFloat(), s.nose[1].toFloat(), s.nose[2].toFloat(), 0.0f)
        // Neck ellipse: 0.75 face heights below the centre, 0.45 of the face width by 0.45 of its
        // height.
        GLES20.glUniform4f(
            p.u("uNeckE"), geo.cx.toFloat(), (geo.cy + geo.h * 0.75).toFloat(),
            (geo.w * 0.45).toFloat(), (geo.h * 0.45).toFloat()
        )
    }

    /**
     * The distance field takes no input textures, only the shape uniforms.
     */
    private fun sdfPass(pass: AiPass, prog: FxGl.Prog, target: FxGl.Target, outW: Int, outH: Int, shapes: Faces.Shapes, w: Double, h: Double, range: Float) = pass.gl.pass(prog, target.fbo, outW, outH, kotlin.collections.emptyList()) { p: FxGl.Prog -> pass.sdfUniforms(p, shapes, w, h, range) }

    /**
     * Clears on first use, marking the other target cleared too, then draws with which 0 and
     * onlySkin 0; gate uniforms go up only when zoomed.
     */
    private fun maskABPass(target: FxGl.Target, pass: AiPass, prog: FxGl.Prog, outW: Int, outH: Int, sdf: FxGl.Target, cleared: HashSet<Int>, other: FxGl.Target, shapes: Faces.Shapes, w: Double, h: Double, zoomed: Boolean, sdfKx: Float, sdfKy: Float) = clearOnce(cleared, prog, target, other, target).also { pass.gl.pass(prog, target.fbo, outW, outH, listOf(Pair("uSdf", sdf.tex)), false, fun (p: FxGl.Prog) { pass.faceUniforms(p, shapes, w, h, 0); if (zoomed) { pass.gateUniforms(p, shapes) }; GLES20.glUniform2f(p.u("uSdfK"), sdfKx, sdfKy); GLES20.glUniform1f(p.u("uOnlySkin"), 0.0f) }) }

    /**
     * Like maskABPass for one target: which comes from rgb, and onlySkin is 1 unless fullFace.
     */
    private fun maskAOrBPass(target: FxGl.Target, pass: AiPass, prog: FxGl.Prog, outW: Int, outH: Int, sdf: FxGl.Target, cleared: HashSet<Int>, clearProg: FxGl.Prog?, first: FxGl.Target, second: FxGl.Target, shapes: Faces.Shapes, w: Double, h: Double, rgb: Int, zoomed: Boolean, sdfKx: Float, sdfKy: Float, fullFace: Boolean) = clearOnce(cleared, clearProg, first, second, target).also { pass.gl.pass(prog, target.fbo, outW, outH, listOf(Pair("uSdf", sdf.tex)), false, fun (p: FxGl.Prog) { pass.faceUniforms(p, shapes, w, h, rgb); if (zoomed) { pass.gateUniforms(p, shapes) }; GLES20.glUniform2f(p.u("uSdfK"), sdfKx, sdfKy); GLES20.glUniform1f(p.u("uOnlySkin"), (if (fullFace) 0.0f else 1.0f)) }) }

    /**
     * Index channel: red only with uIdx (slot+1)/8, so slot 0 writes 0.125 and decodes back to
     * face 0. Light channels: green and blue with blend on and which 1, with no textures bound.
     */
    private fun maskCPass(target: FxGl.Target, doubleOvalMask: Boolean, pass: AiPass, prog: FxGl.Prog, outW: Int, outH: Int, sdf: FxGl.Target, doubleOvalNeck: Boolean, cleared: HashSet<Int>, clearProg: FxGl.Prog?, first: FxGl.Target, second: FxGl.Target, shapes: Faces.Shapes, w: Double, h: Double, rgb: Int, sdfKx: Float, sdfKy: Float, zoomed: Boolean) = clearOnce(cleared, clearProg, first, second, target).also { if (doubleOvalMask) { GLES20.glColorMask(true, false, false, false); pass.gl.pass(prog, target.fbo, outW, outH, listOf(Pair("uSdf", sdf.tex)), false, fun (p: FxGl.Prog) { pass.cUniforms(p, shapes, w, h, 0, ((rgb + 1) / 8.0f)); GLES20.glUniform2f(p.u("uSdfK"), sdfKx, sdfKy); if (zoomed) { pass.gateUniforms(p, shapes) } }) }; if (doubleOvalNeck) { GLES20.glColorMask(false, true, true, false); GLES20.glEnable(GLES20.GL_BLEND); pass.gl.pass(prog, target.fbo, outW, outH, kotlin.collections.emptyList(), false, fun (p: FxGl.Prog) { pass.cUniforms(p, shapes, w, h, 1, 0.0f) }) } }

    private fun mkFree(ring: Array<MakeupAtlas>, used: MakeupAtlas?): MakeupAtlas {
        for (i in ring.indices) {
            val a = ring[i]
            // Prefers an idle atlas other than the one shown.
            if (a !== used && a.idle) return a
        }
        // No idle slot: drain the first one that isn't in use.
        for (i in ring.indices) if (ring[i] !== used) return ring[i].also { it.drain() }
        return ring.first { it !== used }
    }

    // The faces at srcMs (at most five), moved by the reshape warps when there are any, so the
    // makeup follows the reshaped faces.
    private fun facesFor(b: Beauty, srcMs: Double, w: Int, h: Int): List<Faces.Face> {
        val flat = Faces.facesAt(faces(), srcMs).take(5)
        // No faces: nothing to warp.
        if (flat.isEmpty()) return flat
        val steps = Reshape.faceSteps(flat, w.toDouble(), h.toDouble()) { Retouch.shape(b, it.id) }
        if (steps.isEmpty()) return flat
        return flat.map { Reshape.warpFace(it, steps, w.toDouble(), h.toDouble()) }
    }

    // One paint per face, leaving out faces without any makeup layer.
    private fun paintsFor(b: Beauty, faces: List<Faces.Face>): List<MakeupDraw.Paint> =
        faces.map { MakeupDraw.Paint(it, MakeupData.layers(MakeupData.of(b, it.id))) }
            .filter { it.layers.isNotEmpty() }

    private fun makeup(paints: List<MakeupDraw.Paint>, w: Int, h: Int, b: Beauty, srcMs: Double) {
        var ring = mkRing
        if (ring == null) {
            // Three atlases: one shown, one pending, one free to warm ahead.
            ring = Array(3) { MakeupAtlas() }
            mkRing = ring
        }
        val pack = faces()

        // An atlas already showing this frame is used as is; otherwise one pending it, or a free
        // one asked for it, is latched.
        val now = MkKey(pack, srcMs, b, w, h)
        // An atlas already showing this frame is used as is; otherwise one pending this key, or a
        // free one asked to render it, is latched.
        var atlas = ring.firstOrNull { it.shown == now } ?: run {
            (ring.firstOrNull { it.pending(now) } ?: mkFree(ring, mkUsed).also { it.ask(now, paints, w, h) })
                .also { it.latch(now) }
        }

        // Until this frame's atlas shows it, keep the last used atlas if it shows anything.
        if (atlas.shown != now && mkUsed?.shown != null) atlas = mkUsed!!
        // Keeping the shown atlas as mkUsed shields it from mkFree() until a newer frame shows.
        mkUsed = atlas

        // Ask idle atlases for the next two frames at the current frame step; steps outside
        // 1..200 ms aren't warmed.
        val dt = srcMs - mkLast
        mkLast = srcMs
        // At 30 fps dt 33.3 asks for srcMs + 33.3 and + 66.6; pauses, seeks and the first call's
        // NaN fall outside 1..200 and skip warming.
        if (dt in 1.0..200.0) {
            var i = 1
            warm@ while (i < 3) {
                val t = srcMs + i * dt
                val st = MkKey(pack, t, b, w, h)
                // A frame already shown or pending is not asked for twice.
                if (ring.none { it.shown == st || it.pending(st) }) {
                    val a = ring.firstOrNull { it !== atlas && it.idle }
                    // No idle atlas left: warming stops for this call.
                    if (a == null) break@warm
                    val p = paintsFor(b, facesFor(b, t, w, h))
                    // Frames with no makeup layers are passed over, moving on to the next step.
                    if (p.isEmpty()) { i++; continue }
                    a.ask(st, p, w, h)
                }
                i++
            }
        }

        val lay = atlas.layout
        // Nothing shown yet: no makeup flag this frame.
        if (lay == null || atlas.texture == -1 || atlas.shown == null) return

        out.mk = atlas.texture
        System.arraycopy(atlas.m, 0, out.mkM, 0, 16)
        val r = lay.rect
        // Box in UV with v flipped: rect y 100 and height 200 in a 1000-high frame give 0.7 to
        // 0.9.
        out.mkBox[0] = r.x / w
        out.mkBox[1] = 1f - (r.y + r.h) / h
        out.mkBox[2] = (r.x + r.w) / w
        out.mkBox[3] = 1f - r.y / h
        // Five cells, one per face slot, as left, top, width, height.
        for (i in 0 until 5) {
            val c = lay.cells[i]
            out.mkCell[i shl 2] = c.left
            out.mkCell[(i shl 2) + 1] = c.top
            out.mkCell[(i shl 2) + 2] = c.width()
            out.mkCell[(i shl 2) + 3] = c.height()
        }
        out.mkBuf[0] = atlas.bufferW
        out.mkBuf[1] = atlas.bufferH
        val used = MakeupDraw.uses(paints)
        // 1 marks the slots MakeupDraw.uses() reports.
        for (i in 0 until 5) out.mkUse[i] = if (used[i]) 1f else 0f
        // Flag 0x800 marks the makeup fields.
        out.flags = out.flags or 0x800
    }

    // ── body reshape ──
    //
    // The body grid and skin region for a frame, made on the body lane ahead of time when possible.



    // Pose times are snapped to 1/20 ms.
    private fun bodyTime(ms: Double): Double = Math.round(ms * 20.0) / 20.0

    // Float grids only on OpenGL ES 3; the answer is cached.
    private fun bodyFloat(): Boolean {
        // Cached after the first version check.
        bodyF?.let { return it }
        val z = (GLES20.glGetString(GLES20.GL_VERSION) ?: "").startsWith("OpenGL ES 3")
        bodyF = z
        return z
    }

    private fun bodyWork(key: BodyKey): BodyWork {
        // A null rig leaves the grid empty at 0×0.
        val rig = Body.rig(key.pose, key.vals, key.w.toDouble(), key.h.toDouble())
        var grid: ByteBuffer? = null
        var gridF: FloatBuffer? = null
        var gw = 0
        var gh = 0
        if (rig != null) {
            val size = Body.gridSize(key.w, key.h)
            gw = size[0]
            gh = size[1]
            val n = gw * gh
            // Two floats per node.
            val pts = FloatArray(n shl 1)
            Body.grid(rig, gw, gh, pts)
            // Float grids are normalized by frame size; fixed-point grids store pixels.
            if (key.float) {
                // Pooled buffers of another size are dropped.
                val bytes = generateSequence { bodyBufs.poll() }.firstOrNull { it.capacity() == n shl 3 }
                    ?: ByteBuffer.allocateDirect(n shl 3).order(ByteOrder.nativeOrder())
                // The order is set again because a pooled buffer of matching size may have been
                // allocated by the fixed-point path in big-endian order; asFloatBuffer() takes the
                // order in force at the call.
                val f = bytes.order(ByteOrder.nativeOrder()).asFloatBuffer()
                val sx = 1f / key.w
                val sy = 1f / key.h
                for (i in 0 until n) {
                    val j = i shl 1
                    f.put(j, pts[j] * sx)
                    f.put(j + 1, pts[j + 1] * sy)
                }
                f.position(0)
                grid = bytes
                gridF = f
            } else {
                // 16-bit fixed point per coordinate: (v + 1024) * 32, big-endian.
                val bytes = generateSequence { bodyBufs.poll() }.firstOrNull { it.capacity() == n shl 2 }
                    ?: ByteBuffer.allocateDirect(n shl 2)
                for (i in 0 until n) {
                    val j = i shl 1
                    // (v + 1024)·32: v 10.5 stores 33104; −1024 up to just under +1024 px fit, and
                    // larger values are clamped.
                    val x = ((pts[j] + 1024f) * 32f).roundToInt().coerceIn(0, 65535)
                    val y = ((pts[j + 1] + 1024f) * 32f).roundToInt().coerceIn(0, 65535)
                    val k = i shl 2
                    // High byte first, as in uploadGrid().
                    bytes.put(k, (x shr 8).toByte())
                    bytes.put(k + 1, (x and 0xff).toByte())
                    bytes.put(k + 2, (y shr 8).toByte())
                    bytes.put(k + 3, (y and 0xff).toByte())
                }
                bytes.position(0)
                grid = bytes
            }
        }

        var box: DoubleArray? = null
        var region: Bitmap? = null
        if (key.skin) {
            // The box is in bw×bh pixels, the half work size; bodySkin() scissors its targets with
            // it directly.
            box = Body.regionBox(key.pose, key.bw.toDouble(), key.bh.toDouble())
            // The region bitmap is half again, so the matrix below scales by rw/bw and rh/bh.
            val rw = maxOf(2, key.bw / 2)
            val rh = maxOf(2, key.bh / 2)
            val bmp = generateSequence { bodyBmps.poll() }.firstOrNull { it.width == rw && it.height == rh }
                ?: Bitmap.createBitmap(rw, rh, Bitmap.Config.ALPHA_8)
            // Pooled bitmaps hold old regions, so they are cleared first.
            bmp.eraseColor(0)
            if (box != null) {
                val rec = MakeupRec()
                Body.drawRegion(rec, key.pose, key.bw.toDouble(), key.bh.toDouble())
                val fw = rw.toFloat()
                val fh = rh.toFloat()
                val m = Matrix().apply { setScale(fw / key.bw, fh / key.bh) }
                // The recorded region is replayed onto a software canvas through the scale matrix;
                // a render node in the record throws.
                rec.replay(Canvas(bmp), m, RectF(0f, 0f, fw, fh), null, false) {
                    error("no render nodes on a software canvas")
                }
            }
            region = bmp
        }
        return BodyWork(grid, gridF, gw, gh, region, box)
    }

    // The work made ahead for this key if it finished without error, else made now.
    private fun bodyTake(key: BodyKey): BodyWork {
        val ahead = bodyAhead.remove(key)
        // A finished or pending future is waited for; a failure or cancellation falls through to
        // building the work now.
        if (ahead != null) runCatching { return ahead.get() }
        return bodyWork(key)
    }

    // Queue the next two frames at the current frame step on the body lane and drop queued work
    // for any other frame.
    private fun bodyAheadFor(srcMs: Double, vals: Map<String, Float>, w: Int, h: Int, skin: Boolean, bw: Int, bh: Int) {
        val dt = srcMs - bodyLast
        bodyLast = srcMs
        // Outside 1..200 ms, as on the first call, pauses and seeks, nothing is queued and
        // existing entries are kept.
        if (dt !in 1.0..200.0) return
        // Up to two keys at t + dt and t + 2dt; times with no pose yield no key.
        val want = (1..2).mapNotNull { i ->
            Poses.at(poses(), bodyTime(srcMs + i * dt))?.let { BodyKey(it, vals, w, h, skin, bw, bh, bodyFloat()) }
        }
        val it = bodyAhead.entries.iterator()
        while (it.hasNext()) {
            val e = it.next()
            if (e.key in want) continue
            it.remove()
            val f = e.value
            // Finished results go back to the pools; unfinished ones are cancelled without
            // interrupting.
            if (f.isDone) runCatching { bodyRecycle(f.get()) } else f.cancel(false)
        }
        // Only keys not already queued are submitted.
        for (k in want) if (k !in bodyAhead) bodyAhead[k] = bodyLane.submit(Callable { bodyWork(k) })
    }

    // Return a work's buffers to the pools, keeping at most six of each.
    private fun bodyRecycle(w: BodyWork) {
        val grid = w.grid
        // At most six buffers are pooled; extras are left to the garbage collector.
        if (grid != null && bodyBufs.size < 6) bodyBufs.add(grid)
        val region = w.region ?: return
        // Extra bitmaps are recycled right away.
        if (bodyBmps.size < 6) bodyBmps.add(region) else region.recycle()
    }

  private fun bodyGrid(work: BodyWork, w: Int, h: Int) {
    val gw = work.gw
    val gh = work.gh
    // Alternating slots keep the grid handed out last intact while the new one uploads.
    bodySlot = 1 - bodySlot
    val half = work.gridF != null   // a float grid uploads as a half-float RG texture
    // half is passed to gl.texture() when the slot is first made.
    if (bodyTexs[bodySlot] == -1) bodyTexs[bodySlot] = gl.texture(1, 1, half)
    val sz = bodySize[bodySlot]
    if (half) {
      GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
      GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, bodyTexs[bodySlot])
      // Four-byte alignment suits the two-float rows of the float grid.
      GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 4)
      // Same size takes a sub-upload; otherwise RG16F storage is allocated from the float data.
      if (sz[0] == gw && sz[1] == gh) GLES20.glTexSubImage2D(
        GLES20.GL_TEXTURE_2D, 0, 0, 0, gw, gh, GLES30.GL_RG, GLES20.GL_FLOAT, work.gridF!!)
      else GLES30.glTexImage2D(
        GLES20.GL_TEXTURE_2D, 0, GLES30.GL_RG16F, gw, gh, 0, GLES30.GL_RG, GLES20.GL_FLOAT, work.gridF!!)
    } else gl.upload(bodyTexs[bodySlot], gw, gh, work.grid!!, sz[0] == gw && sz[1] == gh)
    sz[0] = gw; sz[1] = gh
    out.body = bodyTexs[bodySlot]; out.bodyHalf = half
    out.bodyG[0] = gw.toFloat(); out.bodyG[1] = gh.toFloat()
    // bodyG gives the grid node count and the frame size.
    out.bodyG[2] = w.toFloat(); out.bodyG[3] = h.toFloat()
    // Flag 0x1000 marks the body grid.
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
    // Same rounding as s2w×s2h in source(), so the body box is already in these targets' pixels.
    val qh = maxOf(2, (ah * 0.5).roundToInt())
    val gbd = work.box!!
    val region = work.region!!

    // Scissor to the box b in a w×h target (y flipped), padded by m pixels.
    fun scissorBox(b: DoubleArray, w: Int, h: Int, m: Int) {
      // Left and top round down, right and bottom up, then m is added, with y flipped to GL's
      // origin.
      val x0 = (b[0].toInt() - m).coerceAtLeast(0)
      val x1 = (ceil(b[2]).toInt() + m).coerceAtMost(w)
      val y0 = (h - ceil(b[3]).toInt() - m).coerceAtLeast(0)
      val y1 = (h - b[1].toInt() + m).coerceAtMost(h)
      GLES20.glEnable(GLES20.GL_SCISSOR_TEST)
      GLES20.glScissor(x0, y0, (x1 - x0).coerceAtLeast(0), (y1 - y0).coerceAtLeast(0))
    }

    val bq0 = tgt("bq0", qw, qh)
    val bq1 = tgt("bq1", qw, qh)
    // 26 texels of margin cover the blur taps that reach outside the box.
    scissorBox(gbd, qw, qh, 26)
    // Downsamples the full source into the half-size bq0.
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
    // Two rounds of vertical then horizontal 5-tap box, step 2.2 texels, ping-pong between bq1 and
    // bq0, ending in bq0.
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
    // Same-size bitmaps take a sub-upload; otherwise storage is reallocated.
    if (rs[0] == region.width && rs[1] == region.height) GLUtils.texSubImage2D(
      GLES20.GL_TEXTURE_2D, 0, 0, 0, region) else {
      GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, region, 0); rs[0] = region.width; rs[1] = region.height
    }
    // Blurred color with the region's alpha (region rows flipped), scissored to the box.
    val sk = tgt("bsk", qw, qh)
    // Only 2 texels of margin: the mix pass samples one texel per pixel.
    scissorBox(gbd, qw, qh, 2)
    // RGB from the blurred colour, alpha from the region, whose rows are read with v flipped.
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
    // Scissor off so later passes draw whole targets.
    GLES20.glDisable(GLES20.GL_SCISSOR_TEST)
    out.bodySkin = sk.tex
    // Smoothing and brightening strengths for the compositor.
    out.bodySk[0] = smooth
    out.bodySk[1] = bright
    // Normalized box UV, v flipped.
    out.bodySkBox[0] = (gbd[0] / qw).toFloat()
    out.bodySkBox[1] = (1.0 - gbd[3] / qh).toFloat()
    out.bodySkBox[2] = (gbd[2] / qw).toFloat()
    out.bodySkBox[3] = (1.0 - gbd[1] / qh).toFloat()
    // Face mask A is handed out as skin here too.
    out.skin = faceSkin
    // Flag 0x2000 marks the body skin fields.
    out.flags = out.flags or 0x2000
  }


  fun release() {
    // Mask counts are logged only when reuse is on.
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
    // Queued body work is cancelled without interrupting.
    bodyAhead.values.forEach { it.cancel(false) }
    bodyAhead.clear()
    // Checking the flag keeps the lazy lane from being created only to be shut down.
    if (bodyLaneMade) {
      bodyLane.shutdownNow()
    }
    // Recycle the queued prep Bitmaps.
    while (true) {
      (bodyBmps.poll() ?: break).recycle()
    }
    // Interrupts mask decodes still running.
    maskWorker?.shutdownNow()
    // Closes only a matte this pass opened; a close failure is ignored.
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
    maskAB?.let {
      gl.free(it.first)
      gl.free(it.second)
    }
    maskAB = null
    // The FxGl instance is released last, after everything made through it.
    gl.release()
  }



  // Makeup atlas cache key: the same pack object, source times within 2 ms.
  private class MkKey(val pack: Any?, val srcMs: Double, val beauty: Beauty, val w: Int, val h: Int) {
    /**
     * Equal when the face pack is the same object, times lie within 2 ms and sizes and beauty are
     * equal. The tolerance is not transitive: 0 and 1.5 ms match, 1.5 and 3 ms match, but 0 and 3
     * ms do not.
     */
    override fun equals(other: Any?): Boolean =
      other is MkKey && other.pack === pack && abs(other.srcMs - srcMs) <= 2.0 &&
        other.w == w && other.h == h && other.beauty == beauty

    /**
     * Only sizes feed the hash, since keys within 2 ms of each other must hash alike.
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
    /**
     * Poses compare by content, so two poses read for the same time match.
     */
    override fun equals(other: Any?): Boolean =
      other is BodyKey && other.w == w && other.h == h && other.skin == skin &&
        other.bw == bw && other.bh == bh && other.float == float && other.vals == vals &&
        other.pose.contentEquals(pose)

    /**
     * Content hash of the pose plus width, consistent with the content equality.
     */
    override fun hashCode(): Int = pose.contentHashCode() * 31 + w
  }

  // Prepared body work: a byte or float grid, the region bitmap and its box.
  private class BodyWork(
    val grid: ByteBuffer?, val gridF: FloatBuffer?,
    val gw: Int, val gh: Int, val region: Bitmap?, val box: DoubleArray?,
  )
}

/**
 * GL passes that prepare AI-generated plates for [AiCompose].
 */

/** Builds the AI effect texture for one source frame. */

// GPU render passes for edge, spot, downsample, ring and smoothing work, and the retouch
// stage that chains them.

/** GPU passes of the relight pipeline; results are written into [out]. */

// This file shows part 10 of 12 of the AiPass class. This part holds the mask-drawing passes and
// the uniform upload helpers for face shapes, with the helpers that compute box and centroid data.
// Used here, declared in other parts:
//   private fun <T> pt(name: String, b: () -> T): T
