/*
 * Pairs a required svg string with an optional at; PartMotion holds one as insert.
 */
package com.rentaro.core.parts

data class PartInsert(val svg: String, val at: Long? = null)
