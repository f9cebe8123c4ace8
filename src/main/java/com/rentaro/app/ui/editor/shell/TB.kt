package com.rentaro.app.ui.editor.shell

/** A toolbar entry: an icon plus a small label. */
data class TB(
    val label: String,
    val icon: String,
    val tone: Tone = Tone.NORMAL,
    val on: Boolean = false,
    val enabled: Boolean = true,
    val action: () -> Unit,
)
