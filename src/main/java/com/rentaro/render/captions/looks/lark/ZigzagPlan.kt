/*
 * Singleton function object that returns the Pieces zigzag builds from PlanArgs.
 */
package com.rentaro.render.captions.looks.lark

internal object ZigzagPlan : (PlanArgs) -> List<Piece> {
    override fun invoke(args: PlanArgs): List<Piece> {
        return zigzag(args)
    }
}
