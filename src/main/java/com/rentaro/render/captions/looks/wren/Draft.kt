/*
 * Holds a mutable list of draft words and a big flag that can be reassigned.
 */
package com.rentaro.render.captions.looks.wren

internal class Draft(val words: MutableList<DraftWord>, var big: Boolean)
