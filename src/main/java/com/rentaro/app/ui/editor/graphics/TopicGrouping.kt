package com.rentaro.app.ui.editor.graphics

/** Groups strings by themselves, e.g. to count each distinct value. */
internal class TopicGrouping(private val source: Iterable<String>) : Grouping<String, String> {
    override fun sourceIterator(): Iterator<String> = source.iterator()
    /**
     * Each string is its own key, so equal strings share one group.
     */
    override fun keyOf(element: String): String = element
}
