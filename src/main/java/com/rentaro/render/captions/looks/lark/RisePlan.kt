/*
 * Singleton function object that returns the Pieces rise builds from PlanArgs.
 */
package com.rentaro.render.captions.looks.lark

internal object RisePlan : (PlanArgs) -> List<Piece> {
    override fun invoke(args: PlanArgs): List<Piece> {
        return rise(args)
    }
}
