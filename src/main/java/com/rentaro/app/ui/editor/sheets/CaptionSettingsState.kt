/*
 * Holds the caption-settings sheet's Compose state in observable holders, so composables reading
 * any setting recompose when it changes.
 */
package com.rentaro.app.ui.editor.sheets

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf

/** State of the caption-settings sheet. */
internal class CaptionSettingsState(open: Boolean) {
    /**
     * Only this holder starts from a constructor argument; the other settings start at fixed
     * defaults.
     */
    val open: MutableState<Boolean> = mutableStateOf(open)
    val maxWords: MutableFloatState = mutableFloatStateOf(4f)
    val minDur: MutableFloatState = mutableFloatStateOf(0f)
    val gap: MutableFloatState = mutableFloatStateOf(0f)
    val two: MutableState<Boolean> = mutableStateOf(false)
}
