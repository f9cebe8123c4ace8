/*
 * Either the attachment read from a subtitle file or an error message.
 */
package com.rentaro.app.ui.prepare

import com.rentaro.app.transcribe.SubtitleAttachment

sealed interface SubResult {
    data class Ok(val attachment: SubtitleAttachment) : SubResult
    data class Error(val message: String) : SubResult
}
