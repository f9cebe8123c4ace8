/*
 * A leaf node that carries one run of text, with no tag or attributes.
 */
package com.rentaro.render.graphics.dom

class GText(val text: String) : GNode()
