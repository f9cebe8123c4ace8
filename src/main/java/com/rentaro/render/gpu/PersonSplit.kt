package com.rentaro.render.gpu

import android.graphics.Canvas
import com.rentaro.render.FrameRenderer

/**
 * A layer split around the person: [under] is drawn with the person cut out of it by [subject],
 * [front] over everything. On the GPU [PersonSplitProgram] composites the two tiers; a plain
 * canvas has no person matte, so it draws the under tier and then the front tier.
 */
class PersonSplit(val under: FrameRenderer, val subject: SubjectMask, val front: FrameRenderer) : FrameRenderer {

    /** The same split cutting with another matte. */
    fun withSubject(s: SubjectMask) = PersonSplit(under, s, front)

    override fun draw(canvas: Canvas, timeUs: Long) {
        if (under.frameKey(timeUs) != -1L) under.draw(canvas, timeUs)
        if (front.frameKey(timeUs) != -1L) front.draw(canvas, timeUs)
    }

    /** -1 only when neither tier draws; the subject's version is mixed in with the keys. */
    override fun frameKey(timeUs: Long): Long {
        val a = under.frameKey(timeUs)
        val b = front.frameKey(timeUs)
        if (a == -1L && b == -1L) return -1L
        val k = Plane.mix(Plane.mix(a, b), subject.version)
        return if (k == -1L) 1L else k
    }

    override fun softOk(): Boolean = under.softOk() && front.softOk()

    override fun footWindowAt(timeUs: Long): FloatArray? = under.footWindowAt(timeUs) ?: front.footWindowAt(timeUs)

    companion object {
        /** Whether plain frames take the one-shader path of [PersonSplitProgram]. */
        @Volatile var fused: Boolean = false

        @JvmName("fusedOn")
        fun setFused(on: Boolean) { fused = on }
    }
}
