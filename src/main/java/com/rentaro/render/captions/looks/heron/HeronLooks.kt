/*
 * Publishes the HERON_LOOKS map, keyed by string, under the name LOOKS.
 */
package com.rentaro.render.captions.looks.heron

import com.rentaro.render.captions.looks.contract.CleanLook

/** All Heron looks. */
object HeronLooks {
    val LOOKS: Map<String, CleanLook> = HERON_LOOKS
}
