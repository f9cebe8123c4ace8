/*
 * A key function that returns null for every item.
 */
package com.rentaro.app.ui.editor.graphics

object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
