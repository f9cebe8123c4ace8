/*
 * Waits 350 ms, then sets the state's tour flag to true.
 */
package com.rentaro.app.ui.editorscreens

import kotlinx.coroutines.delay

internal suspend fun showTourAfterDelay(state: EditorScreensState) { delay(350); state.tour = true }
