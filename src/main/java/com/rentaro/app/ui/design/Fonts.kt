/*
 * builds the compose font families from bundled font resources: each of the two variable fonts
 * becomes nine entries, weights 100 to 900, where every entry pins the variable weight axis to its
 * own weight, while the display face is one file registered at normal weight. the lowercase
 * getters return the same families under separate jvm names.
 */
package com.rentaro.app.ui.design

import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight

import com.rentaro.app.R

object Fonts {
    // variable fonts, weight axis expanded so each static weight maps to
    // its own axis setting.
    val Geist = FontFamily((100..900 step 100).map { geist(it) })
    val GeistMono = FontFamily((100..900 step 100).map { mono(it) })
    val Clash = FontFamily(Font(R.font.clash_display_bold, FontWeight.Normal))
    @get:JvmName("geistLower") val geist get() = Geist
    @get:JvmName("geistMonoLower") val geistMono get() = GeistMono
    @get:JvmName("clashLower") val clash get() = Clash

    /**
     * the opt-in is needed because variationSettings is marked experimental text api.
     */
    @OptIn(ExperimentalTextApi::class)
    private fun geist(w: Int) = Font(
        R.font.geist_variable, FontWeight(w),
        variationSettings = FontVariation.Settings(FontVariation.weight(w))
    )

    @OptIn(ExperimentalTextApi::class)
    private fun mono(w: Int) = Font(
        R.font.geist_mono_variable, FontWeight(w),
        variationSettings = FontVariation.Settings(FontVariation.weight(w))
    )
}
