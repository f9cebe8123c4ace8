package com.rentaro.app.ai

import com.rentaro.core.ai.LockTrack

// Converts a sampled RGBA frame to luma and adds it to the grey frames.
internal suspend fun addGreyFrame(f: FrameSampler.Frame, out: ArrayList<LockTrack.Grey>) {
    var gg = FloatArray(f.w * f.h)
    for (p in gg.indices) {
        // Each pixel takes four bytes, so the byte offset is the index times four.
        val o = p shl 2
        // BT.601 luma weights; masking reads bytes as unsigned 0–255.
        gg[p] = ((f.px[o].toInt() and 0xff) * 0.299 + (f.px[o + 1].toInt() and 0xff) * 0.587 +
                (f.px[o + 2].toInt() and 0xff) * 0.114).toFloat()
    }
    out.add(LockTrack.Grey(f.t, gg, f.w, f.h))
}
