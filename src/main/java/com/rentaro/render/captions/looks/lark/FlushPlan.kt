/*
 * Singleton function object that returns the Pieces flush builds from PlanArgs.
 */
package com.rentaro.render.captions.looks.lark

internal object FlushPlan : (PlanArgs) -> List<Piece> {
    override fun invoke(args: PlanArgs): List<Piece> {
        return flush(args)
    }
}
