package com.rentaro.app.ui.editor.aitools

import androidx.compose.runtime.Composable

// ─── Card data type ───────────────────────────────────────────────────────────

/** One AI tool card's data. */
class AiCard(
    val id: String,
    val group: String,
    val name: String,
    val icon: String,
    val desc: String,
    val disabled: String? = null,
    val on: Boolean = false,
    val note: String? = null,
    val busy: Boolean = false,
    val onRun: (() -> Unit)? = null,
    val onOff: (() -> Unit)? = null,
    val body: (@Composable () -> Unit)? = null,
    val chevron: Boolean = body != null,
)
