package com.rentaro.core.edit

/**
 * Turns a raw caption-text edit into the value worth saving (or null for "no change").
 * [initial] is how the editor opened, [value] its final state.
 */
object TextSave {
    fun toSave(value: String, initial: String): String? {
        // Whitespace runs collapse, so "  hi   there " is saved as "hi there".
        val nf = value.replace(Regex("\\s+"), " ").trim()
        // Blank text, or text equal to how it opened, is not saved.
        if (nf.isEmpty() || nf == initial.trim()) return null
        return nf
    }
}
