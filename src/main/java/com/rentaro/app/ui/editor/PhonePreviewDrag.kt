/*
 * Builds editor callbacks for preview resizing, export options and background tasks. Phone and
 * sheet preview sizes each live in a nullable state mirrored to its own SharedPreferences key,
 * where null means the caller's default size applies. The other factories return lambdas that
 * store export options or launch a suspend call in the given scope.
 */
package com.rentaro.app.ui.editor

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import com.rentaro.app.AppGraph
import com.rentaro.app.ui.editor.shell.ExportOptions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun intStateValue(state: MutableIntState) = state.intValue

// Drag delta arrives in pixels; the stored preview size is in dp, clamped to [150, maxPx].
internal fun phonePreviewDrag(
    controller: EditorController,
    defaultPx: Int,
    density: Density,
    maxPx: Int,
    preferences: SharedPreferences,
    state: MutableState<Int?>,
    dragDelta: Float,
) {
    controller.listFocus = false
    // Example: with a null state, defaultPx 300 and a delta of 60 at density 2, the size becomes
    // 330; toInt truncates, and coerceIn throws if maxPx is below 150.
    val newPx = ((state.value ?: defaultPx) + dragDelta / density.density)
        .toInt().coerceIn(150, maxPx)
    state.value = newPx
    preferences.edit().putInt("phone_preview_px", newPx).apply()
}

internal fun phonePreviewReset(
    controller: EditorController,
    preferences: SharedPreferences,
    state: MutableState<Int?>,
) {
    // Null makes the next drag start again from defaultPx.
    state.value = null
    controller.listFocus = false
    preferences.edit().remove("phone_preview_px").apply()
}

internal fun sheetPreviewDrag(
    defaultPx: Int,
    density: Density,
    maxPx: Int,
    preferences: SharedPreferences,
    state: MutableState<Int?>,
    dragDelta: Float,
) {
    // Same math as the phone drag, but under a separate key and without touching list focus.
    val newPx = ((state.value ?: defaultPx) + dragDelta / density.density)
        .toInt().coerceIn(150, maxPx)
    state.value = newPx
    preferences.edit().putInt("phone_preview_px_sheet", newPx).apply()
}

internal fun sheetPreviewReset(
    preferences: SharedPreferences,
    state: MutableState<Int?>,
) {
    state.value = null
    preferences.edit().remove("phone_preview_px_sheet").apply()
}

internal fun saveExport(
    context: Context,
    state: MutableState<ExportOptions>,
) = { newOptions: ExportOptions ->
    state.value = newOptions
    ExportOptions.save(context, newOptions)
}

/**
 * Returning Unit instead of the launched Job makes the lambda a plain () -> Unit callback.
 */
internal fun launchExportAction(
    scope: CoroutineScope,
    context: Context,
    controller: EditorController,
) = {
    scope.launch { shareSrt(context, controller) }
    Unit
}

internal fun launchControllerAction(
    scope: CoroutineScope,
    controller: EditorController,
) = {
    scope.launch { saveEditorNow(controller) }
    Unit
}

internal fun launchGraphAction(
    scope: CoroutineScope,
    graph: AppGraph,
) = {
    scope.launch { refreshCredits(graph) }
    Unit
}
