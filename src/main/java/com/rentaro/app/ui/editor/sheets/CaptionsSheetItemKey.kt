/*
 * Adapts a key function over index and line into an index-only key lookup on items.
 */
package com.rentaro.app.ui.editor.sheets

import com.rentaro.core.model.ResolvedLine

class CaptionsSheetItemKey(
    private val key: (Int, ResolvedLine) -> Any,
    private val items: List<ResolvedLine>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
