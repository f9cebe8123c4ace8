/*
 * Groups stacking settings in one value; each is nullable and defaults to null, so callers set
 * only those they need.
 */
package com.rentaro.render.captions.looks.lark

import com.rentaro.render.captions.looks.contract.CleanWord

data class StackOpts(
    val centred: Boolean? = null,
    val tail:    List<CleanWord>? = null,
    val mid:     String? = null,
    val leadU:   Double? = null,
    val px:      Double? = null,
    val clear:   Boolean? = null,
)
