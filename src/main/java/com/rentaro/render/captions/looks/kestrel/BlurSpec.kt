/*
 * Every field defaults to null, so BlurSpec() with no arguments leaves all settings unset.
 */
package com.rentaro.render.captions.looks.kestrel

data class BlurSpec(
    val travel: Double? = null, val travelFor: Double? = null,
    val settle: SettleBlur? = null, val exit: Double? = null,
    val band: Double? = null, val bandFor: Double? = null,
)
