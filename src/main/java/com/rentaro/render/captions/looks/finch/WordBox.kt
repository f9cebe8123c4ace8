/*
 * Holds width, height, ax and ay with a builder that turns two maps and a flag into a Node.
 */
package com.rentaro.render.captions.looks.finch

import com.rentaro.render.captions.looks.dom.Node

internal class WordBox(val width: Double, val height: Double, val ax: Double, val ay: Double, val node: (Map<String, Any?>, Map<String, Any?>, Boolean) -> Node)
