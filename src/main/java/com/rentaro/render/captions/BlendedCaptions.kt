package com.rentaro.render.captions

import android.graphics.BlendMode
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Build
import com.rentaro.core.model.Blends
import com.rentaro.render.FrameRenderer
import com.rentaro.render.gpu.Plane

/**
 * Caption layers drawn with blend modes: [default] draws plainly, then each entry's layer is
 * composited over what lies below with its [Blends] code.
 */
class BlendedCaptions(
    private val default: FrameRenderer?,
    private val entries: List<Pair<Int, FrameRenderer>>,
) : FrameRenderer {
    private val all: List<FrameRenderer> = listOfNotNull(default) + entries.map { it.second }
    private val paints = entries.map { (code, _) ->
        Paint().apply { if (Build.VERSION.SDK_INT >= 29) modeOf(code)?.let { blendMode = it } }
    }

    override fun frameKey(timeUs: Long): Long {
        var h = 1469598103934665603L
        var live = false
        for (l in all) {
            val k = l.frameKey(timeUs)
            if (k == -9223372036854775807L) return k
            live = live || k != -1L
            h = (h xor k) * 1099511628211L
        }
        if (!live) return -1L
        return if (h == -1L || h == -9223372036854775807L) h + 2 else h
    }

    override fun draw(canvas: Canvas, timeUs: Long) {
        default?.let { if (it.frameKey(timeUs) != -1L) it.draw(canvas, timeUs) }
        entries.forEachIndexed { i, (_, l) ->
            if (l.frameKey(timeUs) == -1L) return@forEachIndexed
            val save = canvas.saveLayer(null, paints[i])
            l.draw(canvas, timeUs)
            canvas.restoreToCount(save)
        }
    }

    /** The default group as a plain plane, then one plane per blend group carrying its code. */
    override fun planesAt(timeUs: Long): List<Plane>? {
        val out = ArrayList<Plane>()
        default?.let { d -> d.planesAt(timeUs)?.let { out.addAll(it) } ?: out.add(Plane.of(d, timeUs)) }
        for ((code, l) in entries) out.add(Plane(l.frameKey(timeUs), code, { c -> l.draw(c, timeUs) }))
        return Plane.merge(out)
    }

    override fun softOk(): Boolean = all.all { it.softOk() }

    override fun footWindowAt(timeUs: Long): FloatArray? = all.firstNotNullOfOrNull { it.footWindowAt(timeUs) }

    private companion object {
        fun modeOf(code: Int): BlendMode? = when (code) {
            Blends.MULTIPLY -> BlendMode.MULTIPLY; Blends.SCREEN -> BlendMode.SCREEN
            Blends.OVERLAY -> BlendMode.OVERLAY; Blends.DARKEN -> BlendMode.DARKEN
            Blends.LIGHTEN -> BlendMode.LIGHTEN; Blends.COLOR_DODGE -> BlendMode.COLOR_DODGE
            Blends.COLOR_BURN -> BlendMode.COLOR_BURN; Blends.HARD_LIGHT -> BlendMode.HARD_LIGHT
            Blends.SOFT_LIGHT -> BlendMode.SOFT_LIGHT; Blends.DIFFERENCE -> BlendMode.DIFFERENCE
            Blends.EXCLUSION -> BlendMode.EXCLUSION; Blends.HUE -> BlendMode.HUE
            Blends.SATURATION -> BlendMode.SATURATION; Blends.COLOR -> BlendMode.COLOR
            Blends.LUMINOSITY -> BlendMode.LUMINOSITY; Blends.PLUS_LIGHTER -> BlendMode.PLUS
            else -> null
        }
    }
}
