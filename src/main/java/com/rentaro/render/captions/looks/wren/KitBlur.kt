package com.rentaro.render.captions.looks.wren

import com.rentaro.render.captions.looks.dom.Node

/** A glyph blur: the filter-reference string and the optional filter
 *  definition node. */
internal class KitBlur(val filter: String, val defs: Node?)
