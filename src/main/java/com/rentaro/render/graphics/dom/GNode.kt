/*
 * A sealed base for the node types, so a `when` over nodes can be exhaustive.
 */
package com.rentaro.render.graphics.dom

sealed class GNode
