/*
 * Unwraps Compose state holders into their current values: an Int, a String, or a String paired
 * with a Rect.
 */
package com.rentaro.app.ui.editor.sheets

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect

/**
 * Reads intValue, which returns the primitive Int without boxing it.
 */
internal fun readIntState(state: MutableIntState): Int = state.intValue

internal fun readStringState(state: MutableState<String>): String = state.value

private fun readRectPairState(state: MutableState<Pair<String, Rect>>): Pair<String, Rect> = state.value
