/*
 * Holds timed words plus one required and one optional string set.
 */
package com.rentaro.render.captions.looks.wren

data class StackWords(val words: List<TalkWord>, val big: Set<String>, val plain: Set<String>? = null)
