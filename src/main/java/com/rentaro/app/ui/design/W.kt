/*
 * Defines the app's colors as Compose Color constants in a single object, and AppColors is a
 * second name for that object. Each constant is either a 0xAARRGGBB literal or a reference to
 * another constant, so some roles share one value. The lower-case properties and the percent-named
 * whites are computed getters. Each returns an existing token or a fresh alpha copy of White.
 * Nothing is mutable. The only ordering rule is that a constant read by another initializer must
 * be declared above it.
 */
package com.rentaro.app.ui.design

import androidx.compose.ui.graphics.Color

/** The palette [W] under the name some screens import. */
typealias AppColors = W

/**
 * Core color palette.
 */
object W {

    // ── Surfaces ─────────────────────────────────────────────────────────────
    val App = Color(0xFF0B0B0D)
    /**
     * Every surface has alpha byte FF, so all surfaces are opaque near-blacks that differ only
     * slightly in their RGB bytes. Changing one shifts its tone but never its transparency.
     */
    val Bar = Color(0xFF09090D)
    val Band = Color(0xFF0A0A0E)
    val Strip = Color(0xFF080810)
    val MainTrack = Color(0xFF141427)
    val FilmFallback = Color(0xFF1A1A2E)
    val Sheet = Color(0xFF111116)
    val StyleSheet = Color(0xFF111114)
    val LeftPanel = Color(0xFF151518)
    val Docked = Color(0xFF0D0D12)
    val Menu = Color(0xFF15151B)
    val PaywallCard = Color(0xFF0D0D12)
    val ReadyBanner = Color(0xFF0F1512)
    val Dialog = Color(0xFF121216)

    // ── Zinc-100 .. Zinc-950 ─────────────────────────────────────────────────
    val Zinc100 = Color(0xFFF4F4F5)
    val Zinc200 = Color(0xFFE4E4E7)
    val Zinc300 = Color(0xFFD4D4D8)
    val Zinc400 = Color(0xFF9F9FA9)
    val Zinc500 = Color(0xFF90909A)
    val Zinc600 = Color(0xFF86868F)

    // ── Zinc-500 / 600, darker tier ──────────────────────────────────────────
    val Zinc500Site = Color(0xFF71717B)
    /**
     * This darker tier falls between Zinc600 and Zinc700 in lightness. For example, 0x71 is 113
     * per channel, which sits below Zinc600's 0x86 (134) and above Zinc700's 0x3F (63).
     */
    val Zinc600Site = Color(0xFF52525C)

    val Zinc700 = Color(0xFF3F3F46)
    val Zinc800 = Color(0xFF27272A)
    val Zinc900 = Color(0xFF18181B)
    val Zinc950 = Color(0xFF09090B)

    // ── Amber ────────────────────────────────────────────────────────────────
    val Amber50 = Color(0xFFFFFBEB)
    val Amber100 = Color(0xFFFEF3C6)
    val Amber200 = Color(0xFFFEE685)
    val Amber300 = Color(0xFFFFD230)
    val Amber400 = Color(0xFFFFB900)
    val Amber500 = Color(0xFFFE9A00)
    val Amber600 = Color(0xFFE17100)
    val Amber700 = Color(0xFFBB4D00)
    val Amber800 = Color(0xFF973C00)
    val Amber900 = Color(0xFF7B3306)
    val Amber950 = Color(0xFF461901)

    val PaywallCta = Color(0xFFFBBF24)
    val BrandAmber = Color(0xFFF59E0B)
    /**
     * BrandAmberLight reads PaywallCta while the object initializes, so PaywallCta has to stay
     * declared above it. Retuning PaywallCta also changes BrandAmberLight and PlayheadTop.
     */
    val BrandAmberLight = PaywallCta
    val ScrubFrom = BrandAmber
    /**
     * The scrub pair runs from BrandAmber to this lighter yellow, and only ScrubTo has a literal
     * of its own.
     */
    val ScrubTo = Color(0xFFFCD34D)

    val Emerald300 = Color(0xFF5EE9B5)
    val Emerald400 = Color(0xFF00D492)
    val Emerald500 = Color(0xFF00BC7D)
    val Green400 = Color(0xFF05DF72)
    val Green500 = Color(0xFF00C950)

    val Red200 = Color(0xFFFFC9C9)
    val Red300 = Color(0xFFFFA2A2)
    val Red400 = Color(0xFFFF6467)
    val Red500 = Color(0xFFFB2C36)
    val Red950 = Color(0xFF460809)

    val Rose300 = Color(0xFFFFA1AD)
    val Rose500 = Color(0xFFFF2056)

    val Sky200 = Color(0xFFB8E6FE)
    val Sky300 = Color(0xFF74D4FF)
    val Sky400 = Color(0xFF00BCFF)
    val Sky500 = Color(0xFF00A6F4)
    val Sky950 = Color(0xFF052F4A)

    val Violet300 = Color(0xFFC4B4FF)
    val Violet400 = Color(0xFFA684FF)
    val Violet500 = Color(0xFF8E51FF)

    val Teal300 = Color(0xFF46EDD5)
    val Teal400 = Color(0xFF00D5BE)
    val Orange400 = Color(0xFFFF8904)
    val Fuchsia400 = Color(0xFFED6BFF)
    val Yellow300 = Color(0xFFFFDF20)

    // ── Caption fills ────────────────────────────────────────────────────────
    val CaptionBlock = Color(0xFFBDA86D)
    /**
     * CaptionBlockNow is a lighter shade of CaptionBlock's tan in every channel, for example red
     * 0xC9 (201) against 0xBD (189).
     */
    val CaptionBlockNow = Color(0xFFC9B277)

    // ── Transport / timeline signatures ──────────────────────────────────────
    /** Waveform peaks (`rgb(16,185,129)` at ~55% alpha). */
    val Waveform = Color(0x8C10B981)
    /**
     * The playhead reuses the two brand ambers, with the lighter PaywallCta on top and the darker
     * BrandAmber below. Editing either source color therefore moves the playhead as well.
     */
    val PlayheadTop = PaywallCta
    val PlayheadBottom = BrandAmber

    // ── Neutral tokens ───────────────────────────────────────────────────────
    val White = Color.White
    val Black = Color.Black

    /**
     * white and black return the base color with only its alpha replaced, so white(0.1f) gives
     * full-white RGB at 10% opacity. The translucent getters at the end of the object are built on
     * white.
     */
    fun white(alpha: Float): Color = White.copy(alpha = alpha)
    fun black(alpha: Float): Color = Black.copy(alpha = alpha)

    // ── Lower-case names the screens use for the same tokens ─────────────────
    @get:JvmName("amber100Lower") val amber100 get() = Amber100
    @get:JvmName("amber200Lower") val amber200 get() = Amber200
    @get:JvmName("amber300Lower") val amber300 get() = Amber300
    @get:JvmName("amber400Lower") val amber400 get() = Amber400
    @get:JvmName("amber50Lower") val amber50 get() = Amber50
    @get:JvmName("amber500Lower") val amber500 get() = Amber500
    @get:JvmName("amber800Lower") val amber800 get() = Amber800
    @get:JvmName("amber950Lower") val amber950 get() = Amber950
    @get:JvmName("appLower") val app get() = App
    @get:JvmName("bandLower") val band get() = Band
    @get:JvmName("barLower") val bar get() = Bar
    /**
     * The properties black and white have the same names as the functions black(alpha) and
     * white(alpha). Kotlin tells them apart by the call parentheses, so both forms work side by
     * side.
     */
    @get:JvmName("blackLower") val black get() = Black
    @get:JvmName("brandAmberLower") val brandAmber get() = BrandAmber
    @get:JvmName("captionBlockLower") val captionBlock get() = CaptionBlock
    @get:JvmName("captionBlockNowLower") val captionBlockNow get() = CaptionBlockNow
    @get:JvmName("dialogLower") val dialog get() = Dialog
    @get:JvmName("dockedLower") val docked get() = Docked
    @get:JvmName("emerald300Lower") val emerald300 get() = Emerald300
    @get:JvmName("emerald400Lower") val emerald400 get() = Emerald400
    @get:JvmName("emerald500Lower") val emerald500 get() = Emerald500
    @get:JvmName("green400Lower") val green400 get() = Green400
    @get:JvmName("green500Lower") val green500 get() = Green500
    @get:JvmName("leftPanelLower") val leftPanel get() = LeftPanel
    @get:JvmName("mainTrackLower") val mainTrack get() = MainTrack
    @get:JvmName("menuLower") val menu get() = Menu
    @get:JvmName("paywallCardLower") val paywallCard get() = PaywallCard
    @get:JvmName("playheadBottomLower") val playheadBottom get() = PlayheadBottom
    @get:JvmName("playheadTopLower") val playheadTop get() = PlayheadTop
    @get:JvmName("readyBannerLower") val readyBanner get() = ReadyBanner
    @get:JvmName("red200Lower") val red200 get() = Red200
    @get:JvmName("red300Lower") val red300 get() = Red300
    @get:JvmName("red400Lower") val red400 get() = Red400
    @get:JvmName("red500Lower") val red500 get() = Red500
    @get:JvmName("red950Lower") val red950 get() = Red950
    @get:JvmName("rose300Lower") val rose300 get() = Rose300
    @get:JvmName("scrubFromLower") val scrubFrom get() = ScrubFrom
    @get:JvmName("scrubToLower") val scrubTo get() = ScrubTo
    @get:JvmName("sheetLower") val sheet get() = Sheet
    @get:JvmName("sky200Lower") val sky200 get() = Sky200
    @get:JvmName("sky300Lower") val sky300 get() = Sky300
    @get:JvmName("sky400Lower") val sky400 get() = Sky400
    @get:JvmName("sky500Lower") val sky500 get() = Sky500
    @get:JvmName("sky950Lower") val sky950 get() = Sky950
    @get:JvmName("stripLower") val strip get() = Strip
    @get:JvmName("styleSheetLower") val styleSheet get() = StyleSheet
    @get:JvmName("teal300Lower") val teal300 get() = Teal300
    @get:JvmName("teal400Lower") val teal400 get() = Teal400
    @get:JvmName("violet300Lower") val violet300 get() = Violet300
    @get:JvmName("violet400Lower") val violet400 get() = Violet400
    @get:JvmName("violet500Lower") val violet500 get() = Violet500
    @get:JvmName("whiteLower") val white get() = White
    @get:JvmName("yellow300Lower") val yellow300 get() = Yellow300
    /**
     * Not every token has a lower-case twin. For example, Amber600, Amber700, Amber900, Rose500,
     * Orange400, Fuchsia400, FilmFallback and Waveform can only be reached by their capitalised
     * names.
     */
    @get:JvmName("zinc100Lower") val zinc100 get() = Zinc100
    @get:JvmName("zinc200Lower") val zinc200 get() = Zinc200
    @get:JvmName("zinc300Lower") val zinc300 get() = Zinc300
    @get:JvmName("zinc400Lower") val zinc400 get() = Zinc400
    @get:JvmName("zinc500Lower") val zinc500 get() = Zinc500
    @get:JvmName("zinc500SiteLower") val zinc500Site get() = Zinc500Site
    @get:JvmName("zinc600Lower") val zinc600 get() = Zinc600
    @get:JvmName("zinc600SiteLower") val zinc600Site get() = Zinc600Site
    @get:JvmName("zinc700Lower") val zinc700 get() = Zinc700
    @get:JvmName("zinc800Lower") val zinc800 get() = Zinc800
    @get:JvmName("zinc900Lower") val zinc900 get() = Zinc900
    @get:JvmName("zinc950Lower") val zinc950 get() = Zinc950

    // Translucent whites by percent: white05 is white(0.05f); F4/F6 are the 4% and 6% hairlines.
    val white05 get() = white(0.05f)
    /**
     * These getters build a new Color on every read instead of storing one. For example, white10
     * is white(0.10f), which is alpha 0.1 over full-white RGB.
     */
    val white10 get() = white(0.10f)
    val White08 get() = white(0.08f)
    val WhiteF4 get() = white(0.04f)
    val WhiteF6 get() = white(0.06f)
    /**
     * dividerFaint and WhiteF6 each compute their own 6% white. Changing the alpha in one leaves
     * the other as it is.
     */
    val dividerFaint get() = white(0.06f)
    /**
     * indigo300 is a stored opaque color with no capitalised counterpart. Unlike the lower-case
     * names above, it is not an alias.
     */
    val indigo300 = Color(0xFFA3B3FF)
}
