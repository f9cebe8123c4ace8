package com.rentaro.core.model

/** Pan/scale as keyframed variables. Base values (un-animated) come from the style.
 *
 *  With no corresponding keyframe(s), these functions return exactly the same
 *  values as style.xPercent/yPercent/widthPercent (at() returns base when the
 *  list is empty or null). */
object CaptionBoxKeys {
    val PLACE = listOf("cap_x", "cap_y", "cap_w")

    /** Holds the keyframed value at its ends and interpolates with ease between
     *  keyframes. */
    fun at(list: List<Keyframe>?, t: Double, base: Float): Float {
        if (list.isNullOrEmpty()) return base
        // Before the first keyframe, the first keyframe's value holds, not base.
        if (t <= list.first().t) return list.first().v
        if (t >= list.last().t) return list.last().v
        for (i in 0 until list.size - 1) {
            val a = list[i]
            val b = list[i + 1]
            if (t >= a.t && t <= b.t) {
                val span = b.t - a.t
                // Two keyframes at the same time would divide by zero, so p is taken as 1.0 and
                // the later keyframe's value wins.
                val p = if (b.t == a.t) 1.0 else (t - a.t) / span
                return a.v + (b.v - a.v) * Curves.ease(a.e, p).toFloat()
            }
        }
        // Reached only when no adjacent pair brackets t, for example when the times are out of
        // order.
        return base
    }

    private fun has(kf: Map<String, List<Keyframe>>?, p: String) = !kf?.get(p).isNullOrEmpty()

    /** True if the video OR any caption's own box has pan/zoom keyframes. */
    fun keyed(style: CaptionStyle): Boolean =
        PLACE.any { has(style.kf, it) } || style.lines.values.any { o -> PLACE.any { has(o.kf, it) } }

    /** Video-level box: IGNORES caption-level overrides. */
    fun videoBox(style: CaptionStyle, t: Double) = CaptionBox(
        at(style.kf?.get("cap_x"), t, style.xPercent).coerceIn(0f, 100f),
        at(style.kf?.get("cap_y"), t, style.yPercent).coerceIn(0f, 100f),
        at(style.kf?.get("cap_w"), t, style.widthPercent).coerceIn(20f, 100f),
    )

    /** Box for one CAPTION = the most local level with keyframes:
     *  1) the block's own keyframes → clock inside the block, clamp to [0,100];
     *  2) the video's keyframes → whole-video clock. BUT if this caption has
     *     its own static spot (override.box exists) it stays STATIC there,
     *     ignoring the video's global clock. */
    fun captionBox(style: CaptionStyle, key: String, t: Double, capStart: Double): CaptionBox {
        val o = style.lines[key]
        // The caption's own static box, when present, is the base for every axis. Otherwise the
        // style's values are.
        val base = o?.box ?: CaptionBox(style.xPercent, style.yPercent, style.widthPercent)
        fun one(p: String, b: Float, lo: Float): Float {
            o?.kf?.get(p)?.takeIf { it.isNotEmpty() }?.let {
                // Block keys run on the caption's own clock: at t=12 with capStart=10, they are
                // read at 2.
                return at(it, t - capStart, b).coerceIn(lo, 100f)
            }
            // The video's global clock only applies to captions with no own box.
            if (o?.box != null) return b
            return style.kf?.get(p)?.takeIf { it.isNotEmpty() }?.let { at(it, t, b).coerceIn(lo, 100f) } ?: b
        }
        return CaptionBox(
            one("cap_x", base.xPercent, 0f),
            one("cap_y", base.yPercent, 0f),
            one("cap_w", base.widthPercent, 20f),
        )
    }

    /** Same idea for cap_scale (local block clock > video). */
    fun captionScale(style: CaptionStyle, key: String, t: Double, capStart: Double): Float {
        val o = style.lines[key]
        val base = o?.fontScale ?: style.sizeScale
        o?.kf?.get("cap_scale")?.takeIf { it.isNotEmpty() }?.let {
            return at(it, t - capStart, base).coerceIn(0.1f, 6f)
        }
        // A static fontScale keeps the caption at that size and ignores the video's cap_scale
        // keys, the same rule as the box.
        if (o?.fontScale != null) return base
        return style.kf?.get("cap_scale")?.takeIf { it.isNotEmpty() }?.let { at(it, t, base).coerceIn(0.1f, 6f) }
            ?: base
    }

    /** Did this caption break FREE of the video's BOX (its own box=static spot
     *  or own pan/zoom keys)? */
    fun ownBox(style: CaptionStyle, key: String): Boolean {
        val o = style.lines[key] ?: return false
        return o.box != null || PLACE.any { o.kf?.get(it)?.isNotEmpty() == true }
    }

    /** SAME but for TEXT SIZE: only fontScale or own cap_scale keys break it
     *  free. */
    fun ownScale(style: CaptionStyle, key: String): Boolean {
        val o = style.lines[key] ?: return false
        return o.fontScale != null || o.kf?.get("cap_scale")?.isNotEmpty() == true
    }

    fun scaleKeyed(style: CaptionStyle): Boolean {
        // Keys with an empty list count as not keyed, the same as keys that are absent.
        if (!(style.kf?.get("cap_scale")).isNullOrEmpty()) return true
        return style.lines.values.any { o -> !o.kf?.get("cap_scale").isNullOrEmpty() }
    }

    fun videoScale(style: CaptionStyle, t: Double): Float =
        at(style.kf?.get("cap_scale"), t, style.sizeScale).coerceIn(0.1f, 6f)
}
