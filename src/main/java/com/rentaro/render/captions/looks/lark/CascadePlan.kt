/*
 * Singleton function object that hands PlanArgs to cascade and returns the resulting Pieces.
 */
package com.rentaro.render.captions.looks.lark

internal object CascadePlan : (PlanArgs) -> List<Piece> {
    override fun invoke(args: PlanArgs): List<Piece> {
        return cascade(args)
    }
}
