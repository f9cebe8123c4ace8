package com.rentaro.app.ui.editor.touch

import com.rentaro.app.RentaroApp
import com.rentaro.app.data.corrections.CorrectionsStore
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.core.model.Script

/**
 * Records the user's transcript corrections (spellings and timing) in the
 * app's `CorrectionsStore`.
 */
object Learn {
    /**
     * Null unless the application context is a RentaroApp, in which case recording does nothing.
     */
    private fun store(ctl: EditorController) = (ctl.context.applicationContext as? RentaroApp)?.graph?.corrections

    fun lang(ctl: EditorController): String {
        val tr = ctl.project.transcript
        return CorrectionsStore.scope(
            when (tr?.script) {
                Script.ROMAN -> "roman"
                Script.ENGLISH -> "english"
                else -> "native"
            },
            tr?.languageCode?.takeIf { it.isNotBlank() } ?: "auto",
        )
    }

    /**
     * Record a spelling fix in the corrections store, scoped by the
     * transcript's script and language.
     */
    fun spelling(ctl: EditorController, wrong: String, right: String) {
        // Identical spellings are not recorded.
        if (wrong == right) return
        // Learning is best-effort; a failure here is swallowed.
        runCatching { store(ctl)?.recordSpellingCorrection(wrong, right, lang(ctl)) }
    }

    /**
     * Record a timing fix as a timing bias, clamped to the Int range.
     * Best-effort by the same rule as [spelling].
     */
    fun timing(ctl: EditorController, deltaMs: Long) {
        if (deltaMs == 0L) return
        runCatching {
            // Clamping before toInt stops large deltas from wrapping. For example, 3,000,000,000
            // ms becomes 2,147,483,647 instead of a negative value.
            store(ctl)?.recordTimingBias(deltaMs.coerceIn(Int.MIN_VALUE.toLong(), Int.MAX_VALUE.toLong()).toInt())
        }
    }
}
