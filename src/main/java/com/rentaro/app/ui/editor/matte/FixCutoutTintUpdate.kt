/*
 * Renders the cutout bitmap on Dispatchers.Default through FixCutoutBitmapJob and publishes it to
 * the tint state, including null when no frame matches.
 */
package com.rentaro.app.ui.editor.matte

import android.graphics.Bitmap

import androidx.compose.runtime.MutableState

import com.rentaro.core.model.CutoutStroke
import com.rentaro.render.matte.MaskPack

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class FixCutoutTintUpdate(
    private val fx: MatteFixer,
    private val pack: MaskPack,
    private val live: List<Float>,
    private val keep: Boolean,
    private val strokes: List<CutoutStroke>,
    private val tint: MutableState<Bitmap?>,
) {
    suspend fun run() {
        // The state is assigned only after the job finishes, back in the caller's coroutine
        // context.
        tint.value = withContext(Dispatchers.Default) {
            FixCutoutBitmapJob(fx, pack, live, keep, strokes).run()
        }
    }
}
