/*
 * Functional interface, so a lambda can resolve an asset id to a MediaAsset or null.
 */
package com.rentaro.core.model

fun interface MediaLookup {
    fun find(id: String): MediaAsset?
}
