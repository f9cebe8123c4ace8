package com.rentaro.render.captions.looks.wren

import com.rentaro.render.captions.looks.contract.FontNeed
import com.rentaro.render.captions.looks.contract.LookColours

/** A Wren theme: its Latin and Indic faces, sizes, colours and the
 *  optional per-theme layout overrides. Fonts are resolved lazily. */
class WrenTheme(
    val code: String,
    val name: String,
    val latin: WrenFace,
    val indic: WrenFace,
    fontsOf: () -> List<FontNeed>,
    val small: WrenSmall,
    val big: WrenBig,
    val colours: LookColours,
    val layout: String? = null,
    val lowestLine: Double? = null,
    val lightAloneSmall: Boolean? = null,
    val plainGrouping: Boolean? = null,
    val rhythm: WrenRhythm? = null,
    val ring: Boolean? = null,
    val exitStreak: Boolean? = null,
    val loneTop: Double? = null,
    ) { val fonts: List<FontNeed> by lazy(fontsOf) }
