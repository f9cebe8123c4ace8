/*
 * Pairs FinchOptions with FinchControls so that one call can return both values.
 */
package com.rentaro.render.captions.looks.finch

data class ReadInputsResult(val options: FinchOptions, val controls: FinchControls)
