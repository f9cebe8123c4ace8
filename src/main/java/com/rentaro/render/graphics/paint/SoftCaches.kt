/*
 * Clears SoftShadows, SoftText and SoftBox in one call; for SoftBox this evicts every cached
 * shadow mask.
 */
package com.rentaro.render.graphics.paint

object SoftCaches {
    fun clear() {
        SoftShadows.clear()
        SoftText.clear()
        SoftBox.clear()
    }
}
