/*
 * Stores edited contact details and photos in the project's AI edit, and shrinks bitmaps into JPEG
 * data URIs. A detail is typed into a draft state, and onDetailDone commits it through saveDetail,
 * then ends editing. Photos are kept as JSON array text that photosOf parses into a mutable list
 * and savePhotos writes back whole.
 */
@file:JvmName("AiEditPanelKt")
@file:JvmMultifileClass

package com.rentaro.app.ui.editor.aiedit

import android.graphics.Bitmap
import android.util.Base64
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.core.model.AiEdit
import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

private fun readDetailText(state: MutableState<String>): String = state.value

private fun readDetailFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeDetailFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * The draft is trimmed before comparing, so a draft of " Ann " against original "Ann" counts as
 * unchanged and writes nothing.
 */
internal fun saveDetail(key: String, original: String, ctl: EditorController, draft: MutableState<String>, source: String) {
    val value = readDetailText(draft).trim()
    AiEditDev.log("detail $key saved on $source: " + if (value != original) "\"$value\"" else "(unchanged)")
    // Only the field named by the key is replaced; the other details keep their values.
    if (value != original) ctl.aiEdit.aiEdit { e: AiEdit ->
        e.copy(
            details = when (key) {
                "name" -> e.details.copy(name = value)
                "phone" -> e.details.copy(phone = value)
                else -> e.details.copy(handle = value)
            }
        )
    }
}

private fun onDetailDone(
    focus: FocusManager,
    key: String,
    original: String,
    ctl: EditorController,
    draft: MutableState<String>,
    editing: MutableState<Boolean>,
    keyboard: KeyboardActionScope
) {
    // The draft is saved before the editing flag is cleared.
    saveDetail(key, original, ctl, draft, "Done")
    writeDetailFlag(editing, false)
    focus.clearFocus()
}

// ---- Photos list (persisted JSON text) ----
fun photosOf(ctl: EditorController): MutableList<JSONObject> {
    // Missing or unparsable text yields an empty list, the same as having no photos.
    val s = ctl.project.aiEdit.photos ?: return mutableListOf()
    val arr = runCatching { JSONArray(s) }.getOrNull() ?: return mutableListOf()
    return (0 until arr.length()).mapTo(mutableListOf()) { arr.getJSONObject(it) }
}

fun savePhotos(ctl: EditorController, list: List<JSONObject>) {
    // The whole stored array is replaced by the given list.
    ctl.aiEdit.aiEdit { it.copy(photos = JSONArray(list).toString()) }
}

fun smallJpeg(bmp: Bitmap): Triple<String, Int, Int> {
    val maxDim = 960f
    // A 1920x1080 bitmap gets scale 0.5 and becomes 960x540. Images already within 960 pixels are
    // kept as they are.
    val scale = min(1f, maxDim / max(bmp.width, bmp.height))
    val b = if (scale < 1f) Bitmap.createScaledBitmap(
        bmp,
        (bmp.width * scale).roundToInt().coerceAtLeast(2),
        (bmp.height * scale).roundToInt().coerceAtLeast(2), true
    ) else bmp
    // Quality tries 86, 78 and so on down to 38. After that attempt the loop stops even if the URI
    // is still over the limit.
    var q = 86
    var uri: String
    // Lower the JPEG quality until the data URI is small enough.
    do {
        val out = ByteArrayOutputStream()
        b.compress(Bitmap.CompressFormat.JPEG, q, out)
        uri = "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
        q -= 8
    } while (uri.length > 450_000 && q > 30)
    // The returned size is that of the scaled bitmap.
    return Triple(uri, b.width, b.height)
}
