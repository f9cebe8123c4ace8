/*
 * Forwards the stored first, second and ctx, plus its argument cast to Double?, to pillarLambda1.
 */
package com.rentaro.render.captions.looks.lark

class PillarLambda(
    private val first: Double,
    private val second: Double,
    private val ctx: LayoutCtx,
) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        return pillarLambda1(first, second, ctx, p1 as Double?)
    }
}
