/*
 * Adapts a per-item content-type function to index-based lookup; an index outside items throws.
 */
package com.rentaro.app.ui.editor.sheets

private class ItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
