/*
 * Builds one CleanLook per code, F01 to F05, by passing the matching THEMES entry to finchLook.
 */
package com.rentaro.render.captions.looks.finch

import com.rentaro.render.captions.looks.contract.CleanLook

object FinchLooks {
    /**
     * linkedMapOf keeps the F01 to F05 insertion order, and getValue throws if THEMES lacks a key.
     */
    val LOOKS: Map<String, CleanLook> = linkedMapOf(
        "F01" to finchLook(THEMES.getValue("F01")),
        "F02" to finchLook(THEMES.getValue("F02")),
        "F03" to finchLook(THEMES.getValue("F03")),
        "F04" to finchLook(THEMES.getValue("F04")),
        "F05" to finchLook(THEMES.getValue("F05")),
    )
}
