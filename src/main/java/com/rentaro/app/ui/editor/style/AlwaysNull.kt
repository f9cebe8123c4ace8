/*
 * Function object that ignores its argument and always returns null.
 */
package com.rentaro.app.ui.editor.style

object AlwaysNull : (Any?) -> Nothing? { override fun invoke(it: Any?): Nothing? = null }
