package com.rentaro.core.edit

/**
 * Where a styling change lands: it decides WHICH overrides a change touches.
 */
sealed interface StyleScope {
    /** Every line. */
    data object All : StyleScope
    /** Only the selected lines' whole-line formatting. */
    data class Captions(val keys: List<String>) : StyleScope
    /** The given words within one line. */
    data class Words(val ids: List<String>, val captionKey: String) : StyleScope
}
