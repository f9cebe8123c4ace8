/*
 * Holds a plan result's kind and side as strings; as a data class it compares by value.
 */
package com.rentaro.render.captions.looks.lark

data class PlanForResult(val kind: String, val side: String)
