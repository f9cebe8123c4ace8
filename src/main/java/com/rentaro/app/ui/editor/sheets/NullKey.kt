/*
 * Key function that returns null for every item, whatever it is.
 */
package com.rentaro.app.ui.editor.sheets

private object NullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
