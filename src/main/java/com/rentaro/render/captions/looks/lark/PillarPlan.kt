/*
 * Singleton function object that returns the Pieces pillar builds from PlanArgs.
 */
package com.rentaro.render.captions.looks.lark

internal object PillarPlan : (PlanArgs) -> List<Piece> {
    override fun invoke(args: PlanArgs): List<Piece> {
        return pillar(args)
    }
}
