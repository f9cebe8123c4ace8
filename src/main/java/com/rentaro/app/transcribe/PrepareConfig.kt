package com.rentaro.app.transcribe

import com.rentaro.core.model.Script

data class PrepareConfig(
    val languageCode: String,
    val writingSystem: String,  // "native" | "roman" | "english"
    /** The attached subtitle file, or null when there is none. */
    val subtitles: SubtitleAttachment? = null,
) {
    /**
     * Any value besides "roman" and "english", including unknown ones, falls back to NATIVE.
     */
    val script: Script get() = when (writingSystem) {
        "roman" -> Script.ROMAN
        "english" -> Script.ENGLISH
        else -> Script.NATIVE
    }
}
