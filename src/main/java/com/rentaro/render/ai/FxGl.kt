/*
 * Builds and drives the GL objects behind full-screen effect passes: linked programs with cached
 * uniform locations, RGBA8, R8 and RGBA16F render targets, and one shared quad buffer. A caller
 * links a program, makes targets, then calls pass, which binds the program and framebuffer, sets
 * the viewport, may clear, binds the named textures to consecutive units, runs the caller's
 * uniform callback and draws the quad. The quad buffer is the only state an instance holds; it is
 * made on the first draw and deleted by release. Every call needs a current GL context on the
 * calling thread.
 */
package com.rentaro.render.ai

import android.opengl.GLES20.*
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Small GL helper for the effect passes: callers ask for a program, texture or target, bind
 * uniforms, and get one full-screen pass.
 */
internal class FxGl {
    /**
     * Caches each uniform location by name, so repeated passes query GL once per name; an unknown
     * name caches -1, which GL uniform calls ignore.
     */
    class Prog(val id: Int) {
        val loc = HashMap<String, Int>()
        fun u(name: String): Int = loc.getOrPut(name) { glGetUniformLocation(id, name) }
    }

    /**
     * Pairs a color texture with the framebuffer it is attached to, plus the size pass uses for
     * the viewport.
     */
    class Target(val tex: Int, val fbo: Int, val w: Int, val h: Int)

    fun program(frag: String): Prog {
        val p = glCreateProgram()
        /**
         * GLSL ES 3.00 and 1.00 stages cannot link together, so the vertex source follows the
         * fragment's version; only an exact leading "#version 300 es" picks VERT3.
         */
        val vert = if (frag.startsWith("#version 300 es")) VERT3 else VERT
        glAttachShader(p, shader(GL_VERTEX_SHADER, vert))
        glAttachShader(p, shader(GL_FRAGMENT_SHADER, frag))
        /**
         * Location binding takes effect at link time, so it must precede glLinkProgram; quad feeds
         * the corners through attribute 0.
         */
        glBindAttribLocation(p, 0, "aPos")
        glLinkProgram(p)
        val st = IntArray(1)
        glGetProgramiv(p, GL_LINK_STATUS, st, 0)
        if (st[0] == 0) throw IllegalStateException("source fx link: ${glGetProgramInfoLog(p)}")
        return Prog(p)
    }

    fun texture(w: Int, h: Int, linear: Boolean = true): Int {
        val a = IntArray(1)
        glGenTextures(1, a, 0)
        glBindTexture(GL_TEXTURE_2D, a[0])
        val f = if (linear) GL_LINEAR else GL_NEAREST
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, f)
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, f)
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE)
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE)
        // Null data allocates storage with undefined contents; the texture stays bound on the
        // active unit.
        glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA, w, h, 0, GL_RGBA, GL_UNSIGNED_BYTE, null)
        return a[0]
    }

    fun target(w: Int, h: Int, linear: Boolean = true): Target {
        val tex = texture(w, h, linear)
        val f = IntArray(1)
        glGenFramebuffers(1, f, 0)
        glBindFramebuffer(GL_FRAMEBUFFER, f[0])
        // The new framebuffer stays bound on return, and its completeness is not checked here.
        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, tex, 0)
        return Target(tex, f[0], w, h)
    }

    fun targetR8(w: Int, h: Int): Target {
        // Single-channel 8-bit target (GLES3 R8).
        val tex = IntArray(1)
        glGenTextures(1, tex, 0)
        glBindTexture(GL_TEXTURE_2D, tex[0])
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR)
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR)
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE)
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE)
        // GL_RED with unsigned bytes matches the R8 internal format; shaders read the value from
        // the red channel.
        android.opengl.GLES30.glTexImage2D(
            GL_TEXTURE_2D, 0, android.opengl.GLES30.GL_R8, w, h,
            0, android.opengl.GLES30.GL_RED, GL_UNSIGNED_BYTE, null,
        )
        val f = IntArray(1)
        glGenFramebuffers(1, f, 0)
        glBindFramebuffer(GL_FRAMEBUFFER, f[0])
        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, tex[0], 0)
        return Target(tex[0], f[0], w, h)
    }

    /** RGBA16F float target for precision accumulation/feedback chains (e.g. trails) that an
     *  8-bit RGBA8 target would band. Linear filtered. */
    fun targetHalf(w: Int, h: Int): Target {
        val tex = IntArray(1)
        glGenTextures(1, tex, 0)
        glBindTexture(GL_TEXTURE_2D, tex[0])
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR)
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR)
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE)
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE)
        // Whether a half-float attachment is renderable depends on the device; target2 checks
        // completeness, this method does not.
        android.opengl.GLES30.glTexImage2D(
            GL_TEXTURE_2D, 0, android.opengl.GLES30.GL_RGBA16F, w, h,
            0, GL_RGBA, android.opengl.GLES30.GL_HALF_FLOAT, null,
        )
        val f = IntArray(1)
        glGenFramebuffers(1, f, 0)
        glBindFramebuffer(GL_FRAMEBUFFER, f[0])
        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, tex[0], 0)
        return Target(tex[0], f[0], w, h)
    }

    /** Two targets where the first target's FBO also carries the second texture at
     *  COLOR_ATTACHMENT1, so a fragment shader can write to BOTH textures in a single draw
     *  (gl_FragData[0] + gl_FragData[1]). Half-float targets when [half]. Returns null if the
     *  framebuffer is incomplete or GL reports an error. */
    fun target2(w: Int, h: Int, half: Boolean): Pair<Target, Target>? {
        val a: Target
        val b: Target
        if (half) {
            a = targetHalf(w, h)
            b = targetHalf(w, h)
        } else {
            a = target(w, h)
            b = target(w, h)
        }
        // Creating b left b's framebuffer bound, so a's is rebound before b's texture is added as
        // its second attachment; b's own framebuffer still renders to b alone.
        glBindFramebuffer(GL_FRAMEBUFFER, a.fbo)
        glFramebufferTexture2D(GL_FRAMEBUFFER, android.opengl.GLES30.GL_COLOR_ATTACHMENT1, GL_TEXTURE_2D, b.tex, 0)
        // The draw-buffer mapping is stored with a's framebuffer, so later draws into a.fbo keep
        // writing both outputs.
        android.opengl.GLES30.glDrawBuffers(
            2,
            intArrayOf(GL_COLOR_ATTACHMENT0, android.opengl.GLES30.GL_COLOR_ATTACHMENT1),
            0,
        )
        // glGetError also reports errors left by earlier calls, so a stale error makes this return
        // null too.
        if (glCheckFramebufferStatus(GL_FRAMEBUFFER) == GL_FRAMEBUFFER_COMPLETE && glGetError() == GL_NO_ERROR) {
            return a to b
        }
        free(a); free(b)
        // GL may hold several error flags, so it is polled until clear, leaving the caller's next
        // check unaffected.
        while (glGetError() != GL_NO_ERROR) {
            // Drain pending GL errors.
        }
        return null
    }

    /**
     * With made true the existing storage is updated in place; otherwise it is reallocated at w by
     * h. Data must hold w*h*4 bytes.
     */
    fun upload(tex: Int, w: Int, h: Int, data: java.nio.Buffer, made: Boolean) {
        glActiveTexture(GL_TEXTURE0)
        glBindTexture(GL_TEXTURE_2D, tex)
        glPixelStorei(GL_UNPACK_ALIGNMENT, 1)
        if (made) glTexSubImage2D(GL_TEXTURE_2D, 0, 0, 0, w, h, GL_RGBA, GL_UNSIGNED_BYTE, data)
        else glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA, w, h, 0, GL_RGBA, GL_UNSIGNED_BYTE, data)
        // Restores GL's default unpack alignment so later uploads see the usual setting.
        glPixelStorei(GL_UNPACK_ALIGNMENT, 4)
    }

    fun free(t: Target?) {
        // Null is accepted so optional targets can be freed without checks.
        if (t == null) return
        glDeleteFramebuffers(1, intArrayOf(t.fbo), 0)
        glDeleteTextures(1, intArrayOf(t.tex), 0)
    }

    fun pass(
        p: Prog,
        fbo: Int,
        w: Int,
        h: Int,
        texs: List<Pair<String, Int>>,
        clear: Boolean = true,
        bind: (Prog) -> Unit,
    ) {
        glUseProgram(p.id)
        glBindFramebuffer(GL_FRAMEBUFFER, fbo)
        glViewport(0, 0, w, h)
        if (clear) {
            glClearColor(0f, 0f, 0f, 0f)
            glClear(GL_COLOR_BUFFER_BIT)
        }
        // Textures go to units in list order: [("uSrc", t1), ("uMask", t2)] binds t1 to unit 0
        // with uSrc=0, t2 to unit 1 with uMask=1.
        texs.forEachIndexed { i, (name, tex) ->
            glActiveTexture(GL_TEXTURE0 + i)
            glBindTexture(GL_TEXTURE_2D, tex)
            glUniform1i(p.u(name), i)
        }
        // The callback runs with the program current and after the sampler uniforms, so it can set
        // the rest.
        bind(p)
        quad()
    }

    /**
     * -1 marks the buffer as not yet made; release resets it so the next quad rebuilds it.
     */
    private var vbo = -1
    fun quad() {
        if (vbo == -1) {
            val ib = IntArray(1)
            glGenBuffers(1, ib, 0)
            vbo = ib[0]
            glBindBuffer(GL_ARRAY_BUFFER, vbo)
            // Corners in strip order (-1,-1), (1,-1), (-1,1), (1,1) form two triangles covering
            // clip space; 8 floats of 4 bytes give the 32 passed below.
            val b = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().apply {
                put(floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f)); position(0)
            }
            glBufferData(GL_ARRAY_BUFFER, 32, b, GL_STATIC_DRAW)
        }
        glBindBuffer(GL_ARRAY_BUFFER, vbo)
        glEnableVertexAttribArray(0)
        // Stride 0 means tightly packed pairs of floats, read from offset 0 of the bound buffer.
        glVertexAttribPointer(0, 2, GL_FLOAT, false, 0, 0)
        glDrawArrays(GL_TRIANGLE_STRIP, 0, 4)
        // Attribute 0 and the array buffer are unbound after the draw, so other vertex setup is
        // not disturbed.
        glDisableVertexAttribArray(0)
        glBindBuffer(GL_ARRAY_BUFFER, 0)
    }

    fun release() {
        // Only the quad buffer is deleted here; targets go through free.
        if (vbo != -1) glDeleteBuffers(1, intArrayOf(vbo), 0)
        vbo = -1
    }
    private fun shader(type: Int, src: String): Int {
        val s = glCreateShader(type)
        glShaderSource(s, src)
        glCompileShader(s)
        val st = IntArray(1)
        glGetShaderiv(s, GL_COMPILE_STATUS, st, 0)
        if (st[0] == 0) {
            val log = glGetShaderInfoLog(s)
            // A failed shader is deleted before throwing, and its log goes into the message.
            glDeleteShader(s)
            throw IllegalStateException("source fx shader: $log")
        }
        return s
    }
    companion object {
        /**
         * aPos in [-1,1] maps to vUv in [0,1]: (-1,-1) gives (0,0) and (1,1) gives (1,1).
         */
        const val VERT = """
attribute vec2 aPos;
varying vec2 vUv;
void main() { vUv = aPos * 0.5 + 0.5; gl_Position = vec4(aPos, 0.0, 1.0); }
"""
        /**
         * The same mapping in GLSL ES 3.00 syntax, with in and out replacing attribute and
         * varying.
         */
        const val VERT3 = """#version 300 es
in vec2 aPos;
out vec2 vUv;
void main() { vUv = aPos * 0.5 + 0.5; gl_Position = vec4(aPos, 0.0, 1.0); }
"""
    }
}
