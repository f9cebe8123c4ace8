/*
 * Turns an item content-type function into a lookup by list index.
 */
package com.rentaro.app.ui.editor.graphics

class ItemContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>)
    : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
