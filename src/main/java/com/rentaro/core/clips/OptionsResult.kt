/*
 * Either parsed clip options and part length, or a field with its error.
 */
package com.rentaro.core.clips

sealed class OptionsResult {
    data class Ok(val options: ClipOptions, val partSeconds: Int) : OptionsResult()
    data class Bad(val field: String, val error: String) : OptionsResult()
}
