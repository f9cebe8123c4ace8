/*
 * Like PartAnim, except ms is also optional; both ms and at default to null.
 */
package com.rentaro.core.parts

data class PartCombo(val id: String, val ms: Long? = null, val at: Long? = null)
