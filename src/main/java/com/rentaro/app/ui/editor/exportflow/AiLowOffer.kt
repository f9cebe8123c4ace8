/*
 * Holds one process-wide mutable flag, shown, which starts as false.
 */
package com.rentaro.app.ui.editor.exportflow

internal object AiLowOffer { var shown = false }
