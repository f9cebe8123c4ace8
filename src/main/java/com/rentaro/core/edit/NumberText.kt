package com.rentaro.core.edit

import java.util.Locale

/**
 * Pins the process FORMAT locale to ROOT so formatted numbers use '.'
 * as the decimal separator.
 */
object NumberText {
    fun apply() {
        // This changes the FORMAT default for the whole process, so "%.1f" of 1.5 gives "1.5".
        if (Locale.getDefault(Locale.Category.FORMAT) != Locale.ROOT) {
            Locale.setDefault(Locale.Category.FORMAT, Locale.ROOT)
        }
    }
}
