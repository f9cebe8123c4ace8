package com.rentaro.app.ui.editor.graphics

/**
 * Keys like TopicGrouping: equal strings share one group.
 */
internal class SubcategoryGrouping(private val source: Iterable<String>) : Grouping<String, String> {
    override fun sourceIterator(): Iterator<String> = source.iterator()
    override fun keyOf(element: String): String = element
}
