package com.rentaro.app.ui.editor.graphics

// Maps a grid index to the key of the item at that index.
class ItemKeyAt(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    /**
     * Throws when i is outside items; the key is key(items[i]).
     */
    override fun invoke(i: Int): Any = key(items[i])
}
