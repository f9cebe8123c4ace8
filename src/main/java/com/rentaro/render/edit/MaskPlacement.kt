package com.rentaro.render.edit

/**
 * Places a mask-video PIP: computes the clip's frame matrices, then folds the crop keep-region
 * into the inverse matrix. Compute must run before crop and inv are read, because they are
 * rewritten on every call.
 */
object MaskPlacement {
    /**
     * Writes the crop-adjusted inverse placement matrix to [m] and the kept rect
     * (left, top, right, bottom in texture uv) to [rect].
     */
    fun place(
        f: ClipFrame, c: ClipLook, outMs: Double,
        outW: Int, outH: Int, picW: Int, picH: Int,
        m: FloatArray, rect: FloatArray,
    ) {
        // Clip-local time is clamped to [0, lenMs], so times outside the clip reuse its edge pose.
        ClipFrame.compute(f, outW, outH, picW, picH, c.tx, c.kf, (outMs - c.clipOutA).coerceIn(0.0, c.lenMs),
            c.lenMs, c.anim, null, null, c.box, c.ai?.cam, c.srcAt?.invoke(outMs) ?: 0.0)
        val crop = f.crop
        val inv = f.inv
        val sx = 1f - crop[0] - crop[2]; val sy = 1f - crop[1] - crop[3]
        // Each triple's x and y become crop[0]*z + x*sx (and the same for y); with crops of 0.1
        // and 0.2, sx is 0.7, so u 0.5 lands at 0.45.
        for (i in 0 until 3) {
            val b = i * 3; val z = inv[b + 2]
            m[b] = inv[b] * sx + crop[0] * z; m[b + 1] = inv[b + 1] * sy + crop[1] * z; m[b + 2] = z
        }
        rect[0] = crop[0]; rect[1] = crop[1]; rect[2] = 1f - crop[2]; rect[3] = 1f - crop[3]
    }
}
