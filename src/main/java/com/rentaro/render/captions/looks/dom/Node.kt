/*
 * Element tree node with tag, style, attributes and children; text nodes use tag "#text".
 */
package com.rentaro.render.captions.looks.dom

class Node(
    val tag: String, val style: Map<String, Any?>,
    val children: List<Node>, val attrs: Map<String, Any?> = emptyMap(), val text: String? = null
) {
    /**
     * Debug form; elements recurse through children's toString.
     */
    override fun toString() =
        if (tag == "#text") "\"$text\"" else "<$tag ${style.keys}>${children.joinToString("")}</$tag>"
}
