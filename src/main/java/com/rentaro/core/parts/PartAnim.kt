/*
 * Immutable record of an id, required ms and optional at; PartMotion holds three.
 */
package com.rentaro.core.parts

data class PartAnim(val id: String, val ms: Long, val at: Long? = null)
