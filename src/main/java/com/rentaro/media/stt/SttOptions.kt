package com.rentaro.media.stt

import com.rentaro.core.model.Script

/** Per-run options: the spoken language (null = auto-detect) and the script of the result. */
data class SttOptions(
    val language: String? = null,
    val script: Script = Script.NATIVE,
)
