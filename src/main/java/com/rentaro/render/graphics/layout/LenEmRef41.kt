/*
 * A function object holding fontSize and rootSize that passes each argument to lenEm for a
 * Css.Len.
 */
package com.rentaro.render.graphics.layout

import com.rentaro.render.graphics.css.Css

internal class LenEmRef41(
    private val fontSize: Float,
    private val rootSize: Css.RootSize,
) : (Any?) -> Css.Len {
    override fun invoke(o: Any?): Css.Len =
        lenEm(fontSize, rootSize, o)
}
