/*
 * Adapts a key function taking index and item into one taking only an index.
 */
package com.rentaro.app.ui.dashboard

private class IndexedItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(
            index,
            items[index]
        )
    }
}
