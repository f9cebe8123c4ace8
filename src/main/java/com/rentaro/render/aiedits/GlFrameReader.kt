/*
 * Renders decoded video frames through one private EGL context into offscreen framebuffers and
 * reads them back as RGBA bytes or bitmaps. The constructor builds a 1x1 pbuffer only so the
 * context can be made current. All drawing goes to texture-backed framebuffers, cached by grid
 * size, each with a matching direct read buffer. A caller opens a ClipVideo and calls tile for
 * each grid cell, or rgba or bitmap for a single frame, then readTiles with the same dimensions,
 * and finally release and close. Each public method reaches current() before touching GL.
 */
package com.rentaro.render.aiedits

import android.graphics.Bitmap
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLSurface
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.Matrix
import android.os.HandlerThread
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * Pulls pixel frames out of clip videos through one dedicated GL context.
 * Frame callbacks run on a private handler thread, frames render to a reusable
 * FBO and glReadPixels extracts them.
 */
class GlFrameReader : AutoCloseable {
    /**
     * Handler thread passed to each ClipVideo opened here; close stops it with quitSafely, so
     * messages already queued still run.
     */
    private val callbacks = HandlerThread("rentaro-frame-reader").apply { start() }
    private val dpy = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
    private val ctx: EGLContext
    private val pb: EGLSurface
    private val prog: Int
    /**
     * Width and height are those of the whole grid, so a 4x2 grid of 320x180 tiles is keyed 1280
     * shl 32 or 360 and reuses one FBO across calls.
     */
    private val fbos = HashMap<Long, IntArray>() // (w<<32|h) -> [fbo, tex]
    /**
     * Direct readback buffers under the same keys as fbos; the buffer readTiles returns is shared
     * and is overwritten by the next read of that size.
     */
    private val bufs = HashMap<Long, ByteBuffer>()

    init {
        val v = IntArray(2)
        // eglInitialize writes the major and minor version into v[0] and v[1].
        check(EGL14.eglInitialize(dpy, v, 0, v, 1)) { "egl init" }
        val cfgs = arrayOfNulls<EGLConfig>(1)
        val n = IntArray(1)
        EGL14.eglChooseConfig(dpy, intArrayOf(
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_NONE), 0, cfgs, 0, 1, n, 0)
        // Only one config is requested, and zero matches aborts construction.
        check(n[0] > 0) { "egl config" }
        ctx = EGL14.eglCreateContext(dpy, cfgs[0], EGL14.EGL_NO_CONTEXT,
                intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0)
        pb = EGL14.eglCreatePbufferSurface(dpy, cfgs[0],
                intArrayOf(EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE), 0)
        check(EGL14.eglMakeCurrent(dpy, pb, pb, ctx)) { "egl current" }
        prog = program()
    }

    private fun current() {
        // EGL binds a context per thread, so a call from a different thread rebinds it here before
        // any GL work.
        if (EGL14.eglGetCurrentContext() != ctx) EGL14.eglMakeCurrent(dpy, pb, pb, ctx)
    }

    /** Open a clip for frame access. Caller must call release() when done. */
    fun open(path: String, software: Boolean = false, fast: Boolean = false): ClipVideo { current(); return ClipVideo(path, callbacks, software, fast) }

    /** Latched frame -> RGBA buffer (w*h*4, top-left origin). */
    fun rgba(cv: ClipVideo, w: Int, h: Int, crop: FloatArray? = null): ByteBuffer {
        tile(cv, w, h, 1, 1, 0, crop)
        return readTiles(w, h, 1, 1)
    }

    /** Render the latched frame into tile (i % cols, i / cols) of a cols x rows grid
     *  frame texture. */
    fun tile(cv: ClipVideo, w: Int, h: Int, cols: Int, rows: Int, i: Int, crop: FloatArray? = null) {
        current()
        // readTiles must derive the same key from the same w, h, cols and rows, otherwise it reads
        // a freshly created, empty FBO.
        val key = (w * cols).toLong() shl 32 or (rows * h).toLong()
        val target = fbos.getOrPut(key) { fbo(w * cols, rows * h) }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, target[0])
        // Cell i=5 in a 4-column grid of 320x180 tiles lands at x=320, y=180. Because the vertex
        // shader flips Y and glReadPixels starts at y=0, row 0 comes first in the read buffer.
        GLES20.glViewport((i % cols) * w, (i / cols) * h, w, h)
        GLES20.glUseProgram(prog)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, cv.tex)
        GLES20.glUniform1i(GLES20.glGetUniformLocation(prog, "uTex"), 0)
        // uM carries the rotation, the stream texture transform and the optional crop, combined in
        // matrix().
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(prog, "uM"), 1, false, matrix(cv, crop), 0)
        GLES20.glEnableVertexAttribArray(0)
        // Index 0 matches aPos only because program() binds it there before linking.
        GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, 0, QUAD)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
    }

    /** Read back a rendered tile grid ([tile] wrote into it). */
    fun readTiles(w: Int, h: Int, cols: Int, rows: Int): ByteBuffer {
        current()
        val key = (w * cols).toLong() shl 32 or (h * rows).toLong()
        val target = fbos.getOrPut(key) { fbo(w * cols, h * rows) }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, target[0])
        val buf = bufs.getOrPut(key) {
            ByteBuffer.allocateDirect(w * cols * (h * rows) * 4).order(ByteOrder.nativeOrder()) }
        // glReadPixels writes from the buffer's current position, so it is rewound first.
        buf.position(0)
        GLES20.glReadPixels(0, 0, w * cols, h * rows, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf)
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        // Rewound again so callers, including copyPixelsFromBuffer in bitmap, read from the first
        // pixel.
        buf.position(0)
        return buf
    }

    fun release(cv: ClipVideo) { current(); cv.release() }

    /** One-shot: latched frame -> Bitmap. */
    fun bitmap(cv: ClipVideo, w: Int, h: Int, crop: FloatArray? = null): Bitmap =
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply {
                // ARGB_8888 holds bytes in R, G, B, A order in memory, so the w*h*4 RGBA buffer
                // copies in without conversion.
                copyPixelsFromBuffer(rgba(cv, w, h, crop))
            }

    override fun close() {
        // GL objects are deleted while the context is still current, before it is unbound and
        // destroyed.
        current()
        fbos.values.forEach {
            GLES20.glDeleteFramebuffers(1, intArrayOf(it[0]), 0)
            GLES20.glDeleteTextures(1, intArrayOf(it[1]), 0)
        }
        fbos.clear()
        bufs.clear()
        GLES20.glDeleteProgram(prog)
        EGL14.eglMakeCurrent(dpy, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
        EGL14.eglDestroySurface(dpy, pb)
        EGL14.eglDestroyContext(dpy, ctx)
        callbacks.quitSafely()
    }

    // --- internals ---------------------------------------------------------------

    /** Creates an RGBA texture with a framebuffer attached; returns [framebuffer, texture]. */
    private fun fbo(w: Int, h: Int): IntArray {
        val t = IntArray(1); GLES20.glGenTextures(1, t, 0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, t[0])
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, w, h, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null)
        // Nearest filtering, since this class only renders into the texture and reads it back.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST)
        val f = IntArray(1); GLES20.glGenFramebuffers(1, f, 0)
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, f[0])
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, t[0], 0)
        // Leaves the new framebuffer bound; tile and readTiles bind their target right after.
        return intArrayOf(f[0], t[0])
    }

    private fun matrix(cv: ClipVideo, crop: FloatArray? = null): FloatArray {
        val base = FloatArray(16)
        // Normalizes rotation into 0..359, so -90 becomes 270. Any value other than 90, 180 or 270
        // falls back to identity.
        when (((cv.rotation % 360) + 360) % 360) {
            // Column-major, so texture coordinate (u, v) becomes (v, 1 - u); for example, (1, 0)
            // maps to (0, 0).
            90 -> floatArrayOf(0f,-1f,0f,0f, 1f,0f,0f,0f, 0f,0f,1f,0f, 0f,1f,0f,1f).copyInto(base)
            180 -> floatArrayOf(-1f,0f,0f,0f, 0f,-1f,0f,0f, 0f,0f,1f,0f, 1f,1f,0f,1f).copyInto(base)
            270 -> floatArrayOf(0f,1f,0f,0f, -1f,0f,0f,0f, 0f,0f,1f,0f, 1f,0f,0f,1f).copyInto(base)
            else -> Matrix.setIdentityM(base, 0)
        }
        val m = FloatArray(16)
        // The product is texMatrix * base, so the rotation acts on the coordinate first and the
        // stream's texture transform afterwards.
        Matrix.multiplyMM(m, 0, cv.texMatrix, 0, base, 0)
        if (crop == null) return m
        // Scale and offset the quad coordinates into the crop rectangle before
        // the rotation and texture transform are applied.
        val l = crop[0]; val b = crop[1]; val r = crop[2]; val t = crop[3]
        // Maps (u, v) to (l + u(r - l), 1 - t + v(t - b)). With crop {0.25, 0, 0.75, 1}, u in 0..1
        // becomes 0.25..0.75 and v is unchanged.
        val quad = floatArrayOf(r - l, 0f, 0f, 0f, 0f, t - b, 0f, 0f, 0f, 0f, 1f, 0f, l, 1f - t, 0f, 1f)
        val cropped = FloatArray(16)
        Matrix.multiplyMM(cropped, 0, m, 0, quad, 0)
        return cropped
    }

    private companion object {
        // Flipped on Y so glReadPixels output is top-left origin (matches createBitmap).
        const val VS = "attribute vec2 aPos; varying highp vec2 vUv; void main() { vUv = aPos * 0.5 + 0.5; gl_Position = vec4(aPos.x, -aPos.y, 0.0, 1.0); }"
        /**
         * samplerExternalOES requires the extension line first; output alpha is forced to 1
         * whatever the source holds.
         */
        const val FS = "#extension GL_OES_EGL_image_external : require\n" +
                "#ifdef GL_FRAGMENT_PRECISION_HIGH\nprecision highp float;\n#else\nprecision mediump float;\n#endif\n" +
                "uniform samplerExternalOES uTex; uniform mat4 uM; varying vec2 vUv;\n" +
                "void main() { gl_FragColor = vec4(texture2D(uTex, (uM * vec4(vUv, 0.0, 1.0)).xy).rgb, 1.0); }"

        /**
         * Four corners in triangle-strip order covering clip space; 32 bytes hold the 8 floats.
         */
        val QUAD: FloatBuffer =
                ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer()
                        .apply { put(floatArrayOf(-1f,-1f, 1f,-1f, -1f,1f, 1f,1f)); position(0) }
        fun program(): Int {
            fun sh(type: Int, src: String) = GLES20.glCreateShader(type).also {
                GLES20.glShaderSource(it, src); GLES20.glCompileShader(it)
            }
            return GLES20.glCreateProgram().also {
                GLES20.glAttachShader(it, sh(GLES20.GL_VERTEX_SHADER, VS))
                GLES20.glAttachShader(it, sh(GLES20.GL_FRAGMENT_SHADER, FS))
                // Attribute bindings only take effect at link time, so this precedes
                // glLinkProgram.
                GLES20.glBindAttribLocation(it, 0, "aPos")
                GLES20.glLinkProgram(it)
            }
        }
    }
}
