package com.rentaro.render.captions.looks.kestrel

/** Style settings of a kestrel caption look. */
data class Plumage(
    val head: SmallTreatment, val tail: SmallTreatment,
    val scale: ScaleTreatment,
    val figure: BigTreatment, val hollow: BigTreatment?, val word: BigTreatment,
    val bigIn: String,
    val bigFrom: Double? = null,
    val bigInOwn: String? = null,
    val blur: BlurSpec? = null,
    val smallIn: String,
    val tailSink: Boolean? = null,
    val lift: Double? = null,
    val leadOverlap: Double? = null,
    val accent: String,
    val wordUpper: Boolean? = null,
    val roomyLead: Double? = null, val roomyBigDy: Double? = null,
    val roomyLeadDy: Double? = null, val roomyTailDy: Double? = null,
    val band: BandStyle? = null,
    val flash: String? = null,
)
