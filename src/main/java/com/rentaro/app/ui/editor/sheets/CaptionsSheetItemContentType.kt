/*
 * Content-type function for the captions list that reads the item at index and always returns
 * null.
 */
package com.rentaro.app.ui.editor.sheets

import com.rentaro.core.model.ResolvedLine

class CaptionsSheetItemContentType(
    private val items: List<ResolvedLine>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = items[index].let { null }
}
