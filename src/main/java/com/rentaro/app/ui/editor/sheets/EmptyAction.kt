/*
 * Shared do-nothing callback for places that require a no-argument action.
 */
package com.rentaro.app.ui.editor.sheets

private object EmptyAction : () -> Unit { override fun invoke() {} }
