/*
 * Bundles a list of CleanWord values with open and close numbers.
 */
package com.rentaro.render.captions.looks.kestrel

import com.rentaro.render.captions.looks.contract.CleanWord

data class Run(val words: List<CleanWord>, val open: Double, val close: Double)
