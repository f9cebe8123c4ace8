package com.rentaro.app.ui.prepare

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.rentaro.app.transcribe.SubtitleAttachment

/**
 * Read the picked subtitle file, then attach it or surface its error.
 */
internal suspend fun loadSubtitles(
    context: Context,
    uri: Uri,
    subs: MutableState<SubtitleAttachment?>,
    subsError: MutableState<String?>,
) {
    // Both branches set both fields, so an attachment and an error never coexist afterwards.
    when (val r = readSubtitleFile(context, uri)) {
        is SubResult.Ok -> { subs.value = r.attachment; subsError.value = null }
        is SubResult.Error -> { subs.value = null; subsError.value = r.message }
    }
}
