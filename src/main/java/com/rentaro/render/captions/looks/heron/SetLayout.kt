/*
 * Layout value holding a position and anchor, optional small, pre and post line specs, the big
 * entry, two boxes and a room amount.
 */
package com.rentaro.render.captions.looks.heron

import com.rentaro.render.captions.looks.contract.NBox

data class SetLayout(
    val cx: Double, val anchor: String, val x: Double,
    val small: LineSpec? = null, val pre: LineSpec? = null, val post: LineSpec? = null,
    val big: SetLayoutBig, val bigBox: NBox, val box: NBox, val room: Double,
)
