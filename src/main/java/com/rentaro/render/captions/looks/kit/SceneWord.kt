/*
 * Holds a word's id, its start and end times, and an optional style override.
 */
package com.rentaro.render.captions.looks.kit

import com.rentaro.render.captions.looks.contract.WordStyleOverride

data class SceneWord(val id: String, val start: Double, val end: Double, val styleOverride: WordStyleOverride? = null)
