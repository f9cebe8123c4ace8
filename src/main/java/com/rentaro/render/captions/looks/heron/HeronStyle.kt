package com.rentaro.render.captions.looks.heron

import com.rentaro.render.captions.looks.contract.LookColours

// Per-style layout and motion settings for the Heron look.
data class HeronStyle(
    val sides: String,
    val grid: PartialHeronGrid? = null,
    val align: String,
    val topSmall: SmallRole,
    val topBig: BigRole,
    val pre: SmallRole,
    val frontBig: BigRole,
    val post: PostRole,
    val postRatio: Double,
    val postSize: Double? = null,
    val smallShadow: String?,
    val bigShadow: String? = null,
    val smallOutlineEm: Double? = null,   // small-text outline width in em units
    val bigIn: String,
    // Entry override for the top big phrase.
    val topBigIn: String? = null,
    val smallIn: String,
    val bigInSPhrase: Double? = null,
    val blur: HeronBlur? = null,
    val postIn: String? = null,
    val bigInS: Double,
    val bigTravel: Double? = null,
    val bigSlide: Double? = null,
    val colours: LookColours,
)
