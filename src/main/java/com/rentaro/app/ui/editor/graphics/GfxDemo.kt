/*
 * Holds one process-wide flag, volatile so every thread sees the latest write.
 */
package com.rentaro.app.ui.editor.graphics

object GfxDemo {
    @Volatile var log = false
}
