package com.rentaro.app.ui.editor.style

/**
 * Shared function that ignores its argument and always returns null.
 */
object TemplatesTabNullLambda : (Any?) -> Nothing? { override fun invoke(it: Any?): Nothing? = null }
