package com.rentaro.app.ui.dashboard

private class IndexedItemContentType(
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Every index gets the same null content type.
     */
    override fun invoke(index: Int): Any? {
        // The item is read only for its index check; no content type is given.
        items[index]
        return null
    }
}
