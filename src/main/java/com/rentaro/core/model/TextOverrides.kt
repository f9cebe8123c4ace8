package com.rentaro.core.model

import kotlinx.serialization.Serializable

/**
 * Per-group / per-word overrides of caption style fields. Null fields mean
 * "inherit from the caption style": a null field is inert, a non-null one
 * overrides just that field.
 *
 * Enum-like knobs are stored as strings.
 */
@Serializable
data class TextOverrides(
    val fontFamily: String? = null,
    val fontFace: FontFaceSel? = null,
    val casing: String? = null,            // casing name
    val underline: Boolean? = null,
    val strike: Boolean? = null,
    val align: String? = null,             // alignment name
    val color: TextColor? = null,          // word-level color override
    val letterSpacing: Float? = null,
    val wordSpacing: Float? = null,
    val lineSpacing: Float? = null,
    val shadow: ShadowCfg? = null,                         // primary shadow
    val shadowLayers: List<ShadowCfg>? = null,             // additional layers, whole-list
    val longShadow: LongShadowCfg? = null,
    val shadowOff: Boolean? = null,        // true: no shadows
    val stroke: StrokeCfg? = null,
    val background: BackgroundCfg? = null,
    val wordAnim: String? = null,
    // Per-caption entrance (captionAnim) and exit (captionOut) animation. Null =
    // inherit the style default.
    val captionAnim: String? = null,
    val captionOut: String? = null,
    // Per-caption render knobs: animation speed and motion blur. Null = inherit.
    val animSpeed: Float? = null,
    val motionBlur: Float? = null,
    // Per-word knobs for the spoken and upcoming words; a non-null value
    // overrides for this word only.
    val spoken: String? = null,
    val spokenHex: String? = null,
    val upcoming: String? = null,
    val spokenGrow: Float? = null,
    val upcomingDim: Float? = null,
    val glow: GlowCfg? = null,
    // Layer transform + blend (nullable = inherit).
    val opacity: Float? = null,
    val rotate: Float? = null,
    val scaleX: Float? = null,
    val scaleY: Float? = null,
    val mirror: String? = null,
    val curve: Float? = null,
    val blend: String? = null,
) {
    /**
     * Layer [over] — the more specific overrides — onto this one: only
     * [over]'s non-null fields win, every other field keeps this value.
     */
    fun merge(over: TextOverrides?): TextOverrides {
        // Data class equality compares every field, so any all-null instance counts as EMPTY, not
        // just the shared one. Here the receiver is returned as is, with no copy made.
        if (over == null || over == EMPTY) return this
        // Every field would come from over, so over itself is returned. The result may be the
        // caller's own argument.
        if (this == EMPTY) return over
        // Only null inherits. A false or 0f in over still wins, and a field can never be cleared
        // back to null here. shadowLayers is replaced whole, so [a] over [b, c] gives [a]. A new
        // constructor field must be added here too, or it is silently lost on this path while the
        // early returns above keep it.
        return TextOverrides(
            fontFamily = over.fontFamily ?: fontFamily,
            fontFace = over.fontFace ?: fontFace,
            casing = over.casing ?: casing,
            underline = over.underline ?: underline,
            strike = over.strike ?: strike,
            align = over.align ?: align,
            color = over.color ?: color,
            letterSpacing = over.letterSpacing ?: letterSpacing,
            wordSpacing = over.wordSpacing ?: wordSpacing,
            lineSpacing = over.lineSpacing ?: lineSpacing,
            shadow = over.shadow ?: shadow,
            shadowLayers = over.shadowLayers ?: shadowLayers,
            longShadow = over.longShadow ?: longShadow,
            shadowOff = over.shadowOff ?: shadowOff,
            stroke = over.stroke ?: stroke,
            background = over.background ?: background,
            wordAnim = over.wordAnim ?: wordAnim,
            captionAnim = over.captionAnim ?: captionAnim,
            captionOut = over.captionOut ?: captionOut,
            animSpeed = over.animSpeed ?: animSpeed,
            motionBlur = over.motionBlur ?: motionBlur,
            spoken = over.spoken ?: spoken,
            spokenHex = over.spokenHex ?: spokenHex,
            upcoming = over.upcoming ?: upcoming,
            spokenGrow = over.spokenGrow ?: spokenGrow,
            upcomingDim = over.upcomingDim ?: upcomingDim,
            glow = over.glow ?: glow,
            opacity = over.opacity ?: opacity,
            rotate = over.rotate ?: rotate,
            scaleX = over.scaleX ?: scaleX,
            scaleY = over.scaleY ?: scaleY,
            mirror = over.mirror ?: mirror,
            curve = over.curve ?: curve,
            blend = over.blend ?: blend,
        )
    }

    /**
     * EMPTY is the identity for merge on either side.
     */
    companion object {
        val EMPTY = TextOverrides()
    }
}
