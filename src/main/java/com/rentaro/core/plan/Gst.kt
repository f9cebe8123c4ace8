/*
 * Adds 18% GST to a price in paise, and the shown price rounds up to whole rupees: 999 becomes
 * 1179, then 1200.
 */
package com.rentaro.core.plan

import kotlin.math.ceil

object Gst {
    const val PCT = 18

    const val SHOW_PRICES_WITH_GST = false

    fun withGstPaise(paise: Int): Int = Math.round(paise * (100L + PCT) / 100.0).toInt()

    fun withGstShownPaise(paise: Int): Int {
        val filed = withGstPaise(paise)
        return (ceil(filed / 100.0) * 100.0).toInt()
    }
}
