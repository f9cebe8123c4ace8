/*
 * Holds an optional entrance for each role. `of` matches role names exactly and returns null both
 * for unknown names and for unset roles.
 */
package com.rentaro.render.captions.looks.lark

/// The entrances of a line, one per role name.
data class Entrances(
    val stack: Entrance? = null,
    val light: Entrance? = null,
    val bowed: Entrance? = null,
    val close: Entrance? = null,
    val line: Entrance? = null,
    val lead: Entrance? = null,
    val centred: Entrance? = null,
) {
    fun of(role: String): Entrance? = when (role) {
        "lead" -> lead
        "line" -> line
        "bowed" -> bowed
        "close" -> close
        "light" -> light
        "stack" -> stack
        "centred" -> centred
        else -> null
    }
}
