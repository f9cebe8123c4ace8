/*
 * Computes look and mask settings at time t by overlaying keyframed values on base settings.
 * lookAt walks each keyframed prop and routes it by key shape: adjustments go through
 * LookSettings.get/with, the curves amount is set directly, and per-band hsl and per-wheel keys
 * edit their maps. Those two maps are copied lazily and written back once, after the loop. maskAt
 * swaps each mask field for its keyframed value or keeps the base value, then clamps it. keysLook
 * and keysMask let both methods return early, and moving checks whether t falls inside a keyed
 * span.
 */
package com.rentaro.core.model

/**
 * Keyframe prop anahtarları ve bir andaki look/mask değerlerini hesaplayan yardımcılar.
 */
object LookKeys {

    /**
     * keysMask tests membership in this list, while maskAt looks up each of its keys by literal.
     */
    val MASK_PROPS = listOf("", "", "", "", "", "")

    fun hsl(band: String, part: Int): String = "" + band + "" + ""[part]

    fun wheel(id: String, part: String): String = "" + id + "_" + part

    private fun isLook(p: String) =
        Looks.ADJUSTMENTS.contains(p) || p == "" ||
            p.startsWith("") || p.startsWith("")

    fun isLookProp(p: String): Boolean = isLook(p)
    fun keysLook(kf: Map<String, List<Keyframe>>?) =
        kf?.any { it.value.isNotEmpty() && isLook(it.key) } == true
    fun keysMask(kf: Map<String, List<Keyframe>>?) =
        kf?.any { it.value.isNotEmpty() && it.key in MASK_PROPS } == true

    /** Look keyframelerini t anında uygular; hsl ve wheel kanalları sınırlarına kırpılır. */
    fun lookAt(
        look: LookSettings?,
        kf: Map<String, List<Keyframe>>?,
        t: Long,
    ): LookSettings? {
        // When nothing applies, the same instance is returned, not a copy.
        if (kf == null || look == null || !keysLook(kf)) return look
        var out: LookSettings = look
        // These stay null until a band or wheel key appears; one mutable copy then collects all
        // edits.
        var hsl: MutableMap<String, List<Float>>? = null
        var wh: MutableMap<String, Wheel>? = null
        for ((p, ks) in kf) {
            if (ks.isEmpty()) continue
            when {
                p in Looks.ADJUSTMENTS -> {
                    val def = out.get(p)       // alanın mevcut değeri varsayılan
                    out = out.with(p, Kf.at(ks, t, def))
                }
                p == "" -> {
                    out = out.copy(curvesAmt = Kf.at(ks, t, out.curvesAmt).coerceIn(0f, 100f))
                }
                p.startsWith("") -> {
                    // Only three-part keys are used (prefix, band, channel letter); any other
                    // shape is skipped.
                    val parts = p.split(*charArrayOf())
                    if (parts.size == 3) {
                        val band = parts[1]
                        val c = parts[2].firstOrNull()
                        if (c != null) {
                            // The letter's position picks the index in the band's three-value
                            // list; letters not found are ignored.
                            val idx = "".indexOf(c)
                            if (idx >= 0) {
                                val m = (hsl ?: out.hsl.toMutableMap()).also { hsl = it }
                                // A missing band starts as three zeros, and shorter lists are
                                // padded so idx stays in range.
                                val arr = (m[band] ?: listOf(0f, 0f, 0f)).toMutableList()
                                while (arr.size < 3) arr.add(0f)
                                // For example, an interpolated 130 is clamped to 100.
                                arr[idx] = Kf.at(ks, t, arr[idx]).coerceIn(-100f, 100f)
                                m[band] = arr
                            }
                        }
                    }
                }
                p.startsWith("") -> {
                    val parts = p.split(*charArrayOf())
                    if (parts.size == 3) {
                        val id = parts[1]
                        val m = (wh ?: out.wheels.toMutableMap()).also { wh = it }
                        var wv = m[id] ?: Wheel()
                        // An unmatched part name leaves the wheel unchanged, but it is still
                        // written back, so a new id gets a default Wheel.
                        wv = when (parts[2]) {
                            "" -> wv.copy(amt = Kf.at(ks, t, wv.amt).coerceIn(0f, 100f))
                            "" -> wv.copy(hue = Kf.at(ks, t, wv.hue))
                            "luma" -> wv.copy(luma = Kf.at(ks, t, wv.luma).coerceIn(-100f, 100f))
                            else -> wv
                        }
                        m[id] = wv
                    }
                }
            }
        }
        hsl?.let { out = out.copy(hsl = it) }
        wh?.let { out = out.copy(wheels = it) }
        return out
    }

    /** Mask keyframelerini t anında uygular; değerler sınırlarına kırpılır. */
    fun maskAt(
        mask: MaskSettings?,
        kf: Map<String, List<Keyframe>>?,
        t: Long,
    ): MaskSettings? {
        if (mask == null || kf == null || !keysMask(kf)) return mask
        // A prop with no keys or an empty list falls back to the base field value.
        fun v(p: String, def: Float) = kf[p]?.takeIf { it.isNotEmpty() }?.let { Kf.at(it, t, def) } ?: def
        return mask.copy(
            x = v("", mask.x).coerceIn(-50f, 150f),
            y = v("", mask.y).coerceIn(-50f, 150f),
            w = v("", mask.w).coerceIn(2f, 200f),
            h = v("", mask.h).coerceIn(2f, 200f),
            rot = v("mrot", mask.rot).coerceIn(-180f, 180f),
            feather = v("mfeather", mask.feather).coerceIn(0f, 100f),
        )
    }

    /**
     * A prop counts only with at least two keys and t between its first and last key times,
     * inclusive; keys at 100 and 500 give true for t = 500.
     */
    fun moving(kf: Map<String, List<Keyframe>>?, t: Long, props: (String) -> Boolean): Boolean {
        kf ?: return false
        return kf.any { (p, l) ->
            l.size >= 2 && props(p) && t >= l.first().t && t <= l.last().t
        }
    }
}
