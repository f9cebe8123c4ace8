package com.rentaro.render.captions.looks.wren

import com.rentaro.render.captions.looks.contract.CleanLook

/**
 * The built catalogue of Wren looks by id, in theme order.
 * Built lazily on first use.
 */
object WrenLooks {
    /**
     * getValue throws for an id missing from THEMES, failing every access to LOOKS.
     */
    val LOOKS: Map<String, CleanLook> by lazy {
        // linkedMapOf keeps insertion order, so iteration yields W01 through W06.
        linkedMapOf(
            "W01" to makeWrenLook(THEMES.getValue("W01")),
            "W02" to makeWrenLook(THEMES.getValue("W02")),
            "W03" to makeWrenLook(THEMES.getValue("W03")),
            "W04" to makeWrenLook(THEMES.getValue("W04")),
            "W05" to makeWrenLook(THEMES.getValue("W05")),
            "W06" to makeWrenLook(THEMES.getValue("W06"))
        )
    }
}
