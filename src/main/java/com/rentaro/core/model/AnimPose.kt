/*
 * Holds one caption pose whose fields either add, multiply or override when two poses are stacked
 * with merge.
 */
package com.rentaro.core.model

/**
 * A single override pose. Fields are deltas / multipliers; [merge] combines two poses
 * and [REST] (all-identity) leaves a caption untouched.
 */
data class AnimPose(
    val dx: Double = 0.0,
    val dy: Double = 0.0,
    val scale: Double = 1.0,
    val sx: Double = 1.0,
    val sy: Double = 1.0,
    val rot: Double = 0.0,
    val rx: Double = 0.0,
    val ry: Double = 0.0,
    val px: Double = 0.0,
    val py: Double = 0.0,
    val opacity: Double = 1.0,
    val blur: Double = 0.0,
    val bx: Double = 0.0,
    val bright: Double = 1.0,
    val hue: Double = 0.0,
    val clip: Reveal? = null,
    val split: Double = 0.0,
    val pix: Double = 0.0,
    val warp: Double = 0.0,
    val cover: Double = 1.0,
) {
    /**
     * Offsets, rotations, blur, bx, hue, split and warp add; scale, sx, sy, opacity and bright
     * multiply; pix and cover take the larger value. For example, opacity 0.5 merged with 0.5
     * gives 0.25.
     */
    fun merge(q: AnimPose?): AnimPose {
        if (q == null) return this
        return AnimPose(
            dx = dx + q.dx,
            dy = dy + q.dy,
            scale = scale * q.scale,
            sx = sx * q.sx,
            sy = sy * q.sy,
            rot = rot + q.rot,
            rx = rx + q.rx,
            ry = ry + q.ry,
            px = if (q.px == 0.0) px else q.px,
            py = if (q.py == 0.0) py else q.py,
            opacity = opacity * q.opacity,
            blur = blur + q.blur,
            bx = bx + q.bx,
            bright = bright * q.bright,
            hue = hue + q.hue,
            clip = q.clip ?: clip,
            split = split + q.split,
            pix = maxOf(pix, q.pix),
            warp = warp + q.warp,
            cover = maxOf(cover, q.cover),
        )
    }

    /**
     * Uses data-class equality, so any field differing from its default, even slightly, counts as
     * not at rest.
     */
    val isRest: Boolean
        get() = this == REST

    companion object {
        val REST = AnimPose()
    }
}
